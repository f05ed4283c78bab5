/*
 * Uploads logs on a timer from its own background HandlerThread. The constructor registers for
 * preference changes and posts the first timed upload. Every LogUploadTask clears everything
 * pending on the handler, uploads if a URL is set and the required network is connected, and then
 * posts the next timed task. The period therefore restarts after any upload, whether it came from
 * the timer, uploadAsync, a change to the period preference, a reconnect after a disconnect, or an
 * old-log check based on the static oldestFileLogTime.
 */
package com.sytetix.android.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.system.SytetixLogging;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.util.StringUtil;

import java.util.Date;
import java.util.logging.Logger;

public class LogUploader implements OnSharedPreferenceChangeListener {

    private Context                 context;
    /**
     * Bound to the background thread's looper, so tasks run one at a time off the UI thread.
     */
    private final Handler           scheduler;
    private SytetixSharedPreferences settings;
    private String                  logUploadMinSharedPrefsKey;
    private String                  deviceId;

    /**
     * Set by onServerDisconnected and consumed by onServerConnected.
     */
    private boolean shouldUploadLogsOnReconnect;
    private static Logger log = Logger.getLogger(LogUploader.class.getName());
    /**
     * Static, so it is shared by all instances. 0 means no time has been recorded, and
     * scheduleUploadOnOldestLogIntervalElapsed then does nothing.
     */
    private static long oldestFileLogTime;

    public LogUploader(Context ctx,
                       SytetixSharedPreferences settings,
                       String logUploadMinSharedPrefsKey,
                       String deviceId) {

        HandlerThread handlerThread = new HandlerThread("Log upload thread",
                                                        Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // Keeps the application context rather than the passed one, since this object outlives any
        // single screen.
        this.context = ctx.getApplicationContext();
        this.scheduler = new Handler(handlerThread.getLooper());
        this.settings = settings;
        this.logUploadMinSharedPrefsKey = logUploadMinSharedPrefsKey;
        this.deviceId = deviceId;
        this.settings.getSharedPrefs()
            .registerOnSharedPreferenceChangeListener(this);

        // The first upload comes one full period after construction, not right away.
        scheduleUpload();
    }

    public void uploadAsync(boolean overWifiOnly)
    {
        // Queued to run as soon as the thread is free. Its upload cancels the pending timer and
        // starts a new period.
        scheduler.post(getNonScheduledTask(overWifiOnly));
    }

    public void uploadAsync()
    {
        uploadAsync(true);
    }
    
    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }
    private class LogUploadTask implements Runnable
    {

        private boolean wifiOnly;
        private boolean isFromScheduled;

        public LogUploadTask(boolean overWifiOnly, boolean isFromScheduled)
        {
            wifiOnly = overWifiOnly;
            this.isFromScheduled = isFromScheduled;
        }

        @Override
        public void run()
        {
            // The only difference between timer-driven and explicit runs is this log line.
            if(isFromScheduled)
            {
                log.info("Log upload timer has expired");
            }
            upload();
        }

        private void upload()
        {
            log.info("Starting log upload");
            // Also drops any uploadAsync tasks still queued behind this one, so a burst of
            // requests collapses into this single upload.
            scheduler.removeCallbacksAndMessages(null);   // remove any previously scheduled uploads
            ConnectivityManager cmgr =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi-only mode checks the Wi-Fi network itself even if another network is active;
            // otherwise any active network will do.
            NetworkInfo networkInfo =
                    wifiOnly ? cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                            : cmgr.getActiveNetworkInfo();
            if (!StringUtil.isNullOrEmpty(settings.getLogUploadUrl()) &&
                    networkInfo != null &&
                    networkInfo.isConnected())
            {
                SytetixLogging.uploadSytetixLogs(AbstractSytetixApplication.getInstance()
                                                       .getApplicationContext(),
                                               settings.getLogUploadUrl(),
                                               settings.getClientType(),
                                               settings.getAppVersion(),
                                               deviceId,
                                               settings.getVdsHostName());
            }
            else if(StringUtil.isNullOrEmpty(settings.getLogUploadUrl()))
            {
                log.warning("Cannot upload logs because a log upload URL is not configured");
            }
            else
            {
                log.warning("Cannot upload logs because " + (wifiOnly ? "wifi is not connected"
                        : "there is no active connection"));
            }
            // Runs whatever the outcome, so a failed or skipped upload never stops the cycle.
            scheduleUpload();
        }

    }

    private void scheduleUpload()
    {
        int logPeriodMins = settings.getLogUploadPeriodMins();
        // The product is computed in long, so large periods do not wrap.
        // Example: 30 minutes gives 1,800,000 ms.
        long delayMS = logPeriodMins * 60L * 1000;
        // postDelayed returns false when the looper is exiting.
        if(scheduler.postDelayed(getScheduledTask(), delayMS))
        {
            log.info("Next log upload scheduled for " + logPeriodMins + "min from now");
        }
        else
        {
            log.severe("Failed to schedule next log upload");
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if(key.equals(logUploadMinSharedPrefsKey))
        {
             log.info("Log upload period changed: initiating upload to reset timing");
             // Uploading now makes the task reschedule using the new period, because upload
             // removes the old timer first.
             uploadAsync();
        }
    }
    
    /**
     * During last app run, a log was written. In case it's too old,
     * schedule an immediate upload
     */
    public void scheduleUploadOnOldestLogIntervalElapsed()
    {
        if(oldestFileLogTime > 0)
        {
            Date now = DateUtil.now();
            long diff = now.getTime() - oldestFileLogTime;
            // Integer division truncates, so 59.9 minutes counts as 59. Example: with a 60-minute
            // period, a log 90 minutes old triggers an upload, while one 45 minutes old does not.
            long diffMins = diff / (60 * 1000);
            int logPeriodMins = settings.getLogUploadPeriodMins();
            if(diffMins >= logPeriodMins)
            {
                log.info("Oldest log equal or more than " + logPeriodMins + " min old. Scheduling an upload");
                uploadAsync();
            }
        }
     }

    /**
     * Must run before scheduleUploadOnOldestLogIntervalElapsed for that check to see a time.
     */
    public static void updateOldestLog()
    {
        oldestFileLogTime = SytetixLogging.getTheOldestFileLogTime();
    }

    private LogUploadTask getNonScheduledTask(boolean isOverWifiOnly) {
        return new LogUploadTask(isOverWifiOnly,false);
    }

    private LogUploadTask getScheduledTask()
    {
        // Timer-driven uploads always require Wi-Fi.
        return new LogUploadTask(true, true);
    }  

    public void onServerConnected()
    {
        if(shouldUploadLogsOnReconnect)
        {
            log.info("Server connection resumed, uploading logs");
            uploadAsync(true);
        }
        // Cleared whether or not an upload was started, so at most one upload follows each
        // disconnect, however many connect events come after it.
        shouldUploadLogsOnReconnect = false;
    }

    public void onServerDisconnected()
    {
        shouldUploadLogsOnReconnect = true;
    }

}
