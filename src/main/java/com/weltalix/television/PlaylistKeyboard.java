/*
 * Links the four playlist form fields so that Enter or the keyboard's action key moves focus from
 * name to server, username and password, and on the password field runs save.
 */
package com.weltalix.television;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

final class PlaylistKeyboard {
    private PlaylistKeyboard() {
    }

    static void bind(EditText name, EditText server, EditText username, EditText password,
                     Runnable save) {
        bindField(name, EditorInfo.IME_ACTION_NEXT, server::requestFocus);
        bindField(server, EditorInfo.IME_ACTION_NEXT, username::requestFocus);
        bindField(username, EditorInfo.IME_ACTION_NEXT, password::requestFocus);
        bindField(password, EditorInfo.IME_ACTION_DONE, save);
    }

    static void bindField(EditText field, int nextAction, Runnable next) {
        // Clears any action already set, then applies the given action and disables the
        // full-screen extract editor.
        int options = field.getImeOptions() & ~EditorInfo.IME_MASK_ACTION;
        field.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI | nextAction);
        // Consumes both the down and up of Enter, but handleEnter acts only on the up, so one
        // press advances once.
        field.setOnKeyListener((v, code, event) -> {
            if (!isEnter(code)) return false;
            return handleEnter(field, event, next);
        });
        field.setOnEditorActionListener((v, action, event) -> {
            // Actions that arrive with a key event take the same Enter path; those without an
            // event run next for the listed action codes.
            if (event != null) return isEnter(event.getKeyCode()) && handleEnter(field, event, next);
            if (action == nextAction || action == EditorInfo.IME_ACTION_UNSPECIFIED
                    || action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_DONE) {
                // Runs only while the field is attached and focused, so an action that reaches a
                // field that has lost focus does nothing.
                if (field.isAttachedToWindow() && field.hasFocus()) next.run();
                return true;
            }
            return false;
        });
    }

    private static boolean isEnter(int code) {
        return code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    private static boolean handleEnter(EditText field, KeyEvent event, Runnable next) {
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()
                && field.isAttachedToWindow() && field.hasFocus()) next.run();
        // Always returns true, so Enter never reaches other handlers, even when next is not run.
        return true;
    }
}
