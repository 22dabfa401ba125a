// Stand-in for DCloud's web-app runtime (served by no registry): only what MainActivity calls.
package io.dcloud.common.DHInterface;

import android.view.View;

public interface IApp {
	WebAppRootView obtainWebAppRootView();

	void setIAppStatusListener(IAppStatusListener listener);

	interface WebAppRootView {
		View obtainMainView();
	}

	interface IAppStatusListener {
		void onStart();

		boolean onStop();

		String onStoped(boolean canIdle, String startPageClassName);

		void onPause(IApp app, IApp newApp);
	}
}
