/*
 * Keeps recording rules and recording history in a SQLite database. The timers table holds one row
 * per rule with the start of its next pending occurrence; the recordings table holds one row per
 * occurrence given to the recorder. Rule computes occurrences that keep the first occurrence's
 * local times in the rule's stored time zone. save rejects rules that overlap themselves, active
 * recordings or other timers; collectDue turns due occurrences into queued or missed rows and
 * moves each timer on. A recorder then calls claim, setOutput and finish on a row, and each change
 * sends ACTION_CHANGED to this app only.
 */
package com.weltalix.television;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/** Durable schedule/history store. */
final class DvrStore {
    /**
     * Broadcast action sent by changed(); the intent is limited to this app's own package.
     */
    static final String ACTION_CHANGED = "com.weltalix.television.DVR_CHANGED";
    /**
     * Repeat codes stored in the timers repeat column; Rule rejects any other value.
     */
    static final String ONCE = "once", DAILY = "daily", WEEKLY = "weekly", WEEKDAYS = "weekdays", DATABASE_NAME = "tv-recordings.db";

    /**
     * Fixed 24-hour day in milliseconds; local midnight below is found as a zone-shifted time
     * minus its remainder modulo DAY.
     */
    private static final long DAY = 86_400_000L;
    /**
     * One open helper is shared by every store built from the same application context; both
     * fields are guarded by the DvrStore class lock.
     */
    private static Helper helper;
    private static Context helperOwner;

    private final Context context;
    private final SQLiteDatabase db;

    /**
     * Opens the database through the shared helper; a store built from a different application
     * context closes that helper and opens a new one. The lock keeps two stores from creating
     * helpers at the same time.
     */
    DvrStore(Context context) {
        this.context = context.getApplicationContext();
        synchronized (DvrStore.class) {
            if (helperOwner != this.context) {
                if (helper != null) helper.close();
                helper = new Helper(this.context);
                helperOwner = this.context;
            }
            db = helper.getWritableDatabase();
        }
    }

    /**
     * Validated repeat rule: start and end give the first occurrence, until caps the last date (0
     * means no limit), and zone names the time zone whose wall clock later occurrences follow.
     */
    static final class Rule {
        final String id, playlistId, channelId, channelName, title, repeat, zone;
        final long start, end, until;
        private final TimeZone clockZone;
        /**
         * Milliseconds from local midnight of the first start's day to its local end; more than
         * one DAY when the first occurrence ends on the next day.
         */
        private final long localEndFromStartOfDay;

        /**
         * Binds the rule to the device's current default time zone.
         */
        Rule(String id, String playlistId, String channelId, String channelName, String title,
             long start, long end, String repeat, long until) {
            this(id, playlistId, channelId, channelName, title, start, end, repeat, until,
                    TimeZone.getDefault().getID());
        }

        private Rule(String id, String playlistId, String channelId, String channelName,
                     String title, long start, long end, String repeat, long until, String zone) {
            // Empty ids and ids containing :// are rejected for both playlist and channel.
            if (playlistId == null || playlistId.isEmpty() || channelId == null || channelId.isEmpty()
                    || channelId.contains("://") || playlistId.contains("://"))
                throw new IllegalArgumentException("Choose a channel from a saved playlist.");
            if (start <= 0 || end <= start)
                throw new IllegalArgumentException("Choose an end time after the start time.");
            if (!ONCE.equals(repeat) && !DAILY.equals(repeat) && !WEEKLY.equals(repeat) && !WEEKDAYS.equals(repeat))
                throw new IllegalArgumentException("Choose how often to record.");
            // An empty id gets a random UUID, a blank channel name becomes Live TV, and a blank
            // title becomes the channel name.
            this.id = id == null || id.isEmpty() ? UUID.randomUUID().toString() : id;
            this.playlistId = playlistId;
            this.channelId = channelId;
            this.channelName = channelName == null || channelName.trim().isEmpty() ? "Live TV" : channelName;
            this.title = title == null || title.trim().isEmpty() ? this.channelName : title.trim();
            this.start = start;
            this.end = end;
            this.repeat = repeat;
            this.until = until;
            this.zone = zone;
            this.clockZone = TimeZone.getTimeZone(zone);
            long localStart = start + clockZone.getOffset(start);
            long localEnd = end + clockZone.getOffset(end);
            // Example: a first occurrence from 22:00 to 01:00 local gives localStart % DAY = 22 h,
            // so this field is 25 h and later occurrences end at 01:00 on the following day.
            this.localEndFromStartOfDay = localEnd - (localStart - localStart % DAY);
        }

