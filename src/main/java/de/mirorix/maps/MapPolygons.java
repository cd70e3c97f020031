package de.mirorix.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Coarse coverage areas of the map providers, used to choose the copyright logo. The inner area
 * is where the provider's own data is shown; the outer area is where it is mixed with
 * OpenStreetMap data. Outside both only OpenStreetMap data is shown.
 */
public class MapPolygons {

    /**
     * Switzerland (and Liechtenstein), the area of the swisstopo maps.
     */
    private static final Polygon[] SWISSTOPO_INNER = new Polygon[] { new Polygon(
            47.80, 8.60,
            47.70, 9.50,
            47.55, 9.60,
            47.27, 9.60,
            46.95, 10.45,
            46.60, 10.45,
            46.23, 10.13,
            45.82, 9.02,
            46.05, 8.45,
            45.92, 7.85,
            46.15, 6.85,
            46.15, 6.10,
            46.40, 6.05,
            46.95, 6.45,
            47.45, 7.05,
            47.55, 7.60,
            47.60, 8.20) };

    /**
     * The Alps around Switzerland that the swisstopo maps still cover at the edges.
     */
    private static final Polygon[] SWISSTOPO_OUTER = new Polygon[] { new Polygon(
            48.30, 5.30,
            48.30, 11.20,
            45.30, 11.20,
            45.30, 5.30) };

    /**
     * Germany, Austria, Switzerland and South Tyrol, the area of the outdooractive maps.
     */
    private static final Polygon[] OUTDOORACTIVE_INNER = new Polygon[] { new Polygon(
            54.90, 8.50,
            54.50, 14.00,
            53.90, 14.30,
            51.00, 15.00,
            50.30, 12.20,
            48.80, 13.80,
            48.90, 15.00,
            48.60, 16.90,
            47.70, 17.10,
            46.80, 16.10,
            46.50, 14.50,
            46.60, 12.30,
            46.20, 11.50,
            45.80, 9.00,
            46.10, 6.10,
            47.50, 6.90,
            49.00, 8.10,
            49.20, 6.40,
            50.80, 6.00,
            51.80, 5.90,
            53.60, 7.00) };

    /**
     * Europe, where the outdooractive maps are mixed with OpenStreetMap data.
     */
    private static final Polygon[] OUTDOORACTIVE_OUTER = new Polygon[] { new Polygon(
            71.00, -11.00,
            71.00, 32.00,
            35.00, 32.00,
            35.00, -11.00) };

    private MapPolygons() {
    }

    public static Polygon[] getInnerPolygons(MapLayerType type) {
        return type == MapLayerType.SWISSTOPO ? SWISSTOPO_INNER : OUTDOORACTIVE_INNER;
    }

    public static Polygon[] getOuterPolygons(MapLayerType type) {
        return type == MapLayerType.SWISSTOPO ? SWISSTOPO_OUTER : OUTDOORACTIVE_OUTER;
    }

    /**
     * True when one of the polygons holds the position; false for a null position.
     */
    public static boolean contains(Polygon[] polygons, LatLng position) {
        if (polygons == null || position == null) {
            return false;
        }
        for (Polygon polygon : polygons) {
            if (polygon.contains(position)) {
                return true;
            }
        }
        return false;
    }
}
