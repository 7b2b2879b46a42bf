package com.weltalix.television;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The saved channel catalogue, read once in the background while the intro plays, so search can
 * reuse it instead of reading every playlist's files again. It is reused only for the same saved
 * playlists and only while none of them has updated since; it is dropped when memory runs low or
 * a playlist is saved.
 */
final class StartupCatalogue {
    private static final ExecutorService reader = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "startup-catalogue");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    private static Future<LivePlaylists.Catalogue> retained;
    private static List<String> profiles;
    private static long readAt;

    private StartupCatalogue() {}

    /** Starts reading the saved catalogue unless one is already retained. */
    static synchronized void warm(Context context) {
        if (retained != null) return;
        Context app = context.getApplicationContext();
        List<LivePlaylists.Source> sources = LivePlaylists.profiles(app);
        if (sources.isEmpty()) return;
        profiles = profiles(sources);
        readAt = System.currentTimeMillis();
        retained = reader.submit(() -> LivePlaylists.cached(app, sources));
    }

    /**
     * The retained catalogue when it was read for these playlists and none has updated since,
     * waiting for the read to finish; else null.
     */
    static LivePlaylists.Catalogue reuse(Context context, List<LivePlaylists.Source> sources) {
        Future<LivePlaylists.Catalogue> pending;
        synchronized (StartupCatalogue.class) {
            if (retained == null || !profiles.equals(profiles(sources))) return null;
            SharedPreferences prefs = UpdatePolicy.prefs(context);
            for (LivePlaylists.Source source : sources)
                if (prefs.getLong("playlist_updated:" + source.scope, 0) >= readAt) return null;
            pending = retained;
        }
        try { return pending.get(); } catch (Exception failed) { return null; }
    }

    /** Drops the retained catalogue, stopping a read still running. */
    static synchronized void clear() {
        if (retained != null) retained.cancel(true);
        retained = null;
        profiles = null;
    }

    /** Called when memory runs low; the mapped VOD indexes are let go as well. */
    static void clearRetained() {
        clear();
        TvVodIndex.trimMemory();
    }

    private static List<String> profiles(List<LivePlaylists.Source> sources) {
        List<String> out = new ArrayList<>();
        for (LivePlaylists.Source source : sources) out.add(source.profile.toString());
        return out;
    }
}
