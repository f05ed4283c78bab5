/*
 * Runs repeating reminders for pending alarm, chat and missed-call notifications from static state
 * shared across the app. reminderEvent records the handler for a new notification and schedules
 * the first reminder through AlarmManager. Each alarm reaches remindIntervalTimeout through
 * ReminderAlarmReceiver, which vibrates, asks the registered handlers to remind the user and
 * schedules the next alarm until the maximum count is reached. The cancel and disable methods drop
 * handlers, report a count to analytics and stop the schedule; reminders stay off until
 * enableRemindersForNewNotifications runs again.
 */
package com.sytetix.android.ui.notification.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.LocalResourceUtil;
import com.sytetix.android.ui.util.SytetixVibrator;
import com.sytetix.android.util.SystemUtil;

import java.util.Properties;
import java.util.logging.Logger;

public class ReminderManager {

    /** Sound resource value meaning no reminder tone */
    private static final int NO_REMINDER_SOUND = 0;

    public static final int[] REMINDER_VIBRATE = { 0, 200, 150, 600 };

    public interface RemindHandler {
        /**
         * @param reminderCount Counter for which reminder
         * @param soundId Null if no reminder tone.
         */
        void remindUser(int reminderCount, @Nullable Integer soundId);
    }

    private static final Logger log = Logger.getLogger(ReminderManager.class.getName());

    /** Alarm reminders */
    private static RemindHandler alarmListener;

    /** Chat and missed call reminders */
    private static RemindHandler nonAlarmListener;

    /**
     * The handler whose reminders get the tone; the other registered handler is still reminded,
     * but with a null sound id.
     */
    private static RemindHandler currentListener;
    /**
     * Used only to label non-alarm reminders as Text or Call in analytics.
     */
    private static int lastNonAlarmNotificationId;
    private static int remindersCount;
    private static AlarmManager alarmManager;
    private static PendingIntent alarmIntent;
    private static Mc40LedFlashController mc40LedFlashController;
    private static int soundResource;
    /**
     * Starts false, so reminderEvent and remindIntervalTimeout do nothing until
     * enableRemindersForNewNotifications is called.
     */
    private static boolean remindersEnabled;

    public static void reminderEvent(Context context, RemindHandler remindHandler, int notificationId) {
        if (!remindersEnabled) {
            return;
        }
        // Reports the count of the sequence being replaced, before determineSoundInterval resets
        // it to 0.
        analyticsForReminders();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (notificationId == SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID) {
            log.info("New alarm event");
            alarmListener = remindHandler;
            currentListener = remindHandler;
        } else {
            if (notificationId == SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID) {
                log.info("New chat event");
            } else {
                log.info("new missed call event");
            }
            lastNonAlarmNotificationId = notificationId;
            nonAlarmListener = remindHandler;
            currentListener = remindHandler;
        }
        determineSoundInterval();
        if (SystemUtil.isMc40()) {
            if (mc40LedFlashController == null) {
                mc40LedFlashController = new Mc40LedFlashController(context);
            }
            // The flag checks for any registered alarm handler, so a chat event arriving while an
            // alarm is still pending keeps the alarm flashing interval.
            mc40LedFlashController.newEvent(alarmListener != null);
        }
    }

    public static void enableRemindersForNewNotifications() {
        if (!remindersEnabled) {
            log.info("Enable reminders for new notifications");
            remindersEnabled = true;
        }
    }

    public static void cancelAlarmReminders() {
        log.info("Disable alarm notification reminders");
        // With no chat or missed-call handler left, everything is disabled, which also blocks
        // later events until reminders are enabled again.
        if (nonAlarmListener == null) {
            disableAndCancelReminders();
        } else {
            // When the alarm had the tone, its count is reported and reset so the remaining
            // handler's reminders count from 0. The schedule keeps running, and the non-alarm
            // handler now gets the tone.
            if (currentListener == alarmListener) {
                analyticsForReminders();
                remindersCount = 0;
            }
            alarmListener = null;
            currentListener = nonAlarmListener;
        }
    }

    public static void disableAndCancelReminders() {
        if (remindersEnabled) {
            log.info("Disable all notification reminders");
            reportAnalyticsAndReset();
            remindersEnabled = false;
            cancelScheduledReminderTones();
            if (mc40LedFlashController != null) {
                mc40LedFlashController.stop();
            }
        }
    }

    public static void reportAnalyticsAndReset() {
        analyticsForReminders();
        alarmListener = null;
        nonAlarmListener = null;
        // Clears handlers and count but leaves remindersEnabled and any scheduled alarm as they
        // are.
        currentListener = null;
        remindersCount = 0;
    }

