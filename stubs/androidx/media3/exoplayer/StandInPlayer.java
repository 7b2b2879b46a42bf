/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer), kept under stubs/
 * and written for this project; a renderer or output device is not rebuilt. The player state
 * machine is kept plainly (setMediaItem/prepare/play/pause/seek/position, listeners told of each
 * change) so the app's code runs under Robolectric. Only what the project calls. */
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.audio.AudioSink;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The player behind ExoPlayer.Builder. prepare moves IDLE to BUFFERING and opens the item's data
 * source on a worker thread; once it opens the player is READY, and when it fails the player goes
 * back to IDLE and reports a PlaybackException. Nothing is decoded, so the position only runs on
 * the clock while playing and the duration stays unknown. Listeners are told on the app looper;
 * a change made from inside a listener is told after the event being delivered.
 */
final class StandInPlayer implements ExoPlayer {
    private static int players;

    private final Handler handler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Consumer<Listener>> events = new ArrayDeque<>();
    private boolean delivering;
    private final LoadControl loadControl;
    private final DataSource.Factory dataSources;
    private final AudioSink audioSink;
    private final PlayerId playerId;

    private MediaItem item;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private int repeatMode = REPEAT_MODE_OFF;
    private float volume = 1f;
    /** Position at clockBase; while playing the position runs on from there. */
    private long basePosition;
    private long clockBase;
    /** Raised on every new load, stop and release so late load results are dropped. */
    private int generation;
    private boolean released;

    StandInPlayer(ExoPlayer.Builder builder, Looper looper) {
        handler = new Handler(looper);
        loadControl = builder.loadControl;
        dataSources = builder.mediaSourceFactory.getDataSourceFactory();
        audioSink = builder.renderersFactory.audioSink();
        synchronized (StandInPlayer.class) { playerId = new PlayerId("player" + ++players); }
    }

    @Override public void addListener(Listener listener) {
        if (listener != null && !released) listeners.addIfAbsent(listener);
    }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override public void setMediaItem(MediaItem mediaItem) {
        if (released) return;
        item = mediaItem;
        basePosition = 0;
        clockBase = SystemClock.elapsedRealtime();
        // A prepared player loads the new item at once; an idle one waits for prepare.
        if (state != STATE_IDLE) load();
        deliver();
    }

    @Override public MediaItem getCurrentMediaItem() { return item; }

