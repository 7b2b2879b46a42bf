/*
 * Watches a tuned live channel on the main looper and runs the supplied reconnect action when
 * playback looks stuck. tune arms a poll every POLL_MS. Each run checks that the same player is
 * still on screen, skips sampling while nobody can be watching, and feeds state, position, frame
 * count and buffered position into Monitor. pause and resume suspend polling but keep the player,
 * while stop forgets it.
 */
package com.weltalix.television;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/** Periodically checks a live channel and reconnects it when playback freezes or keeps buffering. */
final class TvLiveRecovery implements Runnable {
    static final long POLL_MS = 2_500;
    static final long STALL_MS = 15_000;
    static final long BUFFER_MS = 30_000;
    static final long DRY_REBUFFER_MS = 10_000;

    private final Activity host;
    private final Handler handler =
            new Handler(Looper.getMainLooper());
    private final Monitor monitor = new Monitor();
    private ExoPlayer expected;
    private PlayerView screen;
    private Runnable reconnect;
    private DecoderCounters counters;
    private boolean paused;

    TvLiveRecovery(Activity host) {
        this.host = host;
    }

    void tune(ExoPlayer player, PlayerView view, Runnable openSameGroup) {
        stop();
        if (player == null) return;
        expected = player;
        screen = view;
        reconnect = openSameGroup;
        // While paused, polling stays unarmed; resume arms it later because the player is kept.
        if (!paused) handler.postDelayed(this, POLL_MS);
    }

    void stop() {
        if (expected != null) handler.removeCallbacks(this);
        expected = null;
        screen = null;
        reconnect = null;
        resetSamples();
    }

    void pause() {
        paused = true;
        if (expected != null) handler.removeCallbacks(this);
        resetSamples();
    }

    void resume() {
        if (!paused) return;
        paused = false;
        if (expected != null) handler.postDelayed(this, POLL_MS);
    }

    void resetSamples() {
        counters = null;
        monitor.clear();
    }

    private boolean sameChannel() {
        return expected != null && !host.isDestroyed() && !host.isFinishing()
                && screen.getPlayer() == expected;
    }

    @Override
    public void run() {
        if (paused || !sameChannel()) {
            stop();
            return;
        }
        if (Casting.remote(host) || !host.hasWindowFocus() || !screen.isShown()
                || DvrLiveStream.recording() || !expected.getPlayWhenReady()
                || expected.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
            // Casting, lost focus, a hidden view, recording, play not requested or suppression
            // drop the samples, so that time never counts toward a stall, and polling goes on.
            resetSamples();
            if (sameChannel()) handler.postDelayed(this, POLL_MS);
            return;
        }
        int state = expected.getPlaybackState();
        Format video = expected.getVideoFormat();
        DecoderCounters decoder = expected.getVideoDecoderCounters();
        // A new counters object means the decoder was replaced and its counts restarted, so
        // earlier samples no longer compare.
        if (counters != decoder) {
            monitor.clear();
            counters = decoder;
        }
        // Frames count only with a video format and a decoder whose frame rate is unknown or at
        // least 1 per second; otherwise frames stay 0 and playback is not treated as advancing.
        boolean picture = video != null && decoder != null
                && (video.frameRate <= 0 || video.frameRate >= 1);
        if (picture) decoder.ensureUpdated();
        int frames = picture ? decoder.renderedOutputBufferCount : 0;
        boolean rebuffering = state == Player.STATE_BUFFERING;
        // Passing -1 turns off Monitor's no-progress buffering check.
        long bufferedPosition = rebuffering && frames > 0 ? expected.getBufferedPosition() : -1;
        boolean starved = state != Player.STATE_ENDED && monitor.sample(
                SystemClock.elapsedRealtime(), rebuffering, expected.isPlaying() && picture,
                expected.getCurrentPosition(), frames,
                bufferedPosition);
        if (starved) {
            // The action is read before stop clears it, and polling is not rescheduled here.
            Runnable retry = reconnect;
            stop();
            retry.run();
        } else if (sameChannel()) {
            handler.postDelayed(this, POLL_MS);
        }
    }

    /** Tracks how long buffering lasts and whether position and rendered frames keep advancing. */
    static final class Monitor {
        private long bufferingSince = -1;
        private long stillSince = -1;
        private long priorPosition = -1;
        private long drySince = -1;
        private long priorBuffered = -1;
        private int priorFrames = -1;

        void clear() {
            bufferingSince = -1;
            stillSince = -1;
            priorPosition = -1;
            drySince = -1;
            priorBuffered = -1;
            priorFrames = -1;
        }

        boolean sample(long now, boolean buffering, boolean advancing, long position, int frames) {
            return sample(now, buffering, advancing, position, frames, -1);
        }

        boolean sample(long now, boolean buffering, boolean advancing,
                long position, int frames, long bufferedPosition) {
            if (buffering) {
                if (bufferingSince < 0) bufferingSince = now;
                // While buffering with frames already shown, drySince restarts whenever buffered
                // position, frame count or position changes, so it measures time with no progress
                // at all.
                if (frames > 0 && bufferedPosition >= 0) {
                    if (drySince < 0 || priorBuffered != bufferedPosition
                            || priorFrames != frames || priorPosition != position) {
                        drySince = now;
                    }
                } else {
                    drySince = -1;
                }
                priorBuffered = bufferedPosition;
                priorPosition = position;
                priorFrames = frames;
                stillSince = -1;
                // Example: buffering that began at 0 is starved at 30 000 ms, or at 10 000 ms if
                // no sample has changed since 0.
                return now - bufferingSince >= BUFFER_MS
                        || (drySince >= 0 && now - drySince >= DRY_REBUFFER_MS);
            }
            priorBuffered = -1;
            drySince = -1;
            bufferingSince = -1;
            // When not playing or without a picture, every mark is cleared, so a stall clock only
            // runs across consecutive playing samples.
            if (!advancing) {
                clear();
                return false;
            }
            // The still clock restarts on a new frame count, a backward position or a forward jump
            // over 7.5 s. With 2.5 s polls, a frame count stuck from 0 to 15 000 ms while playing
            // is starved.
            if (stillSince < 0 || priorPosition < 0 || frames != priorFrames
                    || position < priorPosition || position - priorPosition > 7_500) {
                stillSince = now;
            }
            priorPosition = position;
            priorFrames = frames;
            return now - stillSince >= STALL_MS;
        }
    }
}
