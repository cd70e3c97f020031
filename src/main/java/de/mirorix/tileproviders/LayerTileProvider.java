/*
 * Supplies Google Maps tiles for one layer type. Zoom levels outside the layer's range get
 * NO_TILE. For other zoom levels the shared offline tile database is asked first, and only if it
 * has no tile and the app is not in offline mode is the tile fetched over HTTP. The provider
 * attaches to the shared database connection under its own name on the first lookup and detaches
 * in release. getSavedTile and release share the mAttached flag under the instance lock.
 */
package de.mirorix.tileproviders;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import de.mirorix.application.AppProperties;
import de.mirorix.maps.MapLayerType;
import de.mirorix.saveoffline.TileDatabaseConnection;
import de.mirorix.saveoffline.TileSQLite;
import de.mirorix.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Supplies the tiles of one layer type: a tile saved for offline use is taken from the tile
 * database; otherwise it is loaded from the layer's tile server, unless the app is offline.
 */
public class LayerTileProvider implements TileProvider {

    /**
     * The size reported for every tile, whatever its bytes hold.
     */
    private static final int TILE_SIZE = 256;

    private final MapLayerType mLayerType;
    /**
     * Class name plus the identity hash in hex, such as "...LayerTileProvider@1a2b3c", so each
     * provider attaches and detaches under its own key.
     */
    private final String mCallerName;
    /**
     * True from the first database lookup until release.
     */
    private boolean mAttached = false;

    public LayerTileProvider(MapLayerType layerType) {
        mLayerType = layerType;
        mCallerName = LayerTileProvider.class.getName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Checked first, so zoom levels the layer does not cover cause no database or network
        // access.
        if (!mLayerType.getZoomRange().contains(zoom)) {
            return NO_TILE;
        }
        byte[] data = getSavedTile(x, y, zoom);
        // In offline mode only saved tiles are shown, and a missing one becomes NO_TILE.
        if (data == null && !AppProperties.getOfflineSettings().isInOfflineMode()) {
            data = downloadTile(x, y, zoom);
        }
        return data != null ? new Tile(TILE_SIZE, TILE_SIZE, data) : NO_TILE;
    }

    /**
     * Lets go of the tile database.
     */
    public synchronized void release() {
        // The guard means a second release does nothing. A later getTile attaches again.
        if (mAttached) {
            mAttached = false;
            TileDatabaseConnection.instance().detach(mCallerName);
        }
    }

    private synchronized byte[] getSavedTile(int x, int y, int zoom) {
        // Attaching happens on the first lookup rather than in the constructor, so a provider that
        // is never asked for tiles never holds the connection.
        if (!mAttached) {
            mAttached = true;
            TileDatabaseConnection.instance().attach(mCallerName);
        }
        SQLiteDatabase database = TileDatabaseConnection.instance().getDatabase();
        // Without a database there is no saved tile, and getTile may go on to the download.
        if (database == null) {
            return null;
        }
        return new TileSQLite(database).getTile(x, y, zoom, mLayerType);
    }

    private byte[] downloadTile(int x, int y, int zoom) {
        String url = mLayerType.getTileUrl(x, y, zoom);
        // A layer that gives no URL for these coordinates yields no downloaded tile.
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any response other than 200 counts as no tile.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            // An empty body counts as no tile, the same as a failed request.
            return out.size() > 0 ? out.toByteArray() : null;
        } catch (IOException e) {
            // I/O failures are logged with the URL and treated as a missing tile. The finally
            // block disconnects in every case.
            Log.e(getClass(), "tile " + url + " could not be loaded: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
