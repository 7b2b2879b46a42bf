/* Small stand-in for the Google Play services Cast framework library
 * (com.google.android.gms.cast.framework), written for this project. Only what the project calls;
 * no Cast device is ever found, so no session ever starts. */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered session listeners; with no Cast device there is never a current session,
 * so no listener is ever called.
 */
public class SessionManager {
    private final List<SessionManagerListener<?>> listeners = new ArrayList<>();

    SessionManager() { }

    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** Always null: no session is ever started. */
    public CastSession getCurrentCastSession() { return null; }

    /** Nothing to end while there is no current session. */
    public void endCurrentSession(boolean stopCasting) { }
}
