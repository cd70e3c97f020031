package de.mirorix.tileproviders;

import com.google.android.gms.maps.model.TileOverlay;

/**
 * A tile overlay that is on the map; remove() takes it off again.
 */
public class Overlay {

    private final TileOverlay mTileOverlay;
    private final LayerTileProvider mTileProvider;

    public Overlay(TileOverlay tileOverlay, LayerTileProvider tileProvider) {
        mTileOverlay = tileOverlay;
        mTileProvider = tileProvider;
    }

    public TileOverlay getTileOverlay() {
        return mTileOverlay;
    }

    public void remove() {
        if (mTileOverlay != null) {
            mTileOverlay.remove();
        }
        if (mTileProvider != null) {
            mTileProvider.release();
        }
    }
}
