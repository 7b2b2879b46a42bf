/* Small stand-in for the Google Play services base library (com.google.android.gms.common),
 * written for this project. Only what the project calls. */
package com.google.android.gms.common.api;

/** Anything a PendingResult delivers; carries its Status. */
public interface Result {
    Status getStatus();
}
