package com.sytetix.android.lib.system;

import com.sytetix.protocol.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.StreamHandler;

/**
* A more complex version of Java's {@link java.util.logging.FileHandler}, including:
* <ul>
* <li>Thread-safe log file rotation.</li>
* <li>Log messages written to an internal buffer if the log file is being rotated.</li>
* <li>Ability to change the username associated with the process.</li>
* <li>An error manager that throws a RuntimeException instead of silently ignoring errors.</li>
* </ul>
*/
public class SytetixLogHandler extends StreamHandler {

    public static final String DEFAULT_LOG_FILENAME = "sytetix.log";
    public static final String DEFAULT_SIP_LOG_FILENAME = "sytetix-sip.log";

    /**
     * A required resource to manage the log format.
     */
    private SytetixLogFormatter formatter;

    /**
     * Creates an instance that appends to the {@value #DEFAULT_LOG_FILENAME} in the application's
     * working directory.
     * @throws java.io.FileNotFoundException
     */
    public SytetixLogHandler() throws FileNotFoundException {
        this(new File(DEFAULT_LOG_FILENAME));
    }

    /**
     * Creates an instance that appends to the specified log file.
     * @throws java.io.FileNotFoundException
     */
    public SytetixLogHandler(File logFile) throws FileNotFoundException {
        // The absolute path is stored first because rotateFile reopens the log from it, so a later
        // change of working directory does not move the log.
        this.logFilePath = logFile.getAbsolutePath();
        formatter = new SytetixLogFormatter();

        try {
            // Installed before the stream is set, so a failure in setEncoding or setOutputStream
            // surfaces as a RuntimeException instead of being dropped.
            setErrorManager(new SytetixErrorManager());
            // The encoding has to be set before setOutputStream, because StreamHandler builds its
            // writer from the encoding current at that point.
            setEncoding("UTF-8");
            // Append mode keeps whatever an earlier run wrote to the same file.
            setOutputStream(createOutputStream(logFile, false));
            setFormatter(formatter);
            setLevel(Level.FINEST);
        }
        catch(UnsupportedEncodingException e) {
            throw new RuntimeException("Error setting UTF-8 encoding: " + e, e);
        }
    }

    /**
     * A simple override that throws an exception if there's an error. Without this, any exceptions
     * thrown by setOutputStream are ignored.
     */
    public class SytetixErrorManager extends ErrorManager {
        @Override
        public void error(String msg, Exception ex, int code) {
            // The default reporting still runs before the exception is thrown.
            super.error(msg, ex, code);
            throw new RuntimeException("Logging error code " + code + ": " + msg, ex);
        }
    }

    /**
     * Thread-safe replacement/concatenation of the contents of the log file with the
     * destination {@code destinationFile}. Output is redirected to an internal buffer while the
     * file is being rotated.
     *
     * @param destinationFile
     * @param doAppendToDestination
     *   If true, the log file contents will be appended to the end of {@code destinationFile}. If
     *   false, {@code destinationFile} will be deleted and the log file renamed to it (a new,
     *   empty log file is then created).
     * @throws java.io.FileNotFoundException
     */
    public synchronized void rotateFile(File destinationFile, final boolean doAppendToDestination)
            throws FileNotFoundException {
        // Temporarily redirect output from the log file to a buffer.
        super.setOutputStream(new ByteArrayOutputStream());

        // Make sure something's been written. Though ugly, this is really the only place to catch errors
        // creating the log that may be hard to find otherwise -- such as characters the native file
        // system doesn't support.
        File logFile = new File(getLogFilePath());
        // An empty log aborts the rotation. Before any exception leaves this method, output is
        // returned to the log file.
        if (logFile.length() == 0) {
            super.setOutputStream(createOutputStream(logFile, false));
            throw new RuntimeException("Error: nothing's been written to the log file " +
                    "(zero size for file at " + logFile.getAbsolutePath() + ")");
        }

        // Destination first receives the log contents, then the log file is removed. The fresh
        // stream below recreates it.
        if (doAppendToDestination) {
            try {
                FileUtil.concatenate(destinationFile, logFile);
                FileUtil.deleteIfExists(logFile);
            } catch (IOException e) {
                super.setOutputStream(createOutputStream(logFile, false));
                throw new RuntimeException("Error while rotating log files: " + e, e);
            }
        }
        else {
            // The destination is removed first because File.renameTo can fail when the target
            // already exists.
            FileUtil.deleteIfExists(destinationFile);

            // Rename the current file to the destination file.
            final boolean renameSuccess = logFile.renameTo(destinationFile);
            // A failed rename returns output to the existing log file and then throws.
            if (!renameSuccess) {
                super.setOutputStream(createOutputStream(logFile, false));
                throw new RuntimeException("Error renaming " + logFile + " to " + destinationFile);
            }
        }

        // Return to writing to a fresh log file instead of the buffer.
        super.setOutputStream(createOutputStream(new File(getLogFilePath()), true));
    }

    /** Creates an output stream. For a rotated log, deletes any existing file first. */
    private static OutputStream createOutputStream(File logFile, boolean isRotatedLog) throws FileNotFoundException {
        // During rotation the log file is truncated so writing starts from an empty file, even if
        // an old copy survived.
        if (isRotatedLog) {
            FileUtil.deleteIfExists(logFile);
            return new FileOutputStream(logFile, false);
        }
        else {
            // The first open appends, matching the constructor's intent of continuing an existing
            // log.
            return new FileOutputStream(logFile, true);
        }
    }

    private String logFilePath;

    /**
     * Synchronized on the same lock as rotateFile.
     */
    public synchronized String getLogFilePath() {
        return logFilePath;
    }

    /**
     * Changes the username associated with the process.
     * @param username
     */
    public void setLoggedInUserName(String username) {
        // Goes through the formatter shared with this handler, so it affects records formatted
        // after the call.
        formatter.setUsername(username);
    }
}
