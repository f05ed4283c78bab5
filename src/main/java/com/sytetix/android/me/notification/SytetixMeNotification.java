package com.sytetix.android.me.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.SytetixAppConfiguration;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.notification.reminder.ReminderManager;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.ui.util.LocalResourceUtil;
import com.sytetix.android.ui.util.SytetixAudioManager;

import java.util.logging.Logger;

/**
 * SytetixMe FCM Message Notification code.
 */
public class SytetixMeNotification extends SytetixNotification {

	private static final Logger log = Logger.getLogger(SytetixNotification.class.getName());

	private static final String FCM_HIGH_PRIORITY_ALARM_MESSAGE_CONTAINS = "Severity: Urgent";

	/**
	 * Notify user of a incoming FCM chat message into a Chat room or a 1on1 chat.
	 * 
	 * @param context the context
	 * @param notificationText the text for the notification
	 * @param soundName the sound to be played
	 * @param vibrate whether vibrate should occur
	 * @param onlyOnUrgent whether to notify only for urgent messages
	 * @param type the notification data passed to the launched activity
	 * @param messageId the message id
	 * @param isUrgent if it is an urgent message
	 */
	public static void notifyUserOfFcmChatMessage(final Context context, String notificationText, String soundName, boolean vibrate,
	    boolean onlyOnUrgent, String type, String messageId, boolean isUrgent) {

		if (!isUrgent && onlyOnUrgent) {
			return;
		}

		// Skip messages that were already notified through the non-FCM path.
		if (trackNonFcmChatNotifications) {
			if (chatNotifications.contains(messageId)) {
				chatNotifications.remove(messageId);
				return;
			}
		}
		chatFcmNotifications.add(messageId);

		// The PendingIntent to launch our activity when the user taps on the
		// notification...
		Intent messageResultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		messageResultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		messageResultIntent.putExtra("notification_type", SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID);
		messageResultIntent.putExtra("notification_data", type);
		PendingIntent messageResultPendingIntent = PendingIntent.getActivity(context, SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID, messageResultIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT);

		log.info("FCM Chat message from " + notificationText + " with sound " + soundName);
		showFcmNotification(context, notificationText, soundName, R.drawable.vcom_ic_stat_notify_text_a, R.string.chat_notification_title,
		    messageResultPendingIntent, SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID, vibrate, isUrgent, messageId, true);
	}

	/**
	 * Notify current user about the alarm.
	 * 
	 * @param context the context
	 * @param notificationText the notification text
	 * @param soundName the sound name
	 * @param messageId the message id
	 */
	public static void notifyUserOfFcmAlarm(final Context context, String notificationText, String soundName, String messageId) {
		notifiedForUnreadAlarms.add(messageId); // Don't notify more than once for any alarm
		log.info("INCOMING ALARM from FCM:" + messageId);

		PendingIntent messageResultPendingIntent = PendingIntent.getActivity(context, SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID,
		    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);

		boolean isUrgent = notificationText.contains(FCM_HIGH_PRIORITY_ALARM_MESSAGE_CONTAINS);

		log.info("FCM alarm key " + messageId + " with sound " + soundName);
		showFcmNotification(context, notificationText, soundName, R.drawable.vcom_ic_stat_notify_alarm_a, R.string.alarm_notification_title,
		    messageResultPendingIntent, SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID, true, isUrgent, messageId, false);

		unrespondedActiveEventsCount++;
	}

	/**
	 * Notify user of a incoming FCM message.
	 * 
	 * @param context the context
	 * @param notificationText the text for the notification
	 * @param soundName the sound to be played
	 * @param vibrate whether vibrate should occur
	 * @param isUrgent whether to configure the notification for high priority
	 */
	public static void notifyUserOfFcmMessage(final Context context, String notificationText, String soundName, boolean vibrate,
	    boolean isUrgent) {

		PendingIntent messageResultPendingIntent = PendingIntent.getActivity(context, SytetixNotification.SYTETIX_REMOTE_MESSAGE_NOTIFICATION_ID,
		    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);

		showFcmNotification(context, notificationText, soundName, R.drawable.sytetix_status_bar_icon, 0, messageResultPendingIntent,
		    SytetixNotification.SYTETIX_REMOTE_MESSAGE_NOTIFICATION_ID, vibrate, true, null, isUrgent);
	}

