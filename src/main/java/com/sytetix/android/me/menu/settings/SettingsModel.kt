/*
 * Reads, writes and plays the user's notification settings: do-not-disturb overrides, reminder
 * tone, interval and play count, and the standard and priority text tones. Most setters write the
 * value to local storage (preferenceStorage, sharedPrefs or SytetixAppConfiguration) and send it
 * to the server through the service proxy, each in the order its own code shows. Display choices
 * come from paired resource arrays, one of values and one of labels, matched by index.
 * onPreferencesUpdated first resets stored text tones that are not valid file names, then notifies
 * every registered SettingsEvents listener. The play overloads turn a tone, file name or Uri into
 * a playback request on the app's audio manager.
 */
package com.sytetix.android.me.menu.settings

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import com.sytetix.android.R
import com.sytetix.android.lib.storage.preference.PrefUpdateUtil
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.configuration.SytetixAppConfiguration
import com.sytetix.android.ui.util.AnalyticsUtil
import com.sytetix.android.ui.util.LocalResourceUtil
import com.sytetix.protocol.vap.ProtocolUtil
import com.sytetix.protocol.vap.datamodel.Pref
import com.sytetix.protocol.vap.message.PrefUpdate
import java.util.logging.Logger

/**
 * The object is a process-wide singleton, so its listener list lives as long as the app process
 * and keeps each added listener referenced until removeListener is called.
 */
object SettingsModel {
    val log = Logger.getLogger(SettingsModel::class.java.name)
    /**
     * Stored as the user text tone file name to mean the system tone; persistTextTone,
     * updateTextTone, updateAnyInvalidUserTones and getValidToneFilenames all use this constant
     * for that meaning.
     */
    const val USE_SYSTEM_TONE_FILENAME = ""
    /**
     * A plain mutable list with no locking: onPreferencesUpdated iterates it, so a listener that
     * adds or removes listeners from inside onSettingsUpdated would cause a
     * ConcurrentModificationException.
     */
    private val eventListeners = mutableListOf<SettingsEvents>()

    /**
     * Integer identifiers for individual settings, distinct values 0 through 5.
     */
    const val REMINDER_TONE_SETTING = 0
    const val REMINDER_INTERVAL_SETTING = 1
    const val REMINDER_MAX_PLAYS_SETTING = 2
    const val STANDARD_MESSAGE_SOUND_SETTING = 3
    const val PRIORITY_MESSAGE_SOUND_SETTING = 4
    const val OVERRIDE_DO_NOT_DISTURB_VOLUME = 5

    /**
     * Volume multipliers for the do-not-disturb override; getOverrideDoNotDisturbVolume maps a
     * stored modifier back to a label using these as thresholds.
     */
    const val OVERRIDE_VOLUME_MODIFIER_HIGH: Float = 1.0f
    const val OVERRIDE_VOLUME_MODIFIER_MED: Float = 0.5f
    const val OVERRIDE_VOLUME_MODIFIER_LOW: Float = 0.2f

    /**
     * Adds a listener only if it is not already there, so each listener is notified at most once
     * per update.
     */
    fun addListener(listener: SettingsEvents) {
        if (listener !in eventListeners) eventListeners.add(listener)
    }

    fun removeListener(listener: SettingsEvents) {
        eventListeners.remove(listener)
    }

    /**
     * Invalid tones are reverted before listeners run, so any listener that reads the text tones
     * sees the corrected values.
     */
    fun onPreferencesUpdated() {
        updateAnyInvalidUserTones()

        for (listener in eventListeners) {
            listener.onSettingsUpdated()
        }
    }

    /**
     * Reads the application's own flag, while setRemindersEnabled writes sharedPrefs.
     */
    fun areRemindersEnabled(): Boolean {
        return AbstractSytetixApplication.getInstance().isNotificationReminders
    }

