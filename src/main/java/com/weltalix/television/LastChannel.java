package com.weltalix.television;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The channel last played per account: its key, its group and a snapshot of its row, so the next
 * start can tune it before the playlists load. Snapshots carry the login scope they were saved
 * under, so one saved before a server or username change is not replayed.
 */
final class LastChannel {
    private LastChannel() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("last_channel", Context.MODE_PRIVATE);
    }

    /** The saved channel key (see LivePlaylists.channelKey), or "". */
    static String id(Context context, String account) {
        return prefs(context).getString(account + ":id", "");
    }

    /** The saved channel row, or an empty object. */
    static JSONObject snapshot(Context context, String account) {
        try { return new JSONObject(prefs(context).getString(account + ":snapshot", "{}")); }
        catch (Exception broken) { return new JSONObject(); }
    }

    /**
     * Saves the channel as the account's last one. When the row carries no name (the player only
     * knows the stream and playlist), the earlier snapshot of the same channel is kept, or the row
     * is looked up in the playlist's saved channels off the calling thread.
     */
    static void save(Context context, String account, JSONObject channel, String category) throws Exception {
        if (account == null || channel == null) return;
        Context app = context.getApplicationContext();
        String key = LivePlaylists.channelKey(channel);
        JSONObject row = metadata(channel), old = snapshot(app, account);
        if (row.optString("name").isEmpty() && key.equals(LivePlaylists.channelKey(old))) row = old;
        SharedPreferences.Editor editor = prefs(app).edit().putString(account + ":id", key)
                .putString(account + ":category", category == null ? "" : category);
        String playlist = channel.optString("_playlist_id");
        if (!row.optString("name").isEmpty() || playlist.isEmpty()) {
            editor.putString(account + ":snapshot", sealed(app, row).toString()).apply();
            return;
        }
        editor.remove(account + ":snapshot").apply();
        String stream = channel.optString("stream_id");
        new Thread(() -> {
            JSONObject profile = new PlaylistStore(app).get(playlist);
            if (profile == null) return;
            JSONObject found = LivePlaylists.startupRow(app, new LivePlaylists.Source(profile, ""), stream);
            if (found == null || !stream.equals(found.optString("stream_id"))) return;
            synchronized (LastChannel.class) {
                if (key.equals(id(app, account))) prefs(app).edit()
                        .putString(account + ":snapshot", sealed(app, found).toString()).apply();
            }
        }, "last-channel").start();
    }

    /** Marks the row with its playlist's login scope. */
    private static JSONObject sealed(Context context, JSONObject row) {
        JSONObject profile = new PlaylistStore(context).get(row.optString("_playlist_id"));
        try {
            if (profile != null) row.put("_login_scope", LivePlaylists.scope(profile));
            else row.remove("_login_scope");
        } catch (Exception ignored) {}
        return row;
    }

    /**
     * A copy of a channel row holding only the fields a channel is shown and tuned with, and the
     * playlist it belongs to.
     */
    static JSONObject metadata(JSONObject row) {
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (LivePlaylists.CHANNEL_FIELDS.contains(key) || "_playlist_id".equals(key) || "_playlist_name".equals(key)) {
                try { copy.put(key, row.opt(key)); } catch (Exception ignored) {}
            }
        }
        return copy;
    }
}
