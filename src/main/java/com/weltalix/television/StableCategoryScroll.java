package com.weltalix.television;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

/**
 * The category list's scroll view. It keeps the position the screen asks for through
 * keepPosition instead of jumping to whatever child gains focus, so D-pad moves scroll evenly.
 */
final class StableCategoryScroll extends ScrollView {
    private int kept = -1;

    StableCategoryScroll(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        setFillViewport(true);
    }

    void keepPosition(int y) {
        kept = y;
        scrollTo(0, y);
    }

    /** Focus changes never scroll on their own; the screen places the list with keepPosition. */
    @Override public void requestChildFocus(View child, View focused) {
        int y = getScrollY();
        super.requestChildFocus(child, focused);
        if (kept >= 0) scrollTo(0, y);
    }

    @Override protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return kept >= 0 ? 0 : super.computeScrollDeltaToGetChildRectOnScreen(rect);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (kept >= 0) scrollTo(0, kept);
    }
}
