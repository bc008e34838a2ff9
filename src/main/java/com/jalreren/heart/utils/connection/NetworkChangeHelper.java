/*
 * registerNetworkChangeReceiver ties a receiver to connectivity broadcasts. On each broadcast it
 * reads the active network again and calls exactly one of the three callbacks. The caller keeps
 * the returned receiver and passes it to unregisterNetworkChangeReceiver with the context that
 * registered it, or it stays registered. currentNetworkType reads the same state once, without a
 * receiver.
 */
package com.jalreren.heart.utils.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells a callback how the phone's connectivity changed: none, mobile only, or anything else.
 */
public class NetworkChangeHelper {

    /**
     * Override the cases of interest; each does nothing by default.
     */
    public static class NetworkChangeCallback {
        public void onNoConnection() {
        }

        public void onOnlyMobileConnection(NetworkInfo info) {
        }

        public void onOtherChange(NetworkInfo info) {
        }
    }

    public static BroadcastReceiver registerNetworkChangeReceiver(Context context, final NetworkChangeCallback callback) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's extras are not read. The active network at delivery time decides
                // the case.
                NetworkInfo info = activeNetwork(context);
                // A network that exists but isn't connected counts as no connection.
                if (info == null || !info.isConnected()) {
                    callback.onNoConnection();
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    callback.onOnlyMobileConnection(info);
                } else {
                    callback.onOtherChange(info);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }

    public static void unregisterNetworkChangeReceiver(Context context, BroadcastReceiver receiver) {
        // Android throws IllegalArgumentException for a receiver that isn't registered with this
        // context, so call this once per registration.
        context.unregisterReceiver(receiver);
    }

    /**
     * The ConnectivityManager TYPE_ of the active network, or -1 with none.
     */
    public static int currentNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return (info == null || !info.isConnected()) ? -1 : info.getType();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the phone is treated as having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
