/*
 * A single shared loader shows images read from the app's assets in ImageViews and keeps up to 4
 * MiB of decoded bitmaps in an LRU cache keyed by asset path. setImage serves a cache hit at once.
 * Otherwise it tags the view with the path and decodes the asset in a task handed to
 * Action.executeAsynchronous. It then caches the bitmap and posts it to the view, skipping it if
 * the view's tag has changed meanwhile. Read failures are logged and leave the view as it was.
 */
package de.mirorix.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import de.mirorix.framework.Action;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images from the app's assets (e.g. "AdditionalImages/x.png") into ImageViews in the
 * background and keeps the decoded bitmaps in a small memory cache.
 */
public class AssetImageLoader {

    /**
     * The limit is in bytes because sizeOf reports bytes. A 512x512 ARGB_8888 bitmap takes 2048
     * row bytes × 512 = 1 MiB, so about four such images fit.
     */
    private static final int CACHE_SIZE_BYTES = 4 * 1024 * 1024;

    private static AssetImageLoader instance;

    private final Context mContext;
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(CACHE_SIZE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Reports the bitmap's memory in bytes so the LRU limit counts memory, not entries.
            // The least recently used entries are evicted once the total exceeds the limit.
            return value.getRowBytes() * value.getHeight();
        }
    };

    private AssetImageLoader(Context context) {
        // Holding the application context instead of an activity keeps the long-lived singleton
        // from pinning an activity. The given context is used only when it has none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Synchronized so that two first calls at the same moment still create only one loader. The
     * context of any later call is ignored.
     */
    public static synchronized AssetImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AssetImageLoader(context);
        }
        return instance;
    }

    /**
     * Shows the asset image in the view; nothing changes when the asset cannot be read.
     */
    public void setImage(final ImageView imageView, final String assetPath) {
        if (imageView == null || assetPath == null) {
            return;
        }
        Bitmap cached = mCache.get(assetPath);
        if (cached != null) {
            // The tag is set on a cache hit too, so an earlier pending load for another path no
            // longer matches and cannot overwrite this image.
            imageView.setTag(assetPath);
            imageView.setImageBitmap(cached);
            return;
        }
        // Tagging before the task starts lets the posted runnable tell whether this is still the
        // latest request for the view.
        imageView.setTag(assetPath);
        Action.executeAsynchronous(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(assetPath);
                // A failed decode caches nothing, so the next call for the same path tries again.
                if (bitmap == null) {
                    return;
                }
                // Two concurrent requests for the same path both decode, and the later put
                // replaces the earlier entry.
                mCache.put(assetPath, bitmap);
                // The bitmap is set through post because the view may only be changed on the UI
                // thread.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been given another image meanwhile.
                        if (assetPath.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(String assetPath) {
        InputStream in = null;
        try {
            in = mContext.getAssets().open(assetPath);
            // decodeStream yields null for data it cannot decode, which setImage treats like an
            // unreadable asset.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(getClass(), "cannot read asset " + assetPath + ": " + e.getMessage());
            return null;
        } finally {
            // Closing in finally releases the stream after success and after failure alike; a
            // failed close is only logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d(getClass(), "close failed: " + e.getMessage());
                }
            }
        }
    }
}
