package de.mirorix.maps;

import com.google.android.gms.maps.GoogleMap;

import de.mirorix.alpregio.Limes.R;

import java.util.Locale;

/**
 * Every map layer the app knows: the Google base maps, the tile base maps and the tile overlays.
 * Tile layers carry their URL pattern, a String.format pattern taking (server 0-3, zoom, x, y).
 * The constant names are stored in the preferences (UserMapSetting) and in the tile database, so
 * they must not change.
 */
public enum MapLayerType {

    // Google base maps
    GOOGLE_STANDARD(R.string.Google_Maps, 0, R.drawable.karte_gmap_standard, 0,
            GoogleMap.MAP_TYPE_NORMAL, null, 2, 21, false, false),
    GOOGLE_SATELLITE(R.string.Google_Satellit, 0, R.drawable.karte_gmap_satellite, 0,
            GoogleMap.MAP_TYPE_HYBRID, null, 2, 21, false, false),
    GOOGLE_TERRAIN(R.string.Google_Gelaende, 0, R.drawable.karte_gmap_terrain, 0,
            GoogleMap.MAP_TYPE_TERRAIN, null, 2, 15, false, false),

    // tile base maps
    OA_SUMMER(R.string.outdooractive_Sommer, 0, R.drawable.karte_oa_sommer,
            R.drawable.img_logo_outdooractive, GoogleMap.MAP_TYPE_NONE, "summer", 8, 17, false, false),
    OA_WINTER(R.string.outdooractive_Winter, 0, R.drawable.karte_oa_winter,
            R.drawable.img_logo_outdooractive, GoogleMap.MAP_TYPE_NONE, "winter", 8, 17, true, false),
    OSM_SUMMER(R.string.OpenStreetMap_Sommer, 0, R.drawable.karte_osm_sommer,
            R.drawable.img_logo_openstreetmap, GoogleMap.MAP_TYPE_NONE, "osm_summer", 3, 18, false, true),
    OSM_WINTER(R.string.OpenStreetMap_Winter, 0, R.drawable.karte_osm_winter,
            R.drawable.img_logo_openstreetmap, GoogleMap.MAP_TYPE_NONE, "osm_winter", 3, 17, true, true),
    SWISSTOPO(R.string.SwissTopo, 0, R.drawable.karte_swisstopo,
            R.drawable.img_logo_swisstopo, GoogleMap.MAP_TYPE_NONE, "swisstopo", 8, 18, false, false),

    // tile overlays
    OSM(R.string.OpenStreetMap, R.string.Zusaetzliche_OpenStreetMap_Ebene, R.drawable.karte_osm_sommer,
            R.drawable.img_logo_openstreetmap, GoogleMap.MAP_TYPE_NONE, "osm", 3, 18, false, true),
    TOPO(R.string.outdooractive_Topokarte, R.string.Zusaetzliche_Topo_Ebene, R.drawable.karte_topokarte,
            R.drawable.img_logo_outdooractive, GoogleMap.MAP_TYPE_NONE, "topo", 8, 16, false, false),
    CYCLE_WAYS(R.string.Radfahren, R.string.Zusaetzliche_Radwege_Ebene, R.drawable.karte_radwege,
            0, GoogleMap.MAP_TYPE_NONE, "cycleways", 8, 17, false, false),
    MTB(R.string.Mountainbike, R.string.Zusaetzliche_MTB_Ebene, R.drawable.karte_mtb,
            0, GoogleMap.MAP_TYPE_NONE, "mtb", 8, 17, false, false),
    HORSEBACK_RIDING(R.string.Reiten, R.string.Zusaetzliche_Reitwege_Ebene, R.drawable.karte_reitwege,
            0, GoogleMap.MAP_TYPE_NONE, "riding", 8, 17, false, false),
    HIKING_WAYS(R.string.Wanderwege, R.string.Zusaetzliche_Wanderwege_Ebene, R.drawable.karte_wanderwege,
            0, GoogleMap.MAP_TYPE_NONE, "hiking", 8, 17, false, false),
    GRADIENT_SUMMER(R.string.Hangneigung___30_, R.string.Zusaetzliche_Hangneigungsebene,
            R.drawable.karte_hangneigung_sommer, 0, GoogleMap.MAP_TYPE_NONE, "slope_summer", 10, 16, false, false),
    GRADIENT_WINTER(R.string.Hangneigung___30_, R.string.Zusaetzliche_Hangneigungsebene,
            R.drawable.karte_hangneigung_winter, 0, GoogleMap.MAP_TYPE_NONE, "slope_winter", 10, 16, true, false),
    SKIRESORTS(R.string.Wintersport, R.string.Zusaetzliche_Ebene_mit_Liften_und_Pisten,
            R.drawable.karte_skigebiete, 0, GoogleMap.MAP_TYPE_NONE, "skiresorts", 8, 17, true, false),
    SKIRESORTS_OSM(R.string.Wintersport_OSM, R.string.Zusaetzliche_Ebene_mit_Liften_und_Pisten,
            R.drawable.karte_skigebiete, 0, GoogleMap.MAP_TYPE_NONE, "osm_skiresorts", 8, 17, true, true),
    FREERIDE(R.string.Freeride, R.string.Zusaetzliche_Freeride_Ebene, R.drawable.karte_osm_winter,
            0, GoogleMap.MAP_TYPE_NONE, "freeride", 8, 17, true, true),
    PARC_BOUNDARIES(R.string.Parkgrenzen, R.string.Zusaetzliche_Parkgrenzen_Ebene,
            R.drawable.karte_parcboundaries, 0, GoogleMap.MAP_TYPE_NONE, "parcboundaries", 6, 17, false, false),
    LIMES_HISTORIC(R.string.Historische_Karte, R.string.Zusaetzliche_Ebene_mit_historischem_Relief,
            R.drawable.karte_limes_historisch, 0, GoogleMap.MAP_TYPE_NONE, "limes_relief", 8, 17, false, false),
    LIMES_BUILDINGS(R.string.Historische_Gebaeude, R.string.Zusaetzliche_Ebene_mit_historischen_Gebaeuden,
            R.drawable.karte_limes_gebaeude, 0, GoogleMap.MAP_TYPE_NONE, "limes_buildings", 12, 17, false, false);

