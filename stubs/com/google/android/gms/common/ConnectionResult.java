/* Small stand-in for the Google Play services base library (com.google.android.gms.common),
 * written for this project. Only what the project calls. */
package com.google.android.gms.common;

/** Result codes of a Play services availability check. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() { }
}
