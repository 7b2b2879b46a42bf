package com.weltalix.television;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Puts the brand font (res/font/audiowide) on the text of a screen or dialog. watch styles what a
 * window shows now and again whenever its view tree is laid out, so rows added later get it too.
 */
final class BrandTypography {
    private static Typeface face;
    private BrandTypography() {}

    static Typeface face(Context context) {
        if (face == null) {
            try { face = context.getResources().getFont(R.font.audiowide); }
            catch (RuntimeException missing) { face = Typeface.DEFAULT_BOLD; }
        }
        return face;
    }

    static void watch(View root) {
        if (root == null) return;
        apply(root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> apply(root));
    }

    static void apply(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Typeface brand = face(view.getContext());
            // Only plain faces are replaced; a face a screen chose on purpose (such as monospace)
            // stays.
            Typeface current = text.getTypeface();
            if (current != brand && (current == null || current == Typeface.DEFAULT || current == Typeface.DEFAULT_BOLD))
                text.setTypeface(brand);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i));
        }
    }

    /** An AlertDialog.Builder whose dialogs show in the brand font. */
    static final class DialogBuilder extends AlertDialog.Builder {
        DialogBuilder(Context context) { super(context); }

        @Override public AlertDialog create() {
            AlertDialog dialog = super.create();
            dialog.setOnShowListener(shown -> watch(dialog.getWindow().getDecorView()));
            return dialog;
        }
    }
}
