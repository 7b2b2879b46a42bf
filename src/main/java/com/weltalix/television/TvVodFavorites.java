/*
 * Reads favorite entries saved in the app's private settings and selects catalog rows whose ids
 * match them. keys() pulls the ids for one content kind, forOwner() narrows a set by an owner
 * prefix, and select() walks the rows once, picking each matching row.
 */
package com.weltalix.television;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Reads stored VOD favorites and matches them against catalog rows. */
final class TvVodFavorites {
    private TvVodFavorites() {}

    /** Return the keys stored between the type prefix and the '|' separator. */
    static Set<String> keys(Context context, String kind) {
        String prefix = kind + ":";
        Set<String> keys = new HashSet<>();
        for (String favorite : context.getSharedPreferences("weltalix_settings", Context.MODE_PRIVATE)
                .getStringSet("favorites",
                        Collections.emptySet())) {
            // With kind "movie", an entry "movie:123|…" yields "123"; entries with an empty key,
            // or with no '|', are ignored.
            int separator = favorite.indexOf('|');
            if (favorite.startsWith(prefix) && separator > prefix.length())
                keys.add(favorite.substring(prefix.length(), separator));
        }
        return keys;
    }

    /** Return the decoded ids of keys stored under one owner's prefix. */
    static Set<String> forOwner(Set<String> favorites, String owner) {
        Set<String> keys = new HashSet<>();
        // The prefix is the category key built with an empty second part; whatever follows it is
        // URI-decoded into an id.
        String prefix = LivePlaylists.categoryKey(owner, "");
        for (String favorite : favorites) {
            if (favorite.startsWith(prefix)) keys.add(Uri.decode(favorite.substring(prefix.length())));
        }
        return keys;
    }

    /** Select rows whose id field is among the favorite ids. */
    static List<JSONObject> select(List<JSONObject> rows, Set<String> favorites, String kind) {
        if (favorites.isEmpty()) return Collections.emptyList();
        String field = "series".equals(kind) ? "series_id" : "stream_id";
        // Matched ids are removed from a copy, so each id selects only its first row, and the scan
        // stops once all are found.
        Set<String> pending = new HashSet<>(favorites);
        List<JSONObject> selected = new ArrayList<>();
        // If the thread is interrupted, the rows found so far are returned.
        for (int i = 0; i < rows.size() && !Thread.currentThread().isInterrupted(); i++) {
            JSONObject row = rows.get(i);
            if (row != null && pending.remove(row.optString(field))) selected.add(row);
            if (pending.isEmpty()) break;
        }
        return selected;
    }
}