	/**
	 * Formats the Notification Builder.
	 * 
	 * @param context the current Application's context.
	 * @param notificationText the body to show in the notification below the title.
	 * @param iconResource - the smallIcon resource file to show in the notification.
	 * @param notificationTitleResourceId the title to show for the notification.
	 * @param messageResultPendingIntent - what to do when the notification is tapped.
	 * @param showLargeIcon - When true, shows the large image in the notification.
	 * @param usePrivateChannel - true to configure the notification for high priority
	 * @return the formatted builder.
	 */
	private static Notification.Builder getFcmNotificationBuilder(Context context, String notificationText, int iconResource,
	    int notificationTitleResourceId, PendingIntent messageResultPendingIntent, boolean showLargeIcon, boolean usePrivateChannel) {

		Notification.Builder builder = new Notification.Builder(context)
		    .setSmallIcon(iconResource).setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_HIGH).setShowWhen(true)
		    .setContentText(notificationText).setAutoCancel(true).setContentIntent(messageResultPendingIntent);

		if (showLargeIcon) {
			builder.setLargeIcon(AbstractSytetixApplication.getInstance().getNotificationBigIcon());
		}

		if (notificationTitleResourceId != 0) {
			builder.setContentTitle(context.getString(notificationTitleResourceId));
		}

