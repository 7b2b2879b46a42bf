package com.weltalix.television;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GuideDvrMarks {

    static final int NONE = 0;
    static final int SCHEDULED = 1;
    static final int RECORDING = 2;

    private final GuideActivity guide;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refresh(true); }
    };
    private Map<String, List<Range>> ranges = Collections.emptyMap();
    private long requestedWindow = Long.MIN_VALUE;
    private int revision;
    private boolean listening;
    private boolean loading;

    GuideDvrMarks(GuideActivity guide) {
        this.guide = guide;
    }

    void start() {
        if (listening) return;
        IntentFilter filter = new IntentFilter("com.weltalix.television.DVR_CHANGED");
        ContextCompat.registerReceiver(guide, receiver, filter,
                guide.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        listening = true;
        refresh(true);
    }

    void stop() {
        if (!listening) return;
        guide.unregisterReceiver(receiver);
        listening = false;
        revision++;
    }

    void refresh(boolean force) {
        long windowStart = guide.window;
        if (!listening || (!force && windowStart == requestedWindow)) return;
        requestedWindow = windowStart;
        revision++;
        if (!loading) load(windowStart, revision);
    }

    private void load(long windowStart, int token) {
        loading = true;
        Context context = guide.getApplicationContext();
        guide.playbackWorker.execute(() -> {
            Map<String, List<Range>> next = new HashMap<>();
            try {
                File file = context.getDatabasePath("tv-recordings.db");
                // Never create the recorder database merely to draw a visible guide.
                if (file.isFile()) {
                    DvrStore store = new DvrStore(context);
                    for (DvrStore.Slot slot : store.upcoming(windowStart, windowStart
                            + GuideTime.HORIZON_MS)) {
                        add(next, slot.rule.playlistId, slot.rule.channelId,
                                slot.start, slot.end, false);
                    }
                    for (DvrStore.Recording current : store.active()) {
                        boolean active = "recording".equals(current.status);
                        add(next, current.playlistId, current.channelId, current.start,
                                current.end, active);
                    }
                }
            } catch (SQLiteException ignored) {
                // Marks are strictly additive; a read failure just shows none.
                next.clear();
                Log.w("GuideDvrMarks", "Recording indicators could not be read");
            }
            guide.handler.post(() -> {
                loading = false;
                if (!listening || guide.destroyed) return;
                if (revision != token) {
                    load(requestedWindow, revision);
                    return;
                }
                if (!ranges.isEmpty() || !next.isEmpty()) {
                    ranges = next;
                    guide.repaintRecordingMarks();
                }
            });
        });
    }

    /**
     * One map lookup per element the painter already draws; no Cursor work
     * happens while drawing.
     */
    int forProgramme(String playlist, String channel, long start, long end, long now) {
        if (ranges.isEmpty()) return NONE;
        List<Range> mine = ranges.get(key(playlist, channel));
        if (mine == null) return NONE;
        int found = NONE;
        for (Range item : mine) {
            if (item.start >= end || item.end <= start) continue;
            if (item.recording && start <= now && now < end) return RECORDING;
            if (end > now) found = SCHEDULED;
        }
        return found;
    }

    private static String key(String playlist, String channel) {
        return playlist + '\u0000' + channel;
    }

    private static void add(Map<String, List<Range>> result, String playlist, String channel,
            long start, long end, boolean recording) {
        String key = key(playlist, channel);
        List<Range> mine = result.get(key);
        if (mine == null) {
            mine = new ArrayList<>();
            result.put(key, mine);
        }
        mine.add(new Range(start, end, recording));
    }

    private static final class Range {
        final long start;
        final long end;
        final boolean recording;
        Range(long start, long end, boolean recording) {
            this.start = start; this.end = end; this.recording = recording;
        }
    }
}
