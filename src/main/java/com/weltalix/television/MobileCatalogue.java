/*
 * Loads the rows of one catalogue category for a MultiVodActivity, reading each selected source's
 * local VOD index and falling back to a remote fetch, and runs a text search over the loaded rows.
 * load cancels earlier search, poster and category work, bumps the activity's categoryGeneration
 * and submits a job to categoryWorker that may fan out per-source jobs to sourceWorker. Results
 * return through post, which rechecks that generation before and on the UI thread. filter searches
 * the list held in current, and its result is dropped unless filterGeneration and current are
 * unchanged. After each display, schedulePosters queues an artwork warm-up for the neighbouring
 * categories.
 */
package com.weltalix.television;

import android.content.Context;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mobile category loading and search. */
final class MobileCatalogue {
    private final MultiVodActivity screen;
    /**
     * Rows of the last posted category; null after showing history, which makes filter refuse to
     * run.
     */
    private List<JSONObject> current;
    private Future<?> query;
    /**
     * Incremented by cancelFilter so a search that already finished scanning cannot post stale
     * matches.
     */
    private int filterGeneration;
    private String searchTerm = "";
    private String waitingFor;
    private final Runnable loading;
    private final Runnable neighbours = this::prepareNeighbours;

    MobileCatalogue(MultiVodActivity activity) {
        screen = activity;
        // Posted with a 175 ms delay and removed by post, so the loading text only appears when a
        // load is slow and the category is still not ready.
        loading = () -> {
            if (!screen.destroyed && !screen.categoryReady)
                screen.counter.setText("Loading " + waitingFor + "\u2026");
        };
    }

    static String group(String id) {
        return !id.isEmpty() && !id.endsWith("/*") ? TvVisibility.rawGroup(id) : "";
    }

    /**
     * Returns null when no index opens, which callers take as the cue to go remote; a stale index
     * on a non-"other" source still returns its rows but queues a warm-up request.
     */
    private List<JSONObject> local(LivePlaylists.Source s, String id) {
        TvVodIndex index = TvVodIndex.open(TvVodIndex.file(screen, s, screen.section));
        if (index == null) return null;
        if (!Portal.other(s) && !index.fresh(UpdatePolicy.vodVersion(screen, s), System.currentTimeMillis()))
            TvVodWarm.request(screen);
        return index.rows(group(id), s.id);
    }

    /**
     * For a whole-source request on a non-"other" source with a password or cipher, fetchAll
     * refreshes the index and rows are read from it; if no index results, it falls through to
     * sourceItems. On failure, NoRoom goes straight to sourceItems, otherwise the legacy items
     * cache is used if it exists, else the failure is rethrown.
     */
    private List<JSONObject> remote(LivePlaylists.Source s, String id) throws Exception {
        if (group(id).isEmpty() && !Portal.other(s) && (!s.password.isEmpty() ||
                !s.profile.optString("password_cipher").isEmpty())) try {
            screen.fetchAll(s);
            List<JSONObject> rows = local(s, id);
            if (rows != null) return rows;
        } catch (Exception failure) {
            // Rethrowing on interrupt keeps a cancelled load from being turned into a fallback
            // read.
            if (Thread.currentThread().isInterrupted()) throw failure;
            if (failure instanceof TvVodIndex.NoRoom) return owned(screen.sourceItems(s, id), s.id);
            File legacy = new File(screen.getFilesDir(), screen.cacheFile(s, "items", ""));
            if (!legacy.isFile()) throw failure;
            return owned(screen.readItemCache(legacy), s.id);
        }
        return owned(screen.sourceItems(s, id), s.id);
    }

