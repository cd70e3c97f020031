package de.mirorix.maps;

import de.mirorix.application.Setting;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Strategy that picks the base layer and its overlays for the {@link MapLayerContainer}.
 */
public abstract class MapLayerSelector {

    /**
     * The base layer to select, or null when this selector has no opinion (the container then
     * keeps its current layer, or takes its default).
     */
    protected abstract MapLayerType selectBaseLayer(MapLayerContainer container);

    /**
     * Whether an overlay allowed on the base layer is shown. By default this is the user's stored
     * choice, or the container's default when the user never chose.
     */
    protected boolean isSubLayerSelected(MapLayerContainer container, MapLayerType baseLayer,
            MapLayerType subLayer) {
        return Setting.map().getSubLayerState(baseLayer, subLayer,
                container.getDefaultSubLayerState(baseLayer, subLayer));
    }

    /**
     * The layer types named in a free text (layer names or the words summer, winter, swisstopo,
     * osm, ski, slope, ...), e.g. the map overlays of a category or a QR code parameter. The value
     * may be a String, a collection or an array; anything else is read through toString().
     */
    protected static List<MapLayerType> parseLayerNames(Object value) {
        List<MapLayerType> result = new ArrayList<MapLayerType>();
        if (value == null) {
            return result;
        }
        List<String> tokens = new ArrayList<String>();
        collectTokens(value, tokens);
        for (String token : tokens) {
            MapLayerType type = parseLayerName(token);
            if (type != null && !result.contains(type)) {
                result.add(type);
            }
        }
        return result;
    }

    private static void collectTokens(Object value, List<String> tokens) {
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                collectTokens(element, tokens);
            }
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                collectTokens(Array.get(value, i), tokens);
            }
        } else if (value != null) {
            for (String token : value.toString().split("[,;|\\s\\[\\]\"{}:]+")) {
                if (token.length() > 0) {
                    tokens.add(token);
                }
            }
        }
    }

    /**
     * One layer name: a MapLayerType constant name (any case) or one of the short words.
     */
    protected static MapLayerType parseLayerName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.US).replace('-', '_');
        try {
            return MapLayerType.valueOf(key);
        } catch (IllegalArgumentException e) {
            // not a constant name, try the short words
        }
        if (key.equals("SUMMER") || key.equals("SOMMER")) {
            return MapLayerType.OA_SUMMER;
        } else if (key.equals("WINTER")) {
            return MapLayerType.OA_WINTER;
        } else if (key.equals("OSMSUMMER")) {
            return MapLayerType.OSM_SUMMER;
        } else if (key.equals("OSMWINTER")) {
            return MapLayerType.OSM_WINTER;
        } else if (key.startsWith("SWISSTOPO")) {
            return MapLayerType.SWISSTOPO;
        } else if (key.equals("OPENSTREETMAP")) {
            return MapLayerType.OSM;
        } else if (key.startsWith("SKI") || key.equals("PISTES") || key.equals("LIFTS")) {
            return MapLayerType.SKIRESORTS;
        } else if (key.startsWith("SLOPE") || key.startsWith("GRADIENT")) {
            return MapLayerType.GRADIENT_SUMMER;
        } else if (key.startsWith("HIK") || key.equals("WANDERWEGE")) {
            return MapLayerType.HIKING_WAYS;
        } else if (key.startsWith("CYCL") || key.startsWith("BIKE") || key.equals("RADWEGE")) {
            return MapLayerType.CYCLE_WAYS;
        } else if (key.startsWith("MTB") || key.startsWith("MOUNTAINBIKE")) {
            return MapLayerType.MTB;
        } else if (key.startsWith("RIDING") || key.startsWith("HORSE") || key.equals("REITWEGE")) {
            return MapLayerType.HORSEBACK_RIDING;
        } else if (key.startsWith("FREERIDE")) {
            return MapLayerType.FREERIDE;
        } else if (key.startsWith("PARC") || key.startsWith("PARK")) {
            return MapLayerType.PARC_BOUNDARIES;
        } else if (key.equals("TOPO") || key.equals("TOPOKARTE")) {
            return MapLayerType.TOPO;
        } else if (key.equals("LIMES") || key.startsWith("HISTORIC")) {
            return MapLayerType.LIMES_HISTORIC;
        } else if (key.startsWith("BUILDING") || key.equals("GEBAEUDE")) {
            return MapLayerType.LIMES_BUILDINGS;
        } else if (key.equals("SATELLITE")) {
            return MapLayerType.GOOGLE_SATELLITE;
        } else if (key.equals("TERRAIN")) {
            return MapLayerType.GOOGLE_TERRAIN;
        } else if (key.equals("GOOGLE")) {
            return MapLayerType.GOOGLE_STANDARD;
        }
        return null;
    }

    /**
     * True when one of the types belongs to the winter maps.
     */
    protected static boolean containsWinterLayer(List<MapLayerType> types) {
        for (MapLayerType type : types) {
            if (type.isWinterLayer()) {
                return true;
            }
        }
        return false;
    }
}
