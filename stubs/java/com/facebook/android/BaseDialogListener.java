// Stand-in for the Facebook Android SDK (com.facebook.android): sign-in and sharing that never sign anybody in.
package com.facebook.android;

/** Sign-in dialog listener that ignores errors and cancels unless overridden. */
public abstract class BaseDialogListener implements Facebook.DialogListener {

    @Override
    public void onFacebookError(FacebookError error) {
    }

    @Override
    public void onError(DialogError e) {
    }

    @Override
    public void onCancel() {
    }
}
