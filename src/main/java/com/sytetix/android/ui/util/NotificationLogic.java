package com.sytetix.android.ui.util;

import com.sytetix.android.lib.storage.alarm.Alarm;

import java.util.EnumSet;
import java.util.logging.Logger;

public class NotificationLogic
{
    private static final Logger log = Logger.getLogger(NotificationLogic.class.getName());

    /**
     * Shared empty set meaning "drop the message". Callers must not modify it, because every drop
     * returns this same instance.
     */
    static final EnumSet<NotificationType> INVALID = EnumSet.noneOf(NotificationType.class);

    public enum NotificationType
    {
        RINGTONE,
        RINGTONE_NORMAL,
        RINGTONE_URGENT,
        BEEP_ONCE,
        BEEP_TWICE,
        VIBRATE,
        BACKGROUND_DIALOG,
        DRAWER_NOTIFICATION
    };

    /**
     * Asks whether alarms should be audibly played, visually rendered, and / or vibrate
     */
    public static EnumSet<NotificationType> determineAlarmNotificationSet(boolean isUserBusy,
                                                                          boolean isInPhoneCall,
                                                                          boolean isInPttCall,
                                                                          Alarm.Priority priority,
                                                                          boolean muteIfBusy,
                                                                          boolean ringtoneEnabled,
                                                                          boolean soundEnabled)
    {
        // The result always holds DRAWER_NOTIFICATION and exactly one of VIBRATE (no call) or a
        // beep (phone or PTT call). RINGTONE needs no call, one sound flag set, and not both busy
        // and mute-if-busy.
        EnumSet<NotificationType> result = EnumSet.noneOf(NotificationType.class);

        // If user is on the phone, do not play ringtone
        if(!isInPhoneCall && !isInPttCall && (ringtoneEnabled || soundEnabled))
        {
            // If user is busy and 'mute if busy' is true, do not play a loud ring tone
            if(isUserBusy && muteIfBusy)
            {
                log.info("User is busy and \"mute if busy\" is true for this alarm; suppressing ringtone");
            }
            else
            {
                result.add(NotificationType.RINGTONE);
            }
        }

        // If user is on the phone or PTT call, play beep tones instead of vibrating
        if(isInPhoneCall || isInPttCall)
        {
            // Priority matters only here: HIGH gives two beeps, anything else, null included,
            // gives one.
            result.add(priority == Alarm.Priority.HIGH ? NotificationType.BEEP_TWICE
                                                       : NotificationType.BEEP_ONCE);
        }

        // Vibrate only if user is not on a phone or PTT call
        if(!isInPhoneCall && !isInPttCall)
        {
            result.add(NotificationType.VIBRATE);
        }

        // Always play a notification in the notification drawer
        result.add(NotificationType.DRAWER_NOTIFICATION);

        return result;
    }

    public static EnumSet<NotificationType> determineChatMessageNotificationSet(boolean isSoundEnabled,
                                                                                boolean isHighPriority,
                                                                                boolean isChatWindowVisible,
                                                                                boolean isChatWindowFocused,
                                                                                boolean isMutedChannel,
                                                                                boolean areNotificationsDisabledByPhoneCall,
                                                                                boolean isDropOnPhoneCallEnabled,
                                                                                boolean isNormalPriorityRingtoneEnabled,
                                                                                boolean isHighPriorityRingtoneEnabled)
    {
        // Dropping on a phone call returns before any other rule applies. Otherwise
        // DRAWER_NOTIFICATION is always present, with either VIBRATE or a beep but never both.
        EnumSet<NotificationType> result = EnumSet.noneOf(NotificationType.class);

        // Drop the message
        if(areNotificationsDisabledByPhoneCall && isDropOnPhoneCallEnabled)
        {
            return INVALID;
        }

        // Play ringtone if sound is enabled and a ringtone is enabled, either for normal or high priority chat,
        // unless the phone is muted (by channel or call)
        if(isSoundEnabled && (isNormalPriorityRingtoneEnabled || isHighPriorityRingtoneEnabled))
        {
            if(!(isMutedChannel || areNotificationsDisabledByPhoneCall))
            {
                // The ringtone kind follows the message priority, not which ringtone flag is set.
                // A high-priority message with only the normal ringtone enabled still gets
                // RINGTONE_URGENT.
                result.add(isHighPriority ? NotificationType.RINGTONE_URGENT
                                          : NotificationType.RINGTONE_NORMAL);
            }
        }
        
        // Vibrate unless muted, otherwise beep
        if (!areNotificationsDisabledByPhoneCall && !isMutedChannel)
        {
        	result.add(NotificationType.VIBRATE);
        } 
        else
        {
        	result.add(isHighPriority ? NotificationType.BEEP_TWICE : NotificationType.BEEP_ONCE);
        } 
        
        // Show a background dialog
        if(!isChatWindowVisible && !isChatWindowFocused)
        {
            result.add(NotificationType.BACKGROUND_DIALOG);
        }

        // Present the notification in the notification drawer (always)
        result.add(NotificationType.DRAWER_NOTIFICATION);

        return result;
    }

}