    /**
     * Stores the flag in sharedPrefs first, then sends it to the server through the service proxy.
     */
    fun setRemindersEnabled(enabled: Boolean) {
        val app = AbstractSytetixApplication.getInstance()
        app.sharedPrefs.setRemindersAllowed(enabled)
        PrefUpdateUtil.sendNotificationReminderEnabled(app.serviceProxy, enabled)
    }

    /**
     * Reports whether the override feature is turned on, which is separate from the user's own
     * switch read by isOverridDoNotDisturbEnabled.
     */
    fun isOverrideDoNotDisturbFeatureOn(): Boolean {
        val app = AbstractSytetixApplication.getInstance()
        return app.sharedPrefs.isOverrideMuteSwitchFeatureEnabled()
    }

    fun isOverridDoNotDisturbEnabled(): Boolean {
        return AbstractSytetixApplication.getInstance().preferenceStorage.isOverrideMuteSwitch()
    }

    /**
     * Writes to both preferenceStorage and sharedPrefs before sending to the server; the getter
     * reads only preferenceStorage.
     */
    fun setOverrideDoNotDisturbEnabled(enabled: Boolean) {
        val app = AbstractSytetixApplication.getInstance()
        app.preferenceStorage.setOverrideMuteSwitch(enabled)
        app.sharedPrefs.setOverrideMute(enabled)
        PrefUpdateUtil.sendOverrideDoNotDisturbSwitch(app.serviceProxy, enabled)
    }

    fun isOverrideDoNotDisturbAlarm(): Boolean {
        return AbstractSytetixApplication.getInstance().preferenceStorage.isOverrideMuteAlarm()
    }

    /**
     * Same three-step write as setOverrideDoNotDisturbEnabled, here for the alarm override flag.
     */
    fun setOverrideDoNotDisturbAlarm(enabled: Boolean) {
        val app = AbstractSytetixApplication.getInstance()
        app.preferenceStorage.setOverrideMuteAlarm(enabled)
        app.sharedPrefs.setOverrideMuteAlarm(enabled)
        PrefUpdateUtil.sendOverrideDoNotDisturbAlarm(app.serviceProxy, enabled)
    }

    fun isOverrideDoNotDisturbStandardMessages(): Boolean {
        return AbstractSytetixApplication.getInstance().preferenceStorage.isOverrideMuteText()
    }

    fun setOverrideDoNotDisturbStandardMessages(enabled: Boolean) {
        val app = AbstractSytetixApplication.getInstance()
        app.preferenceStorage.setOverrideMuteText(enabled)
        app.sharedPrefs.setOverrideMuteStandardText(enabled)
        PrefUpdateUtil.sendOverrideDoNotDisturbStandardMessages(app.serviceProxy, enabled)
    }

    fun isOverrideDoNotDisturbPriorityMessages(): Boolean {
        return AbstractSytetixApplication.getInstance().preferenceStorage.isOverrideMutePriorityText()
    }

    fun setOverrideDoNotDisturbPriorityMessages(enabled: Boolean) {
        val app = AbstractSytetixApplication.getInstance()
        app.preferenceStorage.setOverrideMutePriorityText(enabled)
        app.sharedPrefs.setOverrideMutePriorityText(enabled)
        PrefUpdateUtil.sendOverrideDoNotDisturbPriorityMessages(app.serviceProxy, enabled)
    }

    /**
     * Labels the stored modifier by range: above 0.5 is high, 0.2 or below is low, and anything
     * between is medium. For example 0.8 gives high, 0.5 gives medium and 0.35 gives medium.
     */
    fun getOverrideDoNotDisturbVolume(): VolumeOption {
        val app = AbstractSytetixApplication.getInstance()
        val modifier = app.preferenceStorage.getOverrideMuteVolumeModifier()
        val name = when {
            modifier > OVERRIDE_VOLUME_MODIFIER_MED -> {
                app.applicationContext.getString(R.string.setting_do_not_disturb_volume_high)
            }
            modifier <= OVERRIDE_VOLUME_MODIFIER_LOW -> {
                app.applicationContext.getString(R.string.setting_do_not_disturb_volume_low)
            }
            else -> app.applicationContext.getString(R.string.setting_do_not_disturb_volume_med)
        }
        // The stored modifier is returned as is, so a stored 0.35 comes back with the medium label
        // but a modifier of 0.35, not 0.5.
        return VolumeOption(name, modifier)
    }

