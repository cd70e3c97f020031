/*
 * Shows the camera picture with labels for objects laid over it, each placed sideways by how far
 * its bearing from the user differs from the compass heading. onCreate reads the mode from the
 * intent and fills the shared object list, either from the intent or from a background peak
 * search. Orientation readings and the user location go into an overlay view, which redraws on
 * each change. While drawing, the overlay records where each label went, so a tap maps back to its
 * object: this either ends the activity with a result or opens a details screen.
 */
package de.mirorix.ar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.location.LocationManagement;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoiParcelable;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Augmented reality: the camera picture with the names of objects laid over it in the direction
 * in which they lie from the user. In TOURORPOIS mode the objects come from the extra
 * "ar_tourorpois" and a tapped object is returned as "objectId"; in PEAKS mode (the peak finder)
 * the peaks around the user are loaded and a tapped peak opens its details.
 */
public class AugmentedReality extends Activity implements SensorEventListener {

    /**
     * What the screen shows.
     */
    public enum ARMode {
        TOURORPOIS, PEAKS
    }

    /**
     * Horizontal field of view of the camera picture in degrees.
     */
    private static final float FIELD_OF_VIEW = 60f;
    /**
     * Peaks farther away than this (m) are not shown.
     */
    private static final float MAX_PEAK_DISTANCE = 30000f;
    /**
     * Query text passed to the web search; the ids it returns are loaded as peaks.
     */
    private static final String PEAK_SEARCH_QUERY = "Gipfel";

