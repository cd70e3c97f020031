/*
 * Static helpers that decode drawable resources from the application's resources into bitmaps and
 * put them on views, either unscaled or scaled to a given size, plus a version-aware background
 * setter.
 */
package de.mirorix.images;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import de.mirorix.application.MyApplication;
import de.mirorix.utils.DimensionUtils;

public class ImageLoader {

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackground(View view, Drawable drawable) {
        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable. A null view is ignored in both cases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (view != null) {
                view.setBackground(drawable);
            }

        } else {
            if (view != null) {
                view.setBackgroundDrawable(drawable);
            }
        }
    }


    /**
     * sets the passed image to the {@link android.widget.ImageView} with the width and height of the original image
     *
     * @param view  {@link android.widget.ImageView ImageView} that should show the image
     * @param resId id of the image that should be shown
     */
    public static void setImage(final ImageView view, int resId) {
        final Bitmap bmp = getImage(resId);
        view.setImageBitmap(bmp);
    }

    public static void setFullscreenImage(Activity activity, ImageView imageView, int image) {
        DimensionUtils.DisplaySize displaySize = DimensionUtils.getDisplaySize(activity);
        // Height is derived from width at a 1280:720 ratio, so a 1080px wide screen gives 1080 ×
        // 1280 / 720 = 1920px; screen height is not used.
        setScaledImage(imageView, image, displaySize.getScreenWidth(), (float) displaySize.getScreenWidth() * 1280 / 720);
    }

    public static void setScaledImage(ImageView imageView, int image, float width, float height) {
        Bitmap backgroundImage = getScaledImage(image, width, height);
        imageView.setImageBitmap(backgroundImage);
    }

    public static Bitmap getScaledImage(int resId, float width, float height) {
        Bitmap bmp = BitmapFactory.decodeResource(MyApplication.getAppResources(), resId);
        // Target sizes are rounded to whole pixels, e.g. 1919.6 becomes 1920.
        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, Math.round(width), Math.round(height), true);
        // createScaledBitmap can return the source itself when the size already matches, so the
        // source is recycled only when a new bitmap was made.
        if (bmp != scaledBmp) {
            bmp.recycle();
        }
        return scaledBmp;
    }


    public static Bitmap getImage(int resId) {
        return BitmapFactory.decodeResource(MyApplication.getAppResources(), resId);
    }
}
