/*
 * Stores map preferences in the offline settings store: offline mode, extra map content, the
 * chosen map layer and per-layer sub-layer toggles. The selected layer is saved by its enum name
 * and mapped back with valueOf. The sub-layer keys are built from both enum names and share the
 * store with the fixed keys.
 */
package de.mirorix.application;

import android.content.Context;

import de.mirorix.framework.UserSetting;
import de.mirorix.maps.MapLayerType;

public class UserMapSetting extends UserSetting {

    private static final String KEY_OFFLINE_MODE_ENABLED = "offline_mode_enabled";
    private static final String KEY_SELECTED_MAP_LAYER = "selected_map_layer";
    private static final String KEY_SHOW_ADDITIONAL_MAP_CONTENT = "show_additional_map_content";

    public UserMapSetting(Context context) {
        super(context, Setting.PREFERENCES_SETTING_KEY);
    }

    public boolean offlineModeEnabled() {
        // Off unless it has been enabled before.
        return getBoolean(KEY_OFFLINE_MODE_ENABLED, false);
    }

    public void setOfflineModeEnabled(boolean offlineModeEnabled) {
        setBoolean(KEY_OFFLINE_MODE_ENABLED, offlineModeEnabled);
    }

    public boolean showAdditionalMapContent() {
        // On unless it has been turned off before.
        return getBoolean(KEY_SHOW_ADDITIONAL_MAP_CONTENT, true);
    }

    public void setShowAdditionalMapContent(boolean showAdditionalMapContent) {
        setBoolean(KEY_SHOW_ADDITIONAL_MAP_CONTENT, showAdditionalMapContent);
    }

    public void setSelectedMapLayer(MapLayerType type) {
        String typeName = null;
        // A null type is passed on as a null string.
        if(type != null) typeName = type.name();
        setString(KEY_SELECTED_MAP_LAYER, typeName);
    }

    /**
     * Returns null when nothing is stored or when the stored name matches no current constant. In
     * that case the exception is printed rather than thrown.
     */
    public MapLayerType getSelectedMapLayer() {
        String typeName = getString(KEY_SELECTED_MAP_LAYER, null);
        MapLayerType selectedType = null;
        if(typeName != null) {
            try {
                selectedType = MapLayerType.valueOf(typeName);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return selectedType;
    }

    public void setSubLayerState(MapLayerType layerType, MapLayerType subLayerType, boolean selected) {
        // The key is the two enum names joined by an underscore, so layer A with sub-layer B gives
        // "A_B". The getter must build the same key.
        String key = layerType.name() + "_" + subLayerType.name();
        setBoolean(key, selected);
    }

    public boolean getSubLayerState(MapLayerType layerType, MapLayerType subLayerType, boolean defaultValue) {
        String key = layerType.name() + "_" + subLayerType.name();
        return getBoolean(key, defaultValue);
    }
}
