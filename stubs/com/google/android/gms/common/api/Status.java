/* Small stand-in for the Google Play services base library (com.google.android.gms.common),
 * written for this project. Only what the project calls. */
package com.google.android.gms.common.api;

/** Outcome code of a call; 0 means success. */
public final class Status {
    public static final int SUCCESS = 0;
    public static final int ERROR = 13;

    private final int code;

    public Status(int code) { this.code = code; }

    public int getStatusCode() { return code; }

    public boolean isSuccess() { return code == SUCCESS; }
}
