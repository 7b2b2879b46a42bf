/*
 * Scrolls the guide horizontally while holding a column of station views at the left edge by
 * setting their translation to the scroll offset. Each scroll change shifts those stations,
 * invalidates the registered indicator views and runs the timeline listener. A saved page position
 * is applied after the next layout, and focus-driven scrolling is suppressed while it waits.
 * Otherwise, focus-driven scrolling keeps children clear of the station column.
 */
package com.weltalix.television;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/** Horizontal scroller that pins station labels and redraws indicators on scroll. */
final class GuideTimelineScroll extends HorizontalScrollView {
    private final List<View> stations = new ArrayList<>();
    private final List<View> indicators = new ArrayList<>();
    /**
     * Pending scroll X to restore, or -1 when there is none.
     */
    private int pagePosition = -1;
    /**
     * Set around super.onLayout so that scrolls made by the layout itself are not taken as the new
     * page position.
     */
    private boolean layingOut;
    private final int stationWidth;
    private Runnable timelineListener;

    GuideTimelineScroll(Context context, int stationWidth) {
        super(context);
        this.stationWidth = stationWidth;
    }

    void setTimelineListener(Runnable listener) { timelineListener = listener; }
    void preservePagePosition(int position) { pagePosition = position; }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layingOut = true;
        try {
            super.onLayout(changed, left, top, right, bottom);
            // Apply the saved page position once layout is done.
            if (pagePosition >= 0) {
                scrollTo(pagePosition, 0);
                pagePosition = -1;
            }
        } finally {
            layingOut = false;
        }
    }

    void redrawOnScroll(View component) { indicators.add(component); }
    void clearStations() { stations.clear(); }
    void pinStation(View station) {
        stations.add(station);
        // The 4 dp elevation draws the pinned station above the programs scrolling beneath it, and
        // its translation starts at the current offset.
        station.setElevation(4 * getResources().getDisplayMetrics().density);
        station.setTranslationX(getScrollX());
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // While a page position is pending, keep it in step with scrolls made outside layout.
        if (pagePosition >= 0 && !layingOut) pagePosition = x;
        // Field initializers run only after the superclass constructor, so these lists are null if
        // a scroll callback arrives from that constructor.
        if (stations != null)
            for (View station : stations) station.setTranslationX(x);
        if (indicators != null)
            for (View indicator : indicators) indicator.invalidate();
        if (timelineListener != null) timelineListener.run();
    }

    private boolean stationHasFocus() {
        View focused = findFocus();
        return focused != null && stations.contains(focused);
    }

    // Focus-driven scrolling is skipped while a page position is pending or a
    // pinned station has focus.
    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        return pagePosition < 0 && !stationHasFocus()
                && super.requestChildRectangleOnScreen(child, rectangle, immediate);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rectangle) {
        // Keeps the rectangle within the area to the right of the pinned station column.
        if (pagePosition >= 0 || getChildCount() == 0 || stationHasFocus()) return 0;
        int scrollX = getScrollX(), guideLeft = scrollX + stationWidth,
                guideRight = scrollX + getWidth(), delta;
        // With stationWidth 200, width 1000 and scrollX 500, guideLeft is 700 and guideRight is
        // 1500. A rectangle at 400..600 gives delta 400 - 700 = -300 and scrolls to 200. When the
        // rectangle is wider than the 800 px guide area, the right-overflow case aligns its left
        // edge with guideLeft and the left-overflow case aligns its right edge with guideRight.
        if (rectangle.right > guideRight && rectangle.left > guideLeft)
            delta = rectangle.width() > guideRight - guideLeft
                    ? rectangle.left - guideLeft : rectangle.right - guideRight;
        else if (rectangle.left < guideLeft && rectangle.right < guideRight)
            delta = rectangle.width() > guideRight - guideLeft
                    ? rectangle.right - guideRight : rectangle.left - guideLeft;
        else delta = 0;
        // The target is clamped between 0 and the content's overflow past the viewport, and the
        // change from the current offset is returned.
        int maximum = Math.max(0, getChildAt(0).getWidth() - getWidth());
        return Math.max(0, Math.min(maximum, scrollX + delta)) - scrollX;
    }
}
