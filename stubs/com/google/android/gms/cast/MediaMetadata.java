/* Small stand-in for the Google Play services Cast library (com.google.android.gms.cast), written
 * for this project. Only what the project calls; no Cast device is ever found. */
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

/** Media type plus string fields such as the title, held as set. */
public class MediaMetadata {
    public static final int MEDIA_TYPE_GENERIC = 0;
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mediaType;
    private final Map<String, String> values = new HashMap<>();

    public MediaMetadata(int mediaType) { this.mediaType = mediaType; }

    public int getMediaType() { return mediaType; }

    public void putString(String key, String value) { values.put(key, value); }

    public String getString(String key) { return values.get(key); }
}
