/* Small stand-in for the Media3 UI library (androidx.media3.ui), kept under stubs/ and written for
 * this project; a renderer or output device is not rebuilt, so no video is drawn. PlayerView is a
 * FrameLayout holding the player, with its shutter, buffering spinner and controller state kept
 * plainly so the app's code runs under Robolectric. Only what the project calls. */
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.media3.common.C;
import androidx.media3.common.Player;

/**
 * Shows a player: a content frame (where video would go) covered by a shutter until a picture
 * arrives, which here never happens, a buffering spinner, and an on-screen controller whose
 * visibility is kept as state. D-pad keys show the controller; media keys act on the player.
 */
public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;
    public static final int SHOW_BUFFERING_ALWAYS = 2;

    private static final long SEEK_FORWARD_MS = 15_000;
    private static final long SEEK_BACK_MS = 5_000;

    private final AspectRatioFrameLayout content;
    private final View shutter;
    private final ProgressBar buffering;
    private final Runnable hideAction = this::hideController;
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int playbackState) { changed(); }

        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            changed();
        }
    };
    private Player player;
    private int showBuffering = SHOW_BUFFERING_NEVER;
    private boolean controllerAutoShow = true;
    private int controllerShowTimeoutMs = 5000;
    private boolean controllerVisible;

    public PlayerView(Context context) { this(context, null); }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new AspectRatioFrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shutter = new View(context);
        shutter.setBackgroundColor(0xFF000000);
        content.addView(shutter,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        buffering = new ProgressBar(context);
        buffering.setIndeterminate(true);
        buffering.setVisibility(View.GONE);
        addView(buffering, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    /** Shows the given player, or nothing for null; the old player stops being watched. */
    public void setPlayer(Player player) {
        if (this.player == player) return;
        if (this.player != null) this.player.removeListener(listener);
        this.player = player;
        if (player != null) player.addListener(listener);
        shutter.setVisibility(View.VISIBLE);
        changed();
    }

    public Player getPlayer() { return player; }

    public void setResizeMode(int resizeMode) { content.setResizeMode(resizeMode); }

    public int getResizeMode() { return content.getResizeMode(); }

    public void setShutterBackgroundColor(int color) { shutter.setBackgroundColor(color); }

    /** One of the SHOW_BUFFERING_ constants. */
    public void setShowBuffering(int showBuffering) {
        this.showBuffering = showBuffering;
        updateBuffering();
    }

    /** Whether the controller shows by itself when playback stops or ends. */
    public void setControllerAutoShow(boolean autoShow) { controllerAutoShow = autoShow; }

    /** How long the controller stays after the last use; zero or less keeps it shown. */
    public void setControllerShowTimeoutMs(int timeoutMs) {
        controllerShowTimeoutMs = timeoutMs;
        if (controllerVisible) scheduleHide();
    }

    public boolean isControllerFullyVisible() { return controllerVisible; }

    public void showController() {
        if (player == null) return;
        controllerVisible = true;
        scheduleHide();
    }

    public void hideController() {
        removeCallbacks(hideAction);
        controllerVisible = false;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (player == null) return super.dispatchKeyEvent(event);
        boolean dpad = isDpadKey(event.getKeyCode());
        if (dpad && !controllerVisible) {
            showController();
            return true;
        }
        if (mediaKey(event) || super.dispatchKeyEvent(event)) {
            showController();
            return true;
        }
        if (dpad) showController();
        return false;
    }

    private boolean mediaKey(KeyEvent event) {
        int code = event.getKeyCode();
        switch (code) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY: case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: case KeyEvent.KEYCODE_MEDIA_REWIND:
                break;
            default:
                return false;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) return true;
        if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            seekBy(SEEK_FORWARD_MS);
        } else if (code == KeyEvent.KEYCODE_MEDIA_REWIND) {
            seekBy(-SEEK_BACK_MS);
        } else if (code == KeyEvent.KEYCODE_MEDIA_PAUSE
                || code != KeyEvent.KEYCODE_MEDIA_PLAY && playWanted()) {
            player.pause();
        } else {
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE) player.prepare();
            else if (state == Player.STATE_ENDED) player.seekTo(0);
            player.play();
        }
        return true;
    }

    private boolean playWanted() {
        int state = player.getPlaybackState();
        return player.getPlayWhenReady() && state != Player.STATE_IDLE
                && state != Player.STATE_ENDED;
    }

    private void seekBy(long deltaMs) {
        long target = Math.max(0, player.getCurrentPosition() + deltaMs);
        long duration = player.getDuration();
        if (duration != C.TIME_UNSET) target = Math.min(target, duration);
        player.seekTo(target);
    }

    private static boolean isDpadKey(int code) {
        return code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_UP_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_DOWN_LEFT
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_UP_LEFT
                || code == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    /** Stopped, ended or paused playback keeps the controller up with no timeout. */
    private boolean showIndefinitely() {
        if (player == null) return true;
        int state = player.getPlaybackState();
        return controllerAutoShow && (state == Player.STATE_IDLE || state == Player.STATE_ENDED
                || !player.getPlayWhenReady());
    }

    private void scheduleHide() {
        removeCallbacks(hideAction);
        if (controllerShowTimeoutMs > 0 && !showIndefinitely()) {
            postDelayed(hideAction, controllerShowTimeoutMs);
        }
    }

    private void changed() {
        updateBuffering();
        if (player == null) { hideController(); return; }
        int state = player.getPlaybackState();
        if (controllerAutoShow && (state == Player.STATE_ENDED
                || state != Player.STATE_IDLE && !player.getPlayWhenReady())) {
            showController();
        } else if (controllerVisible) {
            scheduleHide();
        }
    }

    private void updateBuffering() {
        boolean show = player != null && player.getPlaybackState() == Player.STATE_BUFFERING
                && (showBuffering == SHOW_BUFFERING_ALWAYS
                || showBuffering == SHOW_BUFFERING_WHEN_PLAYING && player.getPlayWhenReady());
        buffering.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
