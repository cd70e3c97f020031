package de.mirorix.saveoffline;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import de.mirorix.maps.MapLayerType;
import de.mirorix.utils.Log;

/**
 * SQL access to the table of saved map tiles: tiles(layer, zoom, x, y, data), one row per tile,
 * keyed by (layer, zoom, x, y). The layer is stored as the MapLayerType name. All values go in as
 * parameters.
 */
public class TileSQLite {

    public static final String TABLE_TILES = "tiles";
    public static final String COLUMN_LAYER = "layer";
    public static final String COLUMN_ZOOM = "zoom";
    public static final String COLUMN_X = "x";
    public static final String COLUMN_Y = "y";
    public static final String COLUMN_DATA = "data";

    private static final String WHERE_TILE = COLUMN_LAYER + " = ? AND " + COLUMN_ZOOM + " = ? AND " + COLUMN_X
            + " = ? AND " + COLUMN_Y + " = ?";

    private SQLiteDatabase mDatabase;

    public TileSQLite(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Creates the tile table if it is missing. Existing tiles are kept.
     */
    public static void createTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TILES + " ("
                + COLUMN_LAYER + " TEXT NOT NULL, "
                + COLUMN_ZOOM + " INTEGER NOT NULL, "
                + COLUMN_X + " INTEGER NOT NULL, "
                + COLUMN_Y + " INTEGER NOT NULL, "
                + COLUMN_DATA + " BLOB, "
                + "PRIMARY KEY (" + COLUMN_LAYER + ", " + COLUMN_ZOOM + ", " + COLUMN_X + ", " + COLUMN_Y + "))");
    }

    public boolean hasTile(TileInfo tile) {
        return hasTile(tile.x, tile.y, tile.zoom, tile.mapLayerType);
    }

    public boolean hasTile(int x, int y, int zoom, MapLayerType layerType) {
        try {
            return DatabaseUtils.queryNumEntries(mDatabase, TABLE_TILES, WHERE_TILE, tileArgs(x, y, zoom, layerType)) > 0;
        } catch (SQLiteException e) {
            Log.e(getClass(), "hasTile failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Stores or replaces one tile.
     *
     * @return the row id, or -1 on an error
     */
    public long storeTile(int x, int y, int zoom, MapLayerType layerType, byte[] data) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LAYER, layerType.name());
        values.put(COLUMN_ZOOM, zoom);
        values.put(COLUMN_X, x);
        values.put(COLUMN_Y, y);
        values.put(COLUMN_DATA, data);
        try {
            return mDatabase.insertWithOnConflict(TABLE_TILES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException e) {
            Log.e(getClass(), "storeTile failed: " + e.getMessage());
            return -1;
        }
    }

    /**
     * The stored image of a tile, or null when it is not saved.
     */
    public byte[] getTile(int x, int y, int zoom, MapLayerType layerType) {
        byte[] result = null;
        Cursor cursor = null;
        try {
            cursor = mDatabase.query(TABLE_TILES, new String[] { COLUMN_DATA }, WHERE_TILE,
                    tileArgs(x, y, zoom, layerType), null, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getBlob(0);
            }
        } catch (SQLiteException e) {
            Log.e(getClass(), "getTile failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The number of bytes of all saved tile images.
     */
    public long getStoredBytes() {
        long result = 0;
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery("SELECT SUM(LENGTH(" + COLUMN_DATA + ")) FROM " + TABLE_TILES, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                result = cursor.getLong(0);
            }
        } catch (SQLiteException e) {
            Log.e(getClass(), "getStoredBytes failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static String[] tileArgs(int x, int y, int zoom, MapLayerType layerType) {
        return new String[] { layerType.name(), Integer.toString(zoom), Integer.toString(x), Integer.toString(y) };
    }
}
