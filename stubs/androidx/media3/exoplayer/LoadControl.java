/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.analytics.PlayerId;

/** Decides when buffered media is enough to start or resume playback. */
public interface LoadControl {
    void onPrepared(PlayerId playerId);

    void onStopped(PlayerId playerId);

    void onReleased(PlayerId playerId);

    boolean shouldStartPlayback(Parameters parameters);

    /** What the player knows when it asks; durations in microseconds. */
    final class Parameters {
        public final PlayerId playerId;
        public final long playbackPositionUs;
        public final long bufferedDurationUs;
        public final float playbackSpeed;
        public final boolean playWhenReady;
        /** True when playback stopped because the buffer ran out. */
        public final boolean rebuffering;
        /** Wanted distance behind the live edge, or C.TIME_UNSET when not live. */
        public final long targetLiveOffsetUs;

        public Parameters(PlayerId playerId, long playbackPositionUs, long bufferedDurationUs,
                float playbackSpeed, boolean playWhenReady, boolean rebuffering,
                long targetLiveOffsetUs) {
            this.playerId = playerId;
            this.playbackPositionUs = playbackPositionUs;
            this.bufferedDurationUs = bufferedDurationUs;
            this.playbackSpeed = playbackSpeed;
            this.playWhenReady = playWhenReady;
            this.rebuffering = rebuffering;
            this.targetLiveOffsetUs = targetLiveOffsetUs;
        }
    }
}
