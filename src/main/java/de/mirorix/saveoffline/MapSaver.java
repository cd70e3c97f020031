package de.mirorix.saveoffline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.utils.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Saves the map tiles of an area into the tile database. addArea collects the tiles of every
 * layer and zoom level over a bounding box; saveTiles downloads the missing ones and blocks until
 * done or cancelled. The object attaches to TileDatabaseConnection on creation and detaches in
 * closeDatabaseConnection.
 */
public class MapSaver {

    /**
     * Estimated size of one tile image, the same figure SaveMapTilesTask shows as progress.
     */
    public static final long BYTES_PER_TILE = 18000L;
    /**
     * Tiles above this zoom are not saved: each further level multiplies the count by four.
     */
    public static final int MAX_SAVING_ZOOM = 16;

    private Context mContext;
    private Set<TileInfo> mTiles;
    private SQLiteDatabase mDatabase;
    private boolean mAttached;
    /**
     * Each saver attaches under its own name, so one closing does not close the database for
     * another that still loads.
     */
    private final String mCallerName;

    public MapSaver(Context context) {
        mContext = context;
        mTiles = new LinkedHashSet<TileInfo>();
        mCallerName = MapSaver.class.getName() + "@" + Integer.toHexString(System.identityHashCode(this));
        TileDatabaseConnection.instance().attach(mCallerName);
        mAttached = true;
        mDatabase = TileDatabaseConnection.instance().getDatabase();
    }

    public boolean hasDatabase() {
        return mDatabase != null && mDatabase.isOpen();
    }

    /**
     * Adds all tiles of the given layers that cover the box, from each layer's smallest zoom up to
     * its largest (at most MAX_SAVING_ZOOM).
     */
    public void addArea(List<MapLayer> mapLayers, double north, double west, double east, double south) {
        if (mapLayers == null) {
            return;
        }
        for (MapLayer layer : mapLayers) {
            if (layer == null || layer.getLayerType() == null) {
                continue;
            }
            int minZoom = 0;
            int maxZoom = MAX_SAVING_ZOOM;
            if (layer.getZoomRange() != null) {
                minZoom = Math.max(0, layer.getZoomRange().getMinimum());
                maxZoom = Math.min(MAX_SAVING_ZOOM, layer.getZoomRange().getMaximum());
            }
            addTiles(layer.getLayerType(), minZoom, maxZoom, north, west, east, south);
        }
        Log.d(getClass(), mTiles.size() + " tiles in the area");
    }

    /**
     * Adds the tiles of one layer for the zoom levels minZoom to maxZoom.
     */
    public void addTiles(MapLayerType layerType, int minZoom, int maxZoom, double north, double west, double east,
            double south) {
        double n = Math.max(north, south);
        double s = Math.min(north, south);
        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
            int xMin = lonToTileX(west, zoom);
            int xMax = lonToTileX(east, zoom);
            int yMin = latToTileY(n, zoom);
            int yMax = latToTileY(s, zoom);
            for (int x = xMin; x <= xMax; x++) {
                for (int y = yMin; y <= yMax; y++) {
                    mTiles.add(new TileInfo(x, y, zoom, layerType));
                }
            }
        }
    }

    public int getTileCount() {
        return mTiles.size();
    }

    public long getBytesToLoad() {
        return mTiles.size() * BYTES_PER_TILE;
    }

    /**
     * True when the external storage has room for the estimated bytes.
     */
    public boolean canSaveTiles() {
        return SdcardHelper.instance().bytesAvailable(TileDatabaseConnection.instance().getDatabaseFile()) > getBytesToLoad();
    }

    /**
     * Downloads the collected tiles into the database. Blocks until all are handled or the
     * listener cancels.
     */
    public void saveTiles(BlockingTileLoader.BlockingTileLoaderListener listener) {
        if (!hasDatabase() || mTiles.isEmpty()) {
            return;
        }
        BlockingTileLoaderThreaded loader = new BlockingTileLoaderThreaded(mContext, mDatabase, mTiles, listener);
        loader.startLoading();
    }

    public void closeDatabaseConnection() {
        if (mAttached) {
            mAttached = false;
            mDatabase = null;
            TileDatabaseConnection.instance().detach(mCallerName);
        }
    }

    /**
     * Tile column of a longitude in the 2^zoom wide tile grid (Web Mercator).
     */
    public static int lonToTileX(double longitude, int zoom) {
        int count = 1 << zoom;
        int x = (int) Math.floor((longitude + 180.0) / 360.0 * count);
        return Math.max(0, Math.min(count - 1, x));
    }

    /**
     * Tile row of a latitude in the 2^zoom high tile grid (Web Mercator), row 0 in the north.
     */
    public static int latToTileY(double latitude, int zoom) {
        int count = 1 << zoom;
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double latRad = Math.toRadians(lat);
        int y = (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * count);
        return Math.max(0, Math.min(count - 1, y));
    }
}
