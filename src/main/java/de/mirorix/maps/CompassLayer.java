/*
 * Inflates a compass layout and drives it from the orientation sensor. Each reading's azimuth is
 * brought into 0..360 degrees, and the rose image is rotated by its negative. The heading is shown
 * as rounded degrees and as one of eight compass points built from localized short names.
 * activate() registers for UI-rate updates when the device has the sensor and resets the display
 * to 0. deactivate() unregisters, so the two calls must be paired.
 */
package de.mirorix.maps;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;

import java.util.Locale;

/**
 * A full-screen compass over the map: a compass rose turned by the device heading, the heading in
 * degrees and as compass point. activate() registers the orientation sensor, deactivate()
 * unregisters it.
 */
public class CompassLayer implements SensorEventListener {

    private final Activity mActivity;
    private final View mView;
    private final ImageView mCompassView;
    private final TextView mDegrees;
    private final TextView mDirection;
    private final SensorManager mSensorManager;

    public CompassLayer(Activity activity) {
        mActivity = activity;
        // Inflated without a parent; the caller adds getView() to its layout.
        mView = activity.getLayoutInflater().inflate(R.layout.compass_layer, null);
        mCompassView = (ImageView) mView.findViewById(R.id.compassLayerCompassView);
        mDegrees = (TextView) mView.findViewById(R.id.compassLayerDegrees);
        mDirection = (TextView) mView.findViewById(R.id.compassLayerDirection);
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public View getView() {
        return mView;
    }

    public CompassLayer activate() {
        // getDefaultSensor returns null on devices without the sensor. The layer then gets no
        // updates and keeps showing 0.
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
        // Shows north at once instead of leaving the texts of the layout until the first reading.
        showHeading(0f);
        return this;
    }

    public void deactivate() {
        // Removes this listener from every sensor it was registered for.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For TYPE_ORIENTATION, values[0] is the azimuth in degrees.
        showHeading(event.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void showHeading(float azimuth) {
        // Java's % keeps the sign of the dividend, so the added 360 is needed. For example, -30
        // gives -30 + 360 = 330, and 370 gives 10.
        float heading = ((azimuth % 360f) + 360f) % 360f;
        if (mCompassView != null) {
            // Turned by the negative heading so the rose's north keeps pointing north; at a
            // heading of 90 the rose is rotated 90 degrees back.
            mCompassView.setRotation(-heading);
        }
        if (mDegrees != null) {
            // The % 360 turns a heading like 359.6, which rounds to 360, into 0.
            mDegrees.setText(String.format(Locale.getDefault(), "%d\u00b0", Math.round(heading) % 360));
        }
        if (mDirection != null) {
            mDirection.setText(getCompassPoint(heading));
        }
    }

    /**
     * One of the eight compass points (N, NO, O, SO, S, SW, W, NW), from the short names of the
     * four directions.
     */
    private String getCompassPoint(float heading) {
        String north = mActivity.getString(R.string.Himmelsrichtung_Norden_Kurzform);
        String east = mActivity.getString(R.string.Himmelsrichtung_Osten_Kurzform);
        String south = mActivity.getString(R.string.Himmelsrichtung_Sueden_Kurzform);
        String west = mActivity.getString(R.string.Himmelsrichtung_Westen_Kurzform);
        // Clockwise from north in 45-degree steps, so index i stands for a heading of i × 45
        // degrees.
        String[] points = new String[] { north, north + east, east, south + east, south, south + west, west,
                north + west };
        // Each point covers 45 degrees centred on its direction. For example, 22.4 gives 0.498,
        // which rounds to 0 (north), and 22.5 rounds to 1 (north-east). For 350, the result 7.78
        // rounds to 8, and % 8 maps it back to north.
        int index = Math.round(heading / 45f) % 8;
        return points[index];
    }
}
