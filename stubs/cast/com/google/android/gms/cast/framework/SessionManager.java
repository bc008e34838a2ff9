/*
 * Stand-in for the Cast framework's SessionManager: holds the current session and tells the
 * registered listeners when one starts or ends.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private CastSession currentSession;

    public Session getCurrentSession() {
        return currentSession;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }

    /** What the framework does when the user picks a receiver device: a new session starts. */
    @SuppressWarnings("unchecked")
    public CastSession startSession(String deviceName) {
        CastSession session = new CastSession(deviceName);
        for (SessionManagerListener listener : new ArrayList<>(listeners)) listener.onSessionStarting(session);
        currentSession = session;
        for (SessionManagerListener listener : new ArrayList<>(listeners)) listener.onSessionStarted(session, session.getSessionId());
        return session;
    }

    @SuppressWarnings("unchecked")
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) return;
        for (SessionManagerListener listener : new ArrayList<>(listeners)) listener.onSessionEnding(session);
        currentSession = null;
        session.end();
        for (SessionManagerListener listener : new ArrayList<>(listeners)) listener.onSessionEnded(session, 0);
    }
}
