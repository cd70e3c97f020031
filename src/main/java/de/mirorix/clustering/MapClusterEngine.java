package de.mirorix.clustering;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.images.MarkerIconFactory;
import de.mirorix.maps.MapAccess;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Clusters list objects into map markers. The objects go into a quad tree; at each zoom level the
 * tree level whose squares are about one cluster marker wide on screen gives the clusters. Only
 * the clusters in and around the visible part of the map get markers. Marker icons are made off
 * the UI thread, one task after the other.
 */
public class MapClusterEngine {

    /**
     * Markers are made for this share of the visible size around the visible part as well.
     */
    private static final double VISIBLE_MARGIN = 0.5;
    private static final int SNIPPET_TITLES = 3;

    private final Set<TourOrPoi> mClusterables = new LinkedHashSet<TourOrPoi>();
    private QuadTreeNode mRoot = new QuadTreeNode();
    private MapAccess mMap;

    private final Map<Marker, QuadTreeNode> mMarkers = new HashMap<Marker, QuadTreeNode>();
    private final Map<QuadTreeNode, Marker> mNodeMarkers = new HashMap<QuadTreeNode, Marker>();
    private final Set<QuadTreeNode> mPendingNodes = new HashSet<QuadTreeNode>();
    private int mDepth = -1;
    /**
     * Counts the marker sets; a task finishing for an older set adds nothing.
     */
    private int mGeneration = 0;
    private CreateMarkersTask mTask;

    public MapClusterEngine() {
    }

    /**
     * Binds the engine to the map and shows the clusters.
     */
    public void init(MapAccess map) {
        mMap = map;
        refresh(true);
    }

    /**
     * Called when the zoom changed: the clusters are made anew.
     */
    public void updateClusters() {
        refresh(false);
    }

    /**
     * Called after each camera move: clusters that became visible get their markers.
     */
    public void onMapAfterCameraChanged() {
        refresh(false);
    }

    /**
     * Takes all markers off the map. The objects are kept for the next init.
     */
    public void release() {
        removeAllMarkers();
        mMap = null;
    }

    public void addClusterables(Collection<? extends TourOrPoi> clusterables) {
        if (clusterables == null) {
            return;
        }
        boolean changed = false;
        for (TourOrPoi clusterable : clusterables) {
            if (hasPosition(clusterable) && mClusterables.add(clusterable)) {
                mRoot.add(clusterable);
                changed = true;
            }
        }
        if (changed) {
            refresh(true);
        }
    }

    public void removeClusterables(Collection<? extends TourOrPoi> clusterables) {
        if (clusterables == null) {
            return;
        }
        if (mClusterables.removeAll(clusterables)) {
            rebuildTree();
            refresh(true);
        }
    }

    public void clearClusterables() {
        mClusterables.clear();
        rebuildTree();
        removeAllMarkers();
    }

    /**
     * Moves the camera so that all objects are visible.
     */
    public void moveCameraToClusterablesBounds() {
        if (mMap == null || !mMap.mapAvailable() || mClusterables.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (TourOrPoi clusterable : mClusterables) {
            builder.include(new LatLng(clusterable.getLatitude(), clusterable.getLongitude()));
        }
        mMap.animateToBounds(builder.build());
    }

    /**
     * Moves the camera so that the objects of a cluster are shown apart.
     */
    public void zoomIntoCluster(QuadTreeNode node) {
        if (mMap != null && mMap.mapAvailable() && node != null && node.getBounds() != null) {
            mMap.animateToBounds(node.getBounds());
        }
    }

    /**
     * The cluster behind a marker, or null for a marker the engine did not make.
     */
    public QuadTreeNode tryGetQuadTreeNodeByMarker(Marker marker) {
        return mMarkers.get(marker);
    }

    public boolean ownsMarker(Marker marker) {
        return mMarkers.containsKey(marker);
    }

    private static boolean hasPosition(TourOrPoi clusterable) {
        return clusterable != null && (clusterable.getLatitude() != 0.0 || clusterable.getLongitude() != 0.0);
    }

    private void rebuildTree() {
        mRoot = new QuadTreeNode();
        for (TourOrPoi clusterable : mClusterables) {
            mRoot.add(clusterable);
        }
    }

    /**
     * The tree level whose squares are about one cluster marker wide at the current zoom.
     */
    private int getClusterDepth() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        double worldPixels = 256.0 * density * Math.pow(2.0, mMap.getZoom());
        int markerWidth = Math.max(1, MarkerIconFactory.getClusterMarkerWidth());
        int depth = (int) Math.floor(Math.log(worldPixels / markerWidth) / Math.log(2.0));
        return Math.max(0, Math.min(QuadTreeNode.MAX_DEPTH, depth));
    }

