/*
 * Static helpers for distances, elapsed time, address text and turning waypoints into Location
 * objects. Distance to a tour or POI is measured from LocationManagement's last known location.
 * Float.MAX_VALUE marks a distance that could not be computed, and the readable variant turns it
 * into a localized "no data" string.
 */
package de.mirorix.location;

import android.location.Address;
import android.location.Location;
import android.os.Build;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.MathUtils;

public abstract class LocationUtils {

	/**
	 * Gibt für ein POI die Luftlinienentfernung (nicht Punkt-zu-Punkt mit Höhe) in Metern zurück
	 */
	public static float getDistanceFromCurrentLocation(final TourOrPoi tourOrPoi) {
		Location currentLocation = LocationManagement.instance().getLastKnownLocation();
		// A POI at exactly 0,0 is treated as having no coordinates and yields the sentinel.
		if (currentLocation != null && (tourOrPoi.getLongitude() != 0.0 || tourOrPoi.getLatitude() != 0.0)) {
			// The provider name is only a label for this temporary point.
			Location poiLocation = new Location("tmp");
			poiLocation.setLongitude(tourOrPoi.getLongitude());
			poiLocation.setLatitude(tourOrPoi.getLatitude());

			return currentLocation.distanceTo(poiLocation);
		}
		else {
			return Float.MAX_VALUE;
		}
	}

	/**
	 * Gibt für ein POI die Luftlinienentfernung (nicht Punkt-zu-Punkt mit Höhe) vom aktuellen Standort aus zurück
	 */
	public static String getReadableDistanceFromCurrentLocation(final TourOrPoi tourOrPoi) {
		float distFromCurrentLocation = getDistanceFromCurrentLocation(tourOrPoi);
		// Compares against the sentinel returned when there is no current location or no POI
		// coordinates.
		if (distFromCurrentLocation == Float.MAX_VALUE) {
			return MyApplication.getStringValue(R.string.k_A_);
		}
		else {
			return asReadableDistance(distFromCurrentLocation);
		}
	}

	public static String getReadableDistanceBetweenLocations(final Location l1, final Location l2) {
		if (l1 == null || l2 == null) {
			return MyApplication.getStringValue(R.string.Keine_Angabe);
		}
		else {
			float distFromCurrentLocation = l1.distanceTo(l2);
			return asReadableDistance(distFromCurrentLocation);
		}
	}

	/**
	 * Converts a length in meters to a human readable String representation with unit.
	 */
	public static String asReadableDistance(final double length) {
		String distanceString;
		// From 1000 m upward, the distance is shown in km with one decimal: 1234 → round(12.34) =
		// 12 → "1.2 km", and 1950 → round(19.5) = 20 → "2.0 km". Below that it is shown in whole
		// metres.
		if (length >= 1000) {
			double readableDistance = Math.round(length / 100) / 10.0;
			distanceString = Double.toString(readableDistance) + " km";
		}
		else {
			int readableDistance = MathUtils.round(length);
			distanceString = Integer.toString(readableDistance) + " m";
		}
		return distanceString;
	}

	/**
	 * Gibt die vergangene Zeit zwischen 2 Messpunkten in Sekunden zurück
	 */
	public static float getElapsedSecondsBetween(final Location p1, final Location p2) {
		// A missing point yields Float.MAX_VALUE rather than zero.
		if (p1 == null || p2 == null) {
			return Float.MAX_VALUE;
		}
		else {
			// From API 17, the monotonic elapsed-realtime clock is used; older devices use
			// wall-clock fix times. Both divide as integers, so 2.9 s becomes 2, and the result is
			// negative if p2 is earlier.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return (p2.getElapsedRealtimeNanos() - p1.getElapsedRealtimeNanos()) / 1000000000L;
			}
			else {
				return (p2.getTime() - p1.getTime()) / 1000;
			}
		}
	}

	/**
	 * Erzeugt ein String mit der lesbaren Adresse anhand eines Address-Objekts
	 */
	public static String getReadableAddressString(final Address address, final String delimiter) {
		// Pieces are appended in order: feature name, street with house number, locality with
		// sub-locality, admin area, country. A piece equal to the feature name is skipped to avoid
		// repeats. The admin area always gets ", " instead of the delimiter, and the country gets
		// the delimiter even when nothing precedes it.
		String returnValue = new String();

		// The feature name is skipped when it equals the house number, since the number is
		// appended after the street anyway.
		if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getSubThoroughfare())) {
			returnValue = returnValue.concat(address.getFeatureName());
		}

		if (address.getThoroughfare() != null && address.getThoroughfare().length() > 0
				&& !address.getThoroughfare().equals(address.getFeatureName())) {
			if (returnValue.length() > 0) {
				returnValue = returnValue.concat(delimiter);
			}
			returnValue = returnValue.concat(address.getThoroughfare());
			if (address.getSubThoroughfare() != null) {
				returnValue = returnValue.concat(" " + address.getSubThoroughfare());
			}
		}

		// nun die Stadt des Ortes anhängen
		if (address.getLocality() != null && address.getLocality().length() > 0
				&& !address.getLocality().equals(address.getFeatureName())) {
			if (returnValue.length() > 0) {
				returnValue = returnValue.concat(delimiter);
			}
			returnValue = returnValue.concat(address.getLocality());

			if (address.getSubLocality() != null && !address.getSubLocality().equals(address.getFeatureName())) {
				returnValue = returnValue.concat(" (" + address.getSubLocality() + ")");
			}
		}

		if (address.getAdminArea() != null && !address.getAdminArea().equals(address.getFeatureName())) {
			returnValue = returnValue.concat(", " + address.getAdminArea());
		}

		// jetzt das Land anhängen
		if (address.getCountryName() != null && address.getCountryName().length() > 0
				&& !address.getCountryName().equals(address.getFeatureName())) {
			returnValue = returnValue.concat(delimiter + address.getCountryName());
		}
		return returnValue;
	}

	/**
	 * Only latitude and longitude are copied; altitude, time and accuracy are left unset.
	 */
	public static Location createLocation(final GPXWaypoint object) {
		Location l = new Location("Waypoint");
		l.setLatitude(object.getLatitude());
		l.setLongitude(object.getLongitude());
		return l;
	}

}
