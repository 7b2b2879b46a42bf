package com.weltalix.television;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

/**
 * Tracks one held D-pad press on the category list: the first key down acts at once, repeats run at
 * a steady pace while the key stays down, and the key up (or a different key, pause or focus loss)
 * ends it.
 */
final class CategoryPress {
    static final long FIRST_REPEAT_MS = 400, REPEAT_MS = 120;
    interface Step { boolean move(); }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int keyCode = -1;
    private Step step;
    private final Runnable repeat = new Runnable() {
        @Override public void run() {
            if (step != null && step.move()) handler.postDelayed(this, REPEAT_MS);
        }
    };

    boolean held() { return keyCode != -1; }

    /** True for the key down that starts a press; system repeats of a held key are swallowed. */
    boolean begin(KeyEvent key) {
        if (key.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == key.getKeyCode()) return false;
        reset();
        keyCode = key.getKeyCode();
        return true;
    }

    void repeatWhile(Step next) {
        step = next;
        handler.postDelayed(repeat, FIRST_REPEAT_MS);
    }

    /** Consumes the key up that ends the held press. */
    boolean end(KeyEvent key) {
        if (key.getAction() != KeyEvent.ACTION_UP || key.getKeyCode() != keyCode) return false;
        reset();
        return true;
    }

    /** Another key while a press is held ends it. */
    void cancelFor(KeyEvent key) {
        if (held() && key.getKeyCode() != keyCode) reset();
    }

    void reset() {
        handler.removeCallbacks(repeat);
        keyCode = -1;
        step = null;
    }
}
