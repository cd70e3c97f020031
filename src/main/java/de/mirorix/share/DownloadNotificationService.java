/*
 * Waits for one DownloadManager download to finish and then reports how it ended. The starting
 * intent supplies the download id, a string resource for the notification title and an optional
 * MIME type. onStartCommand stores these and registers a receiver for download-complete
 * broadcasts. On success a notification is posted that opens the file or the downloads list; on
 * failure a toast is shown. Both outcomes stop the service, and onDestroy unregisters the
 * receiver.
 */
package de.mirorix.share;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.framework.NotificationFactory;

public class DownloadNotificationService extends Service {

	public static final String KEY_ENQUEUE = "ENQUEUE";
	public static final String KEY_MESSAGE_ID = "MESSAGE_ID";
	public static final String KEY_MIMETYPE = "MIMETYPE";
	private static final int REQUEST_CODE = 1;
	private static final int NOTIFICATION_ID = 999;
	/**
	 * Download id from the starting intent, or 0 when the extra is absent. A later start command
	 * overwrites it, so only the newest download is watched.
	 */
	private long mEnqueue;
	private int mMessageResId;
	private BroadcastReceiver mReceiver;
	private DownloadManager mDownloadManager;
	private String mMimeType;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		// With a null intent nothing is read and no receiver is registered again.
		if (intent != null) {
			mEnqueue = intent.getLongExtra(KEY_ENQUEUE, 0);
			mMessageResId = intent.getIntExtra(KEY_MESSAGE_ID, 0);
			mMimeType = intent.getStringExtra(KEY_MIMETYPE);
			handleDownload();
		}
		return ret;
	}

	@Override
	public void onDestroy() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	private void handleDownload() {
		// Only one receiver is kept, so the old one is unregistered before it is replaced.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(mEnqueue);
					Cursor c = mDownloadManager.query(query);
					// The broadcast fires for any download, so this query by mEnqueue decides. If
					// that id has no row, or its status is neither successful nor failed, nothing
					// happens and the service keeps waiting.
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = c.getInt(columnIndex);
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							openNotification();
						} else if (status == DownloadManager.STATUS_FAILED) {
							closeAfterFailedDownload();
						}
					}
					c.close();
				}
			}
		};

		registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	private void openNotification() {
		NotificationCompat.Builder builder = NotificationFactory.createBuilder(this, R.drawable.ic_notify_download)
			.setContentTitle(getString(mMessageResId))
			.setContentText(getString(R.string.Zum_Oeffnen_beruehren))
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true);

		// The fixed request code with FLAG_UPDATE_CURRENT, and the fixed NOTIFICATION_ID, make
		// each new result replace the previous pending intent and notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(
			this,
			REQUEST_CODE,
			mMimeType != null ? createOpenFileIntent() : createOpenDownloadsIntent(),
			PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.build());
		stopSelf();
	}

	private Intent createOpenFileIntent() {
		Uri uri = mDownloadManager.getUriForDownloadedFile(mEnqueue);
		Intent result = new Intent(Intent.ACTION_VIEW);
		result.setDataAndType(uri, mMimeType);
		return result;
	}

	private Intent createOpenDownloadsIntent() {
		return new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
	}

	private void closeAfterFailedDownload() {
		Toast.makeText(DownloadNotificationService.this, R.string.Download_fehlgeschlagen_, Toast.LENGTH_LONG).show();
		stopSelf();
	}

}
