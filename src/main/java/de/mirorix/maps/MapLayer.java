package de.mirorix.maps;

/**
 * One map layer: its type and the zoom levels it is used for. This is what offline saving turns
 * into tiles.
 */
public class MapLayer {

    private final MapLayerType mLayerType;
    private final Range mZoomRange;

    public MapLayer(MapLayerType layerType) {
        this(layerType, layerType.getZoomRange());
    }

    public MapLayer(MapLayerType layerType, Range zoomRange) {
        mLayerType = layerType;
        mZoomRange = zoomRange;
    }

    public MapLayerType getLayerType() {
        return mLayerType;
    }

    /**
     * The zoom levels of this layer alone.
     */
    public Range getZoomRange() {
        return mZoomRange;
    }

    public boolean isWinterLayer() {
        return mLayerType.isWinterLayer();
    }

    @Override
    public String toString() {
        return mLayerType.name() + " " + mZoomRange;
    }
}
