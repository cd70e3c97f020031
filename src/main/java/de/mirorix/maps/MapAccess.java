package de.mirorix.maps;

import android.app.Activity;
import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import de.mirorix.application.AppProperties;
import de.mirorix.fragments.BaseMapFragment.LocationTrackingMode;
import de.mirorix.location.LocationManagement;
import de.mirorix.utils.Convert;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.Log;

/**
 * The only access to the GoogleMap: padding, my-location source and tracking modes, camera moves
 * and rotation by the device heading, the base layer (a Google map type, or none plus tile
 * overlays), zoom kept inside the range of the layers, and camera listeners.
 */
public class MapAccess {

    /**
     * Zoom level used when the camera goes to a single point.
     */
    public static final float STANDARD_ZOOM = 15.0f;
    /**
     * Zoom level while route guidance follows the user.
     */
    private static final float ROUTE_GUIDANCE_ZOOM = 17.0f;
    /**
     * Offline tiles are saved up to this zoom level.
     */
    private static final float MAX_OFFLINE_ZOOM = 16.0f;
    /**
     * Distance in dp between bounds the camera shows and the edge of the map.
     */
    private static final int BOUNDS_PADDING_DP = 40;
    /**
     * Heading changes below this many degrees do not turn the map.
     */
    private static final float MIN_ROTATION_DELTA = 3.0f;

    /**
     * Tells which zoom levels the current layers support.
     */
    public interface LayerInfo {
        Range getZoomRange();
    }

    public interface CameraChangedListener {
        void onZoomChanged();

        void onCameraChanged();
    }

    public interface OnAnimationFinishListener {
        void onAnimationFinished();
    }

    /**
     * Gives the marker to keep on top of all others; it may change over time.
     */
    public interface MarkerHolder {
        Marker getMarker();
    }

    private final Activity mActivity;
    private GoogleMap mMap;
    private LayerInfo mLayerInfo;
    private CameraChangedListener mCameraChangedListener;
    private MapLayerType mBaseLayer;
    private LocationTrackingMode mTrackingMode = LocationTrackingMode.NONE;
    private float mLastZoom = -1f;
    private boolean mAdjustingZoom = false;
    private boolean mRotating = false;
    private MarkerHolder mTopMarkerHolder;
    private float mTopZIndex = 1000f;

    public MapAccess(Activity activity) {
        mActivity = activity;
    }

    // --- map state

    public boolean mapAvailable() {
        return mMap != null;
    }

