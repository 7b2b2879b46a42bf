/* Small stand-in for the Media3 library (androidx.media3.common), kept under stubs/ and written
 * for this project. Only what the project calls. */
package androidx.media3.common;

/** Describes a media track; only the frame rate is kept. */
public final class Format {
    /** Marks a value that is not known. */
    public static final int NO_VALUE = -1;

    /** Frames per second, or NO_VALUE when unknown. */
    public final float frameRate;

    private Format(Builder builder) { frameRate = builder.frameRate; }

    /** Collects a format's values. */
    public static final class Builder {
        private float frameRate = NO_VALUE;

        public Builder setFrameRate(float frameRate) { this.frameRate = frameRate; return this; }

        public Format build() { return new Format(this); }
    }
}
