/*
 * Counts how many times each keyed task has run in the current period and refuses runs once that
 * count reaches a limit. The count and the period's start time are stored per key in
 * SettingsManager. getCurrentValue resets both once more than getPeriodDuration() milliseconds
 * have passed since the stored start, and tryRun checks the count and then increments it.
 */
package com.shop.chaozhi.util;

public abstract class LimitedTasks {
    private static final String TAG = "LimitedTasks";

    protected LimitedTasks() {}

    private enum SettingsKey {
        PERIOD_START_TIMESTAMP,
    }

    private SettingsManager mPref = SettingsManager.getInstance();

    // 执行任务并更新计数
    public boolean tryRun(String key, int limit) {
        boolean rst = canRun(key, limit);
        if (rst) {
            // 执行成功
            int c = mPref.getInt(key);
            mPref.setInt(key, c + 1);
        }
        return rst;
    }

    // 仅判断是否执行，不会更新计数
    public boolean canRun(String key, int limit) {
        return getCurrentValue(key) < limit;
    }

    public int getCurrentValue(String key) {
        String key_start_time
                = SettingsKey.PERIOD_START_TIMESTAMP.name() + '-' + key;

        long period_start_time = mPref.getLong(key_start_time);
        long now = System.currentTimeMillis();

        if (now - period_start_time > getPeriodDuration()) {
            // 已超出上个周期，开始新周期并重置计数
            mPref.setLong(key_start_time, getCurrentPeriodStart());
            mPref.setInt(key, 0);
            return 0;
        }
        return mPref.getInt(key);
    }

    public void addCount(String key) {
        int c = mPref.getInt(key);
        mPref.setInt(key, c + 1);
    }

    protected abstract long getCurrentPeriodStart();
    protected abstract long getPeriodDuration();
}
