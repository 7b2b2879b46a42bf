/*
 * Launch screen that either routes straight onward or plays a bundled clip fullscreen and then
 * opens MainActivity. onCreate chooses the route from setup state, pending exit records and a
 * stored block flag; onResume starts playback once, and a first-frame timeout, position sampling
 * and a stall check then run on the main Handler until completion, an error, a key press or a
 * pause. route is the single exit: it clears callbacks, releases the VideoView and finishes, and
 * the finished flag turns every later callback into a no-op. The block flag is written before
 * playback and removed only after a fault-free run, so a run killed mid-clip is skipped on the
 * next launch.
 */
package com.weltalix.television;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class IntroActivity extends Activity {
    static final String BLOCKED = "mobile_intro_blocked_version";
    static final int COMPLETION_GRACE_MS = 500;
    static final int END_SAMPLE_INTERVAL_MS = 25;
    static final int FINAL_FRAME_MS = 33;
    // Last sample position of the bundled clip, used when the reported
    // duration falls in the narrow range around its known length.
    static final int ORIGINAL_LAST_SAMPLE_MS = 9009;
    static final long FIRST_FRAME_MS = 10_000L;
    static final long PROGRESS_CHECK_MS = 11_000L;
    static final int SAMPLE_MS = 300;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable firstFrameTimeout = this::checkFirstFrame;
    private SharedPreferences prefs;
    private VideoView video;
    private boolean shown, resumed, interrupted, started, finished, needsSetup, fault, finalFrame;
    /**
     * furthestPosition only ever grows, so a position read that moves backwards never counts
     * against progress; knownDuration is read until it first comes back positive.
     */
    private int furthestPosition, lastCheckedPosition, knownDuration;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        PlaylistStore store = new PlaylistStore(this);
        prefs = store.prefs;
        // Setup is needed only when there is no manual playlist and either the server or the
        // password cipher is missing.
        needsSetup = store.manual().length() == 0 && (
                prefs.getString("server", "").isEmpty()
                        || prefs.getString("password_cipher", "").isEmpty());
        if (needsSetup) {
            // The skip needs both the exit file and a pending record; the acknowledgement time
            // below is written on every setup path, skip or not.
            boolean freshRecord = getFileStreamPath("last_app_exit.json").isFile()
                    && ExitDiagnostics.pending(this);
            getSharedPreferences("exit_diagnostics", MODE_PRIVATE).edit()
                    .putLong("acknowledged", System.currentTimeMillis())
                    .apply();
            // A pending exit record skips the intro and goes straight to MainActivity.
            if (freshRecord) {
                route(MainActivity.class);
                return;
            }
        } else if (ExitDiagnostics.pending(this)) {
            route(RecoveryActivity.class);
            return;
        }
        // A restored instance never replays the clip; it routes the same way as a blocked intro.
        if (saved != null || prefs.getInt(BLOCKED, -1)
                == 244) { route(MainActivity.class); return; }
        ExitDiagnostics.mark(this, "Playing intro");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // If the VideoView cannot be built, the block is set as well, so later launches also skip
        // the intro.
        try {
            video = new VideoView(this);
            root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            setContentView(root);
        } catch (RuntimeException | LinkageError ignored) {
            fault = true;
            blockIntro();
            route(MainActivity.class);
            return;
        }
        // Warm the catalogue while the intro plays.
        if (!needsSetup) StartupCatalogue.warm(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After route has run, a later resume does nothing.
        if (finished) return;
        resumed = true;
        // interrupted is set only in onPause, which also released the VideoView, so any return
        // after a pause moves on instead of restarting playback.
        if (interrupted) {
            route(MainActivity.class);
            return;
        }
        if (started) return;
        started = true;
        // The ten-second first-frame timeout starts at resume, before the clip has even been
        // prepared.
        main.postDelayed(firstFrameTimeout, FIRST_FRAME_MS);
        // Posting defers playback until onResume has returned; the lambda checks resumed again
        // because a pause can come in between.
        main.post(() -> {
            if (!resumed || finished) return;
            // The block is set before playback and lifted again on a clean run.
            try {
                blockIntro();
                startClip();
            } catch (RuntimeException | LinkageError ignored) {
                failed();
            }
        });
    }

    void startClip() {
        VideoView clip = video;
        // Each callback checks clip against video, which releaseVideo nulls, so events from a
        // released view are ignored.
        clip.setOnPreparedListener(player -> {
            if (finished || !resumed || clip != video) return;
            try {
                player.setVolume(1f, 1f);
                clip.start();
            } catch (RuntimeException ignored) {
                failed();
            }
        });
        clip.setOnInfoListener((player, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) rendered();
            return false;
        });
        clip.setOnCompletionListener(player -> completed());
        // Returning true marks the error handled, so VideoView shows no error dialog of its own.
        clip.setOnErrorListener((player, what, extra) -> {
            failed();
            return true;
        });
        clip.setVideoURI(Uri.parse("android.resource://" + getPackageName()
                + "/" + R.raw.startup_intro));
        // Calling start before preparation only sets the player's target state; the prepared
        // listener starts it again once ready.
        clip.start();
    }

    private void checkFirstFrame() {
        // This runs if the rendering-start event never came: any position above zero counts as a
        // shown frame, while zero or an unreadable position fails the intro.
        if (finished || !resumed || shown) return;
        try {
            if (clipPosition() > 0) {
                rendered();
                return;
            }
        } catch (RuntimeException ignored) {
            // The position cannot be read; treated as no frame shown.
        }
        failed();
    }

    private void blockIntro() {
        prefs.edit().putInt(BLOCKED, 244).apply();
    }

    void rendered() {
        if (finished || !resumed || shown) return;
        shown = true;
        // Once a frame is shown, the first-frame timeout gives way to sampling every 300 ms and a
        // stall check every 11 s.
        main.removeCallbacks(firstFrameTimeout);
        main.postDelayed(this::samplePlayback, SAMPLE_MS);
        main.postDelayed(this::checkProgress, PROGRESS_CHECK_MS);
    }

    int clipPosition() { return video == null ? 0 : video.getCurrentPosition(); }
    int clipDuration() { return video == null ? 0 : video.getDuration(); }

    private void rememberPosition() {
        try {
            furthestPosition = Math.max(furthestPosition, clipPosition());
            if (knownDuration <= 0) knownDuration = clipDuration();
        } catch (RuntimeException ignored) {
            // Preserve the furthest observed position; completion can still rescue playback.
        }
        int finishThreshold;
        // e.g. a reported 9050 ms uses 9009 as the threshold instead of 9050 − 33 = 9017, while
        // 5000 ms gives 4967.
        if (knownDuration >= 9042 && knownDuration <= 9068) {
            finishThreshold = ORIGINAL_LAST_SAMPLE_MS;
        } else {
            finishThreshold = knownDuration - FINAL_FRAME_MS;
        }
        // Requiring a duration above 33 ms keeps an unknown duration of 0 or −1 from triggering;
        // completion fires 500 ms after the threshold is reached.
        if (!finalFrame && knownDuration > FINAL_FRAME_MS
                && furthestPosition >= finishThreshold) {
            finalFrame = true;
            main.postDelayed(this::completed, COMPLETION_GRACE_MS);
        }
    }

    private void samplePlayback() {
        if (finished || !resumed || video == null || finalFrame) return;
        rememberPosition();
        if (!finalFrame) {
            // Within 600 ms of the end the sampling gap drops to 25 ms: duration 9050 with
            // furthest 8500 leaves 550, so the next sample comes 25 ms later.
            boolean nearEnd = knownDuration > 0 && knownDuration - furthestPosition <= 600;
            main.postDelayed(this::samplePlayback, nearEnd
                    ? END_SAMPLE_INTERVAL_MS : SAMPLE_MS);
        }
    }

    private void checkProgress() {
        if (finished || !resumed || video == null || finalFrame) return;
        rememberPosition();
        if (finalFrame) return;
        // Playback that has not moved forward since the last check is treated as stalled.
        if (furthestPosition > lastCheckedPosition) {
            lastCheckedPosition = furthestPosition;
            main.postDelayed(this::checkProgress, PROGRESS_CHECK_MS);
        } else failed();
    }

    void completed() {
        if (finished || !resumed) return;
        // Completion without any shown frame is treated as a failure.
        if (!shown) {
            failed();
            return;
        }
        route(MainActivity.class);
    }

    void failed() {
        if (finished || !resumed) return;
        // A provider can report an error after its final frame has been rendered.
        // The film is complete in that case; do not mutate intro-failure state.
        if (shown && finalFrame) {
            completed();
            return;
        }
        // Setting fault here keeps releaseVideo, called from route, from lifting the block just
        // written.
        blockIntro();
        fault = true;
        route(MainActivity.class);
    }

    private void route(Class<? extends android.app.Activity> target) {
        if (finished || isFinishing() || isDestroyed()) return;
        // finished is set first, so repeated calls and any callback that fires during the release
        // return early.
        finished = true;
        // Dropping every pending message also cancels the delayed completed call queued after the
        // final frame.
        main.removeCallbacksAndMessages(null);
        releaseVideo();
        // The diagnostic mark is written only on the MainActivity route and only when setup is
        // needed or playback had begun.
        if (target == MainActivity.class && (needsSetup || started)) {
            ExitDiagnostics.mark(this, needsSetup
                    ? "Opening playlist setup" : "Opening live playback");
        }
        startActivity(new Intent(this, target).putExtra("start_fullscreen", true));
        finish();
    }

    private void releaseVideo() {
        VideoView old = video;
        // video is nulled first, so clipPosition reads 0 and the identity checks in startClip
        // reject late events.
        video = null;
        if (old != null) {
            try {
                // Listeners are cleared before stopPlayback, so stopping cannot call back into
                // completed or failed.
                old.setOnPreparedListener(null);
                old.setOnInfoListener(null);
                old.setOnCompletionListener(null);
                old.setOnErrorListener(null);
                old.stopPlayback();
            } catch (RuntimeException | LinkageError ignored) {
                // Once the final frame was reached, a release failure does not
                // count as an intro failure.
                if (!finalFrame) {
                    fault = true;
                    blockIntro();
                }
            }
        }
        // The block is lifted only when playback started without a fault; onPause also calls this,
        // so a pause mid-clip lifts it as well.
        if (!started || fault) return;
        // A run without faults lifts the block set before playback.
        prefs.edit().remove(BLOCKED).apply();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Confirm keys are consumed on both down and up; only an uncanceled up while resumed skips
        // the clip.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()
                    && resumed)
                route(MainActivity.class);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() { route(MainActivity.class); }

    @Override
    protected void onPause() {
        resumed = false;
        // Setting interrupted makes the next onResume route onward rather than try to play again.
        interrupted = true;
        main.removeCallbacksAndMessages(null);
        releaseVideo();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        releaseVideo();
        // The catalogue is cleared only when the screen is torn down without having routed and not
        // for a configuration change.
        if (!finished && !isChangingConfigurations()) StartupCatalogue.clear();
        super.onDestroy();
    }
}
