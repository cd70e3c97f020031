/*
 * Stand-in for the Google Maps renderer (com.google.android.gms.maps), written from the app's
 * calls. It keeps what the app sets and draws no map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a line to add. A plain object, so it may be built on any thread.
 */
public final class PolylineOptions {

    private final List<LatLng> mPoints = new ArrayList<LatLng>();
    private int mColor = 0xff000000;
    private float mWidth = 10.0f;
    private float mZIndex;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getZIndex() {
        return mZIndex;
    }

}
