package de.mirorix.maps;

import de.mirorix.application.Setting;
import de.mirorix.objects.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the layers suited to the categories of a list: the winter map when the categories ask
 * for winter overlays (e.g. ski resorts), else the summer map, together with the overlays the
 * categories name.
 */
public class MapLayerSelectorCategory extends MapLayerSelector {

    private final List<MapLayerType> mCategoryLayers;

    public MapLayerSelectorCategory(List<Category> categories) {
        mCategoryLayers = new ArrayList<MapLayerType>();
        if (categories != null) {
            for (Category category : categories) {
                if (category != null) {
                    for (MapLayerType type : parseLayerNames(category.getMapOverlays())) {
                        if (!mCategoryLayers.contains(type)) {
                            mCategoryLayers.add(type);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected MapLayerType selectBaseLayer(MapLayerContainer container) {
        // A base layer named by the categories wins.
        for (MapLayerType type : mCategoryLayers) {
            if (container.isBaseLayerAvailable(type)) {
                return type;
            }
        }
        MapLayerType userLayer = Setting.map().getSelectedMapLayer();
        if (mCategoryLayers.isEmpty()) {
            // nothing to go by: keep what the user chose
            return userLayer != null && container.isBaseLayerAvailable(userLayer) ? userLayer : null;
        }
        boolean winter = containsWinterLayer(mCategoryLayers);
        if (userLayer != null && container.isBaseLayerAvailable(userLayer)
                && (userLayer.isGoogleLayer() || userLayer.isWinterLayer() == winter)) {
            return userLayer;
        }
        return container.getDefaultBaseLayer(winter);
    }

    @Override
    protected boolean isSubLayerSelected(MapLayerContainer container, MapLayerType baseLayer,
            MapLayerType subLayer) {
        return mCategoryLayers.contains(subLayer) || super.isSubLayerSelected(container, baseLayer, subLayer);
    }
}