    @Override public void prepare() {
        if (released || state != STATE_IDLE) return;
        loadControl.onPrepared(playerId);
        load();
        deliver();
    }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) return;
        freezePosition();
        this.playWhenReady = playWhenReady;
        tell(l -> l.onPlayWhenReadyChanged(playWhenReady,
                PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
        updatePlaying();
        deliver();
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return playing; }

    @Override public int getPlaybackState() { return state; }

    @Override public int getPlaybackSuppressionReason() { return PLAYBACK_SUPPRESSION_REASON_NONE; }

    @Override public void seekTo(long positionMs) {
        if (released) return;
        long target = Math.max(0, positionMs);
        PositionInfo old = new PositionInfo(item, 0, getCurrentPosition());
        basePosition = target;
        clockBase = SystemClock.elapsedRealtime();
        PositionInfo now = new PositionInfo(item, 0, target);
        tell(l -> l.onPositionDiscontinuity(old, now, DISCONTINUITY_REASON_SEEK));
        // Seeking back into ended media loads it again.
        if (state == STATE_ENDED && item != null) load();
        deliver();
    }

    @Override public long getCurrentPosition() {
        if (!playing) return basePosition;
        return basePosition + Math.max(0, SystemClock.elapsedRealtime() - clockBase);
    }

    /** Nothing is buffered ahead of what is shown. */
    @Override public long getBufferedPosition() { return getCurrentPosition(); }

    /** Without a demuxer the duration is never learned. */
    @Override public long getDuration() { return C.TIME_UNSET; }

    @Override public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        if (audioSink != null) audioSink.setVolume(this.volume);
    }

    @Override public float getVolume() { return volume; }

    @Override public void setRepeatMode(int repeatMode) { this.repeatMode = repeatMode; }

    @Override public int getRepeatMode() { return repeatMode; }

    @Override public void stop() {
        if (released || state == STATE_IDLE) return;
        generation++;
        loadControl.onStopped(playerId);
        setState(STATE_IDLE);
        deliver();
    }

    @Override public void release() {
        if (released) return;
        freezePosition();
        generation++;
        released = true;
        playing = false;
        state = STATE_IDLE;
        listeners.clear();
        events.clear();
        handler.removeCallbacksAndMessages(null);
        loadControl.onReleased(playerId);
    }

    /** No video track is ever decoded here. */
    @Override public Format getVideoFormat() { return null; }

    /** No video decoder is ever in use here. */
    @Override public DecoderCounters getVideoDecoderCounters() { return null; }

    /** Goes to BUFFERING and opens the item's data on a worker thread; READY once it opens. */
    private void load() {
        int ticket = ++generation;
        MediaItem loading = item;
        if (loading == null) { setState(STATE_ENDED); return; }
        setState(STATE_BUFFERING);
        Thread worker = new Thread(() -> {
            PlaybackException failure = open(loading);
            handler.post(() -> loaded(ticket, failure));
        }, "Player load");
        worker.setDaemon(true);
        worker.start();
    }

    private void loaded(int ticket, PlaybackException failure) {
        if (released || ticket != generation) return;
        if (failure == null) {
            setState(STATE_READY);
        } else {
            generation++;
            freezePosition();
            state = STATE_IDLE;
            tell(l -> l.onPlayerError(failure));
            tell(l -> l.onPlaybackStateChanged(STATE_IDLE));
            updatePlaying();
        }
        deliver();
    }

    /** Opens and closes the item's data; null when it opened, else the failure. */
    private PlaybackException open(MediaItem loading) {
        if (loading.localConfiguration == null) {
            return new PlaybackException("Media item has no address", null,
                    PlaybackException.ERROR_CODE_UNSPECIFIED);
        }
        Uri uri = loading.localConfiguration.uri;
        DataSource source = dataSources.createDataSource();
        try {
            source.open(new DataSpec(uri));
            return null;
        } catch (IOException e) {
            return new PlaybackException("Source error", e, errorCode(e));
        } catch (RuntimeException e) {
            return new PlaybackException("Unexpected runtime error", e,
                    PlaybackException.ERROR_CODE_UNSPECIFIED);
        } finally {
            try { source.close(); } catch (IOException ignored) { }
        }
    }

    private static int errorCode(IOException e) {
        if (e instanceof HttpDataSource.InvalidResponseCodeException) {
            return PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        }
        if (e instanceof FileNotFoundException) return PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
        Throwable cause = e instanceof HttpDataSource.HttpDataSourceException && e.getCause() != null
                ? e.getCause() : e;
        if (cause instanceof SocketTimeoutException) {
            return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        }
        if (e instanceof HttpDataSource.HttpDataSourceException) {
            return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        }
        return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
    }

    private void setState(int next) {
        if (state == next) return;
        freezePosition();
        state = next;
        tell(l -> l.onPlaybackStateChanged(next));
        updatePlaying();
    }

    private void updatePlaying() {
        boolean now = !released && state == STATE_READY && playWhenReady
                && getPlaybackSuppressionReason() == PLAYBACK_SUPPRESSION_REASON_NONE;
        if (now == playing) return;
        freezePosition();
        playing = now;
        tell(l -> l.onIsPlayingChanged(now));
    }

    /** Queues an event for every listener; deliver sends the queue in order. */
    private void tell(Consumer<Listener> event) { events.addLast(event); }

    /** Sends queued events unless a delivery is already running further up the stack. */
    private void deliver() {
        if (delivering) return;
        delivering = true;
        try {
            for (Consumer<Listener> event; (event = events.pollFirst()) != null; ) {
                for (Listener l : listeners) event.accept(l);
            }
        } finally {
            delivering = false;
        }
    }

    /** Folds the time played so far into basePosition before playing may change. */
    private void freezePosition() {
        basePosition = getCurrentPosition();
        clockBase = SystemClock.elapsedRealtime();
    }
}
