/*
 * Static converters that copy only latitude and longitude from one position type into a new object
 * of another type; no other field of the source is carried over.
 */
package de.mirorix.utils;

import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import de.mirorix.objects.RoutingAddress;

import java.util.Locale;

/**
 * Conversions between the position types (Address, Location, LatLng, RoutingAddress).
 */
public class Convert {

    public static LatLng toLatLng(Address address) {
        return new LatLng(address.getLatitude(), address.getLongitude());
    }

    public static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static Location toLocation(Address address) {
        // Only the coordinates are set on the new Location; time, accuracy and altitude keep their
        // defaults.
        Location location = new Location("");
        location.setLatitude(address.getLatitude());
        location.setLongitude(address.getLongitude());
        return location;
    }

    public static Location toLocation(LatLng latLng) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    public static RoutingAddress toRoutingAddress(Location location) {
        // The address uses the device's default locale, and only its latitude and longitude are
        // filled in.
        RoutingAddress address = new RoutingAddress(Locale.getDefault());
        address.setLatitude(location.getLatitude());
        address.setLongitude(location.getLongitude());
        return address;
    }
}
