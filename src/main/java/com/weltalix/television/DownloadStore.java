/*
 * Offline copies of movies and episodes. Entries live as one JSON array in the "downloads"
 * preferences; each has key, scope, type, item, state (queued, downloading, ready or failed),
 * bytes, total, rate_bps, message, server_name, playlist_id and file. worker serialises every
 * store change; transfer runs one HttpURLConnection download at a time into a ".part" file in the
 * downloads directory, which is renamed when complete. A removed entry stops its transfer at the
 * next read and its files are deleted.
 */
package com.weltalix.television;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class DownloadStore {
    /** Store changes and refreshes, in order, off the UI thread. */
    static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "Downloads"));
    /** One transfer at a time, so a one-connection account is used by a single download. */
    private static final ExecutorService transfer = Executors.newSingleThreadExecutor(r -> new Thread(r, "Download transfer"));
    /** Free space kept for the rest of the device; 256 MiB. */
    private static final long RESERVE = 256L * 1024L * 1024L;
    /** Key of the entry being transferred, or null while none is. */
    private static volatile String running;

    private DownloadStore() {}

    private static SharedPreferences prefs(Context app) {
        return app.getApplicationContext().getSharedPreferences("downloads", Context.MODE_PRIVATE);
    }

    /** Every entry, oldest first; an unreadable store reads as empty. */
    static synchronized JSONArray list(Context app) {
        try { return new JSONArray(prefs(app).getString("entries", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    private static synchronized void save(Context app, JSONArray entries) {
        prefs(app).edit().putString("entries", entries.toString()).commit();
    }

    private static int index(JSONArray entries, String key) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && key.equals(entry.optString("key"))) return i;
        }
        return -1;
    }

    private static synchronized JSONObject get(Context app, String key) {
        JSONArray entries = list(app);
        int at = index(entries, key);
        return at < 0 ? null : entries.optJSONObject(at);
    }

    /** Replaces the named fields of an entry that still exists; false once it was removed. */
    private static synchronized boolean update(Context app, String key, Object... pairs) {
        JSONArray entries = list(app);
        int at = index(entries, key);
        if (at < 0) return false;
        try {
            JSONObject entry = entries.getJSONObject(at);
            for (int i = 0; i + 1 < pairs.length; i += 2) entry.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception e) { return false; }
        save(app, entries);
        return true;
    }

    static String key(String scope, String type, String streamId) {
        return LivePlaylists.digest(scope + "|" + type + "|" + streamId).substring(0, 32);
    }

    /**
     * The directory downloads are written to: the app's external files area when mounted,
     * otherwise internal storage. Throws when neither can be created.
     */
    static File directory(Context app) {
        File base = app.getExternalFilesDir("downloads");
        if (base == null) base = new File(app.getFilesDir(), "downloads");
        if (!base.isDirectory() && !base.mkdirs()) throw new IllegalStateException("Download storage unavailable");
        return base;
    }

    /** Final file of an entry, inside directory(). */
    static File file(Context app, JSONObject download) {
        return new File(directory(app), download.optString("file"));
    }

    private static File partial(Context app, JSONObject download) {
        return new File(directory(app), download.optString("file") + ".part");
    }

    /** The ready entry of one title, or null when it is not downloaded or its file is gone. */
    static JSONObject ready(Context app, String scope, String type, String streamId) {
        JSONObject entry = get(app, key(scope, type, streamId));
        if (entry == null || !"ready".equals(entry.optString("state"))) return null;
        try { return file(app, entry).isFile() ? entry : null; } catch (Exception e) { return null; }
    }

    /**
     * Queues one movie or episode and returns the message to show. Throws IllegalArgumentException
     * or IllegalStateException with a readable message when it cannot be added.
     */
    static String add(Context app, String scope, String type, JSONObject item) throws Exception {
        String id = item.optString("stream_id");
        if (id.isEmpty()) throw new IllegalArgumentException("This title cannot be downloaded");
        File directory = directory(app);
        String key = key(scope, type, id);
        synchronized (DownloadStore.class) {
            JSONObject existing = get(app, key);
            if (existing != null) {
                String state = existing.optString("state");
                if ("ready".equals(state) && file(app, existing).isFile()) return "Already downloaded";
                if ("queued".equals(state) || "downloading".equals(state)) return "Already in Downloads";
                update(app, key, "state", "queued", "message", "", "bytes", 0L, "rate_bps", 0L);
                return "Download queued again";
            }
        }
        if (directory.getUsableSpace() < RESERVE) throw new IllegalStateException("Not enough free space for downloads");
        LivePlaylists.Source source = source(app, scope, item);
        JSONObject entry = new JSONObject().put("key", key).put("scope", scope).put("type", type)
                .put("item", new JSONObject(TvVodMedia.payload(item))).put("state", "queued")
                .put("bytes", 0L).put("total", -1L).put("rate_bps", 0L).put("message", "")
                .put("server_name", source == null ? "" : source.name)
                .put("playlist_id", source == null ? item.optString("_playlist_id") : source.id)
                .put("file", key + "." + TvVodMedia.extension(item, null))
                .put("created", System.currentTimeMillis());
        synchronized (DownloadStore.class) {
            JSONArray entries = list(app);
            if (index(entries, key) >= 0) return "Already in Downloads";
            entries.put(entry);
            save(app, entries);
        }
        return running == null ? "Download started" : "Added to Downloads";
    }

    /** The title's own playlist, else the one whose scope matches, else the active playlist. */
    private static LivePlaylists.Source source(Context app, String scope, JSONObject item) {
        String owner = item.optString("_playlist_id");
        for (LivePlaylists.Source s : LivePlaylists.profiles(app)) if (!owner.isEmpty() && owner.equals(s.id)) return s;
        for (LivePlaylists.Source s : LivePlaylists.profiles(app)) if (s.scope.equals(scope)) return s;
        try { return Portal.source(app, new PlaylistStore(app).active()); } catch (Exception e) { return null; }
    }

    /**
     * Marks entries left "downloading" by another process as queued, starts the next queued entry
     * when nothing transfers, and returns the current list.
     */
    static JSONArray refresh(Context app, File directory) {
        if (!directory.isDirectory()) throw new IllegalStateException("Download storage unavailable");
        Context context = app.getApplicationContext();
        String next = null;
        synchronized (DownloadStore.class) {
            JSONArray entries = list(context);
            boolean changed = false;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                String state = entry.optString("state");
                if ("downloading".equals(state) && !entry.optString("key").equals(running)) {
                    try { entry.put("state", "queued").put("rate_bps", 0L); changed = true; } catch (Exception ignored) { }
                    state = "queued";
                }
                if ("queued".equals(state) && next == null && running == null) next = entry.optString("key");
            }
            if (changed) save(context, entries);
            if (next != null) {
                running = next;
                update(context, next, "state", "downloading", "message", "Connecting");
            }
        }
        if (next != null) {
            String key = next;
            transfer.execute(() -> run(context, key));
        }
        return list(context);
    }

    /** Cancels a transfer of the entry, deletes its files and forgets it. */
    static void remove(Context app, String key, File directory) throws IOException {
        JSONObject entry;
        synchronized (DownloadStore.class) {
            JSONArray entries = list(app);
            int at = index(entries, key);
            if (at < 0) return;
            entry = entries.optJSONObject(at);
            entries.remove(at);
            save(app, entries);
        }
        File whole = new File(directory, entry.optString("file")), part = new File(directory, entry.optString("file") + ".part");
        // A running transfer notices the missing entry at its next progress write and stops.
        if (whole.exists() && !whole.delete()) throw new IOException("Unable to delete " + whole);
        if (part.exists() && !part.delete() && !key.equals(running)) throw new IOException("Unable to delete " + part);
    }

    /** Player intent for a ready entry; throws when the entry or its file is missing. */
    static Intent playback(Context context, JSONObject entry) throws Exception {
        JSONObject item = entry.getJSONObject("item");
        File video = file(context, entry);
        if (!"ready".equals(entry.optString("state")) || !video.isFile()) throw new IOException("Download missing");
        return new Intent(context, PlayerActivity.class).putExtra("url", Uri.fromFile(video).toString())
                .putExtra("offline", true).putExtra("history_item", item.toString())
                .putExtra("history_section", entry.optString("type"))
                .putExtra("history_scope", entry.optString("scope"))
                .putExtra("playlist_id", entry.optString("playlist_id"));
    }

    /** Called at app start: interrupted transfers are queued again and resumed. */
    static void recover(Context app) {
        Context context = app.getApplicationContext();
        worker.execute(() -> { try { refresh(context, directory(context)); } catch (Exception ignored) { } });
    }

    /** Stream address of an entry, built like the player's online address. */
    private static String address(Context app, JSONObject entry) throws Exception {
        JSONObject item = entry.getJSONObject("item");
        String type = entry.optString("type"), id = item.optString("stream_id");
        LivePlaylists.Source source = Portal.source(app, entry.optString("playlist_id"));
        if (Portal.other(source)) return Portal.media(app, source, type, id);
        if (source.secret(app).isEmpty()) throw new IOException("The playlist login is unavailable");
        return source.profile.optString("server") + "/" + ("series".equals(type) ? "series" : "movie") + "/"
                + Uri.encode(source.profile.optString("username")) + "/" + Uri.encode(source.password) + "/"
                + Uri.encode(id) + "." + TvVodMedia.extension(item, null);
    }

    /** Transfers one entry, resuming its partial file, then starts the next queued one. */
    private static void run(Context app, String key) {
        try {
            JSONObject entry = get(app, key);
            if (entry == null) return;
            File part = partial(app, entry), whole = file(app, entry);
            String message = null;
            try {
                message = transferTo(app, key, address(app, entry), part);
            } catch (Exception e) {
                message = e.getMessage() == null ? "Download failed" : "Download failed: " + e.getMessage();
            }
            if (get(app, key) == null) { part.delete(); return; }
            if (message == null) {
                if (!part.renameTo(whole)) update(app, key, "state", "failed", "message", "Unable to save the download");
                else update(app, key, "state", "ready", "message", "", "bytes", whole.length(), "total", whole.length(), "rate_bps", 0L);
            } else update(app, key, "state", "failed", "message", message, "rate_bps", 0L);
        } finally {
            running = null;
            worker.execute(() -> { try { refresh(app, directory(app)); } catch (Exception ignored) { } });
        }
    }

    /** Returns null when complete, or a failure message; progress is written about once a second. */
    private static String transferTo(Context app, String key, String address, File part) throws IOException {
        long have = part.isFile() ? part.length() : 0;
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "WeltaLixTeleVision/1.4");
        if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
        try {
            int code = c.getResponseCode();
            if (code == 416 && have > 0) return null;
            if (code != 200 && code != 206) return "Download failed (server answered " + code + ")";
            // A server that ignores Range sends the whole file again, so the partial copy is dropped.
            boolean append = code == 206 && have > 0;
            if (!append) have = 0;
            long length = c.getContentLengthLong(), total = length < 0 ? -1 : length + have;
            if (total > 0 && part.getParentFile().getUsableSpace() < total - have + RESERVE / 4) return "Not enough free space";
            long bytes = have, mark = SystemClock.elapsedRealtime(), marked = bytes;
            update(app, key, "state", "downloading", "message", "Downloading", "total", total, "bytes", bytes);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part, append)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - mark >= 1000) {
                        long rate = (bytes - marked) * 1000 / Math.max(1, now - mark);
                        // A removed entry ends the transfer.
                        if (!update(app, key, "bytes", bytes, "rate_bps", rate)) return "Cancelled";
                        mark = now; marked = bytes;
                    }
                }
            }
            if (total > 0 && bytes < total) return "Download interrupted. Remove it and try again.";
            return null;
        } finally { c.disconnect(); }
    }
}
