package de.mirorix.routeguidance;

import android.os.Bundle;

import de.mirorix.maps.MapRoutingResult;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.routing.RoutingResult;

import java.util.List;

/**
 * What route guidance follows: the route's geometry ("lng,lat[,alt]" points separated by blanks),
 * its length (m) and duration (min), its title, whether it is saved offline (then the map uses
 * the saved tiles) and, for computed routes, the crossings the routing service named. Passed
 * between screens as a Bundle (extra "guidanceinput").
 */
public class GuidanceInput {

	private static final String KEY_GEOMETRY = "geometry";
	private static final String KEY_DISTANCE = "distance";
	private static final String KEY_TIME = "time";
	private static final String KEY_TITLE = "title";
	private static final String KEY_SAVED_OFFLINE = "savedOffline";
	private static final String KEY_CROSSING_LATITUDES = "crossingLatitudes";
	private static final String KEY_CROSSING_LONGITUDES = "crossingLongitudes";
	private static final String KEY_CROSSING_DIRECTIONS = "crossingDirections";

	private String mGeometry;
	private double mDistance;
	private double mTime;
	private String mTitle;
	private boolean mSavedOffline;
	private double[] mCrossingLatitudes;
	private double[] mCrossingLongitudes;
	private String[] mCrossingDirections;

	private GuidanceInput() {
	}

	/**
	 * The input for a route computed from A to B.
	 */
	public static Bundle createBundle(MapRoutingResult result) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_GEOMETRY, result.getGeometry());
		bundle.putDouble(KEY_DISTANCE, result.getOverallDistance());
		bundle.putDouble(KEY_TIME, result.getOverallTime());
		bundle.putBoolean(KEY_SAVED_OFFLINE, false);
		RoutingResult routingResult = result.getRoutingResult();
		if (routingResult != null && !routingResult.getCrossings().isEmpty()) {
			List<RoutingResult.Crossing> crossings = routingResult.getCrossings();
			double[] latitudes = new double[crossings.size()];
			double[] longitudes = new double[crossings.size()];
			String[] directions = new String[crossings.size()];
			for (int i = 0; i < crossings.size(); i++) {
				latitudes[i] = crossings.get(i).getLatitude();
				longitudes[i] = crossings.get(i).getLongitude();
				directions[i] = crossings.get(i).getDirection();
			}
			bundle.putDoubleArray(KEY_CROSSING_LATITUDES, latitudes);
			bundle.putDoubleArray(KEY_CROSSING_LONGITUDES, longitudes);
			bundle.putStringArray(KEY_CROSSING_DIRECTIONS, directions);
		}
		return bundle;
	}

	/**
	 * The input for a tour.
	 */
	public static Bundle createBundle(DetailedTourOrPoi tour) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_GEOMETRY, tour.getGeometry());
		bundle.putDouble(KEY_DISTANCE, tour.getLength());
		bundle.putDouble(KEY_TIME, tour.getTime());
		bundle.putString(KEY_TITLE, tour.getTitle());
		bundle.putBoolean(KEY_SAVED_OFFLINE, tour.isSavedOffline());
		return bundle;
	}

	/**
	 * Reads a bundle made by createBundle; a null bundle gives an empty route.
	 */
	public static GuidanceInput loadFromBundle(Bundle bundle) {
		GuidanceInput input = new GuidanceInput();
		if (bundle != null) {
			input.mGeometry = bundle.getString(KEY_GEOMETRY);
			input.mDistance = bundle.getDouble(KEY_DISTANCE, 0);
			input.mTime = bundle.getDouble(KEY_TIME, 0);
			input.mTitle = bundle.getString(KEY_TITLE);
			input.mSavedOffline = bundle.getBoolean(KEY_SAVED_OFFLINE, false);
			input.mCrossingLatitudes = bundle.getDoubleArray(KEY_CROSSING_LATITUDES);
			input.mCrossingLongitudes = bundle.getDoubleArray(KEY_CROSSING_LONGITUDES);
			input.mCrossingDirections = bundle.getStringArray(KEY_CROSSING_DIRECTIONS);
		}
		return input;
	}

	public String getGeometry() {
		return mGeometry;
	}

	/**
	 * Length in metres; 0 when unknown.
	 */
	public double getDistance() {
		return mDistance;
	}

	/**
	 * Duration in minutes; 0 when unknown.
	 */
	public double getTime() {
		return mTime;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isSavedOffline() {
		return mSavedOffline;
	}

	/**
	 * True when the routing service named the crossings of the route.
	 */
	public boolean hasCrossings() {
		return mCrossingLatitudes != null && mCrossingLongitudes != null && mCrossingDirections != null
				&& mCrossingLatitudes.length == mCrossingDirections.length
				&& mCrossingLongitudes.length == mCrossingDirections.length;
	}

	public double[] getCrossingLatitudes() {
		return mCrossingLatitudes;
	}

	public double[] getCrossingLongitudes() {
		return mCrossingLongitudes;
	}

	/**
	 * Direction names such as "left" (see Direction.fromName).
	 */
	public String[] getCrossingDirections() {
		return mCrossingDirections;
	}
}
