// Stand-in for the Facebook Android SDK (com.facebook.android): sign-in and sharing that never sign anybody in.
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/** Tells the registered listeners how a sign-in ended. */
public class SessionEvents {

    /** Sign-in results; a null error means the user cancelled. */
    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }

    private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();

    public static synchronized void addAuthListener(AuthListener listener) {
        if (!sAuthListeners.contains(listener))
            sAuthListeners.add(listener);
    }

    public static synchronized void removeAuthListener(AuthListener listener) {
        sAuthListeners.remove(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : snapshot()) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : snapshot()) {
            listener.onAuthFail(error);
        }
    }

    // Listeners may remove themselves while being called.
    private static synchronized List<AuthListener> snapshot() {
        return new ArrayList<AuthListener>(sAuthListeners);
    }
}
