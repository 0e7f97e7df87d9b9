/*
 * Supplies LimitedTasks with a one-day period that starts at local midnight, through a lazily
 * created shared instance. The two overrides give the period's start and its length. The static
 * midnight helpers can also be used on their own.
 */
package com.shop.chaozhi.util;

import java.util.Calendar;

/**
 * Manage actions that restricted by how many times per day.
 */
public class DailyLimitedTasks extends LimitedTasks {
    private static DailyLimitedTasks sInstance = null;
    /**
     * Equals 86,400,000. The int product fits before it widens to long.
     */
    public static final long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;
    public static final long MILLISECONDS_IN_HOUR = 60 * 60 * 1000;
    public static final long MILLISECONDS_IN_MINUTE = 60 * 1000;
    public static final long MILLISECONDS_IN_SECOND = 1000;

    private DailyLimitedTasks() {
        /**
         * A private Constructor prevents any other class from instantiating.
         */
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DailyLimitedTasks getInstance() {
        if (sInstance == null) {
            sInstance = new DailyLimitedTasks();
        }
        return sInstance;
    }

    @Override
    protected long getCurrentPeriodStart() {
        // get start millisecond of today
        return getStartOfToday();
    }

    /**
     * get last midnight as a Calendar
     *
     * @return last midnight Calendar
     */
    public static Calendar getLastMidnight() {
        // Calendar.getInstance uses the default time zone, so midnight is local: at 15:30 this
        // yields today's 00:00:00.000. A fresh Calendar is built on each call, so the result moves
        // to the next day once midnight passes.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * get start millisecond of today
     *
     * @return last midnight in milliseconds
     */
    public static long getStartOfToday() {
        return getLastMidnight().getTimeInMillis();
    }

    @Override
    protected long getPeriodDuration() {
        // A fixed length in milliseconds, not derived from the calendar.
        return MILLISECONDS_IN_DAY;
    }
}
