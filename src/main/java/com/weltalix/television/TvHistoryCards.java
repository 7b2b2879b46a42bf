/*
 * Collapses VOD and series watch history so each stream, series and title card appears once,
 * keeping the most recently watched row. read loads rows from WatchHistory and hands them to
 * sorted. sorted orders them by watched_at and passes each row through a per-scope instance whose
 * three sets remember what was already kept.
 */
package com.weltalix.television;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Removes repeated streams, shows and titles from watch history lists. */
final class TvHistoryCards {
    private final Set<String> streams = new HashSet<>();
    private final Set<String> shows = new HashSet<>();
    /**
     * List equality is element by element, so rows sharing title, image and year collide even when
     * their ids differ.
     */
    private final Set<List<String>> titles = new HashSet<>();

    private TvHistoryCards() {
    }

    static boolean enabled(String category) {
        return "vod".equals(category) || "series".equals(category);
    }

    static String seriesId(JSONObject item) {
        return TvTitleHeader.clean(item.optString("series_id"));
    }

    /**
     * Returns null when the title is empty or the image is not an http(s) URL; include then keeps
     * the row unless one of its ids repeats.
     */
    static List<String> listing(JSONObject item, boolean series) {
        String title = TvTitleHeader.clean(item.optString(series ? "_series_name" : "name"));
        if (!series && title.isEmpty()) {
            title = TvTitleHeader.clean(item.optString("title"));
        }
        String image = series ? TvTitleHeader.clean(item.optString("cover")) : VodActivity.artwork(item);
        if (title.isEmpty() || !(image.startsWith("https://") || image.startsWith("http://"))) {
            return null;
        }
        return Arrays.asList(title, image, TvTitleHeader.year(null, item));
    }

    static JSONArray read(Context ctx, String profileId, String category) {
        JSONArray rows = WatchHistory.list(ctx, profileId, category);
        // Other categories and single rows have nothing to merge, so the stored order is returned
        // as is.
        if (!enabled(category) || rows.length() < 2) {
            return rows;
        }
        List<JSONObject> values = new ArrayList<>(rows.length());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i);
            if (item != null) {
                values.add(item);
            }
        }
        return sorted(values, category, Collections.emptyMap());
    }

    static JSONArray sorted(List<JSONObject> rows, String category, Map<String, LivePlaylists.Source> owners) {
        // Sorts the caller's list in place, newest first, so the copy kept is the most recent: two
        // rows with one stream_id watched at 200 and 100 keep only the one at 200.
        Collections.sort(rows,
                (left, right) -> Long.compare(right.optLong("watched_at"), left.optLong("watched_at")));
        boolean grouped = enabled(category);
        boolean series = "series".equals(category);
        Map<String, TvHistoryCards> groups = new HashMap<>();
        JSONArray sorted = new JSONArray();
        for (JSONObject item : rows) {
            String scope = "";
            if (grouped) {
                // With owners given, rows from playlists missing from the map are dropped, and
                // each portal type and account pair removes repeats separately.
                if (!owners.isEmpty()) {
                    LivePlaylists.Source source = owners.get(item.optString("_playlist_id"));
                    if (source == null) continue;
                    scope = Portal.type(source.profile) + "|" + source.account();
                }
                TvHistoryCards cards = groups.get(scope);
                if (cards == null) groups.put(scope, cards = new TvHistoryCards());
                if (!cards.include(item, series)) continue;
            }
            sorted.put(item);
        }
        return sorted;
    }

    private boolean include(JSONObject item, boolean series) {
        String stream = TvTitleHeader.clean(item.optString("stream_id"));
        // A key is recorded before the later checks run, so a row rejected on its series id still
        // marks its stream as seen.
        if (!stream.isEmpty() && !streams.add(stream)) return false;
        String show = series ? seriesId(item) : "";
        if (!show.isEmpty() && !shows.add(show)) return false;
        List<String> title = listing(item, series);
        return title == null || titles.add(title);
    }
}
