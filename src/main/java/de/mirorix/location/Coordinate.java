/*
 * Holds a WGS84 latitude/longitude pair and, at construction, converts it to UTM: a zone number, a
 * latitude-band letter, and easting and northing in metres. The constructor wraps the longitude
 * into [-180, 180), picks the zone (including the Norway and Svalbard exceptions), then runs a
 * series-based Transverse Mercator projection around the zone's central meridian. All UTM values
 * are computed once and stored, and the two getters only format them. The stored longitude is the
 * raw input, so the readable WGS84 text shows the unwrapped value.
 */
package de.mirorix.location;

import android.content.Context;

import de.mirorix.alpregio.Limes.R;

import java.util.Locale;

public class Coordinate {
    private double mLongitude;
    private double mLatitude;
    private String mUtmZoneLetter;
    private int mUtmZoneNumber;
    private double mEasting;
    private double mNorthing;

    public Coordinate(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        // Wraps any longitude into [-180, 180); for example, 190 gives 370 - floor(370/360)*360 -
        // 180 = -170, and 180 itself becomes -180.
        double actualLongitude = mLongitude + 180 - (Math.floor((mLongitude + 180) / 360 ) * 360) - 180;
        // The zone must be set before calculateNorthingAndEasting runs, because that method reads
        // mUtmZoneNumber to find the central meridian.
        mUtmZoneNumber = getUtmZoneNumber(latitude, actualLongitude);
        mUtmZoneLetter = getUtmLetterDesignator(latitude);
        calculateNorthingAndEasting(latitude, actualLongitude);
    }

    public static boolean isValidLatitude(double latitude) {
        return latitude >= -90 && latitude <= 90;
    }

    public static boolean isValidLongitude(double longitude) {
        return longitude >= -180 && longitude <= 180;
    }

    public String getReadableWgs84String(Context context) {
        String longitudeHemisphere;
        String latitudeHemisphere;

        // Local variables for clean formating in the following lines
        int westCode = R.string.Himmelsrichtung_Westen_Kurzform;
        // Resource ids of the short compass-direction labels; which label is chosen depends on the
        // sign of each value, and zero counts as north or east.
        int eastCode = R.string.Himmelsrichtung_Osten_Kurzform;
        int southCode = R.string.Himmelsrichtung_Sueden_Kurzform;
        int northCode = R.string.Himmelsrichtung_Norden_Kurzform;

        if (mLongitude < 0) {
            longitudeHemisphere = context.getString(westCode);
        } else {
            longitudeHemisphere = context.getString(eastCode);
        }

        if (mLatitude < 0) {
            latitudeHemisphere = context.getString(southCode);
        } else {
            latitudeHemisphere = context.getString(northCode);
        }

        // Locale.US fixes a dot as the decimal separator. Values are shown as absolute numbers
        // with four decimals followed by the hemisphere label, for example a latitude of -33.86
        // becomes "33.8600" followed by the south label.
        return String.format(Locale.US, "%.4f %s, %.4f %s",
                Math.abs(mLatitude), latitudeHemisphere,
                Math.abs(mLongitude), longitudeHemisphere);
    }

    /**
     * Rounds easting and northing to whole metres using the default locale, giving a string shaped
     * like "32U 512346 5402311".
     */
    public String getReadableUtmString() {
        return String.format(Locale.getDefault(), "%d%s %.0f %.0f", mUtmZoneNumber, mUtmZoneLetter,
                mEasting, mNorthing);
    }

    private static int getUtmZoneNumber(double latitude, double longitude) {
        // Six-degree zones counted from -180; for example, a longitude of 11.5 gives
        // floor(191.5/6) + 1 = 32.
        int zoneNumber = (int) Math.floor((longitude + 180) / 6) + 1;

        // Special zone for Norway
        if (latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0 && longitude < 12.0) {
            // Latitudes 56 to 64 with longitudes 3 to 12 are all forced into zone 32, overriding
            // the 31 the formula would give for longitudes 3 to 6.
            zoneNumber = 32;
        }

        // Special zones for Svalbard
        if (latitude >= 72.0 && latitude < 84.0) {
            // Between latitudes 72 and 84 only the odd zones 31, 33, 35 and 37 are used, each
            // covering a wider longitude range; longitudes outside 0 to 42 keep the computed zone.
            if (longitude >= 0 && longitude < 9) {
                zoneNumber = 31;
            } else if (longitude >= 9 && longitude < 21) {
                zoneNumber = 33;
            } else if (longitude >= 21 && longitude < 33) {
                zoneNumber = 35;
            } else if (longitude >= 33 && longitude < 42) {
                zoneNumber = 37;
            }
        }

        return zoneNumber;
    }

