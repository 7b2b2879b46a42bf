/*
 * Lists the other apps that can play a stream, lets the user pick one and launches it, optionally
 * remembering the choice in settings. installed gathers one entry per package and sorts them,
 * launch tries the saved player before asking, and settings lets the user change or clear the
 * saved choice. Preferences store the component, its label and a play_external flag.
 */
package com.weltalix.television;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ExternalPlayers {
    static final String COMPONENT = "external_player_component", LABEL = "external_player_label";

    static final class Player {
        final ComponentName component; final String label;
        Player(ComponentName c, String l) { component = c; label = l; }
    }

    static SharedPreferences prefs(Activity a) { return a.getSharedPreferences("weltalix_settings", Activity.MODE_PRIVATE); }

    /**
     * Queries activities that can handle the stream intent and keeps one entry per package: the
     * first enabled, exported activity that does not belong to this app. The label comes from the
     * application, then from the resolved activity, then falls back to the package name.
     */
    static List<Player> installed(Activity a, Intent stream) {
        List<Player> result = new ArrayList<>(); Set<String> packages = new HashSet<>();
        for (ResolveInfo resolve : a.getPackageManager().queryIntentActivities(stream, PackageManager.MATCH_DEFAULT_ONLY)) {
            android.content.pm.ActivityInfo info = resolve.activityInfo;
            if (info != null && info.enabled && info.exported && !info.packageName.equals(a.getPackageName())
                    && packages.add(info.packageName)) {
                CharSequence nameLabel = info.applicationInfo == null ? resolve.loadLabel(a.getPackageManager())
                        : info.applicationInfo.loadLabel(a.getPackageManager());
                result.add(new Player(new ComponentName(info.packageName, info.name),
                        nameLabel == null ? info.packageName : nameLabel.toString()));
            }
        }
        // Ranked packages come first (rank 0 before rank 1), and all other players share rank 2
        // and are ordered by label, ignoring case.
        Collections.sort(result, (one, two) -> {
            int rank = Integer.compare(rank(one), rank(two));
            return rank == 0 ? one.label.compareToIgnoreCase(two.label) : rank;
        });
        return result;
    }
    static int rank(Player p) {
        if (p.component.getPackageName().equals("org.videolan.vlc")) return 0;
        if (p.component.getPackageName().startsWith("com.mxtech.videoplayer")) return 1; return 2;
    }
    /**
     * Saving a player also switches play_external on.
     */
    static void remember(Activity a, Player p) { prefs(a).edit().putString(COMPONENT, p.component.flattenToString()).putString(LABEL, p.label).putBoolean("play_external", true).apply(); }
    /**
     * Removes only the saved player and its label, so the play_external flag keeps its value.
     */
    static void clear(Activity a) { prefs(a).edit().remove(COMPONENT).remove(LABEL).apply(); }

    static boolean start(Activity a, Intent stream, Player player) {
        try { a.startActivity(new Intent(stream).setComponent(player.component)); return true; }
        catch (ActivityNotFoundException | SecurityException e) { return false; }
    }

    /**
     * If the saved player starts, launched runs and no dialog is shown. If it is found but fails
     * to start, it is removed from the choices. In every case where the saved player did not
     * launch, the saved choice is cleared before the picker opens.
     */
    static void launch(Activity a, Intent stream, Runnable launched, Runnable cancelled, Runnable unavailable) {
        List<Player> players = installed(a, stream);
        String saved = prefs(a).getString(COMPONENT, "");
        if (!saved.isEmpty()) {
            for (java.util.Iterator<Player> it = players.iterator(); it.hasNext();) {
                Player p = it.next();
                if (p.component.flattenToString().equals(saved)) {
                    if (start(a, stream, p)) { launched.run(); return; }
                    it.remove(); break;
                }
            }
            clear(a);
        }
        if (players.isEmpty()) { unavailable.run(); return; }
        String[] labels = new String[players.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = players.get(i).label;
        // Starts checked, so choosing a player remembers it unless the user unticks the box.
        CheckBox always = new CheckBox(a); always.setText("Always use this player");
        always.setTag("remember_external_player"); always.setChecked(true); always.setPadding(24, 12, 24, 12);
        new BrandTypography.DialogBuilder(a).setTitle("Choose external player").setView(always)
                .setItems(labels, (dialog, which) -> {
                    Player selected = players.get(which);
                    if (start(a, stream, selected)) {
                        if (always.isChecked()) remember(a, selected); else clear(a);
                        launched.run();
                    } else { clear(a); unavailable.run(); }
                })
                .setNegativeButton("Cancel", (dialog, which) -> cancelled.run())
                .setOnCancelListener(dialog -> cancelled.run()).show();
    }

    static void settings(Activity a) { settings(a, () -> { }); }

    static void settings(Activity a, final Runnable changed) {
        Intent probe = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(android.net.Uri.parse("https://127.0.0.1/video.mp4"), "video/*");
        List<Player> players = installed(a, probe); String saved = prefs(a).getString(COMPONENT, ""); boolean enabled = prefs(a).getBoolean("play_external", false);
        // Index 0 is "Ask each time", and each player sits at its list index plus one.
        int selected = 0;
        String[] labels = new String[players.size() + 1]; labels[0] = "Ask each time";
        for (int i = 0; i < players.size(); i++) {
            Player p = players.get(i); labels[i + 1] = p.label;
            if (p.component.flattenToString().equals(saved)) selected = i + 1;
        }
        // Notify only when the saved player or the external-play flag changed.
        new BrandTypography.DialogBuilder(a)
                .setTitle("External player")
                .setSingleChoiceItems(labels, selected, (dialog, which) -> { if (which == 0) clear(a); else remember(a, players.get(which - 1)); dialog.dismiss(); })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(dialog -> {
                    // saved and enabled are captured when the dialog opens, so the callback runs
                    // only when the dismissed dialog left the preferences different from that
                    // state.
                    if (!saved.equals(prefs(a).getString(COMPONENT, "")) || enabled != prefs(a).getBoolean("play_external", false)) changed.run();
                })
                .show();
    }
}
