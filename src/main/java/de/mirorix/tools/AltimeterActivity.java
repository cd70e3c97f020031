/*
 * Shows the current GPS altitude, which it gets from an AltimeterTask. Each search shows the last
 * known value right away, opens a cancellable progress dialog and registers the activity as the
 * task's listener. Any callback or a cancel of the dialog ends the search: the dialog is dismissed
 * and the listener removed. The refresh button starts a new search. The task is set up in onCreate
 * and torn down in onDestroy, after the search has stopped.
 */
package de.mirorix.tools;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ImageLoader;
import de.mirorix.utils.DimensionUtils;

public class AltimeterActivity extends ActionBarActivity implements View.OnClickListener, DialogInterface.OnCancelListener, IAltitudeListener {

	private AltitudeView mAltitudeView;
	private Button mRefreshAltitudeButton;
	private ProgressDialog mProgressDialog;

	/**
	 * Created and set up in onCreate, and torn down in onDestroy.
	 */
	private AltimeterTask mAltimeterTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.altimeter_activity);
		setActionBarTitle(R.string.Hoehenmesser);

		ImageView altimeterBackground = (ImageView) findViewById(R.id.altimeter_background);
		ImageLoader.setFullscreenImage(this, altimeterBackground, R.drawable.tools_hoehenmesser);

		AltitudeScaleView scaleView = (AltitudeScaleView) findViewById(R.id.altitude_scale_view);
		mAltitudeView = (AltitudeView) findViewById(R.id.altitude_view);
		
		DimensionUtils.DisplaySize display = DimensionUtils.getDisplaySize(this);
		scaleView.setDisplay(display);
		mAltitudeView.setDisplay(display);
		
		mRefreshAltitudeButton = (Button) findViewById(R.id.refresh_altitude_button);
		mRefreshAltitudeButton.setOnClickListener(this);

		// The dialog is cancelable and reports to onCancel, so dismissing it with back also
		// unregisters the listener.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("");
		mProgressDialog.setMessage(getString(R.string._GPS_wird_abgefragt___));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);

		mAltimeterTask = new AltimeterTask();
		// setUp must run before startAltitudeSearch registers this activity as a listener.
		mAltimeterTask.setUp();

		startAltitudeSearch();
	}

	@Override
	public void onDestroy() {
		stopAltitudeSearch();
		// The search is stopped first, so the listener is removed before the task is torn down.
		mAltimeterTask.tearDown();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		startAltitudeSearch();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		stopAltitudeSearch();
	}

	@Override
	public void onNewAltitude(long altitude) {
		// Stopping before the value is shown means each search delivers at most one value, and a
		// new one needs another refresh.
		stopAltitudeSearch();
		mAltitudeView.setAltitudeValue(altitude);
	}

	@Override
	public void onNoSignal() {
		stopAltitudeSearch();

		Toast noSignalToast = Toast.makeText(getApplicationContext(), R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_, Toast.LENGTH_LONG);
		noSignalToast.setGravity(4, 0, 0);
		noSignalToast.show();
	}

	@Override
	public void onNoAltitudeValue() {
		stopAltitudeSearch();

		Toast noAltitudeToast = Toast.makeText(getApplicationContext(), R.string.Die_GPS_Koordinate_enthaelt_keine_Hoehe, Toast.LENGTH_LONG);
		noAltitudeToast.setGravity(4, 0, 0);
		noAltitudeToast.show();
	}

	private void startAltitudeSearch() {
		// Showing the cached value first keeps the view filled while the dialog waits for a new
		// reading.
		long lastAltitude = mAltimeterTask.getLastAltitude();
		// -12000 marks that no altitude value is known yet
		if (lastAltitude != -12000L) {
			mAltitudeView.setAltitudeValue(lastAltitude);
		}
		mProgressDialog.show();
		mAltimeterTask.registerAltitudeListener(this);
	}

	private void stopAltitudeSearch() {
		mProgressDialog.dismiss();
		mAltimeterTask.removeAltitudeListener(this);
	}
}
