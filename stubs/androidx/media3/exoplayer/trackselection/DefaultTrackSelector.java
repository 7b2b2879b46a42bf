/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer.trackselection), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

/** Keeps the track selection parameters: audio channel limit and tunneling. */
public class DefaultTrackSelector {
    private final Context context;
    private Parameters parameters = new Parameters(Integer.MAX_VALUE, false);

    public DefaultTrackSelector(Context context) { this.context = context; }

    public Parameters getParameters() { return parameters; }

    public Parameters.Builder buildUponParameters() { return new Parameters.Builder(parameters); }

    public void setParameters(Parameters parameters) { this.parameters = parameters; }

    public void setParameters(Parameters.Builder builder) { setParameters(builder.build()); }

    /** Immutable selection settings. */
    public static final class Parameters {
        public final int maxAudioChannelCount;
        public final boolean tunnelingEnabled;

        Parameters(int maxAudioChannelCount, boolean tunnelingEnabled) {
            this.maxAudioChannelCount = maxAudioChannelCount;
            this.tunnelingEnabled = tunnelingEnabled;
        }

        /** Changes a copy of some parameters. */
        public static final class Builder {
            private int maxAudioChannelCount;
            private boolean tunnelingEnabled;

            Builder(Parameters from) {
                maxAudioChannelCount = from.maxAudioChannelCount;
                tunnelingEnabled = from.tunnelingEnabled;
            }

            public Builder setMaxAudioChannelCount(int count) {
                maxAudioChannelCount = count;
                return this;
            }

            public Builder setTunnelingEnabled(boolean enabled) {
                tunnelingEnabled = enabled;
                return this;
            }

            public Parameters build() {
                return new Parameters(maxAudioChannelCount, tunnelingEnabled);
            }
        }
    }
}
