package com.weltalix.television;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Background refresh of playlists and guide listings on the schedule UpdatePolicy keeps. One
 * worker runs every refresh, so settings actions and scheduled updates never overlap.
 */
final class AppUpdates {
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final long CHECK_MS = 60 * 60 * 1000L;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static boolean started;
    private static Runnable pending;

    private AppUpdates() {}

    /**
     * Checks at once which playlists and guides are due, then again every hour. The first check
     * of the process counts as the app's start for the update-on-start settings.
     */
    static synchronized void schedule(Context context) {
        Context app = context.getApplicationContext();
        final boolean startup = !started;
        started = true;
        if (pending != null) main.removeCallbacks(pending);
        pending = () -> schedule(app);
        main.postDelayed(pending, CHECK_MS);
        worker.execute(() -> {
            for (LivePlaylists.Source source : LivePlaylists.sources(app)) {
                try {
                    if (UpdatePolicy.playlistDue(app, source.profile, startup)) updatePlaylist(app, source.id);
                    if (source.profile.optBoolean("include_tv", true) && UpdatePolicy.epgDue(app, source, startup))
                        updateEpg(app, Collections.singletonList(source));
                } catch (Exception ignored) {
                    // A failed refresh keeps the saved data; the next check tries again.
                }
            }
        });
    }

    /** Refreshes one playlist, or every playlist for a null id; false when any of them failed. */
    static boolean updatePlaylist(Context context, String id) throws Exception {
        List<LivePlaylists.Source> chosen = new ArrayList<>();
        for (LivePlaylists.Source source : LivePlaylists.sources(context))
            if (id == null || id.equals(source.id)) chosen.add(source);
        if (chosen.isEmpty()) return id == null;
        LivePlaylists.Catalogue catalogue = LivePlaylists.load(context, chosen, LivePlaylists.network(), true);
        UpdatePolicy.change(context, chosen);
        return catalogue.unavailable == 0;
    }

    /** Downloads the guide of each source into its GuideStore; false when any download failed. */
    static boolean updateEpg(Context context, List<LivePlaylists.Source> sources) {
        boolean ok = true;
        for (LivePlaylists.Source source : sources) {
            SharedPreferences prefs = UpdatePolicy.prefs(context);
            prefs.edit().putLong("epg_attempt:" + source.scope, System.currentTimeMillis()).apply();
            String status = "Updated";
            try {
                String secret = source.secret(context);
                if ("stalker".equals(Portal.type(source.profile))) {
                    try (GuideStore store = new GuideStore(context, source.scope)) {
                        status = "Updated · " + StalkerClient.epg(new JSONObject(secret), context, store) + " programmes";
                    }
                    markEpg(context, source);
                } else {
                    String url = guideUrl(context, source);
                    if (url.isEmpty()) status = "This playlist names no guide";
                    else {
                        try (InputStream in = Portal.open(url, Collections.emptyMap(), Long.MAX_VALUE)) {
                            new GuideStore(context, source.scope).replace(in, source.timezone);
                        }
                        markEpg(context, source);
                    }
                }
            } catch (Exception failed) {
                ok = false;
                status = failed.getMessage() == null ? "Update failed" : "Update failed: " + failed.getMessage();
            }
            // Shown for each playlist under Settings, EPG.
            prefs.edit().putString("epg_status:" + source.scope, status).apply();
        }
        return ok;
    }

    private static void markEpg(Context context, LivePlaylists.Source source) {
        context.getSharedPreferences("guide_meta", 0).edit()
                .putLong("updated:" + source.scope, System.currentTimeMillis()).apply();
        UpdatePolicy.prefs(context).edit().putBoolean("epg_cleared", false).apply();
    }

    /** The XMLTV address: the login's own guide, or the one an imported playlist names. */
    static String guideUrl(Context context, LivePlaylists.Source source) throws Exception {
        if (!Portal.other(source)) return source.xmltv();
        JSONObject portal = new JSONObject(source.secret(context));
        return Portal.value(portal, "epg_override", "epg");
    }

    /** Removes every downloaded guide; channels and history stay. */
    static void clearEpg(Context context) {
        for (LivePlaylists.Source source : LivePlaylists.sources(context)) {
            context.deleteDatabase("guide_" + LivePlaylists.digest(source.scope) + ".db");
            context.getSharedPreferences("guide_meta", 0).edit().remove("updated:" + source.scope).apply();
        }
        // A running update sees the new generation and drops what it read.
        SharedPreferences prefs = UpdatePolicy.prefs(context);
        prefs.edit().putBoolean("epg_cleared", true)
                .putInt("epg_generation", prefs.getInt("epg_generation", 0) + 1).apply();
    }
}
