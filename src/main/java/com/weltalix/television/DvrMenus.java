/*
 * Builds the recording menus for a programme listing and carries out what the user picks from
 * them. show collects labels and matching Runnables into two parallel lists, and recordingActions
 * chooses entries by whether the programme is live, upcoming or outside a valid window. A chosen
 * entry may start a recording at once through record, possibly after a confirmation, or save a
 * timer rule through save and saveGranted, which check scheduling permission first. Results reach
 * the user through toasts or a Recordings dialog, and SaveResult reports back to callers on the UI
 * thread.
 */
package com.weltalix.television;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class DvrMenus {
    /**
     * One minute in milliseconds, used in every end-time calculation here, for example 60 * MINUTE
     * = 3,600,000 ms for one hour.
     */
    static final long MINUTE = 60_000L;

    /**
     * extraActions must not be null because its length is read directly. The panel opens only if
     * at least one entry was added, and a blank or null title falls back to the channel name.
     */
    static void show(final Activity host,
                     final String listingPlaylistId, final String listingStreamId, final String listingChannelName,
                     final String title, final long start, final long end,
                     final String[] extraActions, final TvActionPanel.Pick extraAction) {
        // Both lists always grow together through add, so the label at index i runs the action at
        // index i when picked.
        final List<String> labels = new ArrayList<>(); final List<Runnable> actions = new ArrayList<>();
        final String name = title == null || title.trim().isEmpty() ? listingChannelName : title;
        final long now = System.currentTimeMillis();

        // Recording actions need a provider playlist and stream id; URLs are not accepted.
        if (listingPlaylistId != null && !listingPlaylistId.isEmpty() && !listingPlaylistId.contains("://")
                && listingStreamId != null && !listingStreamId.isEmpty() && !listingStreamId.contains("://")) {
            try {
                recordingActions(host, listingPlaylistId, listingStreamId, listingChannelName, name,
                        start, end, now, labels, actions);
            } catch (SQLiteException database) {
                // A database failure while building the recording entries becomes a single entry
                // that explains the problem instead of aborting the whole menu.
                add(labels, actions, "Recordings unavailable", () -> notice(host,
                        "Couldn’t open recordings. Check free space on your device and try again."));
            }
        }
        for (int index = 0; index < extraActions.length; index++) {
            // Each lambda captures its own final copy of the loop index, so it reports the index
            // of its own label.
            final int selected = index;
            add(labels, actions, extraActions[index], () -> extraAction.accept(selected));
        }
        if (!labels.isEmpty()) {
            TvActionPanel.actions(host, name, labels.toArray(new String[0]), index -> actions.get(index).run());
        }
    }

    private static void recordingActions(final Activity host, final String playlist, final String id,
                                         final String channelName, final String title, final long start,
                                         final long end, final long now, final List<String> labels,
                                         final List<Runnable> actions) {
        // A programme is live once it has started, provided its end is unknown (zero or less) or
        // not yet reached. For example, start=100, end=0 and now=200 counts as live.
        boolean live = start <= now && (end <= 0 || now < end);
        DvrStore store = new DvrStore(host);
        DvrStore.Recording active = null;
        for (DvrStore.Recording candidate : store.active())
            if (candidate.playlistId.equals(playlist) && candidate.channelId.equals(id)) { active = candidate; break; }
        // An active recording on the same playlist and channel leaves Stop recording as the only
        // recording action.
        if (live && active != null) { final DvrStore.Recording current = active; add(labels, actions, "Stop recording", () -> stop(host, current)); }
        else if (live) {
            add(labels, actions, "Record now", () -> record(host, playlist, id, channelName, title,
                    end > 0 ? end : System.currentTimeMillis() + 60 * MINUTE));
            add(labels, actions, "Record for…", () -> durations(host, playlist, id, channelName, title, end));
        } else if (start > now && end > start) {
            DvrStore.Rule upcoming = null;
            // The first rule slot on the same playlist and channel in this window counts as
            // already scheduled.
            for (DvrStore.Slot ruleSlot : store.upcoming(start, end))
                if (ruleSlot.rule.playlistId.equals(playlist) && ruleSlot.rule.channelId.equals(id)) {
                    upcoming = ruleSlot.rule; break;
                }
            if (upcoming != null) {
                final String identifier = upcoming.id;
                add(labels, actions, "View scheduled recording",
                        () -> host.startActivity(DvrActivity.upcomingIntent(host, identifier)));
            } else {
                // A null id and the repeat value "once" describe a new one-off rule that has not
                // been stored yet.
                final DvrStore.Rule event = new DvrStore.Rule(null, playlist, id, channelName, title,
                        start, end, "once", 0L);
                add(labels, actions, "Record once", () -> save(host, event));
                add(labels, actions, "Repeat or adjust times…", () -> new DvrScheduleForm(host, event).show());
            }
        }
        // Because live implies start <= now, manual scheduling appears for programmes that have
        // started or have an invalid window, and never beside the Record once choices.
        if (live || start <= now || end <= start) add(labels, actions, "Schedule a recording…",
                () -> DvrScheduleForm.manual(host, playlist, id, channelName));
    }

    private static void add(List<String> labels, List<Runnable> actions, String label, Runnable action) {
        labels.add(label); actions.add(action);
    }

    /**
     * Until-end choices appear only while ends is still in the future. The fixed lengths count
     * from the tap, so 90 minutes means now + 5,400,000 ms.
     */
    private static void durations(final Activity host, final String playlist, final String stream,
                                  final String name, final String title, final long ends) {
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (ends > now) {
            add(labels, actions, "Until " + time(host, ends), () -> record(host, playlist, stream, name, title, ends));
            add(labels, actions, "Through " + time(host, ends + 30 * MINUTE) + " (+30 min)",
                    () -> record(host, playlist, stream, name, title, ends + 30 * MINUTE));
        }
        int[] minutes = {30, 60, 90, 120, 180, 240};
        for (int minute : minutes) add(labels, actions, minute + " minutes",
                () -> record(host, playlist, stream, name, title, System.currentTimeMillis() + minute * MINUTE));
        TvActionPanel.actions(host, "Record for…", labels.toArray(new String[0]), index -> actions.get(index).run());
    }

    private static void record(final Activity host, final String playlist, final String stream,
                               final String name, final String title, final long end) {
        // The end is checked again when this runs, because a confirmation dialog may stay open
        // past the programme's end.
        Runnable start = () -> {
            long now = System.currentTimeMillis();
            if (end <= now) { notice(host, "This programme has ended. Open the current programme to record."); return; }
            DvrStore.Rule immediateTimer = new DvrStore.Rule(null, playlist, stream, name, title,
                    now, end, "once", 0L);
            try { DvrScheduler.recordNow(host, immediateTimer); toast(host, "Starting recording · " + title + " · until " + time(host, end)); }
            catch (SQLiteException database) { notice(host,
                    "Couldn’t start recording. Check free space on your device and try again."); }
            catch (IllegalArgumentException | IllegalStateException invalid) { notice(host, invalid.getMessage()); }
        };
        // When recording would interrupt the channel being watched, the user must confirm before
        // the recording starts.
        if (DvrLiveStream.willInterruptViewing(host, playlist, stream)) {
            new BrandTypography.DialogBuilder(host).setTitle("Start recording?")
                    .setMessage("Recording will pause the channel you’re watching.")
                    .setPositiveButton("Start recording", (dialog, which) -> start.run())
                    .setNegativeButton("Cancel", null).show();
        }
        else start.run();
    }

    private static void save(Activity host, DvrStore.Rule rule) {
        // Callers that need no outcome pass a callback that does nothing.
        save(host, rule, saved -> {});
    }

    interface SaveResult { void complete(boolean saved); }

    static void save(Activity host, DvrStore.Rule rule, SaveResult result) {
        // Without scheduling permission, the rule goes to the permission screen rather than being
        // stored here, and the callback still receives true.
        if (!DvrScheduler.canSchedule(host)) {
            host.startActivity(DvrActivity.permissionIntent(host, rule));
            result.complete(true);
            return;
        }
        saveGranted(host, rule, result);
    }

    static void saveGranted(Activity host, DvrStore.Rule rule, SaveResult result) {
        Context app = host.getApplicationContext();
        // Errors are turned into a message here, and the outcome is shown on the UI thread,
        // whichever thread this runs on.
        Runnable task = () -> {
            String outcome;
            try { DvrScheduler.save(app, rule); outcome = null; }
            catch (SQLiteException database) { outcome = "Couldn’t save the timer. Check free space on your device and try again."; }
            catch (IllegalArgumentException | IllegalStateException invalid) {
                // An exception without a message still produces readable text.
                outcome = invalid.getMessage() == null ? "Couldn’t save this timer." : invalid.getMessage();
            }
            final String message = outcome;
            host.runOnUiThread(() -> {
                // If the activity is closing, nothing is shown and result.complete is not called.
                if (host.isFinishing() || host.isDestroyed()) return;
                if (message == null) {
                    toast(host, "Scheduled · " + rule.title + " · " + dateTime(host, rule.start));
                    // A DvrActivity host reloads its list so the new timer appears.
                    if (host instanceof DvrActivity) ((DvrActivity) host).refresh();
                } else notice(host, message);
                result.complete(message == null);
            });
        };
        // One-off rules are saved on the calling thread. Other repeat values are saved on a new
        // background thread named "TV recurring timer".
        if ("once".equals(rule.repeat)) task.run(); else new Thread(task, "TV recurring timer").start();
    }

    static void stop(final Activity host, final DvrStore.Recording recording) {
        // The recording is stopped only after the user confirms, and the part already recorded is
        // kept.
        new BrandTypography.DialogBuilder(host).setTitle("Stop recording?")
                .setMessage(recording.title + "\nThe part already recorded will be saved.")
                .setPositiveButton("Stop and save",
                        (dialog, which) -> { DvrRecordingService.stop(host, recording.id); toast(host, "Finishing recording"); })
                .setNegativeButton("Keep recording", null).show();
    }

    static void toast(Context host, String text) { Toast.makeText(host, text, Toast.LENGTH_LONG).show(); }
    static void notice(Activity host, String text) {
        // No dialog is built for an activity that is finishing or destroyed. A null text shows a
        // generic message instead.
        if (host.isFinishing() || host.isDestroyed()) return;
        AlertDialog dialog = new BrandTypography.DialogBuilder(host).setTitle("Recordings")
                .setMessage(text == null ? "Unable to record. Check Recordings for details." : text)
                .setPositiveButton("OK", null).show();
        // A DvrActivity opened only for permission closes when this dialog is dismissed.
        if (host instanceof DvrActivity && ((DvrActivity) host).permissionOnly()) dialog.setOnDismissListener(done -> host.finish());
    }
    static String date(Context host, long value) {
        // The context is unused here, and the date follows the default locale's medium format.
        // time, by contrast, follows the device's 12- or 24-hour setting.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(value));
    }
    static String time(Context host, long value) {
        return android.text.format.DateFormat.getTimeFormat(host).format(new Date(value));
    }
    static String dateTime(Context host, long value) {
        return date(host, value) + " · " + time(host, value);
    }
    /**
     * Only "daily", "weekdays" and "weekly" get their own label, and any other value, including
     * null, reads as Once.
     */
    static String repeatLabel(String value) {
        if ("daily".equals(value)) return "Daily"; if ("weekdays".equals(value)) return "Weekdays";
        if ("weekly".equals(value)) return "Weekly"; return "Once";
    }
    private DvrMenus() { }
}
