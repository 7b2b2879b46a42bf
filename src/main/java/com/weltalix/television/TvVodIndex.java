/*
 * Builds and reads a compact binary catalogue index. A JSON array of titles is streamed into a
 * temporary file as length-prefixed JSON rows, followed by a table that maps each category label
 * to the byte offsets of its rows; the file is then renamed into place. Readers memory-map the
 * file, validate the table once, and keep instances in a size-weighted cache keyed by path. A row
 * is parsed only when a list element or a name visit asks for it, and the empty label lists every
 * row in file order. Opening, renaming, cache eviction and deletion are serialised on the PUBLISH
 * lock.
 */
package com.weltalix.television;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.LruCache;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class TvVodIndex {
    static final int MB = 1048576;
    /**
     * Minimum free space that must remain on the volume during a build; it is checked every 128
     * rows.
     */
    static final int RESERVE = 128 * MB;
    /**
     * Upper bound for one index file, enforced both while writing and when mapping.
     */
    static final int MAX_FILE = 96 * MB;
    /**
     * Cap on the combined size of all .idx files in the directory, checked just before a new index
     * is renamed into place.
     */
    static final int MAX_TOTAL = 320 * MB;
    private static final int MAX_ROWS = 400000, MAX_GROUPS = 16000;
    private static final int MAX_ROW = 256 * 1024;
    /**
     * Every index starts with this value; a file without it fails validation and open deletes it.
     */
    private static final int MAGIC = 1448608513;
    static final Object PUBLISH = new Object();
    /**
     * The budget is 96 units, and each index costs its mapped size in whole megabytes plus one, so
     * a 10.5 MB file counts 11 and a 20 KB file counts 1.
     */
    private static final LruCache<String, TvVodIndex> recent = new LruCache<String, TvVodIndex>(96) {
        @Override protected int sizeOf(String key, TvVodIndex value) {
            return value.data.capacity() / MB + 1;
        }
    };

    /**
     * Modification time when mapped; open compares it to detect a replaced file, and fresh uses it
     * as the build age.
     */
    private final long stamp;
    /**
     * end is the offset of the group table, so it is also the exclusive bound for row data.
     */
    private final int revision, end;
    private final ByteBuffer data;
    /**
     * Maps each label to the position of its first row offset; that group's row count sits in the
     * four bytes just before this position.
     */
    private final Map<String, Integer> groups = new HashMap<>();

    /**
     * One file per source scope and section, named by a digest of both.
     */
    static File file(Context context, LivePlaylists.Source source, String section) {
        return new File(new File(context.getFilesDir(), "tv-catalogues"), LivePlaylists.digest(source.scope + '|' + section) + ".idx");
    }

    static int revision(Context context) {
        return UpdatePolicy.prefs(context).getInt("catalogue_revision", 0);
    }

    // Layout: magic, revision, length-prefixed rows, group table, offset of the group table.
    private TvVodIndex(File file) throws IOException {
        stamp = file.lastModified();
        try (FileInputStream source = new FileInputStream(file)) {
            FileChannel channel = source.getChannel();
            // 24 bytes is the smallest valid file: magic, revision, a group count of one, the
            // empty label's length, its zero row count, and the trailing table offset.
            if (channel.size() < 24 || channel.size() > MAX_FILE) throw new IOException("Bad length");
            // A mapped buffer stays valid after its channel is closed, so the stream can be closed
            // here.
            data = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
        // Reads go through a duplicate so the shared buffer's position never moves; title and
        // visitNames do the same.
        ByteBuffer input = data.duplicate();
        if (input.getInt() != MAGIC) throw new IOException("Invalid index");
        revision = input.getInt();
        end = input.getInt(input.limit() - 4);
        ((Buffer) input).position(end);
        int count = input.getInt();
        if (count < 1 || count > MAX_GROUPS) throw new IOException("Bad group count");
        for (int i = 0; i < count; i++) {
            int size = input.getInt();
            if (size < 0 || size > 4096) throw new IOException("Invalid group");
            byte[] label = new byte[size];
            input.get(label);
            int rows = input.getInt();
            // A labelled group needs at least one row; only the empty label may be empty, which
            // lets an index with no titles still load.
            if (rows < 0 || rows == 0 && size != 0 || rows > MAX_ROWS) throw new IOException("Invalid count");
            // Stores the position of the first offset, then skips the rows times four bytes of
            // offsets; an overrun throws an unchecked buffer exception that open catches.
            groups.put(new String(label, StandardCharsets.UTF_8), input.position());
            ((Buffer) input).position(input.position() + rows * 4);
        }
        // The table must end exactly at the four-byte trailer and must include the empty label
        // that visitNames depends on.
        if (input.remaining() != 4 || !groups.containsKey("")) throw new IOException("Incomplete index");
    }

    static void trimMemory() {
        recent.evictAll();
    }

    /**
     * Reuses a cached instance only if the file's modification time and length still match the
     * mapping, and otherwise maps the file again. A file that fails validation is deleted and null
     * is returned.
     */
    static TvVodIndex open(File file) {
        synchronized (PUBLISH) {
            if (!file.isFile()) return null;
            String key = file.getPath();
            TvVodIndex index = recent.get(key);
            if (index != null && index.stamp == file.lastModified() && index.data.capacity() == file.length())
                return index;
            try {
                index = new TvVodIndex(file);
                recent.put(key, index);
                return index;
            } catch (IOException | RuntimeException ignored) {
                recent.remove(key);
                file.delete();
                return null;
            }
        }
    }

    /**
     * Checks age and header without mapping, reading only the magic and revision from the first
     * eight bytes.
     */
    static boolean current(File file, int revision, long now) {
        if (!TvVodWarm.fresh(file, now)) return false;
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            return input.readInt() == MAGIC && input.readInt() == revision;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * True when built from the given revision within the last six hours (21,600,000 ms); a stamp
     * later than now counts as stale.
     */
    boolean fresh(int sourceRevision, long now) {
        return revision == sourceRevision && now >= stamp && now - stamp < 21600000L;
    }

    /**
     * offset points at a row's length prefix; the size must be at least 2 (the length of "{}") and
     * end before the group table. Any failure returns an empty object, so one bad row cannot break
     * a list.
     */
    private JSONObject title(int offset, String source) {
        try {
            ByteBuffer input = data.duplicate();
            ((Buffer) input).position(offset);
            int size = input.getInt();
            if (size < 2 || size > MAX_ROW || input.position() + size > end) throw new IOException("Invalid title");
            byte[] bytes = new byte[size];
            input.get(bytes);
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8)).put("_playlist_id", source);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns null for an unknown label. Otherwise it returns a read-only list that parses rows on
     * demand and keeps the last 32 parsed rows per list instance, so re-reading visible rows
     * avoids repeated parsing.
     */
    List<JSONObject> rows(String category, String source) {
        Integer position = groups.get(category);
        if (position == null) return null;
        int count = data.getInt(position - 4), start = position;
        return new AbstractList<JSONObject>() {
            private final LruCache<Integer, JSONObject> window = new LruCache<>(32);

            @Override public int size() {
                return count;
            }

            @Override public JSONObject get(int index) {
                if (index < 0 || index >= count) throw new IndexOutOfBoundsException();
                JSONObject value = window.get(index);
                if (value == null) {
                    value = title(data.getInt(start + index * 4), source);
                    window.put(index, value);
                }
                return value;
            }
        };
    }

    /**
     * Walks every row of the empty-label group in file order, reusing a buffer that only grows. A
     * row that fails the bounds check gets no visit, so the indexes passed to the visitor can have
     * gaps.
     */
    void visitNames(NameVisitor visitor) {
        int position = groups.get(""), count = data.getInt(position - 4);
        ByteBuffer input = data.duplicate();
        byte[] bytes = new byte[1024];
        for (int index = 0; index < count; index++) {
            int offset = input.getInt(position + index * 4);
            ((Buffer) input).position(offset);
            int size = input.getInt();
            if (size < 2 || size > MAX_ROW || size > end - input.position()) continue;
            if (size > bytes.length) bytes = new byte[size];
            input.get(bytes, 0, size);
            String name = compactName(bytes, size);
            if (name == null) name = VodActivity.field(null, title(offset, ""), "name", "title");
            visitor.visit(index, name);
        }
    }

    // Fast scan of a flat JSON object for "name" (or "title"); returns null when a full parse is needed.
    private static String compactName(byte[] json, int size) {
        // A title value is held here and returned only if no usable name turns up; a name is
        // returned as soon as it is found.
        String fallback = null;
        // Starts at 1 to skip the opening brace, and expects no whitespace between tokens, which
        // matches the compact rows that buildCount writes.
        for (int position = 1; position < size - 1; ) {
            if (json[position++] != '"') return null;
            int first = position;
            while (position < size && json[position] != '"') position++;
            boolean name = position - first == 4
                    && json[first] == 'n' && json[first + 1] == 'a'
                    && json[first + 2] == 'm' && json[first + 3] == 'e';
            boolean title = position - first == 5
                    && json[first] == 't' && json[first + 1] == 'i'
                    && json[first + 2] == 't' && json[first + 3] == 'l'
                    && json[first + 4] == 'e';
            // Requires the colon right after the key's closing quote, with at least one value byte
            // after it.
            if (position + 2 >= size || json[++position] != ':') return null;
            if (json[++position] == '"') {
                int valueStart = ++position;
                while (position < size && json[position] != '"') {
                    if (json[position] == '\\') {
                        // An escaped name or title would need decoding, so a full parse takes
                        // over.
                        if (name || title) return null;
                        position++;
                    }
                    position++;
                }
                if (position >= size) return null;
                if (name || title) {
                    String value = new String(json, valueStart, position - valueStart, StandardCharsets.UTF_8);
                    // Empty text or the literal string "null" is ignored and the scan goes on, so
                    // {"name":"","title":"Up"} still yields "Up".
                    if (!value.isEmpty() && !"null".equals(value)) {
                        if (name) return value;
                        fallback = value;
                    }
                }
                position++;
            } else if (json[position] == '[' || json[position] == '{' || name || title) {
                return null;
            } else {
                while (position < size && json[position] != ',' && json[position] != '}') position++;
            }
            // Anything but a comma after a member ends the object. For {"title":"Up","year":2009},
            // the scan keeps "Up", skips 2009 to the brace, and returns "Up".
            if (position >= size || json[position++] != ',') return fallback;
        }
        return fallback;
    }

    interface NameVisitor {
        void visit(int index, String name);
    }

    /**
     * Run periodically during a build; throwing aborts the build, and the temporary file is then
     * removed.
     */
    interface Check {
        void run() throws IOException;
    }

    /**
     * Thrown when the directory can't be created, free space drops below RESERVE, the total cap is
     * exceeded, or a rename fails.
     */
    static final class NoRoom extends IOException {
        NoRoom() {
            super("Insufficient catalogue space");
        }
    }

    /**
     * Growable int list whose array doubles when full.
     */
    private static final class Offsets {
        int count;
        int[] values = new int[16];

        void add(int value) {
            if (count == values.length) values = Arrays.copyOf(values, count * 2);
            values[count++] = value;
        }
    }

    /**
     * Same as buildCount, but an empty catalogue is rejected.
     */
    static void build(File file, String section, int revision, InputStream source, Check check) throws Exception {
        buildCount(file, section, revision, source, check, false);
    }

    /**
     * Returns the number of rows written. Every size and count limit throws before the file is
     * published, leaving any existing index untouched.
     */
    static int buildCount(File file, String section, int revision, InputStream source, Check check,
            boolean allowEmpty) throws Exception {
        File directory = file.getParentFile();
        // The second isDirectory check accepts a directory that appeared between the first check
        // and mkdirs.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) throw new NoRoom();
        File temporary = File.createTempFile("loading", ".tmp", directory);
        int rows;
        try {
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(temporary), 64 * 1024));
                    JsonReader reader = new JsonReader(new BufferedReader(
                            new InputStreamReader(source, StandardCharsets.UTF_8), 32 * 1024))) {
                output.writeInt(MAGIC);
                output.writeInt(revision);
                Map<String, Offsets> groups = new LinkedHashMap<>();
                Offsets all = new Offsets();
                groups.put("", all);
                int memberships = 0;
                reader.beginArray();
                while (reader.hasNext()) {
                    // Runs whenever the row count is a multiple of 128, including before the first
                    // row; skipped elements leave the count unchanged, so the check can repeat.
                    if ((all.count & 127) == 0) {
                        check.run();
                        if (directory.getUsableSpace() < RESERVE) throw new NoRoom();
                    }
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String field = reader.nextName();
                        if ("category_ids".equals(field) || MultiVodActivity.FIELDS.contains(field)) {
                            item.put(field, LivePlaylists.readValue(reader));
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    String idField = "series".equals(section) ? "series_id" : "stream_id";
                    // The id field depends on the section, and rows with a missing or empty id are
                    // dropped.
                    if (item.optString(idField, "").isEmpty()) continue;
                    Set<String> categories = GuideChannels.categories(item);
                    // Categories are extracted first, then removed so they aren't stored in the
                    // row.
                    item.remove("category_ids");
                    byte[] payload = item.toString().getBytes(StandardCharsets.UTF_8);
                    if (payload.length > MAX_ROW || all.count >= MAX_ROWS
                            || output.size() + payload.length > MAX_FILE) throw new IOException("Catalogue exceeds limits");
                    // The recorded offset is the position of the length prefix that title reads
                    // back.
                    int offset = output.size();
                    all.add(offset);
                    for (String category : categories) {
                        // Total memberships across all categories are capped at 1,200,000.
                        if (category.length() > 1024 || ++memberships > 1200000) throw new IOException("Group limit");
                        Offsets values = groups.get(category);
                        if (values == null) {
                            if (groups.size() >= MAX_GROUPS) throw new IOException("Too many groups");
                            groups.put(category, values = new Offsets());
                        }
                        values.add(offset);
                    }
                    output.writeInt(payload.length);
                    output.write(payload);
                }
                reader.endArray();
                rows = all.count;
                // The array must be the whole document, and an empty result is allowed only with
                // allowEmpty.
                if (reader.peek() != JsonToken.END_DOCUMENT || !allowEmpty && rows == 0)
                    throw new IOException("Incomplete catalogue");
                // Insertion order is kept, so the empty label, which holds all rows, is written
                // first.
                int groupOffset = output.size();
                output.writeInt(groups.size());
                for (Map.Entry<String, Offsets> entry : groups.entrySet()) {
                    byte[] label = entry.getKey().getBytes(StandardCharsets.UTF_8);
                    output.writeInt(label.length);
                    output.write(label);
                    Offsets values = entry.getValue();
                    output.writeInt(values.count);
                    for (int index = 0; index < values.count; index++) output.writeInt(values.values[index]);
                }
                output.writeInt(groupOffset);
                if (output.size() > MAX_FILE) throw new IOException("Index too large");
            }
            // One last check after the streams are closed and before publishing.
            check.run();
            synchronized (PUBLISH) {
                // Counts the new file plus every other index except the target it replaces; for
                // example, a 60 MB build with 250 MB of other files totals 310 MB and passes.
                long total = temporary.length();
                File[] others = directory.listFiles((root, name) -> name.endsWith(".idx"));
                if (others != null)
                    for (File other : others) if (!other.equals(file)) total += other.length();
                if (total > MAX_TOTAL || !temporary.renameTo(file)) throw new NoRoom();
                // Evicts the old mapping so the next open maps the new file.
                recent.remove(file.getPath());
            }
        } finally {
            // After a successful rename the temporary name no longer exists, so this only removes
            // failed or aborted builds.
            temporary.delete();
        }
        return rows;
    }

    /**
     * Writes the revision into bytes 4–7 of an already complete index, then renames it over the
     * target and evicts any cached mapping.
     */
    static void publish(File complete, File file, int revision) throws IOException {
        synchronized (PUBLISH) {
            File directory = file.getParentFile();
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) throw new NoRoom();
            try (RandomAccessFile output = new RandomAccessFile(complete, "rw")) {
                output.seek(4);
                output.writeInt(revision);
            }
            if (!complete.renameTo(file)) throw new NoRoom();
            recent.remove(file.getPath());
        }
    }

    /**
     * Keeps one index per source and section. Other .idx files are deleted, and so are .tmp files
     * older than one hour.
     */
    static void prune(Context context, List<LivePlaylists.Source> sources) {
        Set<File> keep = new HashSet<>();
        for (LivePlaylists.Source source : sources)
            for (String section : TvVodWarm.SECTIONS) keep.add(file(context, source, section));
        synchronized (PUBLISH) {
            File[] files = new File(context.getFilesDir(), "tv-catalogues").listFiles();
            if (files == null) return;
            for (File file : files)
                if (file.getName().endsWith(".idx") && !keep.contains(file) || file.getName().endsWith(".tmp")
                        && System.currentTimeMillis() - file.lastModified() > 3600000L) {
                    recent.remove(file.getPath());
                    file.delete();
                }
        }
    }
}
