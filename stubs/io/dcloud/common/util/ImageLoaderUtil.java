// Stand-in for DCloud's web-app runtime (served by no registry): only what MainActivity calls.
package io.dcloud.common.util;

import android.content.Context;

public class ImageLoaderUtil {
	/** Nothing to set up in the stand-in. */
	public static void initImageLoaderL(Context context) {
	}
}
