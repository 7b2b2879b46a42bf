/*
 * Builds a settings panel docked to the right of a Dialog. It shows one page of rows at a time and
 * keeps a stack of pages for the playlist, guide and playback sub-pages. Each Page holds a Maker
 * that rebuilds its rows from stored preferences and playlist profiles on every render, so a
 * changed setting shows its new value after the next render. open pushes the current page and
 * renders a new one, and back pops it or dismisses the dialog when the stack is empty. Background
 * work goes through enqueue onto AppUpdates.worker and reports back on the UI thread, and the
 * dirty flag makes dismissal call the changed callback after any setting was changed.
 */
package com.weltalix.television;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are read and changed from UI callbacks; background tasks reach them through runOnUiThread
 * in enqueue.
 */
final class SettingsDrawer {
    /**
     * Called again on every render, so it should read current state rather than hold values
     * captured when the page was opened.
     */
    interface Maker { List<Row> make(); }
    /**
     * Work run on the worker thread; an IllegalStateException with a message shows that message to
     * the user, and any other exception shows a generic one.
     */
    interface Task { void run() throws Exception; }
    interface IntSave { void save(int value); }
    interface TextSave { void save(String value); }
    /**
     * position remembers the selected row, so returning through back restores the selection;
     * render clamps it to the row count.
     */
    static final class Page { final String title; final Maker maker; int position; Page(String title, Maker maker) { this.title = title; this.maker = maker; } }
    /**
     * A row with a null action is drawn but disabled by the adapter; detail must not be null,
     * because render calls isEmpty on it.
     */
    static final class Row {
        final String title;
        final String detail;
        final Runnable action;
        Row(String title, String detail, Runnable action) {
            this.title = title; this.detail = detail; this.action = action;
        }
    }

    final Activity activity;
    final PlaylistStore store;
    final Runnable changed;
    final Dialog panel;
    final TextView heading;
    final ListView list;
    /**
     * Pages beneath the current one; when it is empty the root page is showing, the heading has no
     * back arrow, and back closes the panel.
     */
    final Deque<Page> stack = new ArrayDeque<>();
    Page page;
    /**
     * The adapter and the click listener read this field when they are called, so it is replaced
     * in render together with a new adapter.
     */
    List<Row> rows = new ArrayList<>();
    /**
     * Set while any enqueued task is pending; run refuses new work while it is set, and update
     * rows show "Updating…".
     */
    boolean busy;
    /**
     * busy is recomputed from this count as each task finishes, so tasks started through enqueue,
     * which skips the busy check, keep busy set until the last one ends.
     */
    private int pendingTasks;
    boolean dirty;
    /**
     * Open playlist editor, if any; it is disposed before a new one is made and when the panel
     * closes, and its save and cancel callbacks clear it.
     */
    TvPlaylistSetup setup;

