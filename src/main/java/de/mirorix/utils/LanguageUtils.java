package de.mirorix.utils;

import android.content.Context;

/**
 * Translates standard menu titles: a title that names a string resource (e.g. "Touren", or
 * "Meine Touren" for Meine_Touren) is replaced by that resource's text in the current language.
 * Other titles stay as they are.
 */
public class LanguageUtils {

    private final Context mContext;

    public LanguageUtils(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String translate(String title) {
        if (title == null || title.length() == 0)
            return title;

        int resId = findString(title);
        if (resId == 0)
            resId = findString(title.trim().replaceAll("[^A-Za-z0-9_]", "_"));

        return resId != 0 ? mContext.getString(resId) : title;
    }

    private int findString(String name) {
        if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0)))
            return 0;
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i)))
                return 0;
        }
        return mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
    }
}
