/*
 * Hosts a marker map inside a progress-bar layout and turns map gestures into waypoint requests
 * for the host activity. Map taps, picked points, marker drags and deletions each become a
 * RoutingAddress or a waypoint title, which is sent through the activity's AToBRoutingListener.
 * The host sends results back through updateMarkers, applyRoute and showProgress. Drawn markers
 * and route polylines are kept in two collections so they can be wiped before each redraw and when
 * the view is destroyed. On resume the fragment polls every 500 ms until the map is ready, then
 * asks the host for one refresh.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.maps.MapAccess;
import de.mirorix.maps.MapRoutingResult;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;
import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AToBMapFragment extends Fragment implements MarkerMapFragment.MarkerListener {

  private List<Polyline> mPolylines;
  /**
   * Only the keys are used, and every value put here is null, so this acts as the set of markers
   * that updateMarkers drew.
   */
  private HashMap<Marker, Object> mMarkers;
  private ProgressBar mProgressBar;
  private AToBBackendFragment.AToBRoutingListener mListener;
  /**
   * Handler of the latest polling loop, kept so onPause can cancel its pending posts.
   */
  private Handler mHandler;

  public final static String MARKERMAP_TAG = "markermap";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPolylines = new ArrayList<Polyline>();
    mMarkers = new HashMap<Marker, Object>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.progress_fragment_holder, container, false);
    mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

    if (savedInstanceState == null) {
      // The map fragment is added only on first creation, because after a restore the fragment
      // manager recreates it under the same tag and a second add would stack a duplicate.
      getActivity().getSupportFragmentManager().beginTransaction().add(R.id.progress_fragment_container, new WaypointMapFragment(), MARKERMAP_TAG).commit();
    }

    return rootView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Verify that the host activity implements the callback interface
    try {
      // Instantiate the AToBRoutingListener so we can send events to the host
      mListener = (AToBBackendFragment.AToBRoutingListener) activity;
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(activity.toString() + " must implement AToBRoutingListener");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // getMapFragment finds the map by tag in the activity's fragment manager, so the map fragment
    // must already be attached by the time this runs.
    getMapFragment().setMarkerListener(this);

    final Handler handler = new Handler();
    mHandler = handler;
    // The runnable re-posts itself every 500 ms while the map reports unavailable; once it is
    // available it requests a refresh and empties the handler's queue, so the loop stops after one
    // refresh.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getMap().mapAvailable()) {
          if (mListener != null) {
           mListener.onMapRefreshRequested();
          }
          handler.removeCallbacksAndMessages(null);
        } else {
          handler.postDelayed(this, 500);
        }
      }
    }, 500);
  }

  @Override
  public void onPause() {
    // Cancels the polling loop so it cannot fire while the fragment is paused.
    if (mHandler != null) {
      mHandler.removeCallbacksAndMessages(null);
    }
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    clearMarkers();
    clearRoute();
    Log.e(this.getClass(), "onDestroyView() removed markers and polylines");
    super.onDestroyView();
  }

  private void handleMarkerRequest(LatLng latLng, String name) {
    RoutingAddress address = new RoutingAddress(Locale.getDefault());
    address.setLatitude(latLng.latitude);
    address.setLongitude(latLng.longitude);
    address.setFeatureName(name);
    // A null name comes from a plain map tap and marks the address as needing an update; named
    // points keep their title as the feature name.
    address.setNeedsUpdate(name == null);
    if (mListener != null) {
      mListener.onNewWaypointRequested(address);
    }
  }

  @Override
  public void onNewNamedMarkerRequested(TourOrPoi addMe) {
    LatLng latLng = addMe.asLatLng();
    String name = addMe.getTitle();

    handleMarkerRequest(latLng, name);
  }

  @Override
  public void onNewMarkerRequested(LatLng newPosition) {
    handleMarkerRequest(newPosition, null);
  }

  @Override
  public void onMarkerMoved(Marker marker) {
    RoutingAddress address = new RoutingAddress(Locale.getDefault());
    address.setLatitude(marker.getPosition().latitude);
    address.setLongitude(marker.getPosition().longitude);
    // The marker title tells the host which waypoint moved, and a dragged position is always
    // flagged as needing an update.
    address.setNeedsUpdate(true);
    if (mListener != null) {
      mListener.onWaypointChangeRequested(address, marker.getTitle());
    }
  }

  @Override
  public void onMarkerDeleted(Marker marker) {
    if (mListener != null) {
      mListener.onWaypointDeletionRequested(marker.getTitle());
    }
    // The marker is dropped from the collection before it is removed from the map, so a later
    // clearMarkers does not touch it again.
    mMarkers.remove(marker);
    marker.remove();
  }

  public void showProgress(boolean isVisible) {
    if (mProgressBar != null) {
      mProgressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
  }

  public void updateMarkers(ArrayList<MarkerOptions> markerOptionsList) {

    clearMarkers();

    for (MarkerOptions markerOptions : markerOptionsList) {
      mMarkers.put(getMap().addMarker(markerOptions), null);
    }

    // Empties the caller's list as a side effect once all markers are drawn.
    markerOptionsList.clear();
  }

  public void applyRoute(final MapRoutingResult mapRoutingResult) {
    clearRoute();
    if (mapRoutingResult != null) {
      String geometry = mapRoutingResult.getGeometry();

      // The geometry is a space-separated list of "longitude,latitude" pairs, with longitude
      // first. For example "11.5,48.1 11.6,48.2" yields LatLng(48.1, 11.5) and then LatLng(48.2,
      // 11.6). A pair without a comma or with a non-numeric part throws.
      if (geometry != null && geometry.length() > 0) {

        for (Polyline polyline : mPolylines) {
          polyline.remove();
        }

        PolylineOptions options = new PolylineOptions();
        options.zIndex(2);
        options.color(Color.argb(200, 255, 50, 50));

        String points[] = geometry.split(" ");
        for (int i = 0; i < points.length; i++) {
          String latLng[] = points[i].split(",");
          double latitude = Double.valueOf(latLng[1]);
          double longitude = Double.valueOf(latLng[0]);
          options.add(new LatLng(latitude, longitude));
        }
        mPolylines.add(getMap().addPolyline(options));
      }

      // The camera moves only when the map is ready, but the info bar is shown even when the
      // result has no geometry.
      if (getMap().mapAvailable()) {
        getMap().animateToBounds(mapRoutingResult.getBounds());
      }
      showRoutingInfoBar(mapRoutingResult);
    }
  }

  private void clearMarkers() {
    for (Marker marker : mMarkers.keySet()) {
      marker.remove();
    }
    mMarkers.clear();
  }

  private void clearRoute() {
    // The info bar is hidden as well, so a cleared route leaves no stale distance or duration on
    // screen.
    getMapFragment().hideInfoBar();
    for (Polyline polyline : mPolylines) {
      polyline.remove();
    }
    mPolylines.clear();
  }

  private void showRoutingInfoBar(MapRoutingResult result) {
    if (result != null) {
      String distanceStr = MyApplication.getStringValue(R.string.Strecke__) + " " + UnitUtils.getLengthValue(result.getOverallDistance()).getValueWithUnit();
      // The overall time is rounded to a whole number before it is formatted as hours and minutes.
      String durationStr = MyApplication.getStringValue(R.string.Dauer__) + " " + TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, Math.round(result.getOverallTime()));
      getMapFragment().showInfoBar(distanceStr, "", durationStr);
    } else {
      getMapFragment().hideInfoBar();
    }
  }

  private MapAccess getMap() {
    return getMapFragment().getMap();
  }

  private MarkerMapFragment getMapFragment() {
    // Looks the map up by MARKERMAP_TAG on every call, so the result is null while no fragment
    // with that tag is attached.
    return (MarkerMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MARKERMAP_TAG);
  }
}
