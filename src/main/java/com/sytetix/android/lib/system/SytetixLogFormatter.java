/*
 * Formats each record as one line holding a UTC timestamp, an Android-style level name, the
 * current user name, the thread id, class#method and the formatted message. When a throwable is
 * attached, its text follows the line. The user name can be changed at any time through
 * setUsername and applies to every later line.
 */
package com.sytetix.android.lib.system;

import com.sytetix.protocol.util.ExceptionUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes a newline-based bare-bones format for use on android.  This means:
 *  1.  No HTML Stuff.
 */
public class SytetixLogFormatter extends Formatter
{
    public static final String INFO_LOG_LEVEL = "INFO";
    public static final String DEBUG_LOG_LEVEL = "DEBUG";
    public static final String ERROR_LOG_LEVEL = "ERROR";
    public static final String WARN_LOG_LEVEL = "WARN";
    public static final String NO_USERNAME = "[no user]";
    /**
     * The 'Z' is a literal, so it is only correct because the constructor sets this format's time
     * zone to UTC.
     */
    private SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private String username;

    public SytetixLogFormatter()
    {
        dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        username = NO_USERNAME;
    }

    @Override
    public String format(LogRecord aRecord)
    {
        StringBuilder output = new StringBuilder();

        output.append(dateFormatUtc.format(new Date(aRecord.getMillis())));
        output.append(" ");
        output.append(getAndroidLevelName(aRecord.getLevel()));
        output.append(" ");
        output.append(username);
        output.append(" ");
        output.append(aRecord.getThreadID());
        output.append(" ");
        output.append(aRecord.getSourceClassName());
        output.append("#");
        output.append(aRecord.getSourceMethodName());
        output.append(" ");
        output.append(super.formatMessage(aRecord));
        output.append("\n");

        // Appended after the newline, so the throwable text starts on a line of its own.
        if (aRecord.getThrown() != null) {
            output.append("Attached Throwable: ");
            output.append(ExceptionUtil.toString(aRecord.getThrown()));
        }

        return output.toString();
    }


    // Maps a java.util.logging level to an Android-style level name
    static String getAndroidLevelName(Level level)
    {
        int value = level.intValue();

        if (value >= Level.SEVERE.intValue())
        {
            return ERROR_LOG_LEVEL;
        }
        if (value >= Level.WARNING.intValue())
        {
            return WARN_LOG_LEVEL;
        }
        if (value >= Level.CONFIG.intValue())
        {
            return INFO_LOG_LEVEL;
        }
        return DEBUG_LOG_LEVEL;
    }

    public void setUsername(String aUsername)
    {
        // A null name shows as "[no user]" rather than "null".
        username = ((aUsername == null) ? NO_USERNAME : aUsername);
    }

}
