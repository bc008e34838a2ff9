package com.jalreren.heart;

import android.net.nsd.NsdManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Robolectric's NsdManager answers discovery on the caller's thread; the system's answers on a
 * looper thread of its own. This delivers on the main looper, as a looper thread would.
 */
@Implements(NsdManager.class)
public class NetworkServiceDiscovery extends ShadowNsdManager {

    /** Discovery fails to start, as the system's does with too many requests; the listener is then not registered. */
    static boolean refuse;

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        if (refuse) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onStartDiscoveryFailed(serviceType, NsdManager.FAILURE_MAX_LIMIT));
            return;
        }
        super.discoverServices(serviceType, protocolType, null, new Handler(Looper.getMainLooper())::post, listener);
    }
}
