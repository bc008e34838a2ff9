/*
 * Stand-in for the Cast framework's CastSession: keeps what is sent to the receiver, and lets the
 * receiver's side (a test) change the application status, which the Cast listeners hear of.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;

import java.util.ArrayList;
import java.util.List;

public class CastSession extends Session {

    private final String deviceName;
    private final List<Cast.Listener> castListeners = new ArrayList<>();
    private final List<String[]> sentMessages = new ArrayList<>();
    private String applicationStatus;

    CastSession(String deviceName) {
        this.deviceName = deviceName;
        this.applicationStatus = "Connected to " + deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getApplicationStatus() {
        return applicationStatus;
    }

    public void addCastListener(Cast.Listener listener) {
        castListeners.add(listener);
    }

    /** Sends a message on a namespace; kept as {namespace, message}. */
    public void sendMessage(String namespace, String message) {
        if (isConnected()) sentMessages.add(new String[] {namespace, message});
    }

    public List<String[]> getSentMessages() {
        return sentMessages;
    }

    /** The receiver reports a new status. */
    public void setApplicationStatus(String status) {
        applicationStatus = status;
        for (Cast.Listener listener : new ArrayList<>(castListeners)) listener.onApplicationStatusChanged();
    }
}
