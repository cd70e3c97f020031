/*
 * Chooses the layers for one tour or point: the constructor reads its overlay names, season and
 * position once, and selectBaseLayer then tries, in order, a base layer the object names, the
 * user's stored layer if it fits the season, swisstopo for summer objects inside its inner
 * polygons, and the seasonal default. Overlays the object names are shown besides the user's
 * stored overlay choices.
 */
package de.mirorix.maps;

import com.google.android.gms.maps.model.LatLng;

import de.mirorix.application.Setting;
import de.mirorix.objects.DetailedTourOrPoi;

import java.util.List;

/**
 * Selects the layers suited to one object: the winter map for winter activities, swisstopo for
 * objects in Switzerland when that map is offered, and the overlays the object's category names.
 */
public class MapLayerSelectorTourOrPoi extends MapLayerSelector {

    private final List<MapLayerType> mObjectLayers;
    private final boolean mWinter;
    private final LatLng mPosition;

    public MapLayerSelectorTourOrPoi(DetailedTourOrPoi tourOrPoi) {
        mObjectLayers = parseLayerNames(tourOrPoi != null ? tourOrPoi.getMapOverlays() : null);
        mWinter = tourOrPoi != null && (tourOrPoi.isWinterActivity() || containsWinterLayer(mObjectLayers));
        // Coordinates of exactly 0,0 count as no position, leaving mPosition null.
        mPosition = tourOrPoi != null && (tourOrPoi.getLatitude() != 0.0 || tourOrPoi.getLongitude() != 0.0)
                ? new LatLng(tourOrPoi.getLatitude(), tourOrPoi.getLongitude()) : null;
    }

    @Override
    protected MapLayerType selectBaseLayer(MapLayerContainer container) {
        for (MapLayerType type : mObjectLayers) {
            if (container.isBaseLayerAvailable(type)) {
                return type;
            }
        }
        MapLayerType userLayer = Setting.map().getSelectedMapLayer();
        // Google layers suit both seasons, while a tile layer is kept only when its winter flag
        // matches, so OA_SUMMER is passed over for a winter object.
        if (userLayer != null && container.isBaseLayerAvailable(userLayer)
                && (userLayer.isGoogleLayer() || userLayer.isWinterLayer() == mWinter)) {
            return userLayer;
        }
        if (!mWinter && container.isBaseLayerAvailable(MapLayerType.SWISSTOPO)
                && MapPolygons.contains(MapPolygons.getInnerPolygons(MapLayerType.SWISSTOPO), mPosition)) {
            return MapLayerType.SWISSTOPO;
        }
        return container.getDefaultBaseLayer(mWinter);
    }

    @Override
    protected boolean isSubLayerSelected(MapLayerContainer container, MapLayerType baseLayer,
            MapLayerType subLayer) {
        return mObjectLayers.contains(subLayer) || super.isSubLayerSelected(container, baseLayer, subLayer);
    }
}
