package de.mirorix.framework;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer for a delayed progress dialog that remembers whether it was cancelled, so a scheduled
 * dialog is not shown after the task has ended. Runs on a daemon thread.
 */
public class ProgressTimer extends Timer {

    private volatile boolean mCancelled = false;

    public ProgressTimer() {
        super(true);
    }

    /**
     * Schedules the task once after the delay in milliseconds. Does nothing once cancelled.
     */
    public void schedule(final TimerTask task, final int delay) {
        if (!mCancelled) {
            super.schedule(task, (long) delay);
        }
    }

    @Override
    public void cancel() {
        mCancelled = true;
        super.cancel();
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
