/*
 * Keeps per-account lists of watched items as JSON arrays in the "watch_history" preferences,
 * keyed by a digest of the account scope plus the item type, newest first and capped at LIMIT.
 * save builds a trimmed card with position and completion, puts it first and drops older entries
 * with the same stream_id. find and resumePosition read entries back for resuming, remove deletes
 * them, and the label helpers format cards. liveTimes gathers the last-watched times of live
 * channels across enabled playlists.
 */
package com.weltalix.television;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Per-account continue-watching/favourites persistence. */
final class WatchHistory {
    static final String HISTORY = "@history", FAVORITES = "@favorites";
    static final int LIMIT = 300;

    /**
     * Without an active playlist the scope is "server|username" from settings.
     */
    static String currentScope(Context context) {
        PlaylistStore playlists = new PlaylistStore(context);
        JSONObject active = playlists.get(playlists.active());
        return active == null
                ? context.getSharedPreferences("weltalix_settings", 0)
                    .getString("server", "") + "|"
                    + context.getSharedPreferences("weltalix_settings", 0)
                        .getString("username", "")
                : LivePlaylists.scope(active);
    }

    static String key(String scope, String type) {
        // A null scope keys like an empty one.
        return "items:" + LivePlaylists.digest(scope == null ? "" : scope) + ":" + type;
    }

    static JSONArray list(Context context, String scope, String type) {
        try {
            return new JSONArray(context.getSharedPreferences("watch_history", 0)
                    .getString(key(scope, type), "[]"));
        } catch (Exception ignored) { return new JSONArray(); }
    }

    static JSONObject find(Context context, String scope, String type, String id) {
        return latest(list(context, scope, type), id, TvHistoryCards.enabled(type));
    }

    private static JSONObject latest(JSONArray history, String id, boolean allCards) {
        // With allCards several rows may share an id; return the most recently
        // watched one. Otherwise the first match is returned.
        JSONObject newest = null;
        for (int index = 0; index < history.length(); index++) {
            JSONObject item = history.optJSONObject(index);
            if (item == null || !id.equals(item.optString("stream_id"))) continue;
            if (!allCards) return item;
            if (newest == null || item.optLong("watched_at") > newest.optLong("watched_at"))
                newest = item;
        }
        return newest;
    }

    static long resumePosition(JSONObject item) {
        // Completed items restart at 0, and negative positions clamp to 0.
        return item == null || item.optBoolean("completed") ? 0
                : Math.max(0, item.optLong("position_ms"));
    }

    static String episodeLabel(JSONObject item) {
        if (item == null) return "";
        String season = item.optString("season");
        String episode = item.optString("episode_num");
        String value = "";
        // The text "null" counts as absent, as optString can return it for a JSON null.
        if (!season.isEmpty() && !season.equals("null")) value = "Season " + season;
        if (!episode.isEmpty() && !episode.equals("null"))
            value += (value.isEmpty() ? "" : " • ") + "Episode " + episode;
        return value;
    }

    static String resumeLabel(JSONObject item) {
        if (item == null) return "";
        // The title falls back from series name to name, to title, to "Title".
        String title = item.optString("_series_name",
                item.optString("name", item.optString("title", "Title")));
        String episode = episodeLabel(item);
        return title + (episode.isEmpty() ? "" : "\n" + episode);
    }

