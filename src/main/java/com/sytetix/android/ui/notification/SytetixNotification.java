package com.sytetix.android.ui.notification;

import android.app.Notification;
import android.app.Notification.InboxStyle;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.text.ConversationInfo;
import com.sytetix.android.lib.storage.text.UnifiedChatData;
import com.sytetix.android.lib.storage.voice.AggregatedCallInfo;
import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.ui.alarms.AlarmDeleteReceiver;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.SytetixAppConfiguration;
import com.sytetix.android.ui.notification.reminder.ReminderManager;
import com.sytetix.android.ui.notification.reminder.ReminderManager.RemindHandler;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.ui.util.LocalResourceUtil;
import com.sytetix.android.ui.util.NotificationLogic;
import com.sytetix.android.ui.util.NotificationLogic.NotificationType;
import com.sytetix.android.ui.util.SytetixAudioManager;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

/**
 * <p>
 * Provides an interface that displays new alarm, chat, and missed call events as notifications to the OS.
 * 
 */
public abstract class SytetixNotification
{
    public static final int NOTIFICATION_MESSAGE_MAX_LINES = 5;

    // chat related statics
    public static final int NOTIFICATION_MESSAGE_MAX_LEN = 30;
    public static final int SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID = 99;
    private static final Logger log = Logger.getLogger(SytetixNotification.class.getName());
    // notification ID for drawer notification
    public static final int SYTETIX_MISSED_CALL_NOTIFICATION_ID = 1313;
    public static final int SYTETIX_ALARM_NOTIFICATION_ID = 1314;
    public static final int SYTETIX_INCOMING_CALL_NOTIFICATION_ID = 1315;
    public static final int SYTETIX_ALARM_TIMEOUT_NOTIFICATION_ID = 1316;
    public static final int SYTETIX_LAST_LOGIN_WINS_NOTIFICATION_ID = 1317;
    public static final int SYTETIX_REMOTE_MESSAGE_NOTIFICATION_ID = 1318;
    public static final int ALARM_DELETE_REQUEST_CODE = 5055;

    // key for storing notification data
    public static final String NOTIFICATION_DATA = "notification_data";
    public static final String NOTIFICATION_TYPE = "notification_type";
    public static final String NO_NOTIFICATION_SOUND = "phonesilent";

    // This pattern vibrates the device with no sound.
    public static final long[] NOTIFICATION_VIBRATION_PATTERN = { 0, 500, 0, 500 };
    /**
     * Patterns are a start delay followed by alternating on and off times in ms. For example, {5,
     * 335} waits 5 ms and then vibrates 335 ms. The pattern above is 500 + 0 + 500, so it vibrates
     * about 1 s continuously.
     */
    public static final long[] NOTIFICATION_SINGLE_VIBRATION = { 5, 335 };
    /**
     * 7 ms delay, 300 ms on, 150 ms off, 260 ms on.
     */
    public static final long[] NOTIFICATION_DOUBLE_VIBRATION = { 7, 300, 150, 260 };
    /**
     * The same double pulse followed by 7400 ms of silence.
     */
    public static final long[] NOTIFICATION_DOUBLE_LOOP_VIBRATION = { 7, 300, 150, 260, 7400 };

    /**
     * value passed to builder to indicate no notification resource id
     */
    public static final int INVALID_RESOURCE_ID = 0;

    /**
     * These are used by external entities. Consider them public interface.
     */
    public static final String TEXT_LIST_TRIGGER = "TEXT_LIST_TRIGGER";
    public static final String TEXT_LIST_TRIGGER_FROM_NOTIFICATION = "TEXT_LIST_TRIGGER_FROM_NOTIFICATION";
    public static final String CALL_LIST_TRIGGER = "CALL_LIST_TRIGGER";
    public static final String ALARM_LIST_TRIGGER = "ALARM_LIST_TRIGGER";

    /**
     * The last Alarm object whose sound was played. It is compared by reference in
     * notifyUserOfAlarm.
     */
    private static Alarm lastSoundedAlarm;
    /**
     * Message keys of chat notifications posted for messages that did not come in over FCM. Only tracked once
     * {@link #enableNonFCMNotificationTracking()} has been called; the set starts off disabled.
     */
    protected static boolean trackNonFcmChatNotifications = false;
    /**
     * Stays null until enableNonFCMNotificationTracking() runs. notifyUserOfChatMessage adds to it
     * only while trackNonFcmChatNotifications is true, so those two must stay in step.
     */
    protected static Set<String> chatNotifications;
    /**
     * Message keys of chat messages already notified through FCM. A later notification request for the same message is
     * skipped and its key is removed from this set.
     */
    protected static HashSet<String> chatFcmNotifications = new HashSet<String>();
    public static final String LAST_NOTIFIED_MISSED_CALL_UUID_KEY = "last_notified_missed_call_uuid_key";

    public static final String CHANNEL_ID_SYTETIX_NOTIFICATIONS = "com.sytetix.android.ui.SytetixNotificationsChannel";

    public static final String CHANNEL_ID_SYTETIX_HIGH_PRIORITY_NOTIFICATIONS =
        "com.sytetix.android.ui.SytetixHighPriorityNotificationsChannel";

    /**
     * Set of all alarm msgKeys that the user has already been notified about.
     */
    protected static HashSet<String> notifiedForUnreadAlarms = new HashSet<String>();

    /**
     * Incremented once per newly notified alarm key and reset to 0 when the alarm notification is
     * cancelled.
     */
    protected static int unrespondedActiveEventsCount = 0;

