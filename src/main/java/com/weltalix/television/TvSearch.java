/*
 * Searches one playlist source for movies, series, live channels and guide programs that match a
 * query, which must already be lowercase because rank lowercases only the name. titles scans
 * either a VOD index or a cached JSON array and feeds Ranked. live first loads matching programmes
 * from the guide database into a Schedule. It then walks the source's channels, drops hidden ones,
 * attaches programmes and collects channel hits, and finally looks up the current programme title
 * for each channel hit. check is called throughout, so cancellation or thread interruption
 * surfaces as OperationCanceledException.
 */
package com.weltalix.television;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvSearch {
    private TvSearch() {}

    /**
     * The kind constants index LABELS and KEYS in parallel, and titles uses KEYS[kind] as the
     * visibility area and cache name.
     */
    static final int MOVIES = 0;
    static final int SERIES = 1;
    static final int CHANNELS = 2;
    static final int PROGRAMS = 3;
    /**
     * Caps both the ranked hit list and the program hit list of a live search.
     */
    static final int LIMIT = 120;
    static final String[] LABELS = {"Movies", "Series", "Channels", "Programs"};
    static final String[] KEYS = {"vod", "series", "live", "programs"};

    static final class Hit {
        final LivePlaylists.Source owner;
        final JSONObject item;
        final String name;
        /**
         * Only live fills category, with the chosen channel group, and now, with the title of the
         * programme airing at the search time.
         */
        String category = "", now = "";
        final List<GuideStore.Program> programs = new ArrayList<>();
        Hit(LivePlaylists.Source owner, JSONObject item) {
            this.owner = owner;
            this.item = item;
            this.name = VodActivity.field(null, item, "name", "title");
        }
        String stream() { return item.optString("stream_id"); }
    }

    static final class Ranked {
        final ArrayList<Hit> hits = new ArrayList<>();
        private int exact = 0, prefix = 0;
        // Keeps exact matches first, then prefix matches, then other matches, capped at LIMIT.
        void offer(Hit hit, int rank) {
            if (rank < 0 || hit.name.isEmpty()) return;
            // exact counts the exact hits at the head, and prefix counts exact plus prefix hits.
            // For example, with [E, P, O], exact=1 and prefix=2, a new prefix hit goes in at index
            // 2, giving [E, P, P2, O] and prefix=3.
            int at = rank == 0 ? exact : rank == 1 ? prefix : hits.size();
            // An insertion point at or past the cap means the list is full of better or equal
            // hits, so the new hit is dropped.
            if (at >= LIMIT) return;
            // Removing the last, lowest-ranked entry keeps the size at LIMIT once a better hit is
            // inserted.
            if (hits.size() == LIMIT) hits.remove(LIMIT - 1);
            hits.add(at, hit);
            if (rank == 0) exact++;
            if (rank <= 1) prefix = Math.min(LIMIT, prefix + 1);
        }
    }

    static final class Live {
        final Ranked channels = new Ranked();
        final List<Hit> programs = new ArrayList<>();
    }

    static final class Batch {
        final LivePlaylists.Source owner; final int kind; final List<Hit> hits;
        Batch(LivePlaylists.Source owner, int kind, List<Hit> hits) {
            this.owner = owner; this.kind = kind; this.hits = hits;
        }
    }

    // Returns -1 for no match, 0 for an exact match, 1 for a prefix match and 2 for any other match.
    static int rank(String name, String query) {
        String value = name.toLowerCase(Locale.ROOT);
        int at = value.indexOf(query);
        // For the query "news", "News" gives 0, "News 24" gives 1, "The News" gives 2 and
        // "Weather" gives -1.
        return at < 0 ? -1 : at == 0 ? (value.length() == query.length() ? 0 : 1) : 2;
    }

    static void check(CancellationSignal cancelled) {
        cancelled.throwIfCanceled();
        if (Thread.currentThread().isInterrupted()) throw new OperationCanceledException();
    }

    /**
     * Builds ranked movie or series hits for one source, returning an empty list when the profile
     * excludes VOD.
     */
    static List<Hit> titles(Context context, LivePlaylists.Source source, int kind,
            String query, TvVodIndex index, CancellationSignal cancelled) throws Exception {
        if (!source.profile.optBoolean("include_vod", true)) return Collections.emptyList();
        String area = KEYS[kind];
        Set<String> hidden = TvVisibility.hiddenGroups(context, source.id, area);
        Ranked ranked = new Ranked();
        if (index != null) {
            // The index rows list is read by the same row numbers that visitNames reports, and
            // null means nothing is indexed for this source.
            List<JSONObject> rows = index.rows("", source.id);
            if (rows == null) return ranked.hits;
            index.visitNames((row, name) -> {
                // Checks for cancellation every 64 rows.
                if ((row & 63) == 0) check(cancelled);
                int rank = rank(name, query);
                // Once the list is full, an other-match would land at hits.size() and be rejected,
                // so it is skipped before a Hit is built.
                if (rank < 0 || (rank == 2 && ranked.hits.size() >= LIMIT)) return;
                JSONObject item = rows.get(row);
                if (!hidden.contains(item.optString("category_id"))) ranked.offer(new Hit(source, item), rank);
            });
            return ranked.hits;
        }
        // Without an index, the cached items file is streamed instead, and these items are tagged
        // with the playlist id.
        read(context, TvGroupCatalog.vodCacheFile(source, area, "items", ""), cancelled, item -> {
            if (hidden.contains(item.optString("category_id"))) return;
            // Movies (kind 0) need a stream_id and series need a series_id, and items without one
            // are ignored.
            if (item.optString(kind == MOVIES ? "stream_id" : "series_id", "").isEmpty()) return;
            item.put("_playlist_id", source.id);
            Hit hit = new Hit(source, item);
            ranked.offer(hit, rank(hit.name, query));
        });
        return ranked.hits;
    }

    private interface Row { void accept(JSONObject row) throws Exception; }

    /**
     * Streams a top-level JSON array from app storage, calling the visitor for each object
     * element. A missing file yields nothing and non-object elements are skipped.
     */
    private static void read(Context context, String name, CancellationSignal cancelled,
            Row visitor) throws Exception {
        if (!new File(context.getFilesDir(), name).isFile()) return;
        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(
                context.openFileInput(name), StandardCharsets.UTF_8), 32 * 1024))) {
            reader.beginArray();
            while (reader.hasNext()) {
                check(cancelled);
                if (reader.peek() != JsonToken.BEGIN_OBJECT) reader.skipValue();
                else visitor.accept((JSONObject) LivePlaylists.readValue(reader));
            }
            reader.endArray();
        }
    }

    /**
     * ids maps folded channel ids, or "stream:" keys, to their matching programmes, and aliases
     * maps channel names to a folded id, or to "" when the name is ambiguous.
     */
    private static final class Schedule {
        final Map<String, List<GuideStore.Program>> ids = new HashMap<>();
        final Map<String, String> aliases = new HashMap<>();

        static String fold(String name) { return name.trim().toLowerCase(Locale.ROOT); }

        void load(GuideStore store, String query, long now, CancellationSignal cancelled) {
            SQLiteDatabase db = store.getReadableDatabase();
            // Escapes LIKE wildcards with '!' so query characters match literally; for example,
            // "50%_" becomes "50!%!_".
            String escaped = query.replace("!", "!!").replace("%", "!%").replace("_", "!_");
            // Selects programmes overlapping the next 48 hours whose title contains the query,
            // earliest first, at most 1000 rows, with descriptions cut to 1600 characters.
            Cursor cursor = db.rawQuery("SELECT channel,title,start,end,"
                    + "substr(description,1,1600) FROM programme WHERE end>? AND start<? AND "
                    + "title LIKE ? ESCAPE '!' ORDER BY start LIMIT 1000", new String[]{
                    now + "", (now + 48L * 60L * 60L * 1000L) + "", "%" + escaped + "%"}, cancelled);
            try {
                while (cursor.moveToNext()) {
                    check(cancelled);
                    String channel = cursor.getString(0);
                    if (channel == null || channel.isEmpty()
                            || cursor.getLong(3) <= cursor.getLong(2)) continue;
                    String key = fold(channel);
                    List<GuideStore.Program> rows = ids.get(key);
                    if (rows == null) {
                        rows = new ArrayList<>();
                        ids.put(key, rows);
                    }
                    // Because rows arrive by start time, each channel keeps its earliest 48
                    // programmes.
                    if (rows.size() < 48) rows.add(new GuideStore.Program(cursor.getString(1),
                            cursor.isNull(4) ? "" : cursor.getString(4),
                            cursor.getLong(2), cursor.getLong(3)));
                }
            } finally { cursor.close(); }
            // Skips the alias query when no programme matched.
            if (ids.isEmpty()) return;
            cursor = db.rawQuery("SELECT id,name FROM channel_names", null, cancelled);
            try {
                while (cursor.moveToNext()) {
                    check(cancelled);
                    if (cursor.isNull(0) || cursor.isNull(1)) continue;
                    String id = fold(cursor.getString(0));
                    // Only names of channels that have matching programmes are kept as aliases.
                    if (!ids.containsKey(id)) continue;
                    String name = cursor.getString(1);
                    String old = aliases.get(name);
                    // A name shared by different channels becomes ambiguous.
                    aliases.put(name, old == null || old.equals(id) ? id : "");
                }
            } finally { cursor.close(); }
        }

        /**
         * Attaches programmes to a hit by its EPG id. Name aliases are tried only when that id is
         * empty or "null", and programmes keyed by the stream id are then merged in.
         */
        void match(Hit hit) {
            String id = fold(hit.item.optString("epg_channel_id", ""));
            List<GuideStore.Program> rows = ids.get(id);
            if (rows == null && (id.isEmpty() || id.equals("null")) && !aliases.isEmpty()) {
                id = aliases.get(fold(hit.name));
                if (id == null) id = aliases.get("normalized:" + GuideStore.normalize(hit.name));
                rows = ids.get(id);
            }
            if (rows != null) hit.programs.addAll(rows);
            // A stream-keyed programme whose start time already appears on the hit is treated as a
            // duplicate and skipped.
            rows = ids.get("stream:" + fold(hit.stream()));
            if (rows != null) for (GuideStore.Program program : rows) {
                boolean duplicate = false;
                for (GuideStore.Program kept : hit.programs)
                    if (kept.start == program.start) { duplicate = true; break; }
                if (!duplicate) hit.programs.add(program);
            }
            // Merged lists can be out of order, so they are re-sorted by start.
            if (!hit.programs.isEmpty()) Collections.sort(hit.programs,
                    (left, right) -> Long.compare(left.start, right.start));
        }
    }

    /**
     * Searches one source's live channels by name and, when asked, by programme title, returning
     * ranked channel hits and unranked hits that carry programmes.
     */
    static Live live(Context context, LivePlaylists.Source source, JSONArray retained,
            String query, long now, boolean searchChannels, boolean searchPrograms,
            CancellationSignal cancelled) throws Exception {
        Live out = new Live();
        if (!source.profile.optBoolean("include_tv", true)) return out;
        Set<String> hiddenGroups = TvVisibility.hiddenGroups(context, source.id, "live");
        // Hidden-channel sets are read for the empty category and for the playlist's fallback
        // category, and per-group sets are cached in extraHidden.
        Set<String> hiddenChannels = TvVisibility.hiddenChannels(context, "");
        String fallback = LivePlaylists.playlistCategory(source.id);
        Set<String> hidden = TvVisibility.hiddenChannels(context, fallback);
        Map<String, Set<String>> extraHidden = new HashMap<>();
        Set<String> programChannels = new HashSet<>();
        Schedule schedule = new Schedule();
        // The guide database is used only when its file exists and the guide has not been marked
        // as cleared.
        boolean guide = context.getDatabasePath("guide_" + LivePlaylists.digest(source.scope) + ".db").isFile()
                && !UpdatePolicy.prefs(context).getBoolean("epg_cleared", false);
        // A null resource is allowed here, so the store is opened only with a guide and closed on
        // every exit.
        try (GuideStore store = guide ? new GuideStore(context, source.scope) : null) {
            if (searchPrograms && store != null) {
                try {
                    schedule.load(store, query, now, cancelled);
                } catch (SQLiteException e) {
                    // A broken guide only skips program matches unless the search was cancelled.
                    check(cancelled);
                }
            }
            // Nothing can match when names are not searched and no programme matched.
            if (!searchChannels && schedule.ids.isEmpty()) return out;

            Row visitor = raw -> {
                String stream = raw.optString("stream_id", "");
                // programChannels holds stream ids that already produced a hit, so repeated
                // entries for the same stream are ignored.
                if (stream.isEmpty() || programChannels.contains(stream)) return;
                String name = raw.optString("name", "");
                int titleRank = searchChannels ? rank(name, query) : -1;
                if (titleRank < 0 && schedule.ids.isEmpty()) return;
                String epg = raw.optString("epg_channel_id", "");
                boolean guideMatch = titleRank >= 0 || schedule.ids.containsKey("stream:" + stream)
                        || schedule.ids.containsKey(Schedule.fold(epg))
                        || ((epg.isEmpty() || "null".equals(epg)) && !schedule.aliases.isEmpty());
                if (!guideMatch) return;
                String hiddenKey = LivePlaylists.categoryKey(source.id, stream);
                if (hiddenChannels.contains(hiddenKey) || hidden.contains(hiddenKey)) return;
                JSONObject item = LastChannel.metadata(raw);
                item.put("_playlist_id", source.id).put("_playlist_name", source.name);
                Set<String> rawGroups = GuideChannels.categories(item);
                // A channel without groups falls back to the playlist category. Otherwise it takes
                // the first group that is neither hidden nor hiding this channel, and it is
                // dropped if none qualifies.
                String channelCategory = rawGroups.isEmpty() ? fallback : "";
                for (String candidate : rawGroups) {
                    String normalized = TvVisibility.rawGroup(candidate);
                    if (hiddenGroups.contains(normalized)) continue;
                    Set<String> hiddenInGroup = extraHidden.get(candidate);
                    if (hiddenInGroup == null) {
                        hiddenInGroup = TvVisibility.hiddenChannels(context, candidate);
                        extraHidden.put(candidate, hiddenInGroup);
                    }
                    if (!hiddenInGroup.contains(hiddenKey)) {
                        channelCategory = candidate;
                        break;
                    }
                }
                if (channelCategory.isEmpty()) return;
                Hit hit = new Hit(source, item);
                hit.category = channelCategory;
                if (!schedule.ids.isEmpty()) schedule.match(hit);
                // Program hits keep visit order and stop at LIMIT, while channel hits are ranked
                // separately.
                if (!hit.programs.isEmpty() && out.programs.size() < LIMIT) out.programs.add(hit);
                if (titleRank >= 0) out.channels.offer(hit, titleRank);
                if (titleRank >= 0 || !hit.programs.isEmpty()) programChannels.add(stream);
            };
            // Retained channels may come from several playlists, so only those tagged with this
            // source id are visited.
            if (retained != null) for (int row = 0; row < retained.length(); row++) {
                if ((row & 63) == 0) check(cancelled);
                JSONObject item = retained.optJSONObject(row);
                if (item != null && source.id.equals(item.optString("_playlist_id"))) visitor.accept(item);
            }
            else read(context, "live_" + LivePlaylists.digest(source.scope) + "_channels.json", cancelled, visitor);

            // Looks up the programme covering the search time for each channel hit, first by EPG
            // id and name, then by stream key; store is non-null whenever guide is true.
            if (guide) for (Hit hit : out.channels.hits) {
                check(cancelled);
                try {
                    List<GuideStore.Program> rows = store.forChannel(hit.item.optString("epg_channel_id", ""), hit.name, now, now + 1L);
                    if (rows.isEmpty()) rows = store.list("stream:" + hit.stream(), now, now + 1L);
                    if (!rows.isEmpty()) hit.now = rows.get(0).title;
                } catch (SQLiteException ignored) {
                    // A database error stops the remaining lookups, leaving their now values
                    // empty.
                    break;
                }
            }
        }
        return out;
    }
}
