/*
 * Helpers for VOD items: one normalises a container extension with an mp4 default, and the other
 * turns an item into JSON text kept under roughly 32 KB of characters by falling back to a
 * whitelist of scalar fields.
 */
package com.weltalix.television;

import org.json.JSONException;
import org.json.JSONObject;

final class TvVodMedia {
    private TvVodMedia() {}

    /**
     * Drops one leading dot and returns the value only if it is 1 to 12 ASCII letters or digits
     * and not a placeholder word or "0"; for example, a cleaned ".MKV" gives "MKV".
     */
    static String validExtension(String value) {
        value = TvTitleHeader.clean(value);
        if (value.startsWith(".")) value = value.substring(1);
        return value.equalsIgnoreCase("undefined") || value.equalsIgnoreCase("none") || value.equalsIgnoreCase("null")
                || value.equals("0") ? ""
                : value.matches("[a-zA-Z0-9]{1,12}") ? value : "";
    }

    /**
     * Uses the item's extension first, then info's, and defaults to "mp4".
     */
    static String extension(JSONObject item, JSONObject info) {
        String extension = validExtension(item.optString("container_extension", ""));
        if (extension.isEmpty() && info != null) extension = validExtension(info.optString("container_extension", ""));
        return extension.isEmpty() ? "mp4" : extension;
    }

    /**
     * Returns the full JSON text when it is at most 32,768 characters; otherwise it keeps only the
     * listed scalar fields.
     */
    static String payload(JSONObject item) {
        String value = item.toString();
        if (value.length() <= 32768) return value;
        JSONObject compact = new JSONObject();
        try {
            for (String key : new String[] {"_playlist_id", "stream_id", "series_id", "_history_episode", "season",
                    "episode_num", "container_extension", "category_id", "_series_name", "name", "title", "rating",
                    "rating_5based", "genre", "year", "releaseDate", "duration", "youtube_trailer", "trailer_url",
                    "trailer", "stream_icon", "cover", "movie_image", "cover_big", "poster", "plot", "description",
                    "cast", "director"}) {
                if (item.isNull(key)) continue;
                Object field = item.opt(key);
                if (!(field instanceof String || field instanceof Number || field instanceof Boolean)) continue;
                String text = field.toString();
                // Long plot, description, name or title text is cut to 4,095 characters plus an
                // ellipsis, 4,096 in all; other long fields are dropped.
                if (text.length() > 4096) {
                    if (key.equals("plot") || key.equals("description") || key.equals("name") || key.equals("title"))
                        field = text.substring(0, 4095) + "\u2026";
                    else
                        continue;
                }
                compact.put(key, field);
            }
            String background = TvTitleHeader.landscape(item);
            if (!background.isEmpty() && background.length() <= 4096) compact.put("backdrop_path", background);
        } catch (JSONException impossible) {
            throw new IllegalArgumentException(impossible);
        }
        return compact.toString();
    }
}
