// Stand-in for the Facebook Android SDK (com.facebook.android): sign-in and sharing that never sign anybody in.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Facebook session stand-in. No sign-in is possible: authorize reports an error to its listener,
 * the session is never valid and requests fail.
 */
public class Facebook {

    /** Results of the sign-in dialog. */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError error);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /**
     * Reports "sign-in not available" to the listener, on the main thread after this call
     * returns.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFacebookError(new FacebookError("Facebook sign-in is not available"));
            }
        });
    }

    /** No sign-in activity is ever started, so there is no result to take. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** Graph requests need a session, which never exists here. */
    public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
        throw new IOException("not signed in to Facebook");
    }

    String getAccessToken() {
        return mAccessToken;
    }

    long getAccessExpires() {
        return mAccessExpires;
    }

    void setAccessToken(String token) {
        mAccessToken = token;
    }

    void setAccessExpires(long time) {
        mAccessExpires = time;
    }
}