    /**
     * Shows the clusters of the current zoom in the visible part. With force, or when the cluster
     * level changed, all markers are made anew; otherwise only missing ones are added.
     */
    private void refresh(boolean force) {
        if (mMap == null || !mMap.mapAvailable()) {
            return;
        }
        int depth = getClusterDepth();
        if (force || depth != mDepth) {
            removeAllMarkers();
            mDepth = depth;
        }
        if (mClusterables.isEmpty()) {
            return;
        }
        List<QuadTreeNode> nodes = new ArrayList<QuadTreeNode>();
        LatLngBounds visible = mMap.getVisibleBounds();
        if (visible == null) {
            return;
        }
        double west = QuadTreeNode.mercatorX(visible.southwest.longitude);
        double east = QuadTreeNode.mercatorX(visible.northeast.longitude);
        double north = QuadTreeNode.mercatorY(visible.northeast.latitude);
        double south = QuadTreeNode.mercatorY(visible.southwest.latitude);
        if (west > east) {
            // the visible part crosses the antimeridian
            west = 0.0;
            east = 1.0;
        }
        double marginX = (east - west) * VISIBLE_MARGIN;
        double marginY = (south - north) * VISIBLE_MARGIN;
        mRoot.collectNodes(mDepth, west - marginX, north - marginY, east + marginX, south + marginY, nodes);

        List<QuadTreeNode> missing = new ArrayList<QuadTreeNode>();
        for (QuadTreeNode node : nodes) {
            if (!mNodeMarkers.containsKey(node) && !mPendingNodes.contains(node)) {
                missing.add(node);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        mPendingNodes.addAll(missing);
        mTask = new CreateMarkersTask(mGeneration);
        mTask.execute(missing.toArray(new QuadTreeNode[missing.size()]));
    }

    private void removeAllMarkers() {
        mGeneration++;
        if (mTask != null) {
            mTask.cancel(false);
            mTask = null;
        }
        for (Marker marker : mMarkers.keySet()) {
            marker.remove();
        }
        mMarkers.clear();
        mNodeMarkers.clear();
        mPendingNodes.clear();
    }

    private void addMarker(int generation, QuadTreeNode node, MarkerOptions options) {
        if (generation != mGeneration || mMap == null || !mMap.mapAvailable()) {
            return;
        }
        mPendingNodes.remove(node);
        Marker marker = mMap.addMarker(options);
        if (marker != null) {
            mMarkers.put(marker, node);
            mNodeMarkers.put(node, marker);
        }
    }

    /**
     * Marker options of one cluster: the object's own pin for a single object, else the cluster
     * icon with the number of objects.
     */
    private static MarkerOptions createMarkerOptions(QuadTreeNode node) {
        MarkerOptions options = new MarkerOptions().position(node.getPosition());
        if (node.hasSingleClusterable()) {
            TourOrPoi single = node.getFirstClusterable();
            options.title(single.getTitle()).snippet(single.getSnippetString())
                    .icon(MarkerIconFactory.newCategoryMarkerIcon(single.getIconName()));
        } else {
            int count = node.getClusterableCount();
            StringBuilder snippet = new StringBuilder();
            List<TourOrPoi> clusterables = node.getClusterables();
            for (int i = 0; i < clusterables.size() && i < SNIPPET_TITLES; i++) {
                if (i > 0) {
                    snippet.append(", ");
                }
                snippet.append(clusterables.get(i).getTitle());
            }
            if (count > SNIPPET_TITLES) {
                snippet.append(", \u2026");
            }
            options.title(Integer.toString(count)).snippet(snippet.toString()).anchor(0.5f, 0.5f)
                    .icon(MarkerIconFactory.newClusterMarkerIcon(Integer.toString(count)));
        }
        return options;
    }

    /**
     * Makes the marker options (and so the icons) off the UI thread and adds the markers on it.
     * Runs on the serial executor, so the icon factory is used by one task at a time.
     */
    private class CreateMarkersTask extends AsyncTask<QuadTreeNode, Object, Void> {

        private final int mTaskGeneration;

        CreateMarkersTask(int generation) {
            mTaskGeneration = generation;
        }

        @Override
        protected Void doInBackground(QuadTreeNode... nodes) {
            for (QuadTreeNode node : nodes) {
                if (isCancelled()) {
                    break;
                }
                try {
                    publishProgress(node, createMarkerOptions(node));
                } catch (RuntimeException e) {
                    Log.e(getClass(), "marker could not be made: " + e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (!isCancelled()) {
                addMarker(mTaskGeneration, (QuadTreeNode) values[0], (MarkerOptions) values[1]);
            }
        }
    }
}
