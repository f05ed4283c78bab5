/*
 * Decides whether each app sound or vibration should play normally, play through the alarm stream
 * over the device's Do Not Disturb, or stay silent, and then starts it through the app's audio
 * manager. Each play method asks a private helper for one of three AllowedSound outcomes. Each
 * helper first checks that zen mode is active and that the override feature is on in shared
 * preferences. It then asks the abstract policy hooks that subclasses supply. Zen mode is re-read
 * from global settings on every check, and override volumes come from the subclass keyed by
 * VolumeEvent.
 */
package com.sytetix.android.ui.notification

import android.app.Notification
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import com.sytetix.android.lib.storage.alarm.Alarm
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.util.LocalResourceUtil
import com.sytetix.android.ui.util.SytetixAudioManager
import com.sytetix.android.ui.util.SytetixVibrator
import com.sytetix.android.util.AndroidOsUtil
import com.sytetix.android.util.ZenModeObserver
import java.util.logging.Logger

/**
 * Subclasses supply the four abstract policy hooks; the constructor registers a settings observer
 * on zenHandler only when the zen setting exists on the device.
 */
abstract class AbstractDndManager(val app: AbstractSytetixApplication, zenHandler: Handler) {
    private val log = Logger.getLogger(AbstractDndManager::class.java.name)
    /**
     * Starts true and becomes false for good the first time reading zen_mode throws
     * SettingNotFoundException; nothing sets it back to true.
     */
    private var deviceHasZenSetting = true

    init {
        // Called only for its side effect: probing the setting first makes deviceHasZenSetting
        // accurate before deciding whether to register the observer.
        isPhoneInZenMode()
        if (deviceHasZenSetting) {
            val observer = ZenModeObserver(zenHandler, app)
            // Passing true also reports changes to descendant URIs under Settings.System, not just
            // the base URI.
            app.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        }
    }

    abstract fun isOverrideDoNotDisturbEnabled(): Boolean

    abstract fun isOverrideDoNotDisturbForAlarm(alarm: Alarm?): Boolean

    abstract fun isOverrideDoNotDisturbForIncomingCall(): Boolean

    abstract fun getOverrideDoNotDisturbVolume(volumeEvent: VolumeEvent): Float

    /**
     * Reads the value fresh on each call; for example 2 gives true, while 0 (zen off) or any value
     * outside 1..3 gives false.
     */
    fun isPhoneInZenMode(): Boolean {
        /* Global means all users on multi-user device.
         * 1 = ZEN_MODE_IMPORTANT_INTERRUPTIONS (priority notifications)
         * 2 = ZEN_MODE_NO_INTERRUPTIONS (no notifications)
         * 3 = ZEN_MODE_ALARMS (alarms only)
         */
        if (deviceHasZenSetting) {
            try {
                val zenMode = Settings.Global.getInt(app.contentResolver, "zen_mode")
                return if (zenMode in 1..3) {
                    true
                } else false
            } catch (snfe: Settings.SettingNotFoundException) {
                // From here on every call skips the resolver and returns false, so all decision
                // helpers below fall through to NORMAL.
                deviceHasZenSetting = false
                log.warning("SettingNotFoundException " + snfe.message)
                return false
            }

        }
        return false
    }

    fun isOverrideDoNotDisturbForChat(isUrgent: Boolean): Boolean {
        return if (isUrgent) app.sharedPrefs.isOverrideMutePriorityText else app.sharedPrefs.isOverrideMuteStandardText
    }

    enum class AllowedSound {
        SILENT, OVERRIDE, NORMAL
    }

    /**
     * If zen mode or the feature flag is off, the result is NORMAL. If the feature is on, the
     * result is SILENT unless both the global override and the alarm-specific hook allow OVERRIDE,
     * so DND mutes alarms unless explicitly overridden.
     */
    private fun getAllowedAlarmSound(alarm: Alarm): AllowedSound {
        var allowed = AllowedSound.NORMAL
        if (isZenModeWithOverrideFeature) {
            if (isOverrideDoNotDisturbEnabled()) {
                if (isOverrideDoNotDisturbForAlarm(alarm)) {
                    allowed = AllowedSound.OVERRIDE
                } else {
                    log.info("Override DND is turned off for alarm, do not play sound")
                    allowed = AllowedSound.SILENT
                }
            } else {
                allowed = AllowedSound.SILENT
            }
        }
        return allowed
    }

