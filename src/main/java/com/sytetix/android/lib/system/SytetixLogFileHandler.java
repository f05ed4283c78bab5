/*
 * FileHandler that writes UTF-8 records at every level through a SytetixLogFormatter, limited in
 * file size and count by the constructor arguments. It installs an error manager that turns
 * logging errors into exceptions. createGzFile compresses a given file and then removes the
 * original, logging how it went to a separate class logger. The logged-in user name is passed to
 * the formatter so that it appears on every line.
 */
package com.sytetix.android.lib.system;

import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging handler that writes to a file and that can gzip the file
 */
public class SytetixLogFileHandler extends FileHandler
{
    public static final String DEFAULT_LOG_FILENAME = "sytetix.log";
    public static final String DEFAULT_SIP_LOG_FILENAME = "sytetix-sip.log";

    /**
     * Reports gzip outcomes through java.util.logging rather than into this handler's own file.
     */
    private static Logger log = Logger.getLogger(SytetixLogFileHandler.class.getName());

    private File logFile;
    private SytetixLogFormatter formatter;

    // limited in number of files and in size
    public SytetixLogFileHandler(final File logFile, final int maxNumBytes, int maxNumFiles, boolean aShouldAppend) throws IOException
    {
        // The absolute path serves as FileHandler's file pattern. The File is kept only so that
        // getLogFile can return it.
        super(logFile.getAbsolutePath(), maxNumBytes, maxNumFiles, aShouldAppend);

        this.logFile = logFile;

        formatter = new SytetixLogFormatter();

        // UTF-8 is a charset every Java runtime must support, so the wrapped exception is not
        // expected in practice.
        try
        {
            setErrorManager(new SytetixErrorManager());
            setEncoding("UTF-8");
            setFormatter(formatter);
            setLevel(Level.FINEST);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("Error setting UTF-8 encoding: " + e, e);
        }
    }

    /**
     * Makes a .gz copy of the file and then deletes the original
     *
     * @param source the log file with original info in it
     * @param target the compressed log file
     */
    public synchronized void createGzFile(File source, File target)
    {
        // An empty source is deleted without creating a target, and a warning is logged.
        if (source.length() == 0)
        {
            FileUtil.deleteIfExists(source);
            log.warning("Nothing's been written to the log file (zero size for file at " + source.getAbsolutePath() + ")");
        }
        else
        {
            try
            {
                log.info("GZipping " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
                FileUtil.gzipFile(source, target);
                // Both sizes are read before the source is deleted, so the uncompressed size is
                // still available here.
                log.info("GZipped upload log file; uncompressed size: " + source.length() + " | compressed size: " + target.length());

                // Reached only when gzipFile returns normally. On either caught exception the
                // source is kept and only logged.
                FileUtil.deleteIfExists(source);
            }
            catch (java.io.IOException ioEx)
            {
                log.severe("Error while gzipping log file: " + ioEx);
                log.severe(ExceptionUtil.toString(ioEx));
            }
            catch (RuntimeException e)
            {
                log.severe("Error while rotating log file: " + e);
                log.severe(ExceptionUtil.toString(e));
            }
        }
    }

    public synchronized File getLogFile()
    {
        return logFile;
    }

    public void setLoggedInUserName(String aUsername)
    {
        formatter.setUsername(aUsername);
    }

    /**
     * Passes the error to the default ErrorManager first, then throws, so any write or format
     * failure in this handler becomes an unchecked exception on the logging thread.
     */
    public class SytetixErrorManager extends ErrorManager
    {
        public void error(String msg, Exception ex, int code)
        {
            super.error(msg, ex, code);
            throw new RuntimeException("Logging error code " + code + ": " + msg, ex);
        }
    }

}
