/*
 * Moves between the search screen and the live guide. open() starts the search activity, and
 * tune() builds a guide intent carrying a picked programme plus a digest of its playlist's scope.
 * consume() takes that pick back out once and checks it against the guide's current sources.
 */
package com.weltalix.television;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

final class SearchNavigation {
    static final String PICK = "search.live";
    private static final String OWNER = "search.owner";

    private SearchNavigation() {}

    static void open(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity,
                "com.weltalix.television.TvSearchActivity"));
    }

    // The playlist digest lets the guide reject a pick whose sources have changed.
    static Intent tune(Activity caller, LivePlaylists.Source source, JSONObject programme, String category) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing guide instance, clearing activities above
        // it instead of stacking a new guide.
        return new Intent(caller, GuideActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("combined", true).putExtra("load_playlists", true)
                .putExtra("account", "combined-live-v1").putExtra("category", category)
                .putExtra("start_fullscreen", true)
                .putExtra(PICK, LastChannel.metadata(programme).toString())
                .putExtra(OWNER, LivePlaylists.digest(source.scope));
    }

    // Returns null when the pick is missing, stale or unusable.
    static JSONObject consume(Activity guide, Intent request, Map<String, LivePlaylists.Source> sources) {
        if (!request.hasExtra(PICK)) return null;
        String json = request.getStringExtra(PICK);
        String owner = request.getStringExtra(OWNER);
        // Both extras are removed before validation, so the same pick is not applied again if this
        // intent is read later, whether or not it passes.
        request.removeExtra(PICK);
        request.removeExtra(OWNER);
        try {
            JSONObject programme = new JSONObject(json);
            // A pick is accepted only when its _playlist_id still names a source, that source's
            // include_tv is not false, the scope digest matches, and stream_id is non-empty.
            LivePlaylists.Source source = sources.get(programme.optString("_playlist_id"));
            if (source != null && source.profile.optBoolean("include_tv", true)
                    && LivePlaylists.digest(source.scope).equals(owner)
                    && !programme.optString("stream_id").isEmpty()) return programme;
        } catch (Exception ignored) {}
        // Shown for every rejected or unparseable pick, but not when the intent carried no pick at
        // all.
        Toast.makeText(guide, "Playlist changed. Search for the channel again.",
                Toast.LENGTH_SHORT).show();
        return null;
    }
}
