/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

/** Builds the player's renderer parts; here only the audio sink, which subclasses may replace. */
public class DefaultRenderersFactory {
    private final Context context;
    private boolean enableDecoderFallback;

    public DefaultRenderersFactory(Context context) { this.context = context; }

    /** Whether a failing decoder gives way to the next one that fits. */
    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) {
        enableDecoderFallback = enable;
        return this;
    }

    public boolean getEnableDecoderFallback() { return enableDecoderFallback; }

    /** The sink the audio renderer writes to; null means the player has no audio output. */
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
            boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder(context).build();
    }

    AudioSink audioSink() { return buildAudioSink(context, false, false); }
}
