/*
 * run hands the objects to the base class's thread pool; onPreExecute shows the three-part dialog,
 * doInBackground returns a string resource id or null when cancelled, and onPostExecute turns that
 * into a toast or hint dialog plus one listener call. Progress flows through publishProgress with
 * a type code first, which onProgressUpdate switches on. The task is also the tile loader's
 * listener: the loader reports counts through onDownloadProgressUpdate and polls shouldCancel, so
 * the dialog's Cancel button stops both the content and the map step. mMapMessageId is written in
 * the background step and read after it in onPostExecute.
 */
package de.mirorix.saveoffline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;
import de.mirorix.tracking.GPXUtils;
import de.mirorix.utils.DownloadProgressDialog;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Saves objects for offline use in two steps, shown in a progress dialog: the full details of
 * every object go into the details cache and the offline set, then the map tiles around the
 * objects go into the tile database. Images are not loaded here. The listener hears whether the
 * contents were saved; a map that could not be saved only shows a hint.
 */
public class SaveContentsTask extends AsynchronousTask<TourOrPoi, Object, Integer> implements
        BlockingTileLoader.BlockingTileLoaderListener {

    /**
     * First element of every publishProgress call; it tells onProgressUpdate how to read the
     * remaining values.
     */
    private static final int PROGRESS_PHASE = 0;
    private static final int PROGRESS_CONTENT = 1;
    private static final int PROGRESS_MAP_START = 2;
    private static final int PROGRESS_MAP = 3;

    /**
     * Ordered numbers: a dialog part is checked once the current phase number is above its own.
     */
    private static final int PHASE_CONTENT = 1;
    private static final int PHASE_IMAGES = 2;
    private static final int PHASE_MAP = 3;

    /**
     * At most this many ids go into one details request.
     */
    private static final int IDS_PER_REQUEST = 20;
    /**
     * Margin around an object's geometry for the saved map, in degrees of latitude (about 1 km).
     */
    private static final double MAP_MARGIN_DEGREES = 0.01;

    private FragmentActivity mActivity;
    private ISaveOfflineListener mListener;
    private boolean mConsiderUserMapSelection;
    private DownloadProgressDialog mProgressDialog;
    /**
     * Message about the map part, shown after successfully saved contents; 0 when there is none.
     */
    private int mMapMessageId;

    public SaveContentsTask(FragmentActivity activity) {
        mActivity = activity;
        // By default the map is saved only if the user's selected layer can be saved.
        mConsiderUserMapSelection = true;
    }

    public void setListener(ISaveOfflineListener listener) {
        mListener = listener;
    }

    /**
     * True: the map is saved only when the map layer the user selected can be saved, and with its
     * layers. False: the saveable layers are used regardless of the user's selected layer.
     */
    public void setConsiderUserMapSelection(boolean considerUserMapSelection) {
        mConsiderUserMapSelection = considerUserMapSelection;
    }

    public void run(TourOrPoi... objects) {
        runOnThreadPool(objects);
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new DownloadProgressDialog(mActivity, mActivity.getString(R.string.Download_des_Inhalts), true);
        mProgressDialog.getPartOneTextView().setText(R.string.Download_der_Inhalte);
        mProgressDialog.getPartTwoTextView().setText(R.string.Download_der_Bilder);
        mProgressDialog.getPartThreeTextView().setText(R.string.Download_der_Karte);
        // Cancel only raises the flag; the id-batch loop, the isCancelled checks in doInBackground
        // and shouldCancel in the tile loader read it.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.Abbrechen),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SaveContentsTask.this.cancel(false);
                    }
                });
        mProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(TourOrPoi... objects) {
        // Cleared so a run without a map problem ends with the plain success toast.
        mMapMessageId = 0;
        // Nothing to save counts as success, without any request.
        if (objects == null || objects.length == 0) {
            return R.string.Download_erfolgreich_;
        }
        // In offline mode the task fails before any request is made.
        if (AppProperties.getOfflineSettings().isInOfflineMode()) {
            return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
        }

        // 1. contents
        publishProgress(PROGRESS_PHASE, PHASE_CONTENT);
        List<DetailedTourOrPoi> saved = saveContents(objects);
        if (isCancelled()) {
            // Null is how onPostExecute recognises a cancelled run.
            return null;
        }
        // Only a run that saved no object at all fails; a partial result goes on to the map step.
        if (saved.isEmpty()) {
            return R.string.Download_fehlgeschlagen_;
        }

        // 2. images are loaded by the image cache when shown; nothing to do here
        publishProgress(PROGRESS_PHASE, PHASE_IMAGES);

        // 3. map
        publishProgress(PROGRESS_PHASE, PHASE_MAP);
        // Map problems never fail the task; they only set the hint shown after success.
        mMapMessageId = saveMap(saved);
        if (isCancelled()) {
            return null;
        }

        return R.string.Download_erfolgreich_;
    }

    /**
     * Loads and caches the details of all objects. Objects that already are details (a shown
     * object, a recorded track, a planned route) are taken as they are.
     */
    private List<DetailedTourOrPoi> saveContents(TourOrPoi[] objects) {
        OAApiV1 api = OAApiV1.instance(mActivity);
        List<DetailedTourOrPoi> result = new ArrayList<DetailedTourOrPoi>();
        // Keyed by id, so duplicate ids are loaded once, in their first order; the map is used
        // again below to flag the list objects.
        Map<String, TourOrPoi> toLoad = new LinkedHashMap<String, TourOrPoi>();

        int done = 0;
        for (TourOrPoi object : objects) {
            if (object == null) {
                continue;
            }
            // Objects that already are details need no request; local ones are kept in the result
            // but not cached.
            if (object instanceof DetailedTourOrPoi) {
                DetailedTourOrPoi details = (DetailedTourOrPoi) object;
                if (!isLocalObject(details)) {
                    api.cacheDetailedGsonToInternalStorage(details.getId(), details);
                }
                result.add(details);
                done++;
            } else if (object.getId() != null) {
                // Plain objects without an id are neither loaded nor added to the result.
                toLoad.put(object.getId(), object);
            }
        }
        // Progress counts against all given objects, nulls included; e.g. 3 details out of 50
        // shows 3 / 50.
        publishProgress(PROGRESS_CONTENT, done, objects.length);

        List<String> ids = new ArrayList<String>(toLoad.keySet());
        // Ids go out in batches of 20, e.g. 45 ids as 20, 20 and 5, with cancellation checked
        // before each batch.
        for (int start = 0; start < ids.size() && !isCancelled(); start += IDS_PER_REQUEST) {
            List<String> group = ids.subList(start, Math.min(ids.size(), start + IDS_PER_REQUEST));
            StringBuilder idString = new StringBuilder();
            for (String id : group) {
                if (idString.length() > 0) {
                    idString.append(',');
                }
                idString.append(id);
            }
            Set<DetailedTourOrPoi> loaded = api.getFullDataGsonsFromWeb(idString.toString());
            // A null answer adds nothing, yet the batch still counts as done below.
            if (loaded != null) {
                for (DetailedTourOrPoi details : loaded) {
                    if (details != null && details.getId() != null) {
                        api.cacheDetailedGsonToInternalStorage(details.getId(), details);
                        result.add(details);
                    }
                }
            }
            // Advances by the number of ids requested, not by the number of details returned.
            done += group.size();
            publishProgress(PROGRESS_CONTENT, done, objects.length);
        }

        // remember all saved objects, so lists can mark them
        ArrayList<TourOrPoi> savedObjects = new ArrayList<TourOrPoi>();
        // Every saved detail goes into the offline set, but only objects that were loaded here get
        // flagged, and on the caller's list instance.
        for (DetailedTourOrPoi details : result) {
            savedObjects.add(details);
            TourOrPoi listObject = toLoad.get(details.getId());
            if (listObject != null) {
                listObject.setSavedOffline(true);
            }
        }
        api.addToSaveOfflineSet(savedObjects);

        Log.d(getClass(), result.size() + " of " + objects.length + " objects saved");
        return result;
    }

    /**
     * Saves the map around the objects.
     *
     * @return 0, or the id of a message why the map was not saved
     */
    private int saveMap(List<DetailedTourOrPoi> objects) {
        // An unsaveable selected layer skips the map silently, so the user sees the plain success
        // toast.
        if (mConsiderUserMapSelection && !MapLayerContainer.instance().selectedLayerIsSaveable()) {
            Log.d(getClass(), "the selected map layer cannot be saved");
            return 0;
        }
        List<MapLayer> layers = MapLayerContainer.instance().getLayersForMapSaving();
        if (layers == null || layers.isEmpty()) {
            return 0;
        }

        // The constructor attaches to the tile database; the finally below detaches on every
        // return path, early ones included.
        MapSaver mapSaver = new MapSaver(mActivity);
        try {
            if (!mapSaver.hasDatabase()) {
                return R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_;
            }
            for (DetailedTourOrPoi object : objects) {
                double[] box = getBoundingBox(object);
                if (box != null) {
                    // Box order north, west, east, south is the order addArea expects.
                    mapSaver.addArea(layers, box[0], box[1], box[2], box[3]);
                }
            }
            if (mapSaver.getTileCount() == 0) {
                return 0;
            }
            // Free space is checked before the app's storage limit.
            if (!mapSaver.canSaveTiles()) {
                return R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;
            }
            long bytesToLoad = mapSaver.getBytesToLoad();
            if (!new OfflineManager(mActivity).allowMapSaving(bytesToLoad)) {
                return R.string.Maximale_Offline_Speichermenge_erreicht_;
            }
            // The dialog gets the estimated total before saveTiles blocks this background thread
            // until all tiles are handled or cancelled.
            publishProgress(PROGRESS_MAP_START, bytesToLoad);
            UsageTracing.instance().trackAspect(AspectX.MAP_OFFLINE);
            mapSaver.saveTiles(this);
        } finally {
            mapSaver.closeDatabaseConnection();
        }
        return 0;
    }

    /**
     * North, west, east and south of an object's geometry or position plus a margin; null when
     * the object has no position.
     */
    static double[] getBoundingBox(DetailedTourOrPoi object) {
        // Start values are inverted so any bounds found replace them.
        double north = -90, south = 90, west = 180, east = -180;
        boolean found = false;
        // The bounds array is read as west, south, east, north.
        double[] bounds = GPXUtils.getGeometryBounds(object.getGeometry());
        if (bounds != null) {
            north = Math.max(north, bounds[3]);
            south = Math.min(south, bounds[1]);
            east = Math.max(east, bounds[2]);
            west = Math.min(west, bounds[0]);
            found = true;
        }
        // A position at exactly 0,0 counts as no position.
        if (!found && (object.getLatitude() != 0 || object.getLongitude() != 0)) {
            north = south = object.getLatitude();
            east = west = object.getLongitude();
            found = true;
        }
        if (!found) {
            return null;
        }
        // The longitude margin is widened by 1/cos(latitude) to span a similar distance, e.g.
        // 0.02° at 60°; the 0.1 floor caps it at 0.1°.
        double lngMargin = MAP_MARGIN_DEGREES / Math.max(0.1, Math.cos(Math.toRadians((north + south) / 2)));
        // Results are clamped to ±85 latitude and ±180 longitude.
        return new double[] { Math.min(85, north + MAP_MARGIN_DEGREES), Math.max(-180, west - lngMargin),
                Math.min(180, east + lngMargin), Math.max(-85, south - MAP_MARGIN_DEGREES) };
    }

    /**
     * Recorded tracks and planned routes exist only on this device and are not cached as details.
     */
    private static boolean isLocalObject(DetailedTourOrPoi object) {
        // An object without an id is treated as local as well.
        return object.getId() == null || object.isOfType(DetailedTourOrPoiType.gpxtrack)
                || object.isOfType(DetailedTourOrPoiType.routingTour);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // The dialog is null after dismissal, so late updates are dropped.
        if (mProgressDialog == null) {
            return;
        }
        int type = (Integer) values[0];
        switch (type) {
            case PROGRESS_PHASE:
                int phase = (Integer) values[1];
                // For example the map phase, 3, checks parts one and two.
                mProgressDialog.getPartOneTextView().setChecked(phase > PHASE_CONTENT);
                mProgressDialog.getPartTwoTextView().setChecked(phase > PHASE_IMAGES);
                if (phase == PHASE_MAP) {
                    mProgressDialog.getDialogMessage().setText(R.string.Karte_wird_heruntergeladen___);
                }
                break;
            case PROGRESS_CONTENT:
                int done = (Integer) values[1];
                int total = (Integer) values[2];
                // Integer percentage, e.g. 7 of 20 gives 35.
                mProgressDialog.getProgressBar().setProgress(total > 0 ? done * 100 / total : 0);
                mProgressDialog.getPercentTextView().setText((total > 0 ? done * 100 / total : 0) + " %");
                mProgressDialog.getBytesTextView().setText(done + " / " + total);
                break;
            case PROGRESS_MAP_START:
                mProgressDialog.setBytesToLoad((Long) values[1]);
                mProgressDialog.resetProgressOne();
                break;
            case PROGRESS_MAP:
                // Tiles done times the same 18000-byte estimate used for the total, so the bar
                // ends at the announced size.
                mProgressDialog.setLoadedBytes((Integer) values[1] * MapSaver.BYTES_PER_TILE, DownloadProgressDialog.PROGRESS_ONE);
                break;
        }
    }

    @Override
    public void onDownloadProgressUpdate(int doneFileCount, int remainingFilesCount) {
        // Runs on the loader's thread; publishProgress moves the update to onProgressUpdate.
        publishProgress(PROGRESS_MAP, doneFileCount);
    }

    @Override
    public boolean shouldCancel() {
        return isCancelled();
    }

    @Override
    protected void onPostExecute(Integer messageId) {
        dismissDialog();
        // Cancellation reuses onCancelled for the same toast and listener call.
        if (messageId == null) {
            onCancelled();
            return;
        }
        if (messageId == R.string.Download_erfolgreich_) {
            // A map hint replaces the toast, but the listener still hears success.
            if (mMapMessageId != 0) {
                showMessage(mMapMessageId);
            } else {
                Toast.makeText(mActivity, messageId, Toast.LENGTH_LONG).show();
            }
            if (mListener != null) {
                mListener.onSavingFinished();
            }
        } else {
            showMessage(messageId);
            if (mListener != null) {
                mListener.onSavingFailed(messageId);
            }
        }
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
        Toast.makeText(mActivity, R.string.Download_abgebrochen_, Toast.LENGTH_LONG).show();
        if (mListener != null) {
            mListener.onSavingCanceled();
        }
    }

    private void showMessage(int messageId) {
        // No dialog is built for an activity that is finishing.
        if (mActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(mActivity).setTitle(R.string.Hinweis).setMessage(messageId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // Dismissing can throw IllegalArgumentException once the activity's window is gone.
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the activity is already gone
            }
        }
        // Cleared in every case so later progress updates are ignored.
        mProgressDialog = null;
    }
}
