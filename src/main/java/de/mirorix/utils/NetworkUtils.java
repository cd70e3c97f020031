package de.mirorix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import de.mirorix.application.MyApplication;

/**
 * Connection state of the device, read through the application context.
 */
public class NetworkUtils {

    /**
     * True while any network is connected.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while a WLAN connection is up.
     */
    public static boolean isWifiAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when there is no connection, or only a slow (2G) mobile one.
     */
    public static boolean isBadNetworkConnection() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return true;

        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = MyApplication.getAppContext();
        if (context == null)
            return null;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
