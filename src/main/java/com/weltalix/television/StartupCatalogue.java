package com.weltalix.television;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The saved channel catalogue, read once in the background while the intro plays, so the first
 * screens and search reuse it instead of reading every playlist's files again. It is kept only for
 * the playlists it was read for and dropped when memory runs low or a playlist changes.
 */
final class StartupCatalogue {
    private static final ExecutorService reader = Executors.newSingleThreadExecutor();
    private static Future<LivePlaylists.Catalogue> retained;
    private static List<String> scopes;

    private StartupCatalogue() {}

    static synchronized void warm(Context context) {
        if (retained != null) return;
        Context app = context.getApplicationContext();
        List<LivePlaylists.Source> sources = LivePlaylists.profiles(app);
        scopes = scopes(sources);
        retained = reader.submit(() -> LivePlaylists.cached(app, sources));
    }

    /** The retained catalogue when it was read for the same playlists, else null. */
    static LivePlaylists.Catalogue reuse(Context context, List<LivePlaylists.Source> sources) {
        Future<LivePlaylists.Catalogue> pending;
        synchronized (StartupCatalogue.class) {
            if (retained == null || !scopes.equals(scopes(sources))) return null;
            pending = retained;
        }
        try { return pending.get(); } catch (Exception failed) { return null; }
    }

    static synchronized void clear() {
        if (retained != null) retained.cancel(true);
        retained = null;
        scopes = null;
    }

    static void clearRetained() { clear(); }

    private static List<String> scopes(List<LivePlaylists.Source> sources) {
        List<String> out = new ArrayList<>();
        for (LivePlaylists.Source source : sources) out.add(source.scope);
        return out;
    }
}
