/*
 * Sorts tours or points of interest by straight-line distance from the last known location, which
 * is read once when the comparator is created. Entries without coordinates are placed after
 * entries that have them. Each compare call overwrites the two scratch Location fields, so
 * concurrent calls on one instance would interfere with each other.
 */
package de.mirorix.comparators;

import android.location.Location;

import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiDistanceComparator implements Comparator<TourOrPoi> {
    /**
     * If this is null at construction, compare returns 0 for every pair, so a stable sort leaves
     * the input order unchanged.
     */
    private Location currentLocation = null;

    private double latitude1;
    private double longitude1;
    private double latitude2;
    private double longitude2;
    private Location tmp1;
    private Location tmp2;

    public TourOrPoiDistanceComparator() {
        currentLocation = LocationManagement.instance().getLastKnownLocation();
        tmp1 = new Location("Temporary1");
        tmp2 = new Location("Temporary2");
    }

    @Override
    public int compare(final TourOrPoi object1, final TourOrPoi object2) {
        int result = 0;

        if (currentLocation != null) {
            latitude1 = object1.getLatitude();
            longitude1 = object1.getLongitude();
            latitude2 = object2.getLatitude();
            longitude2 = object2.getLongitude();

            // A coordinate counts as missing when latitude or longitude is exactly 0; when both
            // entries are missing one, result stays 0.
            if ((latitude1 != 0 && longitude1 != 0)
                    || (latitude2 != 0 && longitude2 != 0)) {
                if (latitude1 != 0 && longitude1 != 0) {
                    if (latitude2 != 0 && longitude2 != 0) {
                        tmp1.setLatitude(latitude1);
                        tmp1.setLongitude(longitude1);
                        tmp2.setLatitude(latitude2);
                        tmp2.setLongitude(longitude2);

                        // distanceTo yields metres as a float, and boxing it lets Float.compareTo
                        // order the two distances.
                        Float distance1 = currentLocation.distanceTo(tmp1);
                        Float distance2 = currentLocation.distanceTo(tmp2);
                        result = distance1.compareTo(distance2);
                    } else {
                        // Only object1 has coordinates, so it sorts first: (48.1, 11.5) against
                        // (0, 11.5) gives -1.
                        result = -1;
                    }
                } else {
                    result = +1;
                }
            }
        }

        return result;
    }
}
