/* Small stand-in for the Google Play services base library (com.google.android.gms.common),
 * written for this project. Only what the project calls. */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Reports Play services as available, so the Cast stand-in starts and simply finds no device.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
