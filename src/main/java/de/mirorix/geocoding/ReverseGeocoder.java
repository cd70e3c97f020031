package de.mirorix.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds the address of a position: with the device geocoder, else through the API host. Blocks,
 * so call it off the UI thread.
 */
public class ReverseGeocoder {

    private final Context mContext;

    public ReverseGeocoder(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The address at the location, or null when none is found.
     */
    public Address resolve(Location location) {
        if (location == null) {
            return null;
        }
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(mContext, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                Log.d(getClass(), "device geocoder failed: " + e.getMessage());
            } catch (RuntimeException e) {
                Log.d(getClass(), "device geocoder failed: " + e);
            }
        }
        List<Address> addresses = GeocodingWebClient.reverse(location.getLatitude(), location.getLongitude(), 1);
        return addresses.isEmpty() ? null : addresses.get(0);
    }
}