    /**
     * Non-object entries are skipped, and each kept object is tagged in place with its owner id,
     * which post later uses to look up selection offsets.
     */
    private static List<JSONObject> owned(JSONArray items, String owner) throws Exception {
        ArrayList<JSONObject> rows = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) rows.add(item.put("_playlist_id", owner));
        }
        return rows;
    }

    /**
     * Null or empty parts are dropped; a single remaining part is returned as is, otherwise a
     * fixed-size view walks the parts in order. Example with sizes 3 and 5: position 4 skips the
     * first part, since 4 is not below 3, and returns item 1 of the second.
     */
    private static List<JSONObject> combine(List<List<JSONObject>> parts) {
        ArrayList<List<JSONObject>> available = new ArrayList<>();
        int total = 0;
        for (List<JSONObject> part : parts) if (part != null && !part.isEmpty()) {
            total += part.size();
            available.add(part);
        }
        if (available.size() == 1) return available.get(0);
        int size = total;
        return new AbstractList<JSONObject>() {
            @Override public int size() { return size; }
            @Override public JSONObject get(int position) {
                for (List<JSONObject> part : available) {
                    if (position < part.size()) return part.get(position);
                    position -= part.size();
                }
                throw new IndexOutOfBoundsException();
            }
        };
    }

    /**
     * Order matters: earlier search, loading text, posters, category and info work are all
     * cancelled before the new token is taken, so anything still running sees a changed generation
     * and stops.
     */
    void load(String id, String name, boolean preview) {
        if (screen.destroyed) return;
        cancelFilter();
        screen.ui.removeCallbacks(loading);
        stopPosters();
        if (screen.pendingCategory != null) screen.pendingCategory.cancel(true);
        if (screen.pendingInfo != null) screen.pendingInfo.cancel(true);
        screen.ui.removeCallbacks(screen.infoRequest);
        screen.previewRequest = preview;
        screen.requestedCategory = id;
        screen.categoryReady = false;
        screen.enterWhenReady = false;
        final int token = ++screen.categoryGeneration;
        screen.selectionGeneration++;
        // History is published synchronously with no worker and no loading text.
        if ("@history".equals(id)) {
            current = null;
            screen.publishCategory(id, name, screen.historyItems(), preview);
            return;
        }
        waitingFor = name;
        screen.ui.postDelayed(loading, 175);
        // Source list, favourites and restore state are read here on the UI thread and captured,
        // so the worker uses the values of this request.
        final List<LivePlaylists.Source> sources = screen.selectedSources(id);
        final Set<String> favorites = "@favorites".equals(id) ? TvVodFavorites.keys(screen, screen.section) : null;
        final String restoreKey = screen.restoreKey;
        final int restorePosition = screen.restoreIndex;
        screen.pendingCategory = screen.categoryWorker.submit(() -> {
            List<List<JSONObject>> parts = new ArrayList<>();
            Map<Integer, Future<List<JSONObject>>> jobs = new LinkedHashMap<>();
            try {
            for (LivePlaylists.Source s : sources) {
                if (stopped(token)) return;
                // With favourites, every source with wanted keys gets a job that loads its full
                // rows (index, else remote) and picks the favourites; its slot holds null until
                // the job ends.
                if (favorites != null) {
                    Set<String> wanted = TvVodFavorites.forOwner(favorites, s.id);
                    if (wanted.isEmpty()) parts.add(java.util.Collections.emptyList());
                    else {
                        jobs.put(parts.size(), screen.sourceWorker.submit(() -> {
                            List<JSONObject> all = local(s, "");
                            if (all == null) all = remote(s, "");
                            return TvVodFavorites.select(all, wanted, screen.section);
                        }));
                        parts.add(null);
                    }
                    continue;
                }
                List<JSONObject> rows = local(s, id);
                // Jobs are keyed by slot index, so each remote result later fills the slot of its
                // own source and source order is kept.
                if (rows == null) jobs.put(parts.size(), screen.sourceWorker.submit(() -> remote(s, id)));
                parts.add(rows);
            }
            // A first, partial display of the indexed rows is shown only for a normal category
            // where some but not all sources need remote work and no restore is pending; it is
            // posted without offsets, so it finishes the display.
            boolean partial = favorites == null && !jobs.isEmpty() && jobs.size() < parts.size() &&
                    restoreKey.isEmpty();
            if (partial) post(token, id, name, preview, combine(parts), 0, null, 0);
            int failed = 0;
            // Jobs are awaited in insertion order; a job that threw leaves its slot null, which
            // combine drops, and is counted in failed.
            for (Map.Entry<Integer, Future<List<JSONObject>>> job : jobs.entrySet()) {
                if (stopped(token)) return;
                try {
                    parts.set(job.getKey(), job.getValue().get());
                } catch (ExecutionException ignored) {
                    failed++;
                }
            }

            // How far rows of locally indexed sources move once the remote rows before them arrive.
            Map<String, Integer> offsets = partial ? new HashMap<>() : null;
            int preceding = 0;
            // Example: sources A remote with 4 rows, B indexed, C remote with 2 rows, D indexed
            // give offsets B=4 and D=6; a failed remote slot adds nothing.
            if (partial) for (int p = 0; p < parts.size(); p++)
                if (jobs.containsKey(p)) {
                    if (parts.get(p) != null) {
                        preceding += parts.get(p).size();
                    }
                } else offsets.put(sources.get(p).id, preceding);

            List<JSONObject> result = combine(parts);
            int index = 0;
            // The saved position is clamped into range and kept if its key still matches;
            // otherwise the rows are scanned for the key, and if none matches the clamped position
            // stays.
            if (!restoreKey.isEmpty() && !result.isEmpty()) {
                index = Math.min(Math.max(0, restorePosition), result.size() - 1);
                if (!restoreKey.equals(screen.itemKey(result.get(index)))) {
                    for (int p = 0; p < result.size(); p++) {
                        if (stopped(token)) return;
                        if (restoreKey.equals(screen.itemKey(result.get(p)))) {
                            index = p;
                            break;
                        }
                    }
                }
            }
            post(token, id, name, preview, result, failed, offsets, index);
            } catch (InterruptedException interruptedFailure) {
                // Restores the interrupt flag and posts nothing, since an interrupt means the load
                // was cancelled.
                Thread.currentThread().interrupt();
            } catch (RuntimeException failure) {
                // An unexpected failure still ends the load, as an empty list with one failure,
                // unless a newer load took over.
                if (!stopped(token)) post(token, id, name, preview, java.util.Collections.emptyList(), 1, null, 0);
            } finally {
                // Runs on every exit, including a stop, so source jobs of an abandoned load do not
                // keep running.
                for (Future<?> job : jobs.values()) if (!job.isDone()) job.cancel(true);
            }
        });
    }

    private boolean stopped(int token) {
        return screen.destroyed || screen.categoryGeneration != token || Thread.currentThread().isInterrupted();
    }

    private void post(int token, String id, String name, boolean preview, List<JSONObject> rows,
                      int failed, Map<String, Integer> offsets, int position) {
        boolean merge = offsets != null;
        if (stopped(token)) return;
        // Reads up to the first eight rows here on the worker thread, before the list is handed to
        // the UI thread; the values are discarded.
        for (int p = 0; p < Math.min(8, rows.size()); p++) rows.get(p);
        screen.ui.post(() -> {
            if (stopped(token)) return;
            screen.ui.removeCallbacks(loading);
            current = rows;
            // When the remote rows merge in while a search is shown or running, the search is
            // re-run over the new rows instead of showing them all, and the rest is skipped.
            if (merge && (!screen.currentSearch.isEmpty() || query != null)) {
                filter(searchTerm);
                return;
            }
            int keep = position;
            // Keeps the same item selected: its old position plus the offset of its owner source,
            // e.g. index 2 owned by B with offset 4 becomes 6; rows of remote sources have no
            // entry and stay put.
            if (merge && !screen.visible.isEmpty()) {
                int old = Math.min(screen.visible.size() - 1, Math.max(0, screen.historySelection));
                Integer offset = offsets.get(screen.visible.get(old).optString("_playlist_id"));
                keep = old + (offset == null ? 0 : offset);
            }
            // A load counts as failed only when some source failed and no row arrived.
            screen.itemsLoaded = failed == 0 || !rows.isEmpty();
            screen.categoryId = id;
            screen.categoryName = name;
            screen.getIntent().putExtra("category_id", id).putExtra("category_name", name)
                    .putExtra("choose_category", false);
            screen.categoryHeading.setText(name);
            screen.catalogue = new JSONArray();
            screen.showRows(rows, "", Math.min(keep, Math.max(0, rows.size() - 1)));
            // Only a non-merge post finishes the display and restores the categories panel; the
            // merge post follows a partial post that already did so.
            if (!merge) {
                screen.finishCategoryDisplay(preview);
                if (!screen.restoreKey.isEmpty()) {
                    screen.restoreKey = "";
                    if (!screen.navigation.expanded && !screen.changedPanelDuringLoad)
                        screen.showCategories(screen.restoreCategories);
                }
            }
            if (failed > 0) screen.counter.append(" • " + failed + " servers unavailable");
            schedulePosters();
        });
    }

    /**
     * Returns false when there is nothing to search; while the category is loading it returns true
     * without storing the term. An empty term shows all rows at once; otherwise rows are matched
     * on a lowercased name, or title if there is no name, off the UI thread.
     */
    boolean filter(String term) {
        if (current == null || "@history".equals(screen.categoryId)) return false;
        if (!screen.categoryReady) return true;
        cancelFilter();
        searchTerm = term;
        List<JSONObject> rows = current;
        if (term.isEmpty()) {
            screen.showRows(rows, "", 0);
            return true;
        }
        String text = term.toLowerCase(Locale.ROOT);
        final int token = filterGeneration;
        query = screen.categoryWorker.submit(() -> {
            int matchCount = 0;
            // Sized for the worst case where every row matches; the result is a view over the
            // first matchCount indices, so rows are not copied.
            int[] indices = new int[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                if (Thread.currentThread().isInterrupted()) return;
                JSONObject item = rows.get(i);
                String name = item.optString("name", item.optString("title", "")).toLowerCase(Locale.ROOT);
                if (name.contains(text)) indices[matchCount++] = i;
            }
            int count = matchCount;
            List<JSONObject> matches = new AbstractList<JSONObject>() {
                @Override public int size() { return count; }
                @Override public JSONObject get(int position) {
                    if (position < 0 || position >= count) throw new IndexOutOfBoundsException();
                    return rows.get(indices[position]);
                }
            };
            screen.ui.post(() -> {
                // Matches are shown only if no newer search or cancel happened and the category
                // list was not replaced meanwhile.
                if (!screen.destroyed && token == filterGeneration && current == rows) {
                    query = null;
                    screen.showRows(matches, term, 0);
                }
            });
        });
        return true;
    }

    private void cancelFilter() {
        filterGeneration++;
        if (query != null) query.cancel(true);
        query = null;
    }

    void stopPosters() {
        screen.ui.removeCallbacks(neighbours);
        if (screen.images != null) screen.images.cancelPreview();
    }

    /**
     * Each call restarts the 350 ms delay, so quick successive displays trigger a single warm-up.
     */
    void schedulePosters() {
        screen.ui.removeCallbacks(neighbours);
        screen.ui.postDelayed(neighbours, 350);
    }

    /**
     * Skips work when the screen is not ready or not focused, and retries after 1500 ms while
     * TvVodWarm is blocked.
     */
    private void prepareNeighbours() {
        if (screen.destroyed || !screen.categoryReady || !screen.hasWindowFocus()) return;
        if (TvVodWarm.blocked()) {
            screen.ui.postDelayed(neighbours, 1500);
            return;
        }
        int position = screen.keys.indexOf(screen.categoryId);
        if (position < 0) return;
        ArrayList<String> keys = new ArrayList<>();
        // Takes the nearest key after and then before the current category that has a group and is
        // neither history nor favourites, so at most two categories are warmed.
        for (int direction : new int[]{1, -1})
            for (int next = position + direction; next >= 0 && next < screen.keys.size(); next += direction) {
                String key = screen.keys.get(next);
                if (key != null && !group(key).isEmpty() && !"@history".equals(key) && !"@favorites".equals(key)) {
                    keys.add(key);
                    break;
                }
            }
        String section = screen.section;
        Context app = screen.getApplicationContext();
        // Owners, section and application context are captured here so the preview callback does
        // not read screen state.
        Map<String, LivePlaylists.Source> sources = new HashMap<>(screen.owners);
        screen.images.preview(() -> {
            List<String> urls = new ArrayList<>();
            for (String key : keys) {
                LivePlaylists.Source s = sources.get(TvVisibility.groupPlaylist(key));
                if (s == null) continue;
                // Only local indexes are read, never a remote fetch; a category without an index
                // adds no URLs, and at most five artwork URLs come from each.
                TvVodIndex index = TvVodIndex.open(TvVodIndex.file(app, s, section));
                List<JSONObject> rows = index == null ? null : index.rows(group(key), s.id);
                if (rows == null) continue;
                for (int item = 0; item < Math.min(5, rows.size()); item++) urls.add(VodActivity.artwork(rows.get(item)));
            }
            return urls;
        });
    }
}
