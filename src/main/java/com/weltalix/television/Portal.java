/*
 * Shared helpers for playlist sources. "Other" sources (M3U playlists and Stalker portals) are
 * imported whole by PlaylistImport: their stream commands go into a per-scope Links database
 * (file), and playback turns one back into an address through media. Xtream-style servers are
 * read through their player API. The rest are small tools every reader shares: a size-capped HTTP
 * GET (open/fetch/limited), interruption checks, address normalising and resolving, MAC and id
 * helpers, sign-in checks and the per-playlist entry counts shown in settings.
 */
package com.weltalix.television;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Portal {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Portal() {}

    /** A failure whose message is written for the user and shown as it stands. */
    static final class Problem extends IOException {
        Problem(String message) { super(message); }
    }

    /**
     * SQLite table of stream links for one imported playlist, keyed "kind:id" (live, vod, series,
     * show) with the parent show id for episodes. Link objects are sealed with AES-GCM under the
     * credentials' "key", so stream addresses that carry logins are not stored in clear. Writers
     * fill it inside one transaction that finish commits; closing unfinished rolls back.
     */
    static final class Links implements Closeable {
        final SQLiteDatabase db;
        final byte[] key;
        final boolean write;
        private boolean open;

        Links(File file, JSONObject credentials, boolean write) throws IOException {
            this.write = write;
            String secret = credentials == null ? "" : credentials.optString("key");
            byte[] k = null;
            try { if (!secret.isEmpty()) k = Base64.decode(secret, Base64.NO_WRAP); } catch (IllegalArgumentException ignored) {}
            key = k != null && (k.length == 16 || k.length == 32) ? k : null;
            if (write) {
                file.delete();
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS links(key TEXT PRIMARY KEY, parent TEXT NOT NULL, data BLOB NOT NULL)");
                db.execSQL("CREATE INDEX IF NOT EXISTS links_parent ON links(parent)");
                db.beginTransactionNonExclusive();
                open = true;
            } else {
                if (!file.isFile()) throw new Problem("Update this playlist to load its links.");
                db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            }
        }

        /** Stores or replaces one link; parent is "" for channels and movies. */
        void put(String key, String parent, JSONObject link) throws Exception {
            ContentValues row = new ContentValues();
            row.put("key", key);
            row.put("parent", parent == null ? "" : parent);
            row.put("data", seal(link.toString().getBytes(StandardCharsets.UTF_8)));
            db.insertWithOnConflict("links", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }

        /** The stored link for key, or null. */
        JSONObject get(String key) throws Exception {
            try (Cursor c = db.query("links", new String[]{"data"}, "key=?", new String[]{key}, null, null, null)) {
                if (!c.moveToFirst()) return null;
                return new JSONObject(new String(unseal(c.getBlob(0)), StandardCharsets.UTF_8));
            }
        }

        /** The links stored under a parent show, in the order they were put. */
        JSONArray children(String parent) throws Exception {
            JSONArray rows = new JSONArray();
            try (Cursor c = db.query("links", new String[]{"data"}, "parent=?", new String[]{parent}, null, null, "rowid")) {
                while (c.moveToNext()) rows.put(new JSONObject(new String(unseal(c.getBlob(0)), StandardCharsets.UTF_8)));
            }
            return rows;
        }

        /** Commits everything put so far. */
        void finish() {
            if (!open) return;
            db.setTransactionSuccessful();
            db.endTransaction();
            open = false;
        }

        @Override public void close() {
            if (open) { open = false; try { db.endTransaction(); } catch (Exception ignored) {} }
            db.close();
        }

        private byte[] seal(byte[] plain) throws Exception {
            if (key == null) return plain;
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(plain), out = new byte[12 + body.length];
            System.arraycopy(iv, 0, out, 0, 12);
            System.arraycopy(body, 0, out, 12, body.length);
            return out;
        }

        private byte[] unseal(byte[] data) throws Exception {
            if (key == null) return data;
            if (data.length < 28) throw new Problem("Saved playlist links are damaged. Update the playlist.");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            try { return cipher.doFinal(data, 12, data.length - 12); }
            catch (Exception e) { throw new Problem("Saved playlist links are damaged. Update the playlist."); }
        }
    }

    // ----- kinds -----

    /** "m3u", "stalker" or "xtream" (the default, also for null or older profiles). */
    static String type(JSONObject profile) {
        String kind = profile == null ? "" : profile.optString("portal_type").trim().toLowerCase(Locale.ROOT);
        return kind.equals("m3u") || kind.equals("stalker") ? kind : "xtream";
    }

    /** True for imported sources (M3U or Stalker), false for Xtream-style servers and null. */
    static boolean other(JSONObject profile) {
        return profile != null && !"xtream".equals(type(profile));
    }

    static boolean other(LivePlaylists.Source source) {
        return source != null && other(source.profile);
    }

    static String label(String kind) {
        return "m3u".equals(kind) ? "M3U playlist" : "stalker".equals(kind) ? "Stalker portal" : "Xtream Codes";
    }

    // ----- small helpers -----

    /** Throws InterruptedIOException once the current thread has been interrupted. */
    static void check() throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
    }

    /** Stable short id: the first 16 hex characters of the text's SHA-256. */
    static String id(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(16);
            for (int i = 0; i < 8; i++) out.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xff));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** New random 256-bit key, Base64 without line breaks, for sealing a playlist's links. */
    static String key() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** First value among keys that is present and not blank or null, trimmed; "" otherwise. */
    static String value(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            Object v = object.opt(key);
            if (v == null || v == JSONObject.NULL) continue;
            String s = String.valueOf(v).trim();
            if (!s.isEmpty() && !s.equals("null")) return s;
        }
        return "";
    }

    /** Upper-case colon-separated MAC, e.g. "00-1a-79-aa-bb-cc" gives "00:1A:79:AA:BB:CC". */
    static String mac(String raw) throws Problem {
        String hex = raw == null ? "" : raw.replaceAll("[\\s:.\\-]", "").toUpperCase(Locale.ROOT);
        if (!hex.matches("[0-9A-F]{12}")) throw new Problem("Enter the MAC address as six pairs, like 00:1A:79:12:34:56.");
        StringBuilder out = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) out.append(i == 0 ? "" : ":").append(hex, i, i + 2);
        return out.toString();
    }

    /**
     * Trims the address and adds http:// when no scheme is given; only http and https with a host
     * are accepted. A server address (server true) also loses its query, fragment and trailing
     * slashes, so "host:8080/" gives "http://host:8080".
     */
    static String normal(String address, boolean server) throws Problem {
        String value = address == null ? "" : address.trim();
        if (value.isEmpty()) throw new Problem("Enter the server address.");
        if (!value.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) value = "http://" + value;
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null || uri.getHost().isEmpty()
                || value.contains(" "))
            throw new Problem("Enter a valid http or https address.");
        value = scheme + value.substring(value.indexOf("://"));
        if (server) {
            value = value.replaceFirst("[?#].*$", "");
            while (value.endsWith("/") && value.indexOf('/', value.indexOf("://") + 3) >= 0) value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Resolves ref against base: absolute references (any scheme) are kept, relative ones are
     * joined to an http(s) base; blank or unresolvable references give "".
     */
    static String resolve(String base, String ref) {
        String value = ref == null ? "" : ref.trim();
        if (value.isEmpty()) return "";
        if (value.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) return value;
        try {
            if (base == null || !base.matches("(?i)^https?://.*")) return "";
            return new URL(new URL(base), value).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Xtream user_info passes when auth is 1/true and the status, if given, is Active. */
    static boolean authenticated(JSONObject user) {
        if (user == null) return false;
        String auth = value(user, "auth");
        if (!auth.equals("1") && !auth.equalsIgnoreCase("true")) return false;
        String status = value(user, "status");
        return status.isEmpty() || status.equalsIgnoreCase("active");
    }

    // ----- network -----

    /**
     * GET with the given headers, following up to five redirects (also between http and https).
     * The body is capped at maxBytes and closing it disconnects. Refusals and missing pages throw
     * Problem with a readable message.
     */
    static InputStream open(String url, Map<String, String> headers, long maxBytes) throws IOException {
        check();
        String address = url;
        for (int hop = 0; hop < 6; hop++) {
            URL target = new URL(address);
            String scheme = target.getProtocol().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) throw new Problem("Only http and https addresses are supported.");
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("User-Agent", "WeltaLixTV");
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) connection.setRequestProperty(h.getKey(), h.getValue());
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                connection.disconnect();
                check();
                throw e;
            }
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                address = new URL(target, connection.getHeaderField("Location")).toString();
                connection.disconnect();
                continue;
            }
            if (code < 200 || code >= 300) {
                connection.disconnect();
                if (code == 401 || code == 403) throw new Problem("The server refused access. Check your login and subscription.");
                if (code == 404) throw new Problem("Nothing was found at this address. Check the address.");
                throw new IOException("HTTP " + code);
            }
            long declared = connection.getContentLengthLong();
            if (declared > maxBytes) { connection.disconnect(); throw new Problem("The server response is too large."); }
            InputStream body;
            try { body = connection.getInputStream(); }
            catch (IOException e) { connection.disconnect(); throw e; }
            return new FilterInputStream(limited(body, maxBytes)) {
                @Override public void close() throws IOException {
                    try { super.close(); } finally { connection.disconnect(); }
                }
            };
        }
        throw new IOException("Too many redirects");
    }

    /** Whole response body as UTF-8 text, capped at maxBytes. */
    static String fetch(String url, Map<String, String> headers, long maxBytes) throws IOException {
        try (InputStream in = open(url, headers, maxBytes)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
        }
    }

    /** Passes reads through until more than maxBytes were read, then throws Problem; honours interrupts. */
    static InputStream limited(InputStream in, long maxBytes) {
        return new FilterInputStream(in) {
            long count;
            private int counted(long n) throws IOException {
                check();
                if (n > 0 && (count += n) > maxBytes) throw new Problem("The playlist or server response is too large.");
                return (int) n;
            }
            @Override public int read() throws IOException {
                int b = super.read();
                if (b >= 0) counted(1); else check();
                return b;
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) counted(n); else check();
                return n;
            }
            @Override public long skip(long n) throws IOException { return counted(super.skip(n)); }
            @Override public boolean markSupported() { return false; }
        };
    }

    // ----- stored playlists -----

    /** The saved playlist with this id as a Source whose password is loaded on demand. */
    static LivePlaylists.Source source(Context context, String playlistId) throws Problem {
        JSONObject profile = playlistId == null ? null : new PlaylistStore(context).get(playlistId);
        if (profile == null) throw new Problem("Playlist is no longer available.");
        return new LivePlaylists.Source(profile, "");
    }

    /** The Links database of an imported source, named from its scope digest. */
    static File file(Context context, LivePlaylists.Source source) {
        return new File(context.getFilesDir(), "links_" + LivePlaylists.digest(source.scope) + ".db");
    }

    /**
     * Playable address for an imported item: section is live, vod or series and id the stream
     * (episode) id. M3U links are the stored address; Stalker links go through create_link.
     */
    static String media(Context context, LivePlaylists.Source source, String section, String id) throws Exception {
        JSONObject credentials = credentials(context, source), link;
        try (Links links = new Links(file(context, source), credentials, false)) {
            link = links.get(section + ":" + id);
        }
        // An episode that the portal listed on request is named by its show, season and number.
        if (link == null && "stalker".equals(type(source.profile))) link = StalkerClient.episodeLink(id);
        if (link == null) throw new Problem("This item is no longer in the playlist. Update the playlist.");
        if ("stalker".equals(type(source.profile))) return StalkerClient.play(credentials, link, section);
        String address = link.optString("cmd");
        if (address.isEmpty()) throw new Problem("This playlist did not supply a link.");
        return address;
    }

    /**
     * Episodes of an imported show as id, season, episode_num, title and container_extension
     * rows, without their addresses: the links stored under the show, or, for a Stalker show
     * whose episodes were not stored, the portal's own listing.
     */
    static JSONArray episodes(Context context, LivePlaylists.Source source, String show) throws Exception {
        JSONObject credentials = credentials(context, source);
        JSONArray rows;
        try (Links links = new Links(file(context, source), credentials, false)) {
            rows = links.children(show);
        }
        if (rows.length() == 0 && "stalker".equals(type(source.profile))) return StalkerClient.episodes(credentials, show);
        for (int i = 0; i < rows.length(); i++) rows.getJSONObject(i).remove("cmd");
        return rows;
    }

    /** The saved login of an imported source: its address, key and portal identity. */
    private static JSONObject credentials(Context context, LivePlaylists.Source source) throws Exception {
        String secret = source.secret(context);
        if (secret.isEmpty()) throw new Problem("The playlist login is unavailable. Open the playlist and sign in again.");
        return new JSONObject(secret);
    }

    /** Saved groups of an imported source; they are refreshed only when the playlist updates. */
    static JSONArray groups(Context context, LivePlaylists.Source source, String section) throws IOException {
        check();
        return LivePlaylists.read(context, TvGroupCatalog.categoryFile(source, section));
    }

    /** For an M3U profile read from a chosen file, the content:// address; otherwise null. */
    static Uri localFile(JSONObject profile, String secret) {
        if (profile == null || !"m3u".equals(type(profile)) || secret == null || secret.isEmpty()) return null;
        try {
            String url = new JSONObject(secret).optString("url");
            return url.startsWith("content://") ? Uri.parse(url) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Gives up lasting read access to uri unless a saved M3U playlist still reads that file. */
    static void releaseUnused(PlaylistStore store, Uri uri) {
        if (uri == null) return;
        try {
            JSONArray all = store.all();
            for (int i = 0; i < all.length(); i++) {
                JSONObject profile = all.optJSONObject(i);
                if (profile != null && "m3u".equals(type(profile)) && uri.equals(localFile(profile, store.password(profile)))) return;
            }
            store.context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }
    }

    // ----- counts -----

    /** e.g. "120 channels · 1 movie · 0 shows". */
    static String totals(int channels, int movies, int shows) {
        return plural(channels, "channel") + " · " + plural(movies, "movie") + " · " + plural(shows, "show");
    }

    private static String plural(int n, String word) { return n + " " + word + (n == 1 ? "" : "s"); }

    /** Records one section's entry count and refreshes the playlist's totals line. */
    static void setCount(Context context, LivePlaylists.Source source, String section, int count) {
        SharedPreferences prefs = UpdatePolicy.prefs(context);
        String prefix = "count:" + source.scope + ":";
        int live = "live".equals(section) ? count : prefs.getInt(prefix + "live", 0);
        int vod = "vod".equals(section) ? count : prefs.getInt(prefix + "vod", 0);
        int series = "series".equals(section) ? count : prefs.getInt(prefix + "series", 0);
        prefs.edit().putInt(prefix + section, count).putString("totals:" + source.scope, totals(live, vod, series)).apply();
    }

    /**
     * Summary for the playlist list: counts of the enabled sections, or "Not loaded yet" before the
     * first successful load.
     */
    static String counts(Context context, JSONObject profile) {
        SharedPreferences prefs = UpdatePolicy.prefs(context);
        String scope = LivePlaylists.scope(profile), prefix = "count:" + scope + ":";
        boolean tv = profile.optBoolean("include_tv", true), vod = profile.optBoolean("include_vod", true);
        StringBuilder out = new StringBuilder();
        if (tv && prefs.contains(prefix + "live")) out.append(plural(prefs.getInt(prefix + "live", 0), "channel"));
        if (vod && prefs.contains(prefix + "vod")) out.append(out.length() > 0 ? " · " : "").append(plural(prefs.getInt(prefix + "vod", 0), "movie"));
        if (vod && prefs.contains(prefix + "series")) out.append(out.length() > 0 ? " · " : "").append(plural(prefs.getInt(prefix + "series", 0), "show"));
        if (out.length() > 0) return out.toString();
        String saved = prefs.getString("totals:" + scope, "");
        return saved.isEmpty() ? "Not loaded yet" : saved;
    }
}
