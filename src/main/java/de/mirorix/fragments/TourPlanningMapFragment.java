/*
 * Keeps a route of lettered stops (A, B, C…) on a child map in step with the shared
 * RoutingContainer singleton, and draws the routed tour as one polyline. Map callbacks from
 * MarkerListener (new, named, moved or deleted marker) each start a LoadRoutingTask. The task
 * changes the container and fetches missing leg geometries in the background, then in
 * onPostExecute rebuilds or updates the markers, redraws the polyline, moves the camera and
 * refreshes the info bar. The save menu item appears only once the container holds at least two
 * stops, and saving needs every leg result to be present.
 */
package de.mirorix.fragments;

import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.geocoding.ReverseGeocoder;
import de.mirorix.images.MarkerIconFactory;
import de.mirorix.maps.MapAccess;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingNetwork;
import de.mirorix.routing.RoutingResult;
import de.mirorix.routing.RoutingResultExtractor;
import de.mirorix.utils.Convert;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkUtils;
import de.mirorix.views.TitleInputDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TourPlanningMapFragment extends Fragment implements MarkerMapFragment.MarkerListener {

	/**
	 * Child map that owns the map, the info bar and the elevation profile; getMap() and
	 * playServicesMissing() read it.
	 */
	private MarkerMapFragment mMapFragment;
	private ProgressBar mProgressBar;
	/**
	 * Polylines currently on the map; they are removed before a new tour line is drawn and in
	 * onDestroyView.
	 */
	private List<Polyline> mPolylines;
	/**
	 * Markers currently on the map; every put stores null, so only the key set is used.
	 */
	private HashMap<Marker, Object> mMarkers;

	/**
	 * Tag used to find an existing child map fragment, for example after the view is recreated, so
	 * that a second one is not added.
	 */
	private static final String MARKERMAP_TAG = "markermap";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed so that onCreateOptionsMenu is called and the save item is added.
		setHasOptionsMenu(true);

		mPolylines = new ArrayList<Polyline>();
		mMarkers = new HashMap<Marker, Object>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.progress_fragment_holder, container, false);

		mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

		// Reuses the child fragment if the child manager still holds it; otherwise it adds a new
		// WaypointMapFragment under the tag.
		if (getChildFragmentManager().findFragmentByTag(MARKERMAP_TAG) == null) {
			mMapFragment = new WaypointMapFragment();
			getChildFragmentManager().beginTransaction()
					.add(R.id.progress_fragment_container, mMapFragment, MARKERMAP_TAG).commit();
		} else {
			mMapFragment = (MarkerMapFragment) getChildFragmentManager().findFragmentByTag(MARKERMAP_TAG);
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener is set and markers are rebuilt from the container on every resume, so map
		// edits made elsewhere show up when the user returns.
		mMapFragment.setMarkerListener(this);
		new LoadRoutingTask().start(LoadRoutingTask.TYPE_INIT);
	}

	@Override
	public void onDestroyView() {
		// The map goes away with the view, so markers and lines are removed and the references are
		// dropped; TYPE_INIT on the next resume draws them again.
		for (Marker m : mMarkers.keySet()) {
			m.remove();
		}
		mMarkers.clear();

		for (Polyline p : mPolylines) {
			p.remove();
		}
		mPolylines.clear();

		Log.e(getClass(), "onDestroyView() removed markers and polylines");

		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_menu, menu);

		MenuItem item = menu.findItem(R.id.save_menu_item);
		if (item != null) {
			item.setTitle(R.string.Route_speichern);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.save_menu_item);
		if (item != null) {
			// Saving needs at least two stops, which means at least one leg; onPostExecute calls
			// supportInvalidateOptionsMenu so this check runs again after each change.
			item.setVisible(RoutingContainer.instance().getItemsSize() > 1 ? true : false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.save_menu_item:
			displaySaveRouteDialog();
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * One instance serves one run: params[0] picks the type, and the fields below carry state from
	 * doInBackground to onPostExecute or onCancelled.
	 */
	private class LoadRoutingTask extends AsynchronousTask<Object, Void, String> {

		/**
		 * The bounds start inverted so that the first polyline point sets both ends; a first point
		 * at (47.2, 11.5) makes min and max latitude 47.2 and min and max longitude 11.5.
		 */
		private double minLatitude = 81, maxLatitude = -81, minLongitude = 181, maxLongitude = -181;
		/**
		 * Stays -1 except in TYPE_UPDATE_NEW_OR_MOVED_ITEM runs, where it is taken from the marker
		 * letter.
		 */
		private int itemPosition = -1;
		private int type;
		private List<MarkerOptions> mInitMarkers;
		private ReverseGeocoder mGeocoder;
		private RoutingContainer routingContainer;

		private final static int TYPE_INIT = 1;
		private final static int TYPE_UPDATE_NEW_OR_MOVED_ITEM = 2;
		private final static int TYPE_UPDATE_REMOVED_ITEM = 3;

		/**
		 * Marker letters map to container indices counted from this letter: "A" is index 0 and "C"
		 * is index 2.
		 */
		private final static char START_VALUE = 'A';

		public LoadRoutingTask() {
			mGeocoder = new ReverseGeocoder(getActivity());
			routingContainer = RoutingContainer.instance();
		}

		/**
		 * The no-argument Handler posts to the calling thread's Looper, so this must be called on
		 * the UI thread. It checks at once, then every 500 ms, and runs the task only when the map
		 * is available or Play Services are missing; until then it keeps polling.
		 */
		public void start(final Object... data) {

			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getMap() != null || playServicesMissing()) {
						handler.removeCallbacksAndMessages(null);
						runOnThreadPool(data);
					} else {
						handler.postDelayed(this, 500);
					}
				}
			}, 0);
		}

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... params) {
			// Expected parameters: TYPE_UPDATE_NEW_OR_MOVED_ITEM gets a marker name String, a
			// Location and an optional title String; TYPE_UPDATE_REMOVED_ITEM gets an Integer
			// position.
			type = (Integer) params[0];

			switch (type) {
			case TYPE_INIT:
				// If the container is empty, mInitMarkers stays null, so onPostExecute only clears
				// the old markers.
				if (routingContainer.getItemsSize() > 0) {

					mInitMarkers = new ArrayList<MarkerOptions>();
					char c = START_VALUE;
					if (getMap() != null) {
						// i and c advance together, so item 0 gets title and icon "A" and item 1
						// gets "B".
						for (int i = 0; i < routingContainer.getItemsSize(); i++, c++) {
							Address a = routingContainer.getItem(i);
							MarkerOptions markerOptions = new MarkerOptions();
							markerOptions.title(Character.toString(c));
							markerOptions.snippet(DnDListAdapter.convertAddressToString(a));
							markerOptions.draggable(true);
							markerOptions.position(Convert.toLatLng(a));
							markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory
									.newRoutingMarkerIcon(Character.toString(c))));
							mInitMarkers.add(markerOptions);
						}
					}

					for (int i = 0; i < routingContainer.getItemsSize(); i++) {
						// The leg from item i to item i+1 is cached under key 2i+1: leg 0→1 under
						// 1 and leg 1→2 under 3. Only legs that are not cached are fetched. In
						// this case a failed leg cancels the task but does not stop the loop.
						RoutingResult result = routingContainer.getResult(i + i + 1);

						if (result == null) {
							if (i + 1 < routingContainer.getItemsSize()) {
								result = Routing.getRoutingGeometry(routingContainer.getItem(i),
										routingContainer.getItem(i + 1));
								if (result != null) {
									routingContainer.putResult((i + i + 1), result);
								} else {
									cancel(false);
								}
							}
						}
					}
					// The closing leg of a round tour, from the last stop back to the first, is
					// cached under key -1 and is fetched here only if it is missing.
					RoutingResult result = routingContainer.getResult(-1);
					if (result == null) {
						if (routingContainer.isRoundTour()) {
							result = Routing.getRoutingGeometry(
									routingContainer.getItem(routingContainer.getItemsSize() - 1),
									routingContainer.getItem(0));
							if (result != null) {
								routingContainer.putResult(-1, result);
							} else {
								cancel(false);
							}
						}
					}
				}
				break;

			case TYPE_UPDATE_NEW_OR_MOVED_ITEM:
				String markerName = (String) params[1];
				// For a new marker, handleMarkerRequest names it after the current item count, so
				// with 2 items "C" gives index 2 == size and the item is appended. A moved marker
				// gives an index below size, and that item is replaced.
				itemPosition = markerName.charAt(0) - START_VALUE;

				Location location = (Location) params[2];

				Address address = null;

				// A given title skips reverse geocoding and builds the address straight from the
				// coordinates. A null or missing fourth parameter fails instanceof, so the
				// location is geocoded. A null or failed geocoding result cancels the run before
				// the container changes, and onCancelled then removes the new marker.
				if (params.length > 3 && params[3] instanceof String) {
					String title = (String) params[3];
					address = new Address(Locale.getDefault());
					address.setLatitude(location.getLatitude());
					address.setLongitude(location.getLongitude());
					address.setFeatureName(title);
				} else {
					try {
						address = mGeocoder.resolve(location);
						if (address == null) {
							throw new Exception("Empty result from geocorder");
						}
					} catch (Exception e) {
						e.printStackTrace();
						cancel(false);
						break;
					}
				}

				if (itemPosition >= 0 && itemPosition < routingContainer.getItemsSize()) {
					routingContainer.setItem(itemPosition, RoutingAddress.convertAddress(address));
				} else {
					routingContainer.addItem(RoutingAddress.convertAddress(address));
				}

				// Left empty on purpose: this case updates the existing marker in onPostExecute
				// instead of adding new ones.
				mInitMarkers = new ArrayList<MarkerOptions>();

				// Unlike TYPE_INIT, this loop stops at the first failed leg.
				for (int i = 0; i < routingContainer.getItemsSize() && !isCancelled(); i++) {
					if (i + 1 < routingContainer.getItemsSize()) {
						RoutingResult result = routingContainer.getResult(i + i + 1);

						if (result == null) {
							result = Routing.getRoutingGeometry(routingContainer.getItem(i),
									routingContainer.getItem(i + 1));
							if (result != null) {
								routingContainer.putResult((i + i + 1), result);
							} else {
								cancel(false);
							}
						}
					}
				}
				// The closing leg is fetched again on every update of a round tour, whether or not
				// key -1 is cached.
				if (!isCancelled() && routingContainer.isRoundTour()) {
					RoutingResult result = Routing.getRoutingGeometry(
							routingContainer.getItem(routingContainer.getItemsSize() - 1),
							routingContainer.getItem(0));
					if (result != null) {
						routingContainer.putResult(-1, result);
					} else {
						cancel(false);
					}
				}
				break;

			case TYPE_UPDATE_REMOVED_ITEM:
				int position = (Integer) params[1];
				routingContainer.removeItemFromMap(position);

				// Markers are rebuilt from scratch because the letters shift: after removing B
				// from A, B, C, the old C becomes B.
				mInitMarkers = new ArrayList<MarkerOptions>();
				if (getMap() != null) {
					for (int i = 0; i < routingContainer.getItemsSize(); i++) {
						char letter = START_VALUE;
						letter += i;
						Address a = routingContainer.getItem(i);
						MarkerOptions markerOptions = new MarkerOptions();
						markerOptions.title(Character.toString(letter));
						markerOptions.snippet(DnDListAdapter.convertAddressToString(a));
						markerOptions.draggable(true);
						markerOptions.position(Convert.toLatLng(a));
						markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory
								.newRoutingMarkerIcon(Character.toString(letter))));
						mInitMarkers.add(markerOptions);
					}
				}

				for (int i = 0; i < routingContainer.getItemsSize() && !isCancelled(); i++) {
					if (i + 1 < routingContainer.getItemsSize()) {
						RoutingResult result = routingContainer.getResult(i + i + 1);

						if (result == null) {
							result = Routing.getRoutingGeometry(routingContainer.getItem(i),
									routingContainer.getItem(i + 1));
							if (result != null) {
								routingContainer.putResult((i + i + 1), result);
							} else {
								cancel(false);
							}
						}
					}
				}
				if (!isCancelled() && routingContainer.isRoundTour()) {
					RoutingResult result = Routing.getRoutingGeometry(
							routingContainer.getItem(routingContainer.getItemsSize() - 1),
							routingContainer.getItem(0));
					if (result != null) {
						routingContainer.putResult(-1, result);
					} else {
						cancel(false);
					}
				}
				break;
			}

			// The run returns a geometry string only if it was not cancelled, at least one result
			// exists and the string is not empty; otherwise it returns null, and onPostExecute
			// then clears the tour line.
			if (!isCancelled()) {
				if (routingContainer.getResultSize() > 0) {
					RoutingResultExtractor extractor = new RoutingResultExtractor(routingContainer);
					String geometry = extractor.getTourGeometryString();
					if (geometry.length() > 0) {
						return geometry;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled run goes to onCancelled for the progress bar, orphan marker and error
			// message, and it skips all map updates.
			if (isCancelled()) {
				onCancelled();
			} else {

				FragmentActivity activity = getActivity();

				if (activity != null) {
					activity.supportInvalidateOptionsMenu();
				}

				mProgressBar.setVisibility(View.INVISIBLE);

				if (getMap() != null) {

					switch (type) {
					case TYPE_INIT:
						// TYPE_INIT replaces every marker so the map matches the container
						// exactly.
						for (Marker m : mMarkers.keySet()) {
							m.remove();
						}
						mMarkers.clear();
						if (mInitMarkers != null) {
							for (MarkerOptions mop : mInitMarkers) {
								mMarkers.put(getMap().addMarker(mop), null);
							}
							mInitMarkers.clear();
						}
						break;

					case TYPE_UPDATE_NEW_OR_MOVED_ITEM:
						// update markers
						Address a = null;
						if (itemPosition > -1 && routingContainer.getItemsSize() > itemPosition) {
							a = routingContainer.getItem(itemPosition);
						} else {
							Log.e(getClass(), "asked for itemPosition " + itemPosition + ", but only "
									+ routingContainer.getItemsSize() + " items are available");
						}

						// The marker whose letter matches itemPosition takes the snippet and
						// position of the resolved address, so a dragged or newly placed marker
						// ends up where the container item is.
						char letter = (char) (START_VALUE + itemPosition);
						for (Marker m : mMarkers.keySet()) {
							if (m.getTitle().equals(Character.toString(letter))) {
								if (a != null) {
									m.setSnippet(DnDListAdapter.convertAddressToString(a));
									m.setPosition(Convert.toLatLng(a));
								}
							}
							// Markers with an empty title or one starting with a space are taken
							// off the map; onMarkerDeleted ignores these titles as well.
							if (m.getTitle().equals("") || m.getTitle().startsWith(" ")) {
								m.remove();
							}
						}

						if (mInitMarkers != null) {
							for (MarkerOptions mop : mInitMarkers) {
								mMarkers.put(getMap().addMarker(mop), null);
							}
							mInitMarkers.clear();
						}
						break;

					case TYPE_UPDATE_REMOVED_ITEM:
						for (Marker m : mMarkers.keySet()) {
							m.remove();
						}
						mMarkers.clear();

						if (mInitMarkers != null) {
							for (MarkerOptions mop : mInitMarkers) {
								mMarkers.put(getMap().addMarker(mop), null);
							}
							mInitMarkers.clear();
						}

						break;
					}

					// Add polyline overlay to map
					if (result != null) {
						for (Polyline p : mPolylines) {
							p.remove();
						}

						// The geometry is a space-separated list of "longitude,latitude" pairs.
						// For example "11.5,47.2 11.6,47.3" gives the points (47.2, 11.5) and
						// (47.3, 11.6), with latitude bounds 47.2–47.3 and longitude bounds
						// 11.5–11.6.
						String[] latlngs = result.split(" ");

						PolylineOptions polylineOptions = new PolylineOptions();
						// The zIndex of 2 and the alpha of 200 keep a semi-transparent red tour
						// line drawn above overlays with a lower zIndex.
						polylineOptions.zIndex(2f);
						polylineOptions.color(Color.argb(200, 255, 50, 50));
						for (int i = 0; i < latlngs.length; i++) {
							String[] latlng = latlngs[i].split(",");
							double latitude = Double.valueOf(latlng[1]);
							double longitude = Double.valueOf(latlng[0]);
							minLatitude = minLatitude > latitude ? latitude : minLatitude;
							maxLatitude = maxLatitude < latitude ? latitude : maxLatitude;
							minLongitude = minLongitude > longitude ? longitude : minLongitude;
							maxLongitude = maxLongitude < longitude ? longitude : maxLongitude;
							LatLng point = new LatLng(latitude, longitude);
							polylineOptions.add(point);
						}
						mPolylines.add(getMap().addPolyline(polylineOptions));

						// After an add or a move, the camera centres on that stop; every other run
						// fits the whole tour, but only while the activity is not finishing.
						if (type == TYPE_UPDATE_NEW_OR_MOVED_ITEM) {
							if (itemPosition < routingContainer.getItemsSize()) {
								Address a_tmp = routingContainer.getItem(itemPosition);
								getMap().animateTo(Convert.toLatLng(a_tmp));
							}
						} else {
							if(activity != null && !activity.isFinishing()) {
								getMap().animateToBounds(minLatitude, minLongitude, maxLatitude, maxLongitude);
							}
						}

					} else {
						for (Polyline p : mPolylines) {
							p.remove();
						}
						// With no tour line and exactly one marker, the camera zooms to that
						// single stop.
						if (mMarkers.size() == 1) {
							for (Marker x : mMarkers.keySet()) {
								getMap().animateWithStandardZoomTo(x.getPosition());
								break;
							}
						}
					}
					
					// The elevation profile and the info bar are refreshed after every run that
					// finishes with a map, including runs that produced no route.
					mMapFragment.enableElevationProfileFragment(routingContainer);

					showRoutingInfoBar();
				}
			}
		}

		@Override
		protected void onCancelled() {
			mProgressBar.setVisibility(View.INVISIBLE);
			// itemPosition at or above the size means the new stop was never added, so the marker
			// placed early by handleMarkerRequest is removed from the map and from mMarkers.
			// Removing through the iterator avoids a ConcurrentModificationException.
			if (type == TYPE_UPDATE_NEW_OR_MOVED_ITEM && itemPosition >= routingContainer.getItemsSize()) {
				String orphanTitle = Character.toString((char) (START_VALUE + itemPosition));
				Iterator<Marker> it = mMarkers.keySet().iterator();
				while (it.hasNext()) {
					Marker m = it.next();
					if (m.getTitle().equals(orphanTitle)) {
						m.remove();
						it.remove();
					}
				}
			}
			// display error message
			int resId;
			// The first message is shown when there is no network, the second when the selected
			// routing network is LiftsAndPists, and the third otherwise.
			if (!NetworkUtils.isNetworkAvailable()) {
				resId = R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
			} else if (Routing.getSelectedRoutingNetwork() == RoutingNetwork.LiftsAndPists) {
				resId = R.string.Das_Routing_ist_nur_innerhalb_des_Skigebiets_moeglich_;
			} else {
				resId = R.string.Die_Routinganfrage_lieferte_kein_Ergebnis_;
			}
			if (getActivity() != null) {
				Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The marker is shown at once, before routing finishes, with the next free letter: with 2
	 * stops it is "C". The task then appends the stop, and givenName set to null makes the task
	 * reverse geocode.
	 */
	private void handleMarkerRequest(final LatLng point, final String givenName) {
		final Location location = Convert.toLocation(point);
		char letter = (char) ('A' + RoutingContainer.instance().getItemsSize());
		final String name = Character.toString(letter);
		if (getMap() != null) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(point);
			markerOptions.draggable(true);
			markerOptions.title(name);
			markerOptions
					.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory.newRoutingMarkerIcon(name)));
			mMarkers.put(getMap().addMarker(markerOptions), null);
		}
		new LoadRoutingTask().start(LoadRoutingTask.TYPE_UPDATE_NEW_OR_MOVED_ITEM, name, location, givenName);
	}

	@Override
	public void onNewNamedMarkerRequested(final TourOrPoi tourOrPoi) {
		final LatLng point = tourOrPoi.asLatLng();
		final String givenName = tourOrPoi.getTitle();
		handleMarkerRequest(point, givenName);
	}

	@Override
	public void onNewMarkerRequested(final LatLng point) {
		handleMarkerRequest(point, null);
	}

	@Override
	public void onMarkerMoved(Marker marker) {
		// The title letter tells the task which container item to replace; passing no fourth
		// parameter makes the new position be reverse geocoded.
		Location l = Convert.toLocation(marker.getPosition());
		new LoadRoutingTask().start(LoadRoutingTask.TYPE_UPDATE_NEW_OR_MOVED_ITEM, marker.getTitle(), l);
	}

	@Override
	public void onMarkerDeleted(Marker marker) {
		// Subtracting 65 ('A') turns the title into an index, so "B" gives 1. This call uses
		// execute directly, so it does not wait for the map the way start does.
		if (!marker.getTitle().equals("") && marker.getTitle().charAt(0) != ' ') {
			int position = (int) (marker.getTitle().charAt(0)) - 65;
			new LoadRoutingTask().execute(LoadRoutingTask.TYPE_UPDATE_REMOVED_ITEM, position);
		}
	}

	private void showRoutingInfoBar() {
		RoutingContainer routingContainer = RoutingContainer.instance();
		// The info bar shows distance, duration, ascent and descent only while leg results exist;
		// otherwise it is hidden.
		if (routingContainer.getResultSize() > 0) {
			RoutingResultExtractor extractor = new RoutingResultExtractor(routingContainer);
			mMapFragment.showInfoBar(extractor.getDistanceDurationString(), "", extractor.getAscentDescentString());
		} else {
			mMapFragment.hideInfoBar();
		}
	}

	private void displaySaveRouteDialog() {

		TitleInputDialog titleInputDialog = TitleInputDialog.create(getActivity(),
				new TitleInputDialog.ITitleInputListener() {

					@Override
					public void onTitleEntered(String title) {
						RoutingContainer routingContainer = RoutingContainer.instance();
						// checkResults returns a non-empty list while leg results are still
						// missing; the tour is stored under the entered title only when that list
						// is empty.
						ArrayList<Integer> missingData = routingContainer.checkResults();
						if (missingData.size() == 0) {
							routingContainer.setTitle(title);
							Routing.storeAsRoutingTour(getActivity(), routingContainer);
						} else {
							Toast.makeText(
									getActivity(),
									R.string.Bitte_warten_Sie_einen_Augenblick__Ihre_Route_wird_noch_berechnet_,
									Toast.LENGTH_LONG).show();
						}
					}
				}).setCaption(R.string.Tourname);

		// An existing tour title is filled in so that saving again keeps it unless the user edits
		// it.
		if (RoutingContainer.instance().getTitle() != null) {
			titleInputDialog.setEditText(RoutingContainer.instance().getTitle());
		}
		titleInputDialog.show();
	}

	private MapAccess getMap() {
		// Returns null when there is no child fragment or its map is not ready; every caller
		// checks for null before using the map.
		return mMapFragment != null && mMapFragment.getMap().mapAvailable() ? mMapFragment.getMap() : null;
	}

	private boolean playServicesMissing() {
		// Returns false while there is no child fragment, so start keeps polling until the
		// fragment reports its state.
		return mMapFragment != null ? mMapFragment.playServicesMissing() : false;
	}
}
