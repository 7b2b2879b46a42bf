/*
 * Supplies the sizes and view styling for the mobile browser's category rail, playlist headings
 * and arrow buttons. Row height, text size and inset pick one value when AppVariant.isTv() is true
 * and another otherwise. arrow builds a square focusable button, adds it to the given bar and
 * returns it. Its tile background and text colour swap between a white focused look and the
 * MobileColors block and outline look.
 */
package com.weltalix.television;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MobileBrowserStyle {
    static int categoryWidth(Context context) {
        // Narrow screens below 700 dp of width get the smaller value, so a 600 dp wide phone gets
        // 178 and a 720 dp tablet gets 190.
        return context.getResources().getConfiguration().screenWidthDp < 700
                ? 178 : 190;
    }

    static int categoryRow() { return AppVariant.isTv() ? 36 : 40; }
    static int categoryText() { return AppVariant.isTv() ? 12 : 13; }

    static int categoryInset() { return AppVariant.isTv() ? 5 : 12; }

    static void playlistHeading(TextView heading) {
        heading.setTextSize(16);
        // ORing in the fake-bold flag keeps whatever paint flags the view already had.
        heading.setPaintFlags(heading.getPaintFlags()
                | Paint.FAKE_BOLD_TEXT_FLAG);
        heading.setTextColor(MobileColors.PLAYLIST_NAME);
        heading.setBackgroundColor(MobileColors.RAIL);
        heading.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // setAccessibilityHeading exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 28) {
            heading.setAccessibilityHeading(true);
        }
    }


    static Button arrow(LinearLayout bar, boolean left,
                        Runnable action) {
        Context context = bar.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // The button is a 48 dp square, so on a density of 2 it measures 96 by 96 pixels.
        int size = Math.round(48 * density);
        int[] focused = {android.R.attr.state_focused};
        int[] normal = new int[0];
        StateListDrawable background = new StateListDrawable();
        // A state list uses the first state set that matches. The empty set matches every state,
        // so the focused entry must be added before it.
        background.addState(focused, arrowTile(
                density, android.graphics.Color.WHITE, android.graphics.Color.WHITE));
        background.addState(normal, arrowTile(
                density, MobileColors.BLOCK, MobileColors.OUTLINE));

        Button button = new Button(context);
        button.setTag(left ? "mobile:navigate-left"
                : "mobile:navigate-right");
        button.setText(left ? "‹" : "›");
        button.setTextSize(28);
        button.setSingleLine();
        button.setPadding(0, 0, 0, 0);
        // Clearing the tint stops the theme's button tint from recolouring the custom tiles.
        button.setBackgroundTintList(null);
        button.setBackground(background);
        // The text is black on the white focused tile and white on the dark tile, in the same
        // focused-first order as the background.
        button.setTextColor(new ColorStateList(new int[][] {focused, normal},
                new int[] {android.graphics.Color.BLACK,
                        android.graphics.Color.WHITE}));
        button.setOnClickListener(view -> action.run());
        bar.addView(button, new LinearLayout.LayoutParams(size, size));
        return button;
    }

    private static GradientDrawable arrowTile(float density, int fill, int stroke) {
        GradientDrawable tile = new GradientDrawable();
        tile.setColor(fill);
        tile.setCornerRadius(4 * density);
        // The stroke is about one dp wide but never under one pixel, so a density of 0.75 still
        // gets 1 pixel and a density of 2.625 gets 3.
        tile.setStroke(Math.max(1, Math.round(density)), stroke);
        return tile;
    }

    private MobileBrowserStyle() {}
}
