package de.mirorix.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Wrapper around android.util.Log that uses the calling class's simple name as tag. Debug, info and
 * verbose output is written only when the app is debuggable (decided by {@link #init(Context)});
 * errors are always written.
 */
public class Log {

    private static boolean sDebug = true;

    /**
     * Reads the debuggable flag of the app. Until this is called, everything is logged.
     */
    public static void init(Context context) {
        if (context != null && context.getApplicationInfo() != null) {
            sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public static void d(Class<?> tag, String message) {
        if (sDebug)
            android.util.Log.d(tagOf(tag), String.valueOf(message));
    }

    public static void e(Class<?> tag, String message) {
        android.util.Log.e(tagOf(tag), String.valueOf(message));
    }

    public static void i(Class<?> tag, String message) {
        if (sDebug)
            android.util.Log.i(tagOf(tag), String.valueOf(message));
    }

    public static void v(Class<?> tag, String message) {
        if (sDebug)
            android.util.Log.v(tagOf(tag), String.valueOf(message));
    }

    private static String tagOf(Class<?> tag) {
        if (tag == null)
            return "mirorix";
        // Anonymous classes have an empty simple name, so their full name is used instead.
        String name = tag.getSimpleName();
        return name.length() > 0 ? name : tag.getName();
    }
}
