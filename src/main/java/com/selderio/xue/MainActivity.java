/*
 * Hosts a DCloud web app runtime inside an Android activity. onCreate creates the app directory,
 * then builds a FrameLayout root and an EntryProxy whose WebappModeListener shows a splash, starts
 * the web app and inserts its main view, and finally requests runtime permissions. Lifecycle, key,
 * menu, intent and activity-result callbacks are forwarded to mEntryProxy, so it must be set
 * before they arrive. When the runtime closes the splash, one update check runs through
 * UpdateManager, whose download thread onDestroy stops; the getResources override holds the font
 * scale at its default.
 */
package com.selderio.xue;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.selderio.xue.config.ConstVar;
import com.selderio.xue.tools.DebugUtils;
import com.selderio.xue.update.UpdateManager;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.IActivityDelegate;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.sdk.SDK;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements IActivityDelegate {
	/**
	 * Log tag used by this activity and by its inner listener, which logs under the outer class's
	 * name.
	 */
	public final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Set once in onCreate; afterwards it receives the activity's lifecycle, key, menu, intent and
	 * result events.
	 */
	public EntryProxy mEntryProxy = null;
	/**
	 * Becomes the activity's content view; the listener adds the splash and the web app's main
	 * view to it, and obtainActivityContentView hands it to the runtime.
	 */
	public FrameLayout rootView;
	/**
	 * Non-null from a successful startCheckUpdate until onDestroy stops its download thread and
	 * clears it.
	 */
	public UpdateManager updateManager = null;

	/**
	 * Passed to requestPermissions in checkPermission and matched in onRequestPermissionsResult.
	 */
	public final static int REQ_PERMISSION_CODE = 0x1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This layout is shown only until setContentView(rootView) below replaces it.
		setContentView(R.layout.activity_main);
		DebugUtils.printInfo(TAG, "main test");
		// Creates the app directory on external storage before the runtime is started.
		init();
		// When the proxy field is already set, the root and proxy are not rebuilt and the existing
		// runtime is kept.
		if (mEntryProxy == null) {
			rootView = new FrameLayout(this);
			mEntryProxy = EntryProxy.init(this, new WebappModeListener(this,
					rootView));
			// Starts the runtime in WEBAPP mode; the listener then receives core-ready, splash and
			// close-splash callbacks.
			mEntryProxy.onCreate(this, savedInstanceState,
					SDK.IntegratedMode.WEBAPP, null);
			setContentView(rootView);
		}
		// The permission request does not block startup; its outcome arrives later in
		// onRequestPermissionsResult.
		checkPermission();
	}

	@Override
     public void onDestroy() {
         super.onDestroy();
         // Stops the runtime, then halts any update download and drops the manager reference.
         mEntryProxy.onStop(this);
         if (updateManager != null) {
     		updateManager.stopDownloadThread();
     		updateManager = null;
     	}
	}


	@Override
	public FrameLayout obtainActivityContentView() {
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The runtime receives a three-element array in the order requestCode, resultCode, data.
		mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onActivityResult, new Object[] {
						requestCode, resultCode, data });
	}

	@Override
	public void onBackPressed() {
		// Back is first offered to the runtime as a key-up of KEYCODE_BACK with a null event. Only
		// when it is not consumed is the runtime destroyed and the default back behavior run. If
		// mEntryProxy is null neither step runs and the press is ignored.
		boolean handled = false;
		if (mEntryProxy != null) {
			handled = mEntryProxy.onActivityExecute(this,
					ISysEventListener.SysEventType.onKeyUp, new Object[] {
							KeyEvent.KEYCODE_BACK, null });
		}
		if (!handled && mEntryProxy != null) {
			mEntryProxy.destroy(this);
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Calling getResources here goes through the override below, which resets a non-default
		// font scale before the orientation is read.
		if (newConfig.fontScale != 1) {// 非默认值
			getResources();
		}
		// Any exception from the runtime or from the super call is printed and swallowed.
		try {
			int orientation = getResources().getConfiguration().orientation;
			if (mEntryProxy != null) {
				mEntryProxy.onConfigurationChanged(this, orientation);
			}
			super.onConfigurationChanged(newConfig);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Whether the menu is shown depends on the runtime's answer alone; super is not consulted.
		return mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onCreateOptionMenu, menu);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents whose flags are exactly these are not passed to the runtime; any other flag
		// combination is.
		if (intent.getFlags() != (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) {
			mEntryProxy.onNewIntent(this, intent);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Each key callback passes [keyCode, event] to the runtime and reports handled if the
		// runtime consumed it, otherwise falls back to the default handling.
		boolean handled = mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onKeyUp, new Object[] { keyCode,
						event });
		return handled || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onKeyDown, new Object[] {
						keyCode, event });
		return handled || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean handled = mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onKeyLongPress, new Object[] {
						keyCode, event });
		return handled || super.onKeyLongPress(keyCode, event);
	}

	@Override
	public void onPause() {
		Log.e(TAG, "onPause");
		super.onPause();
		// super runs before the runtime is paused, whereas onResume resumes the runtime after
		// super.
		mEntryProxy.onPause(this);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onResume() {
		super.onResume();
		// On API 21 and later, while BaseInfo.mDeStatusBarBackground equals -111111 it is replaced
		// with the window's current status bar color before the runtime resumes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& BaseInfo.mDeStatusBarBackground == -111111) {
			BaseInfo.mDeStatusBarBackground = getWindow().getStatusBarColor();
		}
		mEntryProxy.onResume(this);
	}

	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		// Any font scale other than 1 is reset by applying a defaulted Configuration, so for
		// example a system fontScale of 1.3 is returned as 1.0 and app text does not grow.
		if (resources.getConfiguration().fontScale != 1) {// 非默认值
			Configuration configuration = new Configuration();
			configuration.setToDefaults();// 设置默认
			resources.updateConfiguration(configuration,
					resources.getDisplayMetrics());
		}
		return resources;
	}
	
	/**
     * 检查权限，返回false代表没有权限，true代表有权限，无需提示
     */
    public boolean checkPermission() {
        // Below API 23 permissions are granted at install, so true is returned without checking.
        // Otherwise each of READ_PHONE_STATE, CAMERA and RECORD_AUDIO not yet granted is
        // collected, and all of them are requested together; false means a request was made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.READ_PHONE_STATE);
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.RECORD_AUDIO);
            }
            if (permissions.size() != 0) {
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[0]),
                        REQ_PERMISSION_CODE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_PERMISSION_CODE:
                // One toast is shown per denied permission, so two denials show it twice; an empty
                // grantResults, as on a cancelled request, shows nothing.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "用户没有允许需要的权限，使用可能会受到限制！", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

	/**
	 * 创建应用在SD卡上的目录
	 * 
	 * @param context
	 */
	public static void makeDir(Context context) {
		try {
			// ConstVar.ROOT is set to the package name before ConstVar.getSdcardFilePath builds
			// the path; the directory and any missing parents are then created, and failures are
			// printed and ignored.
			ConstVar.ROOT = context.getPackageName();
			String path = ConstVar.getSdcardFilePath();
			File file = new File(path);
			if (!file.exists()) {

				file.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Exceptions are printed so onCreate can go on to create the runtime.
		try {
			makeDir(getApplicationContext());
			initImageLoader(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void initImageLoader(Context context) {
	}

	
	/**
	 * Receives the runtime's callbacks: onCreateSplash shows the splash, onCoreReady initializes
	 * the SDK, onCoreInitEnd starts the web app, and onCloseSplash removes the splash and triggers
	 * the update check.
	 */
	public class WebappModeListener implements ICore.ICoreStatusListener,
			IOnCreateSplashView {
		public Activity activity;
		public ViewGroup rootView;
		/**
		 * Set by onCreateSplash and removed from rootView by onCloseSplash.
		 */
		public View splashView = null;
		public IApp app = null;
		/**
		 * Loading dialog while a page loads; null when none is open.
		 */
		public ProgressDialog pd = null;  
		public WebappModeListener(Activity ac, ViewGroup vg) {
			activity = ac;
			rootView = vg;
		}

		@Override
		public void onCloseSplash() {
			try {
				// The splash is removed once the runtime asks for it; updateChecked turns true and
				// the update check starts at most once per app start.
				rootView.removeView(splashView);
				DebugUtils.printInfo(TAG, "closeSplash");
				if (!updateChecked) {
					updateChecked = true;
					startCheckUpdate();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCoreInitEnd(ICore coreHandler) {
			// Starts the web app under /apps/__UNI__APPID; the state listener below moves its main
			// view into rootView and drives the loading dialog.
			app = SDK.startWebApp(activity, "/apps/__UNI__APPID", "",
					new IWebviewStateListener() {

						@Override
						public Object onCallBack(int pType, Object pArgs) {
							switch (pType) {
							case -1: // webview ready
								// On ready, the main view is hidden and detached from any earlier
								// parent, since a view can have only one. It is inserted at index
								// 0, behind the splash already in rootView, and the webview is
								// kept in iWebview.
								IWebview webview = (IWebview) pArgs;
								View mainView = webview.obtainApp()
										.obtainWebAppRootView().obtainMainView();
								mainView.setVisibility(View.INVISIBLE);
								if (mainView.getParent() != null) {
									((ViewGroup) mainView.getParent())
											.removeView(mainView);
								}
								rootView.addView(mainView, 0);
								iWebview = webview;
								break;
							case 0: // page started
								// Fires again on a redirect: the earlier dialog is dismissed first.
								if (pd != null) {
									pd.dismiss();
								}
										pd = ProgressDialog.show(activity, "加载中", "0/100");  
								break;
							case 3: // page progress changed
								if (pd != null) {
									// Shows the reported progress, for example 45 as "45/100".
									pd.setMessage(pArgs + "/100");
								}
								break;
							case 1: // page finished
								if (pd != null) {  
								    pd.dismiss();
								    pd = null;
								} 
								
								// The main view becomes visible only after the first page
								// finishes, and scroll bars are then turned off throughout
								// rootView.
								app.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
								hideWebViewBar(WebappModeListener.this.rootView);
								break;
							}
							return null;
						}
					}, this);
			app.setIAppStatusListener(new IApp.IAppStatusListener() {

				@Override
				public void onStart() {

				}

				@Override
				public boolean onStop() {
					// When the app stops, its main view is taken out of rootView.
					WebappModeListener.this.rootView.removeView(WebappModeListener.this.app.obtainWebAppRootView().obtainMainView());
					return false;
				}

				@Override
				public String onStoped(boolean canIdle, String startPageClassName) {
					return null;
				}

				@Override
				public void onPause(IApp app, IApp newApp) {
					Log.e(TAG, "IAppStatusListener onPause");
				}
			});
		}

		@Override
		public void onCoreReady(ICore coreHandler) {
			SDK.initSDK(coreHandler);
			SDK.requestAllFeature();
			ImageLoaderUtil.initImageLoaderL(activity);
		}
		  private void hideWebViewBar(ViewGroup rootView) {
				 // Recursively turns off both scroll bars on every descendant; a WebViewImpl is
				 // not walked into, and other ViewGroups are.
				 int count = rootView.getChildCount();
				 Log.e("find1", rootView.getClass().getName());
		         View webView;  
		         
		         // For example, a FrameLayout holding a WebViewImpl and a TextView ends with both
		         // children's scroll bars off.
		         for (int i = 0; i < count; i++) {  
		             webView = rootView.getChildAt(i);  
		                 if (webView.getClass().getSimpleName().equals("WebViewImpl")) {  
		                	 Log.e("find2", webView.getClass().getSimpleName());
		                	 Log.e("find2", webView.getClass().getName() + "," + webView.toString());
		                	 webView.setHorizontalScrollBarEnabled(false);
		                	 webView.setVerticalScrollBarEnabled(false);
		                 } else if (webView instanceof ViewGroup) {  
		                	 Log.e("find1", rootView.getClass().getName());
		                         hideWebViewBar((ViewGroup) webView);
		                 } else {
		                         Log.e("find3", webView.getClass().getName());
		                         webView.setHorizontalScrollBarEnabled(false);
		                         webView.setVerticalScrollBarEnabled(false);
		                 }  
		         }  
		 }  

		 /**
		  * Depth-first search that returns the first descendant whose simple class name is
		  * WebViewImpl, cast to WebView. Nested groups are searched before later siblings, and
		  * null is returned if none matches.
		  */
		 private WebView findWebView(ViewGroup rootView) {
			 int count = rootView.getChildCount();
			 Log.e("find1", rootView.getClass().getName());
	         View webView;  
	         
	         for (int i = 0; i < count; i++) {  
	             webView = rootView.getChildAt(i);  
	                 if (webView.getClass().getSimpleName().equals("WebViewImpl")) {  
	                	 Log.e("find2", webView.getClass().getSimpleName());
	                	 Log.e("find2", webView.getClass().getName() + "," + webView.toString());
	                     return (WebView) webView;  
	                 } else if (webView instanceof ViewGroup) {  
	                	 Log.e("find1", rootView.getClass().getName());
	                     webView = findWebView((ViewGroup) webView);  
	                     if (webView != null) {  
	                         return (WebView) webView;  
	                     }  
	                 } else {
	                         Log.e("find3", webView.getClass().getName());
	                 }  
	         }  
	         return null;  
	 }  
	 

		@Override
		public Object onCreateSplash(Context context) {
			// The splash is a FrameLayout with the splash image as background, added on top of
			// rootView.
			splashView = new FrameLayout(activity);
			splashView.setBackgroundResource(R.mipmap.splash);
			rootView.addView(splashView);
			return null;
		}

		@Override
		public boolean onCoreStop() {
			return false;
		}
	}

	private void startCheckUpdate() {
		try {
			// Every outcome except a found update or a download error leads to
			// handleOtherFunctionWhenNoUpdate: no update, a failed check, a cancelled download or
			// an error-free finished download. The returned manager is kept so onDestroy can stop
			// its thread.
			updateManager = UpdateManager.startUpdateCheck(this,
					new UpdateManager.CheckUpdateListener() {

						@Override
						public void updateDownloadFinish(boolean isHasError) {
							if (!isHasError) {
								handleOtherFunctionWhenNoUpdate();
							}
						}

						@Override
						public void startUpdateDownload(
								boolean isHasExceptionWhenCheckUpdate) {
						}

						@Override
						public void startCheckUpdate() {
						}

						@Override
						public void checkUpdateSucc(boolean hasUpdate,
								boolean forceUpdate) {
							if(hasUpdate){
								DebugUtils.printInfo(TAG, "需要更新");
							}else{
								DebugUtils.printInfo(TAG, "不需要更新");
								handleOtherFunctionWhenNoUpdate();
							}
						}

						@Override
						public void checkUpdateFail() {
							DebugUtils.printInfo(TAG, "检测更新失败");
							handleOtherFunctionWhenNoUpdate();
						}

						@Override
						public void cancelUpdateDownload(
								boolean isHasExceptionWhenCheckUpdate) {
							DebugUtils.printInfo(TAG, "取消更新");
							handleOtherFunctionWhenNoUpdate();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleOtherFunctionWhenNoUpdate(){
	}

	/**
	 * Instance field, so a new MainActivity starts with false again.
	 */
	public boolean updateChecked = false;// 每次启动App只判断一次
	/**
	 * Set when the web app's webview reports ready.
	 */
	public IWebview iWebview;
}
