package de.mirorix.maps;

import de.mirorix.tileproviders.OverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The selected base layer together with its selected overlay layers. Overlays with OpenStreetMap
 * content are drawn below the base layer and fill in where it has no tiles; all others are drawn
 * above it.
 */
public class MainMapLayer extends MapLayer {

    private static final float Z_INDEX_UNDERLAY = 0f;
    private static final float Z_INDEX_BASE = 1f;
    private static final float Z_INDEX_OVERLAY = 2f;

    private final List<MapLayer> mSubLayers;

    public MainMapLayer(MapLayerType layerType, List<MapLayerType> selectedSubLayers) {
        super(layerType);
        mSubLayers = new ArrayList<MapLayer>();
        if (selectedSubLayers != null) {
            for (MapLayerType subLayer : selectedSubLayers) {
                if (subLayer != null && subLayer != layerType) {
                    mSubLayers.add(new MapLayer(subLayer));
                }
            }
        }
    }

    /**
     * The selected overlay layers, bottom first.
     */
    public List<MapLayer> getSubLayers() {
        return Collections.unmodifiableList(mSubLayers);
    }

    public boolean hasSubLayer(MapLayerType type) {
        for (MapLayer subLayer : mSubLayers) {
            if (subLayer.getLayerType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * The zoom levels of the base layer together with the OpenStreetMap layers that fill in below
     * it, e.g. 3..17 for a base layer of 8..17 with OpenStreetMap (3..18) below.
     */
    public Range getZoomRangeLayered() {
        Range range = getZoomRange();
        if (getLayerType().isGoogleLayer()) {
            return range;
        }
        for (MapLayer subLayer : mSubLayers) {
            if (isUnderlay(subLayer.getLayerType())) {
                Range subRange = subLayer.getZoomRange();
                range = new Range(Math.min(range.getMinimum(), subRange.getMinimum()), range.getMaximum());
            }
        }
        return range;
    }

    /**
     * The tile overlays to put on the map: first the base layer (null for a Google base map, which
     * the map draws itself), then one per overlay layer.
     */
    public List<OverlayOptions> getOverlays() {
        List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
        MapLayerType base = getLayerType();
        overlays.add(base.isGoogleLayer() ? null : new OverlayOptions(base, Z_INDEX_BASE));
        float zIndex = Z_INDEX_OVERLAY;
        for (MapLayer subLayer : mSubLayers) {
            MapLayerType type = subLayer.getLayerType();
            if (type.isGoogleLayer()) {
                overlays.add(null);
            } else if (isUnderlay(type) && !base.isGoogleLayer()) {
                overlays.add(new OverlayOptions(type, Z_INDEX_UNDERLAY));
            } else {
                overlays.add(new OverlayOptions(type, zIndex));
                zIndex += 1f;
            }
        }
        return overlays;
    }

    /**
     * True when the base layer or one of the overlays shows OpenStreetMap data.
     */
    public boolean containsOSMContent() {
        if (getLayerType().containsOSMContent()) {
            return true;
        }
        for (MapLayer subLayer : mSubLayers) {
            if (subLayer.getLayerType().containsOSMContent()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUnderlay(MapLayerType type) {
        return type == MapLayerType.OSM;
    }

    @Override
    public String toString() {
        return "MainMapLayer " + getLayerType().name() + " " + mSubLayers;
    }
}
