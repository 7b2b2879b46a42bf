/* Small stand-in for the Google Play services Cast library (com.google.android.gms.cast), written
 * for this project. Only what the project calls; no Cast device is ever found. */
package com.google.android.gms.cast;

/** The receiver's reported media state; only the idle reason is used. */
public class MediaStatus {
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    private final int idleReason;

    public MediaStatus(int idleReason) { this.idleReason = idleReason; }

    public int getIdleReason() { return idleReason; }
}