    /**
     * Only the modifier is stored and sent; the option's display name is ignored.
     */
    fun setOverrideDoNotDisturbVolume(volumeOption: VolumeOption) {
        val app = AbstractSytetixApplication.getInstance()
        app.preferenceStorage.setOverrideMuteVolumeModifier(volumeOption.modifier)
        app.sharedPrefs.setOverrideMuteVolume(volumeOption.modifier)
        PrefUpdateUtil.sendOverrideDoNotDisturbVolumeModifier(app.serviceProxy, volumeOption.modifier)
    }

    /**
     * Builds a new list on each call, ordered low, medium, high.
     */
    fun getVolumeOverrideOptions(context: Context): MutableList<VolumeOption> {
        val volumeOptions = mutableListOf<VolumeOption>()
        volumeOptions.add(VolumeOption(context.getString(R.string.setting_do_not_disturb_volume_low), OVERRIDE_VOLUME_MODIFIER_LOW))
        volumeOptions.add(VolumeOption(context.getString(R.string.setting_do_not_disturb_volume_med), OVERRIDE_VOLUME_MODIFIER_MED))
        volumeOptions.add(VolumeOption(context.getString(R.string.setting_do_not_disturb_volume_high), OVERRIDE_VOLUME_MODIFIER_HIGH))
        return volumeOptions
    }

    /**
     * True when the server version is 3.7.0 or later, meaning not smaller than "3.7.0" as
     * ProtocolUtil compares it.
     */
    fun isSelectCustomNotifications(): Boolean {
        val serverVersion = AbstractSytetixApplication.getServerVersion()
        return !ProtocolUtil.isVersionSmaller(serverVersion, "3.7.0")
    }

    /**
     * Tones come out in the order of the reminder tone arrays, because the map is a LinkedHashMap;
     * a file name that appears twice yields a single tone.
     */
    fun getReminderTones(context: Context): MutableList<Tone> {
        val tones = mutableListOf<Tone>()

        val reminderMap = getReminderToneFilesToNamesMap(context)
        reminderMap.forEach { (fileName, toneName) ->
            tones.add(Tone(toneName, fileName))
        }

        return tones
    }

    fun getReminderTone(): Tone {
        val app = AbstractSytetixApplication.getInstance()
        val fileName = app.sharedPrefs.getReminderToneFile()
        val reminderMap = getReminderToneFilesToNamesMap(app)

        // The stored file name must be a key from reminder_tone_files; otherwise the map lookup is
        // null and !! throws NullPointerException.
        return Tone(reminderMap[fileName]!!, fileName)
    }

    fun getReminderInterval(): ReminderInterval {
        val app = AbstractSytetixApplication.getInstance()
        val interval = app.sharedPrefs.getReminderToneInterval()
        val reminderMap = getReminderValuesToNamesMap(app, ReminderDataType.Interval)

        // The stored interval must be one of reminder_interval_values; otherwise !! throws
        // NullPointerException.
        return ReminderInterval(reminderMap[interval]!!, interval)
    }

    fun getReminderMaxPlays(): ReminderMaxPlays {
        val app = AbstractSytetixApplication.getInstance()
        val maxPlays = app.sharedPrefs.getReminderToneMaxPlays()
        val reminderMap = getReminderValuesToNamesMap(app, ReminderDataType.MaxPlays)

        // The stored count must be one of reminder_max_play_values, or !! throws.
        return ReminderMaxPlays(reminderMap[maxPlays]!!, maxPlays)
    }

