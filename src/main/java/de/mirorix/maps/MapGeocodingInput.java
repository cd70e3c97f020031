package de.mirorix.maps;

import de.mirorix.objects.RoutingAddress;

/**
 * A waypoint to geocode for the A-to-B map, with its letter ("A" or "B").
 */
public class MapGeocodingInput {

    private final RoutingAddress mAddress;
    private final String mLetter;

    public MapGeocodingInput(RoutingAddress address, String letter) {
        mAddress = address;
        mLetter = letter;
    }

    public RoutingAddress getAddress() {
        return mAddress;
    }

    public String getLetter() {
        return mLetter;
    }
}
