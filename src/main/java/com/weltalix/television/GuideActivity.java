/*
 * The live TV guide. Channels come from the saved playlists (LivePlaylists over PlaylistStore and
 * Portal) and are loaded off the UI thread; categories, favorites, recent channels and hidden
 * channels narrow them into `filtered`. The grid is a GuideTimelineScroll holding a time header
 * and a ListView of lanes: a pinned station label plus one ProgrammeCell per programme, read
 * through GuideReadCache. GuideDvrMarks paints recording dots on the cells. The preview bar on top
 * opens the LiveOverlay (channel guide on click, recent channels on long click). Tuning a channel
 * starts PlayerActivity.
 */
package com.weltalix.television;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker results return through the main-thread handler, and the callbacks posted in this class
 * check destroyed before touching views or the channel indexes.
 */
public class GuideActivity extends Activity {
    final int BG = MobileColors.tone(0xff12294b);
    final int PANEL = MobileColors.tone(0xff1c3556);
    final int YELLOW = NavigationColors.focus();
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the width of one header slot and the step that floor rounds
     * down to.
     */
    static final long HALF_HOUR = 30L * 60L * 1000L;

    /** Where the guide stood: category, channel row and its offset, and the timeline scroll. */
    static final class GuidePosition {
        /**
         * row and top are the first visible list position and that child's top edge in pixels;
         * channel is the key of the focused or selected row, else of the first visible row, else
         * empty.
         */
        final String category, channel; final int row, top, scrollX;
        GuidePosition(String category, String channel, int row, int top, int scrollX) {
            this.category = category; this.channel = channel; this.row = row; this.top = top; this.scrollX = scrollX;
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each executor has a single thread, so tasks of one kind run one at a time in the order
     * submitted; onDestroy shuts all three down with shutdownNow.
     */
    final ExecutorService categoryWorker = Executors.newSingleThreadExecutor();
    final ExecutorService playbackWorker = Executors.newSingleThreadExecutor();
    final ExecutorService catalogueWorker = Executors.newSingleThreadExecutor();
    /**
     * Emptied with invalidate whenever the catalogue or the time window changes, because cached
     * lanes belong to one window start and one set of sources.
     */
    final GuideReadCache lanes = new GuideReadCache(handler);
    final GuideDvrMarks marks = new GuideDvrMarks(this);
    /**
     * Set first thing in onDestroy; posted callbacks and dialog listeners return early once it is
     * true.
     */
    volatile boolean destroyed;
    FrameLayout frame; TextView preview, categoryButton, status; GuideTimelineScroll timeline; ListView grid;
    FrameLayout header; TextView corner; View nowLine; LiveOverlay liveOverlay; PosterLoader logos;
    /**
     * pixelsPerMinute maps time onto the timeline width and is used by offset, buildHeader and the
     * cell widths.
     */
    int stationWidth, timelineWidth; float pixelsPerMinute;
    /** Start of the timeline, floored to a half hour. */
    long window = floor(System.currentTimeMillis());
    /**
     * previousChannelKey holds the last channel left by a tune to a different channel, and the
     * last-channel key jumps back to it.
     */
    String account = LivePlaylists.ACCOUNT, category = "", previousChannelKey = "";
    JSONObject watching;
    /**
     * all is the deduplicated catalogue, categoryChannelChoices the category's channels before
     * hidden ones are removed, and filtered the rows the list actually shows.
     */
    List<JSONObject> all = new ArrayList<>(), filtered = new ArrayList<>(), categoryChannelChoices = new ArrayList<>();
    final Map<String, JSONObject> byKey = new HashMap<>();
    /**
     * The empty key maps to every shown channel across all included playlists; the other keys map
     * to playlist-wide and per-category lists.
     */
    final Map<String, List<JSONObject>> byCategory = new HashMap<>();
    /** Replaced whole on each load, since lane readers on worker threads look sources up. */
    volatile Map<String, LivePlaylists.Source> sources = new LinkedHashMap<>();
    final List<String> categoryIds = new ArrayList<>(), categoryTitles = new ArrayList<>();
    final Map<String, String> categoryHeadings = new HashMap<>();
    /**
     * Holds playlist ids whose guide download was already requested, so each playlist is asked for
     * at most once per activity.
     */
    final Set<String> epgRequested = new HashSet<>();
    /**
     * loadGeneration rises with each load and again in onDestroy, so a publish from an older load
     * sees a mismatch and drops its result.
     */
    GuidePosition pending; int loadGeneration; boolean loading;
    final Runnable deferredRender = () -> { if (!destroyed) render(); };
    /**
     * Runs once a minute while resumed; moveWindow does nothing until a new half hour begins,
     * while the now line moves every minute.
     */
    final Runnable tick = new Runnable() { public void run() { if (destroyed) return; moveWindow(); placeNowLine(); handler.postDelayed(this, 60_000); } };

    /**
     * Uses epoch milliseconds, so boundaries fall on UTC half hours; for example, 17 minutes past
     * a boundary becomes that boundary.
     */
    static long floor(long time) { return time - time % HALF_HOUR; }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String extra = getIntent().getStringExtra("account"); if (extra != null) account = extra;
        extra = getIntent().getStringExtra("category"); if (extra != null) category = extra;
        // A saved category from a recreated activity takes priority over the one in the intent.
        if (saved != null) category = saved.getString("category", category);
        logos = new PosterLoader(this);
        stationWidth = dp(AppVariant.isTv() ? 200 : 120); timelineWidth = dp(GuideTime.TIMELINE_WIDTH_DP);
        // For example, a timeline 5760 px wide over a 48-hour horizon (2880 minutes) gives 2 px
        // per minute.
        pixelsPerMinute = timelineWidth / (GuideTime.HORIZON_MS / 60_000f);
        frame = new FrameLayout(this); frame.setBackgroundColor(BG); HockeyTheme.apply(frame, HockeyTheme.PAGE); setContentView(frame);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); frame.addView(page, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout bar = new LinearLayout(this); page.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
        preview = text("Loading channels…", 16); style(preview); preview.setFocusable(true);
        preview.setSingleLine(); preview.setEllipsize(TextUtils.TruncateAt.END);
        preview.setOnClickListener(v -> openOverlay(false));
        preview.setOnLongClickListener(v -> { openOverlay(true); return true; });
        focusColors(preview); bar.addView(preview, new LinearLayout.LayoutParams(0, -1, 1));
        categoryButton = text("All channels", 14); style(categoryButton); categoryButton.setFocusable(true); focusColors(categoryButton);
        categoryButton.setOnClickListener(v -> chooseCategory()); bar.addView(categoryButton, new LinearLayout.LayoutParams(dp(AppVariant.isTv() ? 240 : 150), -1));
        timeline = new GuideTimelineScroll(this, stationWidth); timeline.setHorizontalScrollBarEnabled(false);
        page.addView(timeline, new LinearLayout.LayoutParams(-1, 0, 1));
        // Content spans the station column plus the whole horizon, which lets the horizontal
        // scroll reach the last programme.
        FrameLayout content = new FrameLayout(this); timeline.addView(content, new FrameLayout.LayoutParams(stationWidth + timelineWidth, -1));
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); content.addView(column, new FrameLayout.LayoutParams(-1, -1));
        header = new FrameLayout(this); column.addView(header, new LinearLayout.LayoutParams(-1, dp(32)));
        // The corner is pinned like the station labels; buildHeader adds it last so it is drawn
        // above the time labels that scroll beneath it.
        corner = text("", 12); corner.setBackgroundColor(PANEL); corner.setGravity(Gravity.CENTER_VERTICAL); timeline.pinStation(corner);
        // Items can take focus so D-pad moves go to the station label and programme cells rather
        // than to the whole row; the selector is transparent because the cells paint their own
        // focus.
        grid = new ListView(this); grid.setItemsCanFocus(true); grid.setDividerHeight(dp(1)); grid.setSelector(android.R.color.transparent);
        column.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1)); grid.setAdapter(new Lanes());
        grid.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            public void onScrollStateChanged(android.widget.AbsListView v, int state) {}
            // Vertical scrolling re-clips the visible rows on each scroll callback.
            public void onScroll(android.widget.AbsListView v, int first, int count, int total) { clipCells(); } });
        nowLine = new View(this) { @Override protected void onDraw(Canvas canvas) {
            // Hidden while it sits under the pinned station column.
            if (getLeft() >= timeline.getScrollX() + stationWidth) canvas.drawColor(0xFFFF4949); } };
        nowLine.setWillNotDraw(false); content.addView(nowLine, new FrameLayout.LayoutParams(dp(2), -1));
        // The timeline redraws the now line on scroll so its hide test runs again, and it calls
        // clipCells on horizontal movement.
        timeline.redrawOnScroll(nowLine); timeline.setTimelineListener(this::clipCells);
        // The right clip edge depends on the timeline width, so the rows are clipped again only
        // when that width changes.
        timeline.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { if (r - l != or - ol) clipCells(); });
        status = text("", 16); status.setGravity(Gravity.CENTER); status.setVisibility(View.GONE);
        frame.addView(status, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        // The header and now line need the views above; load comes after them because render
        // touches grid, status and preview.
        buildHeader(); placeNowLine(); preview.requestFocus();
        load(getIntent().getBooleanExtra("load_playlists", false));
        // Startup playback happens only on a fresh create, and only when no search pick came with
        // the intent, since consumePick tunes that instead.
        if (saved == null && getIntent().getBooleanExtra("start_fullscreen", false)
                && !getIntent().hasExtra(SearchNavigation.PICK)) startChannel();
    }

    /**
     * setIntent makes consumePick read the new extras; if the catalogue is still empty, the pick
     * waits for publish to consume it.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        String wanted = intent.getStringExtra("category");
        // A changed category jumps back to the first row, but only once channels exist; before
        // that, publish applies it.
        if (wanted != null && !wanted.equals(category)) { category = wanted; if (!all.isEmpty()) { applyFilter(); render(); grid.setSelection(0); } }
        if (!all.isEmpty()) consumePick();
    }

    @Override protected void onStart() { super.onStart(); marks.start(); }
    @Override protected void onStop() { marks.stop(); super.onStop(); }
    /**
     * The pending tick is removed before running it, so repeated resumes never leave two minute
     * chains running.
     */
    @Override protected void onResume() { super.onResume(); handler.removeCallbacks(tick); tick.run(); }
    @Override protected void onPause() { handler.removeCallbacks(tick); super.onPause(); }

    @Override protected void onRestart() {
        super.onRestart();
        // Back from the player: the player saved the channel it reached, so follow it.
        JSONObject last = findChannel(LastChannel.id(this, account));
        // The list is re-rendered only when the stored channel differs from the one already marked
        // as watching.
        if (last != null && (watching == null || !id(last).equals(id(watching)))) { watching = last; render(); }
        // Recently watched is filtered again because playback may have changed the order of recent
        // channels.
        if ("@history".equals(category)) { applyFilter(); render(); }
        LiveReturnTrace.record(this, "guide_return", all.size(), sources.size(), category);
    }

    /**
     * Only the category survives recreation; the scroll and row are not saved.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("category", category); }

    @Override protected void onDestroy() {
        // Raising loadGeneration here makes any publish or failure still in flight discard itself.
        destroyed = true; handler.removeCallbacksAndMessages(null); loadGeneration++;
        if (liveOverlay != null) liveOverlay.close();
        categoryWorker.shutdownNow(); playbackWorker.shutdownNow(); catalogueWorker.shutdownNow(); lanes.close(); logos.close();
        super.onDestroy();
    }

    // ----- loading -----

    /** Cached catalogue first; with refresh, the playlists are then fetched and merged again. */
    void load(boolean refresh) {
        // The render shows the loading status right away.
        int generation = ++loadGeneration; loading = true; render();
        catalogueWorker.execute(() -> {
            try {
                List<LivePlaylists.Source> list = LivePlaylists.sources(this);
                // Without refresh, the cached catalogue is the final result (last is true); with
                // refresh, it only fills the guide until the network result arrives.
                publish(generation, list, LivePlaylists.cached(this, list), refresh ? "cached" : "loaded", !refresh);
                if (refresh) publish(generation, list, LivePlaylists.load(this, list, LivePlaylists.network(), false), "refreshed", true);
            } catch (Exception failure) {
                // A failure is shown only for the current load; the toast appears only when
                // earlier channels stay on screen, and otherwise the status text explains the
                // state.
                handler.post(() -> { if (!destroyed && generation == loadGeneration) { loading = false; render();
                    if (!all.isEmpty()) Toast.makeText(this, "Channels could not be updated. Saved channels are shown.", Toast.LENGTH_SHORT).show(); } });
            }
        });
    }

    /** Builds the channel and category indexes on the worker and swaps them in on the UI thread. */
    void publish(int generation, List<LivePlaylists.Source> list, LivePlaylists.Catalogue catalogue, String reason, boolean last) {
        // Runs on the catalogue worker and builds only new collections, so the UI-thread fields
        // are not touched until the post below swaps them in.
        Map<String, LivePlaylists.Source> found = new LinkedHashMap<>();
        // A playlist counts unless its profile sets include_tv to false.
        for (LivePlaylists.Source s : list) if (s.profile.optBoolean("include_tv", true)) found.put(s.id, s);
        List<JSONObject> channels = new ArrayList<>(); Map<String, JSONObject> keys = new HashMap<>();
        Map<String, List<JSONObject>> groups = new HashMap<>(); List<JSONObject> every = new ArrayList<>();
        Map<String, Set<String>> hiddenGroups = new HashMap<>();
        // One lookup per included playlist, so hiddenGroups.get(pl) is non-null for every channel
        // that passes the playlist check below.
        for (String pl : found.keySet()) hiddenGroups.put(pl, TvVisibility.hiddenGroups(this, pl, "live"));
        for (int i = 0; i < catalogue.channels.length(); i++) {
            JSONObject c = catalogue.channels.optJSONObject(i);
            // Entries without a stream_id, or from a playlist not included, are skipped.
            if (c == null || c.optString("stream_id").isEmpty() || !found.containsKey(c.optString("_playlist_id"))) continue;
            // When two entries share a channel key, the first one is kept.
            String key = id(c); if (keys.containsKey(key)) continue;
            channels.add(c); keys.put(key, c);
            // A channel with no categories is shown in the playlist-wide lists; otherwise at least
            // one of its groups must be visible.
            String pl = c.optString("_playlist_id"); Set<String> groupKeys = GuideChannels.categories(c); boolean shown = groupKeys.isEmpty();
            for (String g : groupKeys) {
                if (hiddenGroups.get(pl).contains(TvVisibility.rawGroup(g))) continue;
                shown = true; members(groups, g).add(c);
            }
            // A channel whose every group is hidden stays out of the playlist-wide lists.
            if (shown) { every.add(c); members(groups, LivePlaylists.playlistCategory(pl)).add(c); }
        }
        // The empty category, "All channels" across playlists, is the list of every shown channel.
        groups.put("", every);
        List<String> ids = new ArrayList<>(), titles = new ArrayList<>(); Map<String, String> headings = new HashMap<>();
        // Fixed entries come first, then for each playlist a whole-playlist entry followed by its
        // categories in catalogue order; headings key only the whole-playlist entries.
        ids.add("@favorites"); titles.add("Favorites"); ids.add("@history"); titles.add("Recently watched");
        ids.add(""); titles.add("All channels");
        for (LivePlaylists.Source s : found.values()) {
            // Each whole-playlist entry is titled "All channels"; the playlist name stored as its
            // heading is what tells them apart in labels.
            String whole = LivePlaylists.playlistCategory(s.id); ids.add(whole); titles.add("All channels"); headings.put(whole, s.name);
            for (int i = 0; i < catalogue.categories.length(); i++) {
                JSONObject g = catalogue.categories.optJSONObject(i);
                if (g == null || !s.id.equals(g.optString("_playlist_id"))) continue;
                String key = LivePlaylists.categoryKey(s.id, g.optString("category_id"));
                // A category key already listed, or belonging to a hidden group, adds no menu
                // entry.
                if (ids.contains(key) || hiddenGroups.get(s.id).contains(TvVisibility.rawGroup(key))) continue;
                ids.add(key); titles.add(CategoryNames.name(g));
            }
        }
        handler.post(() -> {
            if (destroyed || generation != loadGeneration) return;
            // Only the final publish of a load clears loading, so a refresh keeps the loading
            // state while its cached stage is shown.
            if (last) loading = false;
            // The current position is captured before the swap so the next render can return to
            // the same channel in the new lists.
            GuidePosition kept = all.isEmpty() ? null : captureGuidePosition();
            sources = found; all = channels; byKey.clear(); byKey.putAll(keys);
            byCategory.clear(); byCategory.putAll(groups);
            categoryIds.clear(); categoryIds.addAll(ids); categoryTitles.clear(); categoryTitles.addAll(titles);
            categoryHeadings.clear(); categoryHeadings.putAll(headings);
            // When watching is already set, it is replaced with the catalogue's own object for
            // that key when one exists; otherwise the old object stays.
            if (watching == null) watching = findChannel(LastChannel.id(this, account));
            else if (findChannel(id(watching)) != null) watching = findChannel(id(watching));
            // The lanes are emptied before filtering and rendering, so rows read programmes
            // against the new sources.
            lanes.invalidate(); applyFilter(); if (kept != null) restoreGuidePosition(kept); render();
            if (liveOverlay != null && !liveOverlay.history) { liveOverlay.populateCategories(); liveOverlay.populateChannels(); }
            LiveReturnTrace.record(this, "guide_" + reason, all.size(), sources.size(), category);
            // A search pick runs only after the indexes exist, so findChannel can resolve it to a
            // catalogue entry.
            consumePick();
        });
    }

    /**
     * Returns the list stored under the key, creating and storing an empty one the first time.
     */
    static List<JSONObject> members(Map<String, List<JSONObject>> groups, String key) {
        List<JSONObject> list = groups.get(key);
        if (list == null) { list = new ArrayList<>(); groups.put(key, list); }
        return list;
    }

    /** A channel picked in search: tuned at once for a full-screen start, otherwise just shown. */
    void consumePick() {
        JSONObject pick = SearchNavigation.consume(this, getIntent(), sources);
        if (pick == null) return;
        // A pick missing from the catalogue is still used as given.
        JSONObject c = findChannel(LivePlaylists.channelKey(pick)); if (c == null) c = pick;
        if (getIntent().getBooleanExtra("start_fullscreen", false)) tuneChannel(c);
        else { watching = c; render(); }
    }

    // ----- channels and categories -----

    String id(JSONObject channel) { return LivePlaylists.channelKey(channel); }
    /**
     * A null key returns null without a map lookup.
     */
    JSONObject findChannel(String key) { return key == null ? null : byKey.get(key); }
    String channelVisibilityKey(JSONObject channel) { return LivePlaylists.channelKey(channel); }
    /** Favorites and recent channels edit the guide-wide visibility. */
    String channelVisibilityCategory() { return category.startsWith("@") ? "" : category; }

    /** Narrows the channels to the category, leaving out hidden ones. */
    void applyFilter() {
        // A saved category that is no longer listed falls back to all channels; the @ entries are
        // kept, and nothing is reset before any categories are loaded.
        if (!category.startsWith("@") && !categoryIds.isEmpty() && !categoryIds.contains(category)) category = "";
        List<JSONObject> base = new ArrayList<>();
        // Favorites keep catalogue order, because membership is tested while walking all.
        if ("@favorites".equals(category)) {
            Set<String> favorites = WatchHistory.favorites(this);
            for (JSONObject c : all) if (favorites.contains(id(c))) base.add(c);
        } else if ("@history".equals(category)) {
            // Recent channels keep the order of the recents list; entries missing from the
            // catalogue or already added are skipped.
            JSONArray recent = LiveRecents.list(this);
            for (int i = 0; i < recent.length(); i++) {
                JSONObject item = recent.optJSONObject(i); JSONObject c = item == null ? null : findChannel(LivePlaylists.channelKey(item));
                if (c != null && !base.contains(c)) base.add(c);
            }
        } else { List<JSONObject> members = byCategory.get(category); if (members != null) base.addAll(members); }
        String scope = channelVisibilityCategory();
        // A specific category hides both its own hidden channels and the guide-wide ones; "" and
        // the @ views apply only the guide-wide set.
        Set<String> hidden = new HashSet<>(TvVisibility.hiddenChannels(this, scope));
        if (!scope.isEmpty()) hidden.addAll(TvVisibility.hiddenChannels(this, ""));
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject c : base) if (!hidden.contains(channelVisibilityKey(c))) shown.add(c);
        // categoryChannelChoices still includes hidden channels, while filtered is what the
        // adapter shows.
        categoryChannelChoices = base; filtered = shown;
    }

    /**
     * The heading is the last one found at or before the current index, which is the heading of
     * the playlist entry the category follows in the list.
     */
    String categoryTitle() {
        int i = categoryIds.indexOf(category);
        if (i < 0) return "All channels";
        String heading = "";
        for (int n = 0; n <= i; n++) if (categoryHeadings.containsKey(categoryIds.get(n))) heading = categoryHeadings.get(categoryIds.get(n));
        // Example: if the key at index 4 contains "/" and index 3 has the heading "Home", the
        // title "Sports" becomes "Home • Sports"; keys without "/" get no prefix.
        return (category.contains("/") && !heading.isEmpty() ? heading + " • " : "") + categoryTitles.get(i);
    }

    /**
     * Does nothing until categories exist. It builds the labels with the same heading rule as
     * categoryTitle, carried forward in one pass over the list.
     */
    void chooseCategory() {
        if (categoryIds.isEmpty()) return;
        String[] labels = new String[categoryIds.size()];
        String heading = "";
        for (int n = 0; n < labels.length; n++) {
            String key = categoryIds.get(n); if (categoryHeadings.containsKey(key)) heading = categoryHeadings.get(key) + " • ";
            labels[n] = (key.contains("/") ? heading : "") + categoryTitles.get(n);
        }
        new BrandTypography.DialogBuilder(this).setTitle("Categories")
                .setSingleChoiceItems(labels, Math.max(0, categoryIds.indexOf(category)), (d, which) -> {
                    // The index is checked again because a publish may replace the category lists
                    // while the dialog is open.
                    d.dismiss(); if (destroyed || which >= categoryIds.size()) return;
                    category = categoryIds.get(which); applyFilter(); render(); grid.setSelection(0);
                }).setNegativeButton("Cancel", null).show();
    }

    /** Re-renders the guide hidden behind the overlay once category moves have settled. */
    void deferHiddenGuide() { handler.removeCallbacks(deferredRender); handler.postDelayed(deferredRender, 400); }

    // ----- favorites, details -----

    void writeChannelFavorite(JSONObject channel, boolean favorite) {
        // The channel name is stored with the key; a channel without a name stores an empty name.
        FavoriteItems.set(this, "live:" + id(channel), channel.optString("name"), favorite);
    }

    void favorite(JSONObject channel) {
        // Each call flips the current state, so two calls in a row add and then remove the
        // favorite.
        boolean next = !FavoriteItems.contains(this, "live:" + id(channel));
        writeChannelFavorite(channel, next);
        Toast.makeText(this, next ? "Added to Favorites" : "Removed from Favorites", Toast.LENGTH_SHORT).show();
        // In the Favorites view, removing the channel drops its row, so the position is kept by
        // channel and restored on render.
        if ("@favorites".equals(category)) { GuidePosition at = captureGuidePosition(); applyFilter(); restoreGuidePosition(at); render(); }
    }

    void showFavoriteOptions(JSONObject channel) {
        // On mobile the channel menu replaces the favorite dialog.
        if (!AppVariant.isTv()) { MobileChannelMenu.open(this, channel, null); return; }
        boolean present = FavoriteItems.contains(this, "live:" + id(channel));
        new BrandTypography.DialogBuilder(this).setTitle(channel.optString("name"))
                .setItems(new String[] { present ? "Remove from Favorites" : "Add to Favorites" }, (d, w) -> {
                    if (destroyed) return; favorite(channel);
                    if (liveOverlay != null && !liveOverlay.history) liveOverlay.populateChannels();
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * A placeholder cell has no programme, so its details do nothing.
     */
    void details(JSONObject channel, GuideStore.Program p) {
        if (p == null) return;
        new BrandTypography.DialogBuilder(this).setTitle(p.title)
                .setMessage(channel.optString("name") + "\n" + date(p.start) + ", " + time(p.start) + " – " + time(p.end)
                        + "\n\n" + (TextUtils.isEmpty(p.description) ? "No description available" : p.description))
                .setPositiveButton("Close", null).show();
    }

    // ----- programmes -----

    /** Programmes of the channel overlapping the 48 hours from `from`; empty without a guide. */
    List<GuideStore.Program> programsFor(JSONObject channel, long from) {
        // Reads the volatile sources map once, because this runs in lane reads that may be off the
        // UI thread.
        LivePlaylists.Source s = sources.get(channel.optString("_playlist_id"));
        if (s == null || !hasGuide(s)) return Collections.emptyList();
        try (GuideStore store = new GuideStore(this, s.scope)) {
            // It first matches by EPG channel id and name, then falls back to rows stored under
            // "stream:" plus the stream id. Any read error gives an empty lane.
            List<GuideStore.Program> rows = store.forChannel(channel.optString("epg_channel_id", ""), channel.optString("name"), from, from + GuideTime.HORIZON_MS);
            if (rows.isEmpty()) rows = store.list("stream:" + channel.optString("stream_id"), from, from + GuideTime.HORIZON_MS);
            return rows;
        } catch (Exception unreadable) { return Collections.emptyList(); }
    }

    /**
     * A guide counts only if its database file exists and the shared epg_cleared flag is not set.
     */
    boolean hasGuide(LivePlaylists.Source s) {
        return getDatabasePath("guide_" + LivePlaylists.digest(s.scope) + ".db").isFile()
                && !UpdatePolicy.prefs(this).getBoolean("epg_cleared", false);
    }

    /** TV: a channel the overlay found without programmes asks once for its playlist's guide. */
    void requestGhostEpg(JSONObject channel, List<GuideStore.Program> schedule) { if (schedule.isEmpty()) updateEpg(channel); }
    /** Mobile: asks once for the guide of a playlist that has none downloaded. */
    void requestGhostEpg(JSONObject channel) {
        // Requests a guide only for a known playlist whose guide database is missing or cleared.
        LivePlaylists.Source s = sources.get(channel.optString("_playlist_id"));
        if (s != null && !hasGuide(s)) updateEpg(channel);
    }

    void updateEpg(JSONObject channel) {
        LivePlaylists.Source s = sources.get(channel.optString("_playlist_id"));
        // A missing source, or a playlist already requested, returns at once.
        if (s == null || !epgRequested.add(s.id)) return;
        AppUpdates.worker.execute(() -> {
            // A failed download is ignored, and the lanes are still reloaded afterwards.
            try { AppUpdates.updateEpg(this, Collections.singletonList(s)); } catch (Exception ignored) { }
            handler.post(() -> {
                if (destroyed) return;
                lanes.refresh(); refreshLanes();
                // The overlay's programme list is reloaded only when its selected channel belongs
                // to the playlist just updated.
                if (liveOverlay != null && !liveOverlay.history && liveOverlay.selected != null
                        && s.id.equals(liveOverlay.selected.optString("_playlist_id"))) liveOverlay.populateProgrammes(true);
            });
        });
    }

    /**
     * Short time in the device locale, used for header slots and programme details.
     */
    String time(long t) { return DateFormat.getTimeInstance(DateFormat.SHORT).format(new java.util.Date(t)); }
    String date(long t) { return new java.text.SimpleDateFormat("EEE, MMM d", java.util.Locale.getDefault()).format(new java.util.Date(t)); }

    // ----- tuning and history -----

    void tuneChannel(JSONObject channel) {
        if (channel == null) return;
        LivePlaylists.Source s = sources.get(channel.optString("_playlist_id"));
        // The channel's playlist is gone from the current sources, so the user is asked to pick
        // again.
        if (s == null) { Toast.makeText(this, "Playlist changed. Choose the channel again.", Toast.LENGTH_SHORT).show(); return; }
        tune(channel, s);
    }

    /**
     * A full-screen start plays the startup channel (the last one watched, else the first one
     * saved) at once, without waiting for the catalogue; a search pick is tuned instead.
     */
    void startChannel() {
        // Set before the worker starts; any tune in the meantime clears it, and then the startup
        // channel is dropped.
        starting = true;
        playbackWorker.execute(() -> {
            List<LivePlaylists.Source> list = LivePlaylists.startupSources(this);
            JSONObject channel = LivePlaylists.startupChannel(this, list);
            // If there is no startup channel, or its playlist is not among the startup sources,
            // nothing is tuned.
            if (channel != null) for (LivePlaylists.Source s : list) if (s.id.equals(channel.optString("_playlist_id"))) {
                // Called on the worker before tuning, off the UI thread.
                s.secret(this);
                handler.post(() -> { if (!destroyed && starting) tune(channel, s); });
                return;
            }
        });
    }

    /** True from a full-screen start until the first channel is tuned. */
    boolean starting;

    void tune(JSONObject channel, LivePlaylists.Source s) {
        starting = false;
        // Tuning the same channel again keeps the earlier previous channel.
        if (watching != null && !id(watching).equals(id(channel))) previousChannelKey = id(watching);
        watching = channel; render();
        String stream = channel.optString("stream_id");
        // For example, stream id 123 becomes streamBase() + "123.m3u8", played as a non-direct
        // link.
        if (!Portal.other(s)) { play(channel, s, s.streamBase() + Uri.encode(stream) + ".m3u8", false); return; }
        // Imported playlists resolve their address off the UI thread.
        playbackWorker.execute(() -> {
            String address = null;
            try { address = Portal.media(this, s, "live", stream); } catch (Exception ignored) { }
            String resolved = address;
            handler.post(() -> {
                // The resolved address is dropped if another channel was tuned while it was being
                // resolved.
                if (destroyed || watching == null || !id(watching).equals(id(channel))) return;
                if (resolved == null) Toast.makeText(this, "This channel could not be opened.", Toast.LENGTH_SHORT).show();
                else play(channel, s, resolved, true);
            });
        });
    }

    /**
     * The category and history extras go with the player so it can record history for the channel.
     */
    void play(JSONObject channel, LivePlaylists.Source s, String url, boolean direct) {
        startActivity(new Intent(this, PlayerActivity.class).putExtra("url", url).putExtra("live", true)
                .putExtra("direct_link", direct).putExtra("stream_id", channel.optString("stream_id"))
                .putExtra("playlist_id", s.id).putExtra("account", account).putExtra("category", category)
                .putExtra("history_item", channel.toString()).putExtra("history_scope", s.scope)
                .putExtra("history_section", "live"));
    }

    /** Records the watched channel once the current UI work is done, e.g. after a cast takes over. */
    void queueLiveHistory() {
        // The channel is captured now, so a later change of watching does not change what is
        // saved.
        JSONObject channel = watching;
        handler.post(() -> {
            if (destroyed || channel == null) return;
            LivePlaylists.Source s = sources.get(channel.optString("_playlist_id"));
            // Saved with position and duration 0 and not finished; nothing is saved if the
            // playlist has left the sources.
            if (s != null) WatchHistory.save(this, s.scope, "live", channel, 0, 0, false);
            if ("@history".equals(category)) { applyFilter(); render(); }
        });
    }

    // ----- overlay and keys -----

    void openOverlay(boolean recent) {
        // Only one overlay exists at a time; opening another closes the current one first.
        if (liveOverlay != null) liveOverlay.close();
        liveOverlay = new LiveOverlay(this, recent);
    }

    /**
     * With the overlay open, left and right are consumed only when the overlay handles them, while
     * page and channel keys are always consumed. Without it, the last-channel key is consumed even
     * when there is no previous channel.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode(); LiveOverlay overlay = liveOverlay;
            if (overlay != null) {
                if (code == KeyEvent.KEYCODE_DPAD_LEFT && overlay.left()) return true;
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT && overlay.right()) return true;
                if (code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_PAGE_DOWN) { overlay.pageChannels(code == KeyEvent.KEYCODE_PAGE_UP ? -1 : 1); return true; }
                if (code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN) { overlay.moveCategory(code == KeyEvent.KEYCODE_CHANNEL_UP ? -1 : 1); return true; }
            } else if (code == KeyEvent.KEYCODE_LAST_CHANNEL) {
                JSONObject previous = findChannel(previousChannelKey); if (previous != null) tuneChannel(previous); return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back closes an open overlay before it can leave the activity.
     */
    @Override public void onBackPressed() { if (liveOverlay != null) liveOverlay.close(); else super.onBackPressed(); }

    // ----- guide position -----

    GuidePosition captureGuidePosition() {
        // The focused row takes priority over the list selection, and both take priority over the
        // first visible row.
        int row = grid.getFirstVisiblePosition(); View first = grid.getChildAt(0);
        int selected = grid.getSelectedItemPosition(); View focus = grid.findFocus();
        if (focus != null) { int at = grid.getPositionForView(focus); if (at >= 0) selected = at; }
        // Example: if focus is in row 7, that channel's key is saved; with no focus or selection
        // and row 2 first visible, row 2's key is used; an empty list gives "".
        String channel = selected >= 0 && selected < filtered.size() ? id(filtered.get(selected)) : row < filtered.size() ? id(filtered.get(row)) : "";
        return new GuidePosition(category, channel, row, first == null ? 0 : first.getTop(), timeline.getScrollX());
    }

    /** Applied by the next render; ignored once the category has changed. */
    void restoreGuidePosition(GuidePosition position) { pending = position; }

    // ----- drawing -----

    void render() {
        // A pending deferred render is cancelled because this render covers it.
        handler.removeCallbacks(deferredRender);
        // A pending position is used by one render only.
        GuidePosition at = pending; pending = null;
        timeline.preservePagePosition(at != null ? at.scrollX : timeline.getScrollX());
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        // Row 5 with top -12 whose channel has moved to row 3 becomes row 3 at top 0; the saved
        // top is kept only when the channel is still at its saved row. An empty list gives row 0.
        if (at != null && at.category.equals(category)) {
            int row = at.row;
            for (int i = 0; i < filtered.size(); i++) if (id(filtered.get(i)).equals(at.channel)) { row = i; break; }
            grid.setSelectionFromTop(Math.max(0, Math.min(row, filtered.size() - 1)), row == at.row ? at.top : 0);
        }
        categoryButton.setText(categoryTitle()); updatePreview();
        // Once channels exist, an empty filter reads "No channels"; before that, the text depends
        // on whether a load is running.
        status.setText(!all.isEmpty() ? "No channels" : loading ? "Loading channels…" : "No channels. Add a playlist with Live TV.");
        status.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        // Recording marks are refreshed after every render.
        marks.refresh(false);
    }

    /** The watched channel and what it is airing now. */
    void updatePreview() {
        // Reading the lane can start a background read; laneLoaded calls this again when that read
        // arrives.
        String airing = ""; long now = System.currentTimeMillis();
        if (watching != null) for (GuideStore.Program p : lane(watching))
            if (p.start <= now && now < p.end) { airing = "  ·  " + p.title; break; }
        preview.setText(watching == null ? (loading ? "Loading channels…" : "Choose a channel") : "▶ " + watching.optString("name") + airing);
    }

    /** The channel's programmes for the current window; a lane not read yet loads and rebinds. */
    List<GuideStore.Program> lane(JSONObject channel) {
        // The window is copied now, so a read that finishes after the window moves still covers
        // the window it was started for.
        String key = id(channel); long from = window;
        return lanes.get(key, () -> programsFor(channel, from), () -> laneLoaded(key));
    }

    /**
     * Only visible rows showing that channel are rebound; a row's position is the first visible
     * position plus its child index.
     */
    void laneLoaded(String key) {
        if (destroyed) return;
        for (int n = 0; n < grid.getChildCount(); n++) {
            Object tag = grid.getChildAt(n).getTag();
            if (tag instanceof Lane && ((Lane) tag).channel != null && key.equals(id(((Lane) tag).channel)))
                ((Lane) tag).bind(((Lane) tag).channel, grid.getFirstVisiblePosition() + n);
        }
        if (watching != null && key.equals(id(watching))) updatePreview();
    }

    /**
     * Each slot label is placed and sized on the same time scale as the programme cells, so labels
     * line up with the cells.
     */
    void buildHeader() {
        header.removeAllViews();
        for (int slot = 0; slot < GuideTime.HALF_HOUR_SLOTS; slot++) {
            long start = window + slot * HALF_HOUR;
            TextView label = text(time(start), 12); label.setTextColor(GuidePalette.TIME); label.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(GuideTime.width(start, start + HALF_HOUR, window, window + GuideTime.HORIZON_MS, pixelsPerMinute), -1);
            lp.leftMargin = stationWidth + offset(start); header.addView(label, lp);
        }
        // The corner is added after the labels so it covers them while it is pinned.
        corner.setText(date(window)); header.addView(corner, new FrameLayout.LayoutParams(stationWidth, -1));
    }

    /**
     * Example: 45 minutes after the window start at 2 px per minute gives 90 px; times before the
     * window give 0.
     */
    int offset(long time) { return Math.max(0, Math.round((time - window) / 60_000f * pixelsPerMinute)); }

    void placeNowLine() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) nowLine.getLayoutParams();
        // The pinned station column width is added, as for the cells, so the line sits over the
        // timeline.
        lp.leftMargin = stationWidth + offset(System.currentTimeMillis()); nowLine.setLayoutParams(lp); nowLine.invalidate();
    }

    /** Moves the timeline once a new half hour begins, dropping lanes read for the old window. */
    void moveWindow() {
        // The header is rebuilt only when the half hour has changed.
        long next = floor(System.currentTimeMillis()); if (next == window) return;
        window = next; lanes.invalidate(); buildHeader(); render();
    }

    /** Rebinds the visible lanes, e.g. when programmes or recording marks arrive. */
    void refreshLanes() {
        // Rebinds only the rows that are on screen; recycled rows bind again through the adapter.
        for (int n = 0; n < grid.getChildCount(); n++) {
            Object tag = grid.getChildAt(n).getTag();
            if (tag instanceof Lane && ((Lane) tag).channel != null) ((Lane) tag).bind(((Lane) tag).channel, grid.getFirstVisiblePosition() + n);
        }
        updatePreview();
    }

    /**
     * Updates only the mark and redraw of the existing cells, without rebuilding the rows.
     */
    void repaintRecordingMarks() {
        long now = System.currentTimeMillis();
        for (int n = 0; n < grid.getChildCount(); n++) {
            Object tag = grid.getChildAt(n).getTag(); if (!(tag instanceof Lane)) continue;
            // The same now is used for every cell, so all marks are judged at one moment.
            for (ProgrammeCell cell : ((Lane) tag).cells) { cell.recording = marks.forProgramme(cell.owner, cell.stream, cell.start, cell.end, now); cell.invalidate(); }
        }
    }

    /** Keeps each visible title readable within the part of its cell that is on screen. */
    void clipCells() {
        for (int n = 0; n < grid.getChildCount(); n++) {
            Object tag = grid.getChildAt(n).getTag(); if (tag instanceof Lane) clip((Lane) tag);
        }
    }

    /**
     * The left edge is where the pinned station column ends. Before layout, the width is 0 and the
     * right edge is unbounded, so nothing is clipped on the right.
     */
    void clip(Lane lane) {
        int left = timeline.getScrollX() + stationWidth, right = timeline.getWidth() == 0 ? Integer.MAX_VALUE : timeline.getScrollX() + timeline.getWidth();
        for (ProgrammeCell cell : lane.cells) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cell.getLayoutParams();
            int start = lp.leftMargin, end = start + lp.width;
            // Example: a cell at 300 px, 200 wide, with left 400 and right 600, gets a left clip
            // of 100 and a right clip of 0 (500 < 600).
            cell.setClipping(Math.max(0, Math.min(end - start, left - start)), Math.max(0, Math.min(end - start, end - right)));
        }
    }

    final class Lanes extends BaseAdapter {
        public int getCount() { return filtered.size(); }
        public Object getItem(int i) { return filtered.get(i); }
        public long getItemId(int i) { return i; }
        public View getView(int i, View reuse, ViewGroup parent) {
            // A row view carries its Lane as a tag, so recycled rows reuse their station label.
            Lane lane = reuse != null && reuse.getTag() instanceof Lane ? (Lane) reuse.getTag() : new Lane();
            lane.bind(filtered.get(i), i); return lane.row;
        }
    }

    /** One channel row: a pinned station label and its programme cells. */
    final class Lane {
        /**
         * Cells are removed and rebuilt on every bind, while the row and station label last as
         * long as the view.
         */
        final FrameLayout row = new FrameLayout(GuideActivity.this);
        final TextView station = text("", 13);
        final List<ProgrammeCell> cells = new ArrayList<>();
        JSONObject channel;
        Lane() {
            row.setTag(this); row.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1, dp(AppVariant.isTv() ? 56 : 60)));
            // Descendants get focus first, so focus lands on the station label or a cell rather
            // than on the row itself.
            row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            station.setMaxLines(2); station.setEllipsize(TextUtils.TruncateAt.END); station.setGravity(Gravity.CENTER_VERTICAL);
            // Focusable for D-pad only; in touch mode a tap clicks without taking focus first.
            station.setFocusable(true); station.setFocusableInTouchMode(false); station.setBackgroundColor(GuidePalette.STATION);
            station.setOnFocusChangeListener((v, f) -> paintStation());
            station.setOnClickListener(v -> tuneChannel(channel));
            station.setOnLongClickListener(v -> { showFavoriteOptions(channel); return true; });
            row.addView(station, new FrameLayout.LayoutParams(stationWidth, -1)); timeline.pinStation(station);
        }
        /**
         * Focus styling wins; the watching mark is drawn only when the label is not focused.
         */
        void paintStation() {
            boolean current = watching != null && channel != null && id(watching).equals(id(channel));
            GuidePalette.tile(station, station.hasFocus(), current);
            if (!station.hasFocus()) GuidePalette.markChannel(station, current);
        }
        void bind(JSONObject c, int index) {
            // Compared before channel is replaced, so focus is restored only when the row keeps
            // the same channel.
            boolean same = channel != null && id(channel).equals(id(c)); channel = c;
            // The focused cell's start is saved before the cells are removed, and -1 means no cell
            // had focus.
            View focused = row.findFocus(); long focusStart = focused instanceof ProgrammeCell ? ((ProgrammeCell) focused).start : -1;
            station.setText((index + 1) + "  " + c.optString("name")); paintStation();
            // The tag holds the icon URL last requested, so the logo loads again only when the URL
            // changes.
            if (!c.optString("stream_icon").equals(station.getTag())) loadLogo(c, station);
            station.setTranslationX(timeline.getScrollX());
            for (ProgrammeCell cell : cells) row.removeView(cell);
            cells.clear();
            long now = System.currentTimeMillis(), to = window + GuideTime.HORIZON_MS;
            List<GuideStore.Program> list = lane(c);
            String pl = c.optString("_playlist_id"), stream = c.optString("stream_id");
            // A channel without programmes gets one placeholder cell across the whole horizon.
            if (list.isEmpty()) cell(c, null, window, to, pl, stream, now);
            for (GuideStore.Program p : list) if (p.end > window && p.start < to) cell(c, p, p.start, p.end, pl, stream, now);
            if (focused != null && focused != station) {
                ProgrammeCell target = null;
                long at = focusStart >= 0 ? focusStart : now;
                // Cells follow programme order, so this picks the last cell starting at or before
                // at, or the first cell if none does. Example: starts 10:00, 10:30, 11:00 with at
                // 10:40 pick the 10:30 cell.
                for (ProgrammeCell cell : cells) if (target == null || cell.start <= at) target = cell;
                if (same && target != null) target.requestFocus();
            }
            // Runs once the cells exist, since each new cell starts unclipped.
            clip(this);
        }
        void cell(JSONObject c, GuideStore.Program p, long start, long end, String pl, String stream, long now) {
            ProgrammeCell cell = new ProgrammeCell(GuideActivity.this, dp(GuidePalette.TEXT_INSET));
            cell.start = start; cell.end = end; cell.owner = pl; cell.stream = stream;
            // Placeholder cells never show a recording mark.
            cell.recording = p == null ? GuideDvrMarks.NONE : marks.forProgramme(pl, stream, start, end, now);
            cell.setText(p == null ? c.optString("name") + " · No information" : p.title); cell.setTextSize(13);
            cell.setSingleLine(); cell.setEllipsize(TextUtils.TruncateAt.END); cell.setGravity(Gravity.CENTER_VERTICAL);
            int inset = dp(GuidePalette.TEXT_INSET); cell.setPadding(inset, 0, inset, 0);
            cell.setFocusable(true); cell.setFocusableInTouchMode(false);
            // Computed when the cell is built; later renders and window moves rebuild the cells.
            boolean airing = start <= now && now < end;
            GuidePalette.tile(cell, false, airing);
            cell.setOnFocusChangeListener((v, f) -> GuidePalette.tile(cell, f, airing));
            cell.setOnClickListener(v -> tuneChannel(c));
            cell.setOnLongClickListener(v -> { programmeOptions(c, p); return true; });
            // One pixel less than the time width leaves a gap between cells, and the width never
            // drops below 1.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, GuideTime.width(start, end, window, window + GuideTime.HORIZON_MS, pixelsPerMinute) - 1), -1);
            lp.leftMargin = stationWidth + offset(start);
            // Inserted at index 0 so the station label, drawn last, stays above cells that scroll
            // under it.
            row.addView(cell, 0, lp); cells.add(cell);
        }
    }

    /** Mobile gets the channel menu; TV gets the recording panel with watch and details. */
    void programmeOptions(JSONObject c, GuideStore.Program p) {
        // On TV a placeholder cell falls back to the favorite dialog, while a real programme gets
        // the recording menu with watch and details.
        if (!AppVariant.isTv()) { MobileChannelMenu.open(this, c, p); return; }
        if (p == null) { showFavoriteOptions(c); return; }
        DvrMenus.show(this, c.optString("_playlist_id"), c.optString("stream_id"), c.optString("name"), p.title, p.start, p.end,
                new String[] { "Watch channel", "Programme details" }, choice -> {
                    if (destroyed) return;
                    if (choice == 0) tuneChannel(c); else details(c, p);
                });
    }

    // ----- small view helpers -----

    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }

    /**
     * Null text becomes empty; size is in sp, and the padding is 5 dp horizontally and 3 dp
     * vertically.
     */
    TextView text(String value, int size) {
        TextView t = new TextView(this); t.setText(value == null ? "" : value); t.setTextSize(size);
        t.setTextColor(0xffffffff); t.setPadding(dp(5), dp(3), dp(5), dp(3)); return t;
    }

    void style(TextView t) {
        t.setBackgroundColor(PANEL); t.setTextColor(0xffffffff); t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(12), dp(6), dp(12), dp(6));
    }

    /**
     * Replaces any earlier focus listener on the view: yellow with black text when focused, the
     * panel color otherwise.
     */
    void focusColors(TextView t) {
        t.setOnFocusChangeListener((v, f) -> { t.setBackgroundColor(f ? YELLOW : PANEL); t.setTextColor(f ? 0xff000000 : 0xffffffff); });
    }

    /** Puts the channel logo at the start of the label; a recycled label drops a late logo. */
    void loadLogo(JSONObject channel, TextView target) {
        String url = channel.optString("stream_icon"); int size = dp(28);
        // The tag and the cleared drawable are set before loading, so a bitmap for an older URL
        // fails the tag check and is dropped.
        target.setTag(url); target.setCompoundDrawables(null, null, null, null);
        if (url.isEmpty()) return;
        // This ImageView is never added to a layout; its setImageBitmap override applies the
        // bitmap to the label.
        logos.load(url, new ImageView(this) {
            @Override public void setImageBitmap(Bitmap bitmap) {
                if (bitmap == null || !url.equals(target.getTag())) return;
                BitmapDrawable logo = new BitmapDrawable(getResources(), bitmap);
                // The width follows the aspect ratio, capped at twice the height. Example: at size
                // 56 px, a 300×100 bitmap would be 168 px wide and is capped at 112.
                logo.setBounds(0, 0, Math.min(size * 2, size * bitmap.getWidth() / Math.max(1, bitmap.getHeight())), size);
                target.setCompoundDrawables(logo, null, null, null); target.setCompoundDrawablePadding(dp(8));
            }
        });
    }
}
