package de.mirorix.routing;

import java.util.ArrayList;
import java.util.List;

/**
 * The route of one leg as the routing service returns it: geometry ("lng,lat[,alt]" points
 * separated by blanks), length (m), duration (min), ascent and descent (m), lowest and highest
 * point (m) and, when asked for, the crossings along it. Read from the service's JSON with Gson
 * and stored with the planned tour, so it stays a plain bean.
 */
public class RoutingResult {

	private String geometry;
	private double distance;
	private double time;
	private int ascent;
	private int descent;
	private int minAltitude;
	private int maxAltitude;
	private List<Crossing> crossings;

	public RoutingResult() {
	}

	public String getGeometry() {
		return geometry;
	}

	public boolean hasGeometry() {
		return geometry != null && geometry.trim().length() > 0;
	}

	/**
	 * Length in metres.
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * Duration in minutes.
	 */
	public double getTime() {
		return time;
	}

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public int getMinAltitude() {
		return minAltitude;
	}

	public int getMaxAltitude() {
		return maxAltitude;
	}

	/**
	 * The crossings along the leg, in order; empty when none were asked for.
	 */
	public List<Crossing> getCrossings() {
		return crossings != null ? crossings : new ArrayList<Crossing>();
	}

	/**
	 * A junction on the route where the way turns.
	 */
	public static class Crossing {
		private double lat;
		private double lng;
		/**
		 * straight, half_left, left, full_left, half_right, right, full_right or target.
		 */
		private String direction;
		/**
		 * Metres from the start of the leg.
		 */
		private double distance;

		public double getLatitude() {
			return lat;
		}

		public double getLongitude() {
			return lng;
		}

		public String getDirection() {
			return direction;
		}

		public double getDistance() {
			return distance;
		}
	}
}
