/*
 * Runs a full-screen, D-pad-driven dialog that collects the details of an M3U, Xtream or
 * Stalker-style playlist, checks them, imports the playlist on a background thread, then asks for
 * a name and saves it. The steps are types, details (with optional servers and advanced pages),
 * process, name and save. Each step is rebuilt from scratch by section(), so typed values survive
 * only through the per-type drafts map, which remember() fills before a page is torn down. A
 * single worker thread runs the import and the save, and posts results back through the main
 * handler. Those results are dropped when the ticket counter has moved on or closed is set. The
 * caller constructs the object, calls showDialog, and passes the activity result for PICK to
 * fileChosen.
 */
package com.weltalix.television;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class TvPlaylistSetup {
  /**
   * Request code that chooseFile passes to startActivityForResult; the activity has to hand the
   * matching result to fileChosen.
   */
  static final int PICK = 4843;

  /**
   * saved receives the id returned by PlaylistImport.save, after the dialog has already been
   * disposed; cancelled is called when back leaves the first page.
   */
  interface Host {
    void saved(String id);

    void cancelled();
  }

  /**
   * Page ids kept in page. section sets it, and back, process, fileChosen, servers, useServer and
   * save check it so that clicks or callbacks from a page no longer shown do nothing.
   */
  static final int TYPES = 0, DETAILS = 1, PROCESS = 2, NAME = 3, SAVING = 4, ADVANCED = 5,
      SERVERS = 6;
  /**
   * Text colour and background colour for a focused item, applied by bind's focus listener and the
   * custom checkbox drawable.
   */
  static final int INK = 0xff063f59, PAPER = 0xfff7fcff;

  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread, so an import and a save never run at the same time; dispose shuts it down.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  final Activity activity;
  final Host host;
  final JSONObject original;
  final String expiry;
  final String[] serverNames;
  final String[] serverUrls;
  final boolean editing;
  final float scale;
  /**
   * Values typed per playlist type, keyed by kind, so switching between types keeps each type's
   * entries apart; draft() creates the inner map on demand.
   */
  final Map<String, Map<String, String>> drafts = new HashMap<>();
  /**
   * Edit boxes of the current page only, cleared by section; insertion order is page order.
   */
  final Map<String, EditText> fields = new LinkedHashMap<>();
  /**
   * Focusable rows of the middle column in the order they were added. Up/down navigation and the
   * initial-focus indices used by types and servers depend on this order.
   */
  final ArrayList<View> options = new ArrayList<>();
  Dialog window;
  final FrameLayout root;
  private LinearLayout badge;
  LinearLayout copy, middle, actions;
  ScrollView scroll;
  TextView status, primary;
  CheckBox includeTv, includeVod;
  private CheckBox showPassword;
  /**
   * fileUri holds the content URI of a chosen local M3U file. process uses it only while the URL
   * field is blank, and endEdit clears it once a URL is typed.
   */
  String kind = "m3u", defaultName = "", fileUri = "";
  /**
   * ticket is raised by process, back and dispose; background callbacks compare it with the value
   * they captured and ignore themselves when it differs.
   */
  int page, ticket;
  boolean closed;
  /**
   * Starts true, so the password shows in plain text until Show password is unticked; it is not
   * stored in drafts but outlives page rebuilds.
   */
  private boolean passwordVisible = true;
  /**
   * Last focused middle-column row: where D-pad left from the action column returns, and what
   * center() keeps in view.
   */
  View focus;
  EditText editingField;
  /**
   * Finished import waiting on the name page; whoever clears it closes it (back, save or dispose).
   */
  PlaylistImport pending;
  Future<?> task;

  TvPlaylistSetup(Activity activity, JSONObject original, String expiry, Host host) {
    this.activity = activity;
    this.host = host;
    this.original = original;
    this.expiry = expiry;
    serverNames = activity.getResources().getStringArray(R.array.xtream_server_names);
    serverUrls = activity.getResources().getStringArray(R.array.xtream_server_urls);
    // A non-empty id means an existing playlist. The dialog then opens straight on the details
    // page, and back from there cancels instead of going to the type list.
    editing = !original.optString("id").isEmpty();
    DisplayMetrics m = activity.getResources().getDisplayMetrics();
    // Sizes are laid out for a 740x392 reference screen, and the smaller ratio keeps both axes
    // inside the display. For example, 1920x1080 gives min(2.594, 2.755) = 2.594, so px(15) = 39.
    scale = Math.min(m.widthPixels / 740f, m.heightPixels / 392f);
    // When the window's visibility changes, the password is re-shown only if the window is
    // visible, the user wants it visible and the dialog is still open; otherwise it is masked.
    // This only applies on pages that built the Show password box.
    root =
        new FrameLayout(activity) {
          @Override
          protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (showPassword != null)
              setPasswordDisplay(
                  visibility == VISIBLE && passwordVisible && !closed);
          }
        };
    root.setTag("portal:wizard");
    // Keeps this tree out of its parent's saved view state; fields also disable saving, and drafts
    // are the only store of typed text.
    root.setSaveFromParentEnabled(false);
    root.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    // Runs on every layout pass so the page reflows when the on-screen keyboard appears or goes;
    // dispose removes it.
    root.getViewTreeObserver().addOnGlobalLayoutListener(fitEditor);
    if (editing) {
      kind = Portal.type(original);
      // For Xtream the stored secret is the password itself; for other types it is the JSON object
      // that process builds, unpacked into the draft key by key.
      String secret = new PlaylistStore(activity).password(original);
      defaultName = original.optString("name");
      Map<String, String> d = draft();
      if ("xtream".equals(kind)) {
        d.put("server", original.optString("server"));
        d.put("username", original.optString("username"));
        d.put("password", secret);
      } else {
        try {
          JSONObject j = new JSONObject(secret);
          for (String k :
              new String[] {
                "url", "mac", "serial", "device", "device2", "signature", "login", "password",
                "epg_override"
              }) d.put(k, j.optString(k));
          // A content URI stored as the URL marks a local file. It moves to fileUri and the field
          // is left blank, so process takes the local-file branch again.
          if (d.get("url").startsWith("content://")) {
            fileUri = d.get("url");
            d.put("url", "");
          }
        } catch (Exception ignored) {}
      }
      details(kind);
    } else types();
  }

  /**
   * Shows the already built page in a full-screen dialog. Back is routed to back() so each page
   * steps back rather than closing, and any dismissal runs dispose, which returns early if it
   * already ran.
   */
  void showDialog() {
    window =
        new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen) {
          @Override
          public void onBackPressed() {
            back();
          }
        };
    window.setCancelable(true);
    window.setCanceledOnTouchOutside(false);
    window.setContentView(root);
    window.setOnDismissListener(d -> dispose());
    window.show();
    prepare(window.getWindow());
    // -1 is MATCH_PARENT for both width and height.
    window.getWindow().setLayout(-1, -1);
    focusInitial();
  }

  void prepare(Window w) {
    w.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    w.getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  /**
   * Focus is requested now and again once the view queue runs, unless the dialog closed or a field
   * entered editing in between.
   */
  void focusInitial() {
    if (focus != null) {
      focus.requestFocus();
      root.post(
          () -> {
            if (!closed && focus != null && editingField == null) focus.requestFocus();
          });
    }
  }

  /**
   * Never returns less than 1, so hairline margins such as px(.8f) stay visible. At scale 0.5, .8
   * × .5 = 0.4 would round to 0 but gives 1.
   */
  int px(float v) {
    return Math.max(1, Math.round(v * scale));
  }

  LinearLayout box(boolean vertical) {
    LinearLayout l = new LinearLayout(activity);
    l.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    return l;
  }

  TextView text(String s, int size) {
    TextView t = new TextView(activity);
    t.setText(s);
    t.setTextColor(0xffffffff);
    t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px(size));
    t.setIncludeFontPadding(false);
    t.setGravity(Gravity.CENTER_VERTICAL);
    t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return t;
  }

  Map<String, String> draft() {
    if (!drafts.containsKey(kind)) drafts.put(kind, new LinkedHashMap<>());
    return drafts.get(kind);
  }

  String val(String k) {
    String s = draft().get(k);
    return s == null ? "" : s;
  }

  /**
   * Copies the current page's edit boxes and checkboxes into the current type's draft. It has to
   * run before section(), which drops the field map and checkbox references; checkboxes missing
   * from the page are skipped.
   */
  void remember() {
    for (Map.Entry<String, EditText> e : fields.entrySet())
      draft().put(e.getKey(), e.getValue().getText().toString());
    if (includeTv != null) draft().put("include_tv", String.valueOf(includeTv.isChecked()));
    if (includeVod != null) draft().put("include_vod", String.valueOf(includeVod.isChecked()));
  }

  /**
   * A value stored in the draft wins. Otherwise the playlist's stored flag is used, defaulting to
   * true, so a new playlist starts with both boxes ticked.
   */
  boolean checked(String k) {
    return draft().containsKey(k)
        ? Boolean.parseBoolean(val(k))
        : original.optBoolean(k, true);
  }

  /**
   * Tears down the previous page and builds the three columns: a rail (weight 35) with brand,
   * mark, title and status, a scrolling middle column (46) and an action column (19). Every
   * per-page reference is reset here, so callbacks that check page or field identity see only the
   * new page. Callers then add their rows to middle and actions.
   */
  void section(int nextPage, String title, int mark) {
    // The password is masked and showPassword nulled before the views go, so the root's visibility
    // hook no longer touches the old field.
    maskPassword();
    showPassword = null;
    hide();
    root.removeAllViews();
    fields.clear();
    options.clear();
    primary = null;
    includeVod = includeTv = null;
    editingField = null;
    focus = null;
    page = nextPage;
    LinearLayout body = box(false);
    root.addView(body, new FrameLayout.LayoutParams(-1, -1));
    body.setBackgroundColor(0xff528e98);
    FrameLayout rail = new FrameLayout(activity);
    rail.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] {0xff23566a, 0xff10283c, 0xff0a1b2d}));
    body.addView(rail, new LinearLayout.LayoutParams(0, -1, 35));
    TextView brand = text(AppVariant.name(), 15);
    brand.setTextColor(0xffa9e5cf);
    brand.setTypeface(Typeface.DEFAULT_BOLD);
    brand.setPadding(px(20), px(16), 0, 0);
    rail.addView(brand, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
    badge = box(false);
    badge.setGravity(Gravity.TOP);
    FrameLayout.LayoutParams bp =
        new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
    bp.topMargin = px(86);
    badge.setPadding(px(14), 0, px(3), 0);
    rail.addView(badge, bp);
    badge.addView(new Mark(activity, mark), new LinearLayout.LayoutParams(px(56), px(60)));
    copy = box(true);
    copy.setPadding(px(12), 0, 0, 0);
    badge.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
    // Titles longer than 17 characters use 21 instead of 24 so they fit in three lines.
    TextView heading = text(title, title.length() > 17 ? 21 : 24);
    heading.setTag("portal:title");
    heading.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    heading.setLetterSpacing(-.035f);
    heading.setMaxLines(3);
    heading.setMinHeight(px(60));
    copy.addView(heading);
    status = text("", 16);
    status.setTag("portal:status");
    status.setVisibility(View.GONE);
    status.setPadding(0, px(5), px(8), 0);
    copy.addView(status);
    scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scroll.setFocusable(false);
    scroll.setFillViewport(true);
    scroll.setSmoothScrollingEnabled(false);
    // Reacts only when the scroll view's height changes, for example when the keyboard resizes the
    // window, and re-centres the row being edited or else the focused row. The v != scroll check
    // ignores a scroll view left over from an earlier page.
    scroll.addOnLayoutChangeListener(
        (v, l, t, r, b, ol, ot, or, ob) -> {
          if (v != scroll || closed || b - t == ob - ot) return;
          View target = editingField != null ? (View) editingField.getParent() : focus;
          if (target != null) {
            center(target);
          }
        });
    scroll.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] {0xff17364a, 0xff17364a, 0xff17364a}));
    LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(0, -1, 46);
    w.leftMargin = px(.8f);
    body.addView(scroll, w);
    middle = box(true);
    // Pages with a few rows centre them vertically; the others start at the top.
    middle.setGravity(
        (nextPage == ADVANCED || nextPage == PROCESS || nextPage == SERVERS)
            ? Gravity.CENTER_VERTICAL
            : Gravity.TOP);
    middle.setPadding(
        px(15), px(nextPage == TYPES ? 85 : nextPage == NAME ? 123 : 12), px(15), px(22));
    scroll.addView(middle, new FrameLayout.LayoutParams(-1, -2));
    actions = box(true);
    actions.setGravity(Gravity.TOP);
    actions.setPadding(px(11), px(108), px(11), 0);
    actions.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] {0xff10283c, 0xff10283c}));
    LinearLayout.LayoutParams ap =
        new LinearLayout.LayoutParams(0, -1, 19);
    ap.leftMargin = px(.8f);
    body.addView(actions, ap);
  }

  void message(String s) {
    status.setText(s);
    status.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * Makes v a D-pad item and adds it to parent; middle-column items also join options. On focus it
   * paints the paper background and ink text, including a row's child labels, and puts them back
   * on blur. Keys: left from actions returns to focus, right from middle jumps to primary, and
   * up/down step through options. Down past the last option lands on primary, and up from the
   * first is consumed without moving.
   */
  void bind(View v, String key, LinearLayout parent, int h) {
    v.setId(View.generateViewId());
    v.setTag("portal:" + key);
    v.setFocusable(true);
    v.setFocusableInTouchMode(false);
    // The framework's own focus highlight is turned off because the listener below draws focus
    // itself.
    if (Build.VERSION.SDK_INT >= 26) v.setDefaultFocusHighlightEnabled(false);
    v.setPadding(px(15), 0, px(12), 0);
    LinearLayout.LayoutParams p =
        new LinearLayout.LayoutParams(-1, h);
    p.topMargin = px(2);
    p.bottomMargin = px(2);
    parent.addView(v, p);
    if (parent == middle) options.add(v);
    v.setOnFocusChangeListener(
        (x, focused) -> {
          x.setBackground(
              focused ? GuidePalette.box(PAPER, 0, 0, px(6)) : null);
          if (x instanceof TextView)
            ((TextView) x).setTextColor(focused ? INK : 0xffffffff);
          else if (x instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) x;
            for (int i = 0; i < g.getChildCount(); i++) {
              View c = g.getChildAt(i);
              if (c instanceof TextView)
                ((TextView) c).setTextColor(focused ? INK : 0xffffffff);
            }
          }
          // A focused middle row becomes focus and is scrolled to the centre. The only
          // LinearLayouts in the middle column are field rows, so showItem can refresh their
          // caption and edit box.
          if (focused && parent == middle) {
            focus = v;
            center(v);
            if (v instanceof LinearLayout) showItem(v, false);
          }
          // Moving to the action column ends any edit in progress.
          if (focused && parent == actions && editingField != null) endEdit();
        });
    v.setOnKeyListener(
        (x, code, e) -> {
          if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
          if (parent == actions && code == KeyEvent.KEYCODE_DPAD_LEFT && focus != null) {
            focus.requestFocus();
            return true;
          }
          if (parent == middle && code == KeyEvent.KEYCODE_DPAD_RIGHT && primary != null) {
            primary.requestFocus();
            return true;
          }
          if (parent == middle && (code == KeyEvent.KEYCODE_DPAD_UP
              || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
            // For example, with four options and focus on index 3, down gives 4, which moves to
            // primary. Up on index 0 gives -1, which is consumed with no move.
            int next = options.indexOf(x) + (code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
            if (next >= 0 && next < options.size()) options.get(next).requestFocus();
            else if (next >= options.size() && primary != null) primary.requestFocus();
            return true;
          }
          return false;
        });
  }

  private final ViewTreeObserver.OnGlobalLayoutListener fitEditor = this::fitKeyboard;
  private final Rect visibleFrame = new Rect();
  private final int[] location = new int[2];

  // Measures the space left above the on-screen keyboard and fits the layout into it.
  void fitKeyboard() {
    // Nothing to fit until a page exists and the root has been laid out. The usable height is the
    // smallest of the root's height, the visible frame's bottom minus the root's top, and on API
    // 30+ the IME's top edge minus the root's top. For example, a root at y 0 of height 1080 with
    // a 400 px keyboard gives 680.
    if (closed || scroll == null || root.getHeight() == 0) return;
    root.getWindowVisibleDisplayFrame(visibleFrame);
    root.getLocationOnScreen(location);
    int height = root.getHeight();
    if (!visibleFrame.isEmpty() && visibleFrame.bottom > location[1])
      height = Math.min(height, visibleFrame.bottom - location[1]);
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsets insets = root.getRootWindowInsets();
      if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
        int decorHeight = root.getRootView().getHeight();
        int top =
            decorHeight - insets.getInsets(WindowInsets.Type.ime()).bottom;
        if (top > location[1]) height = Math.min(height, top - location[1]);
      }
    }
    fitSpace(height);
  }

  /**
   * Below px(305) of space the layout turns compact. The root is padded at the bottom by the
   * hidden amount, and the badge and action column are centred in what is left; otherwise the
   * section() defaults of 86 and 108 come back. At scale 1 with 250 px: badge margin max(4, 80) =
   * 80 and button padding max(4, 70) = 70. It returns early when nothing changes, since it runs on
   * every layout pass.
   */
  void fitSpace(int height) {
    boolean compact = height > 0 && height < px(305);
    View brand = ((ViewGroup) badge.getParent()).getChildAt(0);
    if (brand != badge) brand.setVisibility(compact ? View.GONE : View.VISIBLE);
    int bottomPadding = compact ? Math.max(0, root.getHeight() - height) : 0;
    int markMargin = compact ? Math.max(px(4), (height - px(90)) / 2) : px(86);
    int buttonPadding =
        compact ? Math.max(px(4), (height - px(110)) / 2) : px(108);
    FrameLayout.LayoutParams position =
        (FrameLayout.LayoutParams) badge.getLayoutParams();
    if (root.getPaddingBottom() == bottomPadding
        && position.topMargin == markMargin
        && actions.getPaddingTop() == buttonPadding) return;
    if (root.getPaddingBottom() != bottomPadding) root.setPadding(0, 0, 0, bottomPadding);
    if (position.topMargin != markMargin) {
      position.topMargin = markMargin;
      badge.setLayoutParams(position);
    }
    actions.setPadding(px(11), buttonPadding, px(11), 0);
    // Padding changes move rows, so the edited or focused row is re-centred.
    if (editingField != null) center((View) editingField.getParent());
    else if (focus != null) center(focus);
  }

  /**
   * Scrolls so v's middle meets the viewport's middle, clamped at 0; for example top 300, height
   * 50, viewport 400 gives 125. It is posted so it uses laid-out positions. It is skipped if the
   * page was rebuilt, the dialog closed, or v is no longer a direct child of middle.
   */
  void center(View v) {
    ScrollView target = scroll;
    target.post(
        () -> {
          if (target != scroll || closed || v.getParent() != middle) return;
          target.scrollTo(
              0, Math.max(0, v.getTop() - (target.getHeight() - v.getHeight()) / 2));
        });
  }

  /**
   * A one-line, ellipsized clickable row px(47) high, made navigable through bind.
   */
  TextView choice(String key, String s, LinearLayout parent, Runnable click) {
    TextView t = text(s, 16);
    t.setSingleLine();
    t.setEllipsize(TextUtils.TruncateAt.END);
    bind(t, key, parent, px(47));
    t.setOnClickListener(x -> click.run());
    return t;
  }

  /**
   * Adds the primary button and then Back, so Back is always the second child of actions, which
   * save() relies on. A "Next" label gets a right-pointing triangle at its end.
   */
  void action(final String s, Runnable click) {
    primary = choice("primary", s, actions, click);
    if ("Next".equals(s)) {
      Drawable arrow =
          new Drawable() {
            @Override
            public void draw(Canvas c) {
              Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
              // The colour is read at draw time, so the arrow follows the text between white and
              // ink as focus changes.
              p.setColor(primary != null ? primary.getCurrentTextColor() : 0xffffffff);
              Path a = new Path();
              a.moveTo(0, 0);
              a.lineTo(px(8), px(7));
              a.lineTo(0, px(14));
              a.close();
              c.drawPath(a, p);
            }

            @Override
            public void setAlpha(int a) {}

            @Override
            public void setColorFilter(ColorFilter f) {}

            @Override
            public int getOpacity() {
              return PixelFormat.TRANSLUCENT;
            }
          };
      arrow.setBounds(0, 0, px(12), px(14));
      primary.setCompoundDrawables(null, null, arrow, null);
    }
    choice("back", "Back", actions, this::back);
  }

  void initial(View v) {
    focus = v;
    focusInitial();
  }

  /**
   * First page of a new playlist. Focus starts on the type last chosen, using options indices 0, 1
   * and 2 in the order added above.
   */
  void types() {
    section(TYPES, "Playlist type", 0);
    for (String k : new String[] {"m3u", "xtream", "stalker"})
      choice(k, Portal.label(k), middle, () -> details(k));
    // back() on the TYPES page falls through to dispose and host.cancelled.
    primary = choice("cancel", "Cancel", actions, this::back);
    initial(options.get(kind.equals("xtream") ? 1 : kind.equals("stalker") ? 2 : 0));
  }

  CheckBox check(String key, String label) {
    return check(key, label, checked(key));
  }

  CheckBox check(String key, String label, boolean checked) {
    CheckBox c = new CheckBox(activity);
    c.setText(label);
    c.setChecked(checked);
    c.setTextColor(0xffffffff);
    c.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(16));
    c.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    // The platform tint and button are replaced with a drawn square that is filled when checked,
    // stroked when not, and ink-coloured while the box has focus.
    c.setButtonTintList(null);
    bind(c, key, middle, px(48));
    c.setButtonDrawable(
        new Drawable() {
          @Override
          public boolean isStateful() {
            return true;
          }

          // Repaints on every state change so focus and checked changes show at once.
          @Override
          protected boolean onStateChange(int[] states) {
            invalidateSelf();
            return true;
          }

          @Override
          public int getIntrinsicWidth() {
            return px(23);
          }

          @Override
          public int getIntrinsicHeight() {
            return px(19);
          }

          @Override
          public void draw(Canvas canvas) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(c.hasFocus() ? INK : 0xffffffff);
            float left = getBounds().left + px(15),
                top = getBounds().centerY() - px(8),
                size = px(16);
            p.setStyle(c.isChecked() ? Paint.Style.FILL : Paint.Style.STROKE);
            p.setStrokeWidth(px(1.5f));
            canvas.drawRoundRect(left, top, left + size, top + size, px(2), px(2), p);
            if (c.isChecked()) {
              p.setStyle(Paint.Style.STROKE);
              p.setColor(c.hasFocus() ? 0xffffffff : 0xff0096bf);
              p.setStrokeWidth(px(2));
              Path tick = new Path();
              tick.moveTo(left + size * .16f, top + size * .5f);
              tick.lineTo(left + size * .43f, top + size * .76f);
              tick.lineTo(left + size * .86f, top + size * .25f);
              canvas.drawPath(tick, p);
            }
          }

          @Override
          public void setAlpha(int alpha) {}

          @Override
          public void setColorFilter(ColorFilter colorFilter) {}

          @Override
          public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
          }
        });
    c.setGravity(Gravity.CENTER_VERTICAL);
    return c;
  }

  void maskPassword() {
    if (showPassword != null) setPasswordDisplay(false);
  }

  /**
   * Swaps the masking on the password field and puts the cursor back, clamped to the text length;
   * it does nothing on pages without a password field.
   */
  private void setPasswordDisplay(boolean visible) {
    EditText password = fields.get("password");
    if (password == null) return;
    int cursor = password.getSelectionEnd();
    password.setTransformationMethod(
        visible ? null : PasswordTransformationMethod.getInstance());
    if (cursor >= 0)
      password.setSelection(Math.min(cursor, password.length()));
  }

  private void passwordChoice() {
    // Starts from passwordVisible rather than a draft, and state saving is off, so only the
    // in-memory flag carries the choice between pages.
    showPassword = check("show_password", "Show password", passwordVisible);
    showPassword.setSaveEnabled(false);
    showPassword.setOnCheckedChangeListener(
        (b, checked) -> {
          passwordVisible = checked;
          setPasswordDisplay(checked);
        });
    setPasswordDisplay(passwordVisible);
  }

  private int presetIndex(String value) {
    if (serverNames.length != serverUrls.length) return -1;
    String v =
        value.trim().replaceFirst("/+$", "").replaceFirst("(?i)/player_api\\.php$", "");
    if (v.startsWith("http://")) v = v.replaceFirst(":80$", "");
    if (v.startsWith("https://")) v = v.replaceFirst(":443$", "");
    for (int i = 0; i < serverUrls.length; i++)
      if (serverUrls[i].equalsIgnoreCase(v)) return i;
    return -1;
  }

  /**
   * Builds the form for the chosen type. Xtream shows a server-picker row when presets exist, a
   * server field only when the current address is not a preset, then username, password and Show
   * password. M3U shows URL, file picker and EPG; other types show portal address and MAC plus a
   * link to additional parameters. The two include checkboxes appear for every type.
   */
  void details(String next) {
    kind = next;
    boolean xtream = kind.equals("xtream"), m3u = kind.equals("m3u");
    section(
        DETAILS, xtream ? "Xtream\nCodes" : m3u ? "M3U\nplaylist" : "Stalker\nPortal", xtream ? 1 : m3u ? 2 : 3);
    if (xtream) {
      int preset = presetIndex(val("server"));
      if (serverUrls.length > 0 && serverNames.length == serverUrls.length) {
        if (preset < 0) middle.setPadding(px(15), px(12), px(15), px(22));
        String presetLabel = preset < 0 ? "Choose a server" : serverNames[preset];
        TextView presets = choice("presets", presetLabel + "   ›", middle, this::servers);
        presets.setContentDescription(presetLabel);
      }
      // When a preset is selected there is no server field, and the address stays in the draft
      // from useServer.
      if (preset < 0) field("server", "Server address", false);
      field("username", "Username", false);
      field("password", "Password", true);
      passwordChoice();
    } else if (m3u) {
      // The URL is a secret field, so it is masked whenever it is not being edited.
      field("url", "Playlist URL", true);
      choice(
          "file",
          fileUri.isEmpty() ? "Select local file" : "✓  File selected • Change",
          middle,
          this::chooseFile);
      field("epg_override", "EPG URL (optional)", true);
    } else {
      field("url", "Portal address", false);
      field("mac", "MAC address", false);
    }
    includeTv = check("include_tv", "Include TV channels");
    includeVod = check("include_vod", "Include VOD");
    if (!xtream && !m3u) choice("advanced", "Additional parameters  ›", middle, this::advanced);
    // Only an existing Xtream playlist shows the expiry passed in by the caller.
    if (editing && xtream) message("Expiry  " + expiry);
    action("Next", this::process);
    initial(options.get(0));
  }

  /**
   * Works only from the Xtream details page. A typed address that matches no preset is kept as
   * manual_server so "Enter URL manually" can bring it back. Initial focus is the matching preset,
   * else the first preset when the address is empty, else the manual row at index
   * serverUrls.length.
   */
  private void servers() {
    if (page != DETAILS || !"xtream".equals(kind)) return;
    endEdit();
    remember();
    String current = val("server").trim();
    int preset = presetIndex(current);
    if (preset < 0) draft().put("manual_server", val("server"));
    section(SERVERS, "Choose a\nserver", 1);
    for (int i = 0; i < serverUrls.length; i++) {
      final String url = serverUrls[i];
      choice("preset:" + i, serverNames[i], middle, () -> useServer(url, false));
    }
    choice("manual", "Enter URL manually", middle, () -> useServer(val("manual_server"), true));
    primary = choice("back", "Back", actions, this::back);
    initial(options.get(preset >= 0 ? preset : current.isEmpty() ? 0 : serverUrls.length));
  }

  private void useServer(String value, boolean manual) {
    if (page != SERVERS) return;
    int oldPreset = presetIndex(val("server"));
    // For a new playlist, a name that merely copied the old preset's label is dropped, so process
    // picks a default from the new server.
    if (!editing && oldPreset >= 0 && val("name").equals(serverNames[oldPreset]))
      draft().remove("name");
    draft().put("server", value);
    // After the rebuild, focus goes to username for a preset and to the server field for manual
    // entry. The click opens editing at once for manual entry or touch input.
    details("xtream");
    View target =
        (View) fields.get(manual ? "server" : "username").getParent();
    initial(target);
    if (manual || root.isInTouchMode()) target.performClick();
  }

  /**
   * Extra Stalker-style fields share the current type's draft with the details page, so Done only
   * has to remember and rebuild.
   */
  void advanced() {
    remember();
    section(ADVANCED, "Additional\nparameters", 3);
    field("login", "Login (optional)", false);
    field("password", "Password (optional)", true);
    field("serial", "Serial number", false);
    field("device", "Device ID", false);
    field("device2", "Device ID 2", false);
    field("signature", "Signature", true);
    field("epg_override", "EPG URL (optional)", true);
    message("Use only the details supplied by your provider.");
    action(
        "Done",
        () -> {
          remember();
          details(kind);
        });
    initial(options.get(0));
  }

  /**
   * Adds a row with a caption and an EditText that stays unfocusable until beginEdit, so the D-pad
   * moves between rows and never into text. password and signature use the password input type;
   * other secret fields are masked only by a transformation.
   */
  void field(final String key, String label, final boolean secret) {
    LinearLayout row = box(true);
    row.setGravity(Gravity.CENTER_VERTICAL);
    bind(row, key, middle, px(51));
    TextView caption = text(label, 16);
    row.addView(caption, new LinearLayout.LayoutParams(-1, -2));
    EditText edit = new EditText(activity);
    edit.setTag("portal:edit:" + key);
    edit.setContentDescription(label);
    edit.setHint(label);
    edit.setSaveEnabled(false);
    edit.setSingleLine();
    edit.setSelectAllOnFocus(false);
    edit.setIncludeFontPadding(false);
    edit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px(15));
    edit.setTextColor(0xffffffff);
    edit.setHintTextColor(0xffcbf5ff);
    edit.setPadding(0, 0, 0, px(2));
    edit.setBackgroundColor(0);
    edit.setImeOptions(
        EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    boolean masked =
        key.equals("password") || key.equals("signature");
    int input =
        InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            | (masked
                ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : key.equals("url") || key.equals("server") || key.startsWith("epg")
                    ? InputType.TYPE_TEXT_VARIATION_URI
                    : 0);
    // Keeps autofill off these fields and their descendants (API 26+).
    if (Build.VERSION.SDK_INT >= 26)
      edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    edit.setInputType(input);
    edit.setText(val(key));
    edit.setFocusable(false);
    edit.setClickable(false);
    edit.setLongClickable(false);
    // An empty edit box is hidden, leaving only the caption at full size.
    edit.setVisibility(edit.length() == 0 ? View.GONE : View.VISIBLE);
    edit.setCursorVisible(false);
    if (secret && !masked)
      edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    row.addView(edit, new LinearLayout.LayoutParams(-1, px(24)));
    fields.put(key, edit);
    row.setOnClickListener(x -> beginEdit(row, edit, secret && !masked));
    edit.setOnFocusChangeListener(
        (x, focused) -> {
          if (!focused && editingField == edit) endEdit();
        });
    // Done is the IME action for the last field of a group and Next for the rest. The action first
    // ends editing. Then a details-page password submits through process, a name saves, and EPG or
    // MAC presses the primary button. Any other field moves to the next option and, when that is a
    // field row, opens it for editing.
    PlaylistKeyboard.bindField(
        edit,
        (key.equals("password") && page == DETAILS)
                || key.equals("epg_override")
                || key.equals("mac")
                || key.equals("name")
            ? EditorInfo.IME_ACTION_DONE
            : EditorInfo.IME_ACTION_NEXT,
        () -> {
          endEdit();
          if (key.equals("password") && page == DETAILS) {
            process();
            return;
          }
          if (key.equals("name")) {
            save();
            return;
          }
          if ((key.equals("password") && page == DETAILS) || key.equals("epg_override")
              || key.equals("mac")) {
            primary.performClick();
            return;
          }
          int next = options.indexOf(row) + 1;
          if (next < options.size()) {
            View target = options.get(next);
            target.requestFocus();
            if (target instanceof LinearLayout) target.performClick();
          }
        });
    edit.setOnClickListener(
        x -> {
          if (editingField != edit)
            beginEdit(row, edit, secret && !masked);
        });
    edit.setClickable(false);
    showItem(row, false);
  }

  /**
   * Shows the edit box when the row is active or has text, with a smaller caption above it;
   * otherwise only the larger caption shows. An active row also gets a px(2) white underline drawn
   * along the edit box's bottom.
   */
  void showItem(View v, boolean active) {
    LinearLayout r = (LinearLayout) v;
    EditText e = (EditText) r.getChildAt(1);
    boolean show = active || e.length() > 0;
    TextView caption = (TextView) r.getChildAt(0);
    caption.setTextSize(
        TypedValue.COMPLEX_UNIT_PX, px(show ? 14 : 16));
    e.setVisibility(show ? View.VISIBLE : View.GONE);
    e.setCursorVisible(active);
    if (active) {
      e.setTextColor(0xffffffff);
      caption.setTextColor(0xffffffff);
      e.setBackground(
          new Drawable() {
            final Paint paint = new Paint();

            @Override
            public void draw(Canvas c) {
              Rect b = getBounds();
              paint.setColor(0xffffffff);
              c.drawRect(
                  b.left, b.bottom - px(2), b.right, b.bottom, paint);
            }

            @Override
            public void setAlpha(int alpha) {
              paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
              paint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
              return PixelFormat.TRANSLUCENT;
            }
          });
    } else e.setBackground(null);
    e.setPadding(0, 0, 0, px(2));
  }

  /**
   * Only one field is edited at a time. The EditText becomes focusable, takes focus with the
   * cursor at the end, and a non-password secret field is unmasked while edited. The keyboard
   * request is posted so it runs after focus settles, and it is dropped if editing moved on or the
   * dialog closed.
   */
  void beginEdit(View row, EditText edit, boolean visible) {
    if (editingField != null) endEdit();
    focus = row;
    editingField = edit;
    // The row's highlight is cleared at once because the edit box, not the row, now holds focus.
    row.setBackground(null);
    showItem(row, true);
    if (visible) edit.setTransformationMethod(null);
    edit.setFocusableInTouchMode(true);
    edit.setFocusable(true);
    edit.setClickable(true);
    edit.setLongClickable(true);
    edit.requestFocus();
    edit.setSelection(edit.length());
    center(row);
    edit.post(
        () -> {
          if (closed || edit != editingField) return;
          activity
              .getSystemService(InputMethodManager.class)
              .showSoftInput(
                  edit, InputMethodManager.SHOW_IMPLICIT);
        });
  }

  /**
   * editingField is cleared first, so the edit box's focus listener, which calls endEdit on focus
   * loss, returns early when the box is made unfocusable below. M3U URL and EPG fields are masked
   * again, and typing a URL drops a chosen file. Focus returns to the row only if nothing else in
   * the dialog holds it.
   */
  void endEdit() {
    EditText edit = editingField;
    if (edit == null) return;
    editingField = null;
    hide();
    View row = (View) edit.getParent();
    if (edit == fields.get("epg_override")
        || edit == fields.get("url") && "m3u".equals(kind)) {
      edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
      if (edit == fields.get("url") && edit.length() > 0) fileUri = "";
    }
    edit.setFocusable(false);
    edit.setFocusableInTouchMode(false);
    edit.setClickable(false);
    edit.setLongClickable(false);
    showItem(row, false);
    if (focus == row && root.findFocus() == null) row.requestFocus();
  }

  void hide() {
    // Without a window token the dialog is not attached, so there is nothing to hide.
    if (root.getWindowToken() != null)
      activity
          .getSystemService(InputMethodManager.class)
          .hideSoftInputFromWindow(
              root.getWindowToken(), 0);
  }

  /**
   * Typed values are saved first because a chosen file rebuilds the page through details. The
   * picker asks for read access and a persistable grant on the document.
   */
  void chooseFile() {
    remember();
    Intent i =
        new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try {
      activity.startActivityForResult(i, PICK);
    } catch (ActivityNotFoundException e) {
      message("No file picker installed. Enter the playlist URL instead.");
    }
  }

  /**
   * Ignored after close, on another page, on cancel or without data. Only content URIs are
   * accepted. The URL draft is blanked so the file is used, then the page is rebuilt with focus on
   * Next.
   */
  void fileChosen(int result, Intent data) {
    if (closed || page != DETAILS || result != Activity.RESULT_OK || data == null
        || data.getData() == null) return;
    Uri uri = data.getData();
    if (!"content".equals(uri.getScheme())) {
      message("Choose a playlist from the file picker.");
      return;
    }
    fileUri = uri.toString();
    draft().put("url", "");
    details(kind);
    primary.requestFocus();
  }

  /**
   * Checks the input on the main thread and builds the record (a copy of original plus type and
   * include flags) and its secret; any exception shows its message and stays on details. It then
   * moves to PROCESS and runs PlaylistImport on the worker. Progress labels show only while the
   * token is current and the page is PROCESS; success opens the name page and failure returns to
   * details with a message.
   */
  void process() {
    if (page != DETAILS) return;
    endEdit();
    remember();
    hide();
    JSONObject parsed;
    final String secret;
    try {
      if (!checked("include_tv") && !checked("include_vod"))
        throw new Portal.Problem("Select TV channels or VOD.");
      // Copied through its string form, so original is not changed.
      parsed = new JSONObject(original.toString())
          .put("portal_type", kind)
          .put("include_tv", checked("include_tv"))
          .put("include_vod", checked("include_vod"));
      boolean xtream = kind.equals("xtream"), m3u = kind.equals("m3u");
      // A local file is used only for M3U with a blank URL and a chosen file.
      boolean local = m3u && val("url").trim().isEmpty() && !fileUri.isEmpty();
      String raw = xtream ? val("server") : val("url");
      if (raw.trim().isEmpty() && !local)
        throw new Portal.Problem(
            m3u ? "Enter a playlist URL or select a local file." : "Enter the server address.");
      String url = local ? fileUri : Portal.normal(raw, !m3u);
      String host = local ? "Local playlist" : Uri.parse(url).getHost();
      defaultName = !editing
          ? (val("name").isEmpty() ? host : val("name"))
          : !val("name").isEmpty() ? val("name") : defaultName;
      String saved;
      if (xtream) {
        // A preset server replaces the name with the preset's label when the name is empty, equals
        // the host, or is itself an address that matches the same preset.
        int selectedPreset = presetIndex(url);
        if (selectedPreset >= 0
            && (defaultName.isEmpty()
                || host.equalsIgnoreCase(defaultName)
                || presetIndex(defaultName) == selectedPreset))
          defaultName = serverNames[selectedPreset];
        String user = val("username").trim();
        if (user.isEmpty() || val("password").isEmpty())
          throw new Portal.Problem("Enter your username and password.");
        url = url.replaceFirst("(?i)/player_api\\.php$", "");
        parsed.put("server", url).put("username", user);
        saved = val("password");
      } else {
        String override = val("epg_override").trim();
        if (!override.isEmpty()) override = Portal.normal(override, false);
        // The secret for non-Xtream types is this JSON object; the EPG address is written under
        // both epg_override and epg.
        JSONObject portal =
            new JSONObject()
                .put("key", Portal.key())
                .put("url", url)
                .put("epg_override", override)
                .put("epg", override);
        if (!m3u) {
          portal.put("mac", Portal.mac(val("mac")));
          // Login and password must be given together or not at all.
          if (val("login").isEmpty() != val("password").isEmpty()) throw new Portal.Problem(
              "Enter both login and password, or leave both blank.");
          for (String k : new String[] {"login", "password", "serial", "device", "device2", "signature"})
            portal.put(k, val(k));
        }
        String id = Portal.id(url + "|" + portal.optString("mac"));
        parsed
            .put(
                "server",
                local
                    ? "https://local.invalid"
                    : Uri.parse(url).getScheme()
                        + "://"
                        + Uri.parse(url).getEncodedAuthority())
            .put("username", kind + "-" + id);
        saved = portal.toString();
      }
      secret = saved;
    } catch (Exception e) {
      message(problem(e));
      return;
    }
    // back and dispose raise ticket, which makes this run's callbacks stale.
    final int token = ++ticket;
    section(PROCESS, "Processing", 4);
    message("Connecting…");
    ProgressBar spin = new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);
    spin.setIndeterminate(true);
    spin.setIndeterminateTintList(ColorStateList.valueOf(0xffffffff));
    middle.addView(spin,new LinearLayout.LayoutParams(-1,px(18)));
    primary = choice("back","Back",actions,this::back);
    primary.requestFocus();
    // Kept so back and dispose can cancel it. An import that still finishes is closed by the
    // stale-token check instead of being handed on.
    task = worker.submit(() -> {
        PlaylistImport result = null;
        try {
          result = new PlaylistImport(
              activity, parsed, secret, (label) -> main.post(
                  () -> {
                    if (token == ticket && page == PROCESS) message(label);
                  }));
          result.run();
          PlaylistImport done = result;
          main.post(
              () -> {
                if (closed || token != ticket) {
                  done.close();
                  return;
                }
                pending = done;
                name();
              });
        } catch (Exception | OutOfMemoryError error) {
          if (result != null) result.close();
          final Throwable fail = error;
          main.post(
              () -> {
                if (closed || token != ticket) return;
                details(kind);
                message(problem(fail));
              });
        }
      });
  }

  /**
   * Maps a failure to a user message; Portal.Problem messages are shown as written, and anything
   * unrecognised gets the generic text.
   */
  static String problem(Throwable e) {
    if (e instanceof Portal.Problem) return e.getMessage();
    if (e instanceof SocketTimeoutException)
      return "The server took too long. Check your address and try again.";
    if (e instanceof OutOfMemoryError)
      return "The list is too large for available memory. Try one section.";
    if (e instanceof SecurityException)
      return "Select the playlist file again to allow access.";
    return "Could not load this playlist. Check the type, server address and connection.";
  }

  /**
   * Shows the imported counts and any warning, and pre-fills the name field from defaultName.
   * focus is set to the name row, but Done takes focus so one press accepts the name.
   */
  void name() {
    section(NAME, "Playlist is\nprocessed", 4);
    message("Channels: " + pending.count("live") + "\nMovies: " + pending.count("vod")
        + "\nShows: " + pending.count("series") + (pending.warning.isEmpty() ? "" : "\n\n" + pending.warning));
    draft().put("name", defaultName);
    field("name", "Playlist name", false);
    action("Done", this::save);
    focus = options.get(0);
    primary.requestFocus();
  }

  /**
   * Works only on the name page with an import waiting. An empty name keeps the page and refocuses
   * the field. Taking the import out of pending hands it to the worker, which closes it in finally
   * whatever the outcome. Done, Back and the name row are disabled while SAVING blocks back().
   */
  void save() {
    if (page != NAME || pending == null) return;
    maskPassword();
    endEdit();
    remember();
    hide();
    final String name = val("name").trim();
    if (name.isEmpty()) {
      message("Enter a playlist name.");
      initial(options.get(0));
      return;
    }
    final PlaylistImport result = pending;
    pending = null;
    page = SAVING;
    message(status.getText() + "\n\nPlease wait…");
    primary.setEnabled(false);
    actions.getChildAt(1).setEnabled(false);
    options.get(0).setEnabled(false);
    worker.submit(
        () -> {
          try {
            String id = result.save(name);
            main.post(
                () -> {
                  // If the dialog was dismissed meanwhile, the host is not told.
                  if (closed) return;
                  dispose();
                  host.saved(id);
                });
          } catch (Exception e) {
            main.post(
                () -> {
                  if (closed) return;
                  details(kind);
                  message(e instanceof Portal.Problem ? e.getMessage() : "Unable to save securely. Check storage and try again.");
                });
          } finally {
            result.close();
          }
        });
  }

  /**
   * Does nothing while closed or saving. An open edit is ended first and focus stays on its row.
   * Otherwise ticket is raised to make any import stale, and the page steps back: process cancels
   * and returns to details, name keeps the typed name and closes the import, servers and advanced
   * return to details, and new-playlist details returns to types. The type list, or details of an
   * existing playlist, closes the dialog and calls cancelled.
   */
  void back() {
    if (closed || page == SAVING) return;
    if (editingField != null) {
      View target = (View) editingField.getParent();
      endEdit();
      target.requestFocus();
      return;
    }
    ticket++;
    if (page == PROCESS) {
      if (task != null) task.cancel(true);
      details(kind);
    } else if (page == NAME) {
      remember();
      defaultName = val("name");
      pending.close();
      pending = null;
      details(kind);
    } else if (page == SERVERS) details(kind);
    else if (page == ADVANCED) {
      remember();
      details(kind);
    } else if (page == DETAILS && !editing) {
      remember();
      types();
    } else {
      dispose();
      host.cancelled();
    }
  }

  /**
   * Runs once; closed stops every posted callback. It raises ticket, hides the keyboard, removes
   * the layout listener, cancels the import, closes any waiting import and shuts the worker down.
   * Dismissing the window calls dispose again through the dismiss listener, which then returns at
   * the first check.
   */
  void dispose() {
    if (closed) return;
    maskPassword();
    closed = true;
    ticket++;
    hide();
    ViewTreeObserver observer = root.getViewTreeObserver();
    if (observer.isAlive()) observer.removeOnGlobalLayoutListener(fitEditor);
    if (task != null) task.cancel(true);
    if (pending != null) pending.close();
    pending = null;
    worker.shutdown();
    if (window != null && window.isShowing()) window.dismiss();
  }

  /**
   * Draws one of five white glyphs in a 100x108 coordinate space scaled to the view. The type
   * comes from section(): 0 types, 1 Xtream and servers, 2 M3U, 3 Stalker and advanced, and any
   * other value the processing and name pages.
   */
  static final class Mark extends View {
    final int type;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Mark(Context c, int type) {
      super(c);
      this.type = type;
      paint.setColor(0xffffffff);
    }

    /**
     * Filled rounded bar with corner radius 2 in glyph units.
     */
    void line(Canvas c, float l, float t, float r, float b) {
      c.drawRoundRect(l, t, r, b, 2, 2, paint);
    }

    void triangle(Canvas c, float x, float y, float x2, float y2, float x3, float y3) {
      Path p = new Path();
      p.moveTo(x, y);
      p.lineTo(x2, y2);
      p.lineTo(x3, y3);
      p.close();
      c.drawPath(p, paint);
    }

    @Override
    protected void onDraw(Canvas c) {
      // Maps glyph units to pixels; a px(56) x px(60) view at scale 1 gives factors 0.56 and about
      // 0.556.
      c.scale(getWidth() / 100f, getHeight() / 108f);
      paint.setStyle(Paint.Style.FILL);
      switch (type) {
        case 0:
          line(c, 3, 21, 63, 33);
          line(c, 3, 41, 63, 53);
          line(c, 3, 61, 45, 73);
          line(c, 52, 61, 99, 73);
          line(c, 69, 44, 81, 90);
          break;
        case 1:
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(11);
          Path s = new Path();
          s.moveTo(35, 34);
          s.lineTo(35, 16);
          s.quadTo(35, 10, 42, 10);
          s.lineTo(82, 10);
          s.quadTo(90, 10, 90, 18);
          s.lineTo(90, 90);
          s.quadTo(90, 98, 82, 98);
          s.lineTo(42, 98);
          s.quadTo(35, 98, 35, 90);
          s.lineTo(35, 74);
          c.drawPath(s, paint);
          paint.setStyle(Paint.Style.FILL);
          line(c, 3, 44, 44, 64);
          triangle(c, 41, 31, 66, 54, 41, 77);
          break;
        case 2:
          // Rows at y 21, 47 and 73, each a dot followed by a bar.
          for (int y = 21; y <= 73; y += 26) {
            c.drawCircle(10, y + 5, 6, paint);
            line(c, 27, y, 96, y + 11);
          }
          break;
        case 3:
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(9);
          c.drawRoundRect(6, 18, 94, 78, 6, 6, paint);
          paint.setStyle(Paint.Style.FILL);
          triangle(c, 41, 32, 65, 48, 41, 64);
          line(c, 33, 89, 67, 97);
          break;
        default:
          line(c, 32, 12, 68, 49);
          triangle(c, 10, 44, 90, 44, 50, 81);
          line(c, 9, 87, 91, 99);
      }
    }
  }
}
