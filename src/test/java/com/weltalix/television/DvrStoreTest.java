package com.weltalix.television;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DvrStoreTest {
    private static final long HOUR = 3_600_000L;

    /** A daily timer is kept and comes back with its next occurrences in the asked window. */
    @Test
    public void savedDailyTimerComesBackWithItsOccurrences() {
        DvrStore store = new DvrStore(RuntimeEnvironment.getApplication());
        long start = System.currentTimeMillis() + HOUR;
        store.save(new DvrStore.Rule("news", "list1", "ch1", "One", " News ", start, start + HOUR,
                DvrStore.DAILY, 0), start - HOUR);
        List<DvrStore.Slot> timers = store.upcoming();
        assertEquals(1, timers.size());
        assertEquals("News", timers.get(0).rule.title);
        assertEquals(start, timers.get(0).start);
        assertEquals(3, store.upcoming(start, start + 72 * HOUR).size());
    }
}