    /**
     * One ReminderInterval per distinct value, in resource array order.
     */
    fun getReminderIntervals(context: Context): MutableList<ReminderInterval> {
        val intervals = mutableListOf<ReminderInterval>()

        val reminderMap = getReminderValuesToNamesMap(context, ReminderDataType.Interval)
        reminderMap.forEach { (value, name) ->
            intervals.add(ReminderInterval(name, value))
        }

        return intervals
    }

    fun getReminderMaxPlays(context: Context): MutableList<ReminderMaxPlays> {
        val maxPlays = mutableListOf<ReminderMaxPlays>()

        val reminderMap = getReminderValuesToNamesMap(context, ReminderDataType.MaxPlays)
        reminderMap.forEach { (value, name) ->
            maxPlays.add(ReminderMaxPlays(name, value))
        }

        return maxPlays
    }

    /**
     * Does nothing when the interval is unchanged. Otherwise it sets only the interval field on a
     * new Pref, stores the value in sharedPrefs, then sends the update.
     */
    fun updateReminderInterval(reminderInterval: ReminderInterval) {
        val currentInterval = getReminderInterval().interval
        if (currentInterval != reminderInterval.interval) {
            // backend communication
            val pref = Pref()
            pref.notificationReminderInterval = reminderInterval.interval
            AbstractSytetixApplication.getInstance().sharedPrefs.setReminderToneInterval(reminderInterval.interval)
            AbstractSytetixApplication.getProxy().sendPreferenceUpdate(PrefUpdate(pref))
            log.info("Reminder Interval set to " + reminderInterval.interval)
        }
    }

    /**
     * Same pattern as updateReminderInterval, for the maximum play count.
     */
    fun updateReminderMaxPlays(reminderMaxPlays: ReminderMaxPlays) {
        val currentMaxPlays = getReminderMaxPlays().maxPlays
        if (currentMaxPlays != reminderMaxPlays.maxPlays) {
            // backend communication
            val pref = Pref()
            pref.notificationReminderMaxPlays = reminderMaxPlays.maxPlays
            AbstractSytetixApplication.getInstance().sharedPrefs.setReminderToneMaxPlays(reminderMaxPlays.maxPlays)
            AbstractSytetixApplication.getProxy().sendPreferenceUpdate(PrefUpdate(pref))
            log.info("Reminder MaxPlays set to " + reminderMaxPlays.maxPlays)
        }
    }

    /**
     * Compares by file location only. Unlike the interval and play-count updates, the server is
     * told before sharedPrefs is written.
     */
    fun updateReminderTone(tone: Tone) {
        val currentTone = getReminderTone()
        if (currentTone.location != tone.location) {
            val app = AbstractSytetixApplication.getInstance()
            PrefUpdateUtil.sendReminderToneFile(app.serviceProxy, tone.location)
            app.sharedPrefs.setReminderToneFile(tone.location)
        }
    }

    /**
     * Needs both a server that supports custom notifications and the stored custom text tone flag.
     */
    fun isCustomTextToneEnabled(): Boolean {
        return isSelectCustomNotifications() &&
               AbstractSytetixApplication.getInstance().sharedPrefs.getCustomTextTone()
    }

    /**
     *  When adding new tone files to the Sytetix client codebase, a corresponding
     * string must be added to user_ringtone_files
     */
    fun getUserSelectableTextTones(isPriority: Boolean): MutableList<Tone> {
        // The list order is system tone, then device default, then the bundled tones in array
        // order. The loop runs over the names array, so user_ringtone_files must have at least as
        // many entries.
        val tones = mutableListOf<Tone>()
        val app = AbstractSytetixApplication.getInstance()

        // add System Default first
        tones.add(getSystemTextTone(isPriority))
        // add Device Default
        tones.add(getDeviceDefaultTone())
        // add any / all other user notification tones
        val files = app.resources.getStringArray(R.array.user_ringtone_files)
        val names = app.resources.getStringArray(R.array.user_ringtone_names)
        for (i in names.indices) {
            tones.add(Tone(names[i], files[i]))
        }

        return tones
    }

