/*
 * Robolectric tests that drive MainActivity the way the web runtime and a user would. Each test
 * sets up a fresh activity and takes its web view from SDK.app. Page events are fired by calling
 * the WebViewClient and WebChromeClient installed on that view. The update tests start a loopback
 * HttpServer that serves a version file and an APK, point ConstVar.UPDATE_URL at it, and finish
 * the page load to trigger the check. They then poll the activity's log for the expected outcome,
 * and the server is stopped after each test. Start reuses the static page and polling helpers.
 */
package com.selderio.xue;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selderio.xue.config.ConstVar;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ISysEventListener.SysEventType;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.feature.internal.sdk.SDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;
	HttpServer server;
	/**
	 * 9 bytes repeated 5000 times gives 45000 bytes, more than one 8192-byte buffer, so the
	 * download needs several reads.
	 */
	final byte[] apk = "APK bytes".repeat(5000).getBytes();
	/**
	 * Counted down by destroyStopsTheDownload to release an APK response the server is holding
	 * back.
	 */
	final CountDownLatch apkHeld = new CountDownLatch(1);
	/**
	 * Read on the server's handler thread, hence volatile.
	 */
	volatile boolean holdApk;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so the permission request
		// and the runtime start have already happened.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// SDK.app is replaced each time a web app starts, so this is the view of the activity just
		// built.
		webView = SDK.app.webView;
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves version (its APK held back while holdApk), finishes the page load and waits for the check's answer. */
	void checkUpdate(String version, String logged) throws Exception {
		// Port 0 lets the system choose a free port, which is read back on the next line.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			boolean isApk = exchange.getRequestURI().getPath().equals("/xue.apk");
			// The placeholder APK in the version text becomes this server's own APK address, so
			// "{versionCode:2,url:'APK'}" points the download back here.
			byte[] body = isApk ? apk : version.replace("APK", address + "/xue.apk").getBytes();
			// Headers, including the length, are sent before the body, so a held APK reaches the
			// client as a started response with a known length whose body waits on apkHeld.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (isApk && holdApk) {
					apkHeld.await();
				}
				out.write(body);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		// Must be set before pageFinished starts the check, because check reads this static on its
		// own thread.
		ConstVar.UPDATE_URL = address + "/version.json";
		// Consuming it here makes a later getNextStartedActivity return the install intent, if
		// any.
		shadowOf(activity).getNextStartedActivity(); // the permission request
		pageFinished(webView);
		waitUntilLogged(logged);
	}

	void waitUntilLogged(String message) throws InterruptedException {
		// Matches only a log message under the activity's tag that is exactly equal to the given
		// text.
		waitFor(() -> ShadowLog.getLogsForTag(activity.TAG).stream().anyMatch(log -> log.msg.equals(message)));
	}

	File apkFile() {
		return new File(ConstVar.getSdcardFilePath(), "update.apk");
	}

	/** The renderer's part of a page load: started, then progress, then finished. */
	static void pageStarted(WebView webView) {
		shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
	}

	static void pageFinished(WebView webView) {
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 250 rounds of 20 ms, about 5 s. Each round runs the tasks posted to the main
		// looper, so runOnUiThread work from worker threads executes. The final assert fails the
		// test on timeout.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	View mainView() {
		return activity.iWebview.obtainApp().obtainWebAppRootView().obtainMainView();
	}

	@Test
	public void startShowsSplashOverHiddenWebApp() {
		// Setup has already run, so ROOT must hold the package name and its folder must exist.
		assertEquals("com.selderio.xue", ConstVar.ROOT);
		assertTrue(new File(ConstVar.getSdcardFilePath()).isDirectory());
		assertEquals("main test", ShadowLog.getLogsForTag(activity.TAG).get(0).msg);
		assertEquals(activity.rootView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Before the page finishes there are two children: the runtime's main view, then the
		// splash above it.
		assertEquals(2, activity.rootView.getChildCount());
		assertEquals(mainView(), activity.rootView.getChildAt(0));
		assertEquals(View.INVISIBLE, mainView().getVisibility());
		assertEquals(R.mipmap.splash, shadowOf(activity.rootView.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals("file:///android_asset/apps/__UNI__APPID/www/index.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pageLoadShowsProgressThenWebAppAndClosesSplash() {
		pageStarted(webView);
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("加载中", shadowOf(pd).getTitle());
		assertEquals("0/100", shadowOf(pd).getMessage());
		// Progress is shown on the loading dialog as n/100.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 45);
		assertEquals("45/100", shadowOf(pd).getMessage());
		// Scroll bars are on while the page loads and, as the asserts below show, off once it has
		// finished.
		assertTrue(webView.isVerticalScrollBarEnabled());
		pageStarted(webView); // a redirect starts the page again
		pageFinished(webView);
		assertFalse(pd.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, mainView().getVisibility());
		assertFalse(webView.isVerticalScrollBarEnabled());
		assertFalse(webView.isHorizontalScrollBarEnabled());
		// The splash has been removed, leaving only the main view, and the finished load has
		// started the update check.
		assertEquals(1, activity.rootView.getChildCount());
		assertTrue(activity.updateChecked);
	}

	@Test
	public void missingPermissionsAreRequestedOnceAndEachDenialToasts() {
		assertEquals(MainActivity.REQ_PERMISSION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] { READ_PHONE_STATE, CAMERA, RECORD_AUDIO },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		activity.onRequestPermissionsResult(MainActivity.REQ_PERMISSION_CODE, new String[] { READ_PHONE_STATE,
				CAMERA, RECORD_AUDIO }, new int[] { PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_DENIED });
		// One toast per denial: two of the three permissions were denied.
		assertEquals(2, ShadowToast.shownToastCount());

		// A second activity asks only for the permission that is still missing.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE, RECORD_AUDIO);
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertArrayEquals(new String[] { CAMERA }, shadowOf(second).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void backGoesBackInWebHistoryElseFinishes() {
		shadowOf(webView).setCanGoBack(true);
		// With history available, back goes back in the web view instead of finishing.
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(webView).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Finishing detaches the runtime's main view from its parent.
		assertEquals(null, mainView().getParent());
	}

	@Test
	public void eventsAreForwardedToTheRuntime() {
		List<String> calls = new ArrayList<>();
		// Replaces the activity's proxy with a recorder; each overridden call appends an entry to
		// calls.
		activity.mEntryProxy = new EntryProxy(null) {
			@Override
			public boolean onActivityExecute(Activity a, SysEventType type, Object args) {
				calls.add(type.name());
				return false;
			}

			@Override
			public void onNewIntent(Activity a, Intent intent) {
				calls.add("intent " + intent.getFlags());
			}

			@Override
			public void onConfigurationChanged(Activity a, int orientation) {
				calls.add("orientation " + orientation);
			}

			@Override
			public void onResume(Activity a) {
				calls.add("resume");
			}

			@Override
			public void onStop(Activity a) {
				calls.add("stop");
			}
		};
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		activity.onKeyDown(KeyEvent.KEYCODE_A, key);
		activity.onKeyUp(KeyEvent.KEYCODE_A, key);
		activity.onKeyLongPress(KeyEvent.KEYCODE_A, key);
		activity.onCreateOptionsMenu(null);
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		// Of these two intents, only the second is expected to reach the proxy, as the list
		// asserted below shows.
		activity.onNewIntent(new Intent().setFlags(0x10600000));
		activity.onNewIntent(new Intent().setFlags(0x10000000));
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// Reset to its initial value so the resumes below must record the window's colour; the
		// assert shows that only the first recorded colour is kept after the colour changes.
		BaseInfo.mDeStatusBarBackground = -111111;
		activity.getWindow().setStatusBarColor(0xff123456);
		controller.pause().resume();
		activity.getWindow().setStatusBarColor(0xff654321);
		controller.pause().resume();
		assertEquals(0xff123456, BaseInfo.mDeStatusBarBackground);
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("onKeyDown", "onKeyUp", "onKeyLongPress", "onCreateOptionMenu", "onActivityResult",
				"intent " + 0x10000000, "orientation " + Configuration.ORIENTATION_LANDSCAPE, "resume", "resume",
				"stop"), calls);
	}

	@Test
	public void fontScaleIsResetToOne() {
		Resources resources = activity.getBaseContext().getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.fontScale = 1.3f;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		assertEquals(1.3f, resources.getConfiguration().fontScale, 0);
		// The base context still reports 1.3, while the activity's own resources report 1.
		assertEquals(1f, activity.getResources().getConfiguration().fontScale, 0);
	}

	@Test
	public void noNewerVersionOffersNothing() throws Exception {
		// The expected log means version 1 is not newer than the installed app, so no dialog may
		// appear.
		checkUpdate("{versionCode:1,url:'APK'}", "不需要更新");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unreadableVersionFileFailsTheCheck() throws Exception {
		// An HTML body is not JSON, so parsing fails in the check and no dialog opens.
		checkUpdate("<html>", "检测更新失败");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void forcedUpdateHasNoCancelAndIsDownloadedAndInstalled() throws Exception {
		checkUpdate("{versionCode:2,force:true,url:'APK'}", "需要更新");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A forced update never sets the negative button, so it stays hidden.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download runs on its own thread; waitFor keeps running the main looper so that the
		// posted install start executes.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apkFile().getPath(), install.getData().getPath());
		// All 45000 bytes of the body reached the file.
		assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
	}

	@Test
	public void cancelDownloadsNothing() throws Exception {
		checkUpdate("{versionCode:2,url:'APK'}", "需要更新");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitUntilLogged("取消更新");
		// Cancel only notifies the listener; nothing is downloaded or written.
		assertFalse(apkFile().exists());
	}

	@Test
	public void destroyStopsTheDownload() throws Exception {
		holdApk = true;
		checkUpdate("{versionCode:2,url:'APK'}", "需要更新");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The file exists as soon as its output stream opens, while the server is still holding
		// back the body.
		waitFor(() -> apkFile().exists());
		// The test expects destroying the activity to stop the manager, so once the body is
		// released the copy loop ends and the file is deleted.
		controller.pause().stop().destroy();
		apkHeld.countDown();
		waitFor(() -> !apkFile().exists());
		// Gives the worker time to return after the delete, then runs any posted UI work, so a
		// start that was wrongly posted would be caught below.
		Thread.sleep(100);
		shadowOf(activity.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
