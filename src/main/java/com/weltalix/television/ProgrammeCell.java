/*
 * Draws a programme title cell that can be partly hidden on either side, keeping the title
 * readable within the visible span, and adds a recording marker dot. setClipping() records how
 * many pixels are hidden at each edge. onDraw() then lays the text out for just the visible width
 * as one ellipsized line, and draw() places the dot at the visible right edge. Plain TextView
 * drawing is used only when nothing is hidden and the left padding equals the inset.
 */
package com.weltalix.television;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

final class ProgrammeCell extends TextView {
    private static final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int inset;
    private int hiddenLeft;
    private int hiddenRight;
    private CharSequence title;
    private int textWidth = -1;
    private float textSize;
    private Typeface face;
    /**
     * One-line layout cached between draws. It is rebuilt only when the text object, visible
     * width, text size or typeface changes.
     */
    private Layout visibleTitle;

    long start;
    long end;
    /**
     * 0 shows no dot, 2 shows a red dot, and any other value shows a pale gold one.
     */
    int recording;
    String owner = "";
    String stream = "";

    ProgrammeCell(Context context, int inset) {
        super(context);
        this.inset = inset;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (recording == 0) return;
        // The radius follows the inset with a 2 px minimum; an inset of 8 gives 4.08. The dark
        // circle drawn one pixel larger forms an outline around the coloured dot.
        float radius = Math.max(2f, inset * 0.51f);
        // Subtracting hiddenRight keeps the dot at the visible right edge when the right part of
        // the cell is hidden.
        float x = getWidth() - hiddenRight - inset;
        float y = inset;
        dot.setColor(0xcc081620);
        canvas.drawCircle(x, y, radius + 1f, dot);
        dot.setColor(recording == 2 ? 0xffff4949 : 0xfff4d58d);
        canvas.drawCircle(x, y, radius, dot);
    }

    void setClipping(int left, int right) {
        if (hiddenLeft == left && hiddenRight == right) return;
        hiddenLeft = left;
        hiddenRight = right;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hiddenLeft == 0 && hiddenRight == 0 && getPaddingLeft() == inset) {
            super.onDraw(canvas);
            return;
        }
        // For example, a 300 px cell with 100 px hidden on the left and an inset of 10 leaves 300
        // - 100 - 0 - 20 = 180 px, drawn from x = 110.
        int width = getWidth() - hiddenLeft - hiddenRight - (inset * 2);
        if (width <= 0) return;
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // Text is compared by reference, so a new but equal CharSequence still causes a rebuild.
        if (visibleTitle == null || title != getText() || textWidth != width
                || textSize != getTextSize() || face != getTypeface()) {
            title = getText();
            textWidth = width;
            textSize = getTextSize();
            face = getTypeface();
            CharSequence text = getTransformationMethod() == null
                    ? title : getTransformationMethod().getTransformation(title, this);
            // Simple single-line text uses BoringLayout. Any other text goes through StaticLayout.
            // Both cut the text at the end to the visible width.
            BoringLayout.Metrics metrics = BoringLayout.isBoring(text, paint);
            if (metrics != null) visibleTitle = BoringLayout.make(text, paint, width,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, metrics,
                    getIncludeFontPadding(), TextUtils.TruncateAt.END, width);
            else {
                StaticLayout.Builder builder = StaticLayout.Builder
                        .obtain(text, 0, text.length(), paint, width)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setTextDirection(getLayoutDirection() == LAYOUT_DIRECTION_RTL
                                ? TextDirectionHeuristics.FIRSTSTRONG_RTL
                                : TextDirectionHeuristics.FIRSTSTRONG_LTR)
                        .setIncludePad(getIncludeFontPadding())
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .setEllipsizedWidth(width)
                        .setMaxLines(1);
                visibleTitle = builder.build();
            }
        }
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        // Centres the line vertically within the padding. A line taller than the space is pinned
        // to the top padding instead of rising above it.
        int top = getPaddingTop() + Math.max(0,
                (available - visibleTitle.getHeight()) / 2);
        int save = canvas.save();
        canvas.translate(getScrollX() + hiddenLeft + inset, getScrollY() + top);
        // Clipping to the visible width keeps the text from drawing into the hidden parts.
        canvas.clipRect(0, 0, width, visibleTitle.getHeight());
        visibleTitle.draw(canvas);
        canvas.restoreToCount(save);
    }
}
