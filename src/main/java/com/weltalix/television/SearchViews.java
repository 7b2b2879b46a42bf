/*
 * Builds the widgets of a television search screen in code and sizes them for the display. Each
 * size passes through px, which scales from a 960 by 540 design grid by the display's narrower
 * ratio. The label, pill and paint helpers style text views, and the static helpers build layout
 * params and rounded backgrounds. Icon draws its glyph directly on a Canvas and lights up when
 * focused.
 */
package com.weltalix.television;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Small Android view helpers plus a Canvas-drawn icon view.
 */
final class SearchViews {
  static final int WHITE = 0xffffffff;
  static final int INK = 0xff0a1b2d;
  static final int LIGHT = 0xffd3e6ef;
  static final int EDGE = 0xff528e98;
  static final int CHIP = 0xff23566a;
  static final int TILE = 0xff17364a;

  final Context app;
  final float scale;
  final int w, h;

  SearchViews(Context context) {
    app = context;
    DisplayMetrics m = context.getResources().getDisplayMetrics();
    w = m.widthPixels;
    h = m.heightPixels;
    // The smaller ratio keeps a 960 by 540 design inside the screen: a 1920 by 1080 display gives
    // 2.0, while 1920 by 1200 gives min(2.0, 2.22) = 2.0.
    scale = Math.min(w / 960.0f, h / 540.0f);
  }

  /**
   * The result is never below 1, so a nonzero design size never collapses to nothing. For example,
   * px(.7f) at scale 1 rounds 0.7 up to 1, and at scale 2 rounds 1.4 down to 1.
   */
  int px(float v) { return Math.max(1, Math.round(v * scale)); }

  /**
   * A line width of 0 leaves the drawable without a stroke, and a color of 0 makes the fill
   * transparent.
   */
  static GradientDrawable fill(int color, int radius, int line, int lineColor) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(radius);
    if (line != 0) d.setStroke(line, lineColor);
    return d;
  }

  TextView label(String text, float sp, boolean bold) {
    TextView v = new TextView(app);
    v.setText(text);
    v.setSingleLine(true);
    v.setEllipsize(TextUtils.TruncateAt.END);
    v.setTextColor(WHITE);
    // The size is set in raw pixels from px, so text follows the screen scale, not the system font
    // size setting.
    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(sp));
    v.setGravity(Gravity.CENTER_VERTICAL);
    v.getPaint().setFakeBoldText(bold);
    return v;
  }

  /** Focusable chip that repaints itself whenever its focus changes. */
  TextView pill(String text, String tag) {
    TextView p = label(text, 14, false);
    p.setTag(tag);
    p.setContentDescription(text);
    p.setGravity(Gravity.CENTER);
    p.setMaxWidth(px(180));
    p.setPadding(px(12), 0, px(12), 0);
    p.setFocusable(true);
    p.setFocusableInTouchMode(true);
    // Only focus changes repaint the chip on their own, so a change to its activated state shows
    // only after paint is called again.
    p.setOnFocusChangeListener((v, f) -> paint(p));
    paint(p);
    return p;
  }

  /**
   * Three looks: focused gives a light fill with ink text; activated but unfocused gives a CHIP
   * fill with an EDGE outline; neither gives a transparent background with no stroke and white
   * text.
   */
  void paint(TextView p) {
    boolean on = p.isActivated(), focused = p.hasFocus();
    p.setTextColor(focused ? INK : WHITE);
    p.setBackground(fill(focused ? 0xffedf6fd : on ? CHIP : 0, px(6),
        on && !focused ? px(.7f) : 0, EDGE));
  }

  static LinearLayout.LayoutParams size(int width, int height) {
    return new LinearLayout.LayoutParams(width, height);
  }

  static LinearLayout.LayoutParams flex() {
    // A zero width with weight 1 lets siblings made this way share the row's leftover width
    // equally.
    return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
  }

  /**
   * The view is placed at an absolute position inside a FrameLayout through its top-left margins.
   */
  static FrameLayout.LayoutParams at(int left, int top, int width, int height) {
    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
    p.leftMargin = left;
    p.topMargin = top;
    return p;
  }

  static final class Icon extends View {
    static final int MIC = 0, OPTIONS = 1, DELETE = 2;
    final int kind;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    Icon(Context context, int kind) {
      super(context);
      this.kind = kind;
      // Any kind other than MIC or OPTIONS takes the clear description and tag, and it also draws
      // the bin glyph.
      setContentDescription(kind == MIC ? "Voice search" : kind == OPTIONS ? "Search settings" : "Clear search history");
      setTag(kind == MIC ? "mic" : kind == OPTIONS ? "settings" : "clear");
      setFocusable(true);
      setFocusableInTouchMode(true);
      setOnFocusChangeListener((v, f) -> invalidate());
    }

    @Override protected void onDraw(Canvas c) {
      // Drawing uses a 48-unit square centered on the shorter side. A 100 by 60 view gives s = 60,
      // a shift of 20 pixels right and a scale of 1.25.
      float s = Math.min(getWidth(), getHeight());
      c.save();
      c.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f);
      c.scale(s / 48f, s / 48f);
      p.setStyle(Paint.Style.FILL);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStrokeJoin(Paint.Join.ROUND);
      // The mic always sits on a filled disc. The other icons get a disc only while focused, and
      // the stroke turns ink on a disc and white without one.
      boolean light = hasFocus() || kind == MIC;
      if (light) {
        p.setColor(hasFocus() && kind == MIC ? 0xffa9e5cf : 0xffedf6fd);
        c.drawCircle(24, 24, 23, p);
      }
      p.setColor(light ? SearchViews.INK : SearchViews.WHITE);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(2.1f);
      if (kind == MIC) {
        c.drawRoundRect(20, 12, 28, 27, 4, 4, p);
        c.drawArc(15, 14, 33, 32, 0, 180, false, p);
        c.drawLine(24, 32, 24, 37, p);
        c.drawLine(21, 37, 27, 37, p);
      } else if (kind == OPTIONS) {
        p.setStrokeWidth(3.2f);
        c.drawCircle(24, 24, 8.8f, p);
        // Eight 45-degree rotations about the center draw the spokes and add up to a full turn, so
        // the center dot after the loop is unaffected.
        for (int i = 0; i < 8; i++) {
          c.drawLine(24, 12, 24, 15, p);
          c.rotate(45, 24, 24);
        }
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(24, 24, 3.1f, p);
      } else {
        c.drawLine(13, 15, 35, 15, p);
        c.drawLine(20, 11, 28, 11, p);
        c.drawRoundRect(16, 18, 32, 36, 2, 2, p);
        c.drawLine(21, 22, 21, 32, p);
        c.drawLine(27, 22, 27, 32, p);
      }
      c.restore();
    }
  }
}
