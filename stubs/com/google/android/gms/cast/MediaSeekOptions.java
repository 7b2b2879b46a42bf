/* Small stand-in for the Google Play services Cast library (com.google.android.gms.cast), written
 * for this project. Only what the project calls; no Cast device is ever found. */
package com.google.android.gms.cast;

/** A seek request to a position in milliseconds. */
public class MediaSeekOptions {
    private long position;

    public long getPosition() { return position; }

    /** Collects the fields of a MediaSeekOptions. */
    public static class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        public Builder setPosition(long position) {
            options.position = position;
            return this;
        }

        public MediaSeekOptions build() { return options; }
    }
}