    /** Create a Tone for the system tone */
    private fun getSystemTextTone(isPriority: Boolean): Tone {
        // Priority and standard messages each have their own configured system tone file.
        val file = if (isPriority) SytetixAppConfiguration.getSystemPriorityTextNotificationTone()
                   else SytetixAppConfiguration.getSystemTextNotificationTone()

        // The sound Uri is resolved here from the raw resource, so play(Tone) uses it directly
        // instead of looking up the file name.
        val sound = LocalResourceUtil.getRawResourceUriFromFileName(AbstractSytetixApplication.getInstance(), file)
        val name = AbstractSytetixApplication.getInstance().getString(R.string.setting_default_tone_title)

        // isSystem true is what makes isDifferentTone treat any two system tones as the same tone.
        return Tone(name, file, sound, true)  // true -> isSystem
    }

    /** Create a Tone for the current device default notification tone */
    private fun getDeviceDefaultTone(): Tone {
        val app = AbstractSytetixApplication.getInstance()
        // Resolved from RingtoneManager on each call, so it follows the device's current default
        // notification sound. The file value is the resource marker that identifies this choice in
        // stored settings.
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val title = app.getString(R.string.setting_device_default_tone_title)
        val file = app.getString(R.string.setting_device_default_tone_value)

        return Tone(title, file, sound, false)
    }

    /** Get back a Tone representing the user's text tone, falling back on the system tone */
    fun getTextTone(isPriority: Boolean): Tone {
        // Resolution order: an unset or empty value gives the system tone, then the device default
        // or a bundled tone by file name, and the system tone again when nothing matches.
        val fileName: String?
        if (isPriority) {
            fileName = SytetixAppConfiguration.getUserPriorityTextNotificationTone()
        } else {
            fileName = SytetixAppConfiguration.getUserTextNotificationTone()
        }

        // An empty setting means the system tone
        if (fileName.isNullOrEmpty()) {
            return getSystemTextTone(isPriority)
        }

        // Device Default or a bundled tone
        val toneForFileName = getToneFromFileName(fileName)
        if (toneForFileName != null) return toneForFileName

        // No match, fall back on System
        return getSystemTextTone(isPriority)
    }

    /**
     * Depending on type of user selection the tone file is empty for the system tone, the explicit tone
     * file name, or the device default tone file name.
     *
     * All other cases are unexpected or improbable, if a new tone is added to the application
     * it needs to be added to the tone filenames array (user_ringtone_files).
     */
    fun updateTextTone(newTone: Tone, isPriority: Boolean) {
        // The current tone is the resolved one, so a stored name that no longer matches already
        // counts as the system tone here.
        val currentTone = getTextTone(isPriority)

        if (currentTone.isDifferentTone(newTone)) {
            // A system tone is always stored as USE_SYSTEM_TONE_FILENAME, whatever its location,
            // so later reads fall back to the current configured system file.
            persistTextTone(if (newTone.isSystem) USE_SYSTEM_TONE_FILENAME else newTone.location, isPriority)
            // The analytics label is the tone's location, which for a system tone is the
            // configured system file name, not the stored constant.
            AnalyticsUtil.trackEvent(
                "Notification Tone",
                if (isPriority) "priorityTone" else "standardTone",
                newTone.location
            )
        }
    }

