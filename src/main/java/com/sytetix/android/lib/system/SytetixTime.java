package com.sytetix.android.lib.system;

import java.util.TimeZone;

public class SytetixTime {

    private static SytetixClock clock;

    static {
        // Default clock. setClock replaces it for every static method here.
        clock = new SystemSytetixClock();
    }

    /**
     * Returns the time the application was launched, measured in UTC milliseconds since Jan 1, 1970.
     */
    public static long getLaunchTimeMillis() {
        return clock.getLaunchTimeMillis();
    }

    /**
     * The current epoch time, measured in milliseconds.
     */
    public static long getCurrentTimeMillis() {
        return clock.getCurrentTimeMillis();
    }

    /**
     * The application uptime, measured in milliseconds.
     */
    public static long getUptimeMillis() {
        return clock.getUptimeMillis();
    }

    /**
     * @return how many milliseconds the user has been logged in.
     */
    public static long getLoggedInMillis() {
        return clock.getLoggedInMillis();
    }

    /**
     * Sets the application clock.
     * @param clock
     */
    public static void setClock(SytetixClock clock) {
        // The replacement applies to all later calls until setClock is called again.
        SytetixTime.clock = clock;
    }

    /** Marks the time the user logged in. */
    public static void setLoggedInTime() {
        clock.setLoggedInTime();
    }

    /**
     * @return
     *   the epoch time when the user logged in.
     */
    public static long getLoggedInTimeMillis() {
        return clock.getLoggedInTimeMillis();
    }

    public interface SytetixClock {

        /**
         * @see SytetixTime#getLaunchTimeMillis()
         */
        long getLaunchTimeMillis();

        /**
         * @see SytetixTime#getCurrentTimeMillis()
         */
        long getCurrentTimeMillis();

        /**
         * @see SytetixTime#getUptimeMillis()
         */
        long getUptimeMillis();

        /**
         * @see SytetixTime#getLoggedInTimeMillis()
         */
        long getLoggedInTimeMillis();

        /**
         * @see SytetixTime#getLoggedInMillis()
         */
        long getLoggedInMillis();

        /** @see SytetixTime#setLoggedInTime() */
        void setLoggedInTime();
    }

    /**
     * @return the timezone offset in the format +/-HH:MM with the current offset taking out DST
     * for example: -04:00 or +10:30
     */
    public static String getTimezoneOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        // The raw offset excludes daylight saving, so the result does not change across DST.
        int rawOffset = timeZone.getRawOffset();

        // The sign is carried separately, so the minutes are never negative. For example,
        // -16200000 ms becomes "-04:30".
        int offset = Math.abs(rawOffset);
        String plusOrMinus = "+";
        if (rawOffset < 0) {
            plusOrMinus = "-";
        }

        // For example, 37800000 ms gives 10 hours with 30 minutes remaining, so "+10:30". Seconds
        // are truncated.
        long offsetHrs = offset / (1000 * 60 * 60);
        long offsetMins = offset / (1000 * 60) % 60;

        return String.format("%s%02d:%02d", plusOrMinus, offsetHrs, offsetMins);
    }
}
