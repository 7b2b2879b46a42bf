/*
 * Applies fixed live buffering thresholds to ExoPlayer's default load control and adds a rule for
 * resuming after a rebuffer. When the base class would resume a rebuffer, the nested Recovery may
 * hold playback longer, asking for more media the more often rebuffers recur. Its state clears
 * whenever playback starts outside a rebuffer or the player is prepared again.
 */
package com.weltalix.television;

import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

/** Live load control that asks for more buffered media after repeated rebuffers. */
final class TvLiveLoadControl extends DefaultLoadControl {
    private final Recovery recovery = new Recovery();
    private final int bytes;
    /**
     * Kept so allocated bytes can be compared against the target size handed to the base class.
     */
    private final DefaultAllocator allocator;

    private TvLiveLoadControl(DefaultAllocator allocator, int maxMs, int bytes) {
        super(allocator,
                15000, maxMs,
                500 * 3 / 2, 2500,
                bytes, false,
                DefaultLoadControl.DEFAULT_BACK_BUFFER_DURATION_MS, false);
        this.bytes = bytes;
        this.allocator = allocator;
    }

    TvLiveLoadControl(int maxMs, int bytes) {
        this(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), maxMs, bytes);
    }

    @Override
    public void onPrepared(PlayerId playerId) {
        super.onPrepared(playerId);
        recovery.reset();
    }

    @Override
    public boolean shouldStartPlayback(LoadControl.Parameters parameters) {
        boolean ready = super.shouldStartPlayback(parameters);
        if (!parameters.rebuffering) {
            recovery.reset();
            return ready;
        }
        if (!ready) return false;
        // Once the allocator holds the target byte count, playback resumes instead of waiting for
        // more media.
        boolean forced = allocator.getTotalBytesAllocated() >= bytes;
        return recovery.canResume(SystemClock.elapsedRealtime(), parameters.bufferedDurationUs,
                parameters.playbackSpeed, parameters.targetLiveOffsetUs, forced);
    }

    /** Raises the buffer needed to resume for each rebuffer within a minute of the last one. */
    static final class Recovery {
        private long lastResume = -1;
        private long extraSince = -1;
        private int streak;

        void reset() {
            lastResume = -1;
            extraSince = -1;
            streak = 0;
        }

        boolean canResume(long now, long buffered, float speed, long jitter, boolean forced) {
            if (lastResume < 0 || now - lastResume >= 60_000) streak = 0;
            // Buffer times are in microseconds and the clock is in milliseconds. Example at speed
            // 1: a second rebuffer within a minute has streak 1 and needs 3.5 s buffered, or 2.5 s
            // if the target live offset is 5 s.
            long requiredTime = 2_500_000L + streak * 1_000_000L;
            if (jitter != C.TIME_UNSET) requiredTime = Math.min(requiredTime, jitter / 2L);
            double required = requiredTime * (double) speed;
            if (forced || streak == 0 || buffered >= required) {
                lastResume = now;
                streak = Math.min(2, streak + 1);
                extraSince = -1;
                return true;
            }
            if (extraSince < 0) extraSince = now;
            // Short of the target, it waits streak seconds from the first refusal and then resumes
            // anyway; streak never goes past 2.
            if (now - extraSince < 1_000L * streak) return false;
            lastResume = now;
            streak = Math.min(2, streak + 1);
            extraSince = -1;
            return true;
        }
    }
}