    /**
     * Configure which notification channels are visible to the user in Settings. This is only applicable in O+.
     * 
     * @param context
     */
    public static void configureNotificationChannels(final Context context)
    {
        // Channels exist only from O onward. Older versions rely on per-notification priority
        // instead (see configureForHighPriority).
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O))
        {
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            SytetixNotification.createSytetixChannel(
                notificationManager,
                SytetixNotification.CHANNEL_ID_SYTETIX_NOTIFICATIONS,
                context.getString(R.string.notification_channel_name),
                context.getString(R.string.notification_channel_description, context.getString(R.string.app_name)),
                NotificationManager.IMPORTANCE_DEFAULT
                );
            SytetixNotification.createSytetixChannel(
                notificationManager,
                SytetixNotification.CHANNEL_ID_SYTETIX_HIGH_PRIORITY_NOTIFICATIONS,
                context.getString(R.string.priority_notification_channel_name),
                context.getString(R.string.priority_notification_channel_description, context.getString(R.string.app_name)),
                NotificationManager.IMPORTANCE_HIGH
                );
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createSytetixChannel(final NotificationManager notificationManager, final String channelId,
                                            final String channelName, final String channelDescription,
                                            final int importance)
    {
        final NotificationChannel channel = new NotificationChannel(
            channelId,
            channelName,
            importance
        );
        channel.setDescription(channelDescription);
        channel.enableLights(true);
        channel.setLightColor(AbstractSytetixApplication.getInstance().getResources().getColor(R.color.sytetix_rubine_red));
        // Channel settings are fixed once the channel exists on a device. Re-creating it with a
        // different importance, sound or lights does not change a channel that is already there.
        // Sound is null because alarm and chat sounds are played by the app itself.
        channel.setBypassDnd(true);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Return how many active (unpublished) events are associated with the current user.
     * 
     * @return
     */
    public static int getUnrespondedActiveEventsCount()
    {
        return SytetixNotification.unrespondedActiveEventsCount;
    }

    // Falls back to the default notification sound when the named raw resource does not exist.
    protected static Uri getSoundUri(final Context ctx, final String soundResource)
    {
        // A resource ID of 0 means no raw resource has that name.
        final int soundResId = LocalResourceUtil.getRawResourceIdFromFileName(ctx, soundResource);
        if (soundResId == 0)
        {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return LocalResourceUtil.getResourceUri(ctx, soundResId);
    }

    public static void alarmWasRead(final WctpStatus status)
    {
        // Dropping the key lets a later notifyUserOfAlarm for the same message notify again.
        SytetixNotification.notifiedForUnreadAlarms.remove(status.getMessageId());
    }

    public enum VibrationPattern
    {
        NONE, NORMAL, SINGLE, DOUBLE
    }

    /**
     * Creates alarm notifications and sends them to the operating system for display in the notification bar.
     * 
     * @param alarm
     *            The associated alarm request.
     */
    public static void notifyUserOfAlarm(final Alarm alarm)
    {
        // Deduplicates by msgKey, and unrespondedActiveEventsCount grows only on the first
        // notification for a key. The key leaves the set only through alarmWasRead or
        // cancelAllNotifications. Until then, later calls for the same alarm return here without
        // posting or sounding.
        if (SytetixNotification.notifiedForUnreadAlarms.contains(alarm.getRequest().getMsgKey()))
        {
            return;
        }
        else
        {
            SytetixNotification.notifiedForUnreadAlarms.add(alarm.getRequest().getMsgKey());
            SytetixNotification.unrespondedActiveEventsCount++;
        }
        
        final AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        VibrationPattern vibrateWhat = VibrationPattern.NONE;
        // Only play the sound once for the same alarm instance.
        if (lastSoundedAlarm != alarm)
        {
            vibrateWhat = SytetixNotification.playAllowedSoundAndGetVibration(alarm, app);
            lastSoundedAlarm = alarm;
        }
        // Level -1 marks the initial notification and picks the non-reminder title.
        final Notification alarmNotification = SytetixNotification.buildAlarmNotification(app, alarm, vibrateWhat, -1);

        SytetixNotification.postNotificationToOS(app, SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID, alarmNotification);
        
        
        if (app.canPlayReminder(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID))
        {

            // Each reminder reposts under the same ID with no vibration. Reminder sound plays with
            // the alarm-stream flag off.
            ReminderManager.reminderEvent(app, new RemindHandler()
            {
                @Override
                public void remindUser(final int reminderLevel, final Integer soundResourceId)
                {
                    log.info("remind user alarm");
                    final Notification alarmNotification =
                        SytetixNotification.buildAlarmNotification(app, alarm, VibrationPattern.NONE, reminderLevel);
                    SytetixNotification.postNotificationToOS(app, SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID, alarmNotification);
                    if (null != soundResourceId)
                    {
                        app.getDndManager().playAllowedAlarmSound(alarm, soundResourceId.intValue(), false);
                    }
                }
            }, SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID);
        }        
    }

    /**
     * Should be called when the alarm notification is dismissed by the user
     * 
     * @param ctx
     *            context
     * @param msgKey
     *            alarm msgKey
     */
    public static void onAlarmNotificationDismissed(final Context ctx, final String msgKey)
    {
        if (null != msgKey)
        {
            // Marking the key keeps a later notifyUserOfAlarm for this alarm from notifying again.
            // A null key skips that step, but the notification and alarm audio are still
            // cancelled.
            SytetixNotification.notifiedForUnreadAlarms.add(msgKey);
        }
        SytetixNotification.cancelExistingAlarmNotifications(ctx);
    }

    /**
     * Builds the pending delete intent for the alarm notification. It is fired when the alarm notification is removed
     * and delivered to {@link AlarmDeleteReceiver}.
     * 
     * @param ctx
     *            context
     * @param msgKey
     *            the msgKey of the alarm
     * @return
     */
    public static PendingIntent getDeleteAlarmNotificationIntent(final Context ctx, final String msgKey)
    {
        final Intent alarmDeletedIntent = new Intent(ctx, AlarmDeleteReceiver.class);
        alarmDeletedIntent.putExtra("msgkey", msgKey);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code before
        // creating the new one, so earlier holders can no longer send it.
        return PendingIntent.getBroadcast(ctx, SytetixNotification.ALARM_DELETE_REQUEST_CODE, alarmDeletedIntent,
            PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Computes the sound, vibration and stream choice for an alarm without playing anything.
     * playAllowedSoundAndGetVibration does the playing.
     */
    public static AlarmUserNotifyData getAlarmNotificationData(final Alarm alarm, final AbstractSytetixApplication app)
    {
        VibrationPattern vibrateWhat = VibrationPattern.NONE;
        final boolean isAlarmSoundAllowed = app.getDndManager().useAlarmVolume();
        
        final boolean isOverrideDndForAlarm = app.getDndManager().isOverrideDoNotDisturbForAlarm(alarm);
        
        // Ringing counts as enabled if the ringer is on, alarm volume is in use, or DnD is
        // overridden for this alarm.
        final boolean isRingingEnabled = SytetixAudioManager.isRingingEnabled()|| isAlarmSoundAllowed || isOverrideDndForAlarm;
        
        // determine the notification to play
        final EnumSet<NotificationType> notificationSet =
            NotificationLogic.determineAlarmNotificationSet(
                app.getPresenceManager().isUserBusy(),
                app.hasCallInProgress(),
                app.establishingOutgoingCall(),
                alarm.getPriority(),
                alarm.getMuteIfBusy(),
                isRingingEnabled,
                app.canPlayThroughVibrateWithBluetooth()
                );

        boolean setNotificationToUseAlarmVol = false;

        // This is the same condition used for chat vibration. It forces NORMAL vibration even when
        // the set has no VIBRATE, and the beep branches below narrow it to SINGLE or DOUBLE.
        final boolean vibrateOnlyThroughHeadset =
            app.hasCallInProgress() && app.getSharedPrefs().getInCallNotificationVibrate();

        if ((notificationSet.contains(NotificationType.VIBRATE))
            || (vibrateOnlyThroughHeadset))
        {
            vibrateWhat = VibrationPattern.NORMAL;
        }

        int soundResource = 0;

        // RINGTONE takes precedence over BEEP_ONCE, and BEEP_ONCE over BEEP_TWICE. Only the first
        // match picks the sound.
        if (notificationSet.contains(NotificationType.RINGTONE))
        {
            soundResource = alarm.getRingtone() == null ? 0
                : LocalResourceUtil.getRawResourceIdFromFileName(app, alarm.getRingtone());
            // Falls back to the configured alarm ringtone (also when the alarm names none). If that is also missing, soundResource
            // stays 0 and nothing is played.
            if (0 == soundResource)
            {
                SytetixNotification.log.warning("Can't find alarm ringtone [" + alarm.getRingtone() + "]. Using default ringtone instead.");
                soundResource =
                    LocalResourceUtil.getRawResourceIdFromFileName(app, SytetixAppConfiguration.getAlarmRingtone());
            }
        }
        else if (notificationSet.contains(NotificationType.BEEP_ONCE))
        {
            soundResource =
                LocalResourceUtil.getRawResourceIdFromFileName(app, SytetixAppConfiguration.getBeepOnce());
            setNotificationToUseAlarmVol = true;
            if (vibrateOnlyThroughHeadset)
            {
                vibrateWhat = VibrationPattern.SINGLE;
            }
        }
        else if (notificationSet.contains(NotificationType.BEEP_TWICE))
        {
            soundResource =
                LocalResourceUtil.getRawResourceIdFromFileName(app, SytetixAppConfiguration.getBeepTwice());

            setNotificationToUseAlarmVol = true;
            if (vibrateOnlyThroughHeadset)
            {
                vibrateWhat = VibrationPattern.DOUBLE;
            }
        }

        // The alarm stream is used whenever the DnD manager asks for alarm volume, regardless of
        // which sound type was chosen.
        if (isAlarmSoundAllowed)
        {
            setNotificationToUseAlarmVol = true;
        }

        return new AlarmUserNotifyData(alarm, notificationSet, vibrateWhat, soundResource, setNotificationToUseAlarmVol);
    }
    
    public static VibrationPattern playAllowedSoundAndGetVibration(final Alarm alarm, final AbstractSytetixApplication app)
    {
        final AlarmUserNotifyData d = SytetixNotification.getAlarmNotificationData(alarm, app);
        SytetixNotification.log.fine("notifyUserOfAlarm() notificationSet: "
            + d.notificationSet);
        SytetixNotification.playAllowedAlarmSound(d, app);
        return d.getVibrationPattern();
    }
    
    private static void playAllowedAlarmSound(final AlarmUserNotifyData d, final AbstractSytetixApplication app)
    {
        final Alarm alarm = d.alarm;
        final int soundResource = d.soundResource;
        final boolean setNotificationToUseAlarmVol = d.nonOverrideUseAlarmStream;

        // A soundResource of 0 means no sound was selected or found, and nothing plays.
        if (0 != soundResource)
        {
            app.getDndManager().playAllowedAlarmSound(alarm, soundResource, setNotificationToUseAlarmVol);
        }
    }

    public static class AlarmUserNotifyData
    {
        private Alarm alarm;
        private EnumSet<NotificationType> notificationSet;
        private VibrationPattern vibrationPattern;
        private int soundResource;
        private boolean nonOverrideUseAlarmStream;

        /**
         * @param alarm
         * @param notificationSet
         * @param vibrationPattern
         * @param soundResource
         * @param nonOverrideUseAlarmStream
         *            play the sound on the alarm stream if true
         */
        AlarmUserNotifyData(final Alarm alarm, final EnumSet<NotificationType> notificationSet, final VibrationPattern vibrationPattern, final int soundResource,
                            final boolean nonOverrideUseAlarmStream)
        {
            this.alarm = alarm;
            this.notificationSet = notificationSet;
            this.vibrationPattern = vibrationPattern;
            this.soundResource = soundResource;
            this.nonOverrideUseAlarmStream = nonOverrideUseAlarmStream;
        }

        public VibrationPattern getVibrationPattern()
        {
            return this.vibrationPattern;
        }
    }    

    /**
     * Creates chat message notifications and sends them to the operating system for display in the notification bar.
     * 
     * @param message
     *            The associated chat message.
     */

    public static void notifyUserOfChatMessage(final ChatMessage message)
    {
        /**
         * Check if we have already received a FCM notification for this message, if yes we will skip creating a new
         * notification and rebuilding the notification tray. Note that we also need to remove the msgKey from the list
         * as we are not canceling the existing notification and hence our cancelChatNotification wont be able to clear
         * it.
         */
        if (SytetixNotification.chatFcmNotifications.contains(message.getMsgKey()))
        {
            SytetixNotification.chatFcmNotifications.remove(message.getMsgKey());
            SytetixNotification.log.info("Not recreating a FCM chat notification");
            return;
        }

        final AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        // This is an exact, case-sensitive comparison against "urgent".
        final boolean isMessageUrgent = message.getPriority().equals("urgent");
        final Presence loggedInUserPresence = app.getLoggedInUser().getPresence();

        if (!SytetixNotification.shouldNotifyUserOfChatMessage(message, isMessageUrgent, loggedInUserPresence))
        {
            SytetixNotification.log.info("Skipping notification for chat message: " + message.getMsgKey()
                + " for conversation: " + message.getConversationId());
            return;
        }

        final AbstractSytetixActivity topActivity = app.getCurrentActivity();

        // If the current top activity is already showing this conversation, skip displaying a notification and only
        // play the allowed sound.
        if (topActivity != null && topActivity.isShowingConversation(message.getConversationId()))
        {
            SytetixNotification.log.info("Not showing notification for chat message: " + message.getMsgKey()
                + ", as the conversation: " + message.getConversationId() + ", is already in view. "
                + "Instead just playing allowed sound");

            // On this path nothing is posted and the key is not added to chatNotifications. Only
            // the sound plays.
            SytetixNotification.playChatSound(app, isMessageUrgent, getChatNotificationTypeSet(app, isMessageUrgent, loggedInUserPresence));
            return;
        }

        // Record the key before posting, and only while tracking is enabled, because the set is
        // null otherwise.
        if (SytetixNotification.trackNonFcmChatNotifications)
        {
            SytetixNotification.chatNotifications.add(message.getMsgKey());
        }
        
        final EnumSet<NotificationType> notificationSet = getChatNotificationTypeSet(app, isMessageUrgent, loggedInUserPresence);

        SytetixNotification.log.fine("notifyUserOfChatMessage() notificationSet: "
            + notificationSet);

        SytetixNotification.playChatSound(app, isMessageUrgent, notificationSet);

        final boolean showBackgroundDialogForChat = notificationSet.contains(NotificationType.BACKGROUND_DIALOG);

        // The background dialog needs an activity on top that can be added to the lifecycle, and
        // the notification set must include BACKGROUND_DIALOG.
        if (topActivity != null && showBackgroundDialogForChat && topActivity.canBeAddedToLifecycle()
            && AbstractSytetixApplication.getInstance().shouldShowBackgroundDialog())
        {
            final BackgroundDialog backgroundDialog =
                AbstractSytetixApplication.getInstance().getBackgroundDialog();
            if (null != backgroundDialog)
            {
                backgroundDialog.showTextMessage(message);
            }
        }

        // Vibration during a call follows the in-call vibrate preference even when the set has no
        // VIBRATE.
        final boolean vibrate = notificationSet.contains(NotificationType.VIBRATE)
            || (app.hasCallInProgress() && app.getSharedPrefs().getInCallNotificationVibrate());

        final Notification chatMessageNotification =
            SytetixNotification.buildChatMessageNotification(app, message, vibrate, -1);
        SytetixNotification.postNotificationToOS(app, SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID,
            chatMessageNotification);

        if (app.canPlayReminder(SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID))
        {
            ReminderManager.reminderEvent(app, new RemindHandler()
            {
                @Override
                public void remindUser(final int reminderLevel, final Integer soundResourceId)
                {
                    SytetixNotification.log.info("remindUserChat " + reminderLevel);
                    final Notification chatMessageNotification =
                        SytetixNotification.buildChatMessageNotification(app, message, vibrate, reminderLevel);
                    SytetixNotification.postNotificationToOS(app, SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID,
                        chatMessageNotification);
                    if (null != soundResourceId)
                    {
                        app.getDndManager().playAllowedChatSound(isMessageUrgent, soundResourceId.intValue());
                    }
                }
            }, SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID);
        }        

        // The screen is turned on only when a drawer notification was posted. It does not happen
        // when the conversation was already in view or notification was skipped.
        ApplicationUtil.turnScreenOn(app, app.getClass().getSimpleName());
    }

    private static void playChatSound(final AbstractSytetixApplication app,
                                      final boolean isMessageUrgent,
                                      final EnumSet<NotificationType> notificationSet)
    {
        final Uri uri = SytetixNotification.getSoundUri(app, notificationSet);
        // Uri.EMPTY is the signal that no sound type was selected.
        if (!uri.equals(Uri.EMPTY))
        {
            app.getDndManager().playAllowedChatSound(isMessageUrgent, uri);
        }
    }

    /**
     * @param app
     * @param isMessageUrgent
     * @param loggedInUserPresence
     * @return
     */
    private static EnumSet<NotificationType> getChatNotificationTypeSet(final AbstractSytetixApplication app,
                                                                        final boolean isMessageUrgent,
                                                                        final Presence loggedInUserPresence)
    {
        // Available users see all chats. Busy users see only urgent ones. Unavailable users see
        // what their presence allows: urgent chats only, or all chats.
        boolean canDisplayNotifications =
            app.getPresenceManager().isUserAvailable()
                || (app.getPresenceManager().isUserBusy() && isMessageUrgent)
                || (app.getPresenceManager().isUserUnavailable()
                    && ((PresenceUtil.canNotifyOnlyPriorityTextMessages(loggedInUserPresence, false) && isMessageUrgent) || PresenceUtil
                    .canNotifyAllTextMessages(loggedInUserPresence, false)));
        final boolean isAppInForeground = (!app.isBackgrounded());
        final boolean isDeviceScreenUnavailableToUser =
            app.isScreenLocked() || (!AndroidOsUtil.isInteractive(app));
        boolean useNotificationRinger = SytetixAudioManager.isRingingEnabled();
        // When the zen-mode override feature is on, the DnD override decision replaces the ringer
        // state.
        if (app.getDndManager().isZenModeWithOverrideFeatureEnabled())
        {
            useNotificationRinger = app.getDndManager()
                .isOverrideDoNotDisturbForChat(isMessageUrgent);
        }

        return NotificationLogic.determineChatMessageNotificationSet(
                canDisplayNotifications,
                isMessageUrgent,
                isAppInForeground,
                isDeviceScreenUnavailableToUser,
                app.hasCallInProgress(),
                app.establishingOutgoingCall(),
                app.hasIncomingCall(),
                useNotificationRinger,
                app.canPlayThroughVibrateWithBluetooth()
            );
    }

    /**
     * Determines if we should notify the user at all about an incoming chat message. This may be true or false because
     * of user specific settings.
     * 
     * @param message
     *            the chat message
     * @param isMessageUrgent
     *            if the message is urgent or not
     * @param loggedInUserPresence
     *            the presence of the user
     * @return true if the user should be notified about the chat message. false otherwise
     */
    private static boolean shouldNotifyUserOfChatMessage(final ChatMessage message, final boolean isMessageUrgent,
                                                         final Presence loggedInUserPresence)
    {
        final AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        // urgent messages depend only on the presence settings
        if (isMessageUrgent)
        {
            // Urgent messages skip the mute check entirely. Only the presence settings can
            // suppress them.
            if (!PresenceUtil.canNotifyAboutTextMessages(loggedInUserPresence, false))
            {
                SytetixNotification.log.info("Unavailable presence settings says no notifications for PRI message, do not notify chat message "
                    + message.getMsgKey());
                return false;
            }
        }
        else
        {
            final ConversationInfo convInfo =
                app.getChatStorage().getConversationInfo(message.getConversationId());
            // Notify only if the conversation was not muted. If there is no muted flag at all, then we will notify by
            // default.
            if ((convInfo != null) && convInfo.isMuted())
            {
                SytetixNotification.log.info("Conversation muted, do not notify chat message " + message.getMsgKey());
                return false;
            }

            if (app.getLoggedInUser().isUnavailable()
                && !PresenceUtil.canNotifyAllTextMessages(loggedInUserPresence, false))
            {
                SytetixNotification.log.info("Unavailable presence settings says no notifications for ANY message, do not notify chat message "
                    + message.getMsgKey());
                return false;
            }
        }

        return true;
    }

    /**
     * Build the {@link Uri} to for the notification.
     * 
     * @param ctx
     *            context
     * @param type
     *            configured notification
     * @return the notification resource Uri, {@link Uri#EMPTY} if no notification should play
     */
    protected static Uri getSoundUri(final Context ctx, final EnumSet<NotificationType> type)
    {
        Uri notification = Uri.EMPTY;

        // Precedence is normal ringtone, then urgent ringtone, then single beep, then double beep.
        // The two ringtones fall back to the default notification sound, while the beeps use the
        // raw URI lookup directly.
        if (type.contains(NotificationType.RINGTONE_NORMAL))
        {
            notification = SytetixNotification.getSoundUri(ctx, SytetixAppConfiguration.getTextNotificationTone());
        }
        else if (type.contains(NotificationType.RINGTONE_URGENT))
        {
            notification = SytetixNotification.getSoundUri(ctx, SytetixAppConfiguration.getPriorityTextNotificationTone());
        }
        else if (type.contains(NotificationType.BEEP_ONCE))
        {
            notification =
                LocalResourceUtil.getRawResourceUriFromFileName(ctx, SytetixAppConfiguration.getBeepOnce());
        }
        else if (type.contains(NotificationType.BEEP_TWICE))
        {
            notification =
                LocalResourceUtil.getRawResourceUriFromFileName(ctx, SytetixAppConfiguration.getBeepTwice());
        }

        return notification;
    }

    /**
     * Builds a drawer notification to display information about an alarm.
     * 
     * @param ctx
     *            The activity context.
     * @param alarm
     *            The alarm event for which to display a notification.
     * @param vibrateWhat
     *            The vibration pattern to use.
     * @param reminderLevel
     *            The reminder level, negative for the initial notification.
     * @return
     */
    private static Notification buildAlarmNotification(final Context ctx, final Alarm alarm,
                                                       final VibrationPattern vibrateWhat,
                                                       final int reminderLevel)
    {
        final String type = alarm.getType();
        final String location = alarm.getLocation();

        String ticker;
        String content;
        final String severity;

        ticker = ctx.getString(R.string.alarm_drawer_notification_ticker, type);

        if (location != null)
        {
            content = ctx.getString(R.string.alarm_drawer_notification_content, location);
        }
        else
        {
            content = "";
        }
        severity = ctx.getString(R.string.alarm_drawer_notification_severity, alarm.getDisplayPriority());
        final Notification.Builder builder = new Notification.Builder(ctx)
            .setLargeIcon(AbstractSytetixApplication.getInstance().getNotificationBigIcon())
            .setSmallIcon(R.drawable.vcom_ic_stat_notify_alarm_a)
            .setWhen(System.currentTimeMillis()) // will show on left side of
            // notification
            .setShowWhen(true)
            .setContentText(ticker).setTicker(ticker)
            .setAutoCancel(true)
            ;
        // Alarms use the default-importance channel, not the high-priority one used by chat and
        // missed calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder.setChannelId(CHANNEL_ID_SYTETIX_NOTIFICATIONS);
        }


        final PackageManager pm = ctx.getPackageManager();
        final Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
        intent.putExtra(SytetixNotification.NOTIFICATION_TYPE, SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID);

        intent.putExtra(SytetixNotification.NOTIFICATION_DATA, alarm.getId());
        // The request code equals the notification ID, and FLAG_UPDATE_CURRENT keeps the existing
        // PendingIntent while replacing its extras. As a result, tapping opens the alarm from the
        // most recent build.
        final PendingIntent pendingIntent = PendingIntent.getActivity(ctx, SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // The alarm's own time replaces the current time set above.
        if (alarm.getTime() != null)
        {
            builder.setWhen(alarm.getTime().getTime());
        }

        // Uses the fixed request code and FLAG_CANCEL_CURRENT, so only the delete intent of the
        // latest alarm notification stays valid.
        builder.setDeleteIntent(SytetixNotification.getDeleteAlarmNotificationIntent(ctx, alarm.getRequest().getMsgKey()));

        switch (vibrateWhat)
        {
            case NORMAL:
                builder.setVibrate(SytetixNotification.NOTIFICATION_VIBRATION_PATTERN);
                break;
            case SINGLE:
                builder.setVibrate(SytetixNotification.NOTIFICATION_SINGLE_VIBRATION);
                break;
            case DOUBLE:
                builder.setVibrate(SytetixNotification.NOTIFICATION_DOUBLE_VIBRATION);
                break;
            case NONE:
            default:
                break;
        }

        // Alarm notification uses a non-configurable title.
        final String alarmTitle = reminderLevel <= 0
            ? (reminderLevel == 0
                ? ctx.getString(R.string.reminder_title, ctx.getString(R.string.alarm_notification_reminder_title))
                : ctx.getString(R.string.alarm_notification_title))
            : ctx.getString(R.string.reminder_title, ctx.getString(R.string.alarm_notification_reminder_title_plural));

        builder.setContentTitle(alarmTitle);

        final InboxStyle inboxStyle = new InboxStyle(builder);

        inboxStyle.addLine(ticker);
        inboxStyle.addLine(severity);
        if (!content.isEmpty())
        {
            inboxStyle.addLine(content);
        }
        // Building through the style applies the inbox lines to the builder's notification. The
        // LED settings below change the built object, so they must come after this.
        final Notification notification = inboxStyle.build();
        SytetixNotification.determineLedFlashInterval(ctx, notification, SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID);
        return notification;
    }


    /**
     * Cancels existing alarm notification AND stops any active alarm sound.
     * 
     * @param ctx
     *            The calling activity.
     */
    public static void cancelExistingAlarmNotifications(final Context ctx)
    {
        cancelExistingAlarmNotifications(ctx, true);
    }

    /**
     * Cancels existing alarm notification and the active alarm sound, if requested.
     * 
     * @param ctx
     *            The calling activity.
     * @param stopAudio
     *            If true, also stops any active alarm sound.
     */
    public static void cancelExistingAlarmNotifications(final Context ctx, final boolean stopAudio)
    {
        SytetixNotification.log.info("Canceling alarm notification");
        // The count is reset to 0 by any cancel, no matter how many alarms were counted.
        SytetixNotification.unrespondedActiveEventsCount = 0;
        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID);
        if (stopAudio)
        {
            AbstractSytetixApplication.getInstance().getSytetixAudioManager().stopAlarmAudioChannel();
        }
    }

    /**
     * Builds the content to display within the chat notification: the chat prefix followed by the sender.
     */
    private static String getChatMessageContent(final Context context, final ChatMessage latestMessage)
    {
        final StringBuilder content = new StringBuilder();
        content.append(context.getString(R.string.chat_notification_prefix));
        content.append(" ").append(latestMessage.getFrom());
        return content.toString();
    }

    /**
     * Builds the drawer notification for chat messages.
     * 
     * @param ctx
     *            The activity context.
     * @param message
     *            The chat message for the drawer notification.
     * @param vibrate
     *            True if the drawer notification should vibrate the device.
     * @param reminderLevel
     *            The reminder level, negative for the initial notification.
     * @return A drawer notification instance of the user-input parameters.
     */
    private static Notification buildChatMessageNotification(final Context ctx,
                                                             final ChatMessage message,
                                                             final boolean vibrate,
                                                             final int reminderLevel)
    {
        final PackageManager pm = ctx.getPackageManager();
        final Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(SytetixNotification.NOTIFICATION_TYPE, SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID);
        intent.putExtra(SytetixNotification.NOTIFICATION_DATA, message.getConversationId());

        final PendingIntent pendingIntent = PendingIntent.getActivity(ctx, SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification itself is silent. The chat sound is played separately through the DnD
        // manager in playChatSound.
        final Notification.Builder builder = new Notification.Builder(ctx)
            .setLargeIcon(AbstractSytetixApplication.getInstance().getNotificationBigIcon())
            .setSmallIcon(R.drawable.vcom_ic_stat_notify_text_a)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setSound(null)
            .setAutoCancel(true);

        // On pre-O devices this sets an empty vibration pattern. The chat pattern below is set
        // afterwards and overrides it, so keep this call before setVibrate.
        SytetixNotification.configureForHighPriority(builder);

        builder.setContentIntent(pendingIntent);

        if (vibrate)
        {
            builder.setVibrate(SytetixNotification.getChatVibrationPattern());
        }

        final String chatTitle = SytetixNotification.getChatTitle(ctx, reminderLevel);

        final String messageContent = SytetixNotification.getChatMessageContent(ctx, message);

        SytetixNotification.log.fine("Add from user info into the intent in the notification : "
            + DirectoryCache.getDirectory().getCachedUser(message.getFromId()));

        // Gets conversations
        final java.util.List<UnifiedChatData> lastMessagesOfAllConversations =
            AbstractSytetixApplication.getInstance().getChatStorage().getUnreadChats(5);

        final InboxStyle inboxStyle = new InboxStyle(builder);
        for (final UnifiedChatData msg : lastMessagesOfAllConversations)
        {
            final String lastMessageString = SytetixNotification.getFromString(ctx, msg);

            if (msg.getPriority().equals(UnifiedChatData.Priority.URGENT))
            {
                inboxStyle.addLine(lastMessageString + " " +
                    ctx.getString(R.string.urgent_chat_notification_prefix));
            }
            else if (msg.getAttachments() != null
                && !msg.getAttachments().isEmpty())
            {
                inboxStyle.addLine(lastMessageString + " " +
                    ctx.getString(R.string.notification_image_attachment_string));
            }
            else
            {
                inboxStyle.addLine(lastMessageString);
            }

            // The summary is only set when at least one unread chat line exists. For example, 8
            // unread chats show 5 lines and a summary count of 3.
            int unreadChatCount = AbstractSytetixApplication.getInstance().getChatStorage().getUnreadChatCount();
            // if there are more than 5(the limited conversations fetched above), then show the
            // hidden conversations mentioned at the end.
            if (unreadChatCount > 5)
            {
                unreadChatCount -= 5;
                inboxStyle.setSummaryText(ctx.getResources().getString(R.string.chat_notification_summary_text,
                    unreadChatCount));
            }
        }

        // now since we have the lastMessages, user's latest one must be the first on this list
        // that gives us the priority
        final StringBuilder messageContentBuilder = new StringBuilder(messageContent);
        // Relies on the first unread chat being the latest one. Only its priority decides whether
        // the urgent suffix is appended to the content text and ticker.
        if (!lastMessagesOfAllConversations.isEmpty()
            && lastMessagesOfAllConversations.get(0).getPriority().equals(UnifiedChatData.Priority.URGENT))
        {
            messageContentBuilder.append(' ')
                .append(ctx.getString(R.string.urgent_chat_notification_prefix));
        }

        builder.setContentText(messageContentBuilder.toString())
            .setTicker(messageContentBuilder.toString())
            .setContentTitle(chatTitle);
        if (message.getSentTime() != null)
        {
            builder.setWhen(message.getSentTime().getTime());
        }

        final Notification notification = inboxStyle.build();
        SytetixNotification.determineLedFlashInterval(ctx, notification, SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID);

        return notification;
    }

    /**
     * <p>
     * Return the vibration pattern to use for chat notifications. During a call with in-call notification vibration
     * enabled this is a single vibration, otherwise the normal notification pattern.
     * </p>
     * 
     * @return the vibration pattern to use for chat notifications
     */
    private static long[] getChatVibrationPattern()
    {
        long[] defaultChatVibePattern;

        final AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        if (app.hasCallInProgress() && app.getSharedPrefs().getInCallNotificationVibrate())
        {
            defaultChatVibePattern = SytetixNotification.NOTIFICATION_SINGLE_VIBRATION;
        }
        else
        {
            defaultChatVibePattern = SytetixNotification.NOTIFICATION_VIBRATION_PATTERN;
        }

        return defaultChatVibePattern;
    }

    /**
     * Get the chat notification title.
     * 
     * @param ctx
     * @param reminderLevel
     * @return
     */
    protected static String getChatTitle(final Context ctx, final int reminderLevel)
    {
        // A negative level gives the initial chat title, 0 gives the singular reminder title, and
        // a positive level gives the plural reminder title.
        return reminderLevel <= 0
            ? (reminderLevel == 0
                ? ctx.getString(R.string.reminder_title, ctx.getString(R.string.chat_notification_reminder_title))
                : ctx.getString(R.string.chat_notification_title))
            : ctx.getString(R.string.reminder_title, ctx.getString(R.string.chat_notification_reminder_title_plural));
    }

    private static String getFromString(final Context ctx, final UnifiedChatData msg)
    {
        String fromString = msg.getFrom();
        if (StringUtil.isNullOrEmpty(fromString))
        {
            fromString = ctx.getString(R.string.default_chat_sender);
        }

        // Wraps the sender, or the default sender name when it is null or empty, in the shorter
        // chat prefix format.
        fromString = ctx.getString(R.string.chat_notification_prefix_shorter, fromString);

        return fromString;
    }

    /**
     * Removes any existing chat message notifications from drawer.
     * 
     * @param ctx
     *            The activity context.
     */
    public static void cancelExistingChatNotifications(final Context ctx)
    {
        SytetixNotification.log.fine("Cancel chat message notification : "
        + SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID);

        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID);
    }

    /**
     * Starts the chat dashboard activity.
     * 
     * @param ctx
     *            The activity context.
     */
    public static void startChatActivity(final Context ctx, final String convId)
    {
        startChatActivity(ctx, convId, false);
    }

    /**
     * Opens the call history screen
     * 
     * @param ctx
     *            The activity context.
     */
    public static void showCallHistory(final Context ctx)
    {
        final Intent intent =
            new Intent(ctx, AbstractSytetixApplication.getInstance().getHomeScreenActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.sytetix.android.ui.SytetixIntentExtra", CALL_LIST_TRIGGER);
        ctx.startActivity(intent);
    }

    /**
     * Opens the text history screen
     * 
     * @param ctx
     *            The activity context.
     */
    public static void showChatHistory(final Context ctx)
    {
        final Intent intent =
            new Intent(ctx, AbstractSytetixApplication.getInstance().getHomeScreenActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.sytetix.android.ui.SytetixIntentExtra", TEXT_LIST_TRIGGER_FROM_NOTIFICATION);
        ctx.startActivity(intent);
    }

    /**
     * Opens the Chat activity for the specified conversation.
     * 
     * @param ctx
     * @param convId
     * @param newTask
     */
    public static void startChatActivity(final Context ctx, final String convId,
                                         final boolean newTask)
    {
        startChatActivity(ctx, convId, newTask, false);
    }

    /**
     * Opens the Chat activity for the specified conversation.
     * 
     * @param ctx
     * @param convId
     * @param newTask
     * @param fromNotification
     */
    public static void startChatActivity(final Context ctx, final String convId,
                                         final boolean newTask,
                                         final boolean fromNotification)
    {
        final Intent intent =
            new Intent(ctx, AbstractSytetixApplication.getInstance().getChatActivityClass());

        if (newTask)
        {
            // These flags are needed when ctx is not an activity. They also bring an existing chat
            // activity to the top instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // marks the chat as opened from a notification
        if (fromNotification)
        {
            intent.putExtra("com.sytetix.android.ui.SytetixIntentExtraNotificationFlag", true);
        }

        intent.putExtra("com.sytetix.android.ui.SytetixIntentExtra", convId);
        ctx.startActivity(intent);
    }


    /**
     * Determines if the user needs to be notified about a new missed call. If there is, we notify the user via a local
     * drawer notification and, when the screen is not locked and the app is backgrounded, a background dialog.
     */
    public static void notifyForMissedCalls()
    {
        final AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        if (SytetixNotification.newMissedCallToNotify(app))
        {
            final boolean screenLocked = app.isScreenLocked();
            final boolean backgrounded = app.isBackgrounded();
            // The background dialog appears only when the screen is unlocked and the app is in the
            // background. The drawer notification is posted either way.
            if (!screenLocked && backgrounded)
            {
                SytetixNotification.showBackgroundDialogForMissedCall();
            }
            SytetixNotification.sendMissedCallsDrawerNotification(app);
        }
    }

    /**
     * Show a background dialog alerting the user that they need to call back.
     */
    private static void showBackgroundDialogForMissedCall()
    {
        final CallStorage callDao = CallStorage.getInstance();
        final AggregatedCallInfo missedCallInfo = callDao.getMostRecentMissedCall();

        if (missedCallInfo != null)
        {
            final BackgroundDialog backgroundDialog = AbstractSytetixApplication.getInstance().getBackgroundDialog();
            if (null != backgroundDialog)
            {
                backgroundDialog.showMissedCall(missedCallInfo);
            }
        }
    }

    /**
     * Create and display an ongoing notification when a call is coming in.
     * 
     * @param ctx
     */
    public static void sendIncomingCallDrawerNotification(final Context ctx)
    {
        final String callerName = AbstractSytetixApplication.getInstance().getVoiceInfo().getCurrentCallNotif().getCallerName();

        final String callerTickerName = ctx.getString(R.string.incoming_call_ticker, callerName);

        // The timestamp uses NTP-adjusted time rather than the device clock.
        final Notification.Builder builder = new Notification.Builder(ctx)
            .setLargeIcon(AbstractSytetixApplication.getInstance().getNotificationBigIcon())
            .setSmallIcon(R.drawable.vcom_ic_stat_notify_phone_a)
            .setContentTitle(ctx.getString(R.string.incoming_call))
            .setContentText(callerTickerName)
            .setTicker(callerTickerName)
            .setContentText(callerTickerName)
            .setAutoCancel(false)
            .setWhen(DateUtil.getNtpAdjustedNow().getTime())
            .setShowWhen(true);

        SytetixNotification.log.fine("Created incoming call notification from: "
            + callerName + ", " + callerTickerName);

        final PackageManager pm = ctx.getPackageManager();
        final Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(SytetixNotification.NOTIFICATION_TYPE, SytetixNotification.SYTETIX_INCOMING_CALL_NOTIFICATION_ID);
        final PendingIntent pendingIntent = PendingIntent.getActivity(ctx, SytetixNotification.SYTETIX_INCOMING_CALL_NOTIFICATION_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder.setChannelId(CHANNEL_ID_SYTETIX_NOTIFICATIONS);
        }

        final InboxStyle inboxStyle = new InboxStyle(builder);

        final Notification notification = inboxStyle.build();
        // The user cannot swipe this notification away. It stays until
        // cancelIncomingCallsNotifications removes it.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        SytetixNotification.postNotificationToOS(ctx, SytetixNotification.SYTETIX_INCOMING_CALL_NOTIFICATION_ID, notification);

        SytetixNotification.log.fine("Sent local incoming call notification");
    }

    /**
     * Create and display a notification that the user missed a call.
     * <p>
     * Plays a "missed call" audio cue if the user is notified about the call.
     * 
     * @param app
     */
    private static void sendMissedCallsDrawerNotification(final AbstractSytetixApplication app)
    {
        final Notification callNotification = SytetixNotification.buildCallNotification(app, -1);

        SytetixNotification.postNotificationToOS(
            app, 
            SytetixNotification.SYTETIX_MISSED_CALL_NOTIFICATION_ID,
            callNotification);

        SytetixNotification.log.fine("Sent local missed call notification");

        if (app.canPlayReminder(SytetixNotification.SYTETIX_MISSED_CALL_NOTIFICATION_ID))
        {
            ReminderManager.reminderEvent(app, new RemindHandler()
            {
                @Override
                public void remindUser(final int reminderLevel, final Integer soundResourceId)
                {
                    // buildCallNotification starts the configured missed-call sound itself each
                    // time it runs, so every reminder replays that sound before any
                    // reminder-specific sound below.
                    final Notification callNotification = SytetixNotification.buildCallNotification(app, reminderLevel);
                    SytetixNotification.postNotificationToOS(
                        app, 
                        SytetixNotification.SYTETIX_MISSED_CALL_NOTIFICATION_ID, 
                        callNotification);
                    if (null != soundResourceId)
                    {
                        app.getDndManager().playAllowedMissedCallSound(soundResourceId);
                    }
                }
            }, SytetixNotification.SYTETIX_MISSED_CALL_NOTIFICATION_ID);
        }        
    }

    /**
     * Build the missed call ticker text listing the callers.
     * 
     * @param ctx
     * @param map
     * @return
     */
    private static String getCallContent(final Context ctx, final Map<BPartyInfo, Integer> map)
    {
        // An empty map yields an empty caller list inside the ticker string.
        String callsStr = "";
        boolean first = true;

        for (final BPartyInfo key : map.keySet())
        {
            if (first)
            {
                first = false;
            }
            else
            {
                callsStr += ", ";
            }
            callsStr += key.getCallerText();
        }
        final String missedCallTicker = ctx.getString(R.string.missed_call_ticker, callsStr);
        SytetixNotification.log.fine("Created missed call notification from: "
            + callsStr + ", " + missedCallTicker);
        return missedCallTicker;
    }

    /**
     * Builds the missed call notification and plays the missed call sound, if configured.
     * 
     * @param app
     *            The application.
     * @param reminderLevel
     *            The reminder level, negative for the initial notification.
     * @return the missed call notification
     */
    private static Notification buildCallNotification(final AbstractSytetixApplication app, final int reminderLevel)
    {
        final VoiceInfoManager voiceInfo = app.getVoiceInfo();
        final boolean callInProgress = voiceInfo.callOngoing();

        // start audio if necessary
        if ((SytetixAppConfiguration.getMissedCallRingtone() != null)
            && (!SytetixAppConfiguration.getMissedCallRingtone().equals(SytetixNotification.NO_NOTIFICATION_SOUND)
                && !SytetixAppConfiguration.getMissedCallRingtone().equals("no_sound")))
        {
            
            int sound;
            if (callInProgress)
            {
                sound = 
                    LocalResourceUtil.getRawResourceIdFromFileName(app, SytetixAppConfiguration.getBeepTwice());
            }
            else
            {
                sound = 
                    LocalResourceUtil.getRawResourceIdFromFileName(app, SytetixAppConfiguration.getMissedCallRingtone());
            }
            // A resource ID of 0 means the file was not found, and nothing plays.
            if (0 != sound)
            {
                if (callInProgress)
                {
                    final SytetixAudioManager sytetixAudioManager =
                        app.getSytetixAudioManager();
                    sytetixAudioManager.startMessageAudioChannel(sound);
                }
                else
                {
                    app.getDndManager().playAllowedMissedCallSound(sound);
                }
            }
        }

        final Intent intent =
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(
            SytetixNotification.NOTIFICATION_TYPE,
            SytetixNotification.SYTETIX_MISSED_CALL_NOTIFICATION_ID);
        final PendingIntent pendingIntent = PendingIntent.getActivity(app, SytetixNotification.SYTETIX_MISSED_CALL_NOTIFICATION_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // Vibration is set empty here and again in configureForHighPriority on pre-O, so
        // missed-call notifications do not vibrate through the builder.
        final Notification.Builder builder = new Notification.Builder(app)
            .setLargeIcon(AbstractSytetixApplication.getInstance().getNotificationBigIcon())
            .setPriority(Notification.PRIORITY_HIGH)
            .setVibrate(new long[] { })
            .setSmallIcon(R.drawable.vcom_ic_stat_notify_phone_a)
            // will show on left side of notification
            .setWhen(DateUtil.getNtpAdjustedNow().getTime())
            .setShowWhen(true)
            .setAutoCancel(true)
            ;

        builder.setContentIntent(pendingIntent);

        SytetixNotification.configureForHighPriority(builder);

        // The map's iteration order sets the caller order in both the ticker and the inbox lines.
        // For example, callers A with 2 calls and B with 1 give the ticker text "A, B" and the
        // lines "A (2)" and "B (1)".
        final Map<BPartyInfo, Integer> map = voiceInfo.getUncheckedMissedCalls();
        final String callContent = SytetixNotification.getCallContent(app, map);

        // Uses the same level rule as the alarm and chat titles: negative is initial, 0 is
        // singular reminder, positive is plural reminder.
        final String title = reminderLevel <= 0
            ? (reminderLevel == 0
                ? app.getString(R.string.reminder_title, app.getString(R.string.call_notification_reminder_title))
                : app.getString(R.string.missed_call))
            : app.getString(R.string.reminder_title, app.getString(R.string.call_notification_reminder_title_plural));

        final InboxStyle inboxStyle = new InboxStyle(builder);

        for (final Entry<BPartyInfo, Integer> entry : map.entrySet())
        {
            inboxStyle.addLine(entry.getKey().getCallerText() + " (" + entry.getValue() + ")");
        }

        builder.setContentTitle(title)
            .setContentText(callContent)
            .setTicker(callContent);

        final Notification notification = inboxStyle.build();
        // Ensures the notification is removed when tapped, in addition to setAutoCancel above.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        SytetixNotification.determineLedFlashInterval(app, notification, SytetixNotification.SYTETIX_MISSED_CALL_NOTIFICATION_ID);

        return notification;
    }

    /**
     * The compat and framework builders get identical treatment. On O+ the high-priority channel
     * decides importance. Earlier versions get high priority and an empty vibration pattern.
     */
    public static void configureForHighPriority(final NotificationCompat.Builder builder)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder.setChannelId(CHANNEL_ID_SYTETIX_HIGH_PRIORITY_NOTIFICATIONS);
        }
        else
        {
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setVibrate(new long[] { });
        }
    }

    public static void configureForHighPriority(final Notification.Builder builder)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder.setChannelId(CHANNEL_ID_SYTETIX_HIGH_PRIORITY_NOTIFICATIONS);
        }
        else
        {
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setVibrate(new long[] { });
        }
    }

    /**
     * Sets up LED flashing on the notification when the configured flashing interval for its kind (alarm or non-alarm)
     * is greater than 0.
     * 
     * @param ctx
     * @param notification
     * @param notificationId
     */
    public static void determineLedFlashInterval(final Context ctx, final Notification notification, final int notificationId)
    {

        int interval;
        // Only the alarm notification ID uses the alarm flashing interval. Every other ID uses the
        // non-alarm interval.
        if (notificationId == SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID)
        {
            interval = SytetixAppConfiguration.getFlashingAlarmInterval();
        }
        else
        {
            interval = SytetixAppConfiguration.getFlashingNonAlarmInterval();
        }
        // An interval of zero or less leaves the notification without LED flashing.
        if (interval > 0)
        {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = ctx.getResources().getColor(R.color.sytetix_rubine_red);
            notification.ledOnMS = 1000; // hardcoded to 1000ms
            // ledOnMS is fixed at 1000 and the off time is interval * 500 ms. For example, an
            // interval of 4 gives 1 s on and 2 s off, and an interval of 1 gives 1 s on and 0.5 s
            // off.
            notification.ledOffMS = interval * 500;
        }
    }

    /**
     * Removes the missed call notification from drawer.
     * 
     * @param ctx
     *            The activity context.
     */

    public static void cancelExistingMissedCallsNotifications(final Context ctx)
    {
        SytetixNotification.log.fine("Cancelling missed calls notifications : "
            + SytetixNotification.SYTETIX_MISSED_CALL_NOTIFICATION_ID);

        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(SytetixNotification.SYTETIX_MISSED_CALL_NOTIFICATION_ID);
    }

    /**
     * Removes the incoming call notification from drawer.
     * 
     * @param ctx
     *            The activity context.
     */

    public static void cancelIncomingCallsNotifications(final Context ctx)
    {
        SytetixNotification.log.fine("Cancelling incoming calls notifications : "
            + SytetixNotification.SYTETIX_INCOMING_CALL_NOTIFICATION_ID);

        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(SytetixNotification.SYTETIX_INCOMING_CALL_NOTIFICATION_ID);
    }

    /**
     * Cancels all notifications of the application and clears the set of notified alarms.
     * 
     * @param ctx
     */
    public static void cancelAllNotifications(final Context ctx)
    {
        SytetixNotification.log.fine("Cancelling all notifications!");

        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();

        // also clear the list of alarm notifications app has received
        SytetixNotification.notifiedForUnreadAlarms.clear();
    }

    public static void enableNonFCMNotificationTracking()
    {
        trackNonFcmChatNotifications = true;

        // Bounded to the 100 most recently inserted keys: once a 101st key is added, the oldest is
        // dropped. The order is insertion order, so adding a key that is already present does not
        // move it to the newest position. Calling this again replaces the set and discards every
        // key tracked so far.
        chatNotifications = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>()
        {
            @Override
            protected boolean removeEldestEntry(final Entry<String, Boolean> eldest)
            {
                // limit this to 100 ids
                return size() > 100;
            }
        });
    }

    public static void postNotificationToOS(final Context ctx, final int notificationId, final Notification notification, final long[] vibrate)
    {
        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID that is already shown replaces that notification. This is how
        // reminders update the original notification instead of adding new ones.
        notificationManager.notify(notificationId, notification);
        // vibrate the device if need be, it is optional
        AbstractSytetixApplication.getInstance().getDndManager().vibrateDeviceIfAllowed(vibrate);
    }

    public static void postNotificationToOS(final Context ctx, final int notificationId, final Notification notification)
    {
        // Passes the vibration pattern stored on the notification, so the DnD manager decides on
        // the same vibration the builder was given.
        SytetixNotification.postNotificationToOS(ctx, notificationId, notification, notification.vibrate);
    }

    /**
     * @param app
     * @return true if there is a new missed call to notify, false otherwise
     */
    private static boolean newMissedCallToNotify(final AbstractSytetixApplication app)
    {
        final List<AggregatedCallInfo> missedCalls = CallStorage.getInstance().getMissedCallList();
        // With no missed calls this returns before touching the stored UUID, so the last notified
        // call is kept.
        if (missedCalls.size() <= 0)
        {
            return false;
        }

        // retrieve last notified missed call uuid
        final SharedPreferences sharedPrefs = SytetixSharedPreferences.getInstance(app).getSharedPrefs();
        final String lastNotifiedMissedCallUUID =
            sharedPrefs.getString(
                SytetixNotification.LAST_NOTIFIED_MISSED_CALL_UUID_KEY,
                "");

        // determine most recent received missed call uuid
        final AggregatedCallInfo mostRecentMissedCall = missedCalls.get(0);
        final String mostRecentMissedCallUUID = mostRecentMissedCall.getCallUUID();

        // The list's first entry is taken as the most recent missed call. The new UUID is
        // committed synchronously before returning true, so this method reports a given call only
        // once. Calling it consumes the "new" state even if the caller then shows nothing.
        if (mostRecentMissedCallUUID.equals(lastNotifiedMissedCallUUID))
        {
            // we have already notified of this missed call
            return false;
        }
        // save off most recent missed call uuid
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(SytetixNotification.LAST_NOTIFIED_MISSED_CALL_UUID_KEY, mostRecentMissedCallUUID);
        editor.commit();

        return true;
    }

    /**
     * Checks whether the intent originated from the Sytetix notification
     * 
     * @param intent
     * @return true if it contains Sytetix notification keys
     */
    public static boolean hasExtrasSytetixNotificationKeys(final Intent intent)
    {
        // A null intent or one without extras returns false. Either of the two notification keys
        // is enough to return true.
        if (null != intent)
        {
            final Bundle extras = intent.getExtras();
            if (null != extras)
            {
                for (final String key : extras.keySet())
                {
                    if (key.equals(SytetixNotification.NOTIFICATION_TYPE)
                        || key.equals(SytetixNotification.NOTIFICATION_DATA))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
