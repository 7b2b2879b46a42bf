/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer.audio), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer.audio;

import android.content.Context;

/**
 * Audio sink that keeps its capabilities and volume. Compressed audio the capabilities support
 * would pass through; the rest would be decoded to PCM.
 */
public final class DefaultAudioSink implements AudioSink {
    private final AudioCapabilities capabilities;
    private float volume = 1f;

    private DefaultAudioSink(AudioCapabilities capabilities) { this.capabilities = capabilities; }

    public AudioCapabilities getAudioCapabilities() { return capabilities; }

    @Override public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    @Override public float getVolume() { return volume; }

    /** Builds a sink; without given capabilities it takes what the device reports. */
    public static final class Builder {
        private final Context context;
        private AudioCapabilities capabilities;

        public Builder(Context context) { this.context = context; }

        public Builder setAudioCapabilities(AudioCapabilities capabilities) {
            this.capabilities = capabilities;
            return this;
        }

        public DefaultAudioSink build() {
            return new DefaultAudioSink(capabilities != null ? capabilities
                    : AudioCapabilities.getCapabilities(context));
        }
    }
}
