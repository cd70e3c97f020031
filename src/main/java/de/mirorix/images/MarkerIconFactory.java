/*
 * Builds Google Maps marker icons by drawing onto a blank ARGB bitmap in a fixed order: a filled
 * circle in the customer colour, then an optional overlay (a category icon or text), then a shared
 * base bitmap from resources. The result is shrunk to half size on low-density screens and
 * three-quarter size on medium-density screens. Category and cluster icons are memoised as
 * BitmapDescriptors in one static map keyed by the input string. Category icon bitmaps are looked
 * up in the image-loader disk cache first, then in the API cache, then fetched over HTTP, and
 * stored back to disk. clearCachedBitmaps releases the decoded base bitmaps and empties the
 * descriptor map; the next call decodes the bases again.
 */
package de.mirorix.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.apkexpansion.ApiCacheAccess;
import de.mirorix.application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class MarkerIconFactory {
    /**
     * Decoded base images, loaded lazily and reused across calls; every user re-decodes when the
     * field is null or the bitmap has been recycled, so clearCachedBitmaps can drop them at any
     * time.
     */
    private static Bitmap clusterMarkerBaseCached;
    private static Bitmap categoryMarkerBaseCached;
    /**
     * Shared by newCategoryMarkerIcon and newClusterMarkerIcon, so a category name and a
     * cluster-size string that are equal map to the same entry; a null category name is a valid
     * key as well.
     */
    private static HashMap<String, BitmapDescriptor> cachedBitmapDescriptors
            = new HashMap<>();

    private static final String ICON_NAME = "icon-hires-%s";
    private static final int TEXT_SIZE = 42;
    public static final String CATEGORY_ICON_BASE_URL
            = "http://res.icons.example/icons/markers/%1$s/%1$s.geocontent.png";
    private static final float CATEGORY_ICON_SCALE_RATIO = 0.5f;

    /**
     * Centre and radius of the coloured disc in base-bitmap pixels, before density scaling; the
     * routing marker reuses the same disc.
     */
    private static final float CIRCLE_CENTER_X = 42f;
    private static final float CIRCLE_CENTER_Y = 42f;
    private static final float CIRCLE_RADIUS = 30f;

    /** Returns a {@link BitmapDescriptor} for the category {@code iconName}. If {@code iconName} is
     * {@code null} or "default" the returned BitmapDescriptor is rendered without a category icon. */
    public static BitmapDescriptor newCategoryMarkerIcon(String iconName) {
        BitmapDescriptor bDescriptor;
        // A cache hit returns the stored descriptor and skips all drawing and disk or network
        // access.
        if (cachedBitmapDescriptors.containsKey(iconName)) {
            bDescriptor = cachedBitmapDescriptors.get(iconName);
        } else {
            Bitmap catBmp = null;
            // Both null and "default" produce a pin with only the coloured disc and no category
            // icon.
            if (iconName != null && !iconName.equals("default")) {
                catBmp = getCategoryIcon(iconName);
            }

            if (categoryMarkerBaseCached == null || categoryMarkerBaseCached.isRecycled()) {
                categoryMarkerBaseCached = BitmapFactory.decodeResource(
                        MyApplication.getAppResources(), R.drawable.img_icon_pin);
            }
            Bitmap resultBmp = Bitmap.createBitmap(
                    categoryMarkerBaseCached.getWidth(),
                    categoryMarkerBaseCached.getHeight(), Bitmap.Config.ARGB_8888);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(resultBmp);

            paint.setColor(MyApplication.getAppResources().getColor(R.color.customer_color));
            // The disc is drawn first, so the pin bitmap drawn last covers it and it shows only
            // where the pin is transparent.
            canvas.drawCircle(CIRCLE_CENTER_X, CIRCLE_CENTER_Y, CIRCLE_RADIUS, paint);

            if (catBmp != null) {
                Matrix catScaleMatrix = new Matrix();
                // Translation centres the icon horizontally at the top, using integer halves; for
                // example, a base 84 wide and an icon 64 wide gives an x offset of 42 - 32 = 10.
                catScaleMatrix.postTranslate(
                        (categoryMarkerBaseCached.getWidth()/2) - (catBmp.getWidth()/2), 0);
                // The scale is applied after the translation and around the point (width/2,
                // height/2.5), so the icon shrinks to half size toward that point rather than
                // toward the origin.
                catScaleMatrix.postScale(CATEGORY_ICON_SCALE_RATIO, CATEGORY_ICON_SCALE_RATIO,
                        (categoryMarkerBaseCached.getWidth()/2),
                        (categoryMarkerBaseCached.getHeight()/2.5f));
                canvas.drawBitmap(catBmp, catScaleMatrix, paint);
            }

            // The pin base is drawn last so that it lies on top of both the disc and the category
            // icon.
            canvas.drawBitmap(categoryMarkerBaseCached, 0, 0, paint);

            int deviceDensity = MyApplication.getAppResources().getDisplayMetrics().densityDpi;
            // For example, a 100 x 120 result becomes 50 x 60 on low density and 75 x 90 on medium
            // density; every other density keeps the original size. The unscaled bitmap is
            // recycled once the scaled copy exists.
            if (deviceDensity == DisplayMetrics.DENSITY_LOW) {
                Bitmap scaledResultBmp = Bitmap.createScaledBitmap(resultBmp,
                        (int)(resultBmp.getWidth()*0.5f),
                        (int)(resultBmp.getHeight()*0.5f),
                        true);
                resultBmp.recycle();
                bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledResultBmp);
            } else if (deviceDensity == DisplayMetrics.DENSITY_MEDIUM) {
                Bitmap scaledResultBmp = Bitmap.createScaledBitmap(resultBmp,
                        (int)(resultBmp.getWidth()*0.75f),
                        (int)(resultBmp.getHeight()*0.75f),
                        true);
                resultBmp.recycle();
                bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledResultBmp);
            } else {
                bDescriptor = BitmapDescriptorFactory.fromBitmap(resultBmp);
            }
            // The entry is stored only after the descriptor has been built, so a failure while
            // drawing leaves no entry in the map.
            cachedBitmapDescriptors.put(iconName, bDescriptor);
        }

        return bDescriptor;
    }

    /**
     * Returns the Width of the Cluster Marker depending on the DPI environment of the phone
     *
     * @return int - the Width of the cluster Marker
     */
    public static int getClusterMarkerWidth() {
        int clusterMarkerWidth = 0;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image bounds are decoded, into options.outWidth, so no pixel memory is
        // allocated for this size query.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(MyApplication.getAppResources(), R.drawable
                .img_cluster_marker, options);

        int deviceDensity = MyApplication.getAppResources().getDisplayMetrics().densityDpi;
        // Uses the same 0.5 and 0.75 factors as newClusterMarkerIcon, so the width reported here
        // matches the width of the icons it produces.
        if (deviceDensity == DisplayMetrics.DENSITY_LOW) {
            clusterMarkerWidth = (int) (options.outWidth * 0.5f);
        } else if (deviceDensity == DisplayMetrics.DENSITY_MEDIUM) {
            clusterMarkerWidth = (int) (options.outWidth * 0.75f);
        } else {
            clusterMarkerWidth = options.outWidth;
        }

        return clusterMarkerWidth;
    }

    /**
     * Draws the pin with white text in place of a category icon and returns a plain Bitmap; unlike
     * the other builders, it does not store the result in the descriptor map.
     */
    public static Bitmap newRoutingMarkerIcon(String text) {
        if (categoryMarkerBaseCached == null || categoryMarkerBaseCached.isRecycled()) {
            categoryMarkerBaseCached = BitmapFactory.decodeResource(
                    MyApplication.getAppResources(), R.drawable.img_icon_pin);
        }

        Bitmap resultBmp = Bitmap.createBitmap(
                categoryMarkerBaseCached.getWidth(),
                categoryMarkerBaseCached.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBmp);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        paint.setColor(MyApplication.getAppResources().getColor(R.color.customer_color));
        canvas.drawCircle(CIRCLE_CENTER_X, CIRCLE_CENTER_Y, CIRCLE_RADIUS, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(Color.WHITE);
        // The text is left-aligned with its baseline at (28, 54) in base-bitmap pixels, at size
        // 42; it is drawn after the disc and before the pin, so the pin covers any part that
        // overlaps it.
        canvas.drawText(text, 28, 54, paint);

        canvas.drawBitmap(categoryMarkerBaseCached, 0, 0, paint);

        // Starts as the unscaled bitmap so that high-density screens return it as is; on low and
        // medium density it is replaced and the original is recycled.
        Bitmap scaledResultBmp = resultBmp;
        int deviceDensity = MyApplication.getAppResources().getDisplayMetrics().densityDpi;
        if (deviceDensity == DisplayMetrics.DENSITY_LOW) {
            scaledResultBmp = Bitmap.createScaledBitmap(resultBmp,
                    (int)(resultBmp.getWidth()*0.5f),
                    (int)(resultBmp.getHeight()*0.5f),
                    true);
            resultBmp.recycle();
        } else if (deviceDensity == DisplayMetrics.DENSITY_MEDIUM) {
            scaledResultBmp = Bitmap.createScaledBitmap(resultBmp,
                    (int)(resultBmp.getWidth()*0.75f),
                    (int)(resultBmp.getHeight()*0.75f),
                    true);
            resultBmp.recycle();
        }

        return scaledResultBmp;
    }

    /**
     * Returns A Bitmap which displays the amount of tours/pois in a Cluster on the Map
     *
     * @param clusterSize - The amount of tours/pois on the cluster to be displayed
     * @return BitmapDescriptor the bitmap which will be injected into the cluster marker
     */
    public static BitmapDescriptor newClusterMarkerIcon(String clusterSize) {
        BitmapDescriptor bDescriptor;
        // The same map as the category icons; the key is the text shown on the marker.
        if (cachedBitmapDescriptors.containsKey(clusterSize)) {
            bDescriptor = cachedBitmapDescriptors.get(clusterSize);
        } else {
            if (clusterMarkerBaseCached == null || clusterMarkerBaseCached.isRecycled()) {
                clusterMarkerBaseCached =
                        BitmapFactory.decodeResource(MyApplication.getAppResources(),
                                R.drawable.img_cluster_marker);
            }
            Bitmap resultBmp = Bitmap.createBitmap(
                    clusterMarkerBaseCached.getWidth(),
                    clusterMarkerBaseCached.getHeight(),
                    Bitmap.Config.ARGB_8888);

            Paint clusterMarkerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            clusterMarkerPaint
                    .setColor(MyApplication.getAppResources().getColor(R.color.customer_color));
            Canvas canvas = new Canvas(resultBmp);
            // The disc is centred on the base bitmap, unlike the pin, whose disc sits at a fixed
            // point.
            canvas.drawCircle(
                    clusterMarkerBaseCached.getWidth()/2,
                    clusterMarkerBaseCached.getHeight()/2,
                    CIRCLE_RADIUS,
                    clusterMarkerPaint);

            clusterMarkerPaint.setTextAlign(Paint.Align.CENTER);
            clusterMarkerPaint.setStyle(Paint.Style.FILL);
            int textSize = 20;
            // Longer labels get smaller text so they fit inside the disc: "999" uses 20, "1000"
            // uses 19, and "12345" uses 17.
            if (clusterSize.length() > 4) {
                textSize = 17;
            } else if (clusterSize.length() > 3) {
                textSize = 19;
            }
            clusterMarkerPaint.setTextSize(textSize);
            clusterMarkerPaint.setColor(Color.WHITE);
            Rect textBounds = new Rect();
            clusterMarkerPaint.getTextBounds(clusterSize, 0, clusterSize.length(), textBounds);
            // With centre alignment, x is the horizontal middle. The baseline sits half the
            // measured glyph height below the vertical middle, which centres the text vertically;
            // for example, a glyph height of 14 puts the baseline 7 pixels below the middle.
            canvas.drawText(clusterSize, clusterMarkerBaseCached.getWidth()/2,
                    (clusterMarkerBaseCached.getHeight()/2)+((textBounds.bottom-textBounds.top)/2),
                    clusterMarkerPaint);

            canvas.drawBitmap(clusterMarkerBaseCached, 0, 0, clusterMarkerPaint);

            int deviceDensity = MyApplication.getAppResources().getDisplayMetrics().densityDpi;
            if (deviceDensity == DisplayMetrics.DENSITY_LOW) {
                Bitmap scaledResultBmp = Bitmap.createScaledBitmap(resultBmp,
                        (int)(resultBmp.getWidth()*0.5f),
                        (int)(resultBmp.getHeight()*0.5f),
                        true);
                resultBmp.recycle();
                bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledResultBmp);
            } else if (deviceDensity == DisplayMetrics.DENSITY_MEDIUM) {
                Bitmap scaledResultBmp = Bitmap.createScaledBitmap(resultBmp,
                        (int)(resultBmp.getWidth()*0.75f),
                        (int)(resultBmp.getHeight()*0.75f),
                        true);
                resultBmp.recycle();
                bDescriptor = BitmapDescriptorFactory.fromBitmap(scaledResultBmp);
            } else {
                bDescriptor = BitmapDescriptorFactory.fromBitmap(resultBmp);
            }
            cachedBitmapDescriptors.put(clusterSize, bDescriptor);
        }
        return bDescriptor;
    }

    private static Bitmap getBitmapFromCacheDir(String filename) throws IOException {
        // A null cache directory is turned into an IOException, so getCategoryIcon falls through
        // to its next source in the same way as for a missing file.
        File cacheDir = ImageLoaderManager.getImageLoaderCacheDir(MyApplication.getAppContext());
        if (cacheDir != null) {
            File in = new File(cacheDir, filename);
            FileInputStream fis = new FileInputStream(in);
            try {
                return BitmapFactory.decodeStream(fis);
            } finally {
                fis.close();
            }
        } else {
            throw new IOException("ImageLoader cacheDir is null");
        }
    }

    /**
     * Gets an iconName and tries the following sources in that order until one of them
     * does not fail:
     *  1. Try to get an existing icon from the ImageLoader disk cache
     *  2. Get an icon from the APKExpansion file
     *  3. Download the icon from the web
     * Icons from steps 2 and 3 are stored in the ImageLoader disk cache.
     *
     * @param iconName is the name of the iconBmp
     * @return Bitmap with the icon image
     */
    public static Bitmap getCategoryIcon(String iconName) {
        Bitmap catBmp = null;
        // The icon name fills both %1$s placeholders of the URL template.
        String requestUri = String.format(CATEGORY_ICON_BASE_URL, iconName);
        // The on-disk file name is the decimal hash code of the full URL, so reading in
        // getBitmapFromCacheDir and writing in cacheCategoryIcon agree on the name.
        String filename = String.valueOf(requestUri.hashCode());

        // check if iconBmp exists in ImageLoader cache
        try {
            // Only an IOException, such as a missing file, moves on to the next source; a file
            // that exists but does not decode returns null here without trying the others.
            catBmp = getBitmapFromCacheDir(filename);
        } catch (IOException e) {
            // bitmap was not in cache dir
            e.printStackTrace();

            // get icon from the api cache
            try {
                // The API cache is looked up by the icon-hires-%s name rather than by the URL
                // hash.
                InputStream inputStream = ApiCacheAccess
                        .getIconStream(MyApplication.getAppContext()
                                , String.format(ICON_NAME, iconName));
                try {
                    catBmp = BitmapFactory.decodeStream(inputStream);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                // Called with the decoded bitmap, which may be null; cacheCategoryIcon writes
                // nothing in that case.
                cacheCategoryIcon(catBmp, filename);
            } catch (IOException err) {
                // bitmap not in the api cache
                err.printStackTrace();

                // get icon from web and store in cache dir
                catBmp = getBitmapFromWeb(requestUri);
                // Reached only if the API-cache lookup throws; the downloaded bitmap, possibly
                // null, is then written to disk for the next call.
                cacheCategoryIcon(catBmp, filename);
            }
        }
        return catBmp;
    }

    /**
     * Downloads an icon from the given url into a Bitmap object
     *
     * @param requestUrl is the full url to get the iconBmp resource
     * @return Bitmap with the icon image
     */
    public static Bitmap getBitmapFromWeb(String requestUrl) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(requestUrl);
            // Every exception, including a content object that is not an InputStream, is caught
            // below, so a failed download returns null instead of throwing.
            InputStream istream = (InputStream) url.getContent();
            try {
                bitmap = BitmapFactory.decodeStream(istream);
            } finally {
                istream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Stores the iconBmp in the ImageLoader cache directory
     *
     * @param bitmap is the iconBmp which should be stored
     * @param filename is the filename under which the iconBmp should be saved
     */
    private static void cacheCategoryIcon(Bitmap bitmap, String filename) {
        // A null bitmap is skipped; write errors are printed and swallowed, so caching never fails
        // the caller.
        if (bitmap != null) {
            try {
                File cacheDir = ImageLoaderManager.getImageLoaderCacheDir(MyApplication
                        .getAppContext());
                File out = new File(cacheDir, filename);
                FileOutputStream fos = new FileOutputStream(out);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bitmap is compressed as PNG straight into the file stream.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                byte[] bytes = baos.toByteArray();
                fos.write(bytes);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recycles both base bitmaps and empties the descriptor map; any builder called afterwards
     * decodes fresh bases because of its null and isRecycled checks.
     */
    public static void clearCachedBitmaps() {
        if (clusterMarkerBaseCached != null) {
            clusterMarkerBaseCached.recycle();
            clusterMarkerBaseCached = null;
        }
        if (categoryMarkerBaseCached != null) {
            categoryMarkerBaseCached.recycle();
            categoryMarkerBaseCached = null;
        }
        cachedBitmapDescriptors.clear();
    }
}
