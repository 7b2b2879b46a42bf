/*
 * Recordings screen. It lists the recordings running now, the scheduled timers and the finished
 * recordings from DvrStore, reloading whenever the store sends ACTION_CHANGED. Opened through
 * upcomingIntent it shows the actions of one timer; opened through permissionIntent it first asks
 * for the Alarms & reminders permission and then saves the carried timer rule.
 */
package com.weltalix.television;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen of recordings and timers. Store reads and timer changes run on worker, and their results
 * come back through ui. Every field is read and written on the UI thread except inside worker
 * lambdas, which only capture final copies.
 */
public class DvrActivity extends Activity {
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a list reload and a timer change never overlap and finish in the order
     * they were sent. onDestroy shuts it down, and refresh then returns at once.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds every rebuilt row. The title and the Back button sit above it and survive each
     * publish.
     */
    LinearLayout items;
    /** The timer rule waiting for permission, or null. */
    DvrStore.Rule pending;
    /** Set once the permission request was sent to Settings, so returning can save or give up. */
    boolean askedPermission, active;
    /** Rule id whose actions open once the list first loads, or empty. */
    String openRule = "";
    /**
     * Raised by each refresh. A posted result is published only while its token still equals this
     * value. For example, if refresh runs twice (tokens 1 and 2) before the first result reaches
     * the UI thread, result 1 is dropped and only result 2 is shown.
     */
    int generation;
    /**
     * Registered in onCreate and removed in onDestroy, so a store change also reloads the list
     * while the screen is paused.
     */
    final BroadcastReceiver changed = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refresh(); }
    };

    /** Opens the list and the actions of one scheduled timer. */
    static Intent upcomingIntent(Context host, String ruleId) {
        // onCreate and onNewIntent copy this extra into openRule.
        return new Intent(host, DvrActivity.class).putExtra("upcoming_rule", ruleId);
    }

    /** Opens only to obtain the exact alarm permission, then saves rule. */
    static Intent permissionIntent(Context host, DvrStore.Rule rule) {
        // Each Rule field travels as its own extra. rule(Intent) reads them back under the same
        // keys, so a key renamed in one place must be renamed in the other.
        return new Intent(host, DvrActivity.class).putExtra("permission_only", true)
                .putExtra("rule_id", rule.id).putExtra("rule_playlist", rule.playlistId)
                .putExtra("rule_channel", rule.channelId).putExtra("rule_name", rule.channelName)
                .putExtra("rule_title", rule.title).putExtra("rule_start", rule.start)
                .putExtra("rule_end", rule.end).putExtra("rule_repeat", rule.repeat)
                .putExtra("rule_until", rule.until);
    }

    /**
     * Reads the launching intent. onNewIntent does not replace it, so the mode is fixed for the
     * life of the screen.
     */
    boolean permissionOnly() { return getIntent().getBooleanExtra("permission_only", false); }

    /**
     * A full-width button in the screen style, not yet added to a parent; focus swaps text and
     * tint colours for the D-pad.
     */
    static Button button(Activity host, Runnable action) {
        Button button = new Button(host);
        button.setAllCaps(false); button.setTextSize(14); button.setTextColor(Color.WHITE);
        button.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.START);
        button.setBackgroundTintList(ColorStateList.valueOf(MobileColors.tone(0xff1c3556)));
        // The tint is replaced rather than the background, so the button keeps its shape and press
        // feedback and only swaps colours for D-pad focus.
        button.setOnFocusChangeListener((view, focus) -> {
            button.setTextColor(focus ? Color.BLACK : Color.WHITE);
            button.setBackgroundTintList(ColorStateList.valueOf(focus ? NavigationColors.focus() : MobileColors.tone(0xff1c3556)));
        });
        button.setOnClickListener(v -> action.run());
        return button;
    }

    Button add(LinearLayout parent, String label, Runnable action) {
        Button button = button(this, action); button.setText(label);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    /**
     * Appends to items, so it may only run after onCreate has created that layout.
     */
    TextView heading(String text) {
        TextView view = new TextView(this); view.setText(text); view.setTextColor(Color.WHITE);
        view.setTextSize(17); view.setPadding(0, dp(12), 0, dp(4));
        items.addView(view);
        return view;
    }

    /**
     * Rounds to whole pixels. At density 2.0, dp(12) gives 24 and dp(20) gives 40.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        ScrollView scroll = new ScrollView(this); LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20), dp(12), dp(20), dp(12));
        content.setBackgroundColor(MobileColors.tone(0xff12294b)); scroll.addView(content); setContentView(scroll);
        TextView title = new TextView(this); title.setText("Recordings"); title.setTextSize(24); title.setTextColor(Color.WHITE); content.addView(title);
        add(content, "‹ Back", this::finish);
        items = new LinearLayout(this); items.setOrientation(LinearLayout.VERTICAL); content.addView(items);
        // Stored even in permission mode. It stays unused there because onNewIntent ignores it,
        // but the first publish still opens that timer.
        String rule = getIntent().getStringExtra("upcoming_rule"); if (rule != null) openRule = rule;
        if (permissionOnly()) {
            // The Rule constructor may reject the extras. pending then stays null, so no dialog
            // appears and onResume only loads the list.
            try { pending = rule(getIntent()); }
            catch (IllegalArgumentException invalid) { DvrMenus.notice(this, invalid.getMessage()); }
            // After recreation, such as a process restart while Settings is open, the dialog is
            // not shown again. onResume instead judges the grant for the rule rebuilt from the
            // intent.
            if (saved != null) askedPermission = saved.getBoolean("asked_permission");
            if (pending != null && !askedPermission) askPermission();
        }
        // The receiver is not exported and carries the app's dynamic-receiver permission, so only
        // this app's own ACTION_CHANGED broadcasts reload the list.
        ContextCompat.registerReceiver(this, changed, new IntentFilter(DvrStore.ACTION_CHANGED),
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Missing string extras come back null and missing long extras come back 0; the Rule
     * constructor sees them as given.
     */
    static DvrStore.Rule rule(Intent intent) {
        return new DvrStore.Rule(intent.getStringExtra("rule_id"), intent.getStringExtra("rule_playlist"),
                intent.getStringExtra("rule_channel"), intent.getStringExtra("rule_name"), intent.getStringExtra("rule_title"),
                intent.getLongExtra("rule_start", 0), intent.getLongExtra("rule_end", 0),
                intent.getStringExtra("rule_repeat"), intent.getLongExtra("rule_until", 0));
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Only the flag is saved. pending is rebuilt from the unchanged intent in onCreate.
        super.onSaveInstanceState(state); state.putBoolean("asked_permission", askedPermission);
    }

    /** Explains the permission, then opens the system page; cancelling closes the screen. */
    void askPermission() {
        new BrandTypography.DialogBuilder(this).setTitle("Allow timers")
                .setMessage("To record at the scheduled time, allow Alarms & reminders for " + AppVariant.name() + ".")
                .setPositiveButton("Open settings", (d, w) -> {
                    askedPermission = true;
                    // From API 31 the exact-alarm page for this package opens; older releases open
                    // the app's details page.
                    Intent settings = Build.VERSION.SDK_INT >= 31
                            ? new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()))
                            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                    // A device without a handler for that page throws, so a manual path is shown
                    // instead and the dialog closes without finishing the screen.
                    try { startActivity(settings); }
                    catch (RuntimeException missing) { DvrMenus.notice(this, "Open Android Settings › Apps › " + AppVariant.name() + " › Alarms & reminders, then save your timer again."); }
                })
                .setNegativeButton("Cancel", (d, w) -> finish())
                .setOnCancelListener(d -> finish()).show();
    }

    @Override protected void onResume() {
        super.onResume();
        active = true;
        // Back from Settings: save when granted, otherwise explain and close.
        if (pending != null && askedPermission) {
            // Cleared first, so a later resume neither saves the rule twice nor repeats the
            // notice.
            DvrStore.Rule rule = pending; pending = null;
            // The screen closes only when the save succeeds. Otherwise it stays open on the
            // recordings list.
            if (DvrScheduler.canSchedule(this)) DvrMenus.saveGranted(this, rule, saved -> { if (saved) finish(); });
            else DvrMenus.notice(this, "The timer was not saved because Alarms & reminders is not allowed.");
        }
        // The first load of the list also comes from here, since onCreate reads nothing.
        refresh();
    }

    /** A notification tap or another upcomingIntent reuses this screen. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String rule = intent.getStringExtra("upcoming_rule");
        // In permission mode a new timer request is ignored, so the rule awaiting permission keeps
        // the screen.
        if (rule != null && !permissionOnly()) { openRule = rule; refresh(); }
    }

    @Override protected void onPause() { active = false; super.onPause(); }

    @Override protected void onDestroy() {
        // Unregistering throws when the receiver was never registered, for example when onCreate
        // failed before registering it.
        try { unregisterReceiver(changed); } catch (IllegalArgumentException ignored) { }
        // Dropping queued posts keeps publish from touching views after destroy. shutdownNow
        // interrupts the running task and makes later refresh calls return.
        ui.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy();
    }

    /** Reads the store off the UI thread and rebuilds the list; older results are dropped. */
    void refresh() {
        if (isFinishing() || isDestroyed() || worker.isShutdown()) return;
        int token = ++generation;
        worker.execute(() -> {
            List<DvrStore.Recording> recordings; List<DvrStore.Slot> upcoming; String failure = "";
            try {
                DvrStore store = new DvrStore(this);
                // Both reads share one try. A failure in either shows only the failure message,
                // never a half-filled list.
                recordings = store.recordings(); upcoming = store.upcoming();
            } catch (RuntimeException e) {
                recordings = java.util.Collections.emptyList(); upcoming = java.util.Collections.emptyList();
                failure = "Recordings are unavailable. Check free space on your device.";
            }
            // Final copies, because the posted lambda cannot capture the reassigned locals.
            List<DvrStore.Recording> rows = recordings; List<DvrStore.Slot> slots = upcoming; String message = failure;
            ui.post(() -> { if (!isDestroyed() && token == generation) publish(rows, slots, message); });
        });
    }

    void publish(List<DvrStore.Recording> recordings, List<DvrStore.Slot> upcoming, String failure) {
        // Rows carry "recording:" or "timer:" tags with their id. Focus is remembered by tag
        // before the rows are discarded and moved to the new row with the same tag after the
        // rebuild.
        Object focused = getCurrentFocus() == null ? null : getCurrentFocus().getTag();
        items.removeAllViews();
        // openRule stays set on failure, so the next successful load can still open the requested
        // timer.
        if (!failure.isEmpty()) { heading(failure); return; }
        boolean any = false;
        for (DvrStore.Recording r : recordings) if (running(r)) {
            if (!any) heading("Recording now");
            any = true;
            // A queued recording counts as running; it is labelled "starting" until its status
            // becomes "recording".
            add(items, r.title + "\n" + r.channelName + " · until " + DvrMenus.time(this, r.end)
                    + ("queued".equals(r.status) ? " · starting" : ""), () -> DvrMenus.stop(this, r)).setTag("recording:" + r.id);
        }
        if (!upcoming.isEmpty()) heading("Scheduled");
        for (DvrStore.Slot slot : upcoming) {
            DvrStore.Rule rule = slot.rule;
            Button row = add(items, rule.title + "\n" + rule.channelName + " · " + DvrMenus.dateTime(this, slot.start)
                    + " – " + DvrMenus.time(this, slot.end) + " · " + DvrMenus.repeatLabel(rule.repeat), () -> timer(slot));
            row.setTag("timer:" + rule.id);
        }
        boolean history = false;
        for (DvrStore.Recording r : recordings) if (!running(r)) {
            if (!history) heading("Recorded");
            history = true;
            add(items, r.title + "\n" + r.channelName + " · " + DvrMenus.dateTime(this, r.start) + " · " + status(r),
                    () -> recorded(r)).setTag("recording:" + r.id);
        }
        // Shown only when all three sections are empty.
        if (!any && upcoming.isEmpty() && !history) heading("No recordings yet. Open a channel's programme guide and choose Record.");
        View restore = focused == null ? null : items.findViewWithTag(focused);
        if (restore != null) restore.requestFocus();
        // Consumed once: an id that matches no upcoming slot is cleared without opening anything.
        // The timer dialog replaces the focus restored just above.
        if (!openRule.isEmpty()) {
            String wanted = openRule; openRule = "";
            for (DvrStore.Slot slot : upcoming) if (slot.rule.id.equals(wanted)) {
                View row = items.findViewWithTag("timer:" + wanted);
                if (row != null) row.requestFocus();
                timer(slot); break;
            }
        }
    }

    static boolean running(DvrStore.Recording r) { return "queued".equals(r.status) || "recording".equals(r.status); }

    static String status(DvrStore.Recording r) {
        // Sizes use binary megabytes; 157286400 bytes gives " · 150.0 MB". Locale.ROOT keeps the
        // decimal point the same in every locale.
        String size = r.bytes > 0 ? String.format(java.util.Locale.ROOT, " · %.1f MB", r.bytes / 1048576.0) : "";
        switch (r.status) {
            case "saved": return "Saved" + size;
            case "partial": return "Partly recorded" + size + (r.message.isEmpty() ? "" : " · " + r.message);
            case "missed": return "Missed" + (r.message.isEmpty() ? "" : " · " + r.message);
            // Every status other than the three named ones, including "failed", reads as Failed.
            default: return "Failed" + (r.message.isEmpty() ? "" : " · " + r.message);
        }
    }

    /** Actions of one scheduled occurrence; repeating timers can skip just the next one. */
    void timer(DvrStore.Slot slot) {
        // Any repeat value other than DvrStore.ONCE counts as repeating and gets the skip option.
        DvrStore.Rule rule = slot.rule; boolean repeating = !DvrStore.ONCE.equals(rule.repeat);
        String[] options = repeating ? new String[]{"Edit timer", "Skip next recording", "Cancel timer"}
                : new String[]{"Edit timer", "Cancel timer"};
        new BrandTypography.DialogBuilder(this).setTitle(rule.title).setItems(options, (d, which) -> {
            // The choice is compared by label, because the index of "Cancel timer" differs between
            // the two option lists.
            String choice = options[which];
            if ("Edit timer".equals(choice)) new DvrScheduleForm(this, rule).show();
            else if (choice.startsWith("Skip")) change(() -> DvrScheduler.skip(this, rule.id), "Next recording skipped");
            else new BrandTypography.DialogBuilder(this).setTitle("Cancel timer?")
                    .setMessage(rule.title + (repeating ? "\nAll future recordings of this timer are removed." : ""))
                    .setPositiveButton("Cancel timer", (c, w) -> change(() -> DvrScheduler.cancel(this, rule.id), "Timer cancelled"))
                    .setNegativeButton("Keep", null).show();
        }).setNegativeButton("Close", null).show();
    }

    void change(Runnable action, String done) {
        // The application context lets the toast outlive the screen when it closes before the work
        // ends.
        Context app = getApplicationContext();
        worker.execute(() -> {
            String result = done;
            // Only runtime exceptions are caught. The generic message replaces done, and the list
            // reloads either way.
            try { action.run(); } catch (RuntimeException e) { result = "Couldn’t change the timer. Try again."; }
            String message = result;
            ui.post(() -> { if (!isDestroyed()) { Toast.makeText(app, message, Toast.LENGTH_SHORT).show(); refresh(); } });
        });
    }

    /** Play and delete for a finished recording; play only when a file was kept. */
    void recorded(DvrStore.Recording r) {
        // A recording without a file, or one that is missed or failed, can only be dropped from
        // the list.
        boolean playable = !r.uri.isEmpty() && ("saved".equals(r.status) || "partial".equals(r.status));
        String[] options = playable ? new String[]{"Play", "Delete recording"} : new String[]{"Remove from list"};
        new BrandTypography.DialogBuilder(this).setTitle(r.title).setItems(options, (d, which) -> {
            // Index 0 means Play only when playable. Every other choice goes to a confirmation
            // that leads to delete.
            if (playable && which == 0) { play(r); return; }
            new BrandTypography.DialogBuilder(this).setTitle(playable ? "Delete recording?" : "Remove from list?")
                    .setMessage(r.title).setPositiveButton(playable ? "Delete" : "Remove", (c, w) -> delete(r))
                    .setNegativeButton("Cancel", null).show();
        }).setNegativeButton("Close", null).show();
    }

    /** Recordings play as local media, without watch history. */
    void play(DvrStore.Recording r) {
        try {
            // No history extras are passed, unlike offline downloads, so no watch history is kept.
            startActivity(new Intent(this, PlayerActivity.class).putExtra("url", r.uri).putExtra("offline", true)
                    .putExtra("playlist_id", r.playlistId));
        } catch (RuntimeException e) {
            Toast.makeText(this, "This recording can’t be played.", Toast.LENGTH_LONG).show();
        }
    }

    void delete(DvrStore.Recording r) {
        Context app = getApplicationContext();
        worker.execute(() -> {
            String error = "";
            try {
                // The entry is kept only when a file exists, its deletion failed and it still
                // reports a size above 0. A missing uri, a successful delete or an empty or absent
                // file removes the entry.
                if (!r.uri.isEmpty() && !DvrFiles.delete(app, r.uri) && DvrFiles.size(app, r.uri) > 0)
                    error = "The recording file could not be deleted.";
                else new DvrStore(app).removeRecording(r.id);
            } catch (RuntimeException e) { error = "The recording could not be deleted."; }
            String message = error;
            // A toast appears only on error. The list reloads in both cases to show whether the
            // entry went.
            ui.post(() -> { if (!isDestroyed()) { if (!message.isEmpty()) Toast.makeText(app, message, Toast.LENGTH_LONG).show(); refresh(); } });
        });
    }
}
