/*
 * Keeps one system alarm armed for the next DVR event and launches queued recordings. save, skip,
 * cancel and recordNow each change DvrStore and then call reconcile. All of them are synchronized
 * on the class, so store changes and alarm arming never interleave. reconcile recovers the
 * recording service and collects due slots. It then arms the alarm for the first upcoming slot, or
 * sooner if a recording is queued, and starts each queued recording. restoreAlarms does the same
 * bookkeeping but starts nothing.
 */
package com.weltalix.television;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

final class DvrScheduler {
    static final String ACTION_ALARM = "com.weltalix.television.DVR_ALARM";

    /**
     * Exact-alarm permission is only checked from API 31 on. Below that, having an AlarmManager is
     * enough.
     */
    static boolean canSchedule(Context context) {
        AlarmManager manager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        return manager != null
                && (Build.VERSION.SDK_INT < 31
                || manager.canScheduleExactAlarms());
    }

    /**
     * The check runs before anything is written, so a rule is never stored without a way to arm
     * its alarm.
     */
    static synchronized void save(Context context, DvrStore.Rule rule) {
        if (!canSchedule(context))
            throw new IllegalStateException("Allow Alarms & reminders for "
                    + AppVariant.name() + ", then save your timer.");
        DvrStore store = new DvrStore(context);
        store.save(rule, System.currentTimeMillis());
        reconcile(context);
    }

    static synchronized void skip(Context context, String seriesId) {
        new DvrStore(context).skip(seriesId);
        reconcile(context);
    }

    static synchronized void cancel(Context context, String ruleId) {
        new DvrStore(context).cancel(ruleId);
        reconcile(context);
    }

    static synchronized String recordNow(Context context, DvrStore.Rule rule) {
        DvrStore store = new DvrStore(context);
        // The first reconcile collects slots that are already due before the instant recording is
        // added. The second one starts the new recording. If starting fails, reconcile marks the
        // recording failed and its message is thrown here.
        reconcile(context);
        String id = store.instant(rule, System.currentTimeMillis());
        reconcile(context);
        DvrStore.Recording recording = store.recording(id);
        if (recording != null && "failed".equals(recording.status))
            throw new IllegalStateException(recording.message);
        return id;
    }

    static synchronized void reconcile(Context context) {
        DvrStore store = new DvrStore(context);
        DvrRecordingService.recover(context);
        store.collectDue(System.currentTimeMillis());
        List<DvrStore.Recording> active = store.active();
        armNext(context, store.upcoming(), active, 60_000);
        for (DvrStore.Recording recording : active) {
            if (!"queued".equals(recording.status)) continue;
            try {
                DvrRecordingService.start(context, recording.id);
            } catch (RuntimeException startFailure) {
                // The failure is recorded rather than thrown, so the loop still tries the
                // remaining queued recordings.
                store.finish(recording.id, "failed", "", 0,
                        "Android could not start the recorder. Check the app’s background and alarm permissions.");
            }
        }
    }

    /**
     * Re-arms the timer for the next manual or repeating rule without starting a
     * recording.
     */
    static synchronized void restoreAlarms(Context context) {
        DvrStore store = new DvrStore(context);
        DvrRecordingService.recover(context);
        store.collectDue(System.currentTimeMillis());
        // The minimum delay here is one second instead of sixty, so queued recordings get an alarm
        // almost at once.
        armNext(context, store.upcoming(), store.active(), 1_000);
    }

    private static void armNext(Context context, List<DvrStore.Slot> upcoming,
                                List<DvrStore.Recording> active, long minimumDelay) {
        AlarmManager manager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        Intent event = new Intent(context, DvrAlarmReceiver.class)
                .setAction(ACTION_ALARM);
        // Request code 0 with the same intent always yields the same PendingIntent. Each arm
        // therefore replaces the previous alarm, and cancel removes it.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, event,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long next = upcoming.isEmpty() ? Long.MAX_VALUE : upcoming.get(0).start;
        for (DvrStore.Recording recording : active)
            if ("queued".equals(recording.status)) {
                // For example, with a slot two hours away and a queued recording in reconcile, the
                // alarm is set for one minute from now.
                next = Math.min(next, System.currentTimeMillis() + minimumDelay);
                break;
            }
        if (next == Long.MAX_VALUE) manager.cancel(pending);
        else if (canSchedule(context)) {
            try {
                // The permission can be revoked between canSchedule and this call. In that case
                // the SecurityException falls back to an inexact alarm.
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        next, pending);
            } catch (SecurityException permissionChanged) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        next, pending);
            }
        } else {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending);
        }
    }

    private DvrScheduler() {}
}
