/*
 * Plays one video or live stream full screen with a Media3 ExoPlayer, and picks on each start
 * whether the data comes from the network, a running recording or a local file. The lifecycle
 * drives the flow: onStart registers for recording changes and calls start, which attaches the
 * view and lets prepareStream build the player, its listener and the media source; onStop releases
 * the player and keeps its position and play state in fields for the next start. Watch progress
 * goes through saveProgress from listener callbacks, a ten-second tick and onPause. Live stalls
 * are handed to TvLiveRecovery with retryStalledLive as the callback, and a series episode that
 * ends starts the next one in the same player.
 */
package com.weltalix.television;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;

public class PlayerActivity extends Activity {
    ExoPlayer player;
    PlayerView view;
    String url;
    /**
     * Resume point in milliseconds, carried from one release to the next start; releasePlayback
     * sets it to 0 for live or ended playback.
     */
    long position = 0;
    /**
     * Whether the next prepared player should start playing by itself; a cast session counts as
     * playing.
     */
    boolean playing = true;
    /**
     * Set once a failing .m3u8 address has been swapped for .ts, so the swap happens at most once;
     * continueEpisode clears it.
     */
    boolean alternate = false;
    /**
     * Gates saveProgress until the player has reached READY, so a half-loaded player never
     * overwrites stored progress.
     */
    boolean historyReady = false;
    /**
     * Set by finishEpisode and cleared on READY or restart; it makes releasePlayback store
     * position 0 and is passed to WatchHistory as the completed flag.
     */
    boolean ended = false;
    TextView error;
    private FrameLayout frame;
    final Handler historyHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 10 seconds while started; onStop removes it with all other queued
     * callbacks.
     */
    final Runnable historyTick = new Runnable() { public void run() { saveProgress(); historyHandler.postDelayed(this, 10_000); } };
    private final TvLiveRecovery recovery = new TvLiveRecovery(this);

