/*
 * Shows a per-channel action dialog and touch checklists for favorites and channel visibility in
 * the mobile guide. open builds the action list from the channel's favorite state, whether a
 * programme was given, and whether the channel has a playlist id and the programme has not ended.
 * Picking an action routes to favorites, programme details, the DVR menu or checklist. checklist
 * edits favorites or hidden channels for the category captured when it opens. It marks edits in a
 * shared flag and, once the dialog closes, refilters, re-renders and restores the captured guide
 * position only if something changed and the category is still the same.
 */
package com.weltalix.television;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Mobile channel menu: favorites, visibility, programme details and recording. */
final class MobileChannelMenu {
    static void open(GuideActivity g, JSONObject channel, GuideStore.Program programme) {
        String category = g.category;
        // The favorite label is chosen once, when the dialog opens, so it shows the state at that
        // moment even if favorites change while the dialog is up.
        boolean fav = FavoriteItems.contains(g, "live:" + g.id(channel));
        String[] ordinary = programme == null
                ? new String[] { fav ? "Remove from Favorites" : "Add to Favorites",
                                 "Manage Favorites", "Channel visibility" }
                : new String[] { fav ? "Remove from Favorites" : "Add to Favorites",
                                 "Manage Favorites", "Channel visibility",
                                 "Programme details" };
        // The record entry, when present, always takes the slot just past the ordinary entries: 3
        // without a programme, 4 with one.
        int dvrIndex = ordinary.length;
        String playlistId = channel.optString("_playlist_id", "");
        // No record entry is offered for a channel without a playlist id or for a programme that
        // has already ended. In that case dvrIndex equals items.length, so no item can match it.
        String[] items = playlistId.isEmpty()
                || programme != null && programme.end <= System.currentTimeMillis()
                ? ordinary
                : Arrays.copyOf(ordinary, ordinary.length + 1);
        if (dvrIndex < items.length) items[dvrIndex] = "Record or schedule…";
        new BrandTypography.DialogBuilder(g).setTitle(channel.optString("name"))
                .setItems(items, (dialog, which) -> {
                    // The dialog can outlive the activity or a category switch, and a stale tap
                    // must not act on the wrong guide.
                    if (g.destroyed || !category.equals(g.category)) return;
                    // This must be tested before which == 3. With no programme and a playlist id,
                    // items has length 4 and index 3 is the record entry, not programme details.
                    if (which == dvrIndex) {
                        DvrMenus.show(g, playlistId, channel.optString("stream_id"),
                                channel.optString("name"),
                                programme == null ? null : programme.title,
                                programme == null ? 0 : programme.start,
                                programme == null ? 0 : programme.end,
                                new String[0], unused -> {});
                    } else if (which == 0) {
                        g.favorite(channel);
                        // The live overlay's channel list is rebuilt so a favorites change shows
                        // at once, except while the overlay is showing history.
                        if (g.liveOverlay != null && !g.liveOverlay.history) {
                            g.liveOverlay.populateChannels();
                        }
                    } else if (which == 3) g.details(channel, programme);
                    else checklist(g, channel, which == 1 /* Manage Favorites */);
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Touch checklist for favorites or channel visibility; restores the guide position when closed. */
    static void checklist(GuideActivity g, JSONObject focused, boolean favorites) {
        // The scope and guide position are captured on entry. Clicks and the final refresh are
        // ignored if the guide's visibility category has moved on.
        String scope = g.channelVisibilityCategory();
        List<JSONObject> rows = g.categoryChannelChoices; GuideActivity.GuidePosition position = g.captureGuidePosition();
        ListView list = new ListView(g); String title = favorites ? "Manage Favorites" : "Channel visibility";
        list.setContentDescription(title); list.setTag("mobile:channel-checklist");
        list.setBackgroundColor(g.BG); Set<String> favoriteIds = favorites
                ? WatchHistory.favorites(g) : Collections.emptySet();
        class Choices extends BaseAdapter {
            /**
             * Holds a snapshot of the hidden keys, replaced after each visibility toggle so
             * getView shows the new state.
             */
            Set<String> hidden = TvVisibility.hiddenChannels(g, scope);
            public int getCount() { return rows.size(); }
            public JSONObject getItem(int i) { return rows.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convert, ViewGroup parent) {
                // Reuses the recycled row when the list provides one.
                TextView row = convert == null ? g.text("", 15) : (TextView) convert;
                JSONObject channel = getItem(i);
                boolean shown = favorites ? favoriteIds.contains(g.id(channel))
                        : !hidden.contains(g.channelVisibilityKey(channel));
                String marker = favorites ? (shown ? "★" : "☆") : "👁";
                String name = channel.optString("name");
                String state = favorites ? (shown ? "Favorite" : "Not a favorite") : (shown ? "Visible" : "Hidden");
                // Favorites rows show only the star and name. Visibility rows add the state after
                // a separator, e.g. "👁   News   ·   Hidden".
                SpannableString label = new SpannableString(marker + "   " + name
                        + (favorites ? "" : "   ·   " + state));
                label.setSpan(new ForegroundColorSpan(shown ? 0xFF83CDE7 : 0xFFcccccc),
                        0, marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                row.setText(label); row.setTextColor(Color.WHITE);
                row.setContentDescription(name + ", " + state); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinHeight(g.dp(48)); row.setPadding(g.dp(16), g.dp(6), g.dp(16), g.dp(6));
                return row;
            }
        }
        Choices adapter = new Choices();
        list.setAdapter(adapter);
        // indexOf returns -1 when the focused channel is not in the list, and max clamps that to
        // the first row.
        if (focused != null) list.setSelection(Math.max(0, rows.indexOf(focused)));
        // A one-element array lets the lambdas below set and clear the same flag.
        boolean[] changed = new boolean[1];
        list.setOnItemClickListener((AdapterView<?> parent, View view, int index, long id) -> {
            if (!scope.equals(g.channelVisibilityCategory())) return;
            JSONObject channel = adapter.getItem(index);
            if (favorites) {
                String streamId = g.id(channel);
                // The next state comes from the stored favorites, not the local set, so the toggle
                // follows what is actually saved.
                boolean nextFavorite = !FavoriteItems.contains(g, "live:" + streamId);
                g.writeChannelFavorite(channel, nextFavorite);
                if (nextFavorite) favoriteIds.add(streamId); else favoriteIds.remove(streamId);
            } else {
                String key = g.channelVisibilityKey(channel);
                // The current hidden state is read fresh from storage and inverted. The adapter's
                // set is then reloaded so the row redraws with the saved result.
                boolean show = TvVisibility.hiddenChannels(g, scope).contains(key);
                TvVisibility.setChannelHidden(g, scope, key, !show);
                adapter.hidden = TvVisibility.hiddenChannels(g, scope);
            }
            changed[0] = true; adapter.notifyDataSetChanged();
        });
        Runnable refresh = () -> {
            if (!changed[0] || g.destroyed || !scope.equals(g.channelVisibilityCategory())) return;
            // Clearing the flag first makes the second call a no-op, because Done runs refresh and
            // then dismiss also triggers the dismiss listener.
            changed[0] = false; g.applyFilter(); g.restoreGuidePosition(position);
            g.render(); if (g.liveOverlay != null && !g.liveOverlay.history) g.liveOverlay.populateChannels();
        };
        AlertDialog dialog = new BrandTypography.DialogBuilder(g).setTitle(title).setView(list)
                .setPositiveButton("Done", null).show();
        // The Done listener is replaced after show so refresh runs before the dialog is dismissed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(done -> {
            refresh.run(); dialog.dismiss();
        });
        // Closing by back or an outside tap also applies any pending changes.
        dialog.setOnDismissListener(done -> refresh.run());
    }

    private MobileChannelMenu() {}
}
