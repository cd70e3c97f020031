/*
 * Posts a sharing bundle to a Facebook Graph endpoint, logging in first when the restored session
 * is not valid. postMessageOnWall either posts at once or stores the bundle in the inner
 * SessionHandler, registers it with SessionEvents and starts authorization, whose outcome comes
 * back through SessionEvents to resume the post. Each post runs on its own thread and hands its
 * result to the constructing thread through mHandler. A rejected post made with an existing
 * session clears the stored session and logs in once more, while a post made right after login
 * never retries. SessionHandler allows one repeated login after a login error.
 */
package de.mirorix.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.BaseDialogListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;

public class FacebookConnector {
    /**
     * Passed to every authorize call; publishing is the only permission requested.
     */
    private static final String[] PERMISSIONS = new String[]{"publish_actions"};
    /**
     * Request code given to authorize and replayed into authorizeCallback so the SDK can match the
     * returned activity result.
     */
    public static final int AUTHORIZE_ACTIVITY_CODE = 8004;

    private Facebook mFacebook;
    private Handler mHandler;
    private Activity mActivity;
    private Context mContext;
    private SessionHandler mSessionHandler;

    public FacebookConnector(final Activity activity) {
        this.mContext = activity;
        this.mActivity = activity;
        String appId = mContext.getString(R.string.facebook_id);
        mFacebook = new Facebook(appId);
        mSessionHandler = new SessionHandler();
        // When no saved session can be restored into mFacebook, the stored session data is
        // cleared.
        if (!SessionStore.restore(mFacebook, mContext)) {
            SessionStore.clear(mContext);
        }

        // Bound to the looper of the constructing thread; the post thread uses it to run toasts,
        // listener removal and re-login there.
        mHandler = new Handler();
    }

    public void postMessageOnWall(FacebookBundle sharingBundle) {
        // A direct post passes retryLoginOnError as true, so a rejected post is followed by one
        // login and a repeated post.
        if (mFacebook.isSessionValid()) {
            postAsync(sharingBundle, true);
        } else {
            loginThenPostAsync(sharingBundle);
        }
    }

    private void loginThenPostAsync(FacebookBundle sharingBundle) {
        // Also rearms SessionHandler's single retry after a login error.
        mSessionHandler.setSharingBundle(sharingBundle);
        // This instance's listener is registered for each login and stays registered until a post
        // succeeds, fails for good, or login ends.
        removeAuthListener();
        SessionEvents.addAuthListener(mSessionHandler);
        login();
    }

    private void login() {
        // Only hosts implementing IFacebookLoginActivity get a handler, through which they pass
        // the authorization activity's result to authorizeCallback.
        if (mActivity instanceof IFacebookLoginActivity) {
            IFacebookLoginActivity loginActivity = (IFacebookLoginActivity) mActivity;
            loginActivity.setLoginHandler(new IFacebookLoginHandler() {
                @Override
                public void handleActivityResult(int resultCode, Intent data) {
                    mFacebook.authorizeCallback(AUTHORIZE_ACTIVITY_CODE, resultCode, data);
                }
            });
        }
        // Each dialog outcome becomes a SessionEvents call, which reaches SessionHandler only
        // while it is registered.
        mFacebook.authorize(mActivity, PERMISSIONS, AUTHORIZE_ACTIVITY_CODE, new BaseDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                SessionEvents.onLoginSuccess();
            }
            @Override
            public void onFacebookError(FacebookError error) {
                SessionEvents.onLoginError(error.getMessage());
            }

            @Override
            public void onError(DialogError e) {
                SessionEvents.onLoginError(e.getMessage());
            }

            @Override
            public void onCancel() {
                // Cancelling reports a null error, which onAuthFail treats as a silent stop with
                // no second login and no toast.
                SessionEvents.onLoginError(null);
            }
        });
    }

    private void postAsync(final FacebookBundle sharingBundle, final boolean retryLoginOnError) {
        // The dialog is indeterminate and not cancellable, with an empty title.
        final ProgressDialog progressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string._Verarbeite_____), true);
        progressDialog.show();
        Thread post = new Thread(new Runnable() {
            public void run() {
                boolean success = false;
                try {
                    String response = mFacebook.request(sharingBundle.getGraphEndpoint(), sharingBundle.getParameters(), "POST");
                    Log.d("FacebookConnector", "post-request response:" + response);
                    // A post counts as successful only when a response came back and its text
                    // contains no "error"; an exception leaves success false.
                    success = (response != null && !response.contains("error"));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Toasts and listener changes are posted to mHandler instead of running on
                    // this worker thread.
                    if (success) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeAuthListener();
                                Toast.makeText(mContext, R.string.Inhalt_geteilt_Facebook, Toast.LENGTH_LONG).show();

                                // Usage is tracked only when the bundle carries a sharing object
                                // that is not marked as own content.
                                if ((sharingBundle.getSharingObject() != null) && !sharingBundle.getSharingObject().isOwnContent()) {
                                    UsageTracing.instance().trackAspect(AspectX.SHARED_FACEBOOK, sharingBundle.getSharingObject().getId());
                                }
                            }
                        });
                    } else if (retryLoginOnError) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The stored session is cleared before logging in again; the post
                                // after that login comes from onAuthSucceed with retry off, so
                                // this happens at most once per share.
                                SessionStore.clear(mContext);
                                loginThenPostAsync(sharingBundle);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeAuthListener();
                                Toast.makeText(mContext, R.string.Beim_Senden_der_Daten_trat_ein_Fehler_auf_, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    progressDialog.dismiss();
                }
            }
        });
        post.start();
    }

    private void removeAuthListener() {
        SessionEvents.removeAuthListener(mSessionHandler);
    }

    public interface IFacebookLoginHandler {
        void handleActivityResult(int resultCode, Intent data);
    }

    public interface IFacebookLoginActivity {
        void setLoginHandler(IFacebookLoginHandler loginProxy);
    }

    /**
     * Auth listener that holds the bundle waiting for login and continues or ends the share once
     * SessionEvents reports the result.
     */
    private class SessionHandler implements SessionEvents.AuthListener {
        private FacebookBundle mSharingBundle;
        /**
         * True only until the first login error after setSharingBundle.
         */
        private boolean mRetryOnAuthError;

        public void setSharingBundle(FacebookBundle sharingBundle) {
            mSharingBundle = sharingBundle;
            mRetryOnAuthError = true;
        }

        @Override
        public void onAuthSucceed() {
            // Saving the new session lets the next constructor restore it without a login.
            SessionStore.save(mFacebook, mContext);
            // Retry is off here, so a failure after a fresh login ends with the error toast.
            postAsync(mSharingBundle, false);
        }

        @Override
        public void onAuthFail(String error) {
            // Example: the first non-null error turns the flag off and starts login again; a
            // second error, or any null error from a cancel, goes to the else branch.
            if (mRetryOnAuthError && (error != null)) {
                mRetryOnAuthError = false;
                login();
            } else {
                // mSessionHandler is this same instance, so it stops receiving login events.
                SessionEvents.removeAuthListener(mSessionHandler);
                if (error != null) {
                    // The toast is shown only for real errors, not for a cancel.
                    Toast.makeText(mContext, R.string.Es_gab_ein_technisches_Problem_bei_der_Anmeldung, Toast.LENGTH_LONG).show();

                }
            }
        }
    }
}
