/*
 * Lets the user place markers by long press, drag them and delete them from their info window,
 * reporting each action to an optional MarkerListener set by the host. Markers owned by the
 * cluster engine keep the base map's behaviour: the default info contents and the inherited click
 * handling. The map listeners and the adapter are registered in onResume, and only when the map is
 * available.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.mirorix.objects.TourOrPoi;

public class MarkerMapFragment extends BaseMapFragment implements
		GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.InfoWindowAdapter {
	/**
	 * Checked for null before each vibration.
	 */
	private Vibrator mVibrator;
	/**
	 * Optional; every call is null-checked, so without a listener the fragment still vibrates and
	 * removes markers.
	 */
	private MarkerListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVibrator = (Vibrator) getActivity().getSystemService(
				Activity.VIBRATOR_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getMap().mapAvailable()) {
			getMap().setOnMapLongClickListener(this);
			getMap().setOnMarkerDragListener(this);
			getMap().setInfoWindowAdapter(this);
		}
	}

	public void setMarkerListener(MarkerListener listener) {
		this.mListener = listener;
	}

	protected MarkerListener getMarkerListener() {
		return mListener;
	}

	@Override
	public void onMapLongClick(LatLng point) {
		if (mVibrator != null) {
			// Gives 200 ms of feedback for a long press.
			mVibrator.vibrate(200);
		}
		if (mListener != null)
			mListener.onNewMarkerRequested(point);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		if (mVibrator != null) {
			mVibrator.vibrate(200);
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// The info window is closed after a drag, before the listener learns the new position.
		marker.hideInfoWindow();
		if (mListener != null)
			mListener.onMarkerMoved(marker);
	}

	@Override
	public void onInfoWindowClickedCallback(Marker marker) {
		// Only a user-set marker is deleted; an object of the list shows its details, as on every
		// map.
		if (getClusterEngine().ownsMarker(marker)) {
			// List objects show their details through the base class instead of being deleted.
			super.onInfoWindowClickedCallback(marker);
			return;
		}
		// invalidate options menu
		FragmentActivity activity = getActivity();
		// The activity is null once the fragment is detached.
		if (activity != null){
			activity.supportInvalidateOptionsMenu();
		}

		if (mListener != null)
			mListener.onMarkerDeleted(marker);
		// The listener is told before the marker is removed from the map.
		marker.remove();
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Returning null from getInfoContents makes the Maps API fall back to its default contents
		// for cluster markers; user markers get a delete button.
		return getClusterEngine().ownsMarker(marker) ? null : getInfoWindow()
				.getContentsWithDeleteButton(marker);
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return getInfoWindow().getWindow(marker);
	}

	/**
	 * Receives the marker actions of this map; the fragment calls it from map callbacks on the UI
	 * thread.
	 */
	public interface MarkerListener {
		public void onNewMarkerRequested(LatLng latLng);

		public void onNewNamedMarkerRequested(TourOrPoi tourOrPoi);

		public void onMarkerMoved(Marker marker);

		public void onMarkerDeleted(Marker marker);
	}
}
