/*
 * Finds DNS-SD HTTP services on the local network through Android's NsdManager and hands each
 * matching resolved service to a subclass. The constructor builds one discovery listener. It drops
 * services of other types, resolves those whose name contains the service name, and remembers the
 * last resolved one so that losing that same name triggers onServiceLost. discoverServices
 * registers the listener and stopDiscovery unregisters it. Both catch their exceptions, so calling
 * them out of order only logs. Callbacks arrive on NsdManager's threads, not the caller's.
 */
package com.jalreren.heart.utils.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.concurrent.Semaphore;

/**
 * Use this class to find our services on our network
 */
public abstract class NsdHelper {

    /**
     * Obtained once in the constructor and shared by the listener callbacks and both public
     * methods.
     */
    private NsdManager mNsdManager;
    public static final String TAG = "NsdHelper";
    public static final String SERVICE_TYPE = "_http._tcp.";
    /**
     * The single listener instance must be the one passed to both discoverServices and
     * stopDiscovery, because stopping matches by listener object.
     */
    private NsdManager.DiscoveryListener mDiscoveryListener;
    /**
     * Matched exactly or as a substring, so a name such as "animus_heart (2)" is still resolved
     * through the contains branch.
     */
    private static final String SERVICE_NAME = "animus_heart";



    /**
     * Implement this to perform tasks on a service being found, warning: you will be on a different thread.
     * @param service The service associated with the device found.
     */
    protected abstract void onServiceFound(NsdServiceInfo service);

    /**
     * Called when a service has been lost
     */
    protected abstract void onServiceLost();


    /**
     * Overridable hook, reached from the listener's callbacks and from stopDiscovery; the default
     * only logs.
     */
    protected void onStartDiscovery(final String serviceType){
        Log.i(TAG, "Discovery started: " + serviceType);
    }

    protected void onStopDiscovery(final String serviceType){
        Log.i(TAG, "Discovery stopped: " + serviceType);
    }


    public NsdHelper(Context context){
        mNsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);

        final Semaphore lock = new Semaphore(2);

        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            // State shared across this listener's callbacks: the most recently resolved service,
            // read by onServiceLost to decide whether the lost service is the tracked one.
            private NsdServiceInfo nsdServiceInfo;


            @Override
            public void onDiscoveryStarted(final String serviceType) {

                    NsdHelper.this.onStartDiscovery(serviceType);
            }

            @Override
            public void onDiscoveryStopped(final String serviceType) {
                NsdHelper.this.onStopDiscovery(serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                Log.d(TAG, "Service discovery success" + info);
                Log.d(TAG, "Service discovery thread " + Thread.currentThread());
                // Services of any other type are logged and otherwise ignored.
                if (!info.getServiceType().equals(SERVICE_TYPE)) {
                    Log.d(TAG, "Unknown Service Type: " + info.getServiceType());
                } else {
                    // Each found service gets its own resolve listener; only a successful resolve
                    // records the service and forwards it to the subclass.
                    NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            Log.e(TAG, "Resolve failed" + errorCode);
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo serviceInfo){
                            Log.e(TAG, "Resolve Succeeded. " + serviceInfo);

                            nsdServiceInfo = serviceInfo;
                            NsdHelper.this.onServiceFound(serviceInfo);

                        }
                    };

                    // The exact-name branch only adds a log line; both branches resolve the same
                    // way, and names without the substring are never resolved.
                    if (info.getServiceName().equals(SERVICE_NAME)) {
                        Log.d(TAG, "Same machine: " + SERVICE_NAME);
                        mNsdManager.resolveService(info, resolveListener);
                    } else if (info.getServiceName().contains(SERVICE_NAME)){
                        mNsdManager.resolveService(info, resolveListener);
                    }

                    // Blocks the callback's thread for 500 ms after every service of the matching
                    // type, whether or not it was resolved.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }


            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // When the network service is no longer available.
                Log.e(TAG, "service lost" + service);
                // The lost info is a new object without the resolved address, so the service is
                // matched by its name.
                if (nsdServiceInfo != null && nsdServiceInfo.getServiceName().equals(service.getServiceName())) {
                    nsdServiceInfo = null;
                    NsdHelper.this.onServiceLost();
                }
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                // A failed listener is no longer registered, so stopping it throws.
                try {
                    mNsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "Discovery listener is not registered");
                }

            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                try {
                    // The same reasoning as the start-failure case applies: if the listener is
                    // already unregistered, stopping it throws and is only logged.
                    mNsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "Discovery listener is not registered");
                }
            }


        };



    }

    /**
     * call this to run the discovery process, onServiceFound will be called when it is discovered.
     */
    public void discoverServices(){

        // Exceptions, for example from registering a listener that is already active, are printed
        // and not rethrown.
        try {
            mNsdManager.discoverServices(
                    SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * call this to stop the discovery process.
     */
    public void stopDiscovery(){
        try {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            // Called with null on success and with SERVICE_TYPE on failure; the listener's
            // onDiscoveryStopped also calls the hook, so subclasses may see it twice.
            NsdHelper.this.onStopDiscovery(null);
        } catch (Exception e) {
            NsdHelper.this.onStopDiscovery(SERVICE_TYPE);
            Log.d(TAG, "stopDiscovery(), discovery is not running, therefore it is not stopped.");
        }
    }
}
