package de.mirorix.routeguidance;

import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.tracking.GPXUtils;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A route with its crossings and the user's position matched onto it. The crossings are those
 * the routing service named, or else the points where the route turns by 30 degrees or more
 * (measured over 20 m before and after); the destination is the last one. A course is not changed once made: withPosition gives a new course that
 * shares the route.
 */
public class RouteCourse {

	/**
	 * A position farther away than this (m) counts as off the route.
	 */
	private static final double MAX_DISTANCE_TO_ROUTE = 40.0;
	private static final double TURN_MIN_ANGLE = 30.0;
	/**
	 * The way before and after a point that decides its turn angle (m).
	 */
	private static final double TURN_MEASURE_DISTANCE = 20.0;
	/**
	 * Turns closer than this (m) are one crossing.
	 */
	private static final double TURN_MERGE_DISTANCE = 30.0;
	/**
	 * A crossing counts as passed this many metres before reaching it.
	 */
	private static final double CROSSING_REACHED_DISTANCE = 5.0;
	/**
	 * A new position is first looked for on the route from this far (m) behind the last one, so
	 * a route crossing itself does not make the position jump.
	 */
	private static final double MATCH_BACKTRACK_DISTANCE = 100.0;

	private static final int ROUTE_COLOR = Color.argb(200, 40, 110, 230);
	private static final int LEG_COLOR = Color.argb(230, 255, 140, 0);
	private static final int BEELINE_COLOR = Color.argb(200, 230, 30, 30);

	/**
	 * The route, shared by all courses made from one input.
	 */
	private static class Route {
		final double[] lat;
		final double[] lng;
		final double[] x;
		final double[] y;
		/**
		 * Metres from the start to each point.
		 */
		final double[] along;
		final List<Crossing> crossings = new ArrayList<Crossing>();

		Route(List<Location> points, GuidanceInput input) {
			int n = points.size();
			lat = new double[n];
			lng = new double[n];
			x = new double[n];
			y = new double[n];
			along = new double[n];
			double lat0 = n > 0 ? points.get(0).getLatitude() : 0;
			double lng0 = n > 0 ? points.get(0).getLongitude() : 0;
			double cos0 = Math.cos(Math.toRadians(lat0));
			for (int i = 0; i < n; i++) {
				lat[i] = points.get(i).getLatitude();
				lng[i] = points.get(i).getLongitude();
				x[i] = (lng[i] - lng0) * cos0 * 111320.0;
				y[i] = (lat[i] - lat0) * 110574.0;
				if (i > 0) {
					along[i] = along[i - 1] + Math.hypot(x[i] - x[i - 1], y[i] - y[i - 1]);
				}
			}
			if (input != null && input.hasCrossings() && n > 1) {
				takeCrossings(input);
			} else {
				findCrossings();
			}
		}

		double length() {
			return along.length > 0 ? along[along.length - 1] : 0;
		}

		double toX(double latitude, double longitude) {
			return (longitude - lng[0]) * Math.cos(Math.toRadians(lat[0])) * 111320.0;
		}

		double toY(double latitude) {
			return (latitude - lat[0]) * 110574.0;
		}

		/**
		 * The point at the given distance from the start.
		 */
		double[] pointAt(double distance) {
			int n = along.length;
			if (distance <= 0 || n == 1) {
				return new double[] { lat[0], lng[0] };
			}
			for (int i = 1; i < n; i++) {
				if (along[i] >= distance) {
					double segment = along[i] - along[i - 1];
					double f = segment > 0 ? (distance - along[i - 1]) / segment : 0;
					return new double[] { lat[i - 1] + f * (lat[i] - lat[i - 1]), lng[i - 1] + f * (lng[i] - lng[i - 1]) };
				}
			}
			return new double[] { lat[n - 1], lng[n - 1] };
		}

		/**
		 * Direction of travel (degrees, 0 = north, clockwise) between two distances.
		 */
		double bearingBetween(double from, double to) {
			double[] a = pointAt(from);
			double[] b = pointAt(to);
			double dx = toX(b[0], b[1]) - toX(a[0], a[1]);
			double dy = toY(b[0]) - toY(a[0]);
			return Math.toDegrees(Math.atan2(dx, dy));
		}

