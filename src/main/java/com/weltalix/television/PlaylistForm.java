/*
 * Builds and shows the add/edit playlist dialog. It is a scrolling form with name, server,
 * username and password fields and two content checkboxes, and its Save button validates the input
 * and hands an updated JSON copy plus the password to a caller-supplied SaveAction. show works on
 * a deep copy of the given playlist, so the caller's object is only read. On non-TV variants the
 * body height is capped, Save and Cancel move into a custom title row, and layout and focus
 * listeners scroll the focused field into view. The TV variant keeps the standard title and button
 * bar.
 */
package com.weltalix.television;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class PlaylistForm {
    /**
     * An IllegalArgumentException thrown from save has its message shown in the form's error line.
     * Any other exception shows a generic message. In both cases the dialog stays open.
     */
    interface SaveAction { void save(JSONObject json, String password) throws Exception; }

    /**
     * Converts dp to pixels with rounding; at density 2.0, 44 becomes 88 px.
     */
    static int dp(Activity a, int v) { return Math.round(v * a.getResources().getDisplayMetrics().density); }

    /**
     * Appends a 44dp row to root: a 120dp label on the left and an input that takes the remaining
     * width through weight 1. The input gets a generated view id so callers can chain next-focus
     * targets, and the tag lets the field be found later.
     */
    static EditText field(Activity a, LinearLayout root, String label, String tag, String value, int inputType) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(row, new LinearLayout.LayoutParams(-1, dp(a, 44)));
        TextView title = new TextView(a); title.setText(label); title.setTextSize(12); title.setTextColor(Color.WHITE); title.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(title, new LinearLayout.LayoutParams(dp(a, 120), -1));
        EditText input = new EditText(a); input.setId(View.generateViewId()); input.setTag(tag); input.setContentDescription(label); input.setSingleLine(); input.setTextSize(14); input.setTextColor(Color.WHITE); input.setHintTextColor(MobileColors.tone(0xffa9b8ce)); input.setHint(label);
        input.setInputType(inputType); input.setText(value); input.setPadding(dp(a, 6),0,dp(a, 6),0); input.setBackgroundTintList(ColorStateList.valueOf(MobileColors.tone(0xff66b8ff))); input.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI); row.addView(input, new LinearLayout.LayoutParams(0, -1, 1));
        return input;
    }
    /**
     * Only acts when focus is inside an EditText. It asks the ancestors to scroll the field's
     * whole drawing rect onto screen immediately rather than animated.
     */
    static void revealFocusedField(ScrollView scroll) {
        View focused = scroll.findFocus(); if (!(focused instanceof EditText)) return;
        Rect visible = new Rect(); focused.getDrawingRect(visible);
        focused.requestRectangleOnScreen(visible, true);
    }
    static CheckBox check(Activity a, String label, String tag, boolean checked) { CheckBox c = new CheckBox(a); c.setText(label); c.setTag(tag); c.setTextSize(12); c.setTextColor(Color.WHITE); c.setButtonTintList(ColorStateList.valueOf(MobileColors.tone(0xff66b8ff))); c.setChecked(checked); return c; }

    /**
     * Returns a dialog that is already showing. If original cannot round-trip through JSON text,
     * an IllegalArgumentException is thrown before any view is built.
     */
    static AlertDialog show(Activity a, JSONObject original, String existingPassword, String expiry, String defaultName, SaveAction save) {
        JSONObject playlist;
        try { playlist = new JSONObject(original.toString()); } catch (Exception error) { throw new IllegalArgumentException("Invalid playlist", error); }
        ScrollView scroller = new ScrollView(a); scroller.setTag("playlist_form_scroll"); scroller.setFillViewport(false);
        if (!AppVariant.isTv()) scroller.setSmoothScrollingEnabled(false);
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8)); root.setBackgroundColor(MobileColors.tone(0xff12294b)); scroller.addView(root, new FrameLayout.LayoutParams(-1, -2));
        EditText name = field(a, root, "Name", "playlist_form_name", playlist.optString("name", defaultName), InputType.TYPE_CLASS_TEXT);
        EditText server = field(a, root, "DNS / SERVER", "playlist_form_server", playlist.optString("server"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = field(a, root, "USERNAME", "playlist_form_username", playlist.optString("username"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The password is not read from the playlist JSON; it comes only from existingPassword,
        // and only the password field uses IME action Done.
        EditText pass = field(a, root, "PASSWORD", "playlist_form_password", existingPassword, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        name.setNextFocusDownId(server.getId()); name.setNextFocusForwardId(server.getId());
        server.setNextFocusDownId(user.getId()); server.setNextFocusForwardId(user.getId());
        user.setNextFocusDownId(pass.getId()); user.setNextFocusForwardId(pass.getId());
        CheckBox show = check(a, "Show password", "playlist_form_show_password", false); root.addView(show, new LinearLayout.LayoutParams(-1, dp(a, 32)));
        // Changing the input type can move the cursor, so the selection start is saved first and
        // restored afterwards, clamped into 0..length.
        show.setOnCheckedChangeListener((b, checked) -> { int cursor=pass.getSelectionStart(); pass.setInputType(InputType.TYPE_CLASS_TEXT|(checked?InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:InputType.TYPE_TEXT_VARIATION_PASSWORD)); pass.setSelection(Math.max(0, Math.min(pass.length(), cursor))); });
        LinearLayout contentRow = new LinearLayout(a); root.addView(contentRow, new LinearLayout.LayoutParams(-1, dp(a, 36)));
        // A missing include_tv or include_vod key defaults to checked.
        CheckBox tv = check(a, "Include TV", "playlist_form_tv", playlist.optBoolean("include_tv", true)); CheckBox vod = check(a, "Include VOD", "playlist_form_vod", playlist.optBoolean("include_vod", true));
        contentRow.addView(tv, new LinearLayout.LayoutParams(0, -1, 1)); contentRow.addView(vod, new LinearLayout.LayoutParams(0, -1, 1));
        TextView expiryText = new TextView(a); expiryText.setText("Expiry: " + expiry); expiryText.setTag("playlist_form_expiry"); expiryText.setTextColor(MobileColors.tone(0xffb6c9df)); expiryText.setTextSize(11); root.addView(expiryText, new LinearLayout.LayoutParams(-1, dp(a, 24)));
        TextView error = new TextView(a); error.setTextColor(0xffffc7a3); error.setTextSize(12); error.setTag("playlist_form_error"); error.setVisibility(View.GONE); root.addView(error);
        // The form height in dp is the screen height minus 128, clamped to 160..304. A 600dp
        // screen gives 472, capped to 304; a 250dp screen gives 122, raised to 160.
        int formHeight = dp(a, Math.min(304, Math.max(160, a.getResources().getConfiguration().screenHeightDp - 128)));
        FrameLayout dialogBody = AppVariant.isTv() ? new FrameLayout(a) : new FrameLayout(a) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // When the parent imposes no height limit, formHeight is used as the bound.
                // Otherwise the body measures AT_MOST the smaller of formHeight and the offered
                // height, so it can shrink when the keyboard resizes the window.
                int available = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                        ? formHeight : MeasureSpec.getSize(heightSpec);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        Math.min(formHeight, available), MeasureSpec.AT_MOST));
            }
        };
        // On TV the scroller itself is fixed at formHeight, because the plain FrameLayout applies
        // no cap. On mobile it fills the capped body.
        dialogBody.addView(scroller, new FrameLayout.LayoutParams(
                -1, AppVariant.isTv() ? formHeight : -1));

        BrandTypography.DialogBuilder dialog = new BrandTypography.DialogBuilder(a);
        LinearLayout customHeader = new LinearLayout(a);
        customHeader.setGravity(Gravity.CENTER_VERTICAL);
        customHeader.setPadding(dp(a, 8), 0, dp(a, 4), 0);
        // A missing or empty id means a new playlist, so the heading reads "Add playlist".
        String heading = playlist.optString("id").isEmpty()
                ? "Add playlist" : "Edit playlist";
        if (AppVariant.isTv()) dialog.setTitle(heading);
        else {
            TextView title = new TextView(a);
            title.setText(heading);
            title.setTextSize(18);
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setPadding(dp(a, 8), 0, dp(a, 8), 0);
            title.setMinHeight(dp(a, 36));
            customHeader.addView(title, new LinearLayout.LayoutParams(
                    0, dp(a, 36), 1));
            dialog.setCustomTitle(customHeader);
        }
        dialog.setView(dialogBody);
        // Null click listeners are passed here; Save gets its own listener after show, which keeps
        // the dialog from closing automatically on a failed validation.
        AlertDialog modal = dialog.setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        // On mobile the body fills the dialog without extra spacing.
        if (!AppVariant.isTv()) modal.setView(dialogBody, 0, 0, 0, 0);
        modal.show();
        BrandTypography.watch(modal.getWindow().getDecorView());
        Window dialogWindow = modal.getWindow();
        // The width is the screen width minus 32dp, clamped to 280..640. A 360dp screen gives
        // 328dp, a 1280dp screen gives 640dp, and a 300dp screen gives 280dp.
        int dialogWidthDp = Math.min(640,
                Math.max(280, a.getResources().getConfiguration().screenWidthDp - 32));
        dialogWindow.setLayout(dp(a, dialogWidthDp), WindowManager.LayoutParams.WRAP_CONTENT);
        // ADJUST_RESIZE lets the window shrink for the keyboard, which changes the scroller's
        // height and triggers the layout listener below.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Button saveButton;
        Button cancelButton;
        if (!AppVariant.isTv()) {
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialogWindow.setBackgroundDrawable(
                    new ColorDrawable(MobileColors.tone(0xff12294b)));
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            // Move the action buttons into the title row so they stay
            // outside the scrollable body.
            saveButton = modal.getButton(DialogInterface.BUTTON_POSITIVE);
            cancelButton = modal.getButton(DialogInterface.BUTTON_NEGATIVE);
            ViewGroup saveParent = (ViewGroup) saveButton.getParent();
            saveParent.removeView(saveButton);
            ((ViewGroup) cancelButton.getParent()).removeView(cancelButton);
            // With both buttons removed, their bar is hidden so it takes no space under the body.
            saveParent.setVisibility(View.GONE);
            for (Button button : new Button[]{cancelButton, saveButton}) {
                button.setAllCaps(false);
                button.setTextSize(12);
                button.setMinHeight(0);
                button.setMinimumHeight(0);
                button.setMinWidth(0);
                button.setMinimumWidth(0);
                button.setPadding(dp(a, 8), 0, dp(a, 8), 0);
                customHeader.addView(button, new LinearLayout.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, dp(a, 36)));
            }

            scroller.addOnLayoutChangeListener((v, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                // Only a height change, such as the keyboard opening or closing, triggers the
                // reveal. It is posted so it runs after the new layout is complete.
                if (bottom - top != oldBottom - oldTop) {
                    scroller.post(() -> revealFocusedField(scroller));
                }
            });
            for (EditText field : new EditText[]{name, server, user, pass}) {
                field.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) scroller.post(() -> revealFocusedField(scroller));
                });
            }
        }
        // getButton is read only after show, because buttons are null before that. It returns the
        // same Button objects even after they are moved into the title row, so the tags and
        // listener apply in both variants.
        Button submit = modal.getButton(DialogInterface.BUTTON_POSITIVE); submit.setTag("playlist_form_save");
        modal.getButton(DialogInterface.BUTTON_NEGATIVE).setTag("playlist_form_cancel");
        submit.setOnClickListener(v -> {
            // Guards against a click arriving after the dialog has been dismissed.
            if (!modal.isShowing()) return;
            server.setError(null); user.setError(null); pass.setError(null);
            String dnsValue = server.getText().toString().trim().replaceAll("/+$", "");
            String usernameValue = user.getText().toString().trim();
            String passwordValue = pass.getText().toString();
            // All three checks run before returning, so every invalid field shows its own error at
            // once.
            boolean ready = true;
            if (!(dnsValue.startsWith("http://") || dnsValue.startsWith("https://"))) { server.setError("Enter an http(s) DNS / server"); ready = false; }
            if (usernameValue.isEmpty()) { user.setError("Enter username"); ready = false; }
            if (passwordValue.isEmpty()) { pass.setError("Enter password"); ready = false; }
            if (!ready) {
                error.setText("Complete the playlist details, then press Save.");
                error.setVisibility(View.VISIBLE);
                return;
            }
            try {
                // A fresh copy for each attempt means a failed save leaves playlist unchanged for the
                // next try.
                JSONObject updated = new JSONObject(playlist.toString());
                // A blank name falls back to defaultName. The password is passed separately and is
                // never put into the JSON.
                updated.put("name", name.getText().toString().trim().isEmpty() ? defaultName : name.getText().toString().trim())
                        .put("server", dnsValue).put("username", usernameValue)
                        .put("include_tv", tv.isChecked()).put("include_vod", vod.isChecked());
                // dismiss is reached only if save returns normally.
                save.save(updated, passwordValue);
                modal.dismiss();
            } catch (IllegalArgumentException validationError) {
                error.setText(validationError.getMessage());
                error.setVisibility(View.VISIBLE);
            } catch (Exception saveError) {
                error.setText("Unable to securely save this playlist. Please try again.");
                error.setVisibility(View.VISIBLE);
            }
        });
        // The four fields and a callback that clicks Save are passed to PlaylistKeyboard.bind.
        PlaylistKeyboard.bind(name, server, user, pass, submit::performClick);
        name.requestFocus(); return modal;
    }
}