        long duration() { return end - start; }

        /**
         * Returns the end of the occurrence starting at occurrence. ONCE rules and the first start
         * add the plain duration; other occurrences aim for the same local end time as the first
         * one, so a 20:00 to 22:00 rule still ends at local 22:00 across a daylight-saving change.
         */
        long endAt(long occurrence) {
            long byDuration = occurrence + duration();
            if (ONCE.equals(repeat) || occurrence == start) return byDuration;
            long localDay = occurrence + clockZone.getOffset(occurrence);
            long intendedLocalEnd = localDay - localDay % DAY + localEndFromStartOfDay;
            // Converts the local target back to UTC with the offset at the plain end; if the
            // offset differs across a change, the offset at the corrected time is tried as well
            // and the later result is kept.
            long corrected = intendedLocalEnd - clockZone.getOffset(byDuration);
            if (corrected == byDuration) return corrected;
            long resolved = intendedLocalEnd - clockZone.getOffset(corrected);
            corrected = Math.max(corrected, resolved);
            // A result at or before the start falls back to start plus duration, so every
            // occurrence has positive length.
            return corrected > occurrence ? corrected : byDuration;
        }

        /**
         * Returns the first occurrence starting at or after cursor whose end is later than
         * boundary, or -1. The search jumps to boundary minus the duration, and two more days for
         * repeats to cover endAt's shifts, since earlier starts cannot end after boundary; the
         * loop then drops any that still end at or before it.
         */
        long firstEndingAfter(long cursor, long boundary) {
            long search = boundary - duration() - (ONCE.equals(repeat) ? 0 : DAY * 2) + 1;
            long candidate = nextAtOrAfter(Math.max(cursor, search));
            while (candidate >= 0 && endAt(candidate) <= boundary)
                candidate = nextAtOrAfter(candidate + 1);
            return candidate;
        }

        /**
         * Returns the first occurrence at or after both threshold and start, or -1. Repeats scan
         * at most eight local dates from the later of the two, putting the first start's time of
         * day on each; eight dates reach a weekly slot a full week ahead when today's slot has
         * already passed.
         */
        long nextAtOrAfter(long threshold) {
            if (ONCE.equals(repeat)) return start >= threshold ? start : -1;
            TimeZone tz = clockZone;
            Calendar original = Calendar.getInstance(tz);
            original.setTimeInMillis(start);
            Calendar day = Calendar.getInstance(tz);
            day.setTimeInMillis(Math.max(start, threshold));
            Calendar lastDate = null;
            if (until > 0) {
                lastDate = Calendar.getInstance(tz);
                lastDate.setTimeInMillis(until);
            }
            for (int i = 0; i <= 7; i++) {
                Calendar candidate = (Calendar) day.clone();
                for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND})
                    candidate.set(field, original.get(field));
                int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
                boolean matches = DAILY.equals(repeat)
                        || WEEKLY.equals(repeat) && dayOfWeek == original.get(Calendar.DAY_OF_WEEK)
                        || WEEKDAYS.equals(repeat) && dayOfWeek != Calendar.SUNDAY
                                && dayOfWeek != Calendar.SATURDAY;
                // On the first start's own date the stored start is used as is, not a recomputed
                // time.
                long time = sameDate(day, original) ? start : candidate.getTimeInMillis();
                // until ends the rule after its whole calendar date, not at its exact instant: a
                // date past until returns -1 unless it is until's own date.
                if (lastDate != null && day.getTimeInMillis() > until && !sameDate(day, lastDate))
                    return -1;
                if (matches && time >= threshold && time >= start) return time;
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            return -1;
        }

