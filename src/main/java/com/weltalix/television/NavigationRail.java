/*
 * Builds the vertical side rail as a column of focusable 48dp-high rows, each holding an icon and
 * a name label. entry adds rows. markActive records which label is current and repaints every row.
 * expand sets the rail width to 200dp or 48dp and shows or hides every row's label. paint gives
 * each row its colours.
 */
package com.weltalix.television;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The side rail of the browser screens: one entry per destination, an icon that is always shown and
 * a label shown only while the rail is expanded. Each entry is tagged "navigation:"+label and holds
 * its icon tagged "navigation:icon", which Casting relies on.
 */
final class NavigationRail extends LinearLayout {
    /**
     * entry reads this to decide whether a new row's label starts visible, so rows added after
     * expand still match the rail.
     */
    boolean expanded;
    private boolean mobileStages;
    /**
     * paint compares each row's tag against "navigation:"+active, so a row is highlighted only if
     * its label equals this value exactly.
     */
    private String active = "";

    NavigationRail(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF101820);
        setFocusable(false);
    }

    /** On phones the rail starts collapsed and opens as a stage of its own. */
    void manageMobileStages() { mobileStages = !AppVariant.isTv(); expand(!mobileStages && expanded); }

    void entry(String icon, String label, Runnable action) {
        LinearLayout item = new LinearLayout(getContext());
        item.setTag("navigation:" + label);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setFocusable(true);
        item.setFocusableInTouchMode(true);
        item.setContentDescription(label);
        TextView glyph = new TextView(getContext());
        glyph.setTag("navigation:icon");
        glyph.setText(icon);
        glyph.setGravity(Gravity.CENTER);
        glyph.setTextColor(0xFFFFFFFF);
        item.addView(glyph, new LayoutParams(dp(48), dp(48)));
        TextView name = new TextView(getContext());
        name.setTag("navigation:label");
        name.setText(label);
        name.setTextColor(0xFFFFFFFF);
        name.setSingleLine();
        name.setVisibility(expanded ? VISIBLE : GONE);
        item.addView(name, new LayoutParams(-2, -2));
        item.setOnClickListener(v -> action.run());
        // Repainting on every focus change is what shows the focus colour and clears it again once
        // focus moves away.
        item.setOnFocusChangeListener((v, focused) -> paint(item));
        addView(item, new LayoutParams(-1, dp(48)));
        paint(item);
    }

    void markActive(String label) {
        active = label;
        for (int i = 0; i < getChildCount(); i++) paint(getChildAt(i));
    }

    void expand(boolean open) {
        expanded = open;
        // Before the rail is attached it has no layout params, so only the flag and the label
        // visibility change.
        if (getLayoutParams() != null) { getLayoutParams().width = open ? dp(200) : dp(48); requestLayout(); }
        for (int i = 0; i < getChildCount(); i++) {
            View label = getChildAt(i).findViewWithTag("navigation:label");
            if (label != null) label.setVisibility(open ? VISIBLE : GONE);
        }
    }

    private void paint(View item) {
        boolean on = ("navigation:" + active).equals(item.getTag());
        // hasFocus also covers a focused child, and isFocused covers the row itself.
        boolean focused = item.hasFocus() || item.isFocused();
        // Focus beats the active highlight, so a focused active row shows the focus colour; a row
        // that is neither gets background 0, which is transparent.
        item.setBackgroundColor(focused ? NavigationColors.focus() : on ? 0xFF2A3A55 : 0);
        for (int i = 0; item instanceof LinearLayout && i < ((LinearLayout) item).getChildCount(); i++)
            ((TextView) ((LinearLayout) item).getChildAt(i)).setTextColor(focused ? 0xFF000000 : 0xFFFFFFFF);
    }

    /**
     * Converts dp to pixels, rounding the result; for example, at density 2.0, 48dp becomes 96px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
