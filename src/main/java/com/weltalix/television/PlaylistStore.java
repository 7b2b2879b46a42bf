package com.weltalix.television;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved playlists, in the order the user keeps them, under "playlists" in weltalix_settings.
 * A profile never holds its password in clear: seal stores it as password_cipher, AES-GCM under a
 * key made once per install and kept in the Android key store. The single account of earlier
 * versions (server, username and password_cipher at the top of the preferences) is listed after
 * the manual playlists until it is saved, moved or removed like any other.
 */
final class PlaylistStore {
    static final String LEGACY_ID = "legacy";
    private static final String ALIAS = "weltalix_playlists";
    final Context context;
    final SharedPreferences prefs;

    PlaylistStore(Context context) {
        this.context = context.getApplicationContext();
        prefs = UpdatePolicy.prefs(this.context);
    }

    /** The playlists the user added. */
    synchronized JSONArray manual() {
        try { return new JSONArray(prefs.getString("playlists", "[]")); }
        catch (Exception broken) { return new JSONArray(); }
    }

    /**
     * Every playlist in the chosen playlist_sort order (manual, name_asc or name_desc); in manual
     * order the earlier single account follows the manual playlists.
     */
    synchronized JSONArray all() {
        JSONArray saved = saved();
        String sort = prefs.getString("playlist_sort", "manual");
        if (!"name_asc".equals(sort) && !"name_desc".equals(sort)) return saved;
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) if (saved.optJSONObject(i) != null) items.add(saved.optJSONObject(i));
        Comparator<JSONObject> byName = (left, right) -> left.optString("name").compareToIgnoreCase(right.optString("name"));
        Collections.sort(items, "name_desc".equals(sort) ? byName.reversed() : byName);
        return new JSONArray(items);
    }

    /** The manual playlists, then the earlier single account when one is saved and not yet listed. */
    private JSONArray saved() {
        JSONArray all = manual();
        String server = prefs.getString("server", ""), cipher = prefs.getString("password_cipher", "");
        if (!server.isEmpty() && !cipher.isEmpty() && find(all, LEGACY_ID) < 0) try {
            all.put(new JSONObject().put("id", LEGACY_ID).put("name", "Playlist").put("portal_type", "xtream")
                    .put("server", server).put("username", prefs.getString("username", ""))
                    .put("password_cipher", cipher));
        } catch (Exception ignored) {}
        return all;
    }

    JSONObject get(String id) {
        JSONArray all = all();
        int index = find(all, id);
        return index < 0 ? null : all.optJSONObject(index);
    }

    /** The chosen playlist's id, else the first one's, else "". */
    String active() {
        JSONArray all = all();
        String chosen = prefs.getString("active_playlist", "");
        if (find(all, chosen) >= 0) return chosen;
        JSONObject first = all.optJSONObject(0);
        return first == null ? "" : first.optString("id");
    }

    void activate(String id) { prefs.edit().putString("active_playlist", id).apply(); }

    /** Adds the profile, or replaces the saved one with the same id in its place. */
    synchronized void put(JSONObject profile) {
        JSONArray list = manual();
        int index = find(list, profile.optString("id"));
        try { list.put(index < 0 ? list.length() : index, profile); } catch (Exception ignored) {}
        prefs.edit().putString("playlists", list.toString()).commit();
    }

    /** Deletes the playlist and gives up read access to its local M3U file if nothing else reads it. */
    void remove(String id) {
        Uri file;
        synchronized (this) {
            JSONObject removed = get(id);
            if (removed == null) return;
            file = Portal.localFile(removed, password(removed));
            JSONArray list = manual();
            int index = find(list, id);
            if (index >= 0) list.remove(index);
            SharedPreferences.Editor editor = prefs.edit().putString("playlists", list.toString());
            if (LEGACY_ID.equals(id)) editor.remove("server").remove("username").remove("password_cipher");
            if (id.equals(prefs.getString("active_playlist", ""))) editor.remove("active_playlist");
            editor.commit();
        }
        Portal.releaseUnused(this, file);
    }

    /** Moves a playlist one place up (-1) or down (1) in the manual order. */
    synchronized void move(String id, int direction) {
        JSONArray list = saved();
        int from = find(list, id), to = from + direction;
        if (from < 0 || to < 0 || to >= list.length()) return;
        try {
            Object other = list.get(to);
            list.put(to, list.get(from));
            list.put(from, other);
        } catch (Exception ignored) { return; }
        prefs.edit().putString("playlists", list.toString()).commit();
    }

    /** A copy of the profile holding the password sealed as password_cipher. */
    JSONObject seal(JSONObject profile, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV(), sealed = cipher.doFinal((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return new JSONObject(profile.toString()).put("password_cipher", Base64.encodeToString(out, Base64.NO_WRAP));
    }

    /** The profile's password, or "" when it has none or it cannot be opened. */
    String password(JSONObject profile) {
        String value = profile == null ? "" : profile.optString("password_cipher");
        if (value.isEmpty()) return "";
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            if (in.length < 28) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception unreadable) {
            return "";
        }
    }

    /**
     * The install's AES key, held in the Android key store; where the platform has no key store,
     * a random key kept in the app's private preferences.
     */
    private static synchronized SecretKey key(SharedPreferences prefs) throws Exception {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (!store.containsAlias(ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256).build());
                return generator.generateKey();
            }
            return (SecretKey) store.getKey(ALIAS, null);
        } catch (Exception | LinkageError noKeyStore) {
            String saved = prefs.getString("playlist_key", "");
            if (saved.isEmpty()) {
                byte[] fresh = new byte[32];
                new SecureRandom().nextBytes(fresh);
                saved = Base64.encodeToString(fresh, Base64.NO_WRAP);
                prefs.edit().putString("playlist_key", saved).commit();
            }
            return new SecretKeySpec(Base64.decode(saved, Base64.NO_WRAP), "AES");
        }
    }

    private SecretKey key() throws Exception { return key(prefs); }

    private static int find(JSONArray list, String id) {
        for (int i = 0; id != null && !id.isEmpty() && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return i;
        }
        return -1;
    }
}
