/*
 * Checks DvrStore and DvrScheduler under Robolectric. A saved daily rule comes back as upcoming
 * slots, and a rule saved through DvrScheduler arms an alarm at its start that a boot broadcast
 * arms again after it is cancelled.
 */
package com.weltalix.television;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DvrStoreTest {
    private static final long HOUR = 3_600_000L;

    /** A daily timer is kept and comes back with its next occurrences in the asked window. */
    @Test
    public void savedDailyTimerComesBackWithItsOccurrences() {
        DvrStore store = new DvrStore(RuntimeEnvironment.getApplication());
        long start = System.currentTimeMillis() + HOUR;
        // The title is saved with spaces around it and read back as "News", so it comes back
        // trimmed.
        store.save(new DvrStore.Rule("news", "list1", "ch1", "One", " News ", start, start + HOUR,
                DvrStore.DAILY, 0), start - HOUR);
        List<DvrStore.Slot> timers = store.upcoming();
        assertEquals(1, timers.size());
        assertEquals("News", timers.get(0).rule.title);
        assertEquals(start, timers.get(0).start);
        // Daily slots in this window are start, start + 24h and start + 48h; the slot at start +
        // 72h begins at the window's end and is not counted.
        assertEquals(3, store.upcoming(start, start + 72 * HOUR).size());
    }

    /** A saved timer arms the DVR alarm for its start; after a reboot the boot broadcast arms it again. */
    @Test
    public void timerAlarmIsArmedAndRestoredAfterBoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the user allows alarms and reminders
        long start = System.currentTimeMillis() + HOUR;
        DvrScheduler.save(app, new DvrStore.Rule(null, "list1", "ch1", "One", "News", start, start + HOUR,
                "once", 0));
        assertEquals(start, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // A reboot drops the alarm.
        app.getSystemService(AlarmManager.class).cancel(PendingIntent.getBroadcast(app, 0,
                new Intent(app, DvrAlarmReceiver.class).setAction(DvrScheduler.ACTION_ALARM), PendingIntent.FLAG_IMMUTABLE));
        assertNull(alarms.peekNextScheduledAlarm());
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // setPackage limits the query to this app's receivers for the boot action.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot.setPackage(app.getPackageName()), 0);
        assertEquals(DvrAlarmReceiver.class.getName(), receivers.get(0).activityInfo.name);
        app.sendBroadcast(boot);
        // The receiver may arm the alarm in the background, so settle polls up to 50 times, 100 ms
        // apart, until an alarm appears.
        ScreensTest.settle(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(start, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
