/*
 * Stand-in for the Google Maps renderer (com.google.android.gms.maps), written from the app's
 * calls. It keeps what the app sets and draws no map.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on the map. Equality is identity; remove() takes it off its map.
 */
public final class Marker {

    /**
     * The map side of a marker: what the owning map must do when the marker changes.
     */
    public interface Owner {
        void onMarkerRemoved(Marker marker);

        void onInfoWindowShown(Marker marker, boolean shown);
    }

    private static int sNextId = 0;

    private final String mId;
    private final Owner mOwner;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private boolean mDraggable;
    private float mAnchorU;
    private float mAnchorV;
    private float mRotation;
    private boolean mFlat;
    private float mZIndex;
    private boolean mInfoWindowShown;
    private boolean mRemoved;

    /**
     * Made by the map from the options passed to its addMarker.
     */
    public Marker(Owner owner, MarkerOptions options) {
        synchronized (Marker.class) {
            mId = "m" + (sNextId++);
        }
        mOwner = owner;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
        mDraggable = options.isDraggable();
        mAnchorU = options.getAnchorU();
        mAnchorV = options.getAnchorV();
        mRotation = options.getRotation();
        mFlat = options.isFlat();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public void showInfoWindow() {
        if (!mRemoved) {
            mInfoWindowShown = true;
            mOwner.onInfoWindowShown(this, true);
        }
    }

    public void hideInfoWindow() {
        if (mInfoWindowShown) {
            mInfoWindowShown = false;
            mOwner.onInfoWindowShown(this, false);
        }
    }

    public void remove() {
        if (!mRemoved) {
            hideInfoWindow();
            mRemoved = true;
            mOwner.onMarkerRemoved(this);
        }
    }

    @Override
    public String toString() {
        return "Marker{" + mId + ", " + mTitle + ", " + mPosition + "}";
    }
}
