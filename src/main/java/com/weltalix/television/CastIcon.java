package com.weltalix.television;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws the Cast glyph on a 24-unit grid scaled to the bounds. The glyph is light cyan normally
 * and black while the drawable is in the focused state.
 */
final class CastIcon extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The glyph fills 70% of the shorter side. For example, 48x32 bounds give a size of 22.4
        // and a scale of about 0.93.
        float size = Math.min(bounds.width(), bounds.height()) * .70f;
        canvas.save();
        // This centres the square glyph. Translate comes before scale so the offset stays in
        // pixels.
        canvas.translate(bounds.centerX() - size / 2f, bounds.centerY() - size / 2f);
        canvas.scale(size / 24f, size / 24f);
        boolean focused = false;
        for (int state : getState())
            if (state == android.R.attr.state_focused) focused = true;
        paint.setColor(focused ? 0xFF000000 : 0xFFA9E5CF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        Path shell = new Path();
        shell.moveTo(3, 9); shell.lineTo(3, 4); shell.lineTo(22, 4); shell.lineTo(22, 20);
        shell.lineTo(15, 20);
        canvas.drawPath(shell, paint);
        // Two quarter arcs centred on the bottom-left corner form the signal waves.
        canvas.drawArc(new RectF(-4, 14, 10, 28), 270, 90, false, paint);
        // Both arcs share the centre (3, 21), with radii 7 and 12. Each sweeps from straight up to
        // straight right.
        canvas.drawArc(new RectF(-9, 9, 15, 33), 270, 90, false, paint);
        paint.setStyle(Paint.Style.FILL);
        // The dot sits on the same centre as the arcs.
        canvas.drawCircle(3, 21, 1.5f, paint);
        canvas.restore();
    }

    /**
     * Being stateful makes focus changes reach onStateChange, which redraws with the swapped
     * colour.
     */
    @Override public boolean isStateful() { return true; }
    @Override protected boolean onStateChange(int[] state) { invalidateSelf(); return true; }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }
}
