/*
 * Scrolls the ellipsized part of a single-line label back and forth so it can be read in full.
 * Label, Choice and Checked each own one reader and send onDraw, window focus, attach and detach
 * to it. The static helpers reach that reader through the Row interface. When reading is requested
 * and the first line is ellipsized, measure builds an unellipsized layout of the text from
 * nameStart onward. draw then paints it inside a clipped viewport, offset by a time-based pause,
 * slide, pause cycle, and schedules its own redraws.
 */
package com.weltalix.television;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

final class MobileLabelMarquee {
    private static final long PAUSE_MS = 1200L;
    private final TextView host;
    private final NativeDraw nativeDraw;
    private final Runnable redraw;
    /**
     * The scroll speed is 36 dp per second, held as pixels per millisecond. At a density of 2 that
     * is 0.072.
     */
    private final float pixelsPerMs;
    private boolean requested;
    /**
     * Reading needs all three at once: requested is true, the window has focus and the view is
     * shown.
     */
    private boolean windowActive = true;
    private int nameStart;
    private long startedAt;
    private Layout measuredFrom;
    private CharSequence measuredText;
    private int right;

    /**
     * travel is how far, in pixels, the full name overflows the viewport. movingMs is how long the
     * slide across it takes.
     */
    private int travel;
    private long movingMs;

    private interface NativeDraw { void draw(Canvas canvas); }

    /**
     * Lets the static helpers find the reader of any of the three view subclasses. Any other
     * TextView is ignored.
     */
    private interface Row { MobileLabelMarquee reader(); }

    static void setReading(TextView row, boolean requested) {
        if (row instanceof Row) ((Row) row).reader().setReading(requested);
    }

    static boolean isReading(TextView row) {
        return row instanceof Row && ((Row) row).reader().isReading();
    }

    /**
     * Returns 0 for views that are not reading. Otherwise it returns the current scroll offset in
     * pixels for the given uptime.
     */
    static float offset(TextView row, long now) {
        if (!isReading(row)) return 0f;
        MobileLabelMarquee reader = ((Row) row).reader();
        return reader.offsetAt(reader.phase(now));
    }

    private MobileLabelMarquee(TextView host, NativeDraw nativeDraw) {
        this.host = host;
        this.nativeDraw = nativeDraw;
        // A single Runnable instance is kept so removeCallbacks can cancel exactly the redraw this
        // reader posted.
        redraw = host::invalidate;
        pixelsPerMs = 36f * host.getResources().getDisplayMetrics().density / 1000f;
    }

    private void setReading(boolean requested) {
        if (this.requested == requested) return;
        this.requested = requested;
        restart();
    }


    /**
     * Cancels the pending redraw, resets the cycle clock and forces a fresh measure, so scrolling
     * starts again from the leading pause.
     */
    private void restart() {
        host.removeCallbacks(redraw);
        startedAt = SystemClock.uptimeMillis();
        clearLayout();
        host.invalidate();
    }

    private void windowFocus(boolean active) {
        if (active == windowActive) return;
        windowActive = active;
        if (requested) restart();
    }

    /**
     * Resets windowActive to true, so a view that is attached again is not held back by a focus
     * loss from before.
     */
    private void detach() {
        host.removeCallbacks(redraw);
        clearLayout();
        windowActive = true;
    }

    /**
     * Clearing measuredFrom makes the next measure rebuild the layout, even when the view's layout
     * has not changed.
     */
    void clearLayout() {
        measuredFrom = null;
        measuredText = null;
        fullName = null;
    }

    /** Only the text from this index onwards scrolls. */
    void setNameStart(int start) {
        if (nameStart == start) return;
        nameStart = start;
        clearLayout();
    }

    /**
     * Measures first, so the returned left edge of the scrolling region reflects the current text,
     * padding and nameStart.
     */
    int nameViewportLeft() {
        measure();
        return left;
    }

    private void measure() {
        Layout line = host.getLayout();
        CharSequence value = host.getText();
        int viewportRight = host.getWidth() - host.getCompoundPaddingRight();
        // The cached result stays valid while the same Layout object, the same text object and the
        // same right edge are seen.
        if (line != null && line == measuredFrom && value == measuredText
                && right == viewportRight) return;
        // New text contents restart the timer. An equal text object that was merely swapped in
        // keeps the current cycle.
        if (measuredText != null
                && !TextUtils.equals(measuredText, value)) {
            startedAt = SystemClock.uptimeMillis();
        }
        measuredText = value;
        measuredFrom = line;
        fullName = null;
        left = host.getCompoundPaddingLeft();
        right = viewportRight;
        // Only a first line that is actually ellipsized, with nameStart inside the text, leads to
        // a scroll. In every other case fullName stays null, so isReading reports false.
        if (line == null || line.getLineCount() == 0
                || line.getEllipsisCount(0) == 0
                || nameStart < 0 || nameStart >= value.length()) {
            return;
        }
        if (host.getTransformationMethod() != null) {
            value = host.getTransformationMethod().getTransformation(value, host);
        }
        if (nameStart != 0) {
            // With a prefix before nameStart, the viewport starts after the prefix's drawn width,
            // so only the name slides.
            left += Math.round(Layout.getDesiredWidth(value, 0, nameStart, host.getPaint()));
        }
        int visible = right - left;
        if (visible <= 0) return;
        CharSequence name = value.subSequence(nameStart, value.length());
        int widest = (int) Math.ceil(
                Layout.getDesiredWidth(name, host.getPaint()));
        if (widest <= visible) return;
        // The layout is exactly as wide as the whole name, has one line and no ellipsis, so the
        // full text can be drawn and shifted.
        fullName = StaticLayout.Builder.obtain(name, 0, name.length(),
                        host.getPaint(), widest)
                .setIncludePad(host.getIncludeFontPadding())
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setMaxLines(1).build();
        travel = widest - visible;
        // For example, at 0.072 px per ms a travel of 144 px takes roughly 2000 ms.
        movingMs = (long) Math.ceil(travel / pixelsPerMs);
    }

