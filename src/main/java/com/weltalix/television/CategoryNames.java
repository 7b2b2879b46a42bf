package com.weltalix.television;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Category rows ({category_id, category_name}) joined from fresh lists, saved lists and channels. */
final class CategoryNames {
    private CategoryNames() {}

    static String name(JSONObject row) {
        String name = row == null ? "" : row.optString("category_name", "").trim();
        return "null".equals(name) ? "" : name;
    }

    /** Both lists joined by id, fresh rows first; a fresh row without a name keeps the saved one. */
    static JSONArray merge(JSONArray fresh, JSONArray saved) { return merge(fresh, saved, true); }

    /** As merge, but saved rows whose id the fresh list no longer has stay only when keepOld is set. */
    static JSONArray merge(JSONArray fresh, JSONArray saved, boolean keepOld) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        Map<String, String> savedNames = new LinkedHashMap<>();
        for (int i = 0; saved != null && i < saved.length(); i++) {
            JSONObject row = saved.optJSONObject(i);
            if (row != null && !name(row).isEmpty()) savedNames.put(row.optString("category_id"), name(row));
        }
        for (int i = 0; fresh != null && i < fresh.length(); i++) {
            JSONObject row = fresh.optJSONObject(i);
            if (row == null) continue;
            String id = row.optString("category_id");
            JSONObject seen = rows.get(id);
            if (seen != null && !name(seen).isEmpty()) continue;
            if (name(row).isEmpty() && savedNames.containsKey(id)) try { row.put("category_name", savedNames.get(id)); } catch (Exception ignored) {}
            rows.put(id, row);
        }
        for (int i = 0; keepOld && saved != null && i < saved.length(); i++) {
            JSONObject row = saved.optJSONObject(i);
            if (row != null && !rows.containsKey(row.optString("category_id"))) rows.put(row.optString("category_id"), row);
        }
        return new JSONArray(rows.values());
    }

    /** True when a channel names a category id that has no named row. */
    static boolean missing(JSONArray channels, JSONArray categories) {
        Set<String> named = new HashSet<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject row = categories.optJSONObject(i);
            if (row != null && !name(row).isEmpty()) named.add(row.optString("category_id"));
        }
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            String id = channel == null ? "" : channel.optString("category_id");
            if (!id.isEmpty() && !"null".equals(id) && !named.contains(id)) return true;
        }
        return false;
    }

    /** Category rows named inside the channel rows themselves. */
    static JSONArray inline(JSONArray channels) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel == null) continue;
            String id = channel.optString("category_id"), name = name(channel);
            if (id.isEmpty() || name.isEmpty() || rows.containsKey(id)) continue;
            try { rows.put(id, new JSONObject().put("category_id", id).put("category_name", name)); } catch (Exception ignored) {}
        }
        return new JSONArray(rows.values());
    }
}
