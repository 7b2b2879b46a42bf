/*
 * Flattens one series' episode listing into a single playback queue: seasons in numeric order,
 * episodes within a season by episode number, each row a new object carrying the series name and
 * year, cover, image and file extension. Listings keyed by season, or given as plain or nested
 * arrays, are both accepted. Queues are stored per playlist and series through LivePlaylists, and
 * next reads a queue to find the entry after the current one.
 */
package com.weltalix.television;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds and persists one series' complete season/episode order. */
final class EpisodeQueue {
    /**
     * Returns an empty array when info has episodes in neither form. An episode id already seen in
     * an earlier season or row is skipped, so its first occurrence wins.
     */
    static JSONArray build(JSONObject series, JSONObject info) throws JSONException {
        JSONArray result = new JSONArray();
        JSONObject episodes = info.optJSONObject("episodes");
        if (episodes == null) episodes = fromArray(info.optJSONArray("episodes"));
        if (episodes == null) return result;

        List<String> seasons = new ArrayList<>();
        Iterator<String> keys = episodes.keys();
        while (keys.hasNext()) seasons.add(keys.next());
        // Season keys sort by numeric value; keys that do not parse count as 0 and ties fall back
        // to string order, so 2 comes before 10.
        Collections.sort(seasons, (a, b) -> {
            int diff = Integer.compare(number(a, 0), number(b, 0));
            return diff == 0 ? a.compareTo(b) : diff;
        });

        Set<String> seen = new HashSet<>();
        String seriesId = series.optString("series_id");
        String showName = series.optString("_series_name", series.optString("name", "Series"));
        // The title header has one year source for every episode in this queue.
        String showYear = TvTitleHeader.year(null, series);
        for (String season : seasons) {
            JSONArray rows = episodes.optJSONArray(season);
            if (rows == null) continue;
            List<JSONObject> ordered = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject episode = rows.optJSONObject(i);
                if (episode == null) continue;
                String id = TvTitleHeader.value(null, episode, "id", "stream_id");
                // Rows without an id, or repeating one already queued, are left out.
                if (id.isEmpty() || !seen.add(id)) continue;
                // A missing title or episode number uses the row's position in its season,
                // counting from 1.
                String title = episode.optString("title", "Episode " + (i + 1));
                JSONObject copy = new JSONObject()
                    .put("stream_id", id).put("series_id", seriesId).put("_history_episode", true)
                    .put("_series_name", showName).put("season", season)
                    .put("episode_num", episode.optInt("episode_num", i + 1))
                    .put("title", title)
                    .put("name", showName + " • Season " + season + " • " + title)
                    .put("cover", VodActivity.artwork(series))
                    .put("container_extension", episode.optString("container_extension", "mp4"));
                // Copy the selected series' year to every row.
                if (!showYear.isEmpty()) copy.put("year", showYear);
                // Replaces the extension set above with the one TvVodMedia.extension picks from
                // the episode and its info object.
                copy.put("container_extension", TvVodMedia.extension(episode, episode.optJSONObject("info")));
                String episodeImage = TvTitleHeader.url(TvTitleHeader.value(episode.optJSONObject("info"), episode,
                        "movie_image", "cover_big", "cover", "image", "still_path", "stream_icon"));
                // Images longer than 4096 characters are left out of the row.
                if (!episodeImage.isEmpty() && episodeImage.length() <= 4 * 1024)
                    copy.put("movie_image", episodeImage);
                ordered.add(copy);
            }
            // The sort is stable, so equal episode numbers keep their source order.
            Collections.sort(ordered, (a, b) -> Integer.compare(a.optInt("episode_num"), b.optInt("episode_num")));
            for (JSONObject episode : ordered) result.put(episode);
        }
        return result;
    }

    /**
     * Converts an array listing into season-keyed form: a nested array at index i holds season i +
     * 1, and a plain object goes to season 1, unless an episode names its own season.
     */
    private static JSONObject fromArray(JSONArray rows) throws JSONException {
        if (rows == null) return null;
        JSONObject grouped = new JSONObject();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray nested = rows.optJSONArray(i);
            if (nested == null) append(grouped, rows.optJSONObject(i), "1");
            else for (int j = 0; j < nested.length(); j++) append(grouped, nested.optJSONObject(j), String.valueOf(i + 1));
        }
        return grouped;
    }

    private static void append(JSONObject grouped, JSONObject episode, String fallbackSeason) throws JSONException {
        if (episode == null) return;
        // Season, else season_number, then the caller's season
        // (nested array index + 1, or 1 for top-level episodes).
        String season = TvTitleHeader.value(null, episode, "season", "season_number");
        if (season.isEmpty()) season = fallbackSeason;
        JSONArray list = grouped.optJSONArray(season);
        if (list == null) { list = new JSONArray(); grouped.put(season, list); }
        list.put(episode);
    }

    /**
     * Returns fallback for any value Integer.parseInt rejects, including null.
     */
    static int number(String raw, int fallback) {
        try { return Integer.parseInt(raw); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Names the queue file from a digest of the playlist and series ids, so each pair gets its own
     * file.
     */
    static String file(String playlistId, String seriesId) {
        return "episode_queue_" + LivePlaylists.digest(playlistId + "|" + seriesId) + ".json";
    }

    static void save(Context context, String playlistId, String seriesId, JSONArray queue) throws IOException {
        LivePlaylists.write(context, file(playlistId, seriesId), queue);
    }

    static JSONArray load(Context context, String playlistId, String seriesId) {
        return LivePlaylists.read(context, file(playlistId, seriesId));
    }

    /**
     * Returns the entry after the first one whose stream_id matches, or null when the id is absent
     * or belongs to the last entry.
     */
    static JSONObject next(JSONArray queue, String currentStreamId) {
        for (int i = 0; i < queue.length() - 1; i++) {
            JSONObject episode = queue.optJSONObject(i);
            if (episode != null && currentStreamId.equals(episode.optString("stream_id")))
                return queue.optJSONObject(i + 1);
        }
        return null;
    }
}
