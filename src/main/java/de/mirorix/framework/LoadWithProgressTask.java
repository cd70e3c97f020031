/*
 * Adds a delayed progress display to a background task: when an activity is set, a cancelable
 * progress dialog with a string resource message is scheduled after a short delay, and an optional
 * progress bar holder shows an indeterminate bar at once. A timer posts the dialog to the UI
 * thread, and hideProgress, run on completion or cancellation, cancels the timer and dismisses
 * whatever is showing under the same lock. Cancelling the dialog hides the bar and hands control
 * to the subclass through onDialogCancelled.
 */
package de.mirorix.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import de.mirorix.alpregio.Limes.R;

import java.util.TimerTask;

public abstract class LoadWithProgressTask<TParams, TProgress, TResult>
        extends AsynchronousTask<TParams, TProgress, TResult> {

    /**
     * Delay in milliseconds passed to the timer before the dialog may appear.
     */
    private static final int PROGRESS_TIMER = 400;

    private Activity mActivity;
    private int mMessageResId;

    private ProgressBarHolder mProgressBarHolder;
    private ProgressDialog mProgressDialog;
    private de.mirorix.framework.ProgressTimer mProgressTimer;

    protected LoadWithProgressTask(final Activity activity, final int messageResId) {
        super();
        mActivity = activity;
        mMessageResId = messageResId;
    }

    protected LoadWithProgressTask(final Activity activity) {
        this(activity, R.string._Wird_geladen_____);
    }

    protected LoadWithProgressTask(final Activity activity, final ProgressBarHolder progressBarHolder) {
        this(activity);
        mProgressBarHolder = progressBarHolder;
    }

    protected void setActivity(final Activity activity) {
        mActivity = activity;
    }

    protected Activity getActivity() {
        return mActivity;
    }

    /**
     * With no activity there is nowhere to show a dialog, so onPreExecute creates no timer and
     * hideProgress then does nothing.
     */
    protected boolean showProgress() {
        return mActivity != null;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress()) {
            mProgressTimer = new de.mirorix.framework.ProgressTimer();
            mProgressTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The timer callback runs off the UI thread, so the dialog is created through
                    // runOnUiThread.
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Locks on the same timer object as hideProgress, so once hideProgress
                            // has cancelled the timer, a runnable posted late finds it cancelled
                            // and shows no dialog.
                            synchronized (mProgressTimer) {
                                if (!mProgressTimer.isCancelled()) {
                                    mProgressDialog = ProgressDialog.show(mActivity, "",
                                            mActivity.getString(mMessageResId), true, true, new DialogInterface.OnCancelListener() {

                                                @Override
                                                public void onCancel(final DialogInterface dialog) {
                                                    // Because the dialog is cancelable, the back key can
                                                    // cancel it; it is dismissed and the bar hidden
                                                    // before the subclass reacts.
                                                    dialog.dismiss();
                                                    if (mProgressBarHolder != null) {
                                                        mProgressBarHolder.showIndeterminateProgressBar(false);
                                                    }
                                                    onDialogCancelled();
                                                }

                                            });
                                }
                            }
                        }
                    });
                }
            }, PROGRESS_TIMER);

            if (mProgressBarHolder != null) {
                mProgressBarHolder.showIndeterminateProgressBar(true);
            }
        }
    }

    @Override
    protected void onPostExecute(final TResult result) {
        hideProgress();
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute after cancel, so both paths need
        // hideProgress.
        super.onCancelled();
        hideProgress();
    }

    protected void hideProgress() {
        if (mProgressTimer != null) {
            synchronized (mProgressTimer) {
                mProgressTimer.cancel();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
            if (mProgressBarHolder != null) {
                mProgressBarHolder.showIndeterminateProgressBar(false);
            }
        }
    }

    protected abstract void onDialogCancelled();

}
