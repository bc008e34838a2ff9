/*
 * Stand-in for the Cast framework's Session: one connection to a receiver device.
 */
package com.google.android.gms.cast.framework;

import java.util.UUID;

public abstract class Session {

    private final String sessionId = UUID.randomUUID().toString();
    private boolean connected = true;

    public String getSessionId() {
        return sessionId;
    }

    public boolean isConnected() {
        return connected;
    }

    void end() {
        connected = false;
    }
}
