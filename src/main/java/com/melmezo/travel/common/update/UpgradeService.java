/*
 * Downloads an APK file into the app's cache directory and shows progress, success or failure in
 * notification 0. onHandleIntent reads the optional "url" and "size" extras, posts the starting
 * notification and starts a plain Thread running updateRunnable, which calls downloadUpdateFile.
 * The result comes back as a message to updateHandler, whose success case turns the notification
 * into a tap-to-install prompt.
 */
package com.melmezo.travel.common.update;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.melmezo.travel.R;
import com.melmezo.travel.activity.MineActivity;
import com.melmezo.travel.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeService extends IntentService {
	public final static String TAG = UpgradeService.class.getSimpleName();

	public UpgradeService(String name) {
		super(TAG);
	}

	public UpgradeService() {
		super(TAG);
	}

	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;

	// 下载更新文件的url
	private String url = "http://203.0.113.10:8080/public/app/Travel517.apk";
	/**
	 * Fallback total byte count used for the percentage when the server sends no content length.
	 */
	private int size = 3179767;

	// 文件存储
	private File updateDir = null;
	private File updateFile = null;

	// 通知栏
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;

	// 通知栏跳转Intent
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	@Override
	protected void onHandleIntent(Intent intent) {
		// Extras override the defaults, and the values stay in the fields for later intents
		// handled by the same instance.
		if (intent.hasExtra("url")) {
			url = intent.getStringExtra("url");
		}
		if (intent.hasExtra("size")) {
			size = intent.getIntExtra("size", size);
		}
		// The file name is always the same, so each download overwrites the previous one.
		updateFile = new File(ImageUtils.getAvailableCacheDir(this), "temp.apk");
		updateNotificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		updateIntent = new Intent(this, MineActivity.class);
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent,
				0);
		updateNotification.icon = R.drawable.icon;
		updateNotification.tickerText = "开始下载";
		updateNotification.setLatestEventInfo(this,
				getResources().getString(R.string.app_name), "0%",
				updatePendingIntent);
		updateNotificationManager.notify(0, updateNotification);
		// The download runs on its own thread, so onHandleIntent returns at once instead of
		// blocking the service's worker thread.
		new Thread(new updateRunnable()).start(); // 这个是下载的重点，是下载的过程
	}

	class updateRunnable implements Runnable {
		/**
		 * The message is taken from the handler when the runnable is built; its what field
		 * defaults to success and is switched to failure in the catch.
		 */
		Message message = updateHandler.obtainMessage();

		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			try {
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				long downloadSize = downloadUpdateFile(url, updateFile);
				// A download of zero bytes sends no message, so the notification stays at its last
				// percentage.
				if (downloadSize > 0) {
					// 下载成功
					updateHandler.sendMessage(message);

				}
			} catch (Exception ex) {
				ex.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}
		}
	}

	public long downloadUpdateFile(String down_url, File file)
			throws Exception {
		int down_step = 0;// 提示step
		int totalSize = 0;// 总大小
		int downloadCount = 0;// 已经下载好的大小
		int updateCount = 0;// 已经提示的下载百分比

		InputStream inputStream = null;
		FileOutputStream outputStream = null;

		HttpURLConnection httpURLConnection = null;
		try {
			URL url = new URL(down_url);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setRequestProperty("User-Agent",
					"PacificHttpClient");
			if (updateCount > 0) {
				httpURLConnection.setRequestProperty("RANGE", "bytes="
						+ updateCount + "-");
			}
			httpURLConnection.setConnectTimeout(1000 * 10);
			httpURLConnection.setReadTimeout(1000 * 60);
			totalSize = httpURLConnection.getContentLength();
			// getContentLength returns -1 when the length is unknown, and the size field is used
			// instead.
			if (-1 == totalSize) {
				totalSize = size;
			}
			// Only a 404 is turned into an exception here; the exception reaches updateRunnable,
			// which reports failure.
			if (httpURLConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			inputStream = httpURLConnection.getInputStream();
			// Passing false truncates the file, so nothing from an earlier download is kept.
			outputStream = new FileOutputStream(file, false);

			byte[] buffer = new byte[1024 * 4];

			int readsize = 0;

			while ((readsize = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, readsize);
				downloadCount += readsize;// 时时获取下载到的大小

				// Since down_step is 0, the notification is refreshed each time the whole
				// percentage rises. For a totalSize of 400000, the first 4096 bytes give
				// 4096*100/400000 = 1, which is greater than 0, so 1% is shown. The long cast
				// keeps downloadCount*100 from overflowing an int for files over about 21 MB.
				if ((int) ((long) downloadCount * 100 / totalSize) > updateCount
						+ down_step) {
					updateCount = (int) ((long) downloadCount * 100 / totalSize);

					updateNotification.setLatestEventInfo(this, "正在下载",
							updateCount + "%", updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);

				}
			}
		} finally {
			// The finally block closes the connection and streams on success and failure alike.
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
		// Total bytes written; updateRunnable treats any positive count as success.
		return downloadCount;
	}

	/**
	 * Built when the service object is constructed, so it handles messages on the main thread
	 * while the download thread only sends to it.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				// 点击安装PendingIntent
				Uri uri = Uri.fromFile(updateFile);
				// ACTION_VIEW with the package-archive MIME type opens the installer for the
				// downloaded file. This replaces the pending intent, so tapping the notification
				// starts the installation.
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");

				updatePendingIntent = PendingIntent.getActivity(
						UpgradeService.this, 0, installIntent, 0);

				// Only the sound default is set, and it stays on this notification object for
				// later notify calls.
				updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
				updateNotification.setLatestEventInfo(UpgradeService.this,
						getResources().getString(R.string.app_name), "下载完成,点击安装。",
						updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);

				// 停止服务
				stopService(updateIntent);
				break;
			case DOWNLOAD_FAIL:
				// 下载失败
				updateNotification.setLatestEventInfo(UpgradeService.this,
						getResources().getString(R.string.app_name),
						"下载失败,请重试。", updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				stopService(updateIntent);
				break;
			default:
				stopService(updateIntent);
			}
		}
	};
}
