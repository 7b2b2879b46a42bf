/* Small stand-in for the Google Play services Tasks library (com.google.android.gms.tasks),
 * written for this project. Only what the project calls. */
package com.google.android.gms.tasks;

/** Called with the result of a successful Task. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
