/*
 * load() starts one background job per template image. Category icons are built by
 * MarkerIconFactory in a task handed to Action.executeAsynchronous. Server images go through the
 * shared Universal Image Loader, with a target size when both sides are given. Each bitmap that
 * arrives goes to setImage, which encodes it as a base64 PNG data URL and posts a script to the
 * WebView. The script finds the element by id, sets its src and makes it visible. Images can
 * arrive in any order, and each only touches its own tag.
 */
package de.mirorix.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.mirorix.framework.Action;
import de.mirorix.utils.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the images of an HTML template in the background and puts each one into its empty img
 * tag of the page shown in the WebView (found by tag id), as a data URL set through JavaScript.
 * Category icons come from {@link MarkerIconFactory}, other images from the image server.
 */
public class JSTemplateImageLoader {

    private final Context mContext;
    private final WebView mWebView;
    private final List<ImageLoaderManager.TemplateImage> mImages;

    public JSTemplateImageLoader(Context context, WebView webView, List<ImageLoaderManager.TemplateImage> images) {
        mContext = context;
        mWebView = webView;
        // The copy keeps later changes to the caller's list out of the loop in load; a null list
        // becomes empty, so load then does nothing.
        mImages = images != null ? new ArrayList<ImageLoaderManager.TemplateImage>(images) : new ArrayList<ImageLoaderManager.TemplateImage>();
    }

    /**
     * Starts loading all images; each is set into the page as soon as it is there.
     */
    public void load() {
        // getImageLoaderInstance configures the loader on first use, which has to happen before
        // any loadImage call.
        ImageLoader imageLoader = ImageLoaderManager.getImageLoaderInstance(mContext);
        for (final ImageLoaderManager.TemplateImage image : mImages) {
            // Without a tag id there is no element to put the image into, so the entry is skipped.
            // A non-icon entry without an image id is skipped by the branches below.
            if (image == null || image.getTagId() == null) {
                continue;
            }
            if (image.isCategoryIcon()) {
                Action.executeAsynchronous(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap icon = MarkerIconFactory.getCategoryIcon(image.getIconName());
                        if (icon != null) {
                            setImage(image.getTagId(), icon);
                        }
                    }
                });
            } else if (image.getImageId() != null) {
                // A size is passed only when both sides are positive. An image of 200 by 0 (aspect
                // ratio kept) gets null here and is loaded without a target size.
                ImageSize size = image.getWidth() > 0 && image.getHeight() > 0 ? new ImageSize(image.getWidth(), image.getHeight()) : null;
                SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The bitmap is checked for null before it is encoded.
                        if (loadedImage != null) {
                            setImage(image.getTagId(), loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A failed load is only logged; the element stays as the template left it.
                        Log.d(JSTemplateImageLoader.class, "could not load " + imageUri);
                    }
                };
                if (size != null) {
                    imageLoader.loadImage(image.getUrl(), size, listener);
                } else {
                    imageLoader.loadImage(image.getUrl(), listener);
                }
            }
        }
    }

    /**
     * Encodes the bitmap as PNG and sets it as source of the tag, on the UI thread.
     */
    private void setImage(final String tagId, final Bitmap bitmap) {
        final String dataUrl;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // NO_WRAP keeps the base64 text on one line, since a line break would end the
            // JavaScript string literal it is put into.
            dataUrl = "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (RuntimeException e) {
            Log.e(getClass(), "could not encode image for " + tagId + ": " + e);
            return;
        }
        // The tag id is escaped because it sits in a single-quoted JavaScript string. The data URL
        // holds only its prefix and base64 characters, so it needs no escaping.
        final String script = "(function(){var e=document.getElementById('" + escape(tagId) + "');if(e!=null){e.src='" + dataUrl
                + "';e.style.visibility='visible';}})();";
        // Posted because the WebView may only be called on the UI thread, while the loading
        // callbacks can run on other threads.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from API 19 (KitKat) on; older versions run the script
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript(script, null);
                } else {
                    mWebView.loadUrl("javascript:" + script);
                }
            }
        });
    }

    private static String escape(String value) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again; for example a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
