package com.weltalix.television;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The channel last played per account: its key, its group and a snapshot of its row, so the next
 * start can tune it before the playlists load. Snapshots carry the login scope they were saved
 * under.
 */
final class LastChannel {
    private LastChannel() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("last_channel", Context.MODE_PRIVATE);
    }

    static String id(Context context, String account) { return prefs(context).getString(account + ":id", ""); }

    static JSONObject snapshot(Context context, String account) {
        try { return new JSONObject(prefs(context).getString(account + ":snapshot", "{}")); }
        catch (Exception broken) { return new JSONObject(); }
    }

    static void save(Context context, String account, JSONObject channel, String category) throws Exception {
        JSONObject snapshot = metadata(channel);
        JSONObject profile = new PlaylistStore(context).get(channel.optString("_playlist_id"));
        if (profile != null) snapshot.put("_playlist_id", profile.optString("id")).put("_login_scope", LivePlaylists.scope(profile));
        prefs(context).edit().putString(account + ":id", LivePlaylists.channelKey(channel))
                .putString(account + ":category", category == null ? "" : category)
                .putString(account + ":snapshot", snapshot.toString()).apply();
    }

    /** A copy of a channel row holding only the fields a channel is shown and tuned with. */
    static JSONObject metadata(JSONObject row) {
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (LivePlaylists.CHANNEL_FIELDS.contains(key)) try { copy.put(key, row.opt(key)); } catch (Exception ignored) {}
        }
        return copy;
    }
}