        private static boolean sameDate(Calendar a, Calendar b) {
            return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                    && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
        }
    }

    /**
     * One occurrence of a rule; end comes from Rule.endAt, so it follows the rule's local end
     * time.
     */
    static final class Slot {
        final Rule rule;
        final long start, end;
        Slot(Rule rule, long start) { this.rule = rule; this.start = start; this.end = rule.endAt(start); }
    }

    /**
     * One recordings row read from the cursor's current position; statuses written in this class
     * are queued, recording, saved, partial, failed and missed.
     */
    static final class Recording {
        final String id, ruleId, playlistId, channelId, channelName, title, status, uri, message;
        final long start, end, bytes;
        Recording(Cursor c) {
            id = stringColumn(c, "id"); ruleId = stringColumn(c, "rule_id");
            playlistId = stringColumn(c, "playlist"); channelId = stringColumn(c, "channel");
            channelName = stringColumn(c, "name"); title = stringColumn(c, "title");
            status = stringColumn(c, "status"); uri = stringColumn(c, "uri");
            message = stringColumn(c, "message");
            start = longColumn(c, "start"); end = longColumn(c, "end"); bytes = longColumn(c, "bytes");
        }
    }

    private static String stringColumn(Cursor c, String key) {
        return c.getString(c.getColumnIndexOrThrow(key));
    }

    private static long longColumn(Cursor c, String key) {
        return c.getLong(c.getColumnIndexOrThrow(key));
    }

    /**
     * Rebuilds the rule with its stored zone, so it keeps its original time zone after the device
     * zone changes; the slot starts at the row's next column.
     */
    private static Slot readSlot(Cursor c) {
        Rule rule = new Rule(
                stringColumn(c, "id"), stringColumn(c, "playlist"), stringColumn(c, "channel"),
                stringColumn(c, "name"), stringColumn(c, "title"), longColumn(c, "start"), longColumn(c, "end"),
                stringColumn(c, "repeat"), longColumn(c, "until"), stringColumn(c, "zone"));
        return new Slot(rule, longColumn(c, "next"));
    }

    /**
     * Every timer with its next pending occurrence, earliest first, ties ordered by id.
     */
    List<Slot> upcoming() {
        ArrayList<Slot> result = new ArrayList<>();
        try (Cursor c = db.query("timers", null, null, null, null, null, "next, id")) {
            while (c.moveToNext()) result.add(readSlot(c));
        }
        return result;
    }

    /** Expands only the requested calendar window; repeat rules stay the source of truth. */
    List<Slot> upcoming(long from, long to) {
        List<Slot> result = new ArrayList<>();
        if (to <= from) return result;
        for (Slot slot : upcoming()) {
            Rule rule = slot.rule;
            // Begins at the first occurrence ending after from, so one already running at from is
            // included, then takes each later start before to.
            for (long time = rule.firstEndingAfter(slot.start, from);
                    time >= 0 && time < to; time = rule.nextAtOrAfter(time + 1))
                result.add(new Slot(rule, time));
        }
        // The sort is stable, so slots with equal starts keep the order of upcoming().
        Collections.sort(result, (a, b) -> Long.compare(a.start, b.start));
        return result;
    }

    private List<Recording> records(String selection, String... args) {
        ArrayList<Recording> result = new ArrayList<>();
        // Newest occurrence first.
        try (Cursor c = db.query("recordings", null, selection, args, null, null, "start DESC, id")) {
            while (c.moveToNext()) result.add(new Recording(c));
        }
        return result;
    }

    List<Recording> recordings() { return records(null); }
    /**
     * Rows the recorder may still act on; finish only updates these and removeRecording refuses
     * them.
     */
    List<Recording> active() { return records("status IN ('queued','recording')"); }

    Recording recording(String id) {
        List<Recording> rows = records("id=?", id);
        // null when no row has this id.
        return rows.isEmpty() ? null : rows.get(0);
    }

    void changed() {
        context.sendBroadcast(new Intent(ACTION_CHANGED).setPackage(context.getPackageName()));
    }

    private static ContentValues channelValues(Rule r) {
        ContentValues v = new ContentValues();
        v.put("playlist", r.playlistId); v.put("channel", r.channelId);
        v.put("name", r.channelName); v.put("title", r.title);
        return v;
    }

    /**
     * Stores the rule, replacing any with the same id, with next set to its first occurrence
     * ending after now, which may already be running. Throws IllegalArgumentException when no
     * occurrence remains or repeats overlap, IllegalStateException on a conflict; ACTION_CHANGED
     * is sent only after the commit.
     */
    void save(Rule rule, long now) {
        long next = rule.firstEndingAfter(rule.start, now);
        if (next < 0) throw new IllegalArgumentException("This recording has already ended. Choose a future date.");
        // Never create a physically simultaneous repeat: about a year of occurrences is checked,
        // which keeps very short repeat rules bounded.
        if (!ONCE.equals(rule.repeat)) {
            long current = next;
            long limit = current + 370L * DAY;
            while (current <= limit) {
                long following = rule.nextAtOrAfter(current + 1);
                if (following < 0) break;
                // Each occurrence must end by the start of the next one; a daily rule lasting 25
                // hours fails here.
                if (rule.endAt(current) > following)
                    throw new IllegalArgumentException("This recording would overlap its next repeat. Choose an earlier stop time.");
                current = following;
            }
        }
        db.beginTransaction();
        try {
            // Checked inside the transaction, so the conflict scan and the write see the same
            // rows.
            checkConflicts(new Slot(rule, next));
            ContentValues v = channelValues(rule);
            v.put("id", rule.id); v.put("start", rule.start); v.put("end", rule.end);
            v.put("repeat", rule.repeat); v.put("until", rule.until);
            v.put("zone", rule.zone); v.put("next", next);
            // Replace keeps a single timers row per id, so saving an edited rule overwrites its
            // old row and next.
            db.replaceOrThrow("timers", null, v);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        changed();
    }

    /**
     * Throws when the proposed rule would run during an active recording or overlap another timer.
     * For each active recording, the proposed rule's first occurrence ending after the recording
     * starts overlaps it if it starts before the recording ends. Timers with the proposed id are
     * skipped, so an edited rule is not compared with its old copy.
     */
    private void checkConflicts(Slot proposed) {
        for (Recording active : active()) {
            long occurrence = proposed.rule.firstEndingAfter(proposed.start, active.start);
            if (occurrence >= 0 && occurrence < active.end)
                throw new IllegalStateException("“" + active.title + "” is already recording. Stop it in Recordings or choose a different time.");
        }
        for (Slot existing : upcoming())
            if (!existing.rule.id.equals(proposed.rule.id) && overlaps(proposed, existing))
                throw new IllegalStateException("This device can record one channel at a time. Change the time or cancel “" + existing.rule.title + "” in Upcoming.");
    }

    /** Finds the first actual overlapping pair in a bounded recurrence window. */
    static boolean overlaps(Slot first, Slot second) {
        Rule a = first.rule, b = second.rule;
        long anchor = Math.max(first.start, second.start);
        long aStart = a.firstEndingAfter(first.start, anchor);
        long bStart = b.firstEndingAfter(second.start, anchor);
        long limit = anchor + 370L * DAY;
        // Both sequences start at the later slot start and are compared for about a year; each
        // step moves the one that ends first to its first occurrence ending after the other's
        // start. Example: daily 20:00 to 21:00 and weekly 20:30 to 21:30 meet on the weekly day,
        // since 20:00 < 21:30 and 20:30 < 21:00.
        while (aStart >= 0 && bStart >= 0 && aStart <= limit && bStart <= limit) {
            long aEnd = a.endAt(aStart), bEnd = b.endAt(bStart);
            // Half-open intervals: one ending exactly when the other starts does not overlap.
            if (aStart < bEnd && bStart < aEnd) return true;
            if (aEnd <= bStart) aStart = a.firstEndingAfter(aStart + 1, bStart);
            else bStart = b.firstEndingAfter(bStart + 1, aStart);
        }
        return false;
    }

    /**
     * Moves a timer's next to its first occurrence at or after threshold, or deletes the timer
     * when none is left, as for a ONCE rule or a repeat past until.
     */
    private void advance(Slot slot, long threshold) {
        long next = slot.rule.nextAtOrAfter(threshold);
        if (next < 0) db.delete("timers", "id=?", new String[]{slot.rule.id});
        else {
            ContentValues v = new ContentValues(); v.put("next", next);
            db.update("timers", v, "id=?", new String[]{slot.rule.id});
        }
    }

    /**
     * Moves past the stored next occurrence's start; an unknown id changes nothing but still sends
     * ACTION_CHANGED.
     */
    void skip(String id) {
        db.beginTransaction();
        try (Cursor c = db.query("timers", null, "id=?", new String[]{id}, null, null, null)) {
            if (c.moveToFirst()) { Slot slot = readSlot(c); advance(slot, slot.start + 1); }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        changed();
    }

    /**
     * Deletes the rule only; recordings rows already made from it stay.
     */
    void cancel(String id) {
        db.delete("timers", "id=?", new String[]{id});
        changed();
    }

    /**
     * The id joins rule id and occurrence start, so each occurrence gets at most one recordings
     * row; with CONFLICT_IGNORE a repeat insert keeps the first row and its status, and the same
     * id is still returned.
     */
    private String insertSnapshot(Slot slot, String status, String message) {
        Rule r = slot.rule;
        String id = r.id + "_" + slot.start;
        ContentValues v = channelValues(r);
        v.put("id", id); v.put("rule_id", r.id); v.put("start", slot.start);
        v.put("end", slot.end); v.put("status", status); v.put("message", message);
        db.insertWithOnConflict("recordings", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        return id;
    }

    /**
     * Starts a one-off recording now: builds a ONCE rule from now to the input's end, checks
     * conflicts and queues it straight into recordings without a timers row. Returns the recording
     * id, the rule id joined with now.
     */
    String instant(Rule input, long now) {
        if (input.end <= now) throw new IllegalArgumentException("Choose a later stop time.");
        Rule r = new Rule(input.id, input.playlistId, input.channelId, input.channelName,
                input.title, now, input.end, ONCE, 0);
        Slot slot = new Slot(r, now);
        db.beginTransaction();
        String id;
        try {
            checkConflicts(slot);
            id = insertSnapshot(slot, "queued", "");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        changed();
        return id;
    }

    /**
     * Runs in one transaction: queued rows whose end has passed become missed, then each timer
     * whose next has started is turned into a recordings row and moved past now. ACTION_CHANGED is
     * sent only if some row or timer changed.
     */
    void collectDue(long now) {
        boolean changed;
        db.beginTransaction();
        try {
            ContentValues missed = new ContentValues();
            missed.put("status", "missed");
            missed.put("message", "The device could not start before this recording ended.");
            changed = db.update("recordings", missed,
                    "status='queued' AND end<=?", new String[]{String.valueOf(now)}) > 0;
            for (Slot slot : upcoming()) {
                // upcoming() is ordered by next, so the first future timer ends the scan.
                if (slot.start > now) break;
                changed = true;
                // An occurrence that already ended is logged as missed; a later occurrence of the
                // same rule that has already started by now is queued instead.
                if (slot.end <= now) {
                    insertSnapshot(slot, "missed", "The device was unavailable during this recording.");
                    long current = slot.rule.firstEndingAfter(slot.start + 1, now);
                    if (current >= 0 && current <= now)
                        insertSnapshot(new Slot(slot.rule, current), "queued", "");
                } else insertSnapshot(slot, "queued", "");
                // now + 1 moves next past every occurrence handled in this call.
                advance(slot, now + 1);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        if (changed) changed();
    }

    /**
     * Moves a queued row to recording and returns true only when this single UPDATE changed
     * exactly one row, so of two callers for the same id only the first gets true.
     */
    boolean claim(String id) {
        ContentValues v = new ContentValues(); v.put("status", "recording");
        boolean claimed = db.update("recordings", v,
                "id=? AND status='queued'", new String[]{id}) == 1;
        if (claimed) changed();
        return claimed;
    }

    /**
     * Applies only while the row is recording; null becomes an empty string for the NOT NULL
     * column.
     */
    void setOutput(String id, String uri) {
        ContentValues v = new ContentValues(); v.put("uri", uri == null ? "" : uri);
        db.update("recordings", v, "id=? AND status='recording'", new String[]{id});
    }

    /**
     * Records a final status; only rows still queued or recording change, so a finished result is
     * not overwritten. Negative byte counts are stored as 0 and null text as empty.
     */
    void finish(String id, String status, String uri, long bytes, String message) {
        if (!"saved".equals(status) && !"partial".equals(status)
                && !"failed".equals(status) && !"missed".equals(status))
            throw new IllegalArgumentException("Invalid recording result");
        ContentValues v = new ContentValues();
        v.put("status", status); v.put("uri", uri == null ? "" : uri);
        v.put("bytes", Math.max(0, bytes)); v.put("message", message == null ? "" : message);
        if (db.update("recordings", v,
                "id=? AND status IN ('queued','recording')", new String[]{id}) > 0) changed();
    }

    /** Removes history only. */
    void removeRecording(String id) {
        if (db.delete("recordings", "id=? AND status NOT IN ('queued','recording')", new String[]{id}) > 0)
            changed();
    }

    /**
     * Schema version 1; onUpgrade throws, so opening a database stored with an older version
     * fails. The status index serves the queued and recording lookups.
     */
    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) { super(context, DATABASE_NAME, null, 1); }

        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE timers (id TEXT PRIMARY KEY, playlist TEXT NOT NULL, channel TEXT NOT NULL,"
                    + "name TEXT NOT NULL,title TEXT NOT NULL,start INTEGER NOT NULL,end INTEGER NOT NULL,"
                    + "repeat TEXT NOT NULL,until INTEGER NOT NULL,zone TEXT NOT NULL,next INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE recordings (id TEXT PRIMARY KEY,rule_id TEXT NOT NULL,playlist TEXT NOT NULL,"
                    + "channel TEXT NOT NULL,name TEXT NOT NULL,title TEXT NOT NULL,start INTEGER NOT NULL,"
                    + "end INTEGER NOT NULL,status TEXT NOT NULL,uri TEXT NOT NULL DEFAULT '',"
                    + "bytes INTEGER NOT NULL DEFAULT 0,message TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE INDEX recordings_status ON recordings(status)");
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            throw new IllegalStateException("Unknown recording database version");
        }
    }
}
