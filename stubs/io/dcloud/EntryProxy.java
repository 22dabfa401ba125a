// Stand-in for DCloud's web-app runtime (served by no registry): only what MainActivity calls.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.ISysEventListener.SysEventType;
import io.dcloud.feature.internal.sdk.SDK;

public class EntryProxy implements ICore {
	private final ICoreStatusListener listener;

	protected EntryProxy(ICoreStatusListener listener) {
		this.listener = listener;
	}

	public static EntryProxy init(Activity activity, ICoreStatusListener listener) {
		return new EntryProxy(listener);
	}

	/** The core is ready at once, and its start ends at once. */
	public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode, Object splashView) {
		listener.onCoreReady(this);
		listener.onCoreInitEnd(this);
	}

	/** Takes the back key when the web view has history to go back to; declines everything else. */
	public boolean onActivityExecute(Activity activity, SysEventType type, Object args) {
		if (type == SysEventType.onKeyUp && ((Object[]) args)[0].equals(KeyEvent.KEYCODE_BACK)
				&& SDK.app.webView.canGoBack()) {
			SDK.app.webView.goBack();
			return true;
		}
		return false;
	}

	public void onPause(Activity activity) {
		SDK.app.webView.onPause();
	}

	public void onResume(Activity activity) {
		SDK.app.webView.onResume();
	}

	public void onStop(Activity activity) {
		SDK.app.statusListener.onStop();
	}

	public void destroy(Activity activity) {
		onStop(activity);
	}

	public void onConfigurationChanged(Activity activity, int orientation) {
	}

	public void onNewIntent(Activity activity, Intent intent) {
	}
}
