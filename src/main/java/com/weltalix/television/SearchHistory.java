/*
 * Keeps recent search queries as a JSON array in SharedPreferences under "recent", newest first
 * and capped at LIMIT entries. save() and remove() rebuild the array from read() and write it
 * back.
 */
package com.weltalix.television;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class SearchHistory {
    static final int LIMIT = 16;
    final SharedPreferences prefs;

    SearchHistory(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    // Stored newest first.
    List<String> read() {
        ArrayList<String> entries = new ArrayList<>();
        try {
            // Missing or malformed data yields an empty list. Blank entries are skipped, and
            // reading stops after LIMIT non-blank entries.
            JSONArray saved = new JSONArray(prefs.getString("recent", "[]"));
            for (int i = 0; i < saved.length() && entries.size() < LIMIT; i++) {
                String query = saved.optString(i, "").trim();
                if (!query.isEmpty()) entries.add(query);
            }
        } catch (Exception ignored) {}
        return entries;
    }

    void save(String query) {
        String term = query.trim();
        // Nothing is recorded while the "remember" preference is false; that preference defaults
        // to true.
        if (term.isEmpty() || !prefs.getBoolean("remember", true)) return;
        List<String> older = read();
        // An exact repeat of the newest entry changes nothing. A repeat differing only in case
        // falls through and replaces the older form.
        if (!older.isEmpty() && term.equals(older.get(0))) return;
        JSONArray next = new JSONArray().put(term);
        for (String entry : older) {
            // For example, saving "Sport" over ["News", "sport"] gives ["Sport", "News"].
            if (!entry.equalsIgnoreCase(term) && next.length() < LIMIT) next.put(entry);
        }
        prefs.edit().putString("recent", next.toString()).apply();
    }

    void remove(String query) {
        JSONArray next = new JSONArray();
        for (String entry : read()) {
            if (!entry.equalsIgnoreCase(query)) next.put(entry);
        }
        prefs.edit().putString("recent", next.toString()).apply();
    }

    void clear() {
        prefs.edit().remove("recent").apply();
    }
}