    private static String getUtmLetterDesignator(double latitude) {
        char letterDesignator;
        if ((84 >= latitude) && (latitude >= 72)) {
            letterDesignator = 'X';
        } else if ((72 > latitude) && (latitude >= 64)) {
            letterDesignator = 'W';
        } else if ((64 > latitude) && (latitude >= 56)) {
            letterDesignator = 'V';
        } else if ((56 > latitude) && (latitude >= 48)) {
            letterDesignator = 'U';
        } else if ((48 > latitude) && (latitude >= 40)) {
            letterDesignator = 'T';
        } else if ((40 > latitude) && (latitude >= 32)) {
            letterDesignator = 'S';
        } else if ((32 > latitude) && (latitude >= 24)) {
            letterDesignator = 'R';
        } else if ((24 > latitude) && (latitude >= 16)) {
            letterDesignator = 'Q';
        } else if ((16 > latitude) && (latitude >= 8)) {
            letterDesignator = 'P';
        } else if (( 8 > latitude) && (latitude >= 0)) {
            letterDesignator = 'N';
        } else if (( 0 > latitude) && (latitude >= -8)) {
            letterDesignator = 'M';
        } else if ((-8 > latitude) && (latitude >= -16)) {
            letterDesignator = 'L';
        } else if ((-16 > latitude) && (latitude >= -24)) {
            letterDesignator = 'K';
        } else if ((-24 > latitude) && (latitude >= -32)) {
            letterDesignator = 'J';
        } else if ((-32 > latitude) && (latitude >= -40)) {
            letterDesignator = 'H';
        } else if ((-40 > latitude) && (latitude >= -48)) {
            letterDesignator = 'G';
        } else if ((-48 > latitude) && (latitude >= -56)) {
            letterDesignator = 'F';
        } else if ((-56 > latitude) && (latitude >= -64)) {
            letterDesignator = 'E';
        } else if ((-64 > latitude) && (latitude >= -72)) {
            letterDesignator = 'D';
        } else if ((-72 > latitude) && (latitude >= -80)) {
            letterDesignator = 'C';
        } else {
            letterDesignator = 'Z';
        }

        return String.format("%c", letterDesignator);
    }

    /**
     * Writes mEasting and mNorthing in metres; latitude and longitude are in degrees, and the
     * longitude must already be wrapped.
     */
    private void calculateNorthingAndEasting(double latitude, double longitude) {
        // constants for the WGS84 ellipsoid
        double a = 6378137.0; // equatorial radius
        double eSq = 0.00669438; // eccentricity squared
        double e1Sq = 0.006739496752268451; // eccentricity-squared prime
        double k0 = 0.9996;

        double pi = Math.PI;
        double latitudeRad = latitude * (pi / 180.0);
        double longitudeRad = longitude * (pi / 180.0);
        int longZone = mUtmZoneNumber;
        // Central meridian of the zone in radians; for example, zone 32 gives (31*6 - 180 + 3) = 9
        // degrees.
        double longOriginRad = ((longZone - 1)*6 - 180 + 3) * (pi/180);

        // N
        double n = a / Math.sqrt(1 - eSq * Math.sin(latitudeRad) * Math.sin(latitudeRad));

        double t = Math.tan(latitudeRad) * Math.tan(latitudeRad);
        double c = e1Sq * Math.cos(latitudeRad) * Math.cos(latitudeRad);
        // A is the longitude offset from the central meridian, scaled by cos(latitude); the series
        // below are powers of this small value.
        double A = Math.cos(latitudeRad) * (longitudeRad - longOriginRad);

        // meridional arc length
        double m = a * (0.9983242984503243 * latitudeRad
                - 0.002514607064228144 * Math.sin(2.0 * latitudeRad)
                + 2.639046602129982e-06 * Math.sin(4.0 * latitudeRad)
                - 3.418046101696858e-09 * Math.sin(6.0 * latitudeRad));

        // Scaled by k0 and shifted by a false easting of 500000 m, so a point on the central
        // meridian, where A = 0, gets an easting of exactly 500000.
        mEasting = k0 * n * ((1 - t + c) * A * A * A / 6.0 + A
                + (5 - 18 * t + t * t + 72 * c - 58 * e1Sq) * A * A * A * A * A / 120.0) + 500000.0;

        mNorthing = k0 * (Math.tan(latitudeRad) * n * (A * A / 2.0
                + (5 - t + 9 * c + 4 * c * c) * A * A * A * A / 24.0
                + (61 - 58 * t + t * t + 600 * c - 330 * e1Sq) * A * A * A * A * A * A / 720.0) + m);

        // Southern-hemisphere northings are shifted by 10,000,000 m so they stay positive; the
        // equator itself, with a latitude of 0, is not shifted.
        if (latitude < 0) {
            mNorthing = mNorthing + 10000000.0;
        }
    }
}
