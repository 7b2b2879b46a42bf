package com.weltalix.television;

import android.view.View;

/**
 * Smooths a remote-driven jump of a scrolled list: the content is shifted back to where it was
 * drawn before the scroll and then slides to its new place.
 */
final class RemoteListMotion {
    private RemoteListMotion() {}

    static void move(View content, int oldScrollY, int newScrollY, float oldTranslationY, int step, boolean jump) {
        content.animate().cancel();
        float from = oldTranslationY + newScrollY - oldScrollY;
        if (from == 0f) { content.setTranslationY(0f); return; }
        // A wrap or long jump is not animated across the whole list; it slides in by one row.
        if (jump) from = Math.signum(from) * step;
        content.setTranslationY(from);
        content.animate().translationY(0f).setDuration(jump ? 90 : 140).start();
    }
}
