/*
 * Static helper over ConnectivityManager: init keeps the application context, and each query asks
 * the system for the active network afresh, so results follow changes without any listener.
 */
package com.valvotia.btsfullalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, as the cache service and the screens' cache checks read it.
 * AudioCacheService gives it the application context when it is created.
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    static void init(Context theContext) {
        // Keeping the application context rather than the caller's stops this long-lived static
        // from holding on to a service or activity.
        context = theContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        // Before init both queries return false.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /** True when any network is connected, so downloads can run. */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