    SettingsDrawer(Activity activity, Runnable changed) {
        this.activity = activity;
        this.store = new PlaylistStore(activity);
        this.changed = changed;
        // The back key pops a page through back() instead of always closing the dialog.
        panel = new Dialog(activity) { @Override public void onBackPressed() { back(); } };
        panel.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(MobileColors.tone(0xf012294b));
        HockeyTheme.apply(root, HockeyTheme.PANEL);
        // On TV this replaces the plain background color set two lines above.
        if (tvStyle()) root.setBackground(GuidePalette.drawer());
        heading = new TextView(activity);
        heading.setTextColor(0xffffffff);
        heading.setTextSize(21);
        HockeyTheme.accent(heading);
        heading.setPadding(dp(20), dp(20), dp(16), dp(16));
        if (tvStyle()) {
            heading.setBackgroundColor(0xff10283c);
            heading.getPaint().setFakeBoldText(true);
            heading.setPadding(dp(24), dp(22), dp(16), dp(22));
            heading.setTextSize(18);
        }
        // On TV the focusable heading doubles as a back button, so it inverts its colors while
        // focused.
        if (tvStyle()) heading.setOnFocusChangeListener((v, f) -> {
            heading.setBackgroundColor(f ? 0xffedf6fd : 0xff10283c);
            GuidePalette.text(heading, f);
        });
        heading.setFocusable(true);
        heading.setOnClickListener(v -> back());
        root.addView(heading);
        list = new ListView(activity);
        list.setDividerHeight(0);
        list.setFocusableInTouchMode(true);
        list.setSelector(new ColorDrawable(NavigationColors.focus()));
        list.setDrawSelectorOnTop(false);
        if (tvStyle()) {
            // On TV the highlight is painted by colors() as row backgrounds, so the list selector
            // is made transparent.
            list.setSelector(new ColorDrawable(0));
            list.setPadding(dp(8), dp(6), dp(8), dp(6));
            list.setVerticalScrollBarEnabled(false);
        }
        // Height 0 with weight 1 lets the list fill whatever height the heading leaves.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        panel.setContentView(root);
        // The index is stored on the page before the action runs, so a sub-page opened by the
        // action returns to the clicked row.
        list.setOnItemClickListener((p, v, i, id) -> {
            if (i >= rows.size()) return;
            page.position = i;
            if (rows.get(i).action != null) rows.get(i).action.run();
        });
        // The highlight is painted by hand in colors(), so every change of selection or focus
        // repaints the visible rows.
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) { page.position = i; colors(); }
            @Override public void onNothingSelected(AdapterView<?> p) { colors(); }
        });
        list.setOnFocusChangeListener((v, f) -> colors());
        // Disposes any open editor and reschedules updates; the owner is notified only if
        // something changed and the activity is not going away.
        panel.setOnDismissListener(d -> {
            if (setup != null) setup.dispose();
            AppUpdates.schedule(activity);
            if (dirty && !activity.isFinishing() && !activity.isDestroyed()) changed.run();
        });
        page = new Page("Settings", () -> Arrays.asList(
                row("Playlists", "Accounts and updates", this::playlists),
                row("EPG", "Guide updates", this::epg),
                row("Playback", "Video, audio and external player", this::playback)));
        render();
    }

    private boolean tvStyle() { return AppVariant.isTv(); }
    /**
     * Converts dp to pixels, rounding half up: 20 dp at density 2.625 gives 52.5 + .5 = 53 px.
     */
    int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density + .5f); }
    Row row(String title, String detail, Runnable action) { return new Row(title, detail, action); }
    String yes(boolean enabled) { return enabled ? "Yes" : "No"; }

    /**
     * Sets the window up after showing it: transparent background, dimming only on TV, top-right
     * gravity, full height and immersive system bars.
     */
    void show() {
        panel.show();
        android.view.Window window = panel.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        if (tvStyle()) { window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.29f); }
        else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        // TV: a 1920 px screen at density 2 gives max(560, 710) = 710 px. Phone: 1080 px at
        // density 2.75 gives max(770, 518) = 770, then min(1155, 770) = 770 px.
        int panelWidth = tvStyle()
                ? Math.min(screen, Math.max(dp(280), Math.round(screen * .37f)))
                : Math.min(dp(420), Math.max(dp(280), (int) (screen * .48)));
        window.setLayout(panelWidth, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        BrandTypography.watch(window.getDecorView());
        // Gives focus to the list so key navigation starts on the rows.
        list.requestFocusFromTouch();
    }

    /**
     * Pops to the previous page and renders it at its saved position; on the root page it closes
     * the panel.
     */
    void back() {
        if (stack.isEmpty()) panel.dismiss();
        else { page = stack.pop(); render(); }
    }

    /**
     * Saves the current selection on the outgoing page only when a row is selected, so a
     * click-stored position is not overwritten by -1.
     */
    void open(String title, Maker maker) {
        if (list.getSelectedItemPosition() >= 0) page.position = list.getSelectedItemPosition();
        stack.push(page); page = new Page(title, maker); render();
    }

    /**
     * Marks the settings as changed and reschedules background updates at once.
     */
    void touch() {
        dirty = true;
        AppUpdates.schedule(activity);
    }

    /**
     * Each render installs a fresh adapter whose getView ignores the old view, so row views are
     * always built new.
     */
    void render() {
        int wanted = page.position;
        rows = page.maker.make();
        // Sub-pages get a back arrow prefix; the root page shows only its title.
        heading.setText((stack.isEmpty() ? "" : "‹  ") + page.title);
        list.setAdapter(new BaseAdapter() {
            @Override public boolean areAllItemsEnabled() { return false; }
            @Override public boolean isEnabled(int position) { return rows.get(position).action != null; }
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View old, android.view.ViewGroup parent) {
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(dp(20), dp(11), dp(18), dp(11));
                TextView title = new TextView(activity);
                title.setText(rows.get(position).title); title.setTextSize(15); title.setTextColor(0xffffffff);
                box.addView(title);
                if (tvStyle()) {
                    box.setMinimumHeight(dp(46));
                    box.setGravity(Gravity.CENTER_VERTICAL);
                    title.getPaint().setFakeBoldText(true);
                }
                // On TV the root page hides detail lines; everywhere, empty details add no second
                // line.
                if ((!tvStyle() || !stack.isEmpty()) && !rows.get(position).detail.isEmpty()) {
                    TextView detail = new TextView(activity);
                    detail.setText(rows.get(position).detail); detail.setTextSize(11); detail.setTextColor(MobileColors.tone(0xffb6c9df));
                    box.addView(detail);
                }
                return box;
            }
        });
        // Clamps the remembered position: position 5 with 3 rows selects row 2, and an empty list
        // gives max(0, -1) = 0.
        list.setSelection(Math.max(0, Math.min(wanted, rows.size() - 1)));
        // Posted so the repaint runs after the list has added its new children.
        list.post(this::colors);
    }

    /**
     * A child counts as selected only while the list has focus and its adapter position (first
     * visible + child index) equals the selected position.
     */
    void colors() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            boolean selected = list.hasFocus() && list.getFirstVisiblePosition() + i == list.getSelectedItemPosition();
            if (tvStyle()) child.setBackground(GuidePalette.box(selected ? 0xfff9fbfd : 0, 0, 0, dp(6)));
            else child.setBackgroundColor(selected ? NavigationColors.focus() : 0);
            // Child 0 is the title and later children are detail lines, so the two get different
            // unselected colors; a selected row gets dark text on its light highlight.
            if (child instanceof LinearLayout) for (int j = 0; j < ((LinearLayout) child).getChildCount(); j++)
                ((TextView) ((LinearLayout) child).getChildAt(j)).setTextColor(selected ? (tvStyle() ? 0xff0a1b2d : 0xff000000) : (j == 0 ? 0xffffffff : (tvStyle() ? 0xffd3e6ef : MobileColors.tone(0xffb6c9df))));
        }
    }

    /**
     * Toggles a boolean preference and re-renders, so the row shows its new Yes or No.
     */
    void flag(String key) {
        android.content.SharedPreferences prefs = store.prefs;
        // Passthrough and guide-on-start default to enabled; every other flag defaults to disabled.
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, key.equals("play_passthrough") || key.equals("epg_on_start"))).apply();
        touch(); render();
    }

    /**
     * Lists every value in UpdatePolicy.HOURS and marks the current one; picking a value saves it,
     * marks the settings changed and returns to the calling page, whose Maker then shows the new
     * value.
     */
    void hours(String title, int current, IntSave save) {
        open(title, () -> {
            List<Row> r = new ArrayList<>();
            for (int i : UpdatePolicy.HOURS) r.add(row(UpdatePolicy.hours(i), i == current ? "Selected" : "", () -> {
                save.save(i); touch(); back();
            }));
            return r;
        });
    }

    /**
     * Secret values are masked, with a checkbox that switches between visible and hidden password
     * input; Save hands the text to the callback and re-renders, and Cancel changes nothing.
     */
    void edit(String title, String current, boolean secret, TextSave save) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), 0, dp(16), 0);
        EditText input = new EditText(activity);
        input.setSingleLine(); input.setInputType(secret ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD : android.text.InputType.TYPE_CLASS_TEXT);
        input.setText(current); box.addView(input);
        if (secret) {
            CheckBox show = new CheckBox(activity);
            show.setText("Show password");
            show.setOnCheckedChangeListener((button, checked) -> {
                input.setInputType((checked ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Puts the cursor back at the end of the text after the input type swap.
                input.setSelection(input.length());
            });
            box.addView(show);
        }
        new BrandTypography.DialogBuilder(activity).setTitle(title).setView(box)
                .setPositiveButton("Save", (d, i) -> { save.save(input.getText().toString()); render(); })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Work started by the user is refused while any task is pending, so this panel runs one user
     * update at a time.
     */
    void run(String message, Task task) {
        if (busy) { Toast.makeText(activity, "An update is already running", Toast.LENGTH_SHORT).show(); return; }
        enqueue(message, task);
    }

    /**
     * Raises the pending count on the UI thread, runs the task on AppUpdates.worker, then reports
     * back through runOnUiThread.
     */
    private void enqueue(String message, Task task) {
        pendingTasks++; busy = true;
        if (panel.isShowing()) render();
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        AppUpdates.worker.execute(() -> {
            String problem = null;
            try { task.run(); }
            catch (Exception exception) {
                // Only an IllegalStateException with a message reaches the user as written, as
                // with the update rows' own messages.
                problem = exception instanceof IllegalStateException && exception.getMessage() != null
                        ? exception.getMessage() : "Could not complete this action. Please try again.";
            }
            String error = problem;
            activity.runOnUiThread(() -> {
                // The count drops before the activity check, so busy is cleared even when the
                // activity has finished.
                pendingTasks--; busy = pendingTasks > 0;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (error != null) {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    // Re-renders on failure too, so rows that showed "Updating…" go back to
                    // normal.
                    if (panel.isShowing()) render();
                    return;
                }
                // With the panel open, the owner is told on dismissal through dirty; with it
                // closed, the owner is told at once.
                dirty = true;
                if (panel.isShowing()) render();
                else changed.run();
            });
        });
    }

    void confirm(String title, String message, Runnable action) {
        new BrandTypography.DialogBuilder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("Confirm", (d, i) -> action.run()).setNegativeButton("Cancel", null).show();
    }

    /**
     * Non-object entries are skipped. Add appears only below 8 saved entries: with 3 it reads "3 /
     * 8 saved", and with 8 the row is gone.
     */
    void playlists() {
        open("Playlists", () -> {
            List<Row> r = new ArrayList<>();
            JSONArray saved = store.all();
            for (int i = 0; i < saved.length(); i++) {
                JSONObject profile = saved.optJSONObject(i); if (profile == null) continue;
                r.add(row(profile.optString("name"), Portal.counts(activity, profile), () -> profile(profile.optString("id"))));
            }
            if (saved.length() < 8) r.add(row("Add playlist", saved.length() + " / 8 saved", () -> parameters(new JSONObject(), true)));
            r.add(row("Update all playlists", busy ? "Updating…" : "", () -> run("Updating playlists…", () -> {
                // A false result is thrown as an IllegalStateException so enqueue shows this
                // message.
                if (!AppUpdates.updatePlaylist(activity, null)) throw new IllegalStateException("Some playlists could not update. Cached channels were kept.");
            })));
            r.add(row("Playlist sorting", sortingName(), this::sorting));
            r.add(row("Reorder playlists", "Move playlists up or down", this::reorder));
            return r;
        });
    }

    /**
     * Any unknown stored value is shown as Manual, matching the default.
     */
    String sortingName() {
        String current = store.prefs.getString("playlist_sort", "manual");
        return "name_asc".equals(current) ? "Name A–Z" : "name_desc".equals(current) ? "Name Z–A" : "Manual";
    }

    /**
     * Picking a mode saves it, reconfigures UpdatePolicy, marks the settings changed and returns
     * to the playlist page.
     */
    void sorting() {
        open("Playlist sorting", () -> {
            List<Row> r = new ArrayList<>();
            String[] values = {"manual", "name_asc", "name_desc"}, names = {"Manual", "Name A–Z", "Name Z–A"};
            for (int i = 0; i < values.length; i++) {
                final String value = values[i];
                r.add(row(names[i], value.equals(store.prefs.getString("playlist_sort", "manual")) ? "Selected" : "",
                        () -> { store.prefs.edit().putString("playlist_sort", value).apply(); UpdatePolicy.configuration(activity); touch(); back(); }));
            }
            return r;
        });
    }

    /**
     * Re-reads the profile by id on each render so edits show; if it is gone, a single row leads
     * back.
     */
    void profile(String id) {
        open("Playlist", () -> {
            JSONObject profile = store.get(id); String status = "";
            if (profile == null) return java.util.Arrays.asList(row("Playlist removed", "", this::back));
            // The scope forms the preference keys that hold this playlist's update time and
            // status.
            String scope = LivePlaylists.scope(profile);
            List<Row> r = new ArrayList<>();
            r.add(row(Portal.label(Portal.type(profile)) + " parameters", profile.optString("name"), () -> parameters(profile, false)));
            r.add(row("Update interval", UpdatePolicy.hours(profile.optInt("update_hours", 0)), () -> hours("Playlist update interval", profile.optInt("update_hours", 0), hours -> {
                // Errors from put or the store are swallowed, so the row keeps its earlier value.
                try { profile.put("update_hours", hours); store.put(profile); } catch (Exception ignored) {}
            })));
            // Update on start defaults to true when the profile has no value for it.
            r.add(row("Update on app start", yes(profile.optBoolean("update_on_start", true)), () -> {
                try { profile.put("update_on_start", !profile.optBoolean("update_on_start", true)); store.put(profile); touch(); render(); } catch (Exception ignored) {}
            }));
            r.add(row("Update playlist", busy ? "Updating…" : status, () -> run("Updating playlist…", () -> {
                if (!AppUpdates.updatePlaylist(activity, id)) throw new IllegalStateException("Playlist update failed. Cached channels were kept.");
            })));
            // Removal waits for confirmation, then updates are reconfigured and the panel returns
            // to the playlist list.
            r.add(row("Delete playlist", "Remove this account from the app", () -> confirm("Delete playlist?", profile.optString("name"), () -> {
                store.remove(id); UpdatePolicy.configuration(activity); touch(); back();
            })));
            // A status row with no action, so it is shown but disabled.
            r.add(row("Latest update", UpdatePolicy.stamp(store.prefs.getLong("playlist_updated:" + scope, 0)) + "\n"
                    + store.prefs.getString("playlist_status:" + scope, "Not updated"), null));
            return r;
        });
    }

    /**
     * direction -1 moves the playlist up and 1 moves it down; back then returns to the reorder
     * list, which re-reads the new order.
     */
    void move(String id, int direction) {
        store.move(id, direction); UpdatePolicy.configuration(activity); touch(); back();
    }

    /**
     * Switches sorting to manual before the list opens if another mode is set, and reconfigures
     * updates.
     */
    void reorder() {
        if (!"manual".equals(store.prefs.getString("playlist_sort", "manual"))) {
            store.prefs.edit().putString("playlist_sort", "manual").apply(); UpdatePolicy.configuration(activity); touch();
        }
        open("Reorder playlists", () -> {
            List<Row> r = new ArrayList<>(); JSONArray saved = store.all();
            for (int i = 0; i < saved.length(); i++) {
                JSONObject profile = saved.optJSONObject(i); if (profile == null) continue; String id = profile.optString("id");
                // Numbers come from the array index, so a skipped non-object entry leaves a gap in
                // the numbering.
                r.add(row((i + 1) + ". " + profile.optString("name"), "", () -> open(profile.optString("name"), () -> java.util.Arrays.asList(
                        row("Move up", "", () -> move(id, -1)), row("Move down", "", () -> move(id, 1))))));
            }
            return r;
        });
    }

    /**
     * An empty JSONObject opens the editor for a new playlist; any earlier editor is disposed
     * first.
     */
    void parameters(JSONObject original, boolean adding) {
        if (setup != null) setup.dispose();
        setup = new TvPlaylistSetup(activity, original, expiry(original), new TvPlaylistSetup.Host() {
            @Override public void saved(String id) {
                setup = null;
                touch();
                if (adding) {
                    JSONArray saved = store.all();
                    // After adding, the remembered position moves to the new playlist's index in
                    // the stored list, so the render that follows selects it.
                    for (int i = 0; i < saved.length(); i++) if (id.equals(saved.optJSONObject(i).optString("id"))) page.position = i;
                }
                render(); list.requestFocus();
                // When "Update on playlist change" is on, the guide for just this source refreshes
                // through enqueue, so it starts even if another task is running.
                if (store.prefs.getBoolean("epg_on_playlist", false)) {
                    enqueue("Updating guide…", () -> {
                        LivePlaylists.Source source = Portal.source(activity, id);
                        // Sources update their guide unless include_tv is false; a missing value
                        // counts as true.
                        if (source.profile.optBoolean("include_tv", true)) AppUpdates.updateEpg(activity, java.util.Collections.singletonList(source));
                    });
                }
            }
            // A cancelled editor leaves the settings untouched and only gives focus back to the
            // list.
            @Override public void cancelled() { setup = null; list.requestFocus(); }
        });
        setup.showDialog();
    }

    String expiry(JSONObject profile) { return expiryOf(store, profile); }
    /**
     * The value is read as seconds: empty or unparseable gives "Not supplied", 0 gives
     * "Unlimited", and any other value is multiplied by 1000 and formatted in the device locale.
     */
    static String expiryOf(PlaylistStore store, JSONObject profile) {
        String value = store.prefs.getString("expiry:" + LivePlaylists.scope(profile), "");
        if (value.isEmpty()) return "Not supplied";
        try { long seconds = Long.parseLong(value);
            return seconds == 0 ? "Unlimited" : new SimpleDateFormat("MMM d, yyyy • h:mm a", Locale.getDefault()).format(new Date(seconds * 1000)); }
        catch (Exception ignored) { return "Not supplied"; }
    }

    void epg() {
        open("EPG", () -> {
            List<Row> r = new ArrayList<>();
            // The guide interval defaults to 6 hours when none is stored.
            r.add(row("Update interval", UpdatePolicy.hours(store.prefs.getInt("epg_hours", 6)), () -> hours("EPG update interval", store.prefs.getInt("epg_hours", 6), hours -> store.prefs.edit().putInt("epg_hours", hours).apply())));
            r.add(row("Update on app start", yes(store.prefs.getBoolean("epg_on_start", true)), () -> flag("epg_on_start")));
            r.add(row("Update on playlist change", yes(store.prefs.getBoolean("epg_on_playlist", false)), () -> flag("epg_on_playlist")));
            r.add(row("Update EPG", busy ? "Updating…" : "", () -> run("Updating guide…", () -> {
                if (!AppUpdates.updateEpg(activity, LivePlaylists.sources(activity))) throw new IllegalStateException("Guide update failed. Cached listings were kept.");
            })));
            // Clearing goes through run, so it is refused while another task is pending.
            r.add(row("Clear EPG", "Remove downloaded guide listings", () -> confirm("Clear EPG?", "Channels and watch history will be kept.", () -> run("Clearing guide…", () -> AppUpdates.clearEpg(activity)))));
            // One disabled status row per source, showing its last guide attempt and status.
            for (LivePlaylists.Source source : LivePlaylists.profiles(activity))
                r.add(row(source.name, UpdatePolicy.stamp(store.prefs.getLong("epg_attempt:" + source.scope, 0)) + "\n"
                        + store.prefs.getString("epg_status:" + source.scope, "Not updated"), null));
            return r;
        });
    }

    void playback() {
        open("Playback", () -> {
            List<Row> r = new ArrayList<>();
            // Choices are shown in seconds but stored in milliseconds: 30 seconds is saved as
            // 30000.
            r.add(row("Buffer size", (PlaybackOptions.bufferMs(activity) / 1000) + " seconds", () -> open("Buffer size", () -> {
                List<Row> choices = new ArrayList<>();
                for (int seconds : new int[] {15, 30, 50, 90, 120}) {
                    final int ms = seconds * 1000;
                    choices.add(row(seconds + " seconds", ms == PlaybackOptions.bufferMs(activity) ? "Selected" : "", () -> {
                        store.prefs.edit().putInt("play_buffer_ms", ms).apply(); touch(); back(); }));
                }
                return choices;
            })));
            String[][] flags = {{"play_surround", "Prefer surround sound"}, {"play_passthrough", "Audio passthrough"},
                    {"play_tunneling", "Tunneled playback"}, {"play_external", "Use external player"}};
            for (String[] flag : flags) {
                // The tunneling row is hidden on TV; passthrough defaults to Yes, matching the
                // default in flag().
                if (!AppVariant.isTv() || !flag[0].equals("play_tunneling"))
                    r.add(row(flag[1], yes(PlaybackOptions.flag(activity, flag[0], flag[0].equals("play_passthrough"))) + (flag[0].equals("play_external") ? " • Movies and episodes" : (flag[0].equals("play_tunneling") ? " • Supported devices" : "")), () -> flag(flag[0])));
            }
            r.add(row("Last app exit / diagnostics", "Show or copy local error details", () -> ExitDiagnostics.show(activity)));
            // The external player screen calls back so the row's label is refreshed and the change
            // is kept.
            r.add(row("External player", store.prefs.getString("external_player_label", "Ask each time"), () -> ExternalPlayers.settings(activity, () -> { touch(); render(); })));
            return r;
        });
    }
}
