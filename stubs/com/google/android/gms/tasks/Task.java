/* Small stand-in for the Google Play services Tasks library (com.google.android.gms.tasks),
 * written for this project. Only what the project calls. */
package com.google.android.gms.tasks;

/**
 * An already finished task holding either a result or an error; listeners added to it run at once
 * when they match the outcome.
 */
public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (error == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) listener.onFailure(error);
        return this;
    }
}
