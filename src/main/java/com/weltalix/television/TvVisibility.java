package com.weltalix.television;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which groups and channels the user hid. Group keys are LivePlaylists.categoryKey(playlist,
 * group); hidden groups are kept per playlist and section, hidden channels per category key ("" is
 * the guide-wide set). Each change of a section's groups bumps its revision so screens re-read.
 */
final class TvVisibility {
    private TvVisibility() {}

    private static SharedPreferences prefs(Context context) { return UpdatePolicy.prefs(context); }

    /** The group id inside a category key "playlist/group"; a bare id is returned as it is. */
    static String rawGroup(String key) {
        int slash = key == null ? -1 : key.indexOf('/');
        return key == null ? "" : slash < 0 ? key : Uri.decode(key.substring(slash + 1));
    }

    /** The playlist id of a category key. */
    static String groupPlaylist(String key) {
        int slash = key == null ? -1 : key.indexOf('/');
        return slash < 0 ? "" : Uri.decode(key.substring(0, slash));
    }

    static Set<String> hiddenGroups(Context context, String playlist, String section) {
        return new HashSet<>(prefs(context).getStringSet("hidden_groups:" + playlist + ":" + section, Collections.emptySet()));
    }

    static void setGroupHidden(Context context, String playlist, String section, String group, boolean hide) {
        Set<String> hidden = hiddenGroups(context, playlist, section);
        if (hide ? !hidden.add(group) : !hidden.remove(group)) return;
        prefs(context).edit().putStringSet("hidden_groups:" + playlist + ":" + section, hidden)
                .putLong("hidden_groups_revision:" + section, groupRevision(context, section) + 1).apply();
    }

    static long groupRevision(Context context, String section) {
        return prefs(context).getLong("hidden_groups_revision:" + section, 0);
    }

    static Set<String> hiddenChannels(Context context, String category) {
        return new HashSet<>(prefs(context).getStringSet("hidden_channels:" + category, Collections.emptySet()));
    }

    static void setChannelHidden(Context context, String category, String channel, boolean hide) {
        Set<String> hidden = hiddenChannels(context, category);
        if (hide) hidden.add(channel); else hidden.remove(channel);
        prefs(context).edit().putStringSet("hidden_channels:" + category, hidden).apply();
    }

    /** The saved playlist whose history scope is the given one, or null when none matches. */
    static String legacyPlaylist(Context context, String scope) {
        List<LivePlaylists.Source> sources = LivePlaylists.profiles(context);
        for (LivePlaylists.Source source : sources) if (source.scope.equals(scope)) return source.id;
        return null;
    }
}
