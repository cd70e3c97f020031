/*
 * Maps the display's rotation and size to an ActivityInfo orientation constant for locking, and
 * posts a delayed release of the lock to the main thread.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

/**
 * Locking the screen orientation to the current one and releasing the lock.
 */
public class OrientationUtils {

    /**
     * After delayMs the activity follows the sensor again.
     */
    public static void resetActivityToAutoOrientation(final Activity activity, long delayMs) {
        // Posting to the main looper runs setRequestedOrientation on the UI thread from any
        // calling thread. The activity is held until the delay ends and is skipped if it is
        // finishing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing())
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }, delayMs);
    }

    /**
     * The ActivityInfo.SCREEN_ORIENTATION_* value that keeps the screen as it is now, taking the
     * device's natural orientation (portrait phones, landscape tablets) into account.
     */
    public static int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // The natural orientation comes from rotation and size. A phone at ROTATION_90 showing
        // 1920x1080 has width > height, so it is natural portrait; a tablet at ROTATION_90 showing
        // 800x1280 is not. A square display at 0 or 180 counts as portrait.
        boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height >= width)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height);

        if (naturalPortrait) {
            switch (rotation) {
                // On a natural-portrait device, 90 is landscape, 180 is upside down and 270 is the
                // other landscape.
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            // On a natural-landscape device every rotation is shifted by a quarter turn: 90 gives
            // portrait and 270 gives reverse portrait.
            switch (rotation) {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }
}
