// Stand-in for the Facebook Android SDK (com.facebook.android): sign-in and sharing that never sign anybody in.
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps a Facebook session's token in the app's preferences. */
public class SessionStore {

    private static final String PREFS = "facebook-session";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_EXPIRES = "expires_in";

    public static boolean save(Facebook session, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_TOKEN, session.getAccessToken());
        editor.putLong(KEY_EXPIRES, session.getAccessExpires());
        return editor.commit();
    }

    public static boolean restore(Facebook session, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        session.setAccessToken(prefs.getString(KEY_TOKEN, null));
        session.setAccessExpires(prefs.getLong(KEY_EXPIRES, 0));
        return session.isSessionValid();
    }

    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