    /**
     * The tile servers t0 to t3; the server is chosen by (x + y) % 4.
     */
    private static final String TILE_URL_PATTERN = "http://t%%d.tiles.tours.example/%s/%%d/%%d/%%d.png";

    private final int mNameResId;
    private final int mDescriptionResId;
    private final int mPreviewResId;
    private final int mLogoResId;
    private final int mGoogleMapType;
    private final String mTilePath;
    private final Range mZoomRange;
    private final boolean mWinter;
    private final boolean mOSMContent;

    MapLayerType(int nameResId, int descriptionResId, int previewResId, int logoResId, int googleMapType,
            String tilePath, int minZoom, int maxZoom, boolean winter, boolean osmContent) {
        mNameResId = nameResId;
        mDescriptionResId = descriptionResId;
        mPreviewResId = previewResId;
        mLogoResId = logoResId;
        mGoogleMapType = googleMapType;
        mTilePath = tilePath;
        mZoomRange = new Range(minZoom, maxZoom);
        mWinter = winter;
        mOSMContent = osmContent;
    }

    /**
     * The name shown in the layer selection.
     */
    public int getNameResId() {
        return mNameResId;
    }

    /**
     * The explanation shown below an overlay in the layer selection, or 0.
     */
    public int getDescriptionResId() {
        return mDescriptionResId;
    }

    /**
     * The preview picture shown in the layer selection.
     */
    public int getPreviewResId() {
        return mPreviewResId;
    }

    /**
     * The copyright logo shown on the map, or 0 when the map draws its own (Google).
     */
    public int getLogoResId() {
        return mLogoResId;
    }

    /**
     * True for the Google base maps, which the map renders itself.
     */
    public boolean isGoogleLayer() {
        return mTilePath == null;
    }

    /**
     * The GoogleMap map type to set: MAP_TYPE_NONE for tile layers.
     */
    public int getGoogleMapType() {
        return mGoogleMapType;
    }

    /**
     * The URL pattern of the tiles, taking (server 0-3, zoom, x, y), or null for Google layers.
     */
    public String getBaseUrlDownload() {
        return mTilePath == null ? null : String.format(Locale.US, TILE_URL_PATTERN, mTilePath);
    }

    /**
     * The URL of one tile, or null for Google layers.
     */
    public String getTileUrl(int x, int y, int zoom) {
        String pattern = getBaseUrlDownload();
        return pattern == null ? null : String.format(Locale.US, pattern, (x + y) % 4, zoom, x, y);
    }

    /**
     * The zoom levels for which the layer has tiles.
     */
    public Range getZoomRange() {
        return mZoomRange;
    }

    public boolean isWinterLayer() {
        return mWinter;
    }

    /**
     * True when the layer's tiles are drawn from OpenStreetMap data.
     */
    public boolean containsOSMContent() {
        return mOSMContent;
    }
}
