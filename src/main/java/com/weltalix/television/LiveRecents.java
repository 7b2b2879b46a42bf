package com.weltalix.television;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Recently watched channels of every playlist, newest first, read from the live watch history. */
final class LiveRecents {
    private LiveRecents() {}

    static JSONArray list(Context context) {
        List<JSONObject> items = new ArrayList<>();
        for (LivePlaylists.Source source : LivePlaylists.profiles(context)) {
            JSONArray history = WatchHistory.list(context, source.scope, "live");
            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.optJSONObject(i);
                if (item == null) continue;
                try { items.add(item.put("_playlist_id", source.id).put("_playlist_name", source.name)); }
                catch (Exception ignored) {}
            }
        }
        items.sort((left, right) -> Long.compare(right.optLong("watched_at"), left.optLong("watched_at")));
        return new JSONArray(items);
    }

    static void clear(Context context) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("watch_history", 0).edit();
        for (LivePlaylists.Source source : LivePlaylists.profiles(context)) editor.remove(WatchHistory.key(source.scope, "live"));
        editor.apply();
    }
}
