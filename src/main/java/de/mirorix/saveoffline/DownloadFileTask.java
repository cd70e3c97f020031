/*
 * Downloads a list of DownloadFile entries one after another over HTTP GET into their target
 * files, while a DownloadProgressDialog shows file and byte progress. onPreExecute builds that
 * dialog and adds a Pause button for additional-media downloads. doInBackground starts at a stored
 * resume position, publishes RESET_PROGRESSBAR at the start of each file and PUBLISH_TO_USER after
 * each chunk, and returns a summary message. onPostExecute or onCancelled then deletes any partial
 * file, shows a toast and informs the stopped listener. A paused additional-media download saves
 * its file position in Setting and posts a notification that leads back to MainActivity.
 */
package de.mirorix.saveoffline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.framework.BaseFragmentActivity;
import de.mirorix.framework.NotificationFactory;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsynchronousTask<DownloadFile, Object, String>
{
    private BaseFragmentActivity activity;
	/**
	 * Holds the file being written and is set to null once that file is complete, so the cleanup
	 * paths delete only an unfinished file.
	 */
	private File destinationFile;
    private DownloadProgressDialog progressDialog;
	/**
	 * First element of every publishProgress call, which selects the branch in onProgressUpdate.
	 */
	private static final int RESET_PROGRESSBAR = 0;
	private static final int PUBLISH_TO_USER = 1;
	private boolean additionalMediaDownload;
	private IDownloadSuccessListener mSucceededListener;
	private IDownloadStoppedListener mStoppedListener;
	/**
	 * Index of the file in progress, which onCancelled saves as the resume position when paused.
	 */
	private int currentFilePosition;
	/**
	 * Tells a pause from a plain cancel in onCancelled. Both call cancel(false), so the thread is
	 * not interrupted and the read loop stops at its next isCancelled check.
	 */
	private boolean paused = false;
	private boolean mAllFilesLoaded = false;

	public DownloadFileTask(final BaseFragmentActivity activity, boolean additionalMediaDownload) {
		this.activity = activity;
		this.additionalMediaDownload = additionalMediaDownload;
	}
	
	public void setListener(IDownloadSuccessListener listener) {
		mSucceededListener = listener;
	}
	
	public void setListener(IDownloadStoppedListener listener) {
		mStoppedListener = listener;
	}
	
	public static interface IDownloadSuccessListener {
		public void onDownloadSucceeded();
	}
	
	public static interface IDownloadStoppedListener {
		public void onDownloadStopped();
	}
	
	public void pause(){
		paused = true;
		cancel(false);
	}

	@Override
	protected void onPreExecute() {
		// Create the progress dialog
		progressDialog = new DownloadProgressDialog(activity, MyApplication.getStringValue(R.string.Datei_wird_heruntergeladen___), false);
		
		if (additionalMediaDownload) {
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, MyApplication.getStringValue(R.string.Pause), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					paused = true;
					DownloadFileTask.this.cancel(false);
				}
			});
		}
		
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, MyApplication.getStringValue(R.string.Abbrechen), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				DownloadFileTask.this.cancel(false);
			}
		});
		progressDialog.show();
	}

	@Override
	protected String doInBackground(final DownloadFile... downloadFiles) {
		String result = "";

		File cacheDir = MyApplication.getAlpRegioCacheDirectory();

		if (cacheDir != null) {
			int errorCounter = 0;
			// Additional-media downloads resume at the stored index; other downloads start at 0. A
			// stored index at or beyond the array length skips the loop, leaving errorCounter at
			// 0.
			currentFilePosition = additionalMediaDownload ? Setting.dialogs().getDownloadFilePosition() : 0;
			
			while (currentFilePosition < downloadFiles.length && !isCancelled()) {
				// Sends a one-based counter: at index 2 of 5 files the dialog shows file 3 of 5.
				publishProgress(RESET_PROGRESSBAR, currentFilePosition + 1, downloadFiles.length);
				DownloadFile currentFile = downloadFiles[currentFilePosition];
				HttpURLConnection connection = null;
				BufferedInputStream in = null;
				BufferedOutputStream bout = null;
				
				try {
					destinationFile = currentFile.createTargetFile();
					
					if (destinationFile != null) {
						URL url = currentFile.getDownloadUrl();
						
						if(url != null){
							connection = (HttpURLConnection) url.openConnection();
							connection.setRequestMethod("GET");
							connection.setDoInput(true);
							connection.setUseCaches(false);
							connection.connect();
	
							// Get update progress information
							long bytesToLoad = connection.getContentLength();
							progressDialog.setBytesToLoad(connection.getContentLength());
	
							// Check if storage is sufficient
							if (SdcardHelper.instance().bytesAvailableOnSdCard() < bytesToLoad) {
								result = MyApplication.getStringValue(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
								connection.disconnect();
								return result;
							}
							
							in = new BufferedInputStream(connection.getInputStream());
							FileOutputStream fos = new FileOutputStream(destinationFile);
							bout = new BufferedOutputStream(fos, 1024);
							
							byte[] data = new byte[1024];
							int x = 0;
							long bytesLoaded = 0;
							// Reads at most 1024 bytes at a time until end of stream (-1) or
							// cancellation, and each update carries the running byte total.
							while ((x = in.read(data, 0, 1024)) >= 0 && !isCancelled()) {
								bout.write(data, 0, x);
								bytesLoaded += x;
								publishProgress(PUBLISH_TO_USER, bytesLoaded);
							}
							bout.close();
							in.close();
							connection.disconnect();
						}
					}
					
					// A failed file still advances the position, only a finished one stops here on cancel
					if (isCancelled()) {
						break;
					}
					// a complete file stays when a later pause, cancel or error deletes the partial one
					destinationFile = null;
				} 
				catch (Exception e) {
					FileUtils.closeQuietly(bout);
					FileUtils.closeQuietly(in);
					if (connection != null) {
						connection.disconnect();
					}
					if (destinationFile != null) {
						destinationFile.delete();
						destinationFile = null;
					}
					e.printStackTrace();
					errorCounter++;
				}
				
				currentFilePosition++;
			}

			// Counts only exceptions, so files skipped for a missing target or URL, and files done
			// before a resume, count as loaded.
			mAllFilesLoaded = errorCounter == 0;
			if (downloadFiles.length == 1) {
				// EINE Datei
				result = MyApplication.getStringValue(errorCounter > 0 ? R.string.Download_fehlgeschlagen_ : R.string.Download_erfolgreich_);
			} 
			else {
				// MEHRERE Dateien
				int numCompleted = downloadFiles.length - errorCounter;
				result = String.format(MyApplication.getStringValue(R.string._d_von__d_Dateien_erfolgreich_heruntergeladen_), numCompleted, downloadFiles.length);
			}
		} 
		else {
			result = MyApplication.getStringValue(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(Object... updateInformation) {

		Integer updateType = (Integer) updateInformation[0];

		switch (updateType) {
		case RESET_PROGRESSBAR:
			progressDialog.resetProgressOne();
			Integer currentFileCount = (Integer) updateInformation[1];
			Integer totalFileCount = (Integer) updateInformation[2];
			// A single-file download keeps the dialog's original message.
			if (totalFileCount > 1) {
				progressDialog.getDialogMessage().setText(MyApplication.getStringValue(R.string.Datei_)
						+ currentFileCount.toString() + MyApplication.getStringValue(R.string._von_) + totalFileCount.toString()
						+ MyApplication.getStringValue(R.string._wird_heruntergeladen___));
			}
			break;
		case PUBLISH_TO_USER:
			Long bytesLoaded = (Long) updateInformation[1];
			progressDialog.setLoadedBytes(bytesLoaded, DownloadProgressDialog.PROGRESS_ONE);
			break;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Success means that every file was loaded, one or several. Every other result takes the
		// else branch.
		if (mAllFilesLoaded) {
			if(additionalMediaDownload){
				Setting.dialogs().setDownloadFinished();				
			}
			notifyOnDownloadSucceeded();
		} 
		else {
            // Deletes the file that was still being written when the insufficient-space check
            // ended the loop early.
            if (destinationFile != null) {
                destinationFile.delete();
            }
		}
		
		// Runs after the success listener too, so the stopped listener hears about every finish
		// that reaches this method.
		notifyOnDownloadStopped();
		Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCancelled() {
        // Dismisses the dialog only while the activity reports itself active.
        if  (activity.isActive() && progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
        if (destinationFile != null) {
            destinationFile.delete();
        }
		int cancelledTextResource;	
		
		// A pause counts only for additional-media downloads; any other stop is reported as a
		// cancel.
		if (additionalMediaDownload && paused) {
			cancelledTextResource = R.string.Download_pausiert_;
			// Stores the index of the unfinished file, so resuming downloads that file again from
			// its start.
			Setting.dialogs().setDownloadPosition(currentFilePosition);
			
			String broadcastTitle;
			NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(activity, MainActivity.class);
			notificationIntent.putExtra("DownloadPaused", currentFilePosition);
			
			
			// When neither guide type is included, the video title is used.
			if (AppProperties.includeAudioGuide() && AppProperties.includeVideoGuide()) {
				broadcastTitle = MyApplication.getStringValue(R.string.Zusaetzliche_Medieninhalte);
			} else if (AppProperties.includeAudioGuide()) {
				broadcastTitle = MyApplication.getStringValue(R.string.Zusaetzliche_Audioinhalte);
			} else {
				broadcastTitle = MyApplication.getStringValue(R.string.Zusaetzliche_Videoinhalte);
			}
			
			Notification mNotification = NotificationFactory
					.createBuilder(activity.getApplicationContext(), R.drawable.ic_notify_download)
					.setDefaults(-1)
					.setAutoCancel(true)
					.setContentTitle(broadcastTitle)
					.setContentText(MyApplication.getStringValue(R.string.Download_unterbrochen___Jetzt_fortsetzen___))
					.setContentIntent(PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
					.build();
			
			// Integer.hashCode equals the value, so each paused position gets its own notification
			// id.
			int notificationID = Integer.valueOf(currentFilePosition).hashCode();
			mNotificationManager.notify(notificationID, mNotification);
			
		} else {
			cancelledTextResource = R.string.Download_abgebrochen_;
		}
		
		notifyOnDownloadStopped();
		Toast.makeText(activity, cancelledTextResource, Toast.LENGTH_LONG).show();
	}
	
	private void notifyOnDownloadSucceeded() {
		if(mSucceededListener != null){
			mSucceededListener.onDownloadSucceeded();
		}
	}
	
	private void notifyOnDownloadStopped() {
		if(mStoppedListener != null){
			mStoppedListener.onDownloadStopped();
		}
	}
}