    /**
     * Takes the map of the map fragment; null when Google Play services are missing.
     */
    public void setMap(GoogleMap map) {
        mMap = map;
        if (mMap == null) {
            return;
        }
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mLastZoom = mMap.getCameraPosition().zoom;
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                onMapCameraChanged(position);
            }
        });
    }

    private void onMapCameraChanged(CameraPosition position) {
        if (mAdjustingZoom) {
            return;
        }
        if (mLayerInfo != null) {
            Range range = mLayerInfo.getZoomRange();
            if (range != null && !range.contains(position.zoom)) {
                mAdjustingZoom = true;
                try {
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(range.clamp(position.zoom)));
                } finally {
                    mAdjustingZoom = false;
                }
                position = mMap.getCameraPosition();
            }
        }
        boolean zoomChanged = Math.abs(position.zoom - mLastZoom) > 0.001f;
        mLastZoom = position.zoom;
        if (mCameraChangedListener != null) {
            if (zoomChanged) {
                mCameraChangedListener.onZoomChanged();
            }
            mCameraChangedListener.onCameraChanged();
        }
    }

    // --- padding and listeners

    public void setPaddingDpTopAndBottom(int dp) {
        setPaddingPxTopAndBottom(DimensionUtils.dpToPx(mActivity, dp));
    }

    public void setPaddingPxTopAndBottom(int px) {
        if (mMap != null) {
            mMap.setPadding(0, px, 0, px);
        }
    }

    /**
     * Sets the source of the my-location dot; null switches the dot off.
     */
    public void setLocationSource(LocationSource locationSource) {
        if (mMap != null) {
            mMap.setLocationSource(locationSource);
            mMap.setMyLocationEnabled(locationSource != null);
        }
    }

    public void setLayerInfo(LayerInfo layerInfo) {
        mLayerInfo = layerInfo;
    }

    public void setCameraChangedListener(CameraChangedListener listener) {
        mCameraChangedListener = listener;
    }

    public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        if (mMap != null) {
            mMap.setOnInfoWindowClickListener(listener);
        }
    }

    public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        if (mMap != null) {
            mMap.setInfoWindowAdapter(adapter);
        }
    }

    public void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
        if (mMap != null) {
            mMap.setOnMapLongClickListener(listener);
        }
    }

    public void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener) {
        if (mMap != null) {
            mMap.setOnMarkerDragListener(listener);
        }
    }

    // --- location and tracking

    /**
     * Called when the user switched the tracking mode: in a tracking mode the camera goes to the
     * last known position; leaving the rotating mode turns the map north again.
     */
    public void initLocationOnMap(LocationTrackingMode mode) {
        if (mMap == null) {
            return;
        }
        if (mode == LocationTrackingMode.NONE) {
            resetRotation();
        } else {
            Location location = LocationManagement.instance().getLastKnownLocation();
            if (location != null) {
                float zoom = Math.max(getZoom(), STANDARD_ZOOM);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Convert.toLatLng(location), zoom));
            }
        }
    }

    public void applyTrackingMode(LocationTrackingMode mode) {
        LocationTrackingMode previous = mTrackingMode;
        mTrackingMode = mode;
        if (mMap != null) {
            mMap.getUiSettings().setRotateGesturesEnabled(mode != LocationTrackingMode.TRACK_N_ROTATE);
            if (previous == LocationTrackingMode.TRACK_N_ROTATE && mode != LocationTrackingMode.TRACK_N_ROTATE) {
                resetRotation();
            }
        }
    }

    /**
     * Puts the camera close to the user for route guidance.
     */
    public void initRouteGuidance() {
        if (mMap == null) {
            return;
        }
        Location location = LocationManagement.instance().getLastKnownLocation();
        if (location != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Convert.toLatLng(location), ROUTE_GUIDANCE_ZOOM));
        } else {
            moveCameraToStartingPoint();
        }
    }

    /**
     * Turns the map to the device heading. The listener is told when the turn is done.
     */
    public void updateSensorRotation(float azimuth, final OnAnimationFinishListener listener) {
        if (mMap == null || mRotating) {
            return;
        }
        CameraPosition camera = mMap.getCameraPosition();
        float delta = Math.abs(((azimuth - camera.bearing) % 360f + 540f) % 360f - 180f);
        if (delta < MIN_ROTATION_DELTA) {
            return;
        }
        LatLng target = camera.target;
        Location location = LocationManagement.instance().getLastKnownLocation();
        if (location != null && mTrackingMode == LocationTrackingMode.TRACK_N_ROTATE) {
            target = Convert.toLatLng(location);
        }
        mRotating = true;
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.builder(camera).target(target).bearing(azimuth).build()),
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        mRotating = false;
                        if (listener != null) {
                            listener.onAnimationFinished();
                        }
                    }

                    @Override
                    public void onCancel() {
                        mRotating = false;
                    }
                });
    }

    private void resetRotation() {
        CameraPosition camera = mMap.getCameraPosition();
        if (camera.bearing != 0f) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder(camera).bearing(0f).build()));
        }
    }

    // --- camera

    /**
     * The app's start position, or the user's position when the app is configured so and one is
     * known.
     */
    public void moveCameraToStartingPoint() {
        if (mMap == null) {
            return;
        }
        LatLng start = null;
        if (AppProperties.startMapAtUserPosition()) {
            Location location = LocationManagement.instance().getLastKnownLocation();
            if (location != null) {
                start = Convert.toLatLng(location);
            }
        }
        if (start == null) {
            try {
                start = AppProperties.getMapStartPosition();
            } catch (NumberFormatException e) {
                Log.e(getClass(), "invalid map start position: " + e.getMessage());
                return;
            }
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, AppProperties.getMapStartZoom()));
    }

    public void animateTo(LatLng position) {
        if (mMap != null && position != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    public void animateWithStandardZoomTo(LatLng position) {
        if (mMap != null && position != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, STANDARD_ZOOM));
        }
    }

    public void moveWithStandardZoomTo(LatLng position) {
        if (mMap != null && position != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, STANDARD_ZOOM));
        }
    }

    public void animateToBounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        animateToBounds(new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude,
                maxLongitude)));
    }

    public void animateToBounds(LatLngBounds bounds) {
        animateToBounds(bounds, false);
    }

    /**
     * Like animateToBounds; for an object saved offline the zoom stays at or below the zoom up to
     * which tiles are saved.
     */
    public void animateTrackToBounds(LatLngBounds bounds, Boolean offline) {
        animateToBounds(bounds, offline != null && offline);
    }

    private void animateToBounds(LatLngBounds bounds, final boolean limitToOfflineZoom) {
        if (mMap == null || bounds == null) {
            return;
        }
        if (bounds.northeast.equals(bounds.southwest)) {
            animateWithStandardZoomTo(bounds.northeast);
            return;
        }
        int padding = DimensionUtils.dpToPx(mActivity, BOUNDS_PADDING_DP);
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (limitToOfflineZoom && getZoom() > MAX_OFFLINE_ZOOM) {
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(MAX_OFFLINE_ZOOM));
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Turns the map north, flat, at the zoom given.
     */
    public void animateToNormalizedMapWithZoom(float zoom) {
        if (mMap != null) {
            CameraPosition camera = mMap.getCameraPosition();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.target, zoom, 0f, 0f)));
        }
    }

    public void moveCamera(CameraUpdate update) {
        if (mMap != null) {
            mMap.moveCamera(update);
        }
    }

    public void animateCamera(CameraUpdate update) {
        if (mMap != null) {
            mMap.animateCamera(update);
        }
    }

    // --- layers

    /**
     * Shows a Google base map, or no Google map below the tile overlays of a tile base layer.
     */
    public void setBaseLayer(MapLayerType type) {
        mBaseLayer = type;
        if (mMap != null && type != null) {
            mMap.setMapType(type.getGoogleMapType());
        }
    }

    /**
     * Moves the camera into the zoom range of the current layers.
     */
    public void adjustZoomLevel() {
        if (mMap != null && mLayerInfo != null) {
            Range range = mLayerInfo.getZoomRange();
            float zoom = getZoom();
            if (range != null && !range.contains(zoom)) {
                mMap.animateCamera(CameraUpdateFactory.zoomTo(range.clamp(zoom)));
            }
        }
    }

    /**
     * True when the base layer is drawn from tiles instead of a Google map.
     */
    public boolean showsCustomLayer() {
        return mBaseLayer != null && !mBaseLayer.isGoogleLayer();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return mMap != null ? mMap.addTileOverlay(options) : null;
    }

    // --- queries

    public float getZoom() {
        return mMap != null ? mMap.getCameraPosition().zoom : 0f;
    }

    /**
     * The position at the centre of the map.
     */
    public LatLng getPosition() {
        return mMap != null ? mMap.getCameraPosition().target : null;
    }

    public float getBearing() {
        return mMap != null ? mMap.getCameraPosition().bearing : 0f;
    }

    public Projection getProjection() {
        return mMap != null ? mMap.getProjection() : null;
    }

    public LatLng fromScreenLocation(Point point) {
        return mMap != null ? mMap.getProjection().fromScreenLocation(point) : null;
    }

    public Point toScreenLocation(LatLng position) {
        return mMap != null ? mMap.getProjection().toScreenLocation(position) : null;
    }

    /**
     * The bounds of the visible part of the map, or null without a map.
     */
    public LatLngBounds getVisibleBounds() {
        return mMap != null ? mMap.getProjection().getVisibleRegion().latLngBounds : null;
    }

    /**
     * The width of the visible part of the map in metres, measured across its middle.
     */
    public float getVisibleDistanceWidth() {
        if (mMap == null) {
            return 0f;
        }
        Projection projection = mMap.getProjection();
        VisibleRegion region = projection.getVisibleRegion();
        int width = getVisibleScreenWidth();
        int height = projection.toScreenLocation(region.nearLeft).y;
        LatLng left = projection.fromScreenLocation(new Point(0, height / 2));
        LatLng right = projection.fromScreenLocation(new Point(width, height / 2));
        float[] results = new float[1];
        Location.distanceBetween(left.latitude, left.longitude, right.latitude, right.longitude, results);
        return results[0];
    }

    /**
     * The width of the map in pixels.
     */
    public int getVisibleScreenWidth() {
        if (mMap == null) {
            return 0;
        }
        Projection projection = mMap.getProjection();
        VisibleRegion region = projection.getVisibleRegion();
        return projection.toScreenLocation(region.farRight).x - projection.toScreenLocation(region.farLeft).x;
    }

    // --- map objects

    public Marker addMarker(MarkerOptions options) {
        if (mMap == null) {
            return null;
        }
        Marker marker = mMap.addMarker(options);
        bringTopMarkerToTop();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        return mMap != null ? mMap.addPolyline(options) : null;
    }

    /**
     * Keeps the marker of the holder above all markers, also above those added later.
     */
    public void setMarkerToBeOnTop(Activity activity, MarkerHolder holder) {
        mTopMarkerHolder = holder;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bringTopMarkerToTop();
            }
        });
    }

    private void bringTopMarkerToTop() {
        if (mTopMarkerHolder != null) {
            Marker marker = mTopMarkerHolder.getMarker();
            if (marker != null) {
                mTopZIndex += 1f;
                marker.setZIndex(mTopZIndex);
            }
        }
    }
}