    /** Store and send the tone setting; an empty file name selects the System tone. */
    private fun persistTextTone(toneFilename: String, isPriority: Boolean) {
        // Each branch writes the configuration value first, then sends it to the server.
        if (isPriority) {
            SytetixAppConfiguration.setUserPriorityTextNotificationTone(toneFilename)
            PrefUpdateUtil.sendPriorityTextToneFile(AbstractSytetixApplication.getInstance().serviceProxy, toneFilename)
        } else {
            SytetixAppConfiguration.setUserTextNotificationTone(toneFilename)
            PrefUpdateUtil.sendTextToneFile(AbstractSytetixApplication.getInstance().serviceProxy, toneFilename)
        }
    }

    fun updateAnyInvalidUserTones() {
        // Built once and used for both checks below.
        val validTones = getValidToneFilenames()

        val userPriorityTextNotificationTone = SytetixAppConfiguration.getUserPriorityTextNotificationTone()
        // A null value means nothing is stored, and it is left alone; any stored name outside the
        // valid set is replaced with the system tone and sent to the server.
        if (userPriorityTextNotificationTone != null && !validTones.contains(userPriorityTextNotificationTone)) {
            persistTextTone(USE_SYSTEM_TONE_FILENAME, true)
            log.info("User priority text tone file name: $userPriorityTextNotificationTone " +
                    "was not found, reverting to system tone")
        }

        val userTextNotificationTone = SytetixAppConfiguration.getUserTextNotificationTone()
        if (userTextNotificationTone != null && !validTones.contains(userTextNotificationTone)) {
            persistTextTone(USE_SYSTEM_TONE_FILENAME, false)
            log.info("User text tone file name: $userTextNotificationTone was not found, reverting to system tone")
        }
    }

    /** Get a LinkedSet of all the valid tone filenames / locations... assumes USE_SYSTEM_TONE_FILENAME is always valid. */
    fun getValidToneFilenames(): MutableSet<String> {
        // Insertion order is the system constant, then the bundled files, then the device default
        // marker; duplicates collapse because this is a set.
        val fileNames = mutableSetOf<String>()
        val app = AbstractSytetixApplication.getInstance()

        // find all the user notification tones and add the system tones
        val files = app.resources.getStringArray(R.array.user_ringtone_files)
        fileNames.add(USE_SYSTEM_TONE_FILENAME)
        fileNames.addAll(files)
        fileNames.add(AbstractSytetixApplication.getInstance().getString(R.string.setting_device_default_tone_value))

        return fileNames
    }

    @JvmOverloads
    fun play(file: String?, volumeModifier: Float? = null) {
        // A shadowing var, so the parameter can be normalised below.
        var file = file
        // Null, empty and "phonesilent" are all normalised to an empty name, which leaves sound
        // null so nothing is played.
        if (file.isNullOrEmpty() || file == "phonesilent") {
            file = ""
        }

        var sound: Uri? = null
        if (file.isNotEmpty()) {
            val app = AbstractSytetixApplication.getInstance()
            // Looks up a raw resource by name in this package; getIdentifier returns 0 when there
            // is none, and then nothing plays.
            val resId = app.resources.getIdentifier(file, "raw", app.packageName)
            if (resId != 0) {
                sound = LocalResourceUtil.getResourceUri(app, resId)
            }
        }
        // When no modifier is given, full volume of 1.0 is passed on.
        play(sound, volumeModifier ?: 1.0f)
    }

    /**
     * A tone with a resolved Uri, such as the system or device default tone, plays that Uri;
     * bundled tones are looked up by file name.
     */
    fun play(tone: Tone, volumeModifier: Float? = null) {
        if (tone.sound != null) play(tone.sound, volumeModifier)
        else play(tone.location, volumeModifier)
    }

    /**
     * A null Uri is ignored.
     */
    fun play(uri: Uri?, volumeModifier: Float?) {
        if (uri != null) {
            val app = AbstractSytetixApplication.getInstance()

            // In zen mode with the override feature on, the alarm channel is stopped and the sound
            // goes to the info channel.
            if (app.dndManager.isZenModeWithOverrideFeatureEnabled) {
                // stop the alarm channel and play on the info channel
                app.sytetixAudioManager.stopAlarmAudioChannel()
                app.sytetixAudioManager.startInfoAudioChannel(uri, volumeModifier)
            } else {
                /* play default message sound */
                app.sytetixAudioManager.stopMessageAudioChannel()
                // The message channel is stopped before it is started again, so a new sound
                // replaces one that is still playing.
                app.sytetixAudioManager.startMessageAudioChannel(2, uri, volumeModifier)
            }
        }
    }

