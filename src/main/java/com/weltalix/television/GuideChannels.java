/*
 * Reads the category memberships of a channel or title row. A row may name one category in
 * category_id and several in category_ids (a JSON array, or text such as "3,7"). Rows tagged with
 * a _playlist_id give LivePlaylists.categoryKey values, so groups of different playlists never
 * mix; untagged rows, such as the ones TvVodIndex builds, give the raw category ids.
 */
package com.weltalix.television;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuideChannels {
    private GuideChannels() {}

    /**
     * Keeps first-seen order and drops empty and "null" ids. Example: {category_id: "3",
     * category_ids: [3, 7], _playlist_id: "p"} gives ["p/3", "p/7"].
     */
    static Set<String> categories(JSONObject item) {
        Set<String> out = new LinkedHashSet<>();
        if (item == null) return out;
        String playlist = item.optString("_playlist_id", "");
        add(out, playlist, item.opt("category_id"));
        Object many = item.opt("category_ids");
        if (many instanceof JSONArray) {
            JSONArray values = (JSONArray) many;
            for (int i = 0; i < values.length(); i++) add(out, playlist, values.opt(i));
        } else if (many != null && many != JSONObject.NULL) {
            for (String value : String.valueOf(many).replace("[", "").replace("]", "").split(","))
                add(out, playlist, value);
        }
        return out;
    }

    private static void add(Set<String> out, String playlist, Object raw) {
        if (raw == null || raw == JSONObject.NULL) return;
        String id = String.valueOf(raw).trim();
        // Whole numbers read back from JSON as doubles, for example 7.0, keep their plain form.
        if (raw instanceof Double && id.endsWith(".0")) id = id.substring(0, id.length() - 2);
        if (id.length() > 1 && id.startsWith("\"") && id.endsWith("\"")) id = id.substring(1, id.length() - 1).trim();
        if (id.isEmpty() || "null".equalsIgnoreCase(id)) return;
        out.add(playlist.isEmpty() ? id : LivePlaylists.categoryKey(playlist, id));
    }
}
