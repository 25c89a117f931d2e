/*
 * Answers whether the active network is connected, and whether it is Wi-Fi, by asking
 * ConnectivityManager. init must run before either check, since both read the stored context.
 * Storing the application context avoids holding on to an activity.
 */
package com.TorbeRo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether a network is up, through the application context kept by init. */
final class NetworkUtil {

    private static Context context;

    private NetworkUtil() {
    }

    static void init(Context context) {
        NetworkUtil.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
