package de.mirorix.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.objects.RoutingAddress;

/**
 * A geocoded waypoint of the A-to-B map together with its marker.
 */
public class MapGeocodingResult {

    private final RoutingAddress mAddress;
    private final MarkerOptions mMarkerOptions;

    public MapGeocodingResult(RoutingAddress address, MarkerOptions markerOptions) {
        mAddress = address;
        mMarkerOptions = markerOptions;
    }

    public RoutingAddress getAddress() {
        return mAddress;
    }

    public MarkerOptions getMarkerOptions() {
        return mMarkerOptions;
    }

    /**
     * The name of a named place (e.g. a POI used as waypoint), else the address in one line, else
     * the coordinates.
     */
    public String getReadableAddressName() {
        if (mAddress == null) {
            return "";
        }
        String featureName = mAddress.getFeatureName();
        if (featureName != null && featureName.trim().length() > 0 && mAddress.getMaxAddressLineIndex() < 0
                && mAddress.getThoroughfare() == null && mAddress.getLocality() == null) {
            return featureName;
        }
        return DnDListAdapter.convertAddressToString(mAddress);
    }
}
