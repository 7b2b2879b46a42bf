/* Small stand-in for the Google Play services Cast framework library
 * (com.google.android.gms.cast.framework), written for this project. Only what the project calls;
 * no Cast device is ever found, so no session ever starts. */
package com.google.android.gms.cast.framework;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/** The process-wide Cast entry point, holding the one SessionManager. */
public class CastContext {
    private static CastContext shared;

    private final SessionManager sessions = new SessionManager();

    private CastContext() { }

    /** Returns an already successful task with the shared instance; nothing runs on the executor. */
    public static synchronized Task<CastContext> getSharedInstance(Context context,
            Executor executor) {
        if (shared == null) shared = new CastContext();
        return new Task<>(shared, null);
    }

    public SessionManager getSessionManager() { return sessions; }
}