    /**
     * Same decision table as for alarms, with the per-chat check picking the priority or standard
     * text preference based on isUrgent.
     */
    private fun getAllowedChatSound(isUrgent: Boolean): AllowedSound {
        var allowed = AllowedSound.NORMAL
        if (isZenModeWithOverrideFeature) {
            if (isOverrideDoNotDisturbEnabled()) {
                if (isOverrideDoNotDisturbForChat(isUrgent)) {
                    allowed = AllowedSound.OVERRIDE
                } else {
                    val priorityness = if (isUrgent) "priority" else "standard"
                    log.info("reminder User preference set to NOT override $priorityness text, do not play sound")
                    allowed = AllowedSound.SILENT
                }
            } else {
                log.info("reminder Override DND is turned off, do not play sound")
                allowed = AllowedSound.SILENT
            }
        }
        return allowed
    }

    /**
     * Getter is re-evaluated on every read and is shared by the incoming and missed call sound
     * paths.
     */
    private val allowedCallSound: AllowedSound
        get() {
            var allowed = AllowedSound.NORMAL
            if (isZenModeWithOverrideFeature) {
                if (isOverrideDoNotDisturbEnabled()) {
                    if (isOverrideDoNotDisturbForIncomingCall()) {
                        allowed = AllowedSound.OVERRIDE
                    } else {
                        log.info("Phone is in mute, and admin had not overridden incoming call sounds, so not playing missed call sound.")
                        allowed = AllowedSound.SILENT
                    }
                } else {
                    log.info("Phone is in mute, and admin has not turned on override mute switchso not playing missed call sound.")
                    allowed = AllowedSound.SILENT
                }
            }
            return allowed
        }

    /**
     * Gates all three decision helpers: true only while zen mode is active and the override
     * feature preference is on.
     */
    private val isZenModeWithOverrideFeature: Boolean
        get() = isPhoneInZenMode() && app.sharedPrefs.isOverrideMuteSwitchFeatureEnabled

    /**
     * Adds the global override toggle on top; the notification-path sound methods and vibration
     * use this combined check directly.
     */
    val isZenModeWithOverrideFeatureEnabled: Boolean
        get() = isZenModeWithOverrideFeature && isOverrideDoNotDisturbEnabled()

    open fun useAlarmVolume(): Boolean = app.sharedPrefs.useAlarmVolume

    /**
     * Pauses when the server state is anything but AUTHENTICATED, or when any of the three call
     * states is true; open so subclasses can change the policy.
     */
    open fun shouldPauseReminders(): Boolean =
        if (app.serverConnectionState !== AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED) {
            log.info("Pausing reminder when not in communication with server")
            true
        } else if (app.voiceInfo.callInProgress() || app.voiceInfo.callOngoing() || app.voiceInfo.displayingIncomingCall()) {
            log.info("Pausing reminder when in a call")
            true
        } else {
            false
        }

    /**
     * OVERRIDE plays on the alarm stream at the subclass volume for TEXT_PRIORITY or
     * TEXT_STANDARD; NORMAL uses the message channel; SILENT does nothing.
     */
    fun playAllowedChatSound(isUrgent: Boolean, soundUri: Uri) {
        when (getAllowedChatSound(isUrgent)) {
            AbstractDndManager.AllowedSound.OVERRIDE -> app.sytetixAudioManager
                .startAlarmChannelInAlarmStream(
                    soundUri,
                    getOverrideDoNotDisturbVolume(AbstractDndManager.VolumeEvent.getChat(isUrgent)))
            AbstractDndManager.AllowedSound.NORMAL -> app.sytetixAudioManager
                .startMessageAudioChannel(soundUri)
            AbstractDndManager.AllowedSound.SILENT -> {
            }
        }
    }

