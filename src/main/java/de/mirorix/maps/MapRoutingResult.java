package de.mirorix.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.objects.RoutingAddress;
import de.mirorix.routing.RoutingResult;

/**
 * A route from A to B, ready for the map and for route guidance: its geometry, bounds, length
 * (m) and duration (min).
 */
public class MapRoutingResult {

    private final RoutingAddress[] mWaypoints;
    private final RoutingResult mRoutingResult;
    private final LatLngBounds mBounds;

    public MapRoutingResult(RoutingAddress[] waypoints, RoutingResult routingResult) {
        mWaypoints = waypoints;
        mRoutingResult = routingResult;
        mBounds = computeBounds();
    }

    private LatLngBounds computeBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        boolean hasPoint = false;
        for (LatLng point : MapObjectContainer.parseGeometry(getGeometry())) {
            builder.include(point);
            hasPoint = true;
        }
        if (mWaypoints != null) {
            for (RoutingAddress waypoint : mWaypoints) {
                if (waypoint != null && waypoint.hasLatitude() && waypoint.hasLongitude()) {
                    builder.include(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()));
                    hasPoint = true;
                }
            }
        }
        return hasPoint ? builder.build() : null;
    }

    public RoutingAddress[] getWaypoints() {
        return mWaypoints;
    }

    public RoutingResult getRoutingResult() {
        return mRoutingResult;
    }

    /**
     * Blank-separated "lng,lat" points, or null without a route.
     */
    public String getGeometry() {
        return mRoutingResult != null ? mRoutingResult.getGeometry() : null;
    }

    /**
     * The bounds of the route and its waypoints, or null when there is no point.
     */
    public LatLngBounds getBounds() {
        return mBounds;
    }

    /**
     * Length in metres.
     */
    public double getOverallDistance() {
        return mRoutingResult != null ? mRoutingResult.getDistance() : 0.0;
    }

    /**
     * Duration in minutes.
     */
    public double getOverallTime() {
        return mRoutingResult != null ? mRoutingResult.getTime() : 0.0;
    }
}
