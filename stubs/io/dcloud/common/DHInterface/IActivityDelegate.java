// Stand-in for DCloud's web-app runtime (served by no registry): only what MainActivity calls.
package io.dcloud.common.DHInterface;

import android.widget.FrameLayout;

public interface IActivityDelegate {
	FrameLayout obtainActivityContentView();
}
