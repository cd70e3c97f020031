/*
 * Stand-in for the Google Maps renderer (com.google.android.gms.maps), written from the app's
 * calls. It keeps what the app sets and draws no map.
 */
package com.google.android.gms.maps.model;

/**
 * A tile overlay on the map. The stand-in asks its provider for no tile.
 */
public final class TileOverlay {

    /**
     * The map side of a tile overlay.
     */
    public interface Owner {
        void onTileOverlayRemoved(TileOverlay overlay);
    }

    private final Owner mOwner;
    private final TileProvider mTileProvider;
    private float mZIndex;
    private boolean mRemoved;

    /**
     * Made by the map from the options passed to its addTileOverlay.
     */
    public TileOverlay(Owner owner, TileOverlayOptions options) {
        mOwner = owner;
        mTileProvider = options.getTileProvider();
        mZIndex = options.getZIndex();
    }

    public void remove() {
        if (!mRemoved) {
            mRemoved = true;
            mOwner.onTileOverlayRemoved(this);
        }
    }
}
