/*
 * Turns coordinates into degree-minute-second text with a localized hemisphere letter, joins
 * latitude and longitude with a comma, and can append the altitude rounded to metres. Every public
 * helper ends in the private single-coordinate formatter. That formatter works on the absolute
 * value, so the sign survives only as the N/S or E/W string.
 */
package de.mirorix.location;

import android.location.Location;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.GPXWaypoint;

public class LocationFormat {

	public static String getLatitudeDegreesString(double latitude) {
		String result = getCoordinateDegreesString(latitude);
		// Zero counts as north here and as east in the longitude variant.
		String direction = MyApplication.getStringValue(
				latitude >= 0 ? R.string.Himmelsrichtung_Norden_Kurzform : R.string.Himmelsrichtung_Sueden_Kurzform);
		result = result.concat(" ").concat(direction);
		return result;
	}

	public static String getLongitudeDegreesString(double longitude) {
		String result = getCoordinateDegreesString(longitude);
		String direction = MyApplication.getStringValue(
				longitude >= 0 ? R.string.Himmelsrichtung_Osten_Kurzform : R.string.Himmelsrichtung_Westen_Kurzform);
		result = result.concat(" ").concat(direction);
		return result;
	}

	public static String getCoordinateDegreesString(GPXWaypoint location) {
		return getCoordinateDegreesString(location.getLatitude(), location.getLongitude());
	}

	public static String getCoordinateDegreesString(double latitude, double longitude) {
		// Result should be like 47° 51' 2" N, 13° 26' 21" W
		return LocationFormat.getLatitudeDegreesString(latitude) + ", " + LocationFormat.getLongitudeDegreesString(longitude);
	}

	public static String getCoordinateDegreesWithAltitudeString(Location location) {
		// result should be like '47° 51' 2" N, 13° 26' 21" W (131 m)'
		String result = getCoordinateDegreesString(location.getLatitude(), location.getLongitude());
		if (location.hasAltitude()) {
			// Altitude is rounded to whole metres, so 130.6 prints as "131 m".
			long altitude = Math.round(location.getAltitude());
			result = result.concat(" (" + Long.toString(altitude) + " m)");
		}
		return result;
	}

	private static String getCoordinateDegreesString(double coordinate) {
		String result;
		// The sign is dropped here because callers add the direction letter.
		coordinate = Math.abs(coordinate);
		// Rounding to whole seconds before splitting lets carries propagate: 47.99999 gives 172800
		// s, which prints as 48° 0' 0" rather than 47° 59' 60".
		long totalSeconds = Math.round(coordinate * 3600);
		// Integer division on the long truncates before widening to double, so every part is
		// already whole and Math.round only converts it back. For 13.44: 48384 s gives 13°, the
		// remainder 1584 gives 26', and 48384 % 60 gives 24".
		double degree = totalSeconds / 3600;
		result = Long.toString(Math.round(degree)).concat("° ");
		double minutes = (totalSeconds % 3600) / 60;
		result = result.concat(Long.toString(Math.round(minutes)).concat("' "));
		double seconds = totalSeconds % 60;
		result = result.concat(Long.toString(Math.round(seconds)).concat("\""));
		return result;
	}
}