		if (usePrivateChannel) {
			configureForHighPriority(builder);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId("com.sytetix.android.ui.SytetixNotificationsChannel");
			}
		}

		return builder;
	}

	/**
	 * Show fcm notification.
	 * 
	 * @param context the context
	 * @param notificationText the notification text
	 * @param soundName the sound name
	 * @param iconResource - the smallIcon resource file to show in the notification.
	 * @param notificationTitleResourceId - the title id to show for the notification.
	 * @param messageResultPendingIntent - the intent
	 * @param displayType the display type
	 * @param vibrate the vibrate
	 * @param isUrgent the is urgent
	 * @param messageId the message id
	 * @param usePrivateChannel the isUrgentChatMessage
	 */
	private static void showFcmNotification(final Context context, String notificationText, String soundName, int iconResource,
	    int notificationTitleResourceId, PendingIntent messageResultPendingIntent, int displayType, boolean vibrate, boolean isUrgent,
	    String messageId, boolean usePrivateChannel) {
		showFcmNotification(context, notificationText, soundName, iconResource, notificationTitleResourceId, messageResultPendingIntent, displayType,
		    vibrate, isUrgent, messageId, true, usePrivateChannel);
	}

	/**
	 * Method that knows how to properly display the notification - apply vibrate and sound as necessary. Uses the DND rules when not in a call.
	 * 
	 * @param context The context for the application (used to get notification manager).
	 * @param notificationText The text to show in the notification.
	 * @param soundName if not null, the sound to play - otherwise no sound is made.
	 * @param iconResource the smallIcon resource file to show in the notification.
	 * @param notificationTitleResourceId the title id to show for the notification.
	 * @param messageResultPendingIntent The intent to execute if the notification is tapped.
	 * @param displayType The display type (chat, alarm or message).
	 * @param vibrate if true vibrate device
	 * @param isUrgent if the notification is urgent
	 * @param messageId the key of the notification used for the alarm delete intent
	 * @param showLargeIcon to show large icon or not
	 * @param usePrivateChannel the isUrgentChatMessage
	 */
	private static void showFcmNotification(final Context context, String notificationText, String soundName, int iconResource,
	    int notificationTitleResourceId, PendingIntent messageResultPendingIntent, int displayType, boolean vibrate, boolean isUrgent,
	    final String messageId, boolean showLargeIcon, boolean usePrivateChannel) {
		// If Reminders are enabled, setup a job to remind the user after x number of seconds (apply to chat messages only).
		final AbstractSytetixApplication sytetixApp = AbstractSytetixApplication.getInstance();
		if (sytetixApp.canPlayReminder(displayType) && displayType == SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID) {
			log.info("Start reminders for FCM chat");
			ReminderManager.enableRemindersForNewNotifications();
			ReminderManager.reminderEvent(context, new ReminderManager.RemindHandler() {
				@Override
				public void remindUser(final int reminderDisplayType, Integer soundResId) {

					String contentTitle = getChatTitle(context, reminderDisplayType);

					Notification.Builder builder = getFcmNotificationBuilder(context, notificationText, iconResource, notificationTitleResourceId,
					    messageResultPendingIntent, showLargeIcon, usePrivateChannel);
					builder.setContentText(notificationText);
					builder.setTicker(notificationText);
					builder.setContentTitle(contentTitle);

					if (soundResId != null) {
						sytetixApp.getDndManager().playAllowedFcmChatSound(soundResId, isUrgent, builder);
					}

					Notification.BigTextStyle notificationStyle = new Notification.BigTextStyle(builder);
					notificationStyle.setBigContentTitle(contentTitle).bigText(notificationText);

					Notification messageNotification = notificationStyle.build();

					determineLedFlashInterval(context, messageNotification, displayType);

					postNotificationToOS(sytetixApp, displayType, messageNotification);
				}
			}, displayType);
		}

		Notification.Builder builder = getFcmNotificationBuilder(context, notificationText, iconResource, notificationTitleResourceId,
		    messageResultPendingIntent, showLargeIcon, usePrivateChannel);

		// If in call - use the in call alert tones
		if (sytetixApp.hasCallInProgress()) {
			int defaultSound;
			if (isUrgent) {
				defaultSound = LocalResourceUtil.getRawResourceIdFromFileName(context, SytetixAppConfiguration.getBeepTwice());
			} else {
				defaultSound = LocalResourceUtil.getRawResourceIdFromFileName(context, SytetixAppConfiguration.getBeepOnce());
			}
			// If there is already a call in progress ...
			final SytetixAudioManager sytetixAudioManager = new SytetixAudioManager();
			if (displayType == SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID) {
				sytetixAudioManager.startMessageAudioChannel(defaultSound);
			} else {
				sytetixAudioManager.startAlarmAudioChannel(defaultSound);
			}

			log.info("FCM urgent notification: " + isUrgent + " during a call");
			// Vibrate the phone if the in call notification vibrate setting is on.
			vibrate = vibrate || sytetixApp.getSharedPrefs().getInCallNotificationVibrate();
		} else {
			if (soundName != null && !soundName.contentEquals("phonesilent")) {
				Uri sound = getSoundUri(context, soundName);
				if (displayType == SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID) {
					sytetixApp.getDndManager().playAllowedFcmChatSound(sound, isUrgent, builder);
				} else {
					if (displayType == SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID) {
						// Track when the user dismisses the alarm notification
						builder.setDeleteIntent(getDeleteAlarmNotificationIntent(context, messageId));
					}

					sytetixApp.getDndManager().playAllowedFcmAlarmSound(sound, builder);
				}
			}
		}

		if (vibrate) {
			builder.setVibrate(NOTIFICATION_VIBRATION_PATTERN);
		}

		Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);
		inboxStyle.addLine(notificationText);

		Notification messageNotification = inboxStyle.build();

		determineLedFlashInterval(context, messageNotification, displayType);

		postNotificationToOS(context, displayType, messageNotification);

		ApplicationUtil.turnScreenOn(context, context.getClass().getSimpleName());
	}
}
