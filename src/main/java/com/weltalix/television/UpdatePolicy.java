/*
 * Decides when playlists and EPG are due from settings in the "weltalix_settings" preferences,
 * formats interval and time labels, and keeps catalogue revisions. vodVersion and change share
 * three kinds of keys, a global counter, a shared base and per-source values, so giving listed
 * sources a new value invalidates only their catalogues while moving the base invalidates all.
 */
package com.weltalix.television;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Refresh cadence for playlists and EPG, and catalogue revisions. */
final class UpdatePolicy {
    /**
     * Interval choices in hours; 0 means manual only, as hours and due read it.
     */
    static final int[] HOURS = {0, 2, 4, 6, 8, 16, 24, 48, 72, 96, 120};

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("weltalix_settings", Context.MODE_PRIVATE);
    }

    static boolean due(long now, long last, int hours) {
        // Zero hours is never due; a last time of 0 is due at once; e.g. 6 hours after a run at T
        // is due from T + 21,600,000 ms, computed in long.
        return hours > 0 && (last == 0 || now - last >= hours * 3600_000L);
    }

    static boolean playlistDue(Context c, JSONObject profile, boolean startupRequested) {
        // Startup counts unless the profile turns it off; update_hours defaults to 0, so no
        // periodic update without it.
        return (startupRequested && profile.optBoolean("update_on_start", true))
                || due(System.currentTimeMillis(),
                prefs(c).getLong("playlist_attempt:" + LivePlaylists.scope(profile), 0),
                profile.optInt("update_hours", 0));
    }

    static boolean epgDue(Context c, LivePlaylists.Source source, boolean startupRequested) {
        SharedPreferences p = prefs(c);
        // The last attempt falls back to the guide's stored update time, and the interval defaults
        // to 6 hours.
        return (startupRequested && p.getBoolean("epg_on_start", true))
                || due(System.currentTimeMillis(),
                p.getLong("epg_attempt:" + source.scope,
                        c.getSharedPreferences("guide_meta", 0).getLong("updated:" + source.scope, 0)),
                p.getInt("epg_hours", 6));
    }

    static String hours(int hours) { return hours == 0 ? "Manual only" : hours + " hours"; }

    static String stamp(long millis) {
        return millis == 0 ? "Never"
                : new SimpleDateFormat("EEE, MMM d • h:mm a", Locale.getDefault())
                .format(new Date(millis));
    }

    /** A source's catalogue revision: the larger of the shared base and its own. */
    static int vodVersion(Context context, LivePlaylists.Source source) {
        SharedPreferences preferences = prefs(context);
        int global = preferences.getInt("catalogue_revision", 0);
        // An unset base reads as the global counter: global 5, base unset, source 3 gives 5.
        return Math.max(preferences.getInt("tv_vod_base", global), preferences.getInt(source.vodKey, 0));
    }

    /**
     * Bump and persist a new catalogue revision.
     *
     * A null list moves the shared base and so invalidates every source;
     * otherwise only the listed sources that include VOD get the new revision.
     */
    static synchronized void change(
            Context context, List<LivePlaylists.Source> affectedSources) {
        SharedPreferences preferences = prefs(context);
        int next = preferences.getInt("catalogue_revision", 0) + 1;
        SharedPreferences.Editor editor = preferences.edit()
                .putInt("catalogue_revision", next);
        // With a list, an unset base is written as next - 1, the old global value vodVersion
        // already used, so unlisted sources keep their revision.
        editor.putInt("tv_vod_base",
                affectedSources == null
                        ? next : preferences.getInt("tv_vod_base", next - 1));
        if (affectedSources != null) for (LivePlaylists.Source source : affectedSources) {
            // Sources whose profile sets include_vod false keep their old revision.
            if (source.profile.optBoolean("include_vod", true))
                editor.putInt(source.vodKey, next);
        }
        editor.apply();
    }

    /** Advances the shared revision without invalidating any source's catalogue. */
    static void configuration(Context context) { change(context, Collections.emptyList()); }

    /** Invalidates every source's catalogue. */
    static void revision(Context context) { change(context, null); }
}
