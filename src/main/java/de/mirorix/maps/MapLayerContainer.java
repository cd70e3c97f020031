package de.mirorix.maps;

import de.mirorix.application.AppProperties;
import de.mirorix.application.IMapLayerSettings;
import de.mirorix.application.IOfflineSettings;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton holding the map layers this app offers (from the map layer settings) and the selected
 * base layer with its overlays. The selection is made by a {@link MapLayerSelector} and survives
 * activity restarts.
 */
public class MapLayerContainer {

    private static MapLayerContainer sInstance;

    /**
     * The offered base layers, in the order they are listed, each with the overlays allowed on it.
     */
    private final Map<MapLayerType, List<MapLayerType>> mLayers;
    private MainMapLayer mSelectedLayer;

    public static synchronized MapLayerContainer instance() {
        if (sInstance == null) {
            sInstance = new MapLayerContainer();
        }
        return sInstance;
    }

    private MapLayerContainer() {
        mLayers = new LinkedHashMap<MapLayerType, List<MapLayerType>>();
        IMapLayerSettings settings = AppProperties.getMapSettings();
        boolean limes = settings.enableLimesMaps();

        if (settings.enableOutdoorActiveSummer()) {
            List<MapLayerType> subLayers = new ArrayList<MapLayerType>();
            addIf(subLayers, settings.enableOutdoorActiveSummer_OSM(), MapLayerType.OSM);
            addIf(subLayers, settings.enableOutdoorActiveSummer_Topo(), MapLayerType.TOPO);
            addIf(subLayers, settings.enableOutdoorActiveSummer_SwissTopo(), MapLayerType.SWISSTOPO);
            addIf(subLayers, settings.enableOutdoorActiveSummer_HikingWays(), MapLayerType.HIKING_WAYS);
            addIf(subLayers, settings.enableOutdoorActiveSummer_CycleWays(), MapLayerType.CYCLE_WAYS);
            addIf(subLayers, settings.enableOutdoorActiveSummer_MTB(), MapLayerType.MTB);
            addIf(subLayers, settings.enableOutdoorActiveSummer_HorsebackRiding(), MapLayerType.HORSEBACK_RIDING);
            addIf(subLayers, settings.enableOutdoorActiveSummer_Gradient30Degrees(), MapLayerType.GRADIENT_SUMMER);
            addIf(subLayers, limes, MapLayerType.LIMES_HISTORIC);
            addIf(subLayers, limes, MapLayerType.LIMES_BUILDINGS);
            mLayers.put(MapLayerType.OA_SUMMER, subLayers);
        }
        if (settings.activateWinterMap()) {
            List<MapLayerType> subLayers = new ArrayList<MapLayerType>();
            addIf(subLayers, settings.enableOutdoorActiveWinter_OSM(), MapLayerType.OSM);
            addIf(subLayers, settings.enableOutdoorActiveWinter_Skiresorts(), MapLayerType.SKIRESORTS);
            addIf(subLayers, settings.enableOutdoorActiveWinter_Gradient30Degrees(), MapLayerType.GRADIENT_WINTER);
            mLayers.put(MapLayerType.OA_WINTER, subLayers);
        }
        if (settings.enableOSMSummer()) {
            List<MapLayerType> subLayers = new ArrayList<MapLayerType>();
            addIf(subLayers, settings.enableOSMSummer_CycleWays(), MapLayerType.CYCLE_WAYS);
            addIf(subLayers, settings.enableOSMSummer_ParcBoundaries(), MapLayerType.PARC_BOUNDARIES);
            addIf(subLayers, limes, MapLayerType.LIMES_HISTORIC);
            addIf(subLayers, limes, MapLayerType.LIMES_BUILDINGS);
            mLayers.put(MapLayerType.OSM_SUMMER, subLayers);
        }
        if (settings.enableOSMWinter()) {
            List<MapLayerType> subLayers = new ArrayList<MapLayerType>();
            addIf(subLayers, settings.enableOSMWinter_Skiresorts(), MapLayerType.SKIRESORTS_OSM);
            addIf(subLayers, settings.enableOSMWinter_Freeride(), MapLayerType.FREERIDE);
            mLayers.put(MapLayerType.OSM_WINTER, subLayers);
        }
        if (settings.enableSwissTopo()) {
            List<MapLayerType> subLayers = new ArrayList<MapLayerType>();
            addIf(subLayers, settings.enableSwissTopo_OSM(), MapLayerType.OSM);
            addIf(subLayers, settings.enableSwissTopo_ParcBoundaries(), MapLayerType.PARC_BOUNDARIES);
            mLayers.put(MapLayerType.SWISSTOPO, subLayers);
        }
        // The Google maps are always offered; the Limes overlays go on them too.
        for (MapLayerType google : new MapLayerType[] { MapLayerType.GOOGLE_STANDARD, MapLayerType.GOOGLE_SATELLITE,
                MapLayerType.GOOGLE_TERRAIN }) {
            List<MapLayerType> subLayers = new ArrayList<MapLayerType>();
            addIf(subLayers, limes, MapLayerType.LIMES_HISTORIC);
            addIf(subLayers, limes, MapLayerType.LIMES_BUILDINGS);
            mLayers.put(google, subLayers);
        }
    }

    private static void addIf(List<MapLayerType> list, boolean condition, MapLayerType type) {
        if (condition) {
            list.add(type);
        }
    }

