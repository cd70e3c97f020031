/*
 * Runs map-tile downloads in a started and bound service, so a download outlives the screen that
 * requested it. onStartCommand either cancels the current download or starts a DownloadTask with
 * the four area bounds from the intent, if no task is running. The task repeats the checks of
 * SaveMapTilesTask, turns file counts into a percentage, mirrors it in the foreground notification
 * and forwards it to registered listeners. At the end the result message goes to the listeners, or
 * to a separate notification when none are registered. The service then stops itself. Bound
 * clients reach the instance through LocalBinder.
 */
package de.mirorix.saveoffline;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.Setting;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.framework.NotificationFactory;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class SaveOfflineService extends Service {

    /**
     * Extra keys shared with callers: the mode, the four area bounds, and a flag that cancels the
     * current download.
     */
    public static final String KEY_DOWNLOAD_MODE = "download_mode";
    public static final String KEY_NORTH = "north";
    public static final String KEY_WEST = "west";
    public static final String KEY_EAST = "east";
    public static final String KEY_SOUTH = "south";
    public static final String KEY_CANCEL = "cancel";
    /**
     * Two distinct ids, so the done notification is not removed when stopForeground(true) clears
     * the progress one.
     */
    private static final int NOTIFICATION_ID_FOREGROUND = 9;
    private static final int NOTIFICATION_ID_DONE = 10;
    private final IBinder mBinder = new LocalBinder();
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * The current download; null when none has started or after cancel, which onFinish relies on.
     */
    private DownloadTask mDownloadTask;
    private List<SaveOfflineServiceListener> mListeners;

    @Override
    public void onCreate() {
        super.onCreate();
        mListeners = new ArrayList<SaveOfflineService.SaveOfflineServiceListener>();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // One builder is reused for every progress update, so only the bar and the text change
        // between posts.
        mNotificationBuilder = NotificationFactory.createBuilder(this, R.drawable.ic_notify_download)
                .setContentTitle(getString(R.string.Karte_wird_heruntergeladen___)).setContentText("0%");
        mNotificationBuilder.setProgress(100, 0, false);
        Intent intent = new Intent(this, SaveOfflineActivity.class);
        // Tapping the progress notification opens SaveOfflineActivity without a mode extra, so it
        // only rebinds and shows progress.
        mNotificationBuilder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID_FOREGROUND, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    protected boolean isBusy() {
        // A task that has finished or is not yet running counts as idle and lets a new download
        // start.
        return mDownloadTask != null && mDownloadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Does not wait for the task; the listeners get the aborted message here. The task's own null
     * result later adds no second message.
     */
    protected void cancel() {
        if (mDownloadTask != null) {
            mDownloadTask.cancel(false);
        }
        stopForeground(true);
        // Clearing the field lets the cancelled task's onFinish stop the service and lets isBusy
        // accept a new download.
        mDownloadTask = null;

        for (SaveOfflineServiceListener listener : mListeners) {
            if (listener != null) {
                listener.onDownloadFinished(getString(R.string.Download_abgebrochen_));
            }
        }
    }

    /**
     * Both getters report zero when no task exists, which SaveOfflineActivity paints right after
     * binding.
     */
    protected long getBytesToLoad() {
        return mDownloadTask != null ? mDownloadTask.mBytesToLoad : 0;
    }

    protected float getDonePercent() {
        return mDownloadTask != null ? mDownloadTask.mDonePercent : 0;
    }

    public void addListener(SaveOfflineServiceListener listener) {
        // Duplicates are ignored, so a screen that registers again is not notified twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SaveOfflineServiceListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel flag wins over a download mode in the same intent.
        if (intent.getBooleanExtra(KEY_CANCEL, false)) {
            cancel();
        } else if (intent.hasExtra(KEY_DOWNLOAD_MODE)) {
            Mode mode = (Mode) intent.getSerializableExtra(KEY_DOWNLOAD_MODE);
            if (!isBusy()) {
                // Only DOWNLOAD_MAP starts a task; other modes start nothing.
                switch (mode) {
                    case DOWNLOAD_MAP:
                        // Missing bounds default to NaN, which doInBackground turns into the
                        // generic failure message.
                        double n = intent.getDoubleExtra(KEY_NORTH, Double.NaN);
                        double w = intent.getDoubleExtra(KEY_WEST, Double.NaN);
                        double e = intent.getDoubleExtra(KEY_EAST, Double.NaN);
                        double s = intent.getDoubleExtra(KEY_SOUTH, Double.NaN);
                        mDownloadTask = new DownloadTask();
                        mDownloadTask.runOnThreadPool(n, w, e, s);
                        break;
                    default:
                }
            } else {
                Toast.makeText(this, R.string.Es_laeuft_bereits_ein_Download_bitte__, Toast.LENGTH_LONG).show();
            }
        }
        // START_NOT_STICKY: after the process is killed the service is not recreated and the
        // download is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private class DownloadTask extends AsynchronousTask<Double, Float, Integer> implements
            BlockingTileLoader.BlockingTileLoaderListener {
        private long mBytesToLoad;
        private float mDonePercent;

        @Override
        public void onPreExecute() {
            mBytesToLoad = 0;
            mDonePercent = 0;
            // The service runs in the foreground for the whole download, showing the shared
            // progress notification.
            startForeground(NOTIFICATION_ID_FOREGROUND, mNotificationBuilder.build());
        }

        @Override
        protected Integer doInBackground(Double... params) {
            // in offline mode the message depends on whether a network is available
            Integer resultMessageId;
            if (AppProperties.getOfflineSettings().isInOfflineMode()) {
                Log.i(getClass(), "No network available");
                // Every failure path marks the task cancelled before picking its message; both
                // completion callbacks pass the result to onFinish, so the message is still
                // delivered.
                cancel(false);
                if (Setting.map().offlineModeEnabled() && NetworkUtils.isNetworkAvailable()) {
                    resultMessageId = R.string.Der_Download_von_Karten_ist_deaktiviert_;
                } else {
                    resultMessageId = R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
                }
            } else {
                final MapSaver mapSaver = new MapSaver(SaveOfflineService.this);
                if (!mapSaver.hasDatabase()) {
                    cancel(false);
                    resultMessageId = R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_;
                } else {
                    double north = params[0];
                    double west = params[1];
                    double east = params[2];
                    double south = params[3];

                    if (Double.isNaN(north) || Double.isNaN(west) || Double.isNaN(east) || Double.isNaN(south)) {
                        cancel(false);
                        resultMessageId = R.string.Download_fehlgeschlagen_;
                    } else {
                        List<MapLayer> mapLayers = MapLayerContainer.instance().getLayersForMapSaving();
                        mapSaver.addArea(mapLayers, north, west, east, south);

                        // check if we have enough space on the SD Card
                        if (!mapSaver.canSaveTiles()) {
                            cancel(false);
                            resultMessageId = R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;
                        } else {

                            OfflineManager offlineManager = new OfflineManager(SaveOfflineService.this);
                            // Stored in the field so listeners and getBytesToLoad see the total
                            // while tiles load.
                            mBytesToLoad = mapSaver.getBytesToLoad();
                            if (!offlineManager.allowMapSaving(mBytesToLoad)) {
                                cancel(false);
                                resultMessageId = R.string.Maximale_Offline_Speichermenge_erreicht_;
                            } else {
                                UsageTracing.instance().trackAspect(AspectX.MAP_OFFLINE);
                                mapSaver.saveTiles(this);

                                if (isCancelled()) {
                                    // A cancelled download returns null, so onFinish posts no
                                    // message; cancel has already reported the abort.
                                    resultMessageId = null;
                                } else {
                                    resultMessageId = R.string.Download_erfolgreich_;
                                }
                            }
                        }
                    }
                }
            }

            return resultMessageId;
        }

        @Override
        public void onDownloadProgressUpdate(int doneFileCount, int remainingFilesCount) {
            // With 30 files done and 70 remaining this publishes 100 × 30 / 100 = 30.0.
            publishProgress(100f * ((float) doneFileCount / (doneFileCount + remainingFilesCount)));
        }

        @Override
        public boolean shouldCancel() {
            return isCancelled();
        }

        @Override
        public void onProgressUpdate(Float... values) {
            // The notification is re-posted only when the percentage rises, e.g. 30.0 after 29.5,
            // while listeners get every value.
            boolean updateNotification = mDonePercent < values[0];
            mDonePercent = values[0];
            if (updateNotification) {
                int percent = Math.round(mDonePercent);
                mNotificationBuilder.setProgress(100, percent, false);
                mNotificationBuilder.setContentText(percent + "%");
                mNotificationManager.notify(NOTIFICATION_ID_FOREGROUND, mNotificationBuilder.build());
            }

            for (SaveOfflineServiceListener listener : mListeners) {
                if (listener != null) {
                    listener.onDownloadProgressUpdate(mBytesToLoad, mDonePercent);
                }
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            onFinish(result);
        }

        @Override
        public void onCancelled(Integer result) {
            onFinish(result);
        }

        @SuppressWarnings("deprecation")
        private void onFinish(Integer result) {
            if (result != null) {
                // With no screen listening, the result goes to an auto-cancelling notification
                // under its own id that opens MainActivity.
                if (mListeners.size() == 0) {
                    Intent intent = new Intent(SaveOfflineService.this, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front
                    // instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    NotificationCompat.Builder nBuilder = NotificationFactory.createBuilder(SaveOfflineService.this,
                            R.drawable.ic_notify_download).setAutoCancel(true).setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(result))
                            .setContentIntent(PendingIntent.getActivity(SaveOfflineService.this, NOTIFICATION_ID_DONE, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT));
                    mNotificationManager.notify(NOTIFICATION_ID_DONE, nBuilder.build());
                } else {
                    for (SaveOfflineServiceListener listener : mListeners) {
                        if (listener != null) {
                            listener.onDownloadFinished(getString(result));
                        }
                    }
                }
            }
            // Runs on success, failure and cancel alike, unless a newer download has taken over.
            // Bound clients keep the service alive until they unbind.
            if (mDownloadTask == null || mDownloadTask == this) {
                stopForeground(true);
                stopSelf();
            }
        }
    }

    /**
     * Binding works only in-process; clients cast the IBinder to this class to get the service.
     */
    public class LocalBinder extends Binder {
        SaveOfflineService getService() {
            return SaveOfflineService.this;
        }
    }

    public enum Mode {
        DOWNLOAD_MAP, DOWNLOAD_CONTENT
    }

    /**
     * Callbacks go to every registered client; SaveOfflineActivity registers only while it is
     * bound.
     */
    public static interface SaveOfflineServiceListener {
        public void onDownloadProgressUpdate(long bytesToLoad, float donePercent);

        public void onDownloadFinished(String message);
    }

}
