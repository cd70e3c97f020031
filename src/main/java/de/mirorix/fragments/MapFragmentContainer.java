/*
 * Shows map content for two kinds of host screen. In a list screen it mirrors the list's elements
 * into the cluster engine and fits the camera to them. In a details screen it draws one object's
 * route, start marker and linked points of interest. Detailed data enters through
 * onNewDetailedData, which clears earlier drawings and starts a LoadDetailsTask; the task builds
 * marker and polyline options on a worker thread and passes them through progress updates to the
 * UI thread, where they are added to the map and recorded in mMapObjects. mCameraInitialized is
 * shared by onResume and the task, so their automatic camera moves happen at most once per
 * fragment instance.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.Setting;
import de.mirorix.clustering.QuadTreeNode;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerSelectorCategory;
import de.mirorix.maps.MapObjectContainer;
import de.mirorix.objects.Category;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.Pois;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapFragmentContainer extends BaseMapFragment implements
        IDetailListFragment, IDetailsFragment,
        GoogleMap.InfoWindowAdapter {
    /**
     * Set by whichever of onResume, the polyline update or onPostExecute moves the camera first,
     * and never reset; the list-change moves in updateCameraAfterElementsChanged do not check it.
     */
    private boolean mCameraInitialized = false;
    /**
     * Kept so that a newer load or the destruction of the view can cancel the running load.
     */
    private LoadDetailsTask mLoadDetailsTask;
    /**
     * Holds the markers and polylines drawn for the detailed object and maps each marker back to
     * its object; it is created in onCreate so it exists before onResume or any data callback.
     */
    private MapObjectContainer mMapObjects;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        mMapObjects = new MapObjectContainer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle instanceState) {
        View rootView = super.onCreateView(inflater, container, instanceState);
        Log.e(getClass(), "OnCreateView MapFragmentContainer");
        mProgressBar = (ProgressBar) rootView
                .findViewById(R.id.progressBarMap);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a map nothing is set up, not even the info window adapter.
        if (getMap().mapAvailable()) {
            getMap().setInfoWindowAdapter(this);
            // Objects that are already drawn are not reloaded when the fragment resumes.
            if (!mMapObjects.hasMarker()) {
                Activity activity = getActivity();
                if (activity instanceof DetailListTabActivity) {
                    // In a list screen the camera is fitted to all clusterables only on the first
                    // resume.
                    if (mCameraInitialized) {
                        return;
                    }
                    mCameraInitialized = true;
                    getClusterEngine().moveCameraToClusterablesBounds();
                } else if (activity instanceof DetailsTabActivity) {
                    // In a details screen the activity's current object is drawn as if it had just
                    // arrived.
                    onNewDetailedData(((DetailsTabActivity) activity)
                            .getCurrentObjectData());
                }
            }
            Log.e(getClass(), "onResume()");
        }
    }

    @Override
    public void onDestroyView() {
        // cancel(false) does not interrupt the worker thread; the point-of-interest loop stops at
        // its next isCancelled check.
        if (mLoadDetailsTask != null) {
            mLoadDetailsTask.cancel(false);
        }
        // Clearing leaves hasMarker false, so onResume after a recreated view draws the object
        // again.
        mMapObjects.clear();
        Log.e(getClass(), "onDestroyView() removed markers");
        super.onDestroyView();
    }

    @Override
    public View getInfoContents(Marker marker) {
        return getInfoWindow().getContents(marker);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return getInfoWindow().getWindow(marker);
    }

    @Override
    public void onInfoWindowClickedCallback(Marker marker) {
        // The detail objects are checked first, then the cluster engine; a cluster node counts
        // only if it holds exactly one item, so a click on a multi-item cluster opens nothing.
        TourOrPoi clickedTourOrPoi = mMapObjects.getObject(marker);
        if (clickedTourOrPoi == null) {
            QuadTreeNode node = getClusterEngine().tryGetQuadTreeNodeByMarker(
                    marker);
            if (node != null && node.hasSingleClusterable()) {
                clickedTourOrPoi = node.getFirstClusterable();
            }
        }
        if (clickedTourOrPoi != null) {
            // GPX tracks open the tracking screen with only their title; every other object opens
            // its details with id, type, title and the game id from this fragment's arguments.
            if (clickedTourOrPoi.isOfType(DetailedTourOrPoiType.gpxtrack)) {
                Intent intent = new Intent(getActivity(),
                        TrackingTabActivity.class);
                intent.putExtra("headerText", clickedTourOrPoi.getTitle());
                startActivity(intent);
            } else {
                String objectId = clickedTourOrPoi.getId();
                String type = clickedTourOrPoi.getType();
                String title = clickedTourOrPoi.getTitle();
                Intent intent = new Intent(getActivity(),
                        DetailsTabActivity.class);
                intent.putExtra("headerText", title);
                intent.putExtra("objectId", objectId);
                intent.putExtra("objectType", type);
                intent.putExtra("game_id", getArguments().getString("game_id"));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onNewDetailedData(DetailedTourOrPoi newDetailed) {
        if (getMap().mapAvailable() && newDetailed != null) {
            // The condition holds for any earlier task that has not been cancelled, including one
            // that has already finished; cancel(true) may interrupt a running worker.
            if (mLoadDetailsTask != null
                    && (mLoadDetailsTask.getStatus() == AsyncTask.Status.RUNNING || !mLoadDetailsTask
                            .isCancelled())) {
                mLoadDetailsTask.cancel(true);
            }
            // Cleared before the new task starts so the markers of the previous object are not
            // mixed with the new ones.
            mMapObjects.clear();
            mLoadDetailsTask = new LoadDetailsTask();
            mLoadDetailsTask.runOnThreadPool(newDetailed);
            // The elevation profile is shown only for routing tours that have geometry.
            if (newDetailed.isOfType(DetailedTourOrPoiType.routingTour)
                    && newDetailed.hasGeometry()) {
                enableElevationProfileFragment(newDetailed.getRoutingContainer());
            }
            if (newDetailed.hasGeometry()) {
                // The content panel is a child fragment; if it is absent, its bounds are simply
                // not limited.
                MapContentPanelFragment mapContentPanelFragment = (MapContentPanelFragment) getChildFragmentManager()
                        .findFragmentById(
                                R.id.map_content_panel_fragment_container);
                if (mapContentPanelFragment != null) {
                    mapContentPanelFragment.limitToBounds(newDetailed
                            .getGeometry());
                    Log.e(getClass(), "Limited MapContentPanel to BoundingBox");
                }
            }
        }
    }

    @Override
    public void onLoadingCompleted() {
    }

    @Override
    public DetailListTabType getTabType() {
        return DetailListTabType.MAP;
    }

    @Override
    public void onNewDetailedDataAsync(DetailedTourOrPoi newDetailed) {
    }

    @Override
    public void onDetailListElementAdded(
            Collection<? extends TourOrPoi> newElements, TourOrPoi added) {
        // A single element is wrapped in a one-element list so both paths share the bulk handler.
        List<TourOrPoi> wrapper = new ArrayList<TourOrPoi>();
        wrapper.add(added);
        onDetailListElementsAdded(newElements, wrapper);
    }

    @Override
    public void onDetailListElementsAdded(
            Collection<? extends TourOrPoi> newElements,
            Collection<? extends TourOrPoi> added) {
        // A null or empty batch changes nothing and leaves the camera where it is.
        if (added != null && added.size() > 0) {
            getClusterEngine().addClusterables(added);
            updateCameraAfterElementsChanged();
        }
    }

    @Override
    public void onDetailListElementRemoved(
            Collection<? extends TourOrPoi> newElements, TourOrPoi removed) {
        List<TourOrPoi> wrapper = new ArrayList<TourOrPoi>();
        wrapper.add(removed);
        onDetailListElementsRemoved(newElements, wrapper);
    }

    @Override
    public void onDetailListElementsRemoved(
            Collection<? extends TourOrPoi> newElements,
            Collection<? extends TourOrPoi> removed) {
        // Removals do not move the camera.
        getClusterEngine().removeClusterables(removed);
    }

    @Override
    public void onDetailListSearchResult(
            Collection<? extends TourOrPoi> searchedElements) {
        // A search replaces all clusterables with its results.
        getClusterEngine().clearClusterables();
        getClusterEngine().addClusterables(searchedElements);
        updateCameraAfterElementsChanged();
    }

    @Override
    public void onDetailListSearchResultCleared(
            Collection<? extends TourOrPoi> newElements) {
        // Restores the full list. When newElements is non-empty, the call below already posts one
        // camera move, so two moves are posted; when it is empty, only the explicit move runs.
        getClusterEngine().clearClusterables();
        onDetailListElementsAdded(null, newElements);
        updateCameraAfterElementsChanged();
    }

    @Override
    public void onDetailListElementsCleared() {
        getClusterEngine().clearClusterables();
    }

    @Override
    public void onCategoryObjectsLoaded(List<Category> categories,
            TreeType treeType) {
        MapLayerContainer layerContainer = MapLayerContainer.instance();
        // Tour trees always replace the layer selector; ski resort trees replace it only when
        // categories exist; other tree types keep the current selector, yet the layers are still
        // reorganized.
        if (treeType == TreeType.TOUR || (treeType == TreeType.SKIRESORT && categories.size() > 0)) {
            layerContainer.applyMapLayerSelector(new MapLayerSelectorCategory(
                    categories));
        }
        if (getMap().mapAvailable()) {
            organizeLayers();
        }
    }

    private void updateCameraAfterElementsChanged() {
        // If the fragment is not resumed, has no view or has no map, the move is dropped and not
        // retried.
        if (isResumed() && getView() != null && getMap().mapAvailable()) {
            // move the camera once the view has been laid out
            getView().post(new Runnable() {
                @Override
                public void run() {
                    getClusterEngine().moveCameraToClusterablesBounds();
                }
            });
        }
    }

    /**
     * Takes one detailed object. Each progress value is a triple of an update code, the options,
     * and either the linked object or the offline flag.
     */
    private class LoadDetailsTask extends
            AsynchronousTask<DetailedTourOrPoi, Object, Object> {
        /**
         * These codes select the branch in onProgressUpdate.
         */
        private static final int UPDATE_POLYLINE = 1;
        private static final int UPDATE_MARKER = 2;
        private static final int UPDATE_LAST_POLYLINE = 3;

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(DetailedTourOrPoi... params) {
            // The current location is set before any options are created.
            mMapObjects.setCurrentLocation(getLastKnownLocation());

            DetailedTourOrPoi objectData = params[0];

            // Tours publish their start marker, then the route as the last polyline (which
            // triggers the camera fit), then their points of interest. Other objects get a single
            // marker, and only if neither coordinate is exactly 0.0.
            if (objectData.isTour()) {
                String geometry = objectData.getGeometry();
                if (geometry != null) {
                    MarkerOptions startMarker = mMapObjects
                            .createStartMarker(objectData);
                    publishProgress(UPDATE_MARKER, startMarker, null);
                    PolylineOptions geometryPolyline = mMapObjects
                            .createGeometry(geometry,
                                    objectData.getPolylineColor());
                    publishProgress(UPDATE_LAST_POLYLINE, geometryPolyline,
                            objectData.isSavedOffline());
                    OAApiV1 api = OAApiV1.instance(getActivity());
                    String geoGameId = getArguments().getString("game_id");
                    Pois pois = objectData.getPois();
                    // A game id makes the game's visible station ids replace the tour's own point
                    // list, even when the tour has no points.
                    if (pois != null || geoGameId != null) {
                        ArrayList<String> poiIds;
                        if (geoGameId != null) {
                            // show only the visible stations in geogames
                            poiIds = Setting.geoGame(geoGameId).getVisibleStationIds();
                        } else {
                            // show all pois if this is a tour
                            poiIds = pois.getPoiIds();
                        }

                        // Collects, comma-separated, the ids of the current batch that could not
                        // be read from internal storage.
                        String idList = new String("");
                        Set<DetailedTourOrPoi> linkedPois = new HashSet<DetailedTourOrPoi>();
                        for (int i = 0; i < poiIds.size() && !isCancelled(); i++) {
                            String id = poiIds.get(i);
                            try {
                                DetailedTourOrPoi linkedPoi = api
                                        .receiveDetailedGsonFromInternalStorage(id);
                                linkedPois.add(linkedPoi);
                            } catch (Exception e) {
                                if (idList.length() > 0) {
                                    idList = idList.concat("," + id);
                                } else {
                                    idList = idList.concat(id);
                                }
                            }
                            // Flushes after every tenth id and after the last one. For example,
                            // with 23 ids, flushes happen at i = 9, 19 and 22; each fetches that
                            // batch's missing ids in one web call, caches them and publishes
                            // markers. A cancellation mid-batch leaves that batch unpublished.
                            if (i == (poiIds.size() - 1)
                                    || ((i + 1) % 10) == 0) {
                                if (idList.length() > 0) {
                                    Set<DetailedTourOrPoi> fromWeb = api
                                            .receiveDetailedTourOrPoisFromWeb(idList);
                                    api.cacheDetailedGsonsToInternalStorage(fromWeb);
                                    linkedPois.addAll(fromWeb);
                                }
                                for (TourOrPoi linkedPoi : linkedPois) {
                                    // Null points and points with a 0.0 coordinate get no marker.
                                    if (linkedPoi != null && linkedPoi.getLatitude() != 0.0 &&linkedPoi.getLongitude() != 0.0) {
                                        MarkerOptions poiOptions = mMapObjects
                                                .createPoiMarker(linkedPoi);
                                        publishProgress(UPDATE_MARKER,
                                                poiOptions, linkedPoi);
                                    }
                                }
                                // Resets the batch state so the next ten ids start empty.
                                idList = new String("");
                                linkedPois.clear();
                            }
                        }
                    }
                }
            } else if (objectData.getLatitude() != 0.0
                    && objectData.getLongitude() != 0.0) {
                MarkerOptions poiMarker = mMapObjects
                        .createPoiMarker(objectData);
                publishProgress(UPDATE_MARKER, poiMarker, null);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... params) {
            // Runs on the UI thread with the values given to publishProgress; params[0] is always
            // the boxed code.
            int update = (Integer) params[0];
            switch (update) {
            case UPDATE_POLYLINE:
                mMapObjects.addPolyline(getMap().addPolyline(
                        (PolylineOptions) params[1]));
                break;
            case UPDATE_LAST_POLYLINE:
                mMapObjects.addPolyline(getMap()
                        .addPolyline((PolylineOptions) params[1]));
                Boolean offlineMode = (Boolean) params[2];
                // The track is fitted only if bounds are known and no camera move has happened
                // yet; the offline flag is passed on to the animation.
                if (mMapObjects.hasBounds() && !mCameraInitialized) {
                    mCameraInitialized = true;
                    getMap().animateTrackToBounds(mMapObjects.getBounds(),
                            offlineMode);
                }
                break;
            case UPDATE_MARKER:
                // params[2] is null for a start marker or a single object's marker; linked points
                // carry their object so an info-window click can find them.
                mMapObjects.addMarker(getMap().addMarker(
                        (MarkerOptions) params[1]), (TourOrPoi) params[2]);
                break;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            mProgressBar.setVisibility(View.GONE);
            // Falls back to zooming to the first marker when no route fit happened, for example
            // for a single point of interest.
            LatLng position = mMapObjects.getFirstMarkerPosition();
            if (position != null && !mCameraInitialized) {
                mCameraInitialized = true;
                getMap().animateWithStandardZoomTo(position);
            }
        }
    }

}