    /**
     * Lets the selector choose the base layer and overlays. A selector without an opinion keeps
     * the current base layer (or the default one).
     */
    public synchronized void applyMapLayerSelector(MapLayerSelector selector) {
        MapLayerType baseLayer = selector.selectBaseLayer(this);
        if (baseLayer == null || !isBaseLayerAvailable(baseLayer)) {
            baseLayer = mSelectedLayer != null ? mSelectedLayer.getLayerType() : getDefaultBaseLayer();
        }
        List<MapLayerType> subLayers = new ArrayList<MapLayerType>();
        for (MapLayerType subLayer : getSubLayers(baseLayer)) {
            if (selector.isSubLayerSelected(this, baseLayer, subLayer)) {
                subLayers.add(subLayer);
            }
        }
        mSelectedLayer = new MainMapLayer(baseLayer, subLayers);
        Log.d(getClass(), "selected " + mSelectedLayer + " by " + selector.getClass().getSimpleName());
    }

    /**
     * The selected layer; the user's choice until a selector was applied.
     */
    public synchronized MainMapLayer getSelectedLayer() {
        if (mSelectedLayer == null) {
            applyMapLayerSelector(new MapLayerSelectorUser());
        }
        return mSelectedLayer;
    }

    /**
     * The offered base layers, in list order.
     */
    public List<MapLayerType> getBaseLayers() {
        return Collections.unmodifiableList(new ArrayList<MapLayerType>(mLayers.keySet()));
    }

    /**
     * The overlays offered on a base layer; empty for a layer that is not offered.
     */
    public List<MapLayerType> getSubLayers(MapLayerType baseLayer) {
        List<MapLayerType> subLayers = mLayers.get(baseLayer);
        return subLayers != null ? Collections.unmodifiableList(subLayers) : Collections.<MapLayerType> emptyList();
    }

    public boolean isBaseLayerAvailable(MapLayerType type) {
        return type != null && mLayers.containsKey(type);
    }

    /**
     * The first offered base layer of the current season.
     */
    public MapLayerType getDefaultBaseLayer() {
        return getDefaultBaseLayer(!AppProperties.isSummer());
    }

    /**
     * The first offered base layer of the season asked for, else the first one offered.
     */
    public MapLayerType getDefaultBaseLayer(boolean winter) {
        for (MapLayerType type : mLayers.keySet()) {
            if (!type.isGoogleLayer() && type.isWinterLayer() == winter) {
                return type;
            }
        }
        for (MapLayerType type : mLayers.keySet()) {
            if (!type.isWinterLayer()) {
                return type;
            }
        }
        return mLayers.keySet().iterator().next();
    }

    /**
     * Whether an overlay is shown on a base layer as long as the user did not choose: the
     * OpenStreetMap fill-in and the Limes overlays are, the others are not.
     */
    public boolean getDefaultSubLayerState(MapLayerType baseLayer, MapLayerType subLayer) {
        return subLayer == MapLayerType.OSM || subLayer == MapLayerType.LIMES_HISTORIC
                || subLayer == MapLayerType.LIMES_BUILDINGS;
    }

    /**
     * True when the tiles of the selected base layer may be saved for offline use: not the Google
     * maps, and swisstopo only when the offline settings allow it.
     */
    public boolean selectedLayerIsSaveable() {
        return isSaveable(getSelectedLayer().getLayerType());
    }

    private boolean isSaveable(MapLayerType type) {
        if (type.isGoogleLayer()) {
            return false;
        }
        return type != MapLayerType.SWISSTOPO || AppProperties.getOfflineSettings().swissTopoSavingEnabled();
    }

    /**
     * The tile layers to save for offline use: the selected base layer and its saveable overlays.
     * In the swisstopo dual download mode, saving swisstopo also saves the outdooractive summer
     * map, and the other way round.
     */
    public List<MapLayer> getLayersForMapSaving() {
        MainMapLayer selected = getSelectedLayer();
        IOfflineSettings offlineSettings = AppProperties.getOfflineSettings();
        List<MapLayer> layers = new ArrayList<MapLayer>();
        if (isSaveable(selected.getLayerType())) {
            layers.add(new MapLayer(selected.getLayerType(), selected.getZoomRange()));
        }
        for (MapLayer subLayer : selected.getSubLayers()) {
            if (isSaveable(subLayer.getLayerType())) {
                layers.add(subLayer);
            }
        }
        if (offlineSettings.swissTopoSavingEnabled() && offlineSettings.swissTopoDualDownloadMode()) {
            boolean hasSwissTopo = containsType(layers, MapLayerType.SWISSTOPO);
            boolean hasSummer = containsType(layers, MapLayerType.OA_SUMMER);
            if (hasSwissTopo && !hasSummer && isBaseLayerAvailable(MapLayerType.OA_SUMMER)) {
                layers.add(new MapLayer(MapLayerType.OA_SUMMER));
            } else if (hasSummer && !hasSwissTopo && isBaseLayerAvailable(MapLayerType.SWISSTOPO)) {
                layers.add(new MapLayer(MapLayerType.SWISSTOPO));
            }
        }
        return layers;
    }

    private static boolean containsType(List<MapLayer> layers, MapLayerType type) {
        for (MapLayer layer : layers) {
            if (layer.getLayerType() == type) {
                return true;
            }
        }
        return false;
    }
}
