// Stand-in for DCloud's web-app runtime (served by no registry): only what MainActivity calls.
package io.dcloud.common.DHInterface;

import android.content.Context;

public interface IOnCreateSplashView {
	Object onCreateSplash(Context context);

	void onCloseSplash();
}
