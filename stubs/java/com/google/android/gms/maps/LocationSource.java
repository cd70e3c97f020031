/*
 * Stand-in for the Google Maps renderer (com.google.android.gms.maps), written from the app's
 * calls. It keeps what the app sets and draws no map.
 */
package com.google.android.gms.maps;

import android.location.Location;

/**
 * A source of the "my location" position shown on the map.
 */
public interface LocationSource {

    /**
     * Receives the positions of a location source.
     */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
