/*
 * Keeps one playlist's programme guide in its own SQLite database, guide_<digest of scope>.db.
 * The programme table holds one row per airing, keyed by the guide's channel id (or
 * "stream:<id>" for programmes tied to a stream); channel_names maps each channel id to its
 * display names and to "normalized:" forms of them, so channels without a guide id can still be
 * matched by name. Times are milliseconds since the epoch.
 */
package com.weltalix.television;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

final class GuideStore extends SQLiteOpenHelper implements Closeable {
    /** The single-account guide of older versions, before each playlist had its own. */
    private static final String LEGACY = "guide.db";

    static final class Program {
        final String title, description;
        final long start, end;

        Program(String title, String description, long start, long end) {
            this.title = title == null ? "" : title;
            this.description = description == null ? "" : description;
            this.start = start;
            this.end = end;
        }
    }

    private final Context context;

    GuideStore(Context context, String scope) {
        super(context, name(scope), null, 1);
        this.context = context.getApplicationContext();
    }

    private static String name(String scope) {
        return "guide_" + LivePlaylists.digest(scope == null ? "" : scope) + ".db";
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE programme(channel TEXT NOT NULL, start INTEGER NOT NULL, "
                + "end INTEGER NOT NULL, title TEXT, description TEXT)");
        db.execSQL("CREATE INDEX programme_channel ON programme(channel, start)");
        db.execSQL("CREATE INDEX programme_start ON programme(start)");
        db.execSQL("CREATE TABLE channel_names(id TEXT NOT NULL, name TEXT NOT NULL)");
        db.execSQL("CREATE INDEX channel_names_name ON channel_names(name)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) { }

    /** Moves the legacy guide to this scope's file unless the scope already has one. */
    static void migrateLegacy(Context context, String scope) {
        File legacy = context.getDatabasePath(LEGACY), target = context.getDatabasePath(name(scope));
        if (!legacy.isFile() || target.exists()) return;
        if (legacy.renameTo(target)) context.deleteDatabase(LEGACY);
    }

    /** Lower-case letters and digits of a channel name, without a trailing quality tag. */
    static String normalize(String name) {
        String folded = name == null ? "" : name.toLowerCase(Locale.ROOT)
                .replaceAll("[\\[(].*?[\\])]", " ")
                .replaceAll("\\s+(uhd|fhd|hd|sd|4k|hevc)\\s*$", "");
        return folded.replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /** Programmes overlapping [from, to), earliest first. */
    List<Program> list(String channel, long from, long to) {
        List<Program> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT title,description,start,end "
                + "FROM programme WHERE channel=? AND end>? AND start<? ORDER BY start",
                new String[]{channel, Long.toString(from), Long.toString(to)})) {
            while (cursor.moveToNext()) rows.add(new Program(cursor.getString(0),
                    cursor.getString(1), cursor.getLong(2), cursor.getLong(3)));
        }
        return rows;
    }

    /**
     * The channel's programmes by guide id; a channel without one ("" or "null") is matched by
     * its name, then by the normalized name, when exactly one guide channel carries it.
     */
    List<Program> forChannel(String epgId, String name, long from, long to) {
        String id = epgId == null ? "" : epgId.trim();
        if (id.isEmpty() || id.equals("null")) {
            id = alias(name);
            if (id == null) id = alias("normalized:" + normalize(name));
            if (id == null) return new ArrayList<>();
        }
        List<Program> rows = list(id, from, to);
        if (rows.isEmpty() && !id.equals(id.toLowerCase(Locale.ROOT)))
            rows = list(id.toLowerCase(Locale.ROOT), from, to);
        return rows;
    }

    private String alias(String name) {
        if (name == null || name.isEmpty()) return null;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT DISTINCT id FROM channel_names WHERE name=? LIMIT 2", new String[]{name})) {
            return cursor.getCount() == 1 && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The first of keys that holds a time: epoch seconds or milliseconds, or a date text. */
    long entryTime(JSONObject row, String... keys) {
        for (String key : keys) {
            String value = row.optString(key, "").trim();
            if (value.isEmpty() || value.equals("null")) continue;
            long time;
            if (value.matches("\\d{1,18}")) {
                time = Long.parseLong(value);
                if (time < 100_000_000_000L) time *= 1000L;
            } else time = GuideTime.parse(value);
            if (time > 0) return time;
        }
        return 0;
    }

    /** Throws when the guide was cleared since token was read, so a running update stops. */
    void checkGeneration(int token) throws IOException {
        if (UpdatePolicy.prefs(context).getInt("epg_generation", 0) != token)
            throw new IOException("The guide was cleared during the update.");
    }

    /**
     * Replaces the whole guide with an XMLTV document (plain or gzip). Times without an offset
     * are read in the playlist's timezone.
     */
    void replace(InputStream xmltv, String timezone) throws Exception {
        int token = UpdatePolicy.prefs(context).getInt("epg_generation", 0);
        InputStream in = new BufferedInputStream(xmltv);
        in.mark(2);
        boolean gzip = in.read() == 0x1f & in.read() == 0x8b;
        in.reset();
        if (gzip) in = new GZIPInputStream(in);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try (SQLiteStatement names = db.compileStatement("INSERT INTO channel_names(id,name) VALUES(?,?)");
             SQLiteStatement programmes = db.compileStatement(
                     "INSERT INTO programme(channel,start,end,title,description) VALUES(?,?,?,?,?)")) {
            db.delete("programme", null, null);
            db.delete("channel_names", null, null);
            String channel = null, text = null, title = "", description = "";
            long start = 0, end = 0;
            int count = 0;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    text = null;
                    if (parser.getName().equals("channel")) channel = parser.getAttributeValue(null, "id");
                    else if (parser.getName().equals("programme")) {
                        channel = parser.getAttributeValue(null, "channel");
                        start = GuideTime.parseProvider(parser.getAttributeValue(null, "start"), timezone);
                        end = GuideTime.parseProvider(parser.getAttributeValue(null, "stop"), timezone);
                        title = ""; description = "";
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG && channel != null) {
                    String tag = parser.getName(), value = text == null ? "" : text.trim();
                    text = null;
                    if (tag.equals("display-name") && !value.isEmpty()) {
                        insert(names, channel, value);
                        insert(names, channel, "normalized:" + normalize(value));
                    } else if (tag.equals("title") && title.isEmpty()) title = value;
                    else if (tag.equals("desc") && description.isEmpty()) description = value;
                    else if (tag.equals("programme")) {
                        if (start > 0 && end > start) {
                            programmes.bindString(1, channel);
                            programmes.bindLong(2, start);
                            programmes.bindLong(3, end);
                            programmes.bindString(4, title);
                            programmes.bindString(5, description);
                            programmes.executeInsert();
                            if (++count % 5000 == 0) checkGeneration(token);
                        }
                        channel = null;
                    } else if (tag.equals("channel")) channel = null;
                }
            }
            checkGeneration(token);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    private static void insert(SQLiteStatement statement, String id, String name) {
        statement.bindString(1, id);
        statement.bindString(2, name);
        statement.executeInsert();
    }
}