    /**
     * Set once in onCreate; it decides where the objects come from and what a tap does.
     */
    private ARMode mMode;
    /**
     * Shared by the activity and the overlay: filled from the intent or replaced by the peak task
     * on the UI thread, and read on every draw.
     */
    private final List<TourOrPoiParcelable> mObjects = new ArrayList<TourOrPoiParcelable>();
    private SensorManager mSensorManager;
    private ARView mARView;
    private CameraPreview mCameraPreview;
    /**
     * Only set in PEAKS mode, and kept so onDestroy can cancel a load that is still running.
     */
    private LoadPeaksTask mLoadPeaksTask;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.augmented_reality_activity);

        // Defaults to PEAKS, so a missing or unknown mode extra opens the peak finder; an unknown
        // name is only logged.
        mMode = ARMode.PEAKS;
        String modeName = getIntent().getStringExtra("armode");
        if (modeName != null) {
            try {
                mMode = ARMode.valueOf(modeName);
            } catch (IllegalArgumentException e) {
                Log.e(getClass(), "unknown AR mode " + modeName);
            }
        }

        ViewGroup container = (ViewGroup) findViewById(R.id.augmented_reality_fragmentcontainer);
        mCameraPreview = new CameraPreview(this);
        // Camera first, overlay second: a frame layout draws later children on top, so the labels
        // sit over the picture.
        container.addView(mCameraPreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mARView = new ARView(this);
        container.addView(mARView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (mMode == ARMode.TOURORPOIS) {
            // A missing extra leaves the list empty, and then nothing is drawn.
            ArrayList<TourOrPoiParcelable> objects = getIntent().getParcelableArrayListExtra("ar_tourorpois");
            if (objects != null) {
                mObjects.addAll(objects);
            }
        } else {
            // The task fills mObjects when it finishes; until then the overlay has nothing to
            // draw.
            mLoadPeaksTask = new LoadPeaksTask();
            mLoadPeaksTask.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without an orientation sensor no listener is registered and the azimuth stays 0, so the
        // view behaves as if facing north.
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (sensor != null) {
            // Registered here and removed in onPause, so readings only arrive while the screen is
            // visible.
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
        // Refreshed on each resume; when this is null the overlay falls back to the last known
        // location on its own.
        mARView.setUserLocation(LocationManagement.instance().getLastKnownLocation());
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here too, because a cancelled task never reaches onPostExecute,
        // where it is normally closed.
        if (mLoadPeaksTask != null) {
            mLoadPeaksTask.cancel(true);
        }
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For TYPE_ORIENTATION, values[0] is the azimuth in degrees. The camera looks out of the
        // back of the device, which in landscape is turned by 90 degrees against the azimuth.
        float azimuth = event.values[0];
        // Example: an azimuth of 300 in landscape becomes 390; the overlay's modulo arithmetic
        // treats this like 30, so no wrapping is needed here.
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            azimuth += 90f;
        }
        mARView.setAzimuth(azimuth);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void onObjectTapped(TourOrPoiParcelable object) {
        // In TOURORPOIS mode the caller gets the tapped id back and this screen closes; in PEAKS
        // mode the details open on top and this screen stays for the return.
        if (mMode == ARMode.TOURORPOIS) {
            Intent result = new Intent();
            result.putExtra("objectId", object.getId());
            setResult(RESULT_OK, result);
            finish();
        } else {
            Intent intent = new Intent(this, DetailsTabActivity.class);
            intent.putExtra("objectId", object.getId());
            intent.putExtra("objectType", object.getType());
            intent.putExtra("headerText", object.getTitle());
            startActivity(intent);
        }
    }

    /**
     * The field is cleared after dismissing, so a second call, such as from onDestroy after
     * onPostExecute, does nothing.
     */
    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Loads the peaks around the user: the objects the search finds for peaks, within reach.
     */
    private class LoadPeaksTask extends AsyncTask<Void, Void, List<TourOrPoiParcelable>> {

        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable; cancelling stops the load and leaves the screen, which
            // would otherwise stay empty.
            mProgressDialog = ProgressDialog.show(AugmentedReality.this, null,
                    getString(R.string._Gipfel_werden_geladen_____), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                            finish();
                        }
                    });
        }

        @Override
        protected List<TourOrPoiParcelable> doInBackground(Void... params) {
            List<TourOrPoiParcelable> peaks = new ArrayList<TourOrPoiParcelable>();
            OAApiV1 api = OAApiV1.instance(AugmentedReality.this);
            // Runs on a worker thread. A null or empty result, or a cancel during the search,
            // returns an empty list and skips the second request.
            ArrayList<String> ids = api.searchOnWeb(PEAK_SEARCH_QUERY, null);
            if (ids == null || ids.isEmpty() || isCancelled()) {
                return peaks;
            }
            // Joins the ids into one comma separated string, e.g. ids 12 and 34 become "12,34", so
            // all details come in a single request.
            StringBuilder idList = new StringBuilder();
            for (String id : ids) {
                if (idList.length() > 0) {
                    idList.append(',');
                }
                idList.append(id);
            }
            Set<DetailedTourOrPoi> loaded = api.receiveListTourOrPoisFromWeb(idList.toString());
            // Without a known location no distance filter applies, and every peak with coordinates
            // is kept.
            Location user = LocationManagement.instance().getLastKnownLocation();
            if (loaded != null) {
                float[] distance = new float[1];
                for (DetailedTourOrPoi object : loaded) {
                    // A position of exactly 0,0 counts as having no coordinates and is skipped.
                    if (object.getLatitude() == 0.0 && object.getLongitude() == 0.0) {
                        continue;
                    }
                    if (user != null) {
                        // Only results[0], the distance in metres, is needed, so one element
                        // suffices; for example, a peak 35 km away exceeds the 30000 m limit.
                        Location.distanceBetween(user.getLatitude(), user.getLongitude(), object.getLatitude(),
                                object.getLongitude(), distance);
                        if (distance[0] > MAX_PEAK_DISTANCE) {
                            continue;
                        }
                    }
                    peaks.add(new TourOrPoiParcelable(object));
                }
            }
            return peaks;
        }

        @Override
        protected void onPostExecute(List<TourOrPoiParcelable> peaks) {
            // Runs on the UI thread, so replacing the list cannot overlap a draw; it is not called
            // for a cancelled task.
            dismissProgress();
            mObjects.clear();
            mObjects.addAll(peaks);
            mARView.invalidate();
        }
    }

    /**
     * The camera picture, when the device has a camera.
     */
    private static class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private Camera mCamera;

        @SuppressWarnings("deprecation")
        CameraPreview(Context context) {
            super(context);
            getHolder().addCallback(this);
            // Older platform versions need push buffers for a camera preview; newer ones set the
            // type themselves.
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // Stays black until a camera opens, so without a camera the labels appear over a black
            // screen.
            setBackgroundColor(Color.BLACK);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Camera.open returns null when there is no back camera and throws when the camera
                // cannot be opened; either way mCamera stays null and the background stays black.
                mCamera = Camera.open();
                if (mCamera != null) {
                    setBackgroundColor(Color.TRANSPARENT);
                    mCamera.setPreviewDisplay(holder);
                }
            } catch (IOException e) {
                Log.e(getClass(), "camera preview failed: " + e.getMessage());
            } catch (RuntimeException e) {
                Log.e(getClass(), "no camera: " + e.getMessage());
                mCamera = null;
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mCamera != null) {
                try {
                    // The preview starts once the surface has its size; a failure is only logged.
                    mCamera.startPreview();
                } catch (RuntimeException e) {
                    Log.e(getClass(), "camera preview failed: " + e.getMessage());
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mCamera != null) {
                // Releasing on each surface loss frees the camera for other apps; surfaceCreated
                // opens it again when the surface returns.
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Draws each object that lies in the field of view at the horizontal place of its direction,
     * nearer objects lower, with the eye symbol, its name and its distance.
     */
    private class ARView extends View {
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Bitmap mEye;
        private final Bitmap mEyeHighlighted;
        private final float mDensity;
        /**
         * Parallel lists: box i belongs to object i. Both are rebuilt on every draw, in drawing
         * order.
         */
        private final List<RectF> mHitBoxes = new ArrayList<RectF>();
        private final List<TourOrPoiParcelable> mHitObjects = new ArrayList<TourOrPoiParcelable>();
        private float mAzimuth;
        private Location mUserLocation;

        ARView(Context context) {
            super(context);
            mDensity = context.getResources().getDisplayMetrics().density;
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextSize(14 * mDensity);
            mBoxPaint.setColor(Color.argb(160, 0, 0, 0));
            mEye = BitmapFactory.decodeResource(context.getResources(), R.drawable.ar_eye_black);
            mEyeHighlighted = BitmapFactory.decodeResource(context.getResources(), R.drawable.ar_eye_highlighted);
        }

        void setAzimuth(float azimuth) {
            mAzimuth = azimuth;
            invalidate();
        }

        void setUserLocation(Location location) {
            mUserLocation = location;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            mHitBoxes.clear();
            mHitObjects.clear();
            Location user = mUserLocation != null ? mUserLocation : LocationManagement.instance().getLastKnownLocation();
            // With no location, or before the view is measured, nothing is drawn and no hit boxes
            // remain, so taps do nothing.
            if (user == null || getWidth() == 0) {
                return;
            }
            // Starting at 1 m keeps the division below finite when the list is empty or every
            // object sits at the user's position.
            float maxDistance = 1f;
            // With two elements, distanceBetween also returns the initial bearing in results[1],
            // in degrees from -180 to 180.
            float[] results = new float[2];
            for (TourOrPoiParcelable object : mObjects) {
                Location.distanceBetween(user.getLatitude(), user.getLongitude(), object.getLatitude(),
                        object.getLongitude(), results);
                maxDistance = Math.max(maxDistance, results[0]);
            }
            float padding = 4 * mDensity;
            for (TourOrPoiParcelable object : mObjects) {
                Location.distanceBetween(user.getLatitude(), user.getLongitude(), object.getLatitude(),
                        object.getLongitude(), results);
                float distance = results[0];
                float bearing = results[1];
                // Maps the bearing difference into the range -180 to 180. Example: bearing 10 and
                // azimuth 350 give (-340 + 540) % 360 - 180 = 20, so the object lies 20 degrees to
                // the right.
                float relative = ((bearing - mAzimuth) % 360f + 540f) % 360f - 180f;
                // Only objects within 30 degrees to either side, half the field of view, are
                // drawn.
                if (Math.abs(relative) > FIELD_OF_VIEW / 2f) {
                    continue;
                }
                // Example on a 900 px wide view: a relative angle of 20 gives 450 + 20/30 * 450 =
                // 750.
                float x = getWidth() / 2f + relative / (FIELD_OF_VIEW / 2f) * getWidth() / 2f;
                // The farthest object sits at 15% of the height and one at the user's position at
                // 75%. On a 1000 px high view, half the farthest distance lands at 150 + 0.5 * 600
                // = 450.
                float y = getHeight() * 0.15f + (1f - distance / maxDistance) * getHeight() * 0.6f;
                // Within 5 degrees of straight ahead, the highlighted eye is used.
                boolean centred = Math.abs(relative) < 5f;
                Bitmap eye = centred ? mEyeHighlighted : mEye;
                String label = object.getTitle() + " \u00b7 " + LocationUtils.asReadableDistance(distance);
                float textWidth = mTextPaint.measureText(label);
                float eyeWidth = eye != null ? eye.getWidth() : 0;
                float eyeHeight = eye != null ? eye.getHeight() : 0;
                // The box is as tall as the larger of eye and text plus a padding above and below,
                // and as wide as eye and text plus four paddings, centred on x.
                float boxHeight = Math.max(eyeHeight, mTextPaint.getTextSize()) + 2 * padding;
                RectF box = new RectF(x - (eyeWidth + textWidth) / 2f - 2 * padding, y, x + (eyeWidth + textWidth) / 2f
                        + 2 * padding, y + boxHeight);
                canvas.drawRoundRect(box, padding, padding, mBoxPaint);
                if (eye != null) {
                    canvas.drawBitmap(eye, box.left + padding, y + (boxHeight - eyeHeight) / 2f, null);
                }
                // The text starts one padding after the eye; adding a third of the text size to
                // the box middle places the baseline so the text looks vertically centred.
                canvas.drawText(label, box.left + padding + eyeWidth + padding, y + boxHeight / 2f
                        + mTextPaint.getTextSize() / 3f, mTextPaint);
                // Recorded in drawing order, so labels drawn later, which lie over earlier ones,
                // come later in the lists.
                mHitBoxes.add(box);
                mHitObjects.add(object);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // the label drawn last lies on top
                for (int i = mHitBoxes.size() - 1; i >= 0; i--) {
                    if (mHitBoxes.get(i).contains(event.getX(), event.getY())) {
                        onObjectTapped(mHitObjects.get(i));
                        return true;
                    }
                }
            }
            // Returning true for ACTION_DOWN as well is what lets the view receive the following
            // ACTION_UP; taps outside every box are consumed with no effect.
            return true;
        }
    }
}
