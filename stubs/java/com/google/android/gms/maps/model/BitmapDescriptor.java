/*
 * Stand-in for the Google Maps renderer (com.google.android.gms.maps), written from the app's
 * calls. It keeps what the app sets and draws no map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image. The stand-in keeps the bitmap (or the resource id) it was made from.
 */
public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

}
