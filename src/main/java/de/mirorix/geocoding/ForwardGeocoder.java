package de.mirorix.geocoding;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;

import de.mirorix.api.OAApiV2;
import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds addresses for a text through the API host's geocoding. As a region geocoder it also finds
 * the regions of the app's region tree whose names contain the text; such an address lies in the
 * middle of the region and carries the region id in its extras ("regionId"). Blocks, so call it off the UI thread.
 */
public class ForwardGeocoder {

    public static final String EXTRA_REGION_ID = "regionId";

    private static final int MAX_RESULTS = 10;

    private final Context mContext;
    private boolean mRegionGeocoder = false;

    public ForwardGeocoder(Activity activity) {
        mContext = activity.getApplicationContext() != null ? activity.getApplicationContext() : activity;
    }

    /**
     * Makes {@link #find(String)} also search the region tree.
     */
    public void activateRegionGeocoder() {
        mRegionGeocoder = true;
    }

    /**
     * The addresses for the text, regions first; an empty list when nothing is found. Never null.
     */
    public List<Address> find(String text) {
        List<Address> result = new ArrayList<Address>();
        if (text == null || text.trim().length() == 0) {
            return result;
        }
        String query = text.trim();

        if (mRegionGeocoder) {
            List<Region> regions = OAApiV2.instance(mContext).getRegionTree(mContext);
            if (regions != null) {
                findRegions(regions, query.toLowerCase(Locale.getDefault()), result);
            }
        }

        result.addAll(GeocodingWebClient.search(query, MAX_RESULTS));
        return result;
    }

    private void findRegions(List<Region> regions, String query, List<Address> result) {
        for (Region region : regions) {
            if (region == null) {
                continue;
            }
            String name = region.getName();
            if (name != null && name.toLowerCase(Locale.getDefault()).contains(query)) {
                Address address = toAddress(region);
                if (address != null) {
                    result.add(address);
                }
            }
            if (region.getRegion() != null) {
                findRegions(region.getRegion(), query, result);
            }
        }
    }

    /**
     * An address in the middle of the region's bounding box ("minLon,minLat,maxLon,maxLat"), or
     * null without a readable box.
     */
    private static Address toAddress(Region region) {
        String bbox = region.getBbox();
        if (bbox == null) {
            return null;
        }
        String[] parts = bbox.split(",");
        if (parts.length != 4) {
            return null;
        }
        try {
            double minLon = Double.parseDouble(parts[0].trim());
            double minLat = Double.parseDouble(parts[1].trim());
            double maxLon = Double.parseDouble(parts[2].trim());
            double maxLat = Double.parseDouble(parts[3].trim());
            Address address = new Address(Locale.getDefault());
            address.setLatitude((minLat + maxLat) / 2);
            address.setLongitude((minLon + maxLon) / 2);
            address.setFeatureName(region.getName());
            address.setAddressLine(0, region.getName());
            Bundle extras = new Bundle();
            extras.putString(EXTRA_REGION_ID, region.getId());
            address.setExtras(extras);
            return address;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
