// Stand-in for the Facebook Android SDK (com.facebook.android): sign-in and sharing that never sign anybody in.
package com.facebook.android;

/** An error reported by Facebook. */
public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