    /**
     * Converts the resource id to a Uri and reuses the Uri overload, so both follow the same
     * decision.
     */
    fun playAllowedChatSound(isUrgent: Boolean, soundResource: Int) {
        playAllowedChatSound(isUrgent,
            LocalResourceUtil.getResourceUri(app, soundResource))
    }

    fun playAllowedAlarmSound(alarm: Alarm, soundResource: Int, forceAlarmStream: Boolean) {
        when (getAllowedAlarmSound(alarm)) {
            AbstractDndManager.AllowedSound.OVERRIDE -> app.sytetixAudioManager
                .startAlarmChannelInAlarmStream(
                    soundResource,
                    getOverrideDoNotDisturbVolume(AbstractDndManager.VolumeEvent.getAlarm(alarm)))
            // In the NORMAL case, either the preference or the caller's forceAlarmStream selects
            // the alarm stream. Otherwise the ring stream is used only when ringing is enabled or
            // Bluetooth vibrate playback is allowed. If neither holds, nothing plays even though
            // the result was NORMAL.
            AbstractDndManager.AllowedSound.NORMAL -> if (useAlarmVolume() || forceAlarmStream) {
                app.sytetixAudioManager.startAlarmAudioChannel(soundResource)
            } else if (SytetixAudioManager.isRingingEnabled() || app.canPlayThroughVibrateWithBluetooth()) {
                app.sytetixAudioManager.startRingStreamAlarmChannel(soundResource)
            }
            AbstractDndManager.AllowedSound.SILENT -> {
            }
        }
    }

    /**
     * Incoming call audio plays on the voice channel, switched to the alarm stream at the
     * CALL_INCOMING volume when overriding.
     */
    fun playAllowedIncomingCallSound(soundFileName: String) {
        when (allowedCallSound) {
            AbstractDndManager.AllowedSound.OVERRIDE -> app.sytetixAudioManager
                .startVoiceAudioChannelInAlarmStream(soundFileName,
                    getOverrideDoNotDisturbVolume(AbstractDndManager.VolumeEvent.CALL_INCOMING))
            AbstractDndManager.AllowedSound.NORMAL -> app.sytetixAudioManager
                .startVoiceAudioChannel(soundFileName)
            AbstractDndManager.AllowedSound.SILENT -> {
            }
        }// do not play a sound
    }

    fun playAllowedMissedCallSound(soundResourceId: Int) {
        when (allowedCallSound) {
            // Missed calls use the same call decision and the CALL_INCOMING volume event, but play
            // on the message channel.
            AbstractDndManager.AllowedSound.OVERRIDE -> app.sytetixAudioManager
                .startMessageAudioChannelInAlarmStream(soundResourceId,
                    getOverrideDoNotDisturbVolume(AbstractDndManager.VolumeEvent.CALL_INCOMING))
            AbstractDndManager.AllowedSound.NORMAL -> app.sytetixAudioManager
                .startMessageAudioChannel(soundResourceId)
            AbstractDndManager.AllowedSound.SILENT -> {
            }
        }
    }

    fun playAllowedDisconnectedSound(soundResourceUri: Uri) {
        // it's a failure and a disconnect, so; urgent.
        when (getAllowedChatSound(true)) {
            AbstractDndManager.AllowedSound.NORMAL -> app.sytetixAudioManager
                .playDisconnectAudioFile(soundResourceUri,
                    app.sharedPrefs.reconnectFailureToneRepeats)
            AbstractDndManager.AllowedSound.OVERRIDE -> app.sytetixAudioManager
                .startDisconnectAudioChannel(soundResourceUri,
                    app.sharedPrefs.reconnectFailureToneRepeats,
                    app.sharedPrefs.overrideMuteVolume)
            AbstractDndManager.AllowedSound.SILENT -> {
            }
        }
    }

