package de.mirorix.tileproviders;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import de.mirorix.maps.MapAccess;
import de.mirorix.maps.MapLayerType;

/**
 * Describes a tile overlay of one layer type at a z-index, and puts it on a map.
 */
public class OverlayOptions {

    private final MapLayerType mLayerType;
    private final float mZIndex;

    public OverlayOptions(MapLayerType layerType, float zIndex) {
        mLayerType = layerType;
        mZIndex = zIndex;
    }

    public MapLayerType getLayerType() {
        return mLayerType;
    }

    public float getZIndex() {
        return mZIndex;
    }

    /**
     * Adds the overlay to the map. Its tiles come from the saved tiles first, then from the web.
     */
    public Overlay createOverlay(MapAccess map) {
        LayerTileProvider provider = new LayerTileProvider(mLayerType);
        TileOverlay tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider).zIndex(mZIndex));
        return new Overlay(tileOverlay, provider);
    }
}
