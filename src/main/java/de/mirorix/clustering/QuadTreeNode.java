package de.mirorix.clustering;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the cluster tree. The tree splits the Web Mercator world square into quarters, level
 * by level; a node holds every clusterable inside its square. At a given zoom the nodes of one
 * level form the clusters, and one node is shown as one marker.
 */
public class QuadTreeNode {

    /**
     * Below this level the squares are smaller than a metre and are not split any further.
     */
    static final int MAX_DEPTH = 26;

    private final double mX;
    private final double mY;
    private final double mSize;
    private final int mDepth;
    private final List<TourOrPoi> mClusterables = new ArrayList<TourOrPoi>();
    private final QuadTreeNode[] mChildren = new QuadTreeNode[4];

    /**
     * The root node, covering the whole world.
     */
    QuadTreeNode() {
        this(0.0, 0.0, 1.0, 0);
    }

    private QuadTreeNode(double x, double y, double size, int depth) {
        mX = x;
        mY = y;
        mSize = size;
        mDepth = depth;
    }

    static double mercatorX(double longitude) {
        return Math.max(0.0, Math.min(0.999999999, (longitude + 180.0) / 360.0));
    }

    static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0.0, Math.min(0.999999999, y));
    }

    void add(TourOrPoi clusterable) {
        add(clusterable, mercatorX(clusterable.getLongitude()), mercatorY(clusterable.getLatitude()));
    }

    private void add(TourOrPoi clusterable, double x, double y) {
        mClusterables.add(clusterable);
        if (mDepth < MAX_DEPTH) {
            int index = childIndex(x, y);
            if (mChildren[index] == null) {
                double half = mSize / 2.0;
                mChildren[index] = new QuadTreeNode(mX + (index % 2) * half, mY + (index / 2) * half, half, mDepth + 1);
            }
            mChildren[index].add(clusterable, x, y);
        }
    }

    private int childIndex(double x, double y) {
        double half = mSize / 2.0;
        int column = x >= mX + half ? 1 : 0;
        int row = y >= mY + half ? 1 : 0;
        return row * 2 + column;
    }

    /**
     * Collects the non-empty nodes of a level whose square meets the window (Web Mercator
     * coordinates of a world of size 1).
     */
    void collectNodes(int depth, double west, double north, double east, double south, List<QuadTreeNode> result) {
        if (mClusterables.isEmpty() || mX > east || mX + mSize < west || mY > south || mY + mSize < north) {
            return;
        }
        if (mDepth == depth || mDepth == MAX_DEPTH) {
            result.add(this);
            return;
        }
        for (QuadTreeNode child : mChildren) {
            if (child != null) {
                child.collectNodes(depth, west, north, east, south, result);
            }
        }
    }

    int getDepth() {
        return mDepth;
    }

    public boolean hasSingleClusterable() {
        return mClusterables.size() == 1;
    }

    /**
     * The first object of this node, or null for an empty node.
     */
    public TourOrPoi getFirstClusterable() {
        return mClusterables.isEmpty() ? null : mClusterables.get(0);
    }

    public List<TourOrPoi> getClusterables() {
        return Collections.unmodifiableList(mClusterables);
    }

    public int getClusterableCount() {
        return mClusterables.size();
    }

    /**
     * Where the marker of this node goes: the object itself, or the middle of its objects.
     */
    public LatLng getPosition() {
        if (mClusterables.size() == 1) {
            TourOrPoi single = mClusterables.get(0);
            return new LatLng(single.getLatitude(), single.getLongitude());
        }
        double latitude = 0.0;
        double longitude = 0.0;
        for (TourOrPoi clusterable : mClusterables) {
            latitude += clusterable.getLatitude();
            longitude += clusterable.getLongitude();
        }
        return new LatLng(latitude / mClusterables.size(), longitude / mClusterables.size());
    }

    /**
     * The bounds of the objects of this node, or null for an empty node.
     */
    public LatLngBounds getBounds() {
        if (mClusterables.isEmpty()) {
            return null;
        }
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (TourOrPoi clusterable : mClusterables) {
            builder.include(new LatLng(clusterable.getLatitude(), clusterable.getLongitude()));
        }
        return builder.build();
    }
}
