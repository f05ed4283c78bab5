/*
 * Builds one-field preference updates and sends them to the service through a proxy supplied by
 * the caller. Every helper follows the same path: create a new Pref, set the one field matching
 * its name from the argument, wrap it in a PrefUpdate and pass that to sendPreferenceUpdate.
 * Nothing is stored between calls, so each call sends one message, and a caller changing several
 * preferences makes several calls.
 */
package com.sytetix.android.lib.storage.preference

import com.sytetix.android.lib.service.SytetixServiceProxy
import com.sytetix.protocol.vap.datamodel.Pref
import com.sytetix.protocol.vap.message.PrefUpdate

/**
 * Holds only companion functions and has no instance state.
 */
class PrefUpdateUtil {
    companion object {

        /**
         * JvmStatic exposes each helper as a static method, so Java code can call
         * PrefUpdateUtil.sendCallableOfflineIfPossible(...) without going through Companion.
         */
        @JvmStatic
        fun sendCallableOfflineIfPossible(proxy: SytetixServiceProxy, enable: Boolean) {
            // A fresh Pref per call means only the field set on the next line is assigned by this
            // code.
            val pref = Pref()
            pref.callableOfflineIfPossible = enable
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

        /**
         * Sends a user preference update for enabling/disabling a user notification.
         */
        @JvmStatic
        fun sendNotificationReminderEnabled(proxy: SytetixServiceProxy, enable: Boolean) {
            val pref = Pref()
            pref.notificationReminders = enable
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

        /**
         * The tone file string is passed through as given, with no check here for an empty or
         * missing file.
         */
        @JvmStatic
        fun sendReminderToneFile(proxy: SytetixServiceProxy, toneFile: String) {
            val pref = Pref()
            pref.ringtoneReminder = toneFile
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

        @JvmStatic
        fun sendKeyboardDictationPref(proxy: SytetixServiceProxy, enable: Boolean) {
            val pref = Pref()
            pref.enableKeyboardDictation = enable
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

        @JvmStatic
        fun sendTextToneFile(proxy: SytetixServiceProxy, toneFile: String) {
            val pref = Pref()
            pref.ringtoneText = toneFile
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

        @JvmStatic
        fun sendPriorityTextToneFile(proxy: SytetixServiceProxy, toneFile: String) {
            val pref = Pref()
            pref.ringtonePriorityText = toneFile
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

        /**
         * Despite the Do Not Disturb wording, this sets overrideMuteSwitch; the next three helpers
         * set the matching text, priority-text and alarm fields.
         */
        @JvmStatic
        fun sendOverrideDoNotDisturbSwitch(proxy: SytetixServiceProxy, isOverrideMuteEnabled: Boolean) {
            val pref = Pref()
            pref.overrideMuteSwitch = isOverrideMuteEnabled
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

        @JvmStatic
        fun sendOverrideDoNotDisturbStandardMessages(proxy: SytetixServiceProxy, isOverrideMuteTextEnabled: Boolean) {
            val pref = Pref()
            pref.overrideMuteText = isOverrideMuteTextEnabled
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

        @JvmStatic
        fun sendOverrideDoNotDisturbPriorityMessages(proxy: SytetixServiceProxy, isOverrideMutePriorityTextEnabled: Boolean) {
            val pref = Pref()
            pref.overrideMutePriorityText = isOverrideMutePriorityTextEnabled
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

        @JvmStatic
        fun sendOverrideDoNotDisturbAlarm(proxy: SytetixServiceProxy, isOverrideMuteAlarmEnabled: Boolean) {
            val pref = Pref()
            pref.overrideMuteAlarm = isOverrideMuteAlarmEnabled
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

        /**
         * The float is copied unchanged with no range check, so any limits on the modifier are not
         * enforced here.
         */
        @JvmStatic
        fun sendOverrideDoNotDisturbVolumeModifier(proxy: SytetixServiceProxy, volumeModifier: Float) {
            val pref = Pref()
            pref.overrideMuteVolumeModifier = volumeModifier
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }


        @JvmStatic
        fun sendInCallNotificationVolume(proxy: SytetixServiceProxy, volume: Int) {
            val pref = Pref()
            pref.inCallNotificationVolume = volume
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

        @JvmStatic
        fun sendInCallNotificationVibrate(proxy: SytetixServiceProxy, vibrate: Boolean) {
            val pref = Pref()
            // Assigned through an explicit setter call rather than property syntax; the rest of
            // the path matches the other helpers.
            pref.setInCallNotificationVibrate(vibrate)
            proxy.sendPreferenceUpdate(PrefUpdate(pref))
        }

    }
}
