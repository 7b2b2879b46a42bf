/*
 * Builds the combined Live TV catalogue from the saved playlist profiles, each wrapped as a Source
 * whose scope string keys its cache files (live_<digest>_channels.json and _categories.json) and
 * its preference entries. load() queues one loadOne job per source on a single worker thread,
 * preferred source first, then collects the Parts in the caller's order and merges them, tagging
 * every channel and category with its playlist. Per source, loadLocked reuses the cache, imports,
 * or signs in and refetches, and it falls back to the cache on failure. Cache files are streamed
 * back with field whitelists and written through AtomicFile. Startup helpers choose a replay
 * channel without loading whole caches.
 */
package com.weltalix.television;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Fetches, caches, and merges the Live TV catalogue from every
// configured stream-login source. Enabled playlists remain visible
// even when a refresh fails and keep their last saved streams.
final class LivePlaylists {
    /**
     * Key under which LastChannel keeps both the last channel id and its snapshot for the merged
     * catalogue.
     */
    static final String ACCOUNT = "combined-live-v1";
    /**
     * Lowercase nibble-to-character table used by digest.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * Whitelist applied whenever channel arrays are streamed, from the network or from cache; any
     * other key is skipped, so a field not listed here is lost on download and on every cache
     * read.
     */
    static final Set<String> CHANNEL_FIELDS = new HashSet<>(Arrays.asList(
        "stream_id", "name", "stream_icon", "epg_channel_id", "category_id", "category_ids", "category_name"));
    /**
     * Used only for responses whose URL contains get_live_categories.
     */
    static final Set<String> CATEGORY_FIELDS = new HashSet<>(Arrays.asList(
        "category_id", "category_name"));
    /**
     * One monitor object per login scope, created on first use; this class never removes entries,
     * so sources with equal scopes always share a lock.
     */
    private static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    /**
     * One configured playlist. scope joins id, server and username; vodKey is a preference key
     * built from the scope's digest; password starts as the given value, which profiles() passes
     * as "", and secret() fills it.
     */
    static final class Source {
        final JSONObject profile;
        final String id, name, scope, vodKey;
        /**
         * Volatile, so the worker thread sees a password set by secret() on another thread;
         * timezone starts from the profile and may be replaced from prefs or server_info.
         */
        volatile String password; String timezone;
        Source(JSONObject profile, String primary) {
            this.profile = profile; id = profile.optString("id"); name = profile.optString("name", "Playlist"); scope = LivePlaylists.scope(profile);
            vodKey = "tv_vod_version:" + LivePlaylists.digest(scope); password = primary;
            timezone = profile.optString("guide_timezone", "UTC");
        }
        /**
         * Synchronized, so concurrent callers query the store one at a time; it asks the store
         * only while the held password is empty, so a non-empty value is reused.
         */
        synchronized String secret(Context context) {
            if (password.isEmpty()) password = new PlaylistStore(context).password(profile);
            return password;
        }
        /**
         * Empty action gives the bare login URL used for sign-in; username and password are
         * URL-encoded. Returns "" for profiles that Portal.other accepts. It reads the password
         * field directly, so secret() must have run first.
         */
        String api(String action) { return Portal.other(profile) ? ""
            : profile.optString("server") + "/player_api.php?username=" + Uri.encode(profile.optString("username"))
            + "&password=" + Uri.encode(password) + (action.isEmpty() ? "" : "&action=" + action); }
        /**
         * Prefix for live stream URLs, ending in '/' so a stream id can be appended.
         */
        String streamBase() { return Portal.other(profile) ? ""
            : profile.optString("server") + "/live/" + Uri.encode(profile.optString("username")) + "/"
            + Uri.encode(password) + "/"; }
        /**
         * Guide URL for the same login, built like api().
         */
        String xmltv() { return Portal.other(profile) ? ""
            : profile.optString("server") + "/xmltv.php?username=" + Uri.encode(profile.optString("username"))
            + "&password=" + Uri.encode(password); }
        /**
         * server|username, compared in seedLegacy against the account saved in guide_meta.
         */
        String account() { return profile.optString("server") + "|" + profile.optString("username"); }
    }

