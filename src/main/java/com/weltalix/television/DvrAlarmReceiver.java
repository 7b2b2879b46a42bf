/*
 * Receives the single DVR alarm that DvrScheduler arms, and the boot broadcast, after which the
 * alarm is armed again through restoreAlarms. The work runs off the main thread under goAsync,
 * because reconcile opens the recordings database and may start the recording service.
 */
package com.weltalix.television;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DvrAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
        if (!boot && !DvrScheduler.ACTION_ALARM.equals(intent.getAction())) return;
        final Context app = context.getApplicationContext();
        final PendingResult result = goAsync();
        new Thread(() -> {
            // A failure here must not crash the process; the next alarm or app start reconciles
            // again.
            try { if (boot) DvrScheduler.restoreAlarms(app); else DvrScheduler.reconcile(app); }
            catch (RuntimeException ignored) { }
            finally { result.finish(); }
        }, "dvr-alarm").start();
    }
}
