package de.mirorix.saveoffline;

import de.mirorix.maps.MapLayerType;

/**
 * One map tile to download: its layer, zoom and x/y index in the usual 256 px tile grid. Two
 * TileInfos are equal when they name the same tile; the failure count is not part of that.
 */
public class TileInfo {

    public final int x;
    public final int y;
    public final int zoom;
    public final MapLayerType mapLayerType;

    private int mFailedDownloadCount;

    public TileInfo(int x, int y, int zoom, MapLayerType mapLayerType) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.mapLayerType = mapLayerType;
        mFailedDownloadCount = 0;
    }

    public int getFailedDownloadCount() {
        return mFailedDownloadCount;
    }

    public void downloadFailed() {
        mFailedDownloadCount++;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TileInfo)) {
            return false;
        }
        TileInfo other = (TileInfo) o;
        return x == other.x && y == other.y && zoom == other.zoom && mapLayerType == other.mapLayerType;
    }

    @Override
    public int hashCode() {
        int result = x;
        result = 31 * result + y;
        result = 31 * result + zoom;
        result = 31 * result + (mapLayerType != null ? mapLayerType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return (mapLayerType != null ? mapLayerType.name() : "null") + "/" + zoom + "/" + x + "/" + y
                + (mFailedDownloadCount > 0 ? " (failed " + mFailedDownloadCount + "x)" : "");
    }
}
