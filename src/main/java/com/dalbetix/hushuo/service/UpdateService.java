/*
 * Downloads an APK from a URL given in the starting intent, shows its progress as a percentage in
 * one notification, then either opens the package installer or shows a failure notice. onStart
 * reads the extras and builds the notification, then starts a worker thread that runs
 * downloadUpdateFile. The worker sets downloadSuccess and posts one empty message to
 * updateHandler, which runs on the thread that constructed the service. The file path is built
 * from Config.GetUpdatePath(), the fixed name Hushuo and the vs extra, and the handler rebuilds
 * the same path to open the file.
 */
package com.dalbetix.hushuo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {

	/**
	 * Written by the worker thread before it posts its message; the handler reads it to choose
	 * between install and failure.
	 */
	private boolean downloadSuccess = true;
	private String URL = "";
	private String Vs = "";
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
    private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;
    private String updateFileStr;
    
    /**
     * One id is reused, so the progress, completion and failure states replace each other in a
     * single notification.
     */
    public int notif_id = R.id.notif_id;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// These fields must be filled before the thread starts, because the worker and the handler
		// both read them.
		updateFileStr = Config.GetUpdatePath();
		URL = intent.getStringExtra("DownURL");
		Vs = intent.getStringExtra("vs");
        updateNotificationManager = (NotificationManager)this.getSystemService(android.content.Context.NOTIFICATION_SERVICE); 
        updateNotification = new Notification();
        updateIntent = new Intent();
        updateIntent.setAction("com.zushou.android.service.UpdateService");
        // This pending intent is the tap target while the download runs; on success the handler
        // replaces it with one that opens the installer.
        updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);

        updateNotification.icon = R.drawable.icon;
        updateNotification.tickerText = getResources().getString(R.string.updateser_msg_download_begin);
        updateNotification.setLatestEventInfo(this, "Hushuo", "0%", updatePendingIntent);
        updateNotificationManager.notify(notif_id, updateNotification);

		// The download runs off the main thread so that network I/O does not block the service's
		// callbacks.
		new Thread(new updateRunnable()).start();
	}

	class updateRunnable implements Runnable {
		/**
		 * The message is obtained when the runnable is constructed, and it carries no data,
		 * because the handler reads the shared fields instead.
		 */
		Message message = updateHandler.obtainMessage();

		public void run() {
			try {
				long downloadSize = downloadUpdateFile(URL, new File(
						updateFileStr+"Hushuo"+"_"+Vs+".apk"));
				if (downloadSize > 0) {
					downloadSuccess = true;
					updateHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				downloadSuccess = false;
				updateHandler.sendMessage(message);
			}
		}
	}

	public long downloadUpdateFile(String down_url, File file)
			throws Exception {
		int down_step = 3;
		long totalSize = 0;
		int downloadCount = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(down_url);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (totalSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + totalSize
						+ "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// The size from the response headers is the denominator for each percentage below.
			int updateTotalSize = httpConnection.getContentLength();
			// Only a 404 is treated as a failed response here; any exception thrown in this method
			// reaches the runnable's catch, which sets downloadSuccess to false.
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			// Passing false truncates an earlier partial file with the same name.
			fos = new FileOutputStream(file, false);
			byte buffer[] = new byte[30 * 1024];
			int readsize = 0;
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// Updates are throttled to about every 3 percent. The first chunk always posts;
				// later chunks post only when the percentage minus down_step exceeds
				// downloadCount. Example: after the first post downloadCount is 3, so at 6% (6 - 3
				// = 3) nothing posts, but at 7% a post is made and downloadCount becomes 6.
				if (downloadCount == 0
						|| (int) (totalSize * 100 / updateTotalSize) - down_step > downloadCount) {
					downloadCount += down_step;
					updateNotification.setLatestEventInfo(this,
							getResources().getString(R.string.updateser_msg_download_now),
							(int) (totalSize * 100 / updateTotalSize) + "%",
							updatePendingIntent);
					updateNotificationManager.notify(notif_id, updateNotification);
				}
			}
		} finally {
			// This cleanup runs on success and on exception, so the connection and both streams
			// are closed either way.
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
		// Returns the number of bytes written; the runnable treats a positive count as success.
		return totalSize;
	}
	
	/**
	 * The handler is created while the service is being constructed, so handleMessage runs on that
	 * thread, and the notification and activity calls are made there.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (downloadSuccess) {
				Uri uri = Uri.fromFile(new File(updateFileStr+"Hushuo"+"_"+Vs+".apk"));
				final Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,"application/vnd.android.package-archive");
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this,0, installIntent, 0);
				updateNotificationManager.cancel(0);
				updateNotification.setLatestEventInfo(UpdateService.this, "BookSir Pad",
						getResources().getString(R.string.updateser_msg_download_over), updatePendingIntent);
				// Auto-cancel removes the notification once it is tapped.
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotificationManager.notify(notif_id, updateNotification);
				// NEW_TASK is set because the installer activity is started from a service
				// context.
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(installIntent);
				updateNotificationManager.cancel(notif_id);
				stopService(updateIntent);
			} else {
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotification.setLatestEventInfo(UpdateService.this, "Hushuo",
						getResources().getString(R.string.updateser_msg_download_fail), updatePendingIntent);
				updateNotificationManager.notify(notif_id, updateNotification);
				stopService(updateIntent);
			}
		}
	};
	
}
