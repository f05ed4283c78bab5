package com.sytetix.android.lib.system;

import android.content.Context;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.android.util.DeviceFileUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.FileUtil;
import com.sytetix.sip.SIPConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
* Conveniently initializes a global Java logger to save device logs to
* {@link DeviceFileUtil#getExternalAppStorageFile(android.content.Context,String)}.
* <p>
* If the device is rebooted or the app exits before an upload completes, the log files to be
* uploaded will automatically be determined at runtime based on the log file directory contents. So,
* all the code needs to do to start uploading logs (if no log uploading is currently in progress)
* is to call {@link #uploadSytetixLogs(Context, String, String, String, String, String)}.
*/
public class SytetixLogging {

    /**
     * The maximum number of log files to keep.
     * */
    public static final int LOG_FILE_MAX_COUNT = 50;

    /**
     * The maximum size of a log file in bytes (5 MB) before the log rotates.
     */
    public static final int LOG_FILE_MAX_SIZE = 5 * 1024 * 1024;

    /**
     * Files with this extension are upload candidates and are excluded from the plain log list.
     */
    public static final String GZIP_FILE_EXTENSION = ".gz";
    public static final String UPLOAD_FILE_EXTENSION = ".upload";

    private static String logcatMessagePrefix;
    private static Logger log = Logger.getLogger(SytetixLogging.class.getName());
    private static SytetixLogFileHandler sytetixLogHandler;
    private static SytetixAsyncLogHandler sytetixAsyncLogHandler;
    private static Logger rootLogger;
    private static Level logLevel;
    private static String loggedInUsername;

    private static SytetixLogUploader sytetixLogUploader;

    private static File sytetixLogFile;

    /**
     * Initializes Java logging to:
     * <ul>
     * <li>Write to {@link #sytetixLogFile}.</li>
     * <li>Prepend the given prefix, if any, to each message of the existing root handlers.</li>
     * <li>Log at FINEST or INFO level, depending on the fine logging setting.</li>
     * </ul>
     *
     */
    public static void initSytetixLogging(Context context, String messagePrefix) {
        // Stored even when already initialized, so the retry in prepareLogForUpload reuses the
        // same prefix.
        SytetixLogging.logcatMessagePrefix = messagePrefix;
        // Guards against stacking prefixes or handlers on repeated calls. uploadSytetixLogs goes
        // around this through startLoggingToFile.
        if (sytetixLogHandler == null) {

            // Set the Logcat message prefix.
            if (messagePrefix != null) {
                // "" names the root logger. Only handlers present now are wrapped, before the file
                // handler is added, so the file output carries no prefix.
                Logger globalLogger = LogManager.getLogManager().getLogger("");
                for (Handler handler : globalLogger.getHandlers()) {
                    handler.setFormatter(new MessagePrefixWrapperFormatter(handler.getFormatter(), messagePrefix));
                }
            }

            startLoggingToFile(context);
        }
    }

    private static void startLoggingToFile(Context context) {
        // Set up the log file handler.
        sytetixLogFile = DeviceFileUtil.getExternalAppStorageFile(context, SytetixLogHandler.DEFAULT_LOG_FILENAME);
        // Must be set before getLogListFiles runs, because sipLogFileName reads it.
        SIPConfiguration.logFile = DeviceFileUtil.getExternalAppStorageFile(context, SytetixLogHandler.DEFAULT_SIP_LOG_FILENAME).getAbsolutePath();
        //If verbose logging is not explicitly set but the build is not a release build, enable verbose logging by default.
        boolean defaultFineLogging = !(new AndroidUserAgent(context).isReleaseBuild());
        // Without shared preferences, the level depends on the build type.
        boolean fineLogging = SytetixSharedPreferences.getInstance() != null ? SytetixSharedPreferences.getInstance().isFineLogging() : defaultFineLogging;
        // logLevel must be computed before addLogHandler, which applies it through
        // setLoggingLevel.
        logLevel = fineLogging ? Level.FINEST : Level.INFO;

        addLogHandler(context, sytetixLogFile);
        // Each call replaces the uploader, so uploadSytetixLogs starts uploads on the fresh
        // instance.
        sytetixLogUploader = new SytetixLogUploader();
    }

    private static void addLogHandler(Context context, File logFile) {
        // Make a Java log handler in order to redirect Java logging to a file.
        try {
            sytetixLogHandler = new SytetixLogFileHandler(logFile, LOG_FILE_MAX_SIZE, LOG_FILE_MAX_COUNT, false);
            // Reapplies a username set before this handler existed.
            sytetixLogHandler.setLoggedInUserName(loggedInUsername);

            // Asynchronous wrapper for the file handler.
            sytetixAsyncLogHandler = new SytetixAsyncLogHandler(sytetixLogHandler);

            // Register this handler with the root logger and apply the configured log level.
            rootLogger = LogManager.getLogManager().getLogger("");
            // Attached to the root so records from every logger reach the file through the async
            // wrapper.
            rootLogger.addHandler(sytetixAsyncLogHandler);
            setLoggingLevel(logLevel);
            log.info("Initialized Sytetix logging: outputting to " + logFile.getAbsolutePath());
        }
        catch(Exception e) {
            // On failure the handler field keeps its previous value. When that is null,
            // prepareLogForUpload retries initialization.
            log.severe("Error initializing Sytetix logging: " + e.getMessage());
            log.severe(ExceptionUtil.toString(e));
        }
        // Runs even when handler setup failed.
        logBatteryState(context);
    }

    private static void logBatteryState(Context context) {
        final String batteryPluggedState = AndroidOsUtil.isDevicePluggedIn(context)? "PLUGGED" : "UNPLUGGED";
        // Logs something like: "DEVICE CHARGING STATE PLUGGED BATTERY LEVEL 85.0%". If the battery
        // level is unknown, log that instead.
        final float batteryPercentFloat = AndroidOsUtil.getBatteryPercentage(context);
        String batteryPercent;
        // Exact comparison against the sentinel that means the level could not be read.
        if (batteryPercentFloat == AndroidOsUtil.UNKNOWN_BATTERY_LEVEL)
            batteryPercent = "UNKNOWN";
        else
            batteryPercent = String.valueOf(batteryPercentFloat) + "%";

        log.info("DEVICE CHARGING STATE " + batteryPluggedState + " BATTERY LEVEL " + batteryPercent);
    }

    /**
     * Prepare for upload by {@link SytetixLogUploader}, which handles the actual upload.
     */
    private static void prepareLogForUpload(Context context) {
        if (sytetixLogHandler == null) {
            log.warning("Log upload aborted: looks like Sytetix logging initialization previously failed, " +
                    "so there are no logs to upload. Retrying initialization...");
            // Only re-initializes here; no files are compressed on this path.
            initSytetixLogging(context, logcatMessagePrefix);
        } else {
            log.info("Preparing log for upload");

            List<File> listLogFiles = getLogListFiles(sytetixLogHandler.getLogFile());
            for (File sytetixLogFile : listLogFiles) {
                // The existing .gz files are never overwritten, since the name chosen is always
                // unused.
                File gzLogFile = generateGzLogFile(sytetixLogFile);
                sytetixLogHandler.createGzFile(sytetixLogFile, gzLogFile);
            }
        }
    }

    private static File generateGzLogFile(File file) {
        // Picks the first free name. For example, with sytetix.log.gz and sytetix.log.0.gz already
        // present, sytetix.log.1.gz is returned.
        Integer number = 0;
        String path = file.getAbsolutePath();
        File uploadFile = new File(path + GZIP_FILE_EXTENSION);
        while (uploadFile.exists()) {
            uploadFile = new File(path + '.' + number.toString() + GZIP_FILE_EXTENSION);
            number += 1;
        }

        return uploadFile;
    }

    /**
     * Check if there are any log files to be uploaded and
     * return the log time of the oldest file for upload, if it is available
     * @return the log time of the oldest file or -1, if there is no file for upload
     */
    public static long getTheOldestFileLogTime() {
        // -1 means there is no handler or no plain log file.
        long oldest = -1;
        if (sytetixLogHandler != null) {
            File sytetixLogFile = sytetixLogHandler.getLogFile();

            List<File> listLogFiles = getLogListFiles(sytetixLogFile);
            if (!listLogFiles.isEmpty()) {
                // Starting at Long.MAX_VALUE lets the first file set the minimum.
                oldest = Long.MAX_VALUE;
                for (File file : listLogFiles) {
                    if(file.lastModified() < oldest){
                        oldest = file.lastModified();
                    }
                }
            }
        }
        return oldest;
    }

    /**
     * Get the list of all the log files, including the current log file, backup log files and the
     * SIP log file, excluding compressed, upload and lock files.
     * 
     * @return log files
     */
    private static List<File> getLogListFiles(final File baseFile) {
        File parentFile = baseFile.getParentFile();

        // A parent that is not a directory throws instead of returning an empty list.
        if (parentFile.isDirectory()) {
            File[] listFiles = parentFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The SIP log does not start with the main log's name, so it is matched
                    // separately. Compressed, pending-upload and lock files are left out.
                    return (name.startsWith(baseFile.getName()) || name.equals(sipLogFileName())) &&
                        !name.endsWith(GZIP_FILE_EXTENSION) &&
                        !name.endsWith(UPLOAD_FILE_EXTENSION) &&
                        !name.endsWith(".lck");
                }
            });
            return new ArrayList<File>(Arrays.asList(listFiles));
        }
        throw new IllegalArgumentException(parentFile.toString() + " is not a directory");
    }

    private static String sipLogFileName() {
        // The text after the last '/', or the whole path if there is none.
        return SIPConfiguration.logFile.substring(SIPConfiguration.logFile.lastIndexOf('/') + 1);
    }

    public static List<File> getGzListFiles(File baseFile) {
        // Returns every .gz file in the directory, including those left by earlier runs.
        return FileUtil.getFilesEndingWith(baseFile.getParentFile(), GZIP_FILE_EXTENSION);
    }

    /**
     * Compresses the log files and starts uploading them, if no upload is in progress.
     * 
     * @param logUploadUrl
     *            the endpoint to which log uploads should be sent
     */
    public static void uploadSytetixLogs(Context context, String logUploadUrl, String clientType,
                                        String clientVersion, String deviceId, String serverHost) {
        if (sytetixLogUploader.uploadingFiles()) {
            log.warning("Trying to upload log files while already uploading. Waiting for next upload.");
        } else {
            // Compression happens before the new handler starts, so the files being compressed are
            // the ones just written.
            prepareLogForUpload(context);

            // Close the current handler and create a new one to start a new log file.
            SytetixAsyncLogHandler oldSytetixAsyncLogHandler = sytetixAsyncLogHandler;
            // The new handler is registered before the old one is closed, so records always have a
            // destination.
            startLoggingToFile(context);
            if (oldSytetixAsyncLogHandler != null) {
                closeAsyncLogHandler(oldSytetixAsyncLogHandler);
            }

            if (sytetixLogHandler == null) {
                log.warning("Log upload skipped: Sytetix logging is not initialized.");
                return;
            }

            // check if we have compressed file for uploading
            File sytetixLogFile = sytetixLogHandler.getLogFile();
            // The list is read after the handler swap, so it includes files compressed above.
            if(!getGzListFiles(sytetixLogFile).isEmpty()){
               sytetixLogUploader.startUpload(getGzListFiles(sytetixLogFile), logUploadUrl, clientType, clientVersion, deviceId, serverHost);
            } else {
                log.info("No compressed log files found to upload.");
            }
        }
    }

    /**
     * Closes the async log handler and removes it from the root logger.
     */
    private static void closeAsyncLogHandler(SytetixAsyncLogHandler asynchLogHandler) {
        // Closed before removal so buffered records are flushed to its file.
        asynchLogHandler.close();
        LogManager.getLogManager().getLogger("").removeHandler(asynchLogHandler);
    }

    public static void setLoggedInUsername(String username) {
        loggedInUsername = username;
        if (sytetixLogHandler != null) {
            sytetixLogHandler.setLoggedInUserName(username);
        }
    }

    public static void setLoggingLevel(Level level) {
        if (rootLogger != null) {
            Level oldLevel = rootLogger.getLevel();
            rootLogger.setLevel(level);
            if(!oldLevel.equals(level)){
                log.info("Logging level changed to " + level);
            }
        }
    }

    public static boolean isPrefixAdded() {
        return logcatMessagePrefix != null;
    }

    /**
     * Wraps another {@link java.util.logging.Formatter}, and prepending an additional message
     * to the formatted log output. Allows us to easily distinguish SytetixLogging's messages from
     * other applications when printing to logcat.
     */
    private static class MessagePrefixWrapperFormatter extends Formatter {

        private Formatter formatter;
        private String messagePrefix;

        MessagePrefixWrapperFormatter(Formatter formatter, String messagePrefix) {
            this.formatter = formatter;
            this.messagePrefix = messagePrefix;
        }

        @Override
        public String format(LogRecord record) {
            final String message;
            if (formatter != null)
                message = formatter.format(record);
            else
                message = record.getMessage();

            // The prefix goes in front of the wrapped output. Without a wrapped formatter, the raw
            // message text is used.
            return messagePrefix + message;
        }
    }
}
