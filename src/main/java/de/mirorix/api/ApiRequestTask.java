package de.mirorix.api;

import android.os.AsyncTask;

/**
 * Base of a background web request that ends with an {@link IMessage} (e.g. a community login or
 * comment upload). Subclasses implement doInBackground and return the message; it is handed to
 * the {@link IMessageListener} on the UI thread. Messages published while running (see
 * {@link #publishMessage(IMessage)}) reach the listener too.
 */
public abstract class ApiRequestTask<Params> extends AsyncTask<Params, ApiRequestTask.IMessage, ApiRequestTask.IMessage> {

    /**
     * Result of a request; getResourceIdentifier() is the string resource shown to the user.
     */
    public interface IMessage {
        String getName();

        int getResourceIdentifier();
    }

    /**
     * Told on the UI thread about the messages of a request.
     */
    public interface IMessageListener {
        void onMessageOccurred(IMessage message);
    }

    private IMessageListener mMessageListener;

    protected ApiRequestTask() {
    }

    protected ApiRequestTask(IMessageListener messageListener) {
        mMessageListener = messageListener;
    }

    public void setMessageListener(IMessageListener messageListener) {
        mMessageListener = messageListener;
    }

    public IMessageListener getMessageListener() {
        return mMessageListener;
    }

    /**
     * Hands a message to the listener on the UI thread while the task is still running.
     */
    protected void publishMessage(IMessage message) {
        publishProgress(message);
    }

    @Override
    protected void onProgressUpdate(IMessage... messages) {
        if (messages != null) {
            for (IMessage message : messages) {
                deliver(message);
            }
        }
    }

    /**
     * A null result is not delivered.
     */
    @Override
    protected void onPostExecute(IMessage result) {
        deliver(result);
    }

    private void deliver(IMessage message) {
        if (message != null && mMessageListener != null) {
            mMessageListener.onMessageOccurred(message);
        }
    }
}
