/*
 * Downloads the map tiles of a rectangular area on a background thread while a modal progress
 * dialog with a cancel button is shown, and ends with a string resource id naming the outcome.
 * onPreExecute builds the dialog; doInBackground runs a chain of checks (offline mode, database,
 * free space, offline quota) where the first failing check picks its message and skips the rest.
 * Otherwise MapSaver.saveTiles blocks, calling back onDownloadProgressUpdate and shouldCancel on
 * the worker thread. Progress is marshalled through publishProgress to onProgressUpdate, and both
 * onPostExecute and onCancelled go through stopProgress to close the database and dismiss the
 * dialog.
 */
package de.mirorix.saveoffline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.application.Setting;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkUtils;

import java.util.List;

/**
 * Takes four Double parameters, publishes integer progress codes and returns a string resource id
 * as its result.
 */
public class SaveMapTilesTask extends AsyncTask<Object, Integer, Integer> implements BlockingTileLoader.BlockingTileLoaderListener {

    /**
     * First element of each progress call; PROGRESS_LOADING also carries the finished file count
     * as its second element.
     */
    private static final int PROGRESS_RESET = 0;
    private static final int PROGRESS_LOADING = 1;

    private Context mContext;
    private MapSaver mMapSaver;
    /**
     * Created in onPreExecute, so stopProgress must still check it for null.
     */
    private DownloadProgressDialog progressDialog;

    public SaveMapTilesTask(Context context) {
        mContext = context;
    }

    /**
     * Each instance can be executed only once, so every download needs a new task.
     */
    public void run(Object... parameters) {
        execute(parameters);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new DownloadProgressDialog(mContext, MyApplication.getStringValue(R.string.Karte_wird_heruntergeladen___), false);
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, MyApplication.getStringValue(R.string.Abbrechen), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // cancel(false) does not interrupt the worker; the saver notices it by polling
                // shouldCancel.
                SaveMapTilesTask.this.cancel(false);
            }
        });
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Object... params) {

        Integer resultMessageId;

        // in offline mode the message depends on whether a network is available
        if (AppProperties.getOfflineSettings().isInOfflineMode()) {
            Log.i(getClass(), "No network available");
            // With map offline mode enabled and a network present, downloads are disabled by
            // setting; in any other case the connection is blamed.
            if (Setting.map().offlineModeEnabled() && NetworkUtils.isNetworkAvailable()) {
                resultMessageId = R.string.Der_Download_von_Karten_ist_deaktiviert_;
            } else {
                resultMessageId = R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
            }
        } else {
            // Kept in a field so stopProgress can close its database connection; in offline mode
            // it stays null.
            mMapSaver = new MapSaver(mContext);
            if (!mMapSaver.hasDatabase()) {
                resultMessageId = R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_;
            } else {

                // params must hold exactly four Doubles in the order north, west, east, south; a
                // null or a non-Double throws on the cast or the unboxing.
                double north = (Double) params[0];
                double west = (Double) params[1];
                double east = (Double) params[2];
                double south = (Double) params[3];

                List<MapLayer> mapLayers = MapLayerContainer.instance().getLayersForMapSaving();
                mMapSaver.addArea(mapLayers, north, west, east, south);

                // check if we have enough space on the SD Card
                if (!mMapSaver.canSaveTiles()) {
                    resultMessageId = R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;
                } else {
                    OfflineManager offlineManager = new OfflineManager(mContext);
                    long bytesToLoad = mMapSaver.getBytesToLoad();
                    // The offline quota is checked against the saver's byte estimate for the whole
                    // area.
                    if (!offlineManager.allowMapSaving(bytesToLoad)) {
                        resultMessageId = R.string.Maximale_Offline_Speichermenge_erreicht_;
                    } else {
                        // update the ui
                        progressDialog.setBytesToLoad(bytesToLoad);
                        // Resets the dialog's bar on the UI thread before the first loading update
                        // arrives.
                        publishProgress(PROGRESS_RESET);
                        UsageTracing.instance().trackAspect(AspectX.MAP_OFFLINE);
                        // Blocks until all tiles are stored or shouldCancel returns true.
                        mMapSaver.saveTiles(this);

                        // Once cancelled, AsyncTask passes the result to onCancelled instead of
                        // onPostExecute, and onCancelled only cleans up.
                        if (isCancelled()) {
                            resultMessageId = R.string.Download_fehlgeschlagen_;
                        } else {
                            resultMessageId = R.string.Download_erfolgreich_;
                        }
                    }
                }
            }
        }

        return resultMessageId;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        switch (values[0]) {
            case PROGRESS_RESET:
                progressDialog.resetProgressOne();
                break;
            case PROGRESS_LOADING:
                int doneFileCount = values[1];
                // The byte count is an estimate of 18000 bytes per finished tile file, so 50 files
                // show as 900000 bytes. The long BYTES_PER_TILE keeps the product from overflowing int,
                // which would happen beyond about 119304 files.
                progressDialog.setLoadedBytes(doneFileCount * MapSaver.BYTES_PER_TILE, DownloadProgressDialog.PROGRESS_ONE);
                break;
        }
    }

    @Override
    protected void onPostExecute(Integer messageId) {
        stopProgress();
        // The success and the generic failure message are shown as a toast; every other id gets a
        // modal alert that needs an explicit OK.
        if (messageId == R.string.Download_erfolgreich_ || messageId == R.string.Download_fehlgeschlagen_) {
            Toast.makeText(mContext, messageId, Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.Hinweis)
                    .setMessage(messageId)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog builderInfo = builder.create();
            builderInfo.show();
        }
    }

    @Override
    protected void onCancelled() {
        stopProgress();
    }

    @Override
    public void onDownloadProgressUpdate(int doneFileCount, int remainingFilesCount) {
        // Called on the worker thread; publishProgress hands the count over to onProgressUpdate on
        // the UI thread.
        publishProgress(PROGRESS_LOADING, doneFileCount);
    }

    @Override
    public boolean shouldCancel() {
        Log.e(getClass(), "shouldCancel() " + isCancelled());
        // Polled by the saver during saveTiles, so a cancel from the dialog button stops the loop.
        return isCancelled();
    }

    private void stopProgress() {
        if (mMapSaver != null) {
            mMapSaver.closeDatabaseConnection();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
