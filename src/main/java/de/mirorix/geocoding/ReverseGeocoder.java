package de.mirorix.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import java.util.List;

/**
 * Finds the address of a position through the API host's geocoding. Blocks, so call it off the UI
 * thread.
 */
public class ReverseGeocoder {

    public ReverseGeocoder(Context context) {
    }

    /**
     * The address at the location, or null when none is found.
     */
    public Address resolve(Location location) {
        if (location == null) {
            return null;
        }
        List<Address> addresses = GeocodingWebClient.reverse(location.getLatitude(), location.getLongitude(), 1);
        return addresses.isEmpty() ? null : addresses.get(0);
    }
}
