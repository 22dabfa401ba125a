/*
 * Runs one scripted session and prints a trace instead of asserting. All permissions are denied,
 * the page loads in three steps, then the update check answers, and the latest dialog's state is
 * printed after each step. The optional press property picks which dialog button to click; with no
 * property, no showing dialog, or a hidden button, nothing is pressed. It reuses
 * MainActivityTest's page and polling helpers, so the same 5-second limit fails the run when no
 * answer is logged. The version file is fetched from whatever ConstVar.UPDATE_URL names, since
 * nothing here starts a server.
 */
package com.selderio.xue;

import static com.selderio.xue.MainActivityTest.pageFinished;
import static com.selderio.xue.MainActivityTest.pageStarted;
import static com.selderio.xue.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import io.dcloud.feature.internal.sdk.SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The start: Robolectric hosts MainActivity; this plays the user and the renderer (permissions denied,
 * page load, a press on the update dialog) and prints the app's log and what it shows.
 * Run: mvn -q test -Dtest=Start [-Dpress=update|cancel]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		// Sends every log line to standard output, so the app's own messages interleave with the
		// >> lines.
		ShadowLog.stream = System.out;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity).getNextStartedActivity(); // the system's permission screen
		System.out.println(">> asks for " + Arrays.toString(request.requestedPermissions) + "; all denied");
		// -1 equals PackageManager.PERMISSION_DENIED, given for each of the three requested
		// permissions.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { -1, -1, -1 });
		System.out.println(">> toasts: " + ShadowToast.shownToastCount() + " x " + ShadowToast.getTextOfLatestToast());
		WebView webView = SDK.app.webView;
		pageStarted(webView);
		print("page started");
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 45);
		print("progress 45");
		pageFinished(webView);
		print("page finished");
		// endsWith covers both the update-needed and no-update messages that MainActivityTest
		// waits for; equals catches the failure message.
		waitFor(() -> ShadowLog.getLogsForTag(activity.TAG).stream().anyMatch(log -> log.msg.endsWith("要更新")
				|| log.msg.equals("检测更新失败")));
		print("update check answered");
		String press = System.getProperty("press");
		// A hidden button is still returned here; a forced update's negative button is GONE, which
		// the next branch reports.
		Button button = press == null || !ShadowDialog.getLatestDialog().isShowing() ? null
				: ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(press.equals("update")
						? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		if (button != null && button.getVisibility() != View.VISIBLE) {
			System.out.println(">> the dialog has no " + press + " button");
		} else if (button != null) {
			button.performClick();
			// After update, the latest dialog is the download progress, so this waits until the
			// download finishes and dismisses it; after cancel, it waits for the update dialog to
			// close.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			print("pressed " + press);
			// Null after cancel or a failed download; after a completed download, this is the
			// install intent.
			Intent started = shadowOf(activity).getNextStartedActivity();
			System.out.println(">> started: " + started + (started == null ? "" : " " + started.getData()));
		}
	}

	static void print(String when) {
		// The cast also holds for the loading and download dialogs, since ProgressDialog extends
		// AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println(">> " + when + ": dialog " + shadowOf(dialog).getTitle() + " / "
				+ shadowOf(dialog).getMessage() + (dialog.isShowing() ? " (showing)" : " (closed)"));
	}
}