		/**
		 * Places the crossings the routing service named on the route, in route order; the end
		 * is always the destination.
		 */
		private void takeCrossings(GuidanceInput input) {
			double[] latitudes = input.getCrossingLatitudes();
			double[] longitudes = input.getCrossingLongitudes();
			String[] directions = input.getCrossingDirections();
			int n = along.length;
			double lastAlong = 0;
			for (int c = 0; c < directions.length; c++) {
				Direction direction = Direction.fromName(directions[c]);
				if (direction == null || direction == Direction.TARGET) {
					continue;
				}
				double px = toX(latitudes[c], longitudes[c]);
				double py = toY(latitudes[c]);
				int best = -1;
				double bestDistance = Double.MAX_VALUE;
				for (int i = 0; i < n; i++) {
					if (along[i] < lastAlong) {
						continue;
					}
					double distance = Math.hypot(px - x[i], py - y[i]);
					if (distance < bestDistance) {
						bestDistance = distance;
						best = i;
					}
				}
				if (best > 0 && best < n - 1) {
					crossings.add(new Crossing(best, along[best], direction));
					lastAlong = along[best];
				}
			}
			crossings.add(new Crossing(n - 1, length(), Direction.TARGET));
		}

		private void findCrossings() {
			int n = along.length;
			double total = length();
			Crossing candidate = null;
			for (int i = 1; i < n - 1; i++) {
				double d = along[i];
				if (d < TURN_MEASURE_DISTANCE / 2 || total - d < TURN_MEASURE_DISTANCE / 2) {
					continue;
				}
				double in = bearingBetween(Math.max(0, d - TURN_MEASURE_DISTANCE), d);
				double out = bearingBetween(d, Math.min(total, d + TURN_MEASURE_DISTANCE));
				double turn = normalize(out - in);
				if (Math.abs(turn) >= TURN_MIN_ANGLE) {
					if (candidate != null && d - candidate.along < TURN_MERGE_DISTANCE) {
						if (Math.abs(turn) > Math.abs(candidate.angle)) {
							candidate = new Crossing(i, d, turn);
						}
					} else {
						if (candidate != null) {
							crossings.add(candidate);
						}
						candidate = new Crossing(i, d, turn);
					}
				}
			}
			if (candidate != null) {
				crossings.add(candidate);
			}
			if (n > 0) {
				crossings.add(new Crossing(n - 1, total, Double.NaN));
			}
		}

		private static double normalize(double angle) {
			while (angle > 180) {
				angle -= 360;
			}
			while (angle < -180) {
				angle += 360;
			}
			return angle;
		}
	}

	/**
	 * A turn of the route or its end.
	 */
	private static class Crossing {
		final int index;
		final double along;
		final Direction direction;

		final double angle;

		Crossing(int index, double along, double angle) {
			this.index = index;
			this.along = along;
			this.direction = Double.isNaN(angle) ? Direction.TARGET : Direction.fromTurnAngle(angle);
			this.angle = angle;
		}

		Crossing(int index, double along, Direction direction) {
			this.index = index;
			this.along = along;
			this.direction = direction;
			this.angle = 0;
		}
	}

	private final Route mRoute;
	private final Location mPosition;
	/**
	 * Metres from the start to the position matched onto the route.
	 */
	private final double mAlong;
	private final double mDistanceToRoute;
	private final double mMatchedLat;
	private final double mMatchedLng;

	/**
	 * A course along the input's route without a position.
	 */
	public RouteCourse(GuidanceInput input) {
		mRoute = new Route(GPXUtils.parseGeometry(input.getGeometry()), input);
		mPosition = null;
		mAlong = 0;
		mDistanceToRoute = 0;
		mMatchedLat = mRoute.along.length > 0 ? mRoute.lat[0] : 0;
		mMatchedLng = mRoute.along.length > 0 ? mRoute.lng[0] : 0;
	}

