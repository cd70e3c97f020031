package de.mirorix.framework;

import android.os.AsyncTask;

/**
 * This class is a {@link android.os.AsyncTask} extension that allows to run the task on the {@link
 * android.os.AsyncTask#THREAD_POOL_EXECUTOR}.
 */
public abstract class AsynchronousTask<TParams, TProgress, TResult>
        extends AsyncTask<TParams, TProgress, TResult> {

    /**
     * Executes the task on the {@link AsyncTask#THREAD_POOL_EXECUTOR}. See {@link AsyncTask#execute}
     * for more information on the execution process.
     *
     * @param params The parameters of the task.
     */
    @SuppressWarnings("unchecked")
    public void runOnThreadPool(final TParams... params) {
        // Unlike execute(), which runs tasks one after another on newer platforms, this lets
        // several tasks run in parallel on the shared pool.
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
