package de.mirorix.maps;

import de.mirorix.application.Setting;

/**
 * Selects the layers the user chose last (Setting.map()), or the seasonal default.
 */
public class MapLayerSelectorUser extends MapLayerSelector {

    public MapLayerSelectorUser() {
    }

    @Override
    protected MapLayerType selectBaseLayer(MapLayerContainer container) {
        MapLayerType stored = Setting.map().getSelectedMapLayer();
        if (stored != null && container.isBaseLayerAvailable(stored)) {
            return stored;
        }
        return container.getDefaultBaseLayer();
    }
}
