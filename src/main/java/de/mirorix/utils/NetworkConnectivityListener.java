/*
 * A BroadcastReceiver is registered for connectivity changes on the application context between
 * startListening and stopListening. On each broadcast it asks NetworkUtils whether the connection
 * is bad, and it calls the listener only in that case; a good connection triggers no callback.
 */
package de.mirorix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Watches connectivity changes and tells its listener when the connection becomes bad (lost or
 * slow).
 */
public class NetworkConnectivityListener {

    public interface OnNetworkStateChangedListener {
        public void onBadNetworkConnection();
    }

    private final OnNetworkStateChangedListener mListener;
    /**
     * Non-null only while the receiver is registered, so it also serves as the "listening" flag.
     */
    private Context mContext;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isBadNetworkConnection()) {
                Log.d(NetworkConnectivityListener.class, "bad network connection");
                if (mListener != null)
                    mListener.onBadNetworkConnection();
            }
        }
    };

    public NetworkConnectivityListener(OnNetworkStateChangedListener listener) {
        mListener = listener;
    }

    /**
     * Registers for connectivity changes; a second call while listening does nothing.
     */
    public void startListening(Context context) {
        if (mContext == null && context != null) {
            // The application context keeps the registration independent of the caller's lifetime.
            mContext = context.getApplicationContext();
            mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void stopListening() {
        if (mContext != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here. The context is cleared either way, so a later startListening
            // can register again.
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
            mContext = null;
        }
    }
}
