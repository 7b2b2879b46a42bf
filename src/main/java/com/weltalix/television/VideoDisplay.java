package com.weltalix.television;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import androidx.media3.ui.AspectRatioFrameLayout;

/** How the player's video fills the screen. */
final class VideoDisplay {
    private VideoDisplay() {}

    /** Fullscreen video keeps its shape inside the screen; otherwise it fills its box. */
    static int resizeMode(boolean fullscreen) {
        return fullscreen ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_FILL;
    }

    /** Hides the system bars and keeps the screen on while video shows, or gives them back. */
    static void fullscreenWindow(Activity activity, boolean on) {
        if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        if (bars == null) return;
        if (on) {
            bars.hide(WindowInsets.Type.systemBars());
            bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else bars.show(WindowInsets.Type.systemBars());
    }
}