    /**
     * Both ids are always set by the exhaustive when before the arrays are read.
     */
    private fun getReminderValuesToNamesMap(context: Context, type: ReminderDataType): LinkedHashMap<Int, String> {
        val valueToNameMap = LinkedHashMap<Int, String>()

        var namesId = 0
        var valuesId = 0
        when (type) {
            ReminderDataType.Interval -> {
                namesId = R.array.reminder_interval_names
                valuesId = R.array.reminder_interval_values
            }
            ReminderDataType.MaxPlays -> {
                namesId = R.array.reminder_max_play_names
                valuesId = R.array.reminder_max_play_values
            }
        }

        val valueArray = context.resources.getIntArray(valuesId)
        val nameArray = context.resources.getStringArray(namesId).toList()

        // The values array drives the loop, so the names array must be at least as long. A
        // repeated value keeps its first position in the LinkedHashMap but takes the later name.
        valueArray.forEachIndexed { index, value ->
            valueToNameMap[value] = nameArray[index]
        }

        return valueToNameMap
    }

    /**
     * A map with the tone file as the key and the display name as the value
     */
    private fun getReminderToneFilesToNamesMap(context: Context): LinkedHashMap<String, String> {
        val displayNames = context.resources.getStringArray(R.array.reminder_tone_names).toList()
        // Keys come from reminder_tone_files and values from reminder_tone_names, so the map is
        // file to display name. Both arrays must be the same
        // length and in matching order; a shorter files array throws IndexOutOfBoundsException.
        val fileNames = context.resources.getStringArray(R.array.reminder_tone_files).toList()

        // A LinkedHashMap keeps the resource array order for getReminderTones.
        val fileNameToDisplayNameMap = LinkedHashMap<String, String>()

        displayNames.forEachIndexed { index, displayName ->
            fileNameToDisplayNameMap[fileNames[index]] = displayName
        }

        return fileNameToDisplayNameMap
    }

    /**
     * Create a Tone from a fileName
     */
    private fun getToneFromFileName(fileName: String): Tone? {
        // The device default marker is checked first, then the bundled files by linear search;
        // null means no match.
        val app = AbstractSytetixApplication.getInstance()

        if (fileName == app.getString(R.string.setting_device_default_tone_value)) {
            return getDeviceDefaultTone()
        }

        val files = app.resources.getStringArray(R.array.user_ringtone_files)
        val names = app.resources.getStringArray(R.array.user_ringtone_names)
        for (i in files.indices) {
            if (files[i] == fileName) return Tone(names[i], fileName)
        }

        return null
    }

    /**
     * name is the display label, location the stored file name or marker, and sound an already
     * resolved Uri when there is one.
     */
    data class Tone(
        val name: String,
        val location: String,
        val sound: Uri? = null,
        var isSystem: Boolean = false,
    ) {
        /** Compare two tones to see if they are different */
        fun isDifferentTone(other: Tone): Boolean {
            // A system tone and a non-system tone always differ; two system tones never differ,
            // even with different locations; otherwise tones differ when their locations differ.
            if (isSystem != other.isSystem) return true
            if (isSystem && other.isSystem) return false

            return location != other.location
        }
    }

    /**
     * name is the display label and modifier the volume multiplier that is stored and sent.
     */
    data class VolumeOption(val name: String, val modifier: Float)

    data class ReminderInterval(val name: String, val interval: Int)

    data class ReminderMaxPlays(val name: String, val maxPlays: Int)
}