	private RouteCourse(Route route, Location position, double lastAlong) {
		mRoute = route;
		if (position == null || route.along.length == 0) {
			mPosition = null;
			mAlong = lastAlong;
			mDistanceToRoute = 0;
			double[] p = route.along.length > 0 ? route.pointAt(lastAlong) : new double[] { 0, 0 };
			mMatchedLat = p[0];
			mMatchedLng = p[1];
			return;
		}
		mPosition = position;
		double px = route.toX(position.getLatitude(), position.getLongitude());
		double py = route.toY(position.getLatitude());

		// first near the last match, then anywhere
		double[] match = match(route, px, py, lastAlong - MATCH_BACKTRACK_DISTANCE);
		if (match == null || match[1] > MAX_DISTANCE_TO_ROUTE) {
			double[] global = match(route, px, py, -1);
			if (global != null && (match == null || global[1] < match[1])) {
				match = global;
			}
		}
		mAlong = match != null ? match[0] : 0;
		mDistanceToRoute = match != null ? match[1] : 0;
		double[] p = route.pointAt(mAlong);
		mMatchedLat = p[0];
		mMatchedLng = p[1];
	}

	/**
	 * The nearest point of the route from minAlong on: {distance along the route, distance to it}.
	 */
	private static double[] match(Route route, double px, double py, double minAlong) {
		int n = route.along.length;
		if (n == 1) {
			return new double[] { 0, Math.hypot(px - route.x[0], py - route.y[0]) };
		}
		double[] best = null;
		for (int i = 1; i < n; i++) {
			if (route.along[i] < minAlong) {
				continue;
			}
			double ax = route.x[i - 1], ay = route.y[i - 1];
			double dx = route.x[i] - ax, dy = route.y[i] - ay;
			double lengthSquared = dx * dx + dy * dy;
			double f = lengthSquared > 0 ? ((px - ax) * dx + (py - ay) * dy) / lengthSquared : 0;
			f = Math.max(0, Math.min(1, f));
			double distance = Math.hypot(px - (ax + f * dx), py - (ay + f * dy));
			if (best == null || distance < best[1]) {
				best = new double[] { route.along[i - 1] + f * (route.along[i] - route.along[i - 1]), distance };
			}
		}
		return best;
	}

	/**
	 * The same route with a new position (null: position unknown).
	 */
	public RouteCourse withPosition(Location position) {
		return new RouteCourse(mRoute, position, mAlong);
	}

	public boolean hasPosition() {
		return mPosition != null;
	}

	public Location getPosition() {
		return mPosition;
	}

	public boolean userLeavedRoute() {
		return hasPosition() && mDistanceToRoute > MAX_DISTANCE_TO_ROUTE;
	}

	public UnitUtils.IValueWithUnit getDistanceToRoute() {
		return UnitUtils.getLengthValue(mDistanceToRoute);
	}

	/**
	 * Length of the route in metres.
	 */
	public double getTotalDistance() {
		return mRoute.length();
	}

	/**
	 * Metres of the route already covered.
	 */
	public double getPassedDistance() {
		return mAlong;
	}

	/**
	 * Metres of the route still ahead.
	 */
	public double getRemainingDistance() {
		return Math.max(0, mRoute.length() - mAlong);
	}

	private int getNextCrossingIndex() {
		for (int i = 0; i < mRoute.crossings.size(); i++) {
			Crossing crossing = mRoute.crossings.get(i);
			if (crossing.along - mAlong > CROSSING_REACHED_DISTANCE || crossing.direction == Direction.TARGET) {
				return i;
			}
		}
		return -1;
	}

	private Crossing getCrossing(int index) {
		return index >= 0 && index < mRoute.crossings.size() ? mRoute.crossings.get(index) : null;
	}

	public UnitUtils.IValueWithUnit getDistanceToNextCrossing() {
		Crossing next = getCrossing(getNextCrossingIndex());
		return next != null ? UnitUtils.getLengthValue(Math.max(0, next.along - mAlong)) : null;
	}

