/* Small stand-in for the Google Play services Cast library (com.google.android.gms.cast), written
 * for this project. Only what the project calls; no Cast device is ever found. */
package com.google.android.gms.cast;

/** Names the Cast receiver application and its media route category. */
public final class CastMediaControlIntent {
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    private CastMediaControlIntent() { }

    /** Route control category for Cast devices able to run the given receiver application. */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
