/*
 * Runs one CommunityApi call in the background and reports the resulting message. Because an
 * AsyncTask executes only once, each instance serves a single request. Each public request method
 * wraps its call in a Request and starts the task. doInBackground runs it with the current mApi
 * and turns any IOException or RuntimeException into CONNECTION_ERROR, so a message is always
 * produced. The optional progress dialog belongs to the currently attached activity and is rebuilt
 * for each one.
 */
package de.mirorix.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import de.mirorix.api.ApiRequestTask;
import de.mirorix.bundles.LoginData;
import de.mirorix.objects.Comment;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.List;

/**
 * Runs one CommunityApi call in the background, optionally behind a progress dialog, and reports
 * its CommunityMessage. The task survives the recreation of its activity: detach() on the old
 * one, attach() on the new one; a result that arrived while detached is handed over by
 * applyResult().
 */
public class CommunityRequestTask extends ApiRequestTask<Void> {

    /**
     * One call of the community API.
     */
    private interface Request {
        /**
         * Returns the message to report; doInBackground turns exceptions into CONNECTION_ERROR.
         */
        IMessage run(CommunityApi api) throws IOException;
    }

    private Activity mActivity;
    private CommunityApi mApi;
    /**
     * Zero means no progress dialog is shown.
     */
    private int mProgressResId;
    private ProgressDialog mProgressDialog;
    /**
     * Set by start just before execution and read on the background thread.
     */
    private Request mRequest;
    /**
     * A result that arrived while no listener was attached; it is cleared once applyResult hands
     * it over.
     */
    private IMessage mPendingResult;

    public CommunityRequestTask(Activity activity, CommunityApi api, ApiRequestTask.IMessageListener listener) {
        super(listener);
        mActivity = activity;
        mApi = api;
    }

    /**
     * Rebinds the task to a new activity, API and listener; the dialog is not shown again until
     * showProgress is called.
     */
    public void attach(Activity activity, CommunityApi api, ApiRequestTask.IMessageListener listener) {
        mActivity = activity;
        mApi = api;
        setMessageListener(listener);
    }

    /**
     * Dismisses the dialog tied to the old activity's window and drops the listener, so that
     * onPostExecute stores the result instead of reporting it.
     */
    public void detach() {
        hideProgress();
        mActivity = null;
        setMessageListener(null);
    }

    /**
     * Shows a progress dialog with this text while the request runs.
     */
    public void enableProgressDialog(int messageResId) {
        mProgressResId = messageResId;
    }

    public void showProgress() {
        // Shows nothing when no text was set, no activity is attached, the activity is finishing
        // or the task has already finished. Calling it after attach therefore does nothing once
        // the result is in.
        if (mProgressResId != 0 && mActivity != null && !mActivity.isFinishing() && getStatus() != AsyncTask.Status.FINISHED) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(mActivity.getString(mProgressResId));
            }
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }

    public void hideProgress() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // the window of the activity is already gone
                }
            }
            // The reference is dropped even when dismissing failed, so the next showProgress
            // builds a dialog for the current activity.
            mProgressDialog = null;
        }
    }

    /**
     * Hands a result that arrived while no listener was attached to the listener now attached.
     */
    public void applyResult() {
        // The field is cleared before the listener is called, so a result is handed over at most
        // once, even if the listener calls applyResult again.
        if (mPendingResult != null && getMessageListener() != null) {
            final IMessage result = mPendingResult;
            mPendingResult = null;
            getMessageListener().onMessageOccurred(result);
        }
    }

    // ------------------------------------------------------------------------------- requests

    public void sendComment(final Comment comment) {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                return api.sendComment(comment);
            }
        });
    }

    public void login(final String user, final String password) {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                return api.login(user, password);
            }
        });
    }

    /**
     * Logs in and, on success, keeps the login data as asked by its auto-login flag.
     */
    public void login(final LoginData loginData) {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                // Login data is saved only after a successful login; saveLoginData then keeps or
                // forgets the password according to the auto-login flag.
                final CommunityMessage result = api.login(loginData.getUser(), loginData.getPassword());
                if (result == CommunityMessage.LOGIN_SUCCEEDED) {
                    new CommunityBundles().saveLoginData(loginData);
                }
                return result;
            }
        });
    }

    public void logout() {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                // The stored password and the auto-login are forgotten before the request, so they
                // are gone even when the logout call fails.
                new CommunityBundles().clearLoginData();
                return api.logout();
            }
        });
    }

    public void register(final Bundle registerBundle) {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                return api.register(registerBundle);
            }
        });
    }

    public void sendConfirmation(final String email) {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                return api.sendConfirmation(email);
            }
        });
    }

    public void requestNewPassword(final String email) {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                return api.requestNewPassword(email);
            }
        });
    }

    public void changePassword(final String oldPassword, final String newPassword, final String repeated, final boolean newsletter) {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                return api.changePassword(oldPassword, newPassword, repeated, newsletter);
            }
        });
    }

    public void saveProfile(final EditProfile profile) {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                return api.saveProfile(profile);
            }
        });
    }

    public void sendCondition(final Bundle condition, final List<String> photoPaths, final List<String> photoTitles) {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                return api.sendCondition(condition, photoPaths, photoTitles);
            }
        });
    }

    public void deleteCondition(final String id) {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                return api.deleteCondition(id);
            }
        });
    }

    public void deleteTour(final String id) {
        start(new Request() {
            @Override
            public IMessage run(CommunityApi api) throws IOException {
                return api.deleteTour(id);
            }
        });
    }

    // ------------------------------------------------------------------------------- AsyncTask

    private void start(Request request) {
        // A second request method called on the same instance still replaces mRequest, after which
        // executeOnExecutor throws IllegalStateException because the task was already executed.
        mRequest = request;
        // The thread pool lets this request run alongside other AsyncTasks instead of queuing
        // behind them on the serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPreExecute() {
        showProgress();
    }

    @Override
    protected IMessage doInBackground(Void... params) {
        try {
            // mApi is read here on the background thread, so an attach made before this point
            // decides which API instance runs the call.
            return mRequest.run(mApi);
        } catch (IOException e) {
            Log.e(getClass(), "community request failed: " + e.getMessage());
            return CommunityMessage.CONNECTION_ERROR;
        } catch (RuntimeException e) {
            Log.e(getClass(), "community request failed: " + e);
            return CommunityMessage.CONNECTION_ERROR;
        }
    }

    @Override
    protected void onPostExecute(IMessage result) {
        hideProgress();
        // Only with a listener attached is the result passed on to super.onPostExecute; otherwise
        // it waits in mPendingResult.
        if (getMessageListener() == null) {
            // applyResult hands it over after the next attach
            mPendingResult = result;
        } else {
            super.onPostExecute(result);
        }
    }
}
