package de.mirorix.utils;

import android.app.Activity;

/**
 * Fullscreen (interstitial) ads for an activity. The ads library in this build is a stand-in that
 * has no interstitials, so no fullscreen ad is ever loaded or shown.
 */
public class AdsFullscreenManager {

    public AdsFullscreenManager(Activity activity) {
        Log.d(getClass(), "no fullscreen ads in " + activity.getClass().getSimpleName());
    }
}