    /**
     * Route chosen by the last prepareStream; recordingChanged rebuilds playback only when a fresh
     * currentRoute differs from it, for example PROVIDER becoming OCCUPIED when a recording takes
     * the connection.
     */
    private DvrLiveStream.Route recordingRoute = DvrLiveStream.Route.PROVIDER;
    private final Runnable recordingChanged = () -> {
        if (currentRoute() == recordingRoute) return;
        releasePlayback();
        start();
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        url = getIntent().getStringExtra("url");
        // Negative resume extras are clamped to 0; a saved instance state below replaces every
        // intent value.
        position = Math.max(0, getIntent().getLongExtra("resume_ms", 0));
        // The saved history item is written back into the intent because all later code reads it
        // from getIntent.
        if (state != null) { position = state.getLong("position"); playing = state.getBoolean("playing", true); url = state.getString("url", url); alternate = state.getBoolean("alternate"); if (state.containsKey("history_item")) getIntent().putExtra("history_item", state.getString("history_item")); }
        frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF000000);
        error = new TextView(this);
        error.setTextColor(Color.WHITE); error.setTextSize(20); error.setBackgroundColor(IceColors.tone(0xDD070D1C)); error.setPadding(32,32,32,32); error.setVisibility(View.GONE);
        // Focusable so dispatchKeyEvent can turn Enter on the message into a click.
        error.setFocusable(true);
        frame.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(frame);
        if (isOnlineTitle()) ExitDiagnostics.mark(this, "Creating video screen");
        // Online titles tolerate a failed view setup here; start() attaches the view again.
        try {
            attachView();
        } catch (RuntimeException error) {
            // Live and offline playback rethrow, so only online titles reach start with no view.
            if (!isOnlineTitle()) throw error;
        }
    }

    private boolean isOnlineTitle() {
        return !getIntent().getBooleanExtra("live", false)
                && !getIntent().getBooleanExtra("offline", false);
    }

    private void attachView() {
        // Repeat calls keep the existing view, which lets start call this again after a failure.
        if (view != null) return;
        PlayerView surface = new PlayerView(this);
        surface.setResizeMode(VideoDisplay.resizeMode(true));
        VideoDisplay.fullscreenWindow(this, true);
        surface.setBackgroundColor(0xFF000000);
        surface.setShutterBackgroundColor(0xFF000000);
        surface.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        surface.setControllerAutoShow(false);
        surface.setControllerShowTimeoutMs(2500);
        // Inserted at index 0 so the error message added earlier stays drawn above the video.
        frame.addView(surface, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view = surface;
        view.requestFocus();
    }

    /**
     * Only provider-served live streams are watched for stalls; recording playback and offline
     * files are not.
     */
    private boolean monitorLive() {
        return getIntent().getBooleanExtra("live", false)
                && !getIntent().getBooleanExtra("offline", false)
                && recordingRoute == DvrLiveStream.Route.PROVIDER;
    }

    private void retryStalledLive() {
        // Recovery callback that reloads the same address from scratch; it does nothing while
        // casting, while paused, or once the player is gone.
        if (Casting.remote(this) || !monitorLive() || player == null || !player.getPlayWhenReady()) return;
        // Leave the stream alone when a recording now holds the connection.
        if (DvrLiveStream.recording()
                || currentRoute() != DvrLiveStream.Route.PROVIDER) return;
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    // Decides whether an http(s) stream plays from the provider, from the running
    // recording, or is blocked because the playlist's connection is recording.
    private DvrLiveStream.Route currentRoute() {
        // Offline files and non-http schemes skip the recording check and play directly.
        if (url == null || getIntent().getBooleanExtra("offline", false))
            return DvrLiveStream.Route.PROVIDER;
        Uri stream = Uri.parse(url);
        String scheme = stream.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
            return DvrLiveStream.Route.PROVIDER;
        String playlist = getIntent().getStringExtra("playlist_id");
        if (playlist == null) playlist = new PlaylistStore(this).active();
        // VOD titles pass an empty channel id to DvrLiveStream.route.
        String channel = getIntent().getBooleanExtra("live", false)
                ? getIntent().getStringExtra("stream_id") : "";
        return DvrLiveStream.route(this, playlist, channel);
    }

    private void releasePlayback() {
        // Recovery is stopped even when no player exists, for example after an OCCUPIED start.
        recovery.stop();
        if (player == null) return;
        // Progress is saved before the position is read and the player released, while the player
        // still answers.
        saveProgress();
        position = !ended && !getIntent().getBooleanExtra("live", false)
                ? Casting.position(this, player.getCurrentPosition()) : 0;
        playing = Casting.remote(this) || player.getPlayWhenReady();
        Casting.detach(this);
        historyReady = false;
        // The view is detached before release so it never holds a released player.
        view.setPlayer(null);
        player.release();
        player = null;
    }

    void start() {
        // Live and offline playback skip the error guard below, so their startup exceptions
        // propagate.
        if (!isOnlineTitle()) { prepareStream(); return; }
        if (url == null || url.trim().isEmpty()) {
            error.setText("Missing stream address. Go back and reopen the title.");
            error.setOnClickListener(null);
            error.setVisibility(View.VISIBLE);
            error.requestFocus();
            return;
        }
        String label = "series".equals(getIntent().getStringExtra("history_section"))
                ? "episode" : "movie";
        ExitDiagnostics.mark(this, "Preparing " + label);
        try {
            attachView();
            prepareStream();
        } catch (RuntimeException startupFailure) {
            ExoPlayer failedPlayer = player;
            player = null;
            historyReady = false;
            if (view != null) { try { view.setPlayer(null); } catch (RuntimeException ignored) { } }
            if (failedPlayer != null) { try { failedPlayer.release(); } catch (RuntimeException ignored) { } }
            String reason = startupFailure.getClass().getSimpleName();
            ExitDiagnostics.mark(this, "Player startup failed (" + reason + ")");
            error.setText("WeltaLix could not start the player (" + reason
                    + ").\nTap to retry or Back to choose another player.");
            // A tap runs the whole start sequence again, including attachView.
            error.setOnClickListener(tapped -> start());
            error.setVisibility(View.VISIBLE);
            error.requestFocus();
        }
    }

    void prepareStream() {
        // Without an address there is nothing to play, so the screen closes.
        if (url == null) { finish(); return; }
        recordingRoute = currentRoute();
        // No player is built while the connection is recording; the player stays null until
        // recordingChanged sees the route change.
        if (recordingRoute == DvrLiveStream.Route.OCCUPIED) {
            error.setText("This playlist’s connection is recording. Choose another playlist or stop the recording in Recordings.");
            error.setVisibility(View.VISIBLE);
            error.setOnClickListener(null);
            error.requestFocus();
            return;
        }
        error.setVisibility(View.GONE);
        view.requestFocus();
        // Used only for provider playback: 15-second connect and 30-second read timeouts, and
        // redirects may switch between http and https.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setUserAgent("WeltaLixTeleVision/1.0").setConnectTimeoutMs(15000).setReadTimeoutMs(30000).setAllowCrossProtocolRedirects(true);
        ExoPlayer.Builder builder = (monitorLive()
                ? PlaybackOptions.liveBuilder(this) : PlaybackOptions.builder(this))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        recordingRoute == DvrLiveStream.Route.RECORDING
                                ? DvrLiveStream.factory()
                                : new DefaultDataSource.Factory(this, httpFactory)));
        player = builder.build(); view.setPlayer(player);
        // owner pins this player, so callbacks from a player released by a later rebuild are
        // ignored.
        ExoPlayer owner = player; if (monitorLive()) recovery.tune(player, view, this::retryStalledLive);
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean ignored) {
                if (historyReady) saveProgress();
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (player != owner) return;
                TvVodWarm.playback(state);
                if (state == Player.STATE_READY) {
                    if (isOnlineTitle() && !historyReady) ExitDiagnostics.mark(PlayerActivity.this, "Playing video");
                    // Progress is saved on READY only if playback is meant to run, so a paused
                    // restore does not write a fresh entry.
                    historyReady = true; ended = false; if (player.getPlayWhenReady()) saveProgress();
                }
                // Live and movie playback also pass through here; advanceEpisode returns false for
                // anything but a series.
                if (state == Player.STATE_ENDED) finishEpisode();
                // The channel is saved under its own account and category, and again under a
                // combined key with the playlist id when the intent carries one.
                if (state == Player.STATE_READY && getIntent().getBooleanExtra("live", false)) {
                    JSONObject channel = new JSONObject();
                    try {
                        channel.put("stream_id", getIntent().getStringExtra("stream_id"));
                        LastChannel.save(PlayerActivity.this, getIntent().getStringExtra("account"),
                                channel, getIntent().getStringExtra("category"));
                        String playlist = getIntent().getStringExtra("playlist_id");
                        if (playlist != null) {
                            channel.put("_playlist_id", playlist);
                            LastChannel.save(PlayerActivity.this, "combined-live-v1", channel, "");
                        }
                    } catch (Exception ignored) { }
                }
            }
            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (historyReady) saveProgress();
            }
            @Override public void onPlayerError(PlaybackException exception) {
                if (owner != player) return;
                recovery.resetSamples();
                // One-time fallback for provider live HLS: for example "…/3.m3u8" loses its last
                // five characters and becomes "…/3.ts", and that address is replayed in the same
                // player.
                if (recordingRoute == DvrLiveStream.Route.PROVIDER && getIntent().getBooleanExtra("live", false) && !alternate && !getIntent().getBooleanExtra("direct_link", false) && url.endsWith(".m3u8")) { alternate = true; url = url.substring(0, url.length() - 5) + ".ts"; player.setMediaItem(MediaItem.fromUri(url)); player.prepare(); player.play(); return; }
                recovery.stop();
                String detail = exception.getErrorCodeName();
                if (isOnlineTitle()) {
                    // Online titles report an HTTP status from anywhere in the cause chain, e.g.
                    // "HTTP 404"; live and offline titles keep the Media3 error code name.
                    for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
                        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                            detail = "HTTP " + ((HttpDataSource.InvalidResponseCodeException) cause).responseCode; break;
                        }
                    }
                    ExitDiagnostics.mark(PlayerActivity.this, "Video error (" + detail + ")");
                }
                error.setText("Playback failed (" + detail + ").\nTap to retry, or Back to return.");
                error.setVisibility(View.VISIBLE);
                error.setOnClickListener(view -> {
                    // The retry reprepares the same player and is ignored once that player has
                    // been replaced.
                    if (owner != player) return;
                    error.setVisibility(View.GONE); if (monitorLive()) recovery.tune(player, PlayerActivity.this.view, PlayerActivity.this::retryStalledLive);
                    player.prepare(); player.play(); PlayerActivity.this.view.requestFocus();
                });
                error.requestFocus();
            }
        });
        // Provider playback goes through startMedia so it can be sent to a cast target; recording
        // and offline sources load here directly.
        if (recordingRoute != DvrLiveStream.Route.RECORDING
                && !getIntent().getBooleanExtra("offline", false)) {
            startMedia(); return;
        }
        player.setMediaItem(recordingRoute == DvrLiveStream.Route.RECORDING
                ? new MediaItem.Builder().setUri(DvrLiveStream.uri())
                .setMimeType("video/mp2t").build()
                : MediaItem.fromUri(url));
        // The seek applies only for a positive position; prepare and setPlayWhenReady always run.
        if (position > 0) player.seekTo(position); player.prepare(); player.setPlayWhenReady(playing);
    }

    String castTitle() {
        // Falls back from name to title to a fixed label, and to the label when the item is
        // missing or not valid JSON.
        try { String item = getIntent().getStringExtra("history_item"); if (item != null) { JSONObject json = new JSONObject(item); return json.optString("name", json.optString("title", "WeltaLixMoBile")); } } catch (Exception ignored) { }
        return "WeltaLixMoBile";
    }

    void startMedia() {
        // The address and player are captured so a late Casting callback does nothing if either
        // has changed since.
        String selected = url; ExoPlayer target = player;
        Casting.Local local = localPosition -> {
            if (player == null || player != target || !selected.equals(url)) return;
            player.setMediaItem(MediaItem.fromUri(selected));
            if (localPosition > 0) player.seekTo(localPosition);
            player.prepare(); player.setPlayWhenReady(playing);
        };
        // When Casting.route returns false, playback stays on the device at the stored position.
        if (!Casting.route(this, player, selected, castTitle(), getIntent().getBooleanExtra("live", false), position, local)) local.play(position);
    }

    /**
     * ended is set before saving so the history entry is written as finished.
     */
    void finishEpisode() { ended = true; saveProgress(); advanceEpisode(); }

    boolean advanceEpisode() {
        if (!"series".equals(getIntent().getStringExtra("history_section")) || player == null) return false;
        try {
            JSONObject current = new JSONObject(getIntent().getStringExtra("history_item"));
            final String scope = getIntent().getStringExtra("history_scope");
            // The next episode comes from the stored queue for this series, located by the current
            // stream id.
            final JSONObject next = EpisodeQueue.next(EpisodeQueue.load(this, scope, current.optString("series_id")), current.optString("stream_id")); if (next == null) return false;
            // Direct-link online episodes need their address resolved from the portal off the main
            // thread; true here means the advance is pending, not done.
            if (getIntent().getBooleanExtra("direct_link", false)
                    && !getIntent().getBooleanExtra("offline", false)) {
                ExoPlayer owner = player; String playlistId = getIntent().getStringExtra("playlist_id");
                new Thread(() -> {
                    String resolved = null;
                    try { LivePlaylists.Source source = Portal.source(this, playlistId);
                        // The address is only resolved when the portal source belongs to the same
                        // history scope.
                        if (scope.equals(source.scope)) resolved = Portal.media(this, source, "series", next.optString("stream_id")); }
                    catch (Exception ignored) { }
                    final String address = resolved;
                    // The result is dropped if the screen is closing, the player was replaced, or
                    // playback restarted and cleared ended.
                    runOnUiThread(() -> { if (isFinishing() || isDestroyed() || owner != player || !ended) return;
                        if (address == null) { error.setText("Could not open the next episode. Go back to select it."); error.setVisibility(View.VISIBLE); } else continueEpisode(next, address); });
                }, "Next episode").start(); return true;
            }
            String nextUrl = nextEpisodeUrl(next, scope); if (nextUrl == null) return false;
            return continueEpisode(next, nextUrl);
        } catch (Exception ignored) { return false; }
    }

    private boolean continueEpisode(JSONObject next, String nextUrl) {
        try {
        // State is reset as for a fresh title: start at 0, playing, no .ts fallback yet, and no
        // progress saved until READY.
        historyReady = false; ended = false; position = 0; playing = true; alternate = false; url = nextUrl;
        // The intent is updated so saveProgress, castTitle and a recreated activity all see the
        // new episode.
        getIntent().putExtra("history_item", next.toString()); getIntent().putExtra("url", url); getIntent().putExtra("resume_ms", 0L); error.setVisibility(View.GONE); view.hideController();
        // The existing player is reused; only online playback goes through startMedia and casting.
        if (!getIntent().getBooleanExtra("offline", false)) startMedia(); else { player.setMediaItem(MediaItem.fromUri(url)); player.prepare(); player.play(); } return true;
        } catch (Exception ignored) { return false; }
    }

    String nextEpisodeUrl(JSONObject next, String scope) {
        if (getIntent().getBooleanExtra("offline", false)) {
            // Offline playback only advances to an episode whose download is ready.
            JSONObject download = DownloadStore.ready(this, scope, "series", next.optString("stream_id"));
            return download == null ? null : Uri.fromFile(DownloadStore.file(this, download)).toString();
        }
        String extension = TvVodMedia.extension(next, null);
        if (extension.isEmpty()) extension = "mp4";
        // Replaces the last path segment: "…/series/a/b/100.mkv" with next stream_id 101 and
        // extension mkv gives "…/series/a/b/101.mkv"; an empty extension becomes mp4.
        return url.substring(0, url.lastIndexOf('/') + 1) + Uri.encode(next.optString("stream_id")) + "." + extension;
    }

    void saveProgress() {
        // While casting, progress is saved even before local READY; any storage or JSON error is
        // dropped.
        if ((!historyReady && !Casting.remote(this)) || player == null) return;
        try { String item = getIntent().getStringExtra("history_item"); if (item == null) return; WatchHistory.save(this,
            getIntent().getStringExtra("history_scope"), getIntent().getStringExtra("history_section"),
            new JSONObject(item), Casting.position(this, player.getCurrentPosition()),
            Casting.duration(this, player.getDuration()), ended); } catch (Exception ignored) { }
    }

    @Override protected void onResume() {
        super.onResume();
        recovery.resume();
    }

    @Override protected void onPause() {
        recovery.pause();
        saveProgress();
        super.onPause();
    }

    @Override protected void onStart() {
        super.onStart();
        DvrLiveStream.listen(recordingChanged);
        // Each start resets the flags so a restarted player must reach READY before progress is
        // written.
        historyReady = false; ended = false; start();
        historyHandler.postDelayed(historyTick, 10_000);
    }
    @Override protected void onStop() {
        // Passing null removes every pending callback on this handler, including historyTick.
        historyHandler.removeCallbacksAndMessages(null);
        DvrLiveStream.unlisten(recordingChanged);
        releasePlayback();
        super.onStop();
    }
    /**
     * Uses the live player's values when one exists and otherwise the fields kept by
     * releasePlayback.
     */
    @Override public void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putLong("position", player == null ? position : Casting.position(this, player.getCurrentPosition())); state.putBoolean("playing", player == null ? playing : (Casting.remote(this) || player.getPlayWhenReady())); state.putBoolean("alternate", alternate); state.putString("url", url); state.putString("history_item", getIntent().getStringExtra("history_item")); }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // While the error message holds focus, only center and Enter keys are taken, and the click
        // fires on key-up unless the key was canceled; Back and other keys reach the activity.
        if (error != null && error.getVisibility() == View.VISIBLE && error.hasFocus()) {
            int code = event.getKeyCode();
            if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                return super.dispatchKeyEvent(event);
            }
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) error.performClick();
            return true;
        }
        // Otherwise the player view sees keys first so its controller can react.
        return (view != null && view.dispatchKeyEvent(event)) || super.dispatchKeyEvent(event);
    }
    @Override public void onBackPressed() {
        // Back leaves the screen unless the controller is fully shown and no error is visible; in
        // that case it only hides the controller.
        if (view == null || error.getVisibility() == View.VISIBLE
                || !view.isControllerFullyVisible()) {
            super.onBackPressed();
        } else view.hideController();
    }
}
