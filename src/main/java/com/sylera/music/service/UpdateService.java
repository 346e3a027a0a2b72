/*
 * Downloads an app update package to external storage in the background, shows progress in an
 * ongoing notification, then opens the package installer. onStartCommand starts a worker only when
 * ShareUtil holds a download address. The worker runs downloadUpdateFile and sends its result code
 * to updateHandler. That handler cancels the notification and clears the saved progress. On
 * success it also clears the address and launches the installer, and in both cases it stops the
 * service. The progress percentage is kept in ShareUtil, so a later start continues from it.
 */
package com.sylera.music.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.sylera.music.R;
import com.sylera.music.download.Downloader;
import com.sylera.music.ui.MainActivity;
import com.sylera.music.utils.ShareUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;

	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	private File updateFile;
	private int downloadCount = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returning 1 is Service.START_STICKY and 2 is START_NOT_STICKY, so only a started
		// download asks to be restarted.
		int return_code = 0;
		String downloadAddress = ShareUtil.getInstance(this)
				.getDownloadAddress();

		if (!downloadAddress.equals("")) {
			new Thread(new updateRunnable(downloadAddress)).start();
			return_code = 1;
		} else {
			stopSelf();
			return_code = 2;
		}
		return return_code;
	}

	private class updateRunnable implements Runnable {
		/**
		 * Obtained from updateHandler when the runnable is built, so the message goes to that
		 * handler; run only sets what.
		 */
		Message message = updateHandler.obtainMessage();
		String downloadUrl;

		public updateRunnable(String downloadUrl) {
			this.downloadUrl = downloadUrl;
		}

		@Override
		public void run() {
			try {
				// downloadUpdateFile returns 0 on success and 1 when the file cannot be made,
				// which match DOWNLOAD_COMPLETE and DOWNLOAD_FAIL.
				message.what = downloadUpdateFile(downloadUrl);
			} catch (Exception ex) {
				ex.printStackTrace();
				message.what = DOWNLOAD_FAIL;
			} finally {
				updateHandler.sendMessage(message);
			}
		}
	}

	private void initDownloadNotification() {
		// Starts from the saved percentage, so a restarted update shows its last value.
		downloadCount = ShareUtil.getInstance(this).getDownloadCount();
		updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		updateIntent = new Intent(this, MainActivity.class);
		updateIntent.putExtra("isUpdating", true);
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent,
				0);

		updateNotification.icon = android.R.drawable.stat_sys_download;
		// FLAG_NO_CLEAR keeps the user from dismissing the notification while the download runs.
		updateNotification.flags = Notification.FLAG_NO_CLEAR;
		updateNotification.setLatestEventInfo(this, getResources().getString(
				R.string.app_name)
				+ " 正在更新中", downloadCount + "%", updatePendingIntent);
		// Id 0 is the one updateHandler cancels.
		updateNotificationManager.notify(0, updateNotification);
	}

	public int downloadUpdateFile(String downloadUrl) throws Exception {
		int return_code = 0;
		long downloadTotalSize = 0;
		updateFile = new File(Downloader.SD_PATH
				+ getResources().getString(R.string.app_name) + ".apk");
		// Any earlier file is removed so the package is written fresh.
		if (updateFile.exists()) {
			updateFile.delete();
		}
		if (updateFile.createNewFile()) {
			initDownloadNotification();

			HttpURLConnection httpConnection = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(downloadUrl);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestProperty("User-Agent",
						"PacificHttpClient");
				httpConnection.setConnectTimeout(10000);
				httpConnection.setReadTimeout(20000);
				int updateTotalSize = httpConnection.getContentLength();

				// A 404 fails here, and other error statuses make getInputStream throw; both reach
				// run's catch as DOWNLOAD_FAIL.
				if (httpConnection.getResponseCode() == 404) {
					throw new Exception("fail!");
				}
				is = httpConnection.getInputStream();
				fos = new FileOutputStream(updateFile, false);
				byte[] buffer = new byte[4096];
				int readsize = 0;
				while ((readsize = is.read(buffer)) > 0) {
					fos.write(buffer, 0, readsize);
					downloadTotalSize += readsize;

					// Moves in steps of 10. The first block sets it to 10, and after that it rises
					// only when the percentage exceeds the count by more than 10, so at 21% it
					// becomes 20.
					if (downloadCount == 0
							|| (int) (downloadTotalSize * 100 / updateTotalSize) - 10 > downloadCount) {
						downloadCount += 10;
						ShareUtil.getInstance(this).saveDownloadCount(
								downloadCount);
						updateNotification.setLatestEventInfo(this,
								getResources().getString(R.string.app_name)
										+ " 正在更新中", downloadCount + "%",
								updatePendingIntent);
						updateNotificationManager.notify(0, updateNotification);
					}
				}
			} finally {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
			return_code = 0;
		} else {
			stopSelf();
			return_code = 1;
		}
		return return_code;
	}

	/**
	 * Bound to the main thread that creates the service, so the worker's result is handled there.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				updateNotificationManager.cancel(0);
				ShareUtil.getInstance(UpdateService.this).saveDownloadCount(0);
				ShareUtil.getInstance(UpdateService.this).saveDownloadAddress(
						"");
				Uri uri = Uri.fromFile(updateFile);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");

				// A service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(installIntent);
				break;
			case DOWNLOAD_FAIL:
				// The manager is set only in initDownloadNotification, and a failure may happen
				// before that runs.
				if (updateNotificationManager != null) {
					updateNotificationManager.cancel(0);
				}
				ShareUtil.getInstance(UpdateService.this).saveDownloadCount(0);
				break;
			}
			stopSelf();
		}
	};
}
