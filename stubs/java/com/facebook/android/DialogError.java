// Stand-in for the Facebook Android SDK (com.facebook.android): sign-in and sharing that never sign anybody in.
package com.facebook.android;

/** An error of the sign-in dialog. */
public class DialogError extends Exception {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
