/*
 * Applies guide palette backgrounds, a logo filter and bold titles to views, but only when
 * AppVariant.isTv() is true; on other variants every method returns without touching the view.
 */
package com.weltalix.television;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** Backgrounds and small accents for layouts shown on the TV variant. */
final class HockeyTheme {

    static final int PAGE = 0;
    static final int PANEL = 1;
    static final int RAIL = 3;

    private HockeyTheme() {
    }

    /**
     * Any role other than RAIL or PANEL, including PAGE and unlisted values such as 2, gets the
     * page gradient.
     */
    static void apply(View view, int role) {
        if (!AppVariant.isTv()) return;
        if (role == RAIL) view.setBackground(GuidePalette.rail());
        else if (role == PANEL) view.setBackgroundColor(GuidePalette.PROGRAM);
        else view.setBackground(GuidePalette.page());
    }

    static void accent(TextView title) {
        if (!AppVariant.isTv()) return;
        title.getPaint().setFakeBoldText(true);
    }

    static void header(ImageView mark) {
        if (AppVariant.isTv()) GuidePalette.logo(mark);
    }
}
