/*
 * Holds the guide's fixed colour and size constants and static helpers that turn them into
 * GradientDrawable backgrounds, a colour filter and ColorStateLists for TV views. Callers pass a
 * view plus focus and active flags on each state change; tile, category and menu pick a face
 * colour with focus first, then active, then a resting colour. ListViews need no per-row adapter
 * work, because options installs listeners that repaint the visible children after layout, focus
 * and selection changes. Pixel sizes are derived from display density at each call.
 */
package com.weltalix.television;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

final class GuidePalette {

    static final int PLAYLIST = 0xFF10283C;
    static final int PROGRAM = 0xFF17364A;
    static final int CATEGORIES = 0xFF17364A;
    static final int DRAWER = 0xFF17364A;
    static final int RAIL = 0xFF10283C;
    static final int DRAWER_TITLE = 0xFF10283C;
    static final int HEADER = 0xFF10283C;
    static final int STATION = 0xFF0A1B2D;
    static final int ROW_EDGE = 0xFFA9E5CF;
    static final int MENU_EDGE = 0xFF83CDE7;

    static final int TIME = 0xFFD3E6EF;
    static final int INK = 0xFF0A1B2D;
    static final int ACCENT = 0xFFA9E5CF;
    static final int MENU_FOCUS = 0xFFEDF6FD;
    static final int ROW = 0xFF23566A;
    static final int RULE = 0xFF528E98;

    static final int FOCUS = 0xFFF9FBFD;
    static final int CATEGORY_ACTIVE = 0xFF23566A;
    static final int RAIL_ACTIVE = 0xFF23566A;
    static final int CATEGORY_EDGE = 0xFF528E98;
    /**
     * SEAM aliases STATION, so the two stay equal if STATION is changed.
     */
    static final int SEAM = STATION;

    static final int TEXT_INSET = 10;
    static final int ALIGN = 272;
    static final int SLOT = 160;
    static final int CATEGORY_WIDTH = 252;
    static final int MENU_WIDTH = 220;

    private GuidePalette() {
    }

    /**
     * Each call builds a new drawable, so views never share one drawable's mutable state; shades
     * makes this a top-to-bottom gradient through four stops.
     */
    static GradientDrawable page() {
        return shades(PLAYLIST, PROGRAM, DRAWER_TITLE, STATION);
    }

    static GradientDrawable rail() {
        return shades(CATEGORIES, DRAWER_TITLE, STATION);
    }

