/*
 * Checks DailyLimitedTasks' per-key counts. canRun only looks, tryRun counts when under the limit,
 * and addCount counts without checking; each key is counted on its own. The second test reads the
 * period start from SettingsManager. It checks that a period begins at local midnight and that a
 * start a day old resets the count.
 */
package com.shop.chaozhi.util;

import com.shop.chaozhi.AppTestBase;

import org.junit.Test;

import java.util.TimeZone;

import static com.shop.chaozhi.util.DailyLimitedTasks.MILLISECONDS_IN_DAY;
import static com.shop.chaozhi.util.DailyLimitedTasks.MILLISECONDS_IN_HOUR;
import static org.junit.Assert.*;

public class DailyLimitedTasksTest extends AppTestBase {
    private static final String PERIOD_START = "PERIOD_START_TIMESTAMP-k";

    @Test
    public void countsPerKeyUpToTheLimitWithinADay() {
        DailyLimitedTasks tasks = DailyLimitedTasks.getInstance();
        assertTrue(tasks.canRun("k", 2));
        assertTrue(tasks.canRun("k", 2));
        assertTrue(tasks.tryRun("k", 2));
        assertTrue(tasks.tryRun("k", 2));
        assertFalse(tasks.tryRun("k", 2));
        assertFalse(tasks.canRun("k", 2));
        assertTrue(tasks.canRun("other", 1));
        tasks.addCount("other");
        assertFalse(tasks.canRun("other", 1));
    }

    @Test
    public void periodStartsAtLocalMidnightAndADayLaterTheCountResets() {
        TimeZone saved = TimeZone.getDefault();
        // At GMT+08:00, local midnight is 16:00 UTC, so the period start modulo one day must be 16
        // hours (57,600,000 ms).
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            DailyLimitedTasks tasks = DailyLimitedTasks.getInstance();
            SettingsManager settings = SettingsManager.getInstance();
            // With no period start stored yet, this count of 5 is expected to be dropped. tryRun
            // with a limit of 1 then succeeds and leaves the count at 1.
            settings.setInt("k", 5);   // a count stored without a period is stale
            assertTrue(tasks.tryRun("k", 1));
            assertEquals(1, tasks.getCurrentValue("k"));
            long start = settings.getLong(PERIOD_START);
            assertEquals(16 * MILLISECONDS_IN_HOUR, start % MILLISECONDS_IN_DAY);
            long now = System.currentTimeMillis();
            assertTrue(start <= now && now < start + MILLISECONDS_IN_DAY);
            assertFalse(tasks.canRun("k", 1));

            // Moving the start back a day makes the period look expired. The next tryRun is
            // expected to restore today's midnight and count from zero.
            settings.setLong(PERIOD_START, start - MILLISECONDS_IN_DAY);   // the period began yesterday
            assertTrue(tasks.tryRun("k", 1));
            assertEquals(start, settings.getLong(PERIOD_START));
            assertEquals(1, tasks.getCurrentValue("k"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