	public Direction getDirectionAtNextCrossing() {
		Crossing next = getCrossing(getNextCrossingIndex());
		return next != null ? next.direction : null;
	}

	/**
	 * The way from the next crossing to the one after it; null when the next one is the last.
	 */
	public UnitUtils.IValueWithUnit getDistanceCrossingAfterNext() {
		int index = getNextCrossingIndex();
		Crossing next = getCrossing(index);
		Crossing afterNext = index >= 0 ? getCrossing(index + 1) : null;
		return next != null && afterNext != null ? UnitUtils.getLengthValue(afterNext.along - next.along) : null;
	}

	public Direction getDirectionAtCrossingAfterNext() {
		int index = getNextCrossingIndex();
		Crossing afterNext = index >= 0 ? getCrossing(index + 1) : null;
		return afterNext != null ? afterNext.direction : null;
	}

	// -----------------------------------------------------------------------------------------
	// map objects
	// -----------------------------------------------------------------------------------------

	public PolylineOptions createRoute() {
		PolylineOptions options = new PolylineOptions().color(ROUTE_COLOR).zIndex(2f);
		for (int i = 0; i < mRoute.along.length; i++) {
			options.add(new LatLng(mRoute.lat[i], mRoute.lng[i]));
		}
		return options;
	}

	/**
	 * Markers of the crossings and the destination.
	 */
	public ArrayList<MarkerOptions> createWaypoints() {
		ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
		for (Crossing crossing : mRoute.crossings) {
			boolean target = crossing.direction == Direction.TARGET;
			markers.add(new MarkerOptions()
					.position(new LatLng(mRoute.lat[crossing.index], mRoute.lng[crossing.index]))
					.icon(BitmapDescriptorFactory.fromResource(target ? R.drawable.routeguidance_target
							: R.drawable.routeguidance_crossing)).anchor(0.5f, target ? 1.0f : 0.5f));
		}
		return markers;
	}

	/**
	 * The part of the route from the position (or the start) to the next crossing.
	 */
	public PolylineOptions createNearestLeg() {
		if (mRoute.along.length == 0) {
			return null;
		}
		Crossing next = getCrossing(getNextCrossingIndex());
		PolylineOptions options = new PolylineOptions().color(LEG_COLOR).zIndex(3f);
		options.add(new LatLng(mMatchedLat, mMatchedLng));
		int end = next != null ? next.index : mRoute.along.length - 1;
		for (int i = 0; i <= end; i++) {
			if (mRoute.along[i] > mAlong) {
				options.add(new LatLng(mRoute.lat[i], mRoute.lng[i]));
			}
		}
		return options;
	}

	/**
	 * The user's position, turned to the direction of travel while moving; null without one.
	 */
	public MarkerOptions createMyLocation() {
		if (mPosition == null) {
			return null;
		}
		boolean moving = mPosition.hasBearing() && mPosition.hasSpeed() && mPosition.getSpeed() > 0.5f;
		MarkerOptions options = new MarkerOptions()
				.position(new LatLng(mPosition.getLatitude(), mPosition.getLongitude()))
				.icon(BitmapDescriptorFactory.fromResource(moving ? R.drawable.routeguidance_position_moving
						: R.drawable.routeguidance_position)).anchor(0.5f, 0.5f).flat(true)
				.rotation(moving ? mPosition.getBearing() : 0f);
		UnitUtils.IValueWithUnit remaining = UnitUtils.getLengthValue(getRemainingDistance());
		options.title(remaining.getValueWithUnit());
		return options;
	}

	/**
	 * A straight line back to the route while the user is off it; null otherwise.
	 */
	public PolylineOptions createBeeline() {
		if (!userLeavedRoute()) {
			return null;
		}
		return new PolylineOptions().color(BEELINE_COLOR).zIndex(4f)
				.add(new LatLng(mPosition.getLatitude(), mPosition.getLongitude()))
				.add(new LatLng(mMatchedLat, mMatchedLng));
	}
}
