/*
 * Checks for a newer app version and, if the user agrees, downloads and installs it.
 * startUpdateCheck reports the start, then check fetches the JSON version file on a background
 * thread, compares its versionCode with the installed one, and reports the result on the UI
 * thread, showing a dialog when there is an update. Accepting the dialog streams the APK into a
 * fixed file on external storage behind a progress dialog, then hands that file to the system
 * installer. The volatile stopped flag is shared by both worker threads and ends any transfer in
 * fetch; a stopped download deletes its file and reports nothing.
 */
package com.selderio.xue.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.selderio.xue.config.ConstVar;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查更新：读取 ConstVar.UPDATE_URL 的版本文件 {"versionCode":2,"force":false,"url":"..."}，下载并安装新版本
 */
public class UpdateManager {
	/**
	 * startCheckUpdate runs on the caller's thread, and every other callback is posted to the UI
	 * thread; this class always passes false to startUpdateDownload and cancelUpdateDownload.
	 */
	public interface CheckUpdateListener {
		void startCheckUpdate();

		void checkUpdateSucc(boolean hasUpdate, boolean forceUpdate);

		void checkUpdateFail();

		void startUpdateDownload(boolean isHasExceptionWhenCheckUpdate);

		void cancelUpdateDownload(boolean isHasExceptionWhenCheckUpdate);

		void updateDownloadFinish(boolean isHasError);
	}

	private final Activity activity;
	private final CheckUpdateListener listener;
	/**
	 * Written by stopDownloadThread on any thread and read by the copy loop on worker threads, so
	 * it is volatile to make the change visible without locking.
	 */
	private volatile boolean stopped = false;

	private UpdateManager(Activity activity, CheckUpdateListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public static UpdateManager startUpdateCheck(Activity activity, CheckUpdateListener listener) {
		UpdateManager manager = new UpdateManager(activity, listener);
		listener.startCheckUpdate();
		// Network access must stay off the UI thread, so check runs on its own thread.
		new Thread(manager::check).start();
		return manager;
	}

	/** Stops a running download; its partial file is deleted and nothing more is reported. */
	public void stopDownloadThread() {
		stopped = true;
	}

	private void check() {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			fetch(ConstVar.UPDATE_URL, body, null);
			JSONObject version = new JSONObject(body.toString("UTF-8"));
			int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			// With versionCode 2 in the file and 1 installed, hasUpdate is true; an equal or lower
			// code gives false, and then url is never read, so it may be absent. A missing force
			// gives false.
			boolean hasUpdate = version.getInt("versionCode") > installed;
			boolean force = version.optBoolean("force");
			String apkUrl = hasUpdate ? version.getString("url") : null;
			activity.runOnUiThread(() -> {
				listener.checkUpdateSucc(hasUpdate, force);
				if (hasUpdate) {
					showUpdateDialog(force, apkUrl);
				}
			});
		} catch (Exception e) {
			// Any failure lands here, including a connection error, a body that is not JSON, or a
			// missing versionCode, or url when there is an update.
			e.printStackTrace();
			activity.runOnUiThread(listener::checkUpdateFail);
		}
	}

	private void showUpdateDialog(boolean force, String apkUrl) {
		// The dialog is not cancelable, so the back key cannot dismiss it; a forced update gets no
		// negative button and leaves the user only the update button.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("发现新版本")
				.setMessage("是否下载并安装新版本？").setCancelable(false)
				.setPositiveButton("立即更新", (dialog, which) -> {
					listener.startUpdateDownload(false);
					download(apkUrl);
				});
		if (!force) {
			builder.setNegativeButton("以后再说", (dialog, which) -> listener.cancelUpdateDownload(false));
		}
		builder.show();
	}

	private void download(String apkUrl) {
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setTitle("正在下载");
		pd.setMessage("0%");
		pd.setCancelable(false);
		pd.show();
		// The path is the same every time, and FileOutputStream truncates the file, so a new
		// download overwrites the previous one.
		File file = new File(ConstVar.getSdcardFilePath(), "update.apk");
		new Thread(() -> {
			boolean hasError = false;
			try (OutputStream out = new FileOutputStream(file)) {
				fetch(apkUrl, out, pd);
			} catch (Exception e) {
				e.printStackTrace();
				hasError = true;
			}
			// This check runs after try-with-resources has closed the stream, so the file is no
			// longer open when it is deleted. A stop also leaves the progress dialog as it is and
			// skips the listener.
			if (stopped) {
				file.delete();
				return;
			}
			// hasError is reassigned above, so the lambda needs this effectively final copy.
			boolean error = hasError;
			activity.runOnUiThread(() -> {
				pd.dismiss();
				listener.updateDownloadFinish(error);
				if (!error) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				}
			});
		}).start();
	}

	/** Copies url's body to out until stopped, showing the percentage on pd when one is given. */
	private void fetch(String url, OutputStream out, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = conn.getInputStream()) {
			int length = conn.getContentLength();
			byte[] buffer = new byte[8192];
			long done = 0;
			// stopped is checked before each read, so a stop takes effect once the current read
			// returns; a read that is blocked on the network keeps waiting for data.
			for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				done += n;
				// length is -1 when the server sends no length, and then no percentage is shown.
				// For example, 40000 of 45000 bytes gives 4000000 / 45000 = 88%; done is a long,
				// so the product cannot overflow.
				if (pd != null && length > 0) {
					String percent = done * 100 / length + "%";
					activity.runOnUiThread(() -> pd.setMessage(percent));
				}
			}
		} finally {
			conn.disconnect();
		}
	}
}
