// Stand-in for DCloud's web-app runtime (served by no registry): only what MainActivity calls.
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;

public class SDK {
	public enum IntegratedMode {
		WEBAPP
	}

	/** The web app started last; EntryProxy passes events to it. */
	public static WebApp app;

	public static void initSDK(ICore core) {
	}

	public static void requestAllFeature() {
	}

	/**
	 * Shows the splash, makes the app's main view around a WebViewImpl and loads the app's page from
	 * the assets; the page's events reach stateListener, and page finished closes the splash.
	 */
	public static IApp startWebApp(Activity activity, String appPath, String args,
			final IWebviewStateListener stateListener, final IOnCreateSplashView splashListener) {
		splashListener.onCreateSplash(activity);
		app = new WebApp(activity);
		stateListener.onCallBack(-1, app);
		app.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				stateListener.onCallBack(3, newProgress);
			}
		});
		app.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				stateListener.onCallBack(0, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				stateListener.onCallBack(1, url);
				splashListener.onCloseSplash();
			}
		});
		app.webView.loadUrl("file:///android_asset" + appPath + "/www/index.html");
		return app;
	}

	public static class WebViewImpl extends WebView {
		public WebViewImpl(Context context) {
			super(context);
		}
	}

	public static class WebApp implements IApp, IApp.WebAppRootView, IWebview {
		public final FrameLayout mainView;
		public final WebViewImpl webView;
		public IAppStatusListener statusListener;

		WebApp(Context context) {
			mainView = new FrameLayout(context);
			webView = new WebViewImpl(context);
			mainView.addView(webView);
		}

		@Override
		public WebAppRootView obtainWebAppRootView() {
			return this;
		}

		@Override
		public View obtainMainView() {
			return mainView;
		}

		@Override
		public void setIAppStatusListener(IAppStatusListener listener) {
			statusListener = listener;
		}

		@Override
		public IApp obtainApp() {
			return this;
		}
	}
}
