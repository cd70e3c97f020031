package de.mirorix.application;

import android.content.Context;

import de.mirorix.framework.UserSetting;
import de.mirorix.share.PdfLayoutOptions;

/**
 * Remembers the last PDF layout choice: pictures on or off and the map scale. Uses the
 * preferences_pdf_layout_settings file.
 */
public class UserPdfLayoutSetting extends UserSetting {

    private static final String PREFERENCES_NAME = "preferences_pdf_layout_settings";

    private static final String KEY_INCLUDE_PICTURES = "includePictures";
    private static final String KEY_MAP_SCALE = "mapScale";

    public UserPdfLayoutSetting(Context context) {
        super(context, PREFERENCES_NAME);
    }

    public boolean includePictures() {
        return getBoolean(KEY_INCLUDE_PICTURES, true);
    }

    /**
     * The stored scale, or the first scale when none (or an unknown one) is stored.
     */
    public PdfLayoutOptions.MapScale mapScale() {
        String name = getString(KEY_MAP_SCALE, null);
        if (name != null) {
            try {
                return PdfLayoutOptions.MapScale.valueOf(name);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return PdfLayoutOptions.MapScale.values()[0];
    }

    public void apply(boolean includePictures, PdfLayoutOptions.MapScale mapScale) {
        setBoolean(KEY_INCLUDE_PICTURES, includePictures);
        setString(KEY_MAP_SCALE, mapScale != null ? mapScale.name() : null);
    }
}
