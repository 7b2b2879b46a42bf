/*
 * The combined Movies or Series browser over every playlist with VOD enabled. Category keys are
 * "playlist/group" keys from LivePlaylists.categoryKey, "playlist/*" for all of one playlist, ""
 * for all playlists, and @history and @favorites. MobileCatalogue loads and searches the rows;
 * this class lists the categories, fetches remote rows and shows lazily read row lists without
 * copying them.
 */
package com.weltalix.television;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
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

public class MultiVodActivity extends VodActivity {
    /** Item fields kept from provider lists and in index rows; everything else is dropped. */
    static final Set<String> FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "stream_id", "series_id", "name", "title", "stream_icon", "cover", "movie_image", "cover_big",
            "poster", "backdrop_path", "container_extension", "category_id", "rating", "rating_5based",
            "year", "releaseDate", "releasedate", "duration", "episode_run_time", "genre", "plot",
            "description", "cast", "director", "added", "last_modified", "num", "tmdb", "youtube_trailer")));
    /** Fields of category list responses. */
    private static final Set<String> GROUP_FIELDS = new HashSet<>(Arrays.asList(
            "category_id", "category_name", "parent_id"));

    /** Remote per-source fetches of one load, beside categoryWorker. */
    final ExecutorService sourceWorker = Executors.newFixedThreadPool(3);
    final MobileCatalogue rowsLoader = new MobileCatalogue(this);
    /** Category key of every category button, in button order. */
    final List<String> keys = new ArrayList<>();
    /** Enabled sources by playlist id. */
    final Map<String, LivePlaylists.Source> owners = new LinkedHashMap<>();
    /** Group names of each source, from the cached group file and later refreshes. */
    final Map<String, LinkedHashMap<String, String>> groups = new HashMap<>();
    /** Whether the last load produced rows or ended without a failure. */
    boolean itemsLoaded = true;
    /** Selection to restore after recreation: item key, its index and whether categories showed. */
    String restoreKey = "";
    int restoreIndex;
    boolean restoreCategories;
    long groupRevision = -1;
    private final Rows shown = new Rows();
    { visible = shown; }

    /** An ArrayList that can show another list as its contents without copying it. */
    static final class Rows extends ArrayList<JSONObject> {
        List<JSONObject> view;
        @Override public int size() { return view != null ? view.size() : super.size(); }
        @Override public boolean isEmpty() { return size() == 0; }
        @Override public JSONObject get(int index) { return view != null ? view.get(index) : super.get(index); }
        @Override public int indexOf(Object value) {
            if (view == null) return super.indexOf(value);
            for (int i = 0; i < view.size(); i++) if (view.get(i) == value) return i;
            return -1;
        }
        @Override public void clear() { view = null; super.clear(); }
        @Override public boolean add(JSONObject value) {
            if (view != null) { List<JSONObject> old = view; view = null; super.clear(); super.addAll(old); }
            return super.add(value);
        }
    }

    /** Playlists whose profile has Movies & Series on (include_vod, true by default). */
    static List<LivePlaylists.Source> enabledSources(Context app) {
        List<LivePlaylists.Source> enabled = new ArrayList<>();
        for (LivePlaylists.Source source : LivePlaylists.profiles(app))
            if (source.profile.optBoolean("include_vod", true)) enabled.add(source);
        return enabled;
    }

    /**
     * Streams a provider array, keeping FIELDS for item lists and the category fields for category
     * lists. A response that is not an array throws.
     */
    static JSONArray download(String url) throws Exception {
        if (url == null || url.isEmpty()) throw new IOException("No catalogue address");
        if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", "WeltaLixTeleVision/1.4");
        try (InputStream in = c.getInputStream()) {
            return LivePlaylists.filteredArray(in, url.contains("_categories") ? GROUP_FIELDS : itemFields());
        } finally { c.disconnect(); }
    }

    private static Set<String> itemFields() {
        Set<String> fields = new HashSet<>(FIELDS);
        fields.add("category_ids");
        return fields;
    }

    @Override public void onCreate(Bundle saved) {
        for (LivePlaylists.Source source : enabledSources(this)) owners.put(source.id, source);
        if (saved != null && saved.getBoolean("browser_saved", false)) {
            restoreKey = saved.getString("browser_selected", "");
            restoreIndex = saved.getInt("browser_index", 0);
            restoreCategories = saved.getBoolean("browser_categories", false);
        }
        super.onCreate(saved);
        grid.setOnItemClickListener((p, v, i, id) -> open(visible.get(i)));
        readGroups();
        buildCategories();
        refreshGroups();
        boolean recreated = saved != null && saved.getBoolean("browser_saved", false);
        if (categoryList.getVisibility() == View.VISIBLE) focusCurrentCategory();
        // A direct open (favourites) or a recreated category loads now; "@history" is local.
        if (!recreated && (!categoryId.isEmpty() || !getIntent().getBooleanExtra("choose_category", false)))
            loadCategory(categoryId, categoryName, categoryList.getVisibility() == View.VISIBLE);
    }

    /** The single-playlist files of VodActivity are not used here. */
    @Override JSONArray readArray(String file) { return new JSONArray(); }

    @Override boolean persistBrowserSnapshot() { return false; }

    @Override boolean vodEnabled() { return !owners.isEmpty(); }

    /** Keys carry the owning playlist, so equal ids from two playlists stay apart. */
    @Override String itemKey(JSONObject item) {
        if (item == null) return "";
        String owner = item.optString("_playlist_id");
        return owner.isEmpty() ? super.itemKey(item) : LivePlaylists.categoryKey(owner, super.itemKey(item));
    }

    @Override void loadCategory(String id, String name, boolean preview) {
        if (destroyed) return;
        changedPanelDuringLoad = false;
        rowsLoader.load(id, name, preview);
        updateMobileArrows();
    }

    @Override void filter(String query) {
        if (!rowsLoader.filter(query)) super.filter(query);
    }

    /** Shows rows, a lazily read list, at position; term is the search they match. */
    void showRows(List<JSONObject> rows, String term, int position) {
        updateCategoryHighlight(); currentSearch = term; mobilePosterIndex = -1; selectionGeneration++;
        ui.removeCallbacks(infoRequest);
        if (pendingInfo != null) pendingInfo.cancel(true);
        shown.clear(); shown.view = rows;
        adapter.notifyDataSetChanged();
        int index = rows.isEmpty() ? 0 : Math.max(0, Math.min(position, rows.size() - 1));
        grid.setSelection(index);
        removeHistory.setVisibility(View.GONE);
        if (rows.isEmpty()) {
            title.setText(!itemsLoaded ? "Unable to load this category. Select it again to retry."
                    : term.isEmpty() ? "No titles found" : "No titles match \u201c" + term + "\u201d");
            details.setText(""); synopsis.setText(""); credits.setText(""); counter.setText("0 titles");
            images.load("", backdrop);
        } else select(index);
        updateMobileArrows();
    }

    /** Sources a category reads: its owner for a playlist or group key, otherwise every source. */
    List<LivePlaylists.Source> selectedSources(String id) {
        if (id.isEmpty() || id.startsWith("@")) return new ArrayList<>(owners.values());
        LivePlaylists.Source owner = owners.get(TvVisibility.groupPlaylist(id));
        return owner == null ? new ArrayList<>() : Collections.singletonList(owner);
    }

    /** Refreshes the source's whole index from the provider. */
    void fetchAll(LivePlaylists.Source s) throws Exception {
        if (s.secret(getApplicationContext()).isEmpty()) throw new IOException("Missing credentials");
        TvVodWarm.fetch(getApplicationContext(), s, section, UpdatePolicy.vodVersion(this, s), false);
    }

    /**
     * Rows of one category (or all rows for a whole-source key) straight from the provider; whole
     * lists are also kept as the legacy items cache.
     */
    JSONArray sourceItems(LivePlaylists.Source s, String id) throws Exception {
        if (Portal.other(s)) throw new IOException("Update this playlist to list its titles");
        if (s.secret(getApplicationContext()).isEmpty()) throw new IOException("Missing credentials");
        String group = MobileCatalogue.group(id);
        JSONArray items = download(s.api(TvVodWarm.itemsAction(section))
                + (group.isEmpty() ? "" : "&category_id=" + Uri.encode(group)));
        if (group.isEmpty()) try { LivePlaylists.write(this, cacheFile(s, "items", ""), items); } catch (IOException ignored) { }
        return items;
    }

    String cacheFile(LivePlaylists.Source s, String kind, String id) {
        return TvGroupCatalog.vodCacheFile(s, section, kind, id);
    }

    JSONArray readItemCache(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) { return LivePlaylists.filteredArray(in, FIELDS); }
    }

    /** Opens the title's details with the history scope of its own playlist. */
    void open(JSONObject item) {
        LivePlaylists.Source owner = owners.get(item.optString("_playlist_id"));
        startActivity(new Intent(this, MainActivity.class).putExtra("open_item", item.toString())
                .putExtra("item_section", section)
                .putExtra("history_scope", owner == null ? historyScope() : owner.scope));
    }

    @Override void favorite(JSONObject item) {
        String owner = item.optString("_playlist_id");
        if (owner.isEmpty()) { super.favorite(item); return; }
        String id = item.optString("series".equals(section) ? "series_id" : "stream_id");
        String key = section + ":" + LivePlaylists.categoryKey(owner, id), name = item.optString("name", item.optString("title", "Title"));
        boolean present = FavoriteItems.contains(this, key);
        new BrandTypography.DialogBuilder(this).setTitle(name)
                .setItems(new String[]{present ? "Remove from Favorites" : "Add to Favorites"}, (d, w) -> {
                    FavoriteItems.set(this, key, name, !present);
                    Toast.makeText(this, present ? "Removed from Favorites" : "Added to Favorites", Toast.LENGTH_SHORT).show();
                    if (!present || !WatchHistory.FAVORITES.equals(categoryId)) return;
                    // A title removed while Favorites shows leaves the list at once.
                    loadCategory(categoryId, categoryName, false);
                }).setNegativeButton("Cancel", null).show();
    }

    private void readGroups() {
        for (LivePlaylists.Source s : owners.values())
            groups.put(s.id, TvGroupCatalog.names(LivePlaylists.read(this, TvGroupCatalog.categoryFile(s, section))));
    }

    /** Refreshes each source's group list in the background and rebuilds the list on a change. */
    private void refreshGroups() {
        for (LivePlaylists.Source s : owners.values()) {
            String owner = s.id;
            sourceWorker.execute(() -> TvGroupCatalog.load(getApplicationContext(), owner, section, (names, message) -> {
                if (names.isEmpty()) return;
                LinkedHashMap<String, String> copy = new LinkedHashMap<>(names);
                ui.post(() -> {
                    if (destroyed || copy.equals(groups.get(owner))) return;
                    groups.put(owner, copy);
                    buildCategories();
                });
            }));
        }
    }

    /**
     * History, Favorites and All first, then for each playlist its "All" row (when several
     * playlists show) and its groups that are not hidden.
     */
    void buildCategories() {
        View focus = categoryButtons.findFocus();
        Object focused = focus == null ? null : focus.getTag();
        groupRevision = TvVisibility.groupRevision(this, section);
        categoryButtons.removeAllViews(); keys.clear();
        boolean series = "series".equals(section);
        add("History", WatchHistory.HISTORY);
        add("Favorites", WatchHistory.FAVORITES);
        add("All " + (series ? "shows" : "movies"), "");
        boolean several = owners.size() > 1;
        for (LivePlaylists.Source s : owners.values()) {
            LinkedHashMap<String, String> names = groups.get(s.id);
            if (names == null) names = new LinkedHashMap<>();
            Set<String> hidden = TvVisibility.hiddenGroups(this, s.id, section);
            if (several) hideable(add(s.name + " \u00b7 All", LivePlaylists.playlistCategory(s.id)), s, null, s.name, names);
            for (Map.Entry<String, String> group : names.entrySet()) {
                if (hidden.contains(group.getKey())) continue;
                String label = several ? s.name + " \u00b7 " + group.getValue() : group.getValue();
                hideable(add(label, LivePlaylists.categoryKey(s.id, group.getKey())), s, group.getKey(), group.getValue(), names);
            }
        }
        updateCategoryHighlight();
        View restored = focused == null ? null : categoryButtons.findViewWithTag(focused);
        if (restored != null) restored.requestFocus();
        // The shown category was hidden: fall back to all titles.
        if (!categoryId.isEmpty() && !categoryId.startsWith("@") && hidden(categoryId))
            loadCategory("", "All " + (series ? "shows" : "movies"), categoryList.getVisibility() == View.VISIBLE);
    }

    /** Whether a category key belongs to no enabled playlist or names a hidden group. */
    private boolean hidden(String key) {
        String owner = TvVisibility.groupPlaylist(key);
        if (!owners.containsKey(owner)) return true;
        return !key.endsWith("/*") && TvVisibility.hiddenGroups(this, owner, section).contains(TvVisibility.rawGroup(key));
    }

    private Button add(String name, String id) {
        categoryButton(categoryButtons, name, id);
        keys.add(id);
        return (Button) categoryButtons.getChildAt(categoryButtons.getChildCount() - 1);
    }

    private void hideable(Button button, LivePlaylists.Source s, String group, String name, LinkedHashMap<String, String> names) {
        button.setOnLongClickListener(v -> {
            TvActionPanel.groups(this, s.id, section, group, name, names, this::buildCategories);
            return true;
        });
    }

    @Override protected void onResume() {
        super.onResume();
        if (groupRevision >= 0 && groupRevision != TvVisibility.groupRevision(this, section)) buildCategories();
        TvVodWarm.resume(this);
    }

    @Override protected void onPause() { TvVodWarm.pause(); super.onPause(); }

    @Override protected void onDestroy() {
        rowsLoader.stopPosters();
        sourceWorker.shutdownNow();
        super.onDestroy();
    }
}
