/*
 * Hosts a marker map on which the user places, drags or picks one location. The location is
 * reverse-geocoded in the background and returned to the calling activity as the "mapLocation"
 * result. Each marker request, each drag and a start location from the arguments start a
 * LocationSearchTask. Each task takes an id from the shared counter mSearchCount, and only the
 * task holding the latest id may update mSelectedLocation, the marker and the options menu, so
 * slower, older results are dropped. The inner map fragment is added once under MARKERMAP_TAG and
 * is looked up by that tag each time it is needed.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.bundles.MapLocation;
import de.mirorix.clustering.QuadTreeNode;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.geocoding.ReverseGeocoder;
import de.mirorix.images.MarkerIconFactory;
import de.mirorix.maps.MapAccess;
import de.mirorix.maps.MapClusterInfoWindowClickListener;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Convert;
import de.mirorix.utils.Log;

import java.util.Locale;

public class LocationSelectionMapFragment extends Fragment implements MarkerMapFragment.MarkerListener {

	private static final String MARKERMAP_TAG = "markermap";
	private Marker mMarker;
	private ProgressBar mProgressBar;
	private RoutingAddress mSelectedLocation;
	/**
	 * Raised by each new LocationSearchTask. If tasks 1 and 2 are started and task 1 finishes
	 * last, 1 is not equal to 2, so its result is ignored.
	 */
	private int mSearchCount;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// A start location is selected at once and a search task places its marker, geocoding
		// first if the address is flagged as needing an update.
		if (getArguments() != null && getArguments().containsKey("mapLocation")) {
			MapLocation startLocation = getArguments().getParcelable("mapLocation");
			mSelectedLocation = startLocation.getRoutingAddress();
			new LocationSearchTask(getActivity()).runOnThreadPool(mSelectedLocation);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.progress_fragment_holder, container, false);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		// Only on first creation; after a restore the fragment manager brings the map fragment
		// back itself, and adding it again would stack a second map.
		if (savedInstanceState == null) {
			MarkerMapFragment mapFragment = new LocationMapFragment();

			getActivity().getSupportFragmentManager().beginTransaction()
					.add(R.id.progress_fragment_container, mapFragment, MARKERMAP_TAG).commit();
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getMapFragment().setMarkerListener(this);
		
		// Centres the map on the selection when the map is ready, for example on a start location.
		if(mSelectedLocation != null && getMap().mapAvailable())
			getMap().moveWithStandardZoomTo(Convert.toLatLng(mSelectedLocation));
	}

	@Override
	public void onDestroyView() {
		// Removes the marker because the map it was placed on goes away with the view.
		if (mMarker != null) {
			mMarker.remove();
		}
		Log.e(getClass(), "onDestroyView() removed marker");
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.finish_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem finishMenuItem = menu.findItem(R.id.finish_menu_item);

		if (finishMenuItem != null) {
			// Finish is offered only while a location is selected.
			finishMenuItem.setVisible(mSelectedLocation != null);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumeOption = false;

		if (item.getItemId() == R.id.finish_menu_item) {
			consumeOption = true;
			onLocationSelected(mSelectedLocation);
		}

		return consumeOption;
	}

	private void handleMarkerRequest(LatLng location, String description) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(location);
		markerOptions.draggable(true);
		markerOptions.title(getString(R.string.Standort));
		markerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon("currentCondition"));
		// The marker appears right away at the requested position; the search task later replaces
		// it with one that carries the address snippet.
		setMarker(markerOptions);
		
		mSelectedLocation = new RoutingAddress(Locale.getDefault());
		mSelectedLocation.setLatitude(location.latitude);
		mSelectedLocation.setLongitude(location.longitude);
		mSelectedLocation.setFeatureName(description);
		// A picked point keeps its title, while a bare map tap has no name, so the task will
		// reverse-geocode it.
		mSelectedLocation.setNeedsUpdate(description == null);
		
		new LocationSearchTask(getActivity()).runOnThreadPool(mSelectedLocation);
	}
	
	@Override
	public void onNewNamedMarkerRequested(TourOrPoi tourOrPoi) {
		LatLng markerPos = tourOrPoi.asLatLng();
		String markerDescription = tourOrPoi.getTitle();
		
		handleMarkerRequest(markerPos, markerDescription);
	}
	
	@Override
	public void onNewMarkerRequested(LatLng location) {
		handleMarkerRequest(location, null);
	}

	@Override
	public void onMarkerDeleted(Marker marker) {
		mSelectedLocation = null;
	}

	@Override
	public void onMarkerMoved(Marker marker) {
		// The drag does not change mSelectedLocation here; the search task sets it once geocoding
		// ends, and until then the previous selection stays.
		RoutingAddress newLocation = new RoutingAddress(Locale.getDefault());
		newLocation.setLatitude(marker.getPosition().latitude);
		newLocation.setLongitude(marker.getPosition().longitude);
		newLocation.setNeedsUpdate(true);
		
		new LocationSearchTask(getActivity()).runOnThreadPool(newLocation);
	}
	
	/**
	 * Without a location the activity closes with no result set.
	 */
	private void onLocationSelected(RoutingAddress location) {
		if (location != null) {
			Intent result = new Intent();

			MapLocation mapLocation = new MapLocation(location);

			result.putExtra("mapLocation", mapLocation);

			getActivity().setResult(Activity.RESULT_OK, result);
		}

		getActivity().finish();
	}
	
	/**
	 * Keeps at most one marker; null options only clear it.
	 */
	private void setMarker(MarkerOptions markerOptions) {
		if (mMarker != null)
			mMarker.remove();
		
		if(markerOptions != null)
			mMarker = getMap().addMarker(markerOptions);
	}
	
	private MapAccess getMap() {
		return getMapFragment().getMap();
	}

	private MarkerMapFragment getMapFragment() {
		return ((MarkerMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MARKERMAP_TAG));
	}
	
	/**
	 * Builds marker options off the UI thread, geocoding the address when needed. It then applies
	 * options and address on the UI thread only if it is still the newest search.
	 */
	private class LocationSearchTask extends AsynchronousTask<RoutingAddress, Void, String> {
		
		private MarkerOptions mMarkerOptions;
		private ReverseGeocoder mGeocoder;
		private final int mSearchId;
		private RoutingAddress mUpdatedAddress;
		
		public LocationSearchTask(Context context) {
			mGeocoder = new ReverseGeocoder(context);
			// Incrementing the shared counter at construction makes this task the newest.
			mSearchId = ++mSearchCount;
		}
		
		@Override
		protected void onPreExecute() {
			if (mProgressBar != null)
				mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(RoutingAddress... params) {
			RoutingAddress routingAddress = params[0];
			
			if (routingAddress != null) {
				// Built here but added to the map only in placeMarker, on the UI thread.
				mMarkerOptions = new MarkerOptions();
				mMarkerOptions.title(getString(R.string.Standort));
				mMarkerOptions.draggable(true);
				mMarkerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon("currentCondition"));

				if(routingAddress.needsUpdate()) {
					RoutingAddress updatedAddress = performGeocodeUpdate(routingAddress);

					if(updatedAddress != null) {
						mUpdatedAddress = updatedAddress;
						
						mMarkerOptions.snippet(DnDListAdapter.convertAddressToString(updatedAddress));
						mMarkerOptions.position(Convert.toLatLng(updatedAddress));
					}
				} else {									
					mMarkerOptions.snippet(DnDListAdapter.convertAddressToString(routingAddress));
					mMarkerOptions.position(Convert.toLatLng(routingAddress));
				}
			}

			return null;
		}

		private RoutingAddress performGeocodeUpdate(RoutingAddress currentAddress) {
			
			Location location = Convert.toLocation(currentAddress);
			Address address;

			try {
				address = mGeocoder.resolve(location);

				// A null result is handled like any other geocoder failure.
				if(address == null)
					throw new Exception("Empty result from geocorder");
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the task is marked cancelled and the unresolved address is returned,
				// so the marker and selection still use the chosen coordinates.
				cancel(false);
				return currentAddress;
			}

			currentAddress = RoutingAddress.convertAddress(address);
			return currentAddress;
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled task takes the onCancelled route. That route places the marker and
			// refreshes the menu but does not move the camera.
			if (isCancelled()) {
				onCancelled();
			} else if (placeMarker()) {
				// The camera moves only when placeMarker accepted the result, that is, for the
				// newest search while attached.
				if(mMarkerOptions != null && getMap().mapAvailable())
					getMap().animateTo(mMarkerOptions.getPosition());
			}
		}

		@Override
		public void onCancelled() {
			placeMarker();
		}

		/**
		 * Hides the progress and, for the newest search while attached, takes the resolved
		 * address, refreshes the menu and places the marker. Returns whether it did so.
		 */
		private boolean placeMarker() {
			if (mProgressBar != null)
				mProgressBar.setVisibility(View.GONE);

			// A superseded search changes neither the selection nor the marker.
			if (mSearchId != mSearchCount)
				return false;
			// The address is taken before the attachment check, so it is kept even if the activity
			// is gone.
			if (mUpdatedAddress != null)
				mSelectedLocation = mUpdatedAddress;

			FragmentActivity activity = getActivity();
			if (activity == null)
				return false;
			activity.supportInvalidateOptionsMenu();
			setMarker(mMarkerOptions);
			return true;
		}
	}

	/**
	 * The marker map of this screen, a named class so that the fragment manager can make it anew
	 * after a rotation or a restore. The request goes to its marker listener, which this fragment
	 * sets again at every resume.
	 */
	public static class LocationMapFragment extends MarkerMapFragment {
		@Override
		public MapClusterInfoWindowClickListener.InfoWindowOption[] getAdditionalOptions(final Marker marker) {
			return new MapClusterInfoWindowClickListener.InfoWindowOption[] { 
					new MapClusterInfoWindowClickListener.InfoWindowOption(getString(R.string.Als_Standort_verwenden),
							new Runnable() {
					@Override
					public void run() {
						// Only a marker standing for exactly one item becomes the location; a
						// cluster marker does nothing.
						QuadTreeNode node = getClusterEngine().tryGetQuadTreeNodeByMarker(marker);
						if(node != null && node.hasSingleClusterable())
							getMarkerListener().onNewNamedMarkerRequested(node.getFirstClusterable());
					}
			})};
		}
	}
}
