/*
 * Supplies wall-clock time from System.currentTimeMillis, with two static reference points shared
 * by every instance: the moment the class was initialized, and the login time set by
 * setLoggedInTime.
 */
package com.sytetix.android.lib.system;

public class SystemSytetixClock implements SytetixTime.SytetixClock
{
    /**
     * Taken when the class initializes, so uptime counts from first use of this class.
     */
    private static long launchTimeMillis = System.currentTimeMillis();
    private static long loggedInTimeMillis = 0;

    public SystemSytetixClock()
    {
    }

    public long getLaunchTimeMillis()
    {
        return launchTimeMillis;
    }

    public long getCurrentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public long getUptimeMillis()
    {
        return getCurrentTimeMillis() - getLaunchTimeMillis();
    }

    /**
     * Before setLoggedInTime is called the reference is 0, so this returns the full epoch
     * milliseconds, not a duration.
     */
    public long getLoggedInMillis()
    {
        return getCurrentTimeMillis() - getLoggedInTimeMillis();
    }

    public void setLoggedInTime()
    {
        loggedInTimeMillis = System.currentTimeMillis();
    }

    public long getLoggedInTimeMillis()
    {
        return loggedInTimeMillis;
    }
}