    private boolean isReading() {
        if (!requested || !windowActive || !host.isShown()) return false;
        measure();
        return fullName != null;
    }

    /** Position within one pause, slide, pause cycle. */
    private long phase(long now) {
        long age = Math.max(0L, now - startedAt);
        // One cycle lasts movingMs plus two pauses, for example 2000 + 2400 = 4400 ms, and then
        // the phase wraps to 0.
        return age % (movingMs + PAUSE_MS * 2);
    }

    private float offsetAt(long phase) {
        // The leading pause gives 0. At phase 3000 with 0.072 px per ms the offset is 1800 × 0.072
        // = 129.6 px. It is capped at travel for the trailing pause.
        long moving = Math.max(0L, phase - PAUSE_MS);
        return Math.min(travel, moving * pixelsPerMs);
    }

    private void draw(Canvas canvas) {
        if (!isReading()) { nativeDraw.draw(canvas); return; }
        long phase = phase(SystemClock.uptimeMillis());
        float offset = offsetAt(phase);
        int outside = canvas.save();
        // Outside the viewport, the view draws itself normally, so the prefix, compound drawables
        // and background stay in place.
        canvas.clipRect(left, 0, right, host.getHeight(), Region.Op.DIFFERENCE);
        nativeDraw.draw(canvas);
        canvas.restoreToCount(outside);

        int inside = canvas.save();
        // Inside the viewport only the unellipsized name is drawn, which hides the view's own
        // ellipsized text there.
        canvas.clipRect(left, 0, right, host.getHeight());
        // Right-to-left text starts right-aligned and moves right. Left-to-right text starts at
        // the left edge and moves left.
        float startX = fullName.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT
                ? right - fullName.getWidth() + offset : left - offset;
        // The vertical shift lines up the layout's baseline with the view's own baseline.
        canvas.translate(startX, host.getBaseline() - fullName.getLineBaseline(0));
        // The layout draws with the host's paint, so the current state colour is set on it first.
        host.getPaint().setColor(host.getCurrentTextColor());
        fullName.draw(canvas);
        canvas.restoreToCount(inside);

        host.removeCallbacks(redraw);
        // In the leading pause the redraw waits out the rest of the pause. While sliding it
        // redraws every animation frame. At the end it sleeps until the cycle wraps.
        if (phase < PAUSE_MS) host.postDelayed(redraw, PAUSE_MS - phase);
        else if (offset < travel) host.postOnAnimation(redraw);
        else host.postDelayed(redraw, movingMs + PAUSE_MS * 2 - phase);
    }

    private StaticLayout fullName;

    private int left;

    static class Label extends TextView implements Row {
        /**
         * The super::onDraw reference keeps the plain TextView drawing for use outside the
         * viewport and when not reading.
         */
        private final MobileLabelMarquee reader =
                new MobileLabelMarquee(this, super::onDraw);

        Label(Context context) { super(context); }

        @Override public MobileLabelMarquee reader() { return reader; }
        @Override protected void onDraw(Canvas canvas) { reader.draw(canvas); }
        @Override public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            reader.windowFocus(focused);
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Restarting on attach makes a requested scroll begin again from the pause, with a
            // fresh measure.
            if (reader.requested) reader.restart();
        }
        @Override protected void onDetachedFromWindow() {
            // The reader is detached before the superclass, so its pending redraw is removed while
            // the view is still attached.
            reader.detach();
            super.onDetachedFromWindow();
        }
    }

    static final class Choice extends Button implements Row {
        /**
         * It is wired the same way as Label, with Button's own drawing as the fallback.
         */
        private final MobileLabelMarquee reader =
                new MobileLabelMarquee(this, super::onDraw);

        Choice(Context context) { super(context); }

        @Override public MobileLabelMarquee reader() { return reader; }
        @Override protected void onDraw(Canvas canvas) { reader.draw(canvas); }
        @Override public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            reader.windowFocus(focused);
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (reader.requested) reader.restart();
        }
        @Override protected void onDetachedFromWindow() {
            reader.detach();
            super.onDetachedFromWindow();
        }
    }

    static final class Checked extends CheckedTextView implements Row {
        /**
         * It is wired the same way as Label, with CheckedTextView's own drawing, check mark
         * included, as the fallback.
         */
        private final MobileLabelMarquee reader =
                new MobileLabelMarquee(this, super::onDraw);

        Checked(Context context) { super(context); }

        @Override public MobileLabelMarquee reader() { return reader; }
        @Override protected void onDraw(Canvas canvas) { reader.draw(canvas); }
        @Override public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            reader.windowFocus(focused);
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (reader.requested) reader.restart();
        }
        @Override protected void onDetachedFromWindow() {
            reader.detach();
            super.onDetachedFromWindow();
        }
    }
}
