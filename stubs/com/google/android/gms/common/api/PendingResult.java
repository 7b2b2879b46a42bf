/* Small stand-in for the Google Play services base library (com.google.android.gms.common),
 * written for this project. Only what the project calls. */
package com.google.android.gms.common.api;

/** An already finished call: setResultCallback hands the held result to the callback at once. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) { this.result = result; }

    public void setResultCallback(ResultCallback<? super R> callback) { callback.onResult(result); }
}
