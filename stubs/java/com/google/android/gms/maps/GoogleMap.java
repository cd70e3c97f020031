/*
 * Stand-in for the Google Maps renderer (com.google.android.gms.maps), written from the app's
 * calls. It keeps what the app sets and draws no map.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}. The stand-in keeps the markers, lines, tile overlays,
 * camera position, padding, location source and listeners the app sets, and draws nothing.
 * Camera animations finish at once.
 */
public class GoogleMap implements Marker.Owner, Polyline.Owner, TileOverlay.Owner {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    /**
     * Gives the views of a marker's info window.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * Told when a camera animation ends.
     */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
    private final UiSettings mUiSettings = new UiSettings();
    private final int[] mPadding = new int[4];

    private View mHostView;
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private LocationSource mLocationSource;
    private boolean mMyLocationEnabled;
    private boolean mLocationSourceActive;
    private Location mMyLocation;
    private Marker mInfoWindowMarker;

    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap() {
    }

    /**
     * The view the map is shown in; its size is the size of the map.
     */
    void setHostView(View hostView) {
        mHostView = hostView;
    }

    int getViewWidth() {
        if (mHostView != null && mHostView.getWidth() > 0) {
            return mHostView.getWidth();
        }
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    int getViewHeight() {
        if (mHostView != null && mHostView.getHeight() > 0) {
            return mHostView.getHeight();
        }
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    int[] getPaddingPx() {
        return mPadding.clone();
    }

    // --- map objects

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        mPolylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        mTileOverlays.add(overlay);
        return overlay;
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        mMarkers.remove(marker);
    }

    @Override
    public void onInfoWindowShown(Marker marker, boolean shown) {
        if (shown) {
            if (mInfoWindowMarker != null && mInfoWindowMarker != marker) {
                mInfoWindowMarker.hideInfoWindow();
            }
            mInfoWindowMarker = marker;
            if (mInfoWindowAdapter != null && mInfoWindowAdapter.getInfoWindow(marker) == null) {
                mInfoWindowAdapter.getInfoContents(marker);
            }
        } else if (mInfoWindowMarker == marker) {
            mInfoWindowMarker = null;
        }
    }

    @Override
    public void onPolylineRemoved(Polyline polyline) {
        mPolylines.remove(polyline);
    }

    @Override
    public void onTileOverlayRemoved(TileOverlay overlay) {
        mTileOverlays.remove(overlay);
    }

    // --- map type, padding, settings

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public float getMaxZoomLevel() {
        // This stub always returns 21, while Google Maps returns the maximum for the current
        // camera position and map type, which can be lower, for example on satellite tiles.
        return MAX_ZOOM;
    }

    // --- my location

    public void setLocationSource(LocationSource source) {
        deactivateLocationSource();
        mLocationSource = source;
        activateLocationSource();
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This stub makes no permission check, unlike Google Maps, which throws a
        // SecurityException when the my-location layer is enabled without a location permission.
        mMyLocationEnabled = enabled;
        if (enabled) {
            activateLocationSource();
        } else {
            deactivateLocationSource();
        }
    }

    private void activateLocationSource() {
        // With no source set, nothing supplies locations in this stub, whereas Google Maps then
        // uses its built-in location provider.
        if (mMyLocationEnabled && mLocationSource != null && !mLocationSourceActive) {
            mLocationSourceActive = true;
            mLocationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mMyLocation = location;
                }
            });
        }
    }

    private void deactivateLocationSource() {
        if (mLocationSourceActive && mLocationSource != null) {
            mLocationSourceActive = false;
            mLocationSource.deactivate();
        }
    }

    // --- listeners

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /**
     * This listener, like the click and drag listeners, is kept but never called in this stub,
     * which takes no touch input, unlike Google Maps.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    // --- camera

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, getViewWidth(), getViewHeight(), getDensity(), mPadding);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        mCamera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // This stub calls onFinish before returning and never calls onCancel, while Google Maps
        // calls onFinish when the animation ends and onCancel if it is interrupted.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

}