    /**
     * Unlike page and rail, which go through shades and run top to bottom, the drawer gradient
     * runs left to right.
     */
    static GradientDrawable drawer() {
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { DRAWER_TITLE, DRAWER, STATION });
    }

    /**
     * RGB passes through unchanged and alpha becomes 1.15 × alpha − 4 on the 0–255 scale, clamped:
     * 255 gives 289, clamped to 255; 100 gives 111; 3 gives −0.55, clamped to 0, so nearly clear
     * pixels vanish.
     */
    static void logo(ImageView mark) {
        mark.setColorFilter(new ColorMatrixColorFilter(new float[] {
                1f, 0f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f, 0f,
                0f, 0f, 0f, 1.15f, -4f }));
    }

    /**
     * Focus wins over active. The border is 0.8 dp when active or 0.56 dp otherwise, rounded to
     * pixels with a floor of one: at density 2 that is round(1.6) = 2 and round(1.12) = 1.
     */
    static void tile(View v, boolean focus, boolean active) {
        float density = v.getResources().getDisplayMetrics().density;
        v.setBackground(box(focus ? FOCUS : active ? CATEGORY_ACTIVE : CATEGORIES,
                focus ? FOCUS : active ? ROW_EDGE : STATION,
                Math.max(1, Math.round((active ? 0.8f : 0.56f) * density)),
                4f * density));
        // Only TextView tiles get their text colour switched; other views keep theirs.
        if (v instanceof TextView) text((TextView) v, focus);
    }

    /**
     * Replaces the top byte with alpha, e.g. withAlpha(0xFF17364A, 0x80) gives 0x8017364A; alpha
     * is expected in 0–255, since higher bits are shifted out.
     */
    static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (0x00FFFFFF & color);
    }

    static void action(Button button) {
        // ColorStateList uses the first state set that matches, so disabled is tested before
        // focused, focused before pressed, and the empty set last is the default; reordering
        // changes which colour wins when states overlap.
        int[][] states = {
                { -android.R.attr.state_enabled }, { android.R.attr.state_focused },
                { android.R.attr.state_pressed }, { android.R.attr.state_activated }, {}
        };
        button.setTextColor(new ColorStateList(states,
                new int[] { RULE, INK, INK, 0xFFFFFFFF, 0xFFFFFFFF }));
        button.setBackgroundTintList(new ColorStateList(states,
                new int[] { STATION, FOCUS, FOCUS, CATEGORY_ACTIVE, CATEGORIES }));
    }

    /**
     * Paints the selected row of a list as a rounded capsule while the list
     * has focus; every other row is left without a background.
     */
    private static void paintOptions(ListView list) {
        // Without focus no row is highlighted, even if the list still holds a selection.
        int selected = list.hasFocus() ? list.getSelectedItemPosition() : ListView.INVALID_POSITION;
        float density = list.getResources().getDisplayMetrics().density;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            // The selection is an adapter position while i counts visible children, so the first
            // visible position is added: with the first visible row at 5, child 2 matches
            // selection 7.
            boolean active = selected == list.getFirstVisiblePosition() + i;
            // A null background clears any capsule left on a recycled row from an earlier
            // selection.
            child.setBackground(active
                    ? box(MENU_FOCUS, 0, 0, 6f * density) : null);
            text((TextView) child, active);
        }
    }

    /** Configure an existing picker or screen-local ListView with the same cue. */
    static void options(ListView list) {
        // With no divider and a transparent selector, the capsule painted by paintOptions is the
        // only selection cue.
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        // Layout changes are added as a listener, so each call to options adds another, while the
        // focus and selection listeners replace any earlier ones; repainting after layout reaches
        // rows that appear without a selection change.
        list.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> paintOptions(list));
        list.setOnFocusChangeListener((view, focus) -> paintOptions(list));
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                paintOptions(list);
            }
            // Repainting here clears the capsule left from the previous selection.
            @Override public void onNothingSelected(AdapterView<?> parent) {
                paintOptions(list);
            }
        });
    }

    /** Dialog style for Android's actual buttons and option lists. */
    static void dialog(AlertDialog dialog) {
        // Buttons and the list exist only once the dialog has been created, usually after show();
        // a missing button is skipped.
        if (dialog.getListView() != null) options(dialog.getListView());
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
            Button button = dialog.getButton(which);
            if (button == null) continue;
            float density = button.getResources().getDisplayMetrics().density;
            // Border is 1 dp rounded with a one-pixel floor, with corners of 6 dp; action then
            // sets state tints and text colours on top of this box.
            button.setBackground(box(CATEGORIES, STATION, Math.max(1, Math.round(density)),
                    6f * density));
            action(button);
        }
    }

    static GradientDrawable shades(int... colors) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    /**
     * A stroke is set only when border > 0 and corners only when radius > 0, so box(face, edge, 0,
     * 0f) is a flat fill and edge is ignored.
     */
    static GradientDrawable box(int face, int edge, int border, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(face);
        if (border > 0) shape.setStroke(border, edge);
        if (radius > 0f) shape.setCornerRadius(radius);
        return shape;
    }

    static void text(TextView label, boolean focus) {
        label.setTextColor(focus ? INK : 0xFFFFFFFF);
    }

    static void category(TextView v, boolean focus, boolean active) {
        category(v, focus, active, 0);
    }

    /**
     * Category and group tabs paint their selected state as a rounded capsule.
     * With a positive inset the capsule is drawn inset horizontally so its
     * rounded ends are not clipped.
     */
    static void category(TextView v, boolean focus, boolean active, int inset) {
        float density = v.getResources().getDisplayMetrics().density;
        // With neither focus nor active the face is fully transparent, so only the text colour
        // changes.
        int face = focus ? MENU_FOCUS : active ? CATEGORY_ACTIVE : 0x00000000;
        text(v, focus);
        if (inset > 0) {
            Drawable current = v.getBackground();
            // The face alone fixes the border, since a border is drawn only for CATEGORY_ACTIVE,
            // so an unchanged face lets repeated focus moves skip allocation and padding resets.
            if (current instanceof CategoryInset && ((CategoryInset) current).face == face)
                return;
            GradientDrawable shape = box(face, RULE,
                    active && !focus ? Math.max(1, Math.round(0.7f * density)) : 0, 6f * density);
            v.setBackground(new CategoryInset(shape, inset, face));
            int accent = Math.round(MobileBrowserStyle.categoryInset() * density);
            // Padding keeps the text clear of the inset capsule: with inset 8 at density 2 the
            // right padding is 8 + 24 = 32 px, and the left adds the density-scaled
            // categoryInset() to the inset.
            v.setPadding(inset + accent, 0, inset + Math.round(12f * density), 0);
        } else {
            v.setBackground(box(face, RULE,
                    active && !focus ? Math.max(1, Math.round(0.7f * density)) : 0, 6f * density));
        }
    }

    static void markChannel(TextView v, boolean marked) {
        int color = marked ? ACCENT : 0xFFFFFFFF;
        // The colour is set only when it differs, so repeated marking on each repaint does not
        // invalidate the view.
        if (v.getCurrentTextColor() != color) v.setTextColor(color);
    }

    static void menu(View row, boolean focus, boolean active) {
        float density = row.getResources().getDisplayMetrics().density;
        // A face of 0 is transparent; the MENU_EDGE stroke shows only when the row is active
        // without focus.
        row.setBackground(box(focus ? MENU_FOCUS : active ? CATEGORY_ACTIVE : 0, MENU_EDGE,
                active && !focus ? Math.max(1, Math.round(0.7f * density)) : 0, 6f * density));
    }

    /** Draws the colour inside a pill row without changing its layout bounds. */
    private static final class CategoryInset extends InsetDrawable {
        /**
         * Stores the face colour so category can compare it without inspecting the wrapped shape.
         */
        final int face;

        CategoryInset(GradientDrawable shape, int inset, int face) {
            // Insets are horizontal only; the top and bottom stay flush with the view.
            super(shape, inset, 0, inset, 0);
            this.face = face;
        }
    }
}
