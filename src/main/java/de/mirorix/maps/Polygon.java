package de.mirorix.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A closed area given by its corner points, with a point-in-polygon test.
 */
public class Polygon {

    private final double[] mLatitudes;
    private final double[] mLongitudes;

    /**
     * @param latLngPairs latitude and longitude of each corner, one after the other
     */
    public Polygon(double... latLngPairs) {
        int count = latLngPairs.length / 2;
        mLatitudes = new double[count];
        mLongitudes = new double[count];
        for (int i = 0; i < count; i++) {
            mLatitudes[i] = latLngPairs[2 * i];
            mLongitudes[i] = latLngPairs[2 * i + 1];
        }
    }

    public int getPointCount() {
        return mLatitudes.length;
    }

    public LatLng getPoint(int index) {
        return new LatLng(mLatitudes[index], mLongitudes[index]);
    }

    /**
     * Ray casting along the latitude of the point: inside when an odd number of edges is crossed.
     */
    public boolean contains(LatLng point) {
        if (point == null) {
            return false;
        }
        boolean inside = false;
        int count = mLatitudes.length;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            boolean crosses = (mLatitudes[i] > point.latitude) != (mLatitudes[j] > point.latitude);
            if (crosses) {
                double lngAtLat = (mLongitudes[j] - mLongitudes[i]) * (point.latitude - mLatitudes[i])
                        / (mLatitudes[j] - mLatitudes[i]) + mLongitudes[i];
                if (point.longitude < lngAtLat) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }
}
