/*
 * Reports this build's TV flag, name and mode string from BuildConfig, and keeps the stored
 * display_mode preference equal to that mode.
 */
package com.weltalix.television;

import android.content.Context;
import android.content.SharedPreferences;

final class AppVariant {
    static boolean isTv() {
        return BuildConfig.IS_TV;
    }

    static String name() {
        return BuildConfig.APP_NAME;
    }

    static String mode() {
        return isTv() ? "tv" : "mobile";
    }

    /**
     * Keeps the stored display mode in line with this variant and drops the stale tunnelling
     * setting.
     */
    static void enforceMode(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("weltalix_settings", Context.MODE_PRIVATE);
        // A missing display_mode reads as null, which never equals the mode, so the first run also
        // writes it.
        boolean wrongMode = !mode().equals(preferences.getString("display_mode", null));
        // The editor is opened only when something differs, so repeated calls on a matching store
        // write nothing.
        if (wrongMode || preferences.contains("play_tunneling")) {
            SharedPreferences.Editor editor = preferences.edit();
            if (wrongMode) editor.putString("display_mode", mode());
            editor.remove("play_tunneling").apply();
        }
    }
}
