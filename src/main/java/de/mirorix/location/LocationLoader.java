/*
 * Obtains the user's position once and hands it to one listener. If LocationManagement already
 * holds a fix, it reports that fix immediately. Otherwise it registers a one-shot listener on GPS
 * (preferred) or the network provider and shows a cancelable progress dialog. On the first fix it
 * stores the fix in LocationManagement, unregisters, closes the dialog and reports. With both
 * providers off it only shows a toast, and the listener is never called.
 */
package de.mirorix.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;

public class LocationLoader {
	/**
	 * Used for the system service lookup, the toast and the progress dialog.
	 */
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	/**
	 * May be null, in which case loaded locations are silently dropped.
	 */
	private ILocationLoaderListener mListener;

	public LocationLoader(final Activity activity) {
		mActivity = activity;
	}

	public void setListener(final ILocationLoaderListener listener) {
		mListener = listener;
	}

	// start loading the current user location
	public void loadUserLocation() {
		if (LocationManagement.instance().hasLastKnownLocation()) {
			onGPSReady();
		}
		else {
			final LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
			boolean gpsProviderIsEnabled = LocationManagement.instance().isGpsProviderEnabled();
			boolean networkProviderIsEnabled = LocationManagement.instance().isNetworkProviderEnabled();

			if (!gpsProviderIsEnabled && !networkProviderIsEnabled) {
				Toast.makeText(mActivity, R.string.GPS_ist_deaktiviert_, Toast.LENGTH_SHORT).show();
			}
			else {
				final LocationListener locationListener = new LocationListener() {

					@Override
					public void onLocationChanged(final Location location) {
						// The fix is stored in the singleton first because onGPSReady reads it
						// back from there rather than taking it as an argument.
						LocationManagement.instance().setCurrentLocation(location);
						// Unregistering right away means only the first fix is handled.
						locationManager.removeUpdates(this);
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						onGPSReady();
					}

					@Override
					public void onStatusChanged(final String provider, final int status, final Bundle extras) {
					}

					@Override
					public void onProviderEnabled(final String provider) {
					}

					@Override
					public void onProviderDisabled(final String provider) {
					}
				};

				// A minimum time and distance of zero ask for every update; the listener removes
				// itself after the first one.
				locationManager.requestLocationUpdates(gpsProviderIsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
						0, 0, locationListener);

				// The dialog is cancelable; cancelling also removes the updates, so no late fix
				// can arrive and the listener is not called.
				mProgressDialog = ProgressDialog.show(mActivity, "", MyApplication.getStringValue(R.string.Standort_wird_bestimmt___),
						true, true, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								dialog.dismiss();
								locationManager.removeUpdates(locationListener);
							}
						});
			}
		}
	}

	/**
	 * Both paths report through the singleton's last known location, which may trigger a re-read
	 * of the providers' cached fixes.
	 */
	private void onGPSReady() {
		if (mListener != null) {
			mListener.onLocationLoaded(LocationManagement.instance().getLastKnownLocation());
		}
	}

	public interface ILocationLoaderListener {
		public void onLocationLoaded(final Location location);
	}
}
