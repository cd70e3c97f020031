/*
 * Stand-in for the Google Maps renderer (com.google.android.gms.maps), written from the app's
 * calls. It keeps what the app sets and draws no map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on the map. Equality is identity; remove() takes it off its map.
 */
public final class Polyline {

    /**
     * The map side of a line.
     */
    public interface Owner {
        void onPolylineRemoved(Polyline polyline);
    }

    private final Owner mOwner;
    private List<LatLng> mPoints;
    private int mColor;
    private float mWidth;
    private float mZIndex;
    private boolean mRemoved;

    /**
     * Made by the map from the options passed to its addPolyline.
     */
    public Polyline(Owner owner, PolylineOptions options) {
        mOwner = owner;
        mPoints = new ArrayList<LatLng>(options.getPoints());
        mColor = options.getColor();
        mWidth = options.getWidth();
        mZIndex = options.getZIndex();
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<LatLng>(points);
    }

    public void remove() {
        if (!mRemoved) {
            mRemoved = true;
            mOwner.onPolylineRemoved(this);
        }
    }
}
