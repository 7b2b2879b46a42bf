/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

/**
 * Load control with fixed thresholds: playback starts once the buffered media, in playout time,
 * reaches the start threshold (or the after-rebuffer one), capped at half the live offset, or
 * once the allocator holds the target bytes unless time is preferred over size.
 */
public class DefaultLoadControl implements LoadControl {
    public static final int DEFAULT_MIN_BUFFER_MS = 50_000;
    public static final int DEFAULT_MAX_BUFFER_MS = 50_000;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;
    public static final int DEFAULT_BACK_BUFFER_DURATION_MS = 0;

    private final DefaultAllocator allocator;
    private final long minBufferUs;
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;
    /** Bytes that count as a full buffer; C.LENGTH_UNSET leaves only the time thresholds. */
    private final int targetBufferBytes;
    private final boolean prioritizeTimeOverSizeThresholds;
    private final long backBufferDurationUs;
    private final boolean retainBackBufferFromKeyframe;

    protected DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
            int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs, int targetBufferBytes,
            boolean prioritizeTimeOverSizeThresholds, int backBufferDurationMs,
            boolean retainBackBufferFromKeyframe) {
        check(bufferForPlaybackMs >= 0, "bufferForPlaybackMs < 0");
        check(bufferForPlaybackAfterRebufferMs >= 0, "bufferForPlaybackAfterRebufferMs < 0");
        check(minBufferMs >= bufferForPlaybackMs, "minBufferMs < bufferForPlaybackMs");
        check(minBufferMs >= bufferForPlaybackAfterRebufferMs,
                "minBufferMs < bufferForPlaybackAfterRebufferMs");
        check(maxBufferMs >= minBufferMs, "maxBufferMs < minBufferMs");
        check(backBufferDurationMs >= 0, "backBufferDurationMs < 0");
        this.allocator = allocator;
        this.minBufferUs = minBufferMs * 1000L;
        this.maxBufferUs = maxBufferMs * 1000L;
        this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        this.bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
        this.targetBufferBytes = targetBufferBytes;
        this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
        this.backBufferDurationUs = backBufferDurationMs * 1000L;
        this.retainBackBufferFromKeyframe = retainBackBufferFromKeyframe;
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    @Override public void onPrepared(PlayerId playerId) { allocator.reset(); }

    @Override public void onStopped(PlayerId playerId) { allocator.reset(); }

    @Override public void onReleased(PlayerId playerId) { allocator.reset(); }

    @Override public boolean shouldStartPlayback(LoadControl.Parameters parameters) {
        float speed = parameters.playbackSpeed > 0 ? parameters.playbackSpeed : 1f;
        long playout = speed == 1f ? parameters.bufferedDurationUs
                : Math.round(parameters.bufferedDurationUs / (double) speed);
        long needed = parameters.rebuffering
                ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        if (parameters.targetLiveOffsetUs != C.TIME_UNSET) {
            needed = Math.min(parameters.targetLiveOffsetUs / 2, needed);
        }
        // When no target bytes were set, the size test never passes in this stub, so only the time
        // thresholds start playback; Media3 instead works out a byte target from the selected
        // tracks, so its size threshold still applies.
        return needed <= 0 || playout >= needed
                || (!prioritizeTimeOverSizeThresholds && targetBufferBytes > 0
                && allocator.getTotalBytesAllocated() >= targetBufferBytes);
    }

    /** Collects the thresholds of a DefaultLoadControl. */
    public static final class Builder {
        private int minBufferMs = DEFAULT_MIN_BUFFER_MS;
        private int maxBufferMs = DEFAULT_MAX_BUFFER_MS;
        private int bufferForPlaybackMs = DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        private int bufferForPlaybackAfterRebufferMs =
                DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
        private int targetBufferBytes = C.LENGTH_UNSET;
        private boolean prioritizeTimeOverSizeThresholds;
        private boolean built;

        /**
         * Media3 checks these durations against each other in this setter; this stub checks them
         * only when build runs the constructor, so bad values throw from build instead.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs,
                int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            if (built) throw new IllegalStateException("Already built");
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public Builder setTargetBufferBytes(int targetBufferBytes) {
            if (built) throw new IllegalStateException("Already built");
            this.targetBufferBytes = targetBufferBytes;
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) {
            if (built) throw new IllegalStateException("Already built");
            this.prioritizeTimeOverSizeThresholds = prioritize;
            return this;
        }

        public DefaultLoadControl build() {
            if (built) throw new IllegalStateException("Already built");
            built = true;
            // The back buffer is fixed at zero and is not kept from a keyframe, as this stub has
            // no setBackBuffer; those fixed values match the public builder's defaults.
            return new DefaultLoadControl(
                    new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), minBufferMs,
                    maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs,
                    targetBufferBytes, prioritizeTimeOverSizeThresholds,
                    DEFAULT_BACK_BUFFER_DURATION_MS, false);
        }
    }
}
