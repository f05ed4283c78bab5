/*
 * Formats, parses and measures java.util.Date values for display and exchange. Most display
 * helpers ask Android's DateFormat.is24HourFormat with the caller's Context whether the device
 * uses 24-hour time. They then format with either a shared static SimpleDateFormat or one built
 * per call. Both kinds use the default locale and zone, except dateFormatter, which the static
 * block pins to UTC for the strings handled by getDateString and parseDateString. The elapsed-time
 * helpers compare a Date with the current clock or with a second Date, and TimeDifference carries
 * an hours/minutes pair back from getTimeDifference.
 */
package com.sytetix.protocol.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class DateUtil
{
    private static final String UTC_STR = "UTC";
    private static final String TODAY_STRING = "Today";
    private static final String YESTERDAY_STRING = "Yesterday";
    private static Logger log = Logger.getLogger(DateUtil.class.getName());

    /**
     * Raw device clock with no correction; getDaysSince measures against this value.
     */
    public static Date now()
    {
        return new Date(System.currentTimeMillis());
    }

    public static Date getNtpAdjustedNow()
    {
        return NtpClient.getInstance().getTime();
    }

    /* ####################### SIMPLIFIED DATE ################################ */

    /* FORMATS THE GIVEN DATE TO THE FORMAT MENTIONED IN "simplifiedDateFormatter" OBJECT*/
    public static final String SIMPLIFIED_DATE_FORMAT = "M/d/yy, hh:mm aa";
    /**
     * Shared 12-hour formatter in the default locale and zone; 'hh' pads the hour, so 21:05 prints
     * its time part as 09:05 PM, and parseSimplifiedDateString reads only this shape back.
     */
    public static final SimpleDateFormat simplifiedDateFormatter = new SimpleDateFormat(SIMPLIFIED_DATE_FORMAT);
    public static final String SIMPLIFIED_DATE_FORMAT_24HR = "M/d/yy, HH:mm";
    public static final SimpleDateFormat simplifiedDateFormatter24Hr = new SimpleDateFormat(SIMPLIFIED_DATE_FORMAT_24HR);

    /**
     * The two branches differ only in the time part, e.g. 21:05 in 24-hour mode versus 09:05 PM
     * through getSimplifiedDateString.
     */
    public static String getSimplifiedDateStringUsingDeviceFormat(Date date , Context context)
    {
        if(DateFormat.is24HourFormat(context)){
            return simplifiedDateFormatter24Hr.format(date);
        }
        return getSimplifiedDateString(date);
    }

    public static String getSimplifiedDateString(Date date)
    {
        return simplifiedDateFormatter.format(date);
    }

    public static final String SIMPLIFIED_DATE_FORMAT_WITHOUT_YEAR = "M/d hh:mm aa";
    public static final String SIMPLIFIED_DATE_FORMAT_WITHOUT_YEAR_24HR = "M/d HH:mm";
    public static final SimpleDateFormat simplifiedDateFormatterWithoutYear = new SimpleDateFormat(SIMPLIFIED_DATE_FORMAT_WITHOUT_YEAR);
    public static final SimpleDateFormat simplifiedDateFormatterWithoutYear24hr = new SimpleDateFormat(SIMPLIFIED_DATE_FORMAT_WITHOUT_YEAR_24HR);

    public static String getSimplifiedDateStringWithoutYearUsingDeviceFormat(Date date,Context context)
    {
        if(DateFormat.is24HourFormat(context)){
            return getSimplifiedDateStringWithoutYear24hour(date);
        }
        return getSimplifiedDateStringWithoutYear(date);
    }
    public static String getSimplifiedDateStringWithoutYear(Date date)
    {
        return simplifiedDateFormatterWithoutYear.format(date);
    }

    public static String getSimplifiedDateStringWithoutYear24hour(Date date)
    {
        return simplifiedDateFormatterWithoutYear24hr.format(date);
    }

    public static final String DATE_FORMAT_LOCAL = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String DATE_FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * The pattern ends in a literal 'Z', and this formatter is set to UTC when the class loads, so
     * getDateString and parseDateString both use UTC.
     */
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT_UTC);
    static {
        // Static initializers run top to bottom, so this block must stay after the dateFormatter
        // declaration it configures.
        dateFormatter.setTimeZone(TimeZone.getTimeZone(UTC_STR));
    }

    public static String getDateString(Date date)
    {
        return dateFormatter.format(date);
    }

    /**
     * Only the 12-hour shape with an AM/PM marker parses; a 24-hour string such as one from
     * simplifiedDateFormatter24Hr ends before the marker and throws ParseException, and the result
     * is read in the default zone.
     */
    public static Date parseSimplifiedDateString(String dateString) throws ParseException
    {
        return simplifiedDateFormatter.parse(dateString);
    }

    public static Date parseDateString(String dateString) throws ParseException
    {
        // The shared formatter is in UTC, so the 'Z' suffix is read as UTC.
        return dateFormatter.parse(dateString);
    }
    /* ##################################################################### */

    /* FORMATS TO A FORMAT LIKE: November 16, 2016 */
    public static final String DAY_FORMAT = "MMMM dd, yyyy";

    public static final String HOUR_FORMAT = "hh:mm aa";
    public static final String HOUR_FORMAT_24HR = "HH:mm";
    public static final SimpleDateFormat dayFormatter = new SimpleDateFormat(DAY_FORMAT);

    /* FORMATS TO A FORMAT LIKE : 11/16/2016 */
    public static final String DATE_FORMAT_NO_TIME = "MM/dd/yyyy";
    public static final SimpleDateFormat dateFormatterNoTime = new SimpleDateFormat(DATE_FORMAT_NO_TIME);

    public static final String DATE_FORMAT_NO_YEAR_NO_TIME = "M/d";

    public static String getDayFormat(Date date)
    {
        return dayFormatter.format(date);
    }

    /* ####################### DAY OF THE WEEK DATE TIME FORMAT ################################ */

    /* FORMATS THE GIVEN DATE TO THE FORMAT MENTIONED IN "dayOfWeekAndTimeFormatter" OBJECT*/
    public static final String DAY_OF_WEEK_AND_TIME_FORMAT = "EEEE, hh:mm aa";
    public static final String DAY_OF_WEEK_AND_TIME_FORMAT_24HR = "EEEE, HH:mm";
    public static final SimpleDateFormat dayOfWeekAndTimeFormatter = new SimpleDateFormat(DAY_OF_WEEK_AND_TIME_FORMAT);
    public static final SimpleDateFormat dayOfWeekAndTimeFormatter24hr  = new SimpleDateFormat(DAY_OF_WEEK_AND_TIME_FORMAT_24HR);

    public static String getHourFormat(Date date)
    {
        return hourFormatter.format(date);
    }
    /**
     * Static fields are initialized at class load, before any static method runs, so getHourFormat
     * above can use this even though it is declared later.
     */
    public static final SimpleDateFormat hourFormatter = new SimpleDateFormat(HOUR_FORMAT);
    public static final SimpleDateFormat hourFormatter24hr = new SimpleDateFormat(HOUR_FORMAT_24HR);

    public static String getHourFormatUsingDeviceFormat(Date date , Context context)
    {
        if(DateFormat.is24HourFormat(context)){
            return hourFormatter24hr.format(date);
        }
        return getHourFormat(date);
    }

    public static String getDayOfTheWeekAndTimeStringUsingDeviceFormat(Date date,Context context) {
        if(DateFormat.is24HourFormat(context)){
            return  dayOfWeekAndTimeFormatter24hr.format(date);
        }
        return dayOfWeekAndTimeFormatter.format(date);
    }

    /**
     * Builds Calendars for now and for date in the default zone and treats them as the same day
     * only when both year and day-of-year match. The same day yields just the time, e.g. 08:15 AM.
     * Any other day, past or future, yields month/day plus time without the year, e.g. 3/6 08:15
     * AM.
     */
    public static String getSytetixDateAndTimeFormatUsingDeviceFormat(Date date , Context context) {
        Calendar todayCalendar = Calendar.getInstance();
        Calendar dateCalendar = Calendar.getInstance();
        todayCalendar.setTime(new Date());
        dateCalendar.setTime(date);

        if(todayCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR)
                && todayCalendar.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR)){
            return getHourFormatUsingDeviceFormat(date,context);
        }
        return getSimplifiedDateStringWithoutYearUsingDeviceFormat(date,context);
    }

    public static final String SINGLE_DIGIT_HOUR_FORMAT = "h:mm aa";
    public static final String SINGLE_DIGIT_HOUR_FORMAT_24HR = "H:mm";

    /**
     * A new formatter each call; the unpadded hour gives 9:05 AM in 12-hour mode or 9:05 in
     * 24-hour mode, and 21:05 in the evening.
     */
    public static String getHoursAndMinutesSingleDigitUsingDeviceFormat(Date date, Context context){

        String timeFormat = SINGLE_DIGIT_HOUR_FORMAT;
        if(DateFormat.is24HourFormat(context)){
            timeFormat = SINGLE_DIGIT_HOUR_FORMAT_24HR;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(timeFormat);
        return formatter.format(date);
    }

    public static final String SINGLE_DIGIT_HOUR_MINUTE_SECOND_FORMAT = "h:mm:ss aa";
    public static final String SINGLE_DIGIT_HOUR_MINUTE_SECOND_FORMAT_24HR = "H:mm:ss";

    public static String getHoursMinutesSecondsSingleDigitHour(Date date,Context context) {
        String timeFormat = SINGLE_DIGIT_HOUR_MINUTE_SECOND_FORMAT;
        if(DateFormat.is24HourFormat(context)){
            timeFormat = SINGLE_DIGIT_HOUR_MINUTE_SECOND_FORMAT_24HR;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(timeFormat);
        return formatter.format(date);
    }

    /**
     * Ignores the device setting and always prints unpadded 12-hour time, e.g. 9:05 PM.
     */
    public static String getHours(Date date){
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm aa");
        return formatter.format(date);

    }

    public static String getMonthDayYear(Date date){
        SimpleDateFormat formatter = new SimpleDateFormat("M/d/yy");
        return formatter.format(date);
    }

    public static String getMonthDayYear4(Date date){
        SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy");
        return formatter.format(date);
    }

    public static String getMonthDay(Date date){
        SimpleDateFormat formatter = new SimpleDateFormat("M/d");
        return formatter.format(date);
    }

    /**
     * Ignores the device setting and always prints unpadded 24-hour time, e.g. 9:05 or 21:05.
     */
    public static String getHoursAndMinutes(Date date)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("H:mm");
        return formatter.format(date);
    }

    /**
     * The 12-hour branch leaves the hour unpadded (9:05 AM), while the 24-hour branch pads it
     * (09:05).
     */
    public static String getHoursAndMinutesUsingDeviceFormat(Date date , Context context){
        String timeFormat = SINGLE_DIGIT_HOUR_FORMAT;
        if(DateFormat.is24HourFormat(context)){
            timeFormat = HOUR_FORMAT_24HR;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(timeFormat);
        return formatter.format(date);
    }

    /**
     * The whole result is uppercased, so a Monday at 21:05 prints like 21:05 - MON, MAR 7 in an
     * English locale.
     */
    public static String getDateTimeString(Date date)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm - EEE, MMM d");
        return formatter.format(date).toUpperCase();
    }

    /**
     * Zeroes both seconds and milliseconds in the default-zone calendar, so 10:00:59.999 becomes
     * 10:00:00.000.
     */
    private static Date removeFractionalSeconds(Date d)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Both ends are cut to whole minutes first, so 10:00:59 to 10:01:00 gives 0 h 1 min. Hours are
     * total hours, not capped at 24, and minutes are the remainder. For 150 minutes (9,000,000 ms)
     * that gives 9,000,000 / 3,600,000 = 2 hours and 150 % 60 = 30 minutes. If after precedes
     * before, Java's truncating division makes both parts negative, e.g. -90 minutes gives -1 and
     * -30.
     */
    public static TimeDifference getTimeDifference(Date before, Date after)
    {
        long differenceInMillis = removeFractionalSeconds(after).getTime() - removeFractionalSeconds(before).getTime();

        int minutes = (int)(differenceInMillis / (1000 * 60) % 60);
        int hours = (int)(differenceInMillis / (1000 * 60 * 60));
        return new TimeDifference(hours, minutes);
    }

    /**
     * Counts calendar years, then subtracts one if this year's month/day anniversary has not been
     * reached. Example: then on March 10 and now on March 9 five years later gives 5 - 1 = 4. A
     * future date gives zero or a negative count.
     */
    public static int getYearsSince(Date then)
    {
        Calendar calendarThen = Calendar.getInstance();
        calendarThen.setTime(then);

        Calendar calendarNow = Calendar.getInstance();
        int yearDiff = calendarNow.get(Calendar.YEAR) - calendarThen.get(Calendar.YEAR);
        if (calendarNow.get(Calendar.MONTH) < calendarThen.get(Calendar.MONTH)) {
            yearDiff--;
        }
        else if ((calendarNow.get(Calendar.MONTH) == calendarThen.get(Calendar.MONTH)) &&
                (calendarNow.get(Calendar.DAY_OF_MONTH) < calendarThen.get(Calendar.DAY_OF_MONTH))) {
            yearDiff--;
        }
        return yearDiff;
    }

    /**
     * Returns 0 unless now is strictly after then. Otherwise it subtracts the year and month
     * fields and ignores the day, so Jan 31 to Feb 1 counts as 1 month while Feb 1 to Feb 28
     * counts as 0.
     */
    public static int getMonthsSince(Date then)
    {
        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarThen = Calendar.getInstance();
        calendarThen.setTime(then);
        if(!calendarNow.after(calendarThen)){
            return 0;
        }

        return ((calendarNow.get(Calendar.YEAR) - calendarThen.get(Calendar.YEAR)) * 12 +
                (calendarNow.get(Calendar.MONTH) - calendarThen.get(Calendar.MONTH)));
    }

    /**
     * TimeUnit truncates toward zero, so a then of 47 hours ago gives 1 day, and a future then
     * gives zero or a negative count.
     */
    public static long getDaysSince(Date then)
    {
        long difference = DateUtil.now().getTime() - then.getTime();
        return TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
    }

    public static String getDisplayableTimestamp(Context context, Date timestamp)
    {
        //If the timestamp is during the current day, then show the current time otherwise show the date

        String format = "M/d";
        // Today's timestamps switch to a padded time such as 21:05 or 09:05 PM; any other day
        // keeps M/d, such as 3/6, with a new formatter each call.
        if (DateUtils.isToday(timestamp.getTime()))
        {
            format = DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm aa";
        }
        return new SimpleDateFormat(format).format(timestamp);
    }

    /**
     * Immutable pair produced by getTimeDifference; hours may exceed 23, and both fields share the
     * sign of the difference.
     */
    public static class TimeDifference
    {
        private final int mHours;
        private final int mMinutes;

        public TimeDifference(int hours, int minutes)
        {
            mHours = hours;
            mMinutes = minutes;
        }

        public int getHours()
        {
            return mHours;
        }

        public int getMinutes()
        {
            return mMinutes;
        }
    }
}