    static String time(long millis) {
        // e.g. 3,725,000 ms is 3725 s, shown as "1:02:05".
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Remove every entry with this id; for movies also the entries sharing
     * the newest match's listing.
     */
    static synchronized void remove(
            Context context, String scope, String type, String id) {
        JSONArray old = list(context, scope, type), next = new JSONArray();
        // Only for movies are entries whose listing equals the newest match's also removed; null
        // entries are dropped too.
        JSONObject newest = "vod".equals(type) ? latest(old, id, true) : null;
        List<String> removed = newest == null ? null : TvHistoryCards.listing(newest, false);
        for (int index = 0; index < old.length(); index++) {
            JSONObject item = old.optJSONObject(index);
            if (item != null && !id.equals(item.optString("stream_id"))
                    && (removed == null || !removed.equals(TvHistoryCards.listing(item, false)))) next.put(item);
        }
        context.getSharedPreferences("watch_history", 0).edit()
                .putString(key(scope, type), next.toString()).apply();
    }

    static synchronized void save(Context context, String scope, String type, JSONObject source,
                     long positionMillis, long durationMillis, boolean ended) {
        // Without scope, type, source or a stream_id nothing is saved.
        if (scope == null || type == null || source == null
                || source.optString("stream_id").isEmpty()) return;
        try {
            // Copy only the fields needed to reopen and display the card.
            JSONObject card = new JSONObject();
            for (String field : new String[] {"stream_id", "series_id", "name",
                    "title", "stream_icon", "cover", "movie_image",
                    "container_extension", "category_id", "_playlist_id",
                    "_history_episode", "_series_name", "season",
                    "episode_num", "plot", "year"}) {
                if (source.has(field)) card.put(field, source.get(field));
            }
            if (TvHistoryCards.enabled(type)) {
                String year = TvTitleHeader.year(null, source);
                if (!year.isEmpty()) card.put("year", year);
                if ("vod".equals(type) && VodActivity.artwork(card).isEmpty()) {
                    // Fall back to the source's artwork as the card cover.
                    String poster = VodActivity.artwork(source);
                    if (!poster.isEmpty() && poster.length() <= 4096) card.put("cover", poster);
                }
            }
            // && binds before ||: completed when ended, or within the last 10 s but past at least
            // 1 s; duration 60,000 and position 50,000 is completed, and with duration 5,000 any
            // position from 1,000 counts.
            boolean completed = ended || durationMillis > 0
                    && positionMillis >= Math.max(1000, durationMillis - 10000);
            // Live entries always store position 0.
            card.put("position_ms", completed || type.equals("live") ? 0 : Math.max(0, positionMillis))
                    .put("duration_ms", Math.max(0, durationMillis))
                    .put("completed", completed)
                    .put("watched_at", System.currentTimeMillis());
            JSONArray updated = new JSONArray().put(card);
            JSONArray old = list(context, scope, type);
            // Copying stops once LIMIT entries exist, so the oldest fall off, and an older entry
            // with the same stream_id is replaced by the new card.
            for (int index = 0; index < old.length() && updated.length() < LIMIT; index++) {
                JSONObject item = old.optJSONObject(index);
                if (item != null && !item.optString("stream_id").equals(card.optString("stream_id")))
                    updated.put(item);
            }
            context.getSharedPreferences("watch_history", 0).edit().putString(key(scope, type), updated.toString()).apply();
        } catch (JSONException ignored) {
            // Constructing this fixed local object cannot realistically fail.
        }
    }

    static Set<String> favorites(Context context) {
        Set<String> result = new HashSet<>();
        // Only entries shaped "live:<id>|…" count; the id is the text between the prefix and the
        // first '|'.
        for (String item : context.getSharedPreferences("weltalix_settings", 0)
                .getStringSet("favorites", Collections.emptySet()))
            if (item.startsWith("live:") && item.contains("|"))
                result.add(item.substring(5, item.indexOf('|')));
        return result;
    }

    static Map<String, Long> liveTimes(
            Context context,
            Collection<LivePlaylists.Source> enabled, String scope) {
        Map<String, Long> times = new HashMap<>();
        // With no enabled playlists keys are plain stream ids; otherwise each is combined with its
        // playlist id, and a later entry with the same key overwrites an earlier one.
        if (enabled.isEmpty()) add(context, scope, "", times);
        else for (LivePlaylists.Source source : enabled)
            add(context, source.scope, source.id, times);
        return times;
    }

    private static void add(Context context,
                            String scope, String playlist, Map<String, Long> result) {
        JSONArray history = list(context, scope, "live");
        for (int index = 0; index < history.length(); index++) {
            JSONObject item = history.optJSONObject(index);
            if (item == null) continue;
            result.put(playlist.isEmpty() ? item.optString("stream_id")
                    : LivePlaylists.categoryKey(
                            playlist, item.optString("stream_id")),
                    item.optLong("watched_at"));
        }
    }
}
