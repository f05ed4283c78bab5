/*
 * Dumps the device log into a file, sends it by email, and removes large log files in the
 * background. getLogcatFile picks an internal-cache or external-storage file from the static
 * USE_INTERNAL_STORAGE flag; both are named after the app_name string plus .logcat.txt. dumpLogcat
 * fills that file, and emailLogs passes it to ContactsUtil.openEmailApp with a body built from the
 * version and the device user agent.
 */
package com.sytetix.android.util;

import android.app.Activity;
import android.content.Context;

import com.sytetix.android.lib.R;
import com.sytetix.android.lib.system.AndroidUserAgent;
import com.sytetix.android.lib.system.SytetixLogging;
import com.sytetix.protocol.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class LogUtil {
    private static Logger log = Logger.getLogger(LogUtil.class.getName());

    public static final int LOG_SENT_REQUEST_CODE = 10001;
    public static final String LOG_DUMP_FIRST_LOG = "Start of log dump from crash";
    public static final String LOG_FILE_EXTENSION = ".log";
    public static final String LOGCAT_FILE_EXTENSION = ".logcat.txt";
    
    /**
     * Mutable static switch read on every getLogcatFile call; false sends dumps to external
     * storage.
     */
    public static boolean USE_INTERNAL_STORAGE = false;
    
    /**
     * The dump runs synchronously on the calling thread before the email app opens, so the
     * attachment holds the log up to this call.
     */
    public static void emailLogcats(Activity activity, String logEmailAddress, String appName,
            String version) {
        emailLogs(activity, logEmailAddress, appName, version, getLogcatFile(activity));
    }

    public static void emailLogs(Activity activity, String logEmailAddress, String appName,
            String version, File logFile) {
        emailLogs(activity, logEmailAddress, appName, version, logFile, LOG_SENT_REQUEST_CODE);
    }

    public static void emailLogs(Activity activity, String logEmailAddress, String appName,
            String version, File logFile, int requestCode) {
        // The version is joined to the user agent's string form with no separator.
        String emailBody = version + new AndroidUserAgent(activity);

        ContactsUtil.openEmailApp(activity, logEmailAddress, appName, emailBody, logFile,
                requestCode);
    }

    public static File getLogcatFile(Context context) {
        if(USE_INTERNAL_STORAGE) {
            return dumpLogcatsToInternalCache(context); 
        } else {
            return dumpLogcatsToExternalStorage(context); 
        }
    }

    public static File getExternalStorageLogcatFile(Context context) {
        return DeviceFileUtil.getExternalStorageFile(context.getString(R.string.app_name) +
                LOGCAT_FILE_EXTENSION);
    }

    public static File dumpLogcatsToExternalStorage(Context context) {
        File file = getExternalStorageLogcatFile(context);
        dumpLogcat(file);
        return file;
    }
    
    public static File dumpLogcatsToExternalStorage(String fileName) {
        // Get the path to sdcard
        File file = DeviceFileUtil.getExternalStorageFile(fileName);
        dumpLogcat(file);
        return file;
    }
    
    
    public static File getInternalCacheLogcatFile(Context context) {
        return DeviceFileUtil.getInternalCacheFile(context,
                context.getString(R.string.app_name) + LOGCAT_FILE_EXTENSION);
    }

    public static File dumpLogcatsToInternalCache(Context context) {
        File file = getInternalCacheLogcatFile(context);
        dumpLogcat(file);
        return file;
    }
    
    public static File dumpLogcatsToInternalCache(Context context, String fileName) {
        // Get the path in the internal cache
        File file = DeviceFileUtil.getInternalCacheFile(context, fileName);
        dumpLogcat(file);
        return file;
    }

    /**
     * Overwrites outputFile with the current log buffer. 'logcat -d' dumps and exits instead of
     * following, and '-v time' prefixes each line with its timestamp. An IOException is logged and
     * rethrown as RuntimeException.
     */
    public static void dumpLogcat(File outputFile) {
        Process process = null;
        BufferedReader bufferedReader = null;
        BufferedWriter writer = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d -v time");
            bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            // Write the logcat output to the file
            writer = new BufferedWriter(new FileWriter(outputFile, false));

            String line;
            // This dump's own marker enters the log before reading, so lines logged after an
            // earlier dump are still copied.
            String dumpMarker = LOG_DUMP_FIRST_LOG + " " + System.nanoTime();
            log.severe(dumpMarker);

            while ((line = bufferedReader.readLine()) != null) {
                // Stops at this dump's marker, so the lines echoed below are not read back
                if (line.contains(dumpMarker)) {
                    break;
                }

                // Output the same line so it appears in the same chronological order
                if (SytetixLogging.isPrefixAdded()) {
                    log.severe(line);
                }

                writer.write(line);
                writer.newLine();
            }

            // Closing here flushes the writer on success. The finally block closes both again,
            // which has no effect on already closed streams, and it also covers the error path.
            bufferedReader.close();
            writer.close();
        } catch (IOException e) {
            String message = "Error dumping logcat data: " + e;
            log.severe(message);
            throw new RuntimeException(message);
        } finally {
            closeQuietly(bufferedReader);
            closeQuietly(writer);
            if (process != null) {
                // Ends the logcat process if it is still running.
                process.destroy();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
    
    /**
     * Returns at once; the scan and the deletes run on a new thread over the app's external files
     * directory.
     */
    public static void deleteBigLogFiles(final Context context) {
        // Get log folder for the app
        // Check each file against 5MB
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> fileList = getLogFiles(context.getExternalFilesDir(null));
                
                // Iterate over the list and deleting big files
                for(File file : fileList) {
                    FileUtil.deleteIfExists(file);
                }
            }
        });
        thread.start();
    }
    
    /**
     * Keeps non-directory files over 5 MiB (5,242,880 bytes) whose name contains .log anywhere, so
     * .logcat.txt files match too. A null folder or an unreadable listing yields an empty list.
     */
    private static List<File> getLogFiles(File folder) {
        // Collect the log files in the folder that are larger than 5MB
        File[] fileList = folder == null ? null : folder.listFiles();
        List<File> logFileList = new ArrayList<File>();
        if (fileList == null) {
            return logFileList;
        }
        for(File file : fileList) {
            if(!file.isDirectory()) {
                if(file.length() > 5 * 1024 * 1024) {
                    // File is big and might be a log
                    if(file.getName().contains(".log")) {
                        logFileList.add(file);
                    }
                }
            }
        }
        return logFileList;
    }
}
