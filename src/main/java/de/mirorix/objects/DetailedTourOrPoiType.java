package de.mirorix.objects;

/**
 * Frontend types of content objects; the constant names are the type strings the API and the app
 * store in TourOrPoi.getType().
 */
public enum DetailedTourOrPoiType {
	tour, poi, hut, offer, condition, skiresort, comment, geogame, gpxtrack, routingTour;

	/**
	 * True when the given type string names this constant (case is ignored); false for null.
	 */
	public boolean matches(String type) {
		return type != null && name().equalsIgnoreCase(type);
	}

	/**
	 * Tours, recorded tracks and planned routes count as tours.
	 */
	public static boolean isTour(String type) {
		return tour.matches(type) || gpxtrack.matches(type) || routingTour.matches(type);
	}
}
