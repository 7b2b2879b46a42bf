package com.weltalix.television;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Favorite channels and titles, kept as "key|name" in the "favorites" set of weltalix_settings,
 * where key is "live:<channel key>" or "<section>:<id>" (the form WatchHistory.favorites reads).
 */
final class FavoriteItems {
    private FavoriteItems() {}

    static boolean contains(Context context, String key) {
        for (String item : prefs(context).getStringSet("favorites", Collections.emptySet()))
            if (item.startsWith(key + "|")) return true;
        return false;
    }

    static synchronized void set(Context context, String key, String name, boolean favorite) {
        Set<String> items = new HashSet<>(prefs(context).getStringSet("favorites", Collections.emptySet()));
        items.removeIf(item -> item.startsWith(key + "|"));
        if (favorite) items.add(key + "|" + (name == null ? "" : name));
        prefs(context).edit().putStringSet("favorites", items).apply();
    }

    private static SharedPreferences prefs(Context context) { return UpdatePolicy.prefs(context); }
}
