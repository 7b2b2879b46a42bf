/* Small stand-in for the Google Play services Cast framework library
 * (com.google.android.gms.cast.framework), written for this project. Only what the project calls;
 * no Cast device is ever found, so no session ever starts. */
package com.google.android.gms.cast.framework;

/** Receives the life-cycle events of sessions of one type. */
public interface SessionManagerListener<T> {
    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionStartFailed(T session, int error);

    void onSessionEnding(T session);

    void onSessionEnded(T session, int error);

    void onSessionResuming(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionResumeFailed(T session, int error);

    void onSessionSuspended(T session, int reason);
}
