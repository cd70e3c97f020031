package de.mirorix.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.images.MarkerIconFactory;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map objects of one detailed object: builds its marker and line options (on a background
 * thread) and keeps the markers and lines made from them, with the bounds of its geometry.
 */
public class MapObjectContainer {

    private static final float POLYLINE_WIDTH = 8f;

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final Map<Marker, TourOrPoi> mObjects = new HashMap<Marker, TourOrPoi>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private LatLngBounds mBounds;
    private Location mCurrentLocation;

    public MapObjectContainer() {
    }

    // --- map objects (UI thread)

    public boolean hasMarker() {
        return !mMarkers.isEmpty();
    }

    /**
     * Removes the markers and lines from the map and forgets the bounds.
     */
    public void clear() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
        mObjects.clear();
        for (Polyline polyline : mPolylines) {
            polyline.remove();
        }
        mPolylines.clear();
        synchronized (this) {
            mBounds = null;
        }
    }

    /**
     * The object of a marker; null for the start marker and for markers of others.
     */
    public TourOrPoi getObject(Marker marker) {
        return mObjects.get(marker);
    }

    /**
     * Keeps a marker; the object may be null (start marker).
     */
    public void addMarker(Marker marker, TourOrPoi object) {
        if (marker != null) {
            mMarkers.add(marker);
            if (object != null) {
                mObjects.put(marker, object);
            }
        }
    }

    public void addPolyline(Polyline polyline) {
        if (polyline != null) {
            mPolylines.add(polyline);
        }
    }

    public LatLng getFirstMarkerPosition() {
        return mMarkers.isEmpty() ? null : mMarkers.get(0).getPosition();
    }

    // --- options (any thread)

    /**
     * The user's position, used for the distance in the marker snippets; may be null.
     */
    public synchronized void setCurrentLocation(Location location) {
        mCurrentLocation = location;
    }

    /**
     * The marker at the start of a tour: the first point of its geometry, else its position.
     */
    public MarkerOptions createStartMarker(DetailedTourOrPoi tour) {
        LatLng start = null;
        List<LatLng> points = parseGeometry(tour.getGeometry());
        if (!points.isEmpty()) {
            start = points.get(0);
        } else {
            start = new LatLng(tour.getLatitude(), tour.getLongitude());
        }
        return new MarkerOptions().position(start).title(tour.getTitle()).snippet(createSnippet(tour, start))
                .icon(MarkerIconFactory.newCategoryMarkerIcon(tour.getIconName()));
    }

    /**
     * The line of a geometry ("lng,lat[,alt]" points separated by blanks). Its points also make the
     * bounds.
     */
    public PolylineOptions createGeometry(String geometry, int color) {
        List<LatLng> points = parseGeometry(geometry);
        PolylineOptions options = new PolylineOptions().color(color).width(POLYLINE_WIDTH).addAll(points);
        if (!points.isEmpty()) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : points) {
                builder.include(point);
            }
            synchronized (this) {
                LatLngBounds bounds = builder.build();
                if (mBounds != null) {
                    bounds = bounds.including(mBounds.southwest).including(mBounds.northeast);
                }
                mBounds = bounds;
            }
        }
        return options;
    }

    public MarkerOptions createPoiMarker(TourOrPoi poi) {
        LatLng position = new LatLng(poi.getLatitude(), poi.getLongitude());
        return new MarkerOptions().position(position).title(poi.getTitle()).snippet(createSnippet(poi, position))
                .icon(MarkerIconFactory.newCategoryMarkerIcon(poi.getIconName()));
    }

    public synchronized boolean hasBounds() {
        return mBounds != null;
    }

    public synchronized LatLngBounds getBounds() {
        return mBounds;
    }

    private String createSnippet(TourOrPoi object, LatLng position) {
        String snippet = object.getSnippetString();
        Location current;
        synchronized (this) {
            current = mCurrentLocation;
        }
        if (current != null && position != null) {
            Location target = new Location("");
            target.setLatitude(position.latitude);
            target.setLongitude(position.longitude);
            String distance = LocationUtils.getReadableDistanceBetweenLocations(current, target);
            if (distance != null && distance.length() > 0) {
                snippet = (snippet != null && snippet.length() > 0) ? snippet + " | " + distance : distance;
            }
        }
        return snippet;
    }

    /**
     * The points of a geometry; unreadable points are skipped.
     */
    public static List<LatLng> parseGeometry(String geometry) {
        List<LatLng> points = new ArrayList<LatLng>();
        if (geometry == null) {
            return points;
        }
        for (String point : geometry.trim().split("\\s+")) {
            String[] values = point.split(",");
            if (values.length >= 2) {
                try {
                    points.add(new LatLng(Double.parseDouble(values[1]), Double.parseDouble(values[0])));
                } catch (NumberFormatException e) {
                    // skip the point
                }
            }
        }
        return points;
    }
}