    /**
     * Merged result: cached counts sources served from saved files, and unavailable counts sources
     * whose refresh failed. browserReady and the prepared fields are not set here.
     */
    static final class Catalogue {
        final JSONArray channels = new JSONArray(), categories = new JSONArray(), playlists = new JSONArray();
        int cached, unavailable; boolean browserReady;
        LinkedHashMap<String,String> preparedCategories; GuideCategoryIndex preparedIndex;
    }

    /**
     * One source's result. failed means the refresh failed; cached means channels came from the
     * saved file.
     */
    static final class Part {
        Source source; JSONArray channels, categories; boolean cached, failed;
        Part(Source source) { this.source = source; }
    }

    /**
     * Called on the worker thread after each source, in load order (preferred first), and skipped
     * once the thread is interrupted.
     */
    interface Progress { void loaded(Part part); }

    // Arrays are parsed from the fetched text unless an implementation streams them.
    interface Fetcher {
        String get(String url) throws Exception;
        /**
         * Parses the whole response text; network() overrides this to stream instead.
         */
        default JSONArray array(String url) throws Exception { return new JSONArray(get(url)); }
    }

    /**
     * Rows tagged with a playlist get "encodedPlaylist/encodedStream", e.g. playlist "a b" with
     * stream 7 gives "a%20b/7"; untagged rows fall back to the bare stream_id.
     */
    static String channelKey(JSONObject stream) {
        String playlist = stream.optString("_playlist_id");
        return playlist.isEmpty() ? stream.optString("stream_id")
            : categoryKey(playlist, stream.optString("stream_id"));
    }
    /**
     * Encoding both parts keeps a '/' inside an id from looking like the separator, so splitting
     * on the first '/' is unambiguous.
     */
    static String categoryKey(String playlist, String category) {
        return Uri.encode(playlist) + "/" + Uri.encode(category);
    }
    /**
     * Key covering every category of one playlist.
     */
    static String playlistCategory(String playlist) { return Uri.encode(playlist) + "/*"; }
    /**
     * A changed server or username yields a new scope, and so new cache files and preference keys.
     */
    static String scope(JSONObject profile) {
        return profile.optString("id") + "|" + profile.optString("server") + "|"
            + profile.optString("username");
    }
    /**
     * SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, used as a file-name-safe prefix.
     * Each byte gives two characters, high nibble first: byte 0xAB masks to 171, giving "a" then
     * "b".
     */
    static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 255; out[i * 2] = HEX[b >>> 4]; out[i * 2 + 1] = HEX[b & 15];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException failure) { throw new IllegalStateException(failure); }
    }

    /**
     * One Source per object entry in the store, non-objects skipped, passwords left empty;
     * timezone is replaced by any value saved under timezone:<scope>.
     */
    static List<Source> profiles(Context context) {
        PlaylistStore store = new PlaylistStore(context);
        List<Source> values = new ArrayList<>();
        JSONArray all = store.all();
        for (int i = 0; i < all.length(); i++) { JSONObject profile = all.optJSONObject(i);
            if (profile != null) {
                Source source = new Source(profile, "");
                source.timezone = store.prefs.getString("timezone:" + source.scope, source.timezone);
                values.add(source);
            }
        }
        return values;
    }

    /**
     * Loads every source's password before returning.
     */
    static List<Source> sources(Context context) {
        List<Source> values = profiles(context);
        for (Source source : values) source.secret(context); return values;
    }

    /**
     * Only the preferred source's password is loaded here; the others stay empty until secret() is
     * called, which loadLocked does before fetching.
     */
    static List<Source> startupSources(Context context) {
        List<Source> values = profiles(context); String preferred = preferredSource(context, values);
        for (Source source : values) if (source.id.equals(preferred)) source.secret(context);
        return values;
    }

    /**
     * Precedence among sources with include_tv (default true): the one whose encoded id prefixes
     * the last channel key, then the active profile, then the first such source; "" when none is
     * enabled.
     */
    static String preferredSource(Context context, List<Source> values) {
        String key = LastChannel.id(context, ACCOUNT), active = new PlaylistStore(context).active();
        for (Source source : values) if (source.profile.optBoolean("include_tv", true)
                && key.startsWith(Uri.encode(source.id) + "/")) return source.id;
        for (Source source : values) if (source.profile.optBoolean("include_tv", true)
                && source.id.equals(active)) return source.id;
        for (Source source : values) if (source.profile.optBoolean("include_tv", true)) return source.id;
        return "";
    }

    /**
     * get() buffers the whole body; array() streams it through downloadArray.
     */
    static Fetcher network() { return new Fetcher() {
        public String get(String url) throws Exception { return download(url); }
        public JSONArray array(String url) throws Exception { return downloadArray(url); } }; }
    /**
     * The interrupt flag is checked before connecting and after every chunk. The body is capped at
     * 2,000,000 bytes, checked after each write, so at most one buffer passes the cap before it
     * throws. Timeouts are 10 s to connect and 15 s per read.
     */
    static String download(String raw) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        HttpURLConnection c = (HttpURLConnection)new URL(raw).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", "WeltaLixTeleVision/1.4.6");
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384]; int n;
            while ((n = in.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                out.write(buffer, 0, n); if (out.size() > 2000000) throw new IOException("Catalogue too large");
            }
            return out.toString("UTF-8");
        } finally { c.disconnect(); }
    }
    // Streams the response directly into filtered entries, so the catalogue
    // is never held as one JSON string. Category requests keep only the
    // category fields, every other request the channel fields.
    static JSONArray downloadArray(String raw) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(raw).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", "WeltaLixTeleVision/1.4.6");
        try (InputStream in = c.getInputStream()) {
            // Picks the whitelist by a substring match on the request URL.
            return filteredArray(in, raw.contains("get_live_categories") ? CATEGORY_FIELDS : CHANNEL_FIELDS);
        } finally { c.disconnect(); }
    }
    /**
     * A missing file, malformed JSON or any other failure gives an empty array, so callers cannot
     * tell an absent cache from a bad one.
     */
    static JSONArray readChannels(Context context, String file) {
        try (InputStream in = context.openFileInput(file)) { return filteredArray(in, CHANNEL_FIELDS); }
        catch (Exception ignored) { return new JSONArray(); }
    }
    // Reads a JSON array of objects, keeping only the given fields of each
    // object and skipping any non-object entries.
    static JSONArray filteredArray(InputStream source, Set<String> fields) throws Exception {
        JSONArray values = new JSONArray();
        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(
                // Caps the bytes read and stops once the thread is interrupted.
                new FilterInputStream(source) {
                    // Bytes read so far across the whole stream; the cap applies to the total, not
                    // to each read.
                    long total;
                    private void limit(int read) throws IOException {
                        // End-of-stream (-1) adds nothing, but the interrupt check still runs.
                        if (read > 0) total += read;
                        if (total > 64000000L) throw new IOException("Catalogue exceeds size limit");
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    }
                    // A single-byte read counts one byte unless it hit the end.
                    @Override public int read() throws IOException { int value = super.read(); limit(value < 0 ? 0 : 1); return value; }
                    @Override public int read(byte[] target, int offset, int length) throws IOException {
                        // Reads from the wrapped stream, then counts what came back before
                        // returning it.
                        int count = in.read(target, offset, length); limit(count); return count;
                    } }, StandardCharsets.UTF_8)))) {
            // The top level must be an array; anything else throws to the caller.
            reader.beginArray();
            while (reader.hasNext()) {
                // Non-object entries are dropped, so the result can be shorter than the source
                // array.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue; }
                JSONObject value = new JSONObject(); reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // readValue keeps nested values such as category_ids arrays whole.
                    if (fields.contains(key)) value.put(key, readValue(reader));
                    else reader.skipValue();
                }
                // An object without any wanted field is still kept, as an empty object.
                reader.endObject(); values.put(value);
            }
            reader.endArray();
        }
        return values;
    }

    /**
     * force defaults to true, so every source refreshes regardless of its schedule.
     */
    static Catalogue load(Context context, List<Source> values, Fetcher fetcher) throws Exception {
        return load(context, values, fetcher, true);
    }

    static Catalogue load(Context context, List<Source> values, Fetcher fetcher,
                          boolean force) throws Exception {
        return load(context, values, fetcher, force, null);
    }

    // A single refresh worker keeps at most one source catalogue being
    // downloaded/parsed; the preferred source is loaded first.
    static Catalogue load(Context context, List<Source> values,
                          Fetcher fetcher, boolean force, Progress reporter) throws Exception {
        // Runs first, so legacy single-account caches are copied into per-source files before any
        // source reads its cache.
        seedLegacy(context, values);
        // One thread means one source is processed at a time; all jobs are submitted up front, and
        // the finally block cancels unfinished futures with interrupt and shuts the pool down on
        // every exit.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Map<String, Future<Part>> futures = new LinkedHashMap<>();
        try {
            String preferred = preferredSource(context, values); List<Source> ordered = new ArrayList<>(values);
            // A stable sort on "is not preferred" (false before true) moves the preferred source
            // to the front and keeps the rest in order: A,B,C with B preferred becomes B,A,C.
            Collections.sort(ordered, (left, right) -> Boolean.compare(!left.id.equals(preferred), !right.id.equals(preferred)));
            // Futures are keyed by id, so a later source with a duplicate id replaces the earlier
            // entry and both read the same Part.
            for (Source source : ordered) futures.put(source.id, pool.submit(() -> {
                Part part = loadOne(context, source, fetcher, force);
                if (reporter != null && !Thread.currentThread().isInterrupted()) reporter.loaded(part); return part; }));
            Catalogue output = new Catalogue();
            // Merging follows the caller's order, not load order. get() blocks, and a job that
            // threw surfaces as ExecutionException, which abandons the whole catalogue.
            for (Source source : values) {
                Part part = futures.get(source.id).get();
                // A disabled source still counts as unavailable when it failed, but adds no
                // playlist row, channels or categories.
                if (!source.profile.optBoolean("include_tv", true)) {
                    if (part.failed) output.unavailable++; continue; }
                if (part.failed) output.unavailable++;
                if (part.cached) output.cached++;
                output.playlists.put(new JSONObject().put("id", source.id).put("name", source.name)
                    .put("count", part.channels.length()).put("cached", part.cached)
                    .put("unavailable", part.failed));
                for (int i = 0; i < part.channels.length(); i++) {
                    // Tags the Part's objects in place; channelKey depends on _playlist_id.
                    JSONObject value = part.channels.optJSONObject(i); if (value != null) output.channels.put(value
                        .put("_playlist_id", source.id).put("_playlist_name", source.name)); }
                for (int i = 0; i < part.categories.length(); i++) {
                    JSONObject value = part.categories.optJSONObject(i); if (value != null)
                        output.categories.put(value.put("_playlist_id", source.id)); }
            }
            return output;
        } finally { for (Future<Part> future : futures.values()) if (!future.isDone()) future.cancel(true); pool.shutdownNow(); }
    }

    /**
     * Does nothing once any source has a channels file. Otherwise, if guide_channels.json holds
     * untagged rows, copies them and the legacy categories into the first source whose account
     * matches guide_meta, after GuideStore.migrateLegacy for that scope; write failures are
     * ignored.
     */
    static void seedLegacy(Context context, List<Source> values) {
        for (Source source : values) if (new File(context.getFilesDir(),
                "live_" + digest(source.scope) + "_channels.json").exists()) return;
        JSONArray legacy = read(context, "guide_channels.json");
        // An empty array, a non-object first entry or an already tagged first entry means there is
        // nothing to migrate.
        if (legacy.length() == 0 || legacy.optJSONObject(0) == null
                || legacy.optJSONObject(0).has("_playlist_id")) return;
        String account = context.getSharedPreferences("guide_meta", Context.MODE_PRIVATE)
            .getString("account", "");
        for (Source source : values) if (source.account().equals(account)) {
            GuideStore.migrateLegacy(context, source.scope); String prefix = "live_" + digest(source.scope);
            if (!new File(context.getFilesDir(), prefix + "_channels.json").exists()) try {
                write(context, prefix + "_channels.json", legacy);
                write(context, prefix + "_categories.json", read(context, "guide_categories.json"));
            } catch (IOException ignored) {} break; }
    }

    // Loads that share a login scope run one at a time.
    private static Part loadOne(Context context, Source source, Fetcher fetcher, boolean force) {
        // putIfAbsent returns null when this call inserted the object, so get then fetches it;
        // either way, every caller with the same scope synchronizes on one object.
        Object gate = locks.putIfAbsent(source.scope, new Object()); if (gate == null) gate = locks.get(source.scope);
        synchronized (gate) { return loadLocked(context, source, fetcher, force); }
    }

    private static Part loadLocked(Context context, Source source, Fetcher fetcher, boolean force) {
        Part part = new Part(source); part.channels = new JSONArray(); part.categories = new JSONArray();
        String prefix = "live_" + digest(source.scope);
        // Import-based profiles are refreshed through PlaylistImport rather than the player API.
        if (Portal.other(source.profile)) {
            android.content.SharedPreferences prefs = UpdatePolicy.prefs(context); long now = System.currentTimeMillis();
            // A missing timestamp reads as 0, so the source is not fresh; fresh means the last
            // success was under 60000 ms ago.
            boolean fresh = now - prefs.getLong("playlist_updated:" + source.scope, 0) < 60000L;
            // && binds tighter than ||, so this is force || (!fresh && scheduled): force bypasses
            // both the freshness and schedule checks.
            boolean due = force || !fresh && UpdatePolicy.playlistDue(context, source.profile, true);
            if (due) {
                // The attempt time is saved before trying, so it is recorded even when the update
                // fails.
                prefs.edit().putLong("playlist_attempt:" + source.scope, now).apply();
                // On success PlaylistImport fills the part, which is returned without reading the
                // cache.
                try { PlaylistImport.update(context, source, part); return part; }
                catch (Exception ignored) {
                    part.failed = true; prefs.edit().putString("playlist_status:" + source.scope,
                        "Update failed. Saved playlist retained.").apply();
                }
            }
            // After a failure or when not due, only enabled sources read the cache, and cached is
            // true only when channels are found; a disabled source returns an empty part.
            if (source.profile.optBoolean("include_tv", true)) {
                part.channels = readChannels(context, prefix + "_channels.json");
                part.categories = read(context, prefix + "_categories.json");
                part.cached = part.channels.length() > 0;
            }
            return part;
        }
        // Disabled API sources skip both network and cache and are not marked failed.
        if (!source.profile.optBoolean("include_tv", true)) return part;
        // Loads the password before api() builds any URL from it.
        source.secret(context);
        android.content.SharedPreferences prefs = UpdatePolicy.prefs(context); long now = System.currentTimeMillis();
        // Cache path: not forced, not scheduled, and a channels file exists. An empty file also
        // takes this path, giving cached=true with zero channels.
        if (!force && !UpdatePolicy.playlistDue(context, source.profile, true)
                && new File(context.getFilesDir(), prefix + "_channels.json").exists()) {
            part.channels = readChannels(context, prefix + "_channels.json");
            part.categories = read(context, prefix + "_categories.json"); part.cached = true;
            // When channels reference categories without names, the category list is fetched once
            // and merged with the saved one; any failure keeps the saved list and still returns
            // the cached part.
            if (CategoryNames.missing(part.channels, part.categories)) try {
                part.categories = CategoryNames.merge(fetcher.array(source.api("get_live_categories")), part.categories);
                write(context, prefix + "_categories.json", part.categories);
            } catch (Exception ignored) {}
            return part;
        }
        prefs.edit().putLong("playlist_attempt:" + source.scope, now).apply();
        try {
            // An empty password means the store had no login; the failure falls through to the
            // cache fallback below.
            if (source.password.isEmpty()) throw new IOException("Saved login unavailable");
            // The empty action makes this the sign-in call; user_info must pass
            // Portal.authenticated.
            JSONObject auth = new JSONObject(fetcher.get(source.api("")));
            JSONObject user = auth.optJSONObject("user_info"); if (!Portal.authenticated(user)) throw new IOException("Playlist sign-in failed");
            DvrLiveStream.rememberLimit(context, source.profile, user);
            prefs.edit().putString("expiry:" + source.scope, user.optString("exp_date")).apply();
            // Without server_info the timezone falls back to UTC; it is saved under
            // timezone:<scope> in weltalix_settings.
            JSONObject server = auth.optJSONObject("server_info"); source.timezone = server == null ? "UTC" : server.optString("timezone", "UTC");
            context.getSharedPreferences("weltalix_settings", Context.MODE_PRIVATE).edit()
                .putString("timezone:" + source.scope, source.timezone).apply();
            // A failed category fetch is tolerated by using the saved file; a failed stream fetch
            // below is not and goes to the catch.
            JSONArray categories; try { categories = fetcher.array(source.api("get_live_categories")); }
                catch (Exception ignored) { categories = read(context, prefix + "_categories.json"); }
            JSONArray channels = fetcher.array(source.api("get_live_streams"));
            // Combines three category sources: the fresh list, the saved file and the categories
            // named inline in the stream rows.
            part.categories = CategoryNames.merge(CategoryNames.merge(categories, read(context, prefix + "_categories.json")),
                CategoryNames.inline(channels));
            part.channels = channels; Portal.setCount(context, source, "live", channels.length());
            // Channels are written before categories; a write failure lands in the catch, which
            // reloads both from whatever is on disk.
            write(context, prefix + "_channels.json", channels); write(context, prefix + "_categories.json", part.categories);
        } catch (Exception failure) {
            // Any failure, including interruption, reloads the cache; cached is true only when
            // channels were found.
            part.failed = true; part.channels = readChannels(context, prefix + "_channels.json");
            part.categories = read(context, prefix + "_categories.json"); part.cached = part.channels.length() > 0;
        }
        prefs.edit().putString("playlist_status:" + source.scope,
            part.failed ? "Update failed; cached channels retained" : "Updated " + part.channels.length() + " channels").apply();
        // Only a successful refresh moves playlist_updated, which the one-minute freshness check
        // reads.
        if (!part.failed) prefs.edit().putLong("playlist_updated:" + source.scope, now).apply();
        return part;
    }

    /**
     * No network use: each enabled source's saved files are merged, every playlist marked cached
     * and none marked unavailable.
     */
    static Catalogue cached(Context context) { return cached(context, sources(context)); }
    static Catalogue cached(Context context, List<Source> values) {
        Catalogue out = new Catalogue();
        for (Source source : values) {
            if (!source.profile.optBoolean("include_tv", true)) continue;
            // Missing files read as empty arrays, so a source without a cache still appears with
            // count 0.
            String prefix = "live_" + digest(source.scope); JSONArray channels = readChannels(context, prefix + "_channels.json");
            JSONArray categories = read(context, prefix + "_categories.json");
            try {
                out.playlists.put(new JSONObject().put("id", source.id).put("name", source.name)
                    .put("count", channels.length()).put("cached", true));
                for (int i = 0; i < channels.length(); i++) { JSONObject value = channels.optJSONObject(i); if (value != null)
                    out.channels.put(value.put("_playlist_id", source.id).put("_playlist_name", source.name)); }
                for (int i = 0; i < categories.length(); i++) { JSONObject value = categories.optJSONObject(i); if (value != null)
                    out.categories.put(value.put("_playlist_id", source.id)); }
            } catch (JSONException ignored) {} }
        return out;
    }
    // Reads only the cached category metadata of every enabled source,
    // each entry tagged with its playlist id.
    static JSONArray cachedCategoryMetadata(Context context, List<Source> values) {
        JSONArray categories = new JSONArray();
        for (Source source : values) {
            if (!source.profile.optBoolean("include_tv", true)) continue;
            JSONArray part = read(context, "live_" + digest(source.scope) + "_categories.json");
            for (int i = 0; i < part.length(); i++) { JSONObject value = part.optJSONObject(i);
                // Tags objects read fresh from disk; a put failure skips only that entry.
                if (value != null) try { categories.put(value.put("_playlist_id", source.id)); }
                catch (JSONException ignored) {} } }
        return categories;
    }

    // Returns the saved last-channel snapshot when it still belongs to an
    // enabled source with the same login and matches the saved channel key.
    static JSONObject startupSnapshot(Context context, List<Source> values) {
        String requested = LastChannel.id(context, ACCOUNT);
        JSONObject snapshot = LastChannel.snapshot(context, ACCOUNT);
        // All five checks must pass: an enabled source with the same id, the same login scope (so
        // a snapshot from before a server or username change is rejected), a non-empty name, and a
        // key equal to the saved id.
        for (Source source : values) if (source.profile.optBoolean("include_tv", true)
                && source.id.equals(snapshot.optString("_playlist_id"))
                && source.scope.equals(snapshot.optString("_login_scope"))
                && !snapshot.optString("name").isEmpty()
                && requested.equals(channelKey(snapshot))) {
            // The scope marker is removed so it is not returned as channel data.
            snapshot.remove("_login_scope"); return snapshot; }
        return null;
    }

    /**
     * Order tried: the valid snapshot, the exact stream in the saved source, that source's first
     * usable row, then the first usable row of any other enabled source.
     */
    static JSONObject startupChannel(Context context, List<Source> values) {
        JSONObject snapshot = startupSnapshot(context, values); if (snapshot != null) return snapshot;
        String requested = LastChannel.id(context, ACCOUNT); Source last = null;
        // First try the exact stream within the saved source. Missing or
        // disabled sources fall through to the first usable cached stream.
        for (Source source : values) if (source.profile.optBoolean("include_tv", true)
                && requested.startsWith(Uri.encode(source.id) + "/")) { last = source; break; }
        JSONObject firstRow = null; if (last != null) {
            // The text after the first '/' is the encoded stream id: "a%2Fb/12" names source "a/b"
            // and stream "12".
            String stream = Uri.decode(requested.substring(requested.indexOf('/') + 1));
            firstRow = startupRow(context, last, stream);
            // startupRow returns the target or, failing that, a fallback row; only an exact match
            // returns here, and the fallback is kept for the loop below.
            if (firstRow != null && stream.equals(firstRow.optString("stream_id"))) return firstRow;
        }
        for (Source source : values) {
            if (!source.profile.optBoolean("include_tv", true)) continue;
            if (Thread.currentThread().isInterrupted()) return null;
            // The saved source reuses its earlier result rather than rescanning; other sources are
            // scanned with an empty target, which takes their first usable row.
            JSONObject row = source == last ? firstRow : startupRow(context, source, "");
            if (row != null) return row;
        }
        return null;
    }

    // Finds one replay row without retaining every channel from a large
    // cache. A fallback row is retained until the target stream appears.
    static JSONObject startupRow(Context context, Source source, String target) {
        File file = new File(context.getFilesDir(), "live_" + digest(source.scope)
            + "_channels.json");
        // Files over the byte cap are skipped entirely rather than scanned.
        if (!file.isFile() || file.length() > 64000000L) return null;
        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8), 16384))) {
            reader.beginArray(); JSONObject fallback = null;
            while (reader.hasNext()) {
                if (Thread.currentThread().isInterrupted()) return null;
                if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue; }
                JSONObject value = new JSONObject(); reader.beginObject();
                while (reader.hasNext()) { String key = reader.nextName();
                    if (CHANNEL_FIELDS.contains(key)) value.put(key, readValue(reader));
                    else reader.skipValue(); }
                reader.endObject();
                String streamId = value.optString("stream_id", "");
                // A JSON null stream_id reads back as the text "null", so it is skipped like a
                // missing one.
                if (streamId.isEmpty() || "null".equals(streamId)) continue;
                // An empty target accepts the first usable row.
                if (target.isEmpty() || target.equals(streamId)) return startupCopy(source, value);
                if (fallback == null) fallback = startupCopy(source, value); }
            // Reaching the end without a match returns the first usable row, or null if there was
            // none.
            reader.endArray(); return fallback;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Any failure gives null, which callers treat as no row.
     */
    static JSONObject startupCopy(Source source, JSONObject value) {
        try { return LastChannel.metadata(value).put("_playlist_id", source.id)
                .put("_playlist_name", source.name); }
        catch (Exception ignored) { return null; } }

    /**
     * A top-level value that is not an array, or any error, gives an empty array.
     */
    static JSONArray read(Context context, String file) {
        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(
                context.openFileInput(file), StandardCharsets.UTF_8)))) {
            Object value = readValue(reader); return value instanceof JSONArray ? (JSONArray)value : new JSONArray();
        } catch (Exception ignored) { return new JSONArray(); }
    }
    /**
     * Numbers are read as text and kept as Long when possible, otherwise Double: "42" gives 42L,
     * while "1.5" and "1e3" give 1.5 and 1000.0. Checking the interrupt flag on every value lets
     * long reads stop early.
     */
    static Object readValue(JsonReader reader) throws IOException, JSONException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        switch (reader.peek()) {
            case BEGIN_ARRAY: JSONArray array = new JSONArray(); reader.beginArray();
                while (reader.hasNext()) array.put(readValue(reader)); reader.endArray(); return array;
            case BEGIN_OBJECT: JSONObject object = new JSONObject(); reader.beginObject();
                while (reader.hasNext()) object.put(reader.nextName(), readValue(reader)); reader.endObject(); return object;
            case STRING: return reader.nextString(); case NUMBER: String number = reader.nextString();
                try { return Long.valueOf(number); } catch (NumberFormatException ignored) { return Double.valueOf(number); }
            case BOOLEAN: return reader.nextBoolean(); case NULL: reader.nextNull(); return JSONObject.NULL;
            default: throw new IOException("Invalid cached catalogue"); }
    }
    /**
     * AtomicFile keeps the previous file until finishWrite commits; on IOException, including
     * interruption, failWrite discards the partial output. Strings are quoted, null becomes null,
     * and other entries use toString, which for JSONObject and JSONArray is their JSON text.
     */
    static void write(Context context, String file, JSONArray values) throws IOException {
        AtomicFile target = new AtomicFile(new File(context.getFilesDir(), file)); FileOutputStream stream = null;
        try {
            stream = target.startWrite(); Writer writer = new BufferedWriter(new OutputStreamWriter(stream,
                StandardCharsets.UTF_8)); writer.write('[');
            for (int i = 0; i < values.length(); i++) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (i > 0) writer.write(',');
                Object entry = values.opt(i); writer.write(entry == null ? "null"
                    : entry instanceof String ? JSONObject.quote((String)entry) : entry.toString()); }
            // Flushing pushes buffered text into the stream before finishWrite syncs and closes
            // it.
            writer.write(']'); writer.flush(); target.finishWrite(stream);
        } catch (IOException failure) { if (stream != null) target.failWrite(stream); throw failure; }
    }
}
