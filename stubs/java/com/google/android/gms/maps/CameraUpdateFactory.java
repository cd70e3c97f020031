/*
 * Stand-in for the Google Maps renderer (com.google.android.gms.maps), written from the app's
 * calls. It keeps what the app sets and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes {@link CameraUpdate}s.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                return cameraPosition;
            }
        });
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                return CameraPosition.builder(map.getCameraPosition()).target(latLng).build();
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                return CameraPosition.builder(map.getCameraPosition()).target(latLng).zoom(zoom).build();
            }
        });
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                return CameraPosition.builder(map.getCameraPosition()).zoom(zoom).build();
            }
        });
    }

    /**
     * Centres the bounds in the map view with the given padding in pixels and the largest zoom
     * that shows them whole. Bearing and tilt become 0.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                int[] p = map.getPaddingPx();
                // When the host view has no size yet, this stub falls back to the size of the
                // display, while Google Maps throws an IllegalStateException if this update is
                // applied before the map has been laid out.
                return fit(map, bounds, map.getViewWidth() - p[0] - p[2], map.getViewHeight() - p[1] - p[3], padding);
            }
        });
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double east = bounds.northeast.longitude;
        double west = bounds.southwest.longitude;
        if (west > east) {
            east += 360.0;
        }
        double fractionX = Projection.mercatorX(east) - Projection.mercatorX(west);
        double fractionY = Projection.mercatorY(bounds.southwest.latitude)
                - Projection.mercatorY(bounds.northeast.latitude);
        double availableX = Math.max(1, width - 2 * padding);
        double availableY = Math.max(1, height - 2 * padding);
        double base = Projection.worldSize(0f, map.getDensity());
        double zoomX = fractionX > 0 ? log2(availableX / (fractionX * base)) : map.getMaxZoomLevel();
        double zoomY = fractionY > 0 ? log2(availableY / (fractionY * base)) : map.getMaxZoomLevel();
        float zoom = (float) Math.min(zoomX, zoomY);
        double centerY = (Projection.mercatorY(bounds.southwest.latitude)
                + Projection.mercatorY(bounds.northeast.latitude)) / 2.0;
        LatLng center = new LatLng(Projection.latitudeOf(centerY), bounds.getCenter().longitude);
        return new CameraPosition(center, zoom, 0f, 0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
