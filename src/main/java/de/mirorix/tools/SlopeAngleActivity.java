/*
 * Turns accelerometer readings into a tilt angle for SlopeAngleView. The sensor is registered in
 * onResume at UI rate and unregistered in onPause, so readings arrive only while the screen is in
 * front. Each reading is first checked for a flat device, which shows a toast once when that state
 * begins and then skips the update; otherwise the angle of gravity in the screen plane goes to the
 * view.
 */
package de.mirorix.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ImageLoader;
import de.mirorix.utils.DimensionUtils;

/**
 * Inclinometer: the device's tilt in the screen plane, read from the accelerometer, drives the
 * SlopeAngleView. Held flat, the device cannot measure and says so. The switch button shows or
 * hides the background picture.
 */
public class SlopeAngleActivity extends ActionBarActivity implements SensorEventListener {

	/**
	 * Share of gravity on the screen's normal above which the device counts as lying flat.
	 */
	private static final float FLAT_THRESHOLD = 0.85f;

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private SlopeAngleView mSlopeAngleView;
	private ImageView mBackground;

	/**
	 * Flat state of the previous reading, so the toast appears on the change to flat and not on
	 * every reading.
	 */
	private boolean mFlat = false;
	private Toast mFlatToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slope_angle_activity);
		setActionBarTitle(R.string.Hangneigungsmesser);

		mBackground = (ImageView) findViewById(R.id.slope_angle_background);
		ImageLoader.setFullscreenImage(this, mBackground, R.drawable.tools_hangneigungsmesser);

		ImageView scale = (ImageView) findViewById(R.id.slope_angle_scale);
		if (scale != null) {
			ImageLoader.setFullscreenImage(this, scale, R.drawable.gra_hangneigung);
		}

		DimensionUtils.DisplaySize display = DimensionUtils.getDisplaySize(this);
		mSlopeAngleView = (SlopeAngleView) findViewById(R.id.slope_angle_view);
		mSlopeAngleView.setDisplay(display);
		// The view gets the height of the action bar and status bar as its top margin.
		mSlopeAngleView.setMarginTop(DimensionUtils.getActionBarHeight(this) + DimensionUtils.getStatusBarHeight(this));
		// 90 degrees is the upright position, shown until the first reading arrives or when there
		// is no accelerometer.
		mSlopeAngleView.setSlope(90f);

		View switchButton = findViewById(R.id.btn_slope_switch_background);
		if (switchButton != null) {
			switchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBackground.setVisibility(mBackground.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
				}
			});
		}

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Without an accelerometer nothing is registered in onResume or onPause, and the view
		// keeps its start value.
		mAccelerometer = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAccelerometer != null) {
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onPause() {
		if (mAccelerometer != null) {
			mSensorManager.unregisterListener(this);
		}
		// The toast is cancelled so it does not stay on screen after the activity is left.
		if (mFlatToast != null) {
			mFlatToast.cancel();
		}
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		double norm = Math.sqrt(x * x + y * y + z * z);
		// A near-zero vector, as in free fall, gives no usable direction and would make the ratio
		// below meaningless.
		if (norm < 0.1)
			return;

		// Example: x=0, y=3.0, z=9.0 gives a norm of about 9.49 and a ratio of about 0.95, which
		// is above 0.85, so the device counts as flat.
		boolean flat = Math.abs(z) / norm > FLAT_THRESHOLD;
		if (flat && !mFlat) {
			mFlatToast = Toast.makeText(this, R.string.Hangneigungsmesser_Keine_aufrechte_Position, Toast.LENGTH_SHORT);
			mFlatToast.show();
		}
		mFlat = flat;
		if (flat)
			return;

		// angle of gravity in the screen plane: 0 = lying on the right edge (landscape), 90 = upright
		float angle = (float) Math.toDegrees(Math.atan2(y, x));
		// atan2 returns -180 to 180 degrees; adding 360 maps this to 0 to 360, for example -30 to
		// 330.
		if (angle < 0)
			angle += 360f;
		mSlopeAngleView.setSlope(angle);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
