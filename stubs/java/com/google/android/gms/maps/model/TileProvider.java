/*
 * Stand-in for the Google Maps renderer (com.google.android.gms.maps), written from the app's
 * calls. It keeps what the app sets and draws no map.
 */
package com.google.android.gms.maps.model;

/**
 * Supplies the images of a tile overlay.
 */
public interface TileProvider {

    /**
     * Returned when no tile exists for the place asked for.
     */
    Tile NO_TILE = new Tile(-1, -1, null);

    /**
     * The tile at x, y and zoom; NO_TILE when there is none, null when it cannot be had now.
     */
    Tile getTile(int x, int y, int zoom);
}