    fun playAllowedFcmChatSound(soundResource: Int, isUrgent: Boolean,
                                notificationBuilder: Notification.Builder) {
        playAllowedFcmChatSound(
            LocalResourceUtil.getResourceUri(app, soundResource),
            isUrgent, notificationBuilder)
    }

    fun playAllowedFcmChatSound(soundUri: Uri, isUrgent: Boolean,
                                notificationBuilder: Notification.Builder) {
        // Unlike playAllowedChatSound, there is no SILENT outcome here. Without an override, O and
        // later play through the audio manager. Older versions only attach the sound to the
        // builder, so it plays only if the caller posts that notification afterwards.
        if (isZenModeWithOverrideFeatureEnabled && isOverrideDoNotDisturbForChat(isUrgent)) {
            app.sytetixAudioManager.startAlarmChannelInAlarmStream(soundUri, app.sharedPrefs.overrideMuteVolume)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.sytetixAudioManager.startMessageAudioChannel(soundUri)
        } else {
            notificationBuilder.setSound(soundUri)
        }
    }

    fun playAllowedFcmAlarmSound(soundUri: Uri, notificationBuilder: Notification.Builder) {
        // Passes null because no Alarm is available on this path, so subclass implementations of
        // the alarm hook must accept null.
        if (isZenModeWithOverrideFeatureEnabled && isOverrideDoNotDisturbForAlarm(null)) {
            log.info("Overriding DND for alarm so playing on alarm channel")
            app.sytetixAudioManager.startAlarmChannelInAlarmStream(soundUri,
                app.sharedPrefs.overrideMuteVolume)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later without an override, the alarm stream is used at NO_VOLUME_MODIFIER
            // when the preference is set. Otherwise the ring stream is used if ringing is enabled;
            // failing both, no sound plays.
            if (useAlarmVolume()) {
                app.sytetixAudioManager
                    .startAlarmChannelInAlarmStream(soundUri, SytetixAudioManager.NO_VOLUME_MODIFIER)
            } else if (SytetixAudioManager.isRingingEnabled()) {
                app.sytetixAudioManager.startRingStreamAlarmChannel(soundUri)
            }
        } else {
            notificationBuilder.setSound(soundUri)
        }
    }

    fun vibrateDeviceIfAllowed(vibratePattern: LongArray?) {
        // A null or empty pattern never vibrates.
        if (vibratePattern != null && vibratePattern.isNotEmpty()) {
            // && binds tighter than ||. The device vibrates when the override is active, or on O
            // and later when not in zen mode. Before O, it vibrates only when the override is
            // active.
            if (isZenModeWithOverrideFeatureEnabled || AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O) && !isPhoneInZenMode()) {
                SytetixVibrator.getInstance(app).start(vibratePattern, -1)
            }
        }
    }

    /**
     * Defines a volume based on the events that can trigger an override DND.
     *
     */
    enum class VolumeEvent {
        /**
         * UNKNOWN is the fallback when an alarm priority matches none of the mapped levels.
         */
        TEXT_STANDARD, TEXT_PRIORITY, ALARM_LOW, ALARM_NORMAL, ALARM_HIGH, CALL_INCOMING, UNKNOWN;


        companion object {


            /**
             * LOW, NORMAL and HIGH map to their ALARM_ counterparts; any other priority value
             * leaves UNKNOWN.
             */
            fun getAlarm(alarm: Alarm): VolumeEvent {
                var volume = UNKNOWN
                when (alarm.priority) {
                    Alarm.Priority.LOW -> volume = ALARM_LOW
                    Alarm.Priority.NORMAL -> volume = ALARM_NORMAL
                    Alarm.Priority.HIGH -> volume = ALARM_HIGH
                    else -> {
                    }
                }
                return volume
            }

            /**
             * Urgent chats map to TEXT_PRIORITY and others to TEXT_STANDARD, matching the
             * preference split in isOverrideDoNotDisturbForChat.
             */
            fun getChat(isUrgent: Boolean): VolumeEvent {
                return if (isUrgent) TEXT_PRIORITY else TEXT_STANDARD
            }
        }
    }
}
