package de.mirorix.application;

import android.content.Context;
import android.content.res.Resources;

import de.mirorix.utils.Log;

/**
 * Base of the configuration loaders (AppProperties, ApiSettings, MapLayerSettings, ...): static
 * helpers reading resources of the application context. They are static because AppProperties
 * uses them from static code.
 */
public abstract class PropertyLoader {

    protected PropertyLoader() {
    }

    public static Context getContext() {
        return MyApplication.getAppContext();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    /**
     * A missing resource reads as false.
     */
    public static boolean getBoolean(final int resId) {
        try {
            return getResources().getBoolean(resId);
        } catch (Resources.NotFoundException e) {
            Log.e(PropertyLoader.class, "bool resource not found: " + resId);
            return false;
        }
    }

    /**
     * A missing resource gives the default value.
     */
    public static int getInteger(final int resId, final int defaultValue) {
        try {
            return getResources().getInteger(resId);
        } catch (Resources.NotFoundException e) {
            Log.e(PropertyLoader.class, "integer resource not found: " + resId);
            return defaultValue;
        }
    }

    /**
     * Throws {@link Resources.NotFoundException} for a missing resource, which some callers
     * catch to treat the feature as absent.
     */
    public static String getString(final int resId) {
        return getResources().getString(resId);
    }
}
