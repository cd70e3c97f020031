package de.mirorix.routeguidance;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;

/**
 * The screen that RouteGuidanceBackendFragment reports to: map drawing, the direction panel and
 * the summary. Called on the main thread.
 */
public interface IRouteGuidanceListener {

	public boolean mapAvailable();

	public void refreshMap();

	public void showProgress(boolean value);

	public void applyNoGpsWarning();

	public void applyLeavedRouteWarning(UnitUtils.IValueWithUnit distanceToRoute);

	public void applyDistance(UnitUtils.IValueWithUnit distance);

	public void applyDirection(Direction direction);

	/**
	 * @param distance from the next crossing to the one after it; null when there is none
	 */
	public void applyNextDistance(UnitUtils.IValueWithUnit distance);

	public void applyNextDirection(Direction direction);

	public void applyGuidanceState(GuidanceState state);

	public void drawRoute(PolylineOptions route);

	/**
	 * @param crossings null keeps the drawn crossings
	 */
	public void drawCrossings(ArrayList<MarkerOptions> crossings);

	public void drawLeg(PolylineOptions leg);

	public void drawMyLocation(MarkerOptions myLocation);

	public void drawBeeline(PolylineOptions beeline);
}