    public static void remindIntervalTimeout() {
        if (!remindersEnabled) {
            return;
        }
        AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        int maxReminderCount = app.getReminderToneMaxPlays();
        // While reminders are paused nothing plays and the count does not grow, so paused
        // intervals do not use up the maximum, and the next alarm is scheduled as usual.
        if (!app.getDndManager().shouldPauseReminders()) {
            SytetixVibrator.getInstance(AbstractSytetixApplication.getInstance()).start(REMINDER_VIBRATE, -1);
            Integer resource;
            if (alarmListener != null) {
                // A handler gets the tone only when it is current and a tone is set; otherwise it
                // gets null.
                resource = (currentListener == alarmListener && ReminderManager.soundResource != NO_REMINDER_SOUND)
                        ? soundResource
                        : null;
                alarmListener.remindUser(remindersCount, resource);
            }
            if (nonAlarmListener != null) {
                resource = currentListener == nonAlarmListener && soundResource != NO_REMINDER_SOUND
                        ? soundResource
                        : null;
                nonAlarmListener.remindUser(remindersCount, resource);
            }
            remindersCount++;
            log.info("Played reminder " + remindersCount + " of " + maxReminderCount);
        }
        // A maximum of 0 means no limit. With a maximum of 3, the third play makes the count 3,
        // which reports and clears the handlers and schedules no further alarm.
        if (maxReminderCount != 0 && remindersCount >= maxReminderCount) {
            reportAnalyticsAndReset();
        } else {
            // The interval is in seconds; an interval of 30 sets the next alarm 30000 ms from now.
            long nextSoundTime = System.currentTimeMillis() + 1000 * app.getReminderToneInterval();
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(nextSoundTime, alarmIntent), alarmIntent);
        }
    }

    private static void analyticsForReminders() {
        if (AbstractSytetixApplication.getInstance() == null) {
            return;
        }
        if (remindersCount == 0) {
            return;
        }
        Properties properties = new Properties();
        String reminderType = "Call";
        // Alarm if the current handler is the alarm one, Text if the last non-alarm notification
        // was a chat message, Call otherwise.
        if (alarmListener != null && currentListener == alarmListener) {
            reminderType = "Alarm";
        } else if (lastNonAlarmNotificationId == SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID) {
            reminderType = "Text";
        }
        properties.put("reminderType", reminderType);
        properties.put("reminderCount", String.valueOf(remindersCount));
        AnalyticsUtil.trackEvent("Reminders Played", properties);
    }

    private static void cancelScheduledReminderTones() {
        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        } else {
            Context app = AbstractSytetixApplication.getInstance().getApplicationContext();
            alarmIntent =
                    PendingIntent.getBroadcast(app, 0, new Intent(app, ReminderAlarmReceiver.class), 0);
            alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
        }
        log.info("Cancel scheduled reminders");
    }

    private static void determineSoundInterval() {
        AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        int reminderToneInterval = app.getReminderToneInterval();
        // An interval of 0 returns before cancelling, so any earlier schedule and count are left
        // untouched.
        if (reminderToneInterval == 0) {
            log.info("Reminders disabled");
            return;
        }
        cancelScheduledReminderTones();
        remindersCount = 0;

        int reminderToneDelay = app.getReminderToneDelay();

        // The first reminder waits the delay, or one interval when the delay is 0. With delay 0
        // and interval 30 it fires 30 s from now; with delay 10 it fires after 10 s.
        long firstSoundMillis = System.currentTimeMillis()
                + 1000 * (reminderToneDelay == 0 ? reminderToneInterval : reminderToneDelay);
        String reminderToneFile = app.getReminderToneFile();
        // The file name phonesilent selects no tone; any other name is looked up as a raw resource
        // id.
        if (reminderToneFile.equals("phonesilent")) {
            soundResource = NO_REMINDER_SOUND;
        } else {
            soundResource = LocalResourceUtil.getRawResourceIdFromFileName(app, reminderToneFile);
        }
        log.info("Starting reminders in " + reminderToneDelay + " seconds with interval " + reminderToneInterval + " seconds");
        if (alarmManager == null || alarmIntent == null) {
            alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            alarmIntent = PendingIntent.getBroadcast(app, 0, new Intent(app, ReminderAlarmReceiver.class), 0);
        }
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(firstSoundMillis, alarmIntent), alarmIntent);
    }


    /**
     * Enables or disables reminders based on the activity coming to the foreground.
     *
     * @param activity The activity coming to the foreground
     */
    public static void setRemindersStateForForegroundActivity(AbstractSytetixActivity activity) {
        if (activity.shouldEnableReminders()) {
            enableRemindersForNewNotifications();
        } else {
            AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
            if (app.isScreenLocked()) {
                log.info("Screen is locked so cannot check to disable reminders");
                return;
            }
            // An alarm shown without the alert banner may only stop reminders from the active
            // events screen.
            boolean alarmWithoutAlertBanner = alarmListener != null && !app.useAlertBanner();
            boolean canDisableIfNeeded = !alarmWithoutAlertBanner
                    || activity.getClass().equals(app.getActiveEventsActivityClass());
            // Reminders are disabled only while authenticated with the server, allowed by the
            // check above and requested by the activity.
            if (app.getServerConnectionState() == AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED
                    && canDisableIfNeeded
                    && activity.shouldDisableReminders()) {
                disableAndCancelReminders();
            }
        }
    }

}
