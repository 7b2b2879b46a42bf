/*
 * Downloads one playlist profile's entries into a private cache directory and then swaps them into
 * the app's files and preferences, undoing the swap if any step fails. The constructor copies the
 * profile and prepares the directory along with empty per-section maps. run() fetches Xtream-style
 * data itself when Portal.other(source) is false; otherwise it opens a Links database and lets
 * M3uReader or StalkerClient push entries back through group, add and finishRows. Live channels
 * stay in memory, while vod and series rows are written to a JSON file and turned into index
 * files. save() or update() then calls publish, and close() removes the directory.
 */
package com.weltalix.television;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlaylistImport implements Closeable {
    /**
     * Receives user-facing stage messages; update passes one that discards them.
     */
    interface Progress {
        void show(String message);
    }

    /**
     * Static lock shared by every instance, so save and update calls from different imports never
     * interleave their check-then-write on the stored playlist list.
     */
    private static final Object PUBLISH = new Object();
    final Context app;
    private final Progress progress;
    final JSONObject profile;
    final String kind;
    final boolean live;
    final boolean vod;
    final LivePlaylists.Source source;
    final JSONObject credentials;
    final File dir;

    /**
     * Holds user_info from the Xtream response; it stays null for other sources, so publish then
     * skips the expiry preference and rememberLimit.
     */
    JSONObject user;
    final JSONArray channels = new JSONArray();
    /**
     * Per section, category id to name; insertion order is kept, so categories() lists groups in
     * the order they were first seen.
     */
    final Map<String, Map<String, String>> groups = new LinkedHashMap<>();
    /**
     * Only sections recorded here are published; a section that failed to load leaves its old
     * files in place.
     */
    final Set<String> successful = new HashSet<>();
    final Map<String, Integer> numbers = new HashMap<>();
    /**
     * Open row files, one per vod or series section, from its first add until finishRows.
     */
    final Map<String, Writer> writers = new HashMap<>();
    /**
     * Ids already accepted per section, used to drop repeats.
     */
    final Map<String, Set<String>> seen = new HashMap<>();
    /**
     * Comma-separated labels of sections that failed to load; any non-empty value makes update
     * abort.
     */
    String warning = "";
    String timezone = "UTC";

    Portal.Links links;

    PlaylistImport(Context context, JSONObject source, String secret, Progress progress) throws Exception {
        app = context.getApplicationContext();
        this.progress = progress;
        // Parsing the string form gives a separate object, so the later puts of id, name and
        // timezone don't touch the caller's JSON.
        profile = new JSONObject(source.toString());
        if (profile.optString("id").isEmpty()) profile.put("id", UUID.randomUUID().toString());
        kind = Portal.type(profile);
        live = profile.optBoolean("include_tv", true);
        vod = profile.optBoolean("include_vod", true);
        // Checked before the directory is created, so a rejected option leaves nothing on disk.
        if (!live && !vod) throw new Portal.Problem("Select TV channels or VOD to continue.");
        this.source = new LivePlaylists.Source(profile, secret);
        // The secret is parsed as JSON only for other sources; Xtream imports get an empty object.
        credentials = Portal.other(this.source) ? new JSONObject(secret) : new JSONObject();
        // A random directory name keeps concurrent imports from sharing files.
        dir = new File(app.getCacheDir(), "setup-" + UUID.randomUUID());
        if (!dir.mkdirs()) throw new Portal.Problem("Unable to prepare storage. Check free space.");
        // Pre-filling these three names means groups.get and seen.get never return null for them;
        // any other section name would fail with a NullPointerException.
        for (String name : new String[]{"live", "vod", "series"}) {
            groups.put(name, new LinkedHashMap<>());
            seen.put(name, new HashSet<>());
        }
    }

    /**
     * Runs Portal.check before showing the message, so a failing check aborts the import without
     * showing the new stage.
     */
    void stage(String message) throws IOException {
        Portal.check();
        progress.show(message);
    }

    File index(String name) {
        return new File(dir, name + ".idx");
    }

    File rows(String name) {
        return new File(dir, name + ".json");
    }

    /**
     * Blank ids or names are ignored; repeating an id replaces its name but keeps its first
     * position.
     */
    void group(String section, String id, String name) {
        if (!id.isEmpty() && !name.isEmpty()) groups.get(section).put(id, name);
    }

    /**
     * Items are keyed by series_id in series and by stream_id elsewhere; a missing or repeated key
     * drops the item silently.
     */
    void add(String section, JSONObject item) throws Exception {
        Portal.check();
        String key = item.optString(section.equals("series") ? "series_id" : "stream_id");
        if (key.isEmpty() || !seen.get(section).add(key)) return;
        // The count is checked after the key is added, so the 200,001st distinct entry in a
        // section is the one that throws.
        if (seen.get(section).size() > 200_000) throw new Portal.Problem("This playlist has too many entries.");
        if ("live".equals(section)) {
            channels.put(item);
            return;
        }
        // Rows form one JSON array: the first item writes "[" and each later item writes a leading
        // comma, so after finishRows adds "]" the file reads [a,b,c].
        Writer output = writers.get(section);
        if (output == null) {
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rows(section)), StandardCharsets.UTF_8));
            writers.put(section, output);
            output.write('[');
        } else {
            output.write(',');
        }
        output.write(item.toString());
    }

    void index(String section, InputStream rows) throws Exception {
        // Builds the section's index file from a JSON array stream, records the returned entry
        // count and marks the section as loaded.
        int count = TvVodIndex.buildCount(index(section), section, 0, rows, () -> Portal.check(), true);
        numbers.put(section, count);
        successful.add(section);
    }

    /**
     * The writer is removed from the map first, so close() won't close it a second time.
     */
    void finishRows(String section) throws Exception {
        Writer output = writers.remove(section);
        if (output != null) {
            try {
                output.write(']');
            } finally {
                // Closing in finally releases the file even when writing the bracket fails.
                output.close();
            }
            try (InputStream rows = new FileInputStream(rows(section))) {
                index(section, rows);
            }
            // The raw rows are no longer needed once indexed.
            rows(section).delete();
        } else {
            // A section with no rows still gets an index built from an empty array, so it is
            // counted and published like the others.
            index(section, new ByteArrayInputStream(new byte[]{'[', ']'}));
        }
    }

    void run() throws Exception {
        stage("Connecting…");
        if (!Portal.other(source)) {
            xtream();
        } else {
            // The Links database lives inside the setup directory and is also exposed through
            // this.links so the readers can fill it; publish later moves links.db into place.
            try (Portal.Links links = new Portal.Links(new File(dir, "links.db"), credentials, true)) {
                this.links = links;
                if ("m3u".equals(kind)) M3uReader.read(this);
                else if ("stalker".equals(kind)) StalkerClient.read(this);
                else throw new Portal.Problem("Unknown playlist type.");
                // Closes and indexes each vod section even when the reader added nothing to it.
                if (vod) for (String section : TvVodWarm.SECTIONS) finishRows(section);
                links.finish();
            }
            // Live counts as loaded for these sources even when no channels were found.
            if (live) successful.add("live");
            // Keeps the credentials JSON as the source password, so save and update seal its state
            // as it stands after reading.
            source.password = credentials.toString();
        }
        Portal.check();
        // Zero entries across all enabled sections fails the import, showing the collected warning
        // when there is one.
        if (total() == 0) {
            throw new Portal.Problem(warning.isEmpty()
                    ? "No playable entries in the selected sections. Check the playlist and options." : warning);
        }
        profile.put("guide_timezone", timezone);
        source.timezone = timezone;
    }

    int count(String section) {
        // Sections that were never indexed count as 0.
        return "live".equals(section) ? channels.length() : numbers.containsKey(section) ? numbers.get(section) : 0;
    }

    int total() {
        return channels.length() + count("vod") + count("series");
    }

    String summary() {
        return Portal.totals(channels.length(), count("vod"), count("series"));
    }

    /**
     * Rebuilds the category list as {category_id, category_name} objects in the same order as
     * groups.
     */
    JSONArray categories(String section) throws JSONException {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, String> group : groups.get(section).entrySet()) {
            result.put(new JSONObject().put("category_id", group.getKey()).put("category_name", group.getValue()));
        }
        return result;
    }

    void xtream() throws Exception {
        // The first call returns user_info and server_info; unless user_info passes
        // Portal.authenticated, nothing is downloaded.
        JSONObject response = new JSONObject(Portal.fetch(source.api(""), Collections.emptyMap(), 2_000_000));
        user = response.optJSONObject("user_info");
        if (!Portal.authenticated(user)) {
            throw new Portal.Problem("Sign-in failed. Check your username, password and subscription.");
        }
        if (response.optJSONObject("server_info") != null) {
            timezone = response.optJSONObject("server_info").optString("timezone", "UTC");
        }
        for (String section : new String[]{"live", "vod", "series"}) {
            boolean liveSection = section.equals("live");
            // Live runs only when TV is included, and vod and series run only when VOD is
            // included.
            if (!(liveSection ? live : vod)) continue;
            String label = liveSection ? "TV channels" : "vod".equals(section) ? "movies" : "shows";
            stage("Loading " + label + "…");
            try {
                JSONArray groupItems = LivePlaylists.downloadArray(source.api(liveSection
                        ? "get_live_categories" : TvVodWarm.groupsAction(section)));
                for (int index = 0; index < groupItems.length(); index++) {
                    JSONObject group = groupItems.optJSONObject(index);
                    if (group != null) group(section, group.optString("category_id"), CategoryNames.name(group));
                }
            } catch (Exception ignored) {
                Portal.check();
            }
            try (InputStream rows = Portal.open(source.api(liveSection
                    ? "get_live_streams" : TvVodWarm.itemsAction(section)), Collections.emptyMap(), 192L << 20)) {
                if (liveSection) {
                    // Live items are filtered to CHANNEL_FIELDS and kept only if they have a
                    // stream_id; each one also registers its own category.
                    JSONArray items = LivePlaylists.filteredArray(rows, LivePlaylists.CHANNEL_FIELDS);
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.getJSONObject(index);
                        if (!Portal.value(item, "stream_id").isEmpty()) {
                            add(section, item);
                            group(section, item.optString("category_id"), Portal.value(item, "category_name"));
                        }
                    }
                    successful.add(section);
                } else {
                    // Vod and series streams are indexed directly from the response without a row
                    // file.
                    index(section, rows);
                }
            } catch (Exception error) {
                Portal.check();
                // Running out of space fails the whole import; any other failure just adds the
                // section label, so movies and shows failing gives "Could not load movies, shows".
                if (error instanceof TvVodIndex.NoRoom) {
                    throw new Portal.Problem("Not enough space to load the playlist.");
                }
                warning += (warning.isEmpty() ? "Could not load " : ", ") + label;
            }
        }
    }

    String save(String name) throws Exception {
        profile.put("name", name);
        PlaylistStore store = new PlaylistStore(app);
        // The sealed profile is built before taking the lock; only the check and publish steps run
        // while holding it.
        JSONObject saved = store.seal(profile, source.password);
        synchronized (PUBLISH) {
            JSONObject old = store.get(source.id);
            // The eight-playlist limit applies only when no playlist with this id is stored yet,
            // so replacing one is always allowed.
            if (old == null && store.all().length() >= 8) throw new Portal.Problem("Eight playlists are already saved.");
            Uri oldM3u = "m3u".equals(Portal.type(old)) ? Portal.localFile(old, store.password(old)) : null;
            Uri newM3u = Portal.localFile(profile, source.password);
            // Lasting read access to a chosen local file is requested before publishing, so a
            // provider that refuses it stops the save before anything is written.
            if (newM3u != null) {
                try {
                    app.getContentResolver().takePersistableUriPermission(newM3u,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException error) {
                    throw new Portal.Problem("Select the file again or choose a file provider"
                            + " that allows lasting access.");
                }
            }
            try {
                publish(store, saved);
            } catch (Exception error) {
                // Releases the permission just taken if publishing fails, then rethrows the
                // original error.
                Portal.releaseUnused(store, newM3u);
                throw error;
            }
            // An old database stored under a different scope is deleted only after the new one is
            // published.
            if (Portal.other(old) && !LivePlaylists.scope(old).equals(source.scope)) {
                Portal.file(app, new LivePlaylists.Source(old, "")).delete();
            }
            if (oldM3u != null && !oldM3u.equals(newM3u)) Portal.releaseUnused(store, oldM3u);
        }
        AppUpdates.schedule(app);
        return source.id;
    }

    /**
     * The preference edits are prepared first but applied only after every file has been swapped,
     * so an exception anywhere leaves both files and preferences as before.
     */
    private void publish(PlaylistStore store, JSONObject saved) throws Exception {
        Portal.check();
        long now = System.currentTimeMillis();
        SharedPreferences.Editor preferences = store.prefs.edit()
                .putString("timezone:" + source.scope, timezone)
                .putLong("playlist_attempt:" + source.scope, now)
                .putLong("playlist_updated:" + source.scope, now)
                .putString("playlist_status:" + source.scope, "Updated " + channels.length() + " channels")
                .putString("totals:" + source.scope, summary());
        if (user != null) preferences.putString("expiry:" + source.scope, user.optString("exp_date"));
        Map<File, File> backups = new LinkedHashMap<>();
        boolean published = false;
        synchronized (TvVodIndex.PUBLISH) {
            try {
                // Derived from a digest of the scope, so each playlist scope writes its own
                // channel file.
                String prefix = "live_" + LivePlaylists.digest(source.scope);
                if (Portal.other(source)) {
                    File database = Portal.file(app, source);
                    keep(database, backups);
                    // Moves the freshly built Links database into place after the existing one has
                    // been set aside.
                    if (!new File(dir, "links.db").renameTo(database)) throw new IOException();
                }
                if (successful.contains("live")) {
                    keep(new File(app.getFilesDir(), prefix + "_channels.json"), backups);
                    LivePlaylists.write(app, prefix + "_channels.json", channels);
                }
                int version = UpdatePolicy.vodVersion(app, source);
                for (String section : successful) {
                    preferences.putInt("count:" + source.scope + ":" + section, count(section));
                    String categories = TvGroupCatalog.categoryFile(source, section);
                    JSONArray categoryItems = categories(section);
                    // Writes the category file when there are categories, for other sources, or
                    // when no file exists yet, so an empty Xtream category list keeps an existing
                    // file.
                    if (categoryItems.length() > 0 || Portal.other(source)
                            || !new File(app.getFilesDir(), categories).exists()) {
                        keep(new File(app.getFilesDir(), categories), backups);
                        LivePlaylists.write(app, categories, categoryItems);
                    }
                    if (!section.equals("live")) {
                        File index = TvVodIndex.file(app, source, section);
                        keep(index, backups);
                        // Each vod or series index is replaced using the same vodVersion, which is
                        // also saved as that category file's revision.
                        TvVodIndex.publish(index(section), index, version);
                        preferences.putInt("vod_groups_revision:" + categories, version);
                    }
                }
                // saved is null when update finds the secret unchanged, so only the files and
                // preferences are refreshed.
                if (saved != null) {
                    store.put(saved);
                    // Makes this playlist active when none is.
                    if (store.active().isEmpty()) store.activate(source.id);
                }
                published = true;
            } finally {
                // Roll back every replaced file if publishing did not complete.
                if (!published) {
                    for (Map.Entry<File, File> backup : backups.entrySet()) {
                        backup.getKey().delete();
                        // A null backup means the file didn't exist before, so deleting the new
                        // file restores that state.
                        if (backup.getValue() != null) {
                            backup.getValue().renameTo(backup.getKey());
                        }
                    }
                }
            }
        }
        // Runs after the lock is released and only once every file is in place.
        if (user != null) DvrLiveStream.rememberLimit(app, source.profile, user);
        preferences.apply();
        if (saved != null) {
            UpdatePolicy.configuration(app);
            StartupCatalogue.clear();
        }
    }

    // Moves an existing file aside into the setup directory and records where it went.
    void keep(File target, Map<File, File> backups) throws IOException {
        File backup = null;
        if (target.exists()) {
            // Named from the number of entries already recorded, so one publish produces old-0,
            // old-1 and so on without clashes.
            backup = new File(dir, "old-" + backups.size());
            if (!target.renameTo(backup)) throw new IOException();
        }
        // Absent files are recorded with a null backup, so a rollback deletes whatever was written
        // there.
        backups.put(target, backup);
    }

    static void update(Context context, LivePlaylists.Source old, LivePlaylists.Part result) throws Exception {
        // A background refresh that discards progress messages and closes the import, deleting its
        // directory, however it ends.
        try (PlaylistImport setup = new PlaylistImport(context, old.profile, old.secret(context), message -> {
        })) {
            setup.run();
            // Any section that failed aborts before publishing, keeping the saved playlist as it
            // was.
            if (!setup.warning.isEmpty()) {
                throw new Portal.Problem("Incomplete refresh. Saved playlist retained.");
            }
            PlaylistStore store = new PlaylistStore(context);
            synchronized (PUBLISH) {
                JSONObject current = store.get(old.id);
                // Under the lock, the stored playlist must still exist and keep the
                // password_cipher it had when the refresh started; otherwise the result is dropped
                // as interrupted.
                if (current == null || !current.optString("password_cipher")
                        .equals(old.profile.optString("password_cipher"))) {
                    throw new InterruptedIOException();
                }
                String newSecret = setup.source.password;
                // The profile is resealed and stored only when the credentials changed during the
                // refresh.
                JSONObject saved = newSecret.equals(old.password) ? null : store.seal(current, newSecret);
                setup.publish(store, saved);
                old.password = newSecret;
            }
            // Hands the refreshed channels and live categories to the caller's result.
            result.channels = setup.channels;
            result.categories = setup.categories("live");
        }
    }

    @Override
    public void close() {
        // Closes writers left open by an import that stopped before finishRows; close errors are
        // ignored so cleanup continues.
        for (Writer output : writers.values()) {
            try {
                output.close();
            } catch (Exception ignored) {
            }
        }
        File[] files = dir.listFiles();
        // Deletes the files directly inside the setup directory, then the directory itself.
        if (files != null) for (File file : files) file.delete();
        dir.delete();
    }
}
