package com.sytetix.android.ui.alarms

import android.app.Activity
import android.app.AlarmManager
import android.app.DialogFragment
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.provider.Settings
import android.support.annotation.DrawableRes
import android.support.annotation.LayoutRes
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.text.TextPaint
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews

import com.sytetix.android.R
import com.sytetix.android.lib.service.SytetixSharedPreferences
import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType
import com.sytetix.android.lib.storage.alarm.Alarm
import com.sytetix.android.lib.storage.alarm.AlarmStorage
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.configuration.SytetixAppConfiguration
import com.sytetix.android.ui.interapp.actions.ActionInfo
import com.sytetix.android.ui.interapp.actions.LogoutActionInfo
import com.sytetix.android.ui.navigation.AbstractNavigationActivity
import com.sytetix.android.ui.notification.SytetixNotification
import com.sytetix.android.ui.notification.reminder.ReminderManager
import com.sytetix.android.ui.util.AlertParseUtil
import com.sytetix.android.ui.util.AndroidAlarmUtil
import com.sytetix.android.ui.util.ApplicationUtil
import com.sytetix.android.ui.util.LocalResourceUtil
import com.sytetix.android.ui.util.UiUtil
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment
import com.sytetix.android.ui.widgets.TwoButtonNativeDialogFragment
import com.sytetix.android.util.AndroidOsUtil
import com.sytetix.protocol.util.DateUtil
import com.sytetix.protocol.util.ExceptionUtil
import com.sytetix.protocol.util.StringUtil
import com.sytetix.protocol.vap.datamodel.WctpChoiceType
import com.sytetix.protocol.vap.message.Ack

import java.io.Serializable
import java.util.ArrayList
import java.util.logging.Logger

/**
 * Subclasses must implement refreshData, onInitialAlarmsReady, onUserAlarmChoice and
 * isAlarmBeingHandled. All state lives in instance fields that are changed from broadcast
 * receivers, main-looper handler callbacks and direct calls, so one instance should serve the
 * whole app for the message-key bookkeeping to hold.
 */
abstract class ActiveEventsNotificationManager {

    private val log = Logger.getLogger(ActiveEventsNotificationManager::class.java.name)

    /**
     * Set to true by onAlarmHistoryReceived and set back to false by reset or by
     * updateUnreadAlarms(resetHistory = true). While it is false, the next history message runs
     * refreshData, recounts priorities and calls onInitialAlarmsReady.
     */
    var initialSetupComplete = false

    /**
     * Written only by the screen-off receiver, which exists only when there is no lockscreen
     * activity class. While it is still 0, the delta in onScreenOn is the whole time since boot,
     * so the minimum-delay wait is skipped.
     */
    private var screenOffElapsedRealTime: Long = 0

    /**
     * Becomes true once the user taps either button of the notifications-disabled dialog. After
     * that, checkOSNotificationSettings stops showing the dialog until reset clears the flag.
     */
    private var userInteractedWithOSNotificationSettings = false

    /**
     * This is a check-and-mark step. The first call for a key records it and returns true, and
     * every later call returns false until the key is removed by an ALARM_STATUS ack or by
     * clearAlarms. Calling it only to test a key therefore suppresses that key's notification.
     */
    open fun shouldNotifyUserOfUnreadAlarm(msgKey: String): Boolean {
        if (userNotifiedUnreadMsgKeysSet.contains(msgKey)) {
            log.info("Already showed notification for alarm with msgKey: $msgKey, skipping")
            return false
        }
        // The key is recorded before anything is posted, so it counts as notified even if posting
        // is later held back or fails.
        userNotifiedUnreadMsgKeysSet.add(msgKey)
        return true
    }

    /**
     * Cancels the scheduled repost broadcast (used only below M), forgets every notified key so
     * those alarms can notify again, and drops the displayed alarm and its push data. This does
     * not cancel the notification that is already in the OS drawer; dismiss does that.
     */
    protected open fun clearAlarms(context: Context) {
        if (shouldRepost()) {
            cancelRepost(context)
        }
        userNotifiedUnreadMsgKeysSet.clear()
        clearDisplayedAlarm()
    }

    /**
     * Also re-arms the initial-setup path in onAlarmHistoryReceived and lets the
     * notifications-disabled dialog appear again.
     */
    fun reset(context: Context) {
        clearAlarms(context)
        initialSetupComplete = false
        userInteractedWithOSNotificationSettings = false
    }

    /**
     * MsgKeys of alarms the user has already been notified of or has interacted with
     */
    protected var userNotifiedUnreadMsgKeysSet: MutableSet<String> = mutableSetOf()
    /**
     * Alarm currently shown in the alarm notification
     */
    protected var displayedAlarm: Alarm? = null
    /**
     * MsgKey of the last alarm that triggered a notification sound or vibrate
     * used for avoiding duplicate sound/vibrations when successive messages for the same
     * alarm are sent from the server (ex message update)
     */
    private var lastPlayedSoundOrVibratedMsgKey = ""
    /**
     * Request code counter for the pending intents of the notification actions
     */
    private var alarmRequestCode = Int.MIN_VALUE
    /**
     * FCM notification data for current active alarm
     */
    private var currentActivePushData: Map<String, String>? = null
    /**
     * Used to stash a delayed notification waiting for screen on
     */
    private var delayedNotification: PendingNotification? = null

    /**
     * Set to true by the screen-on receiver and back to false by the screen-off receiver and by
     * every repostNotification call. Without a lockscreen class, onUserPresent reposts only while
     * this is true, so a screen-on repost followed by user-present does not post twice.
     */
    private var didReceiveScreenOnBroadcast = false

    /**
     * Whether the notification being posted is a repost reminder
     */
    private var isRepostReminder: Boolean = false

    /**
     * Flag used to specify that we already intend to repost, avoids us
     * from double reposting on both onUserPresent and onScreenOn
     */
    private var ignoreNextUserPresent: Boolean = false

    /**
     * Id of the alarm to repost once the Sytetix lockscreen is unlocked
     */
    private var sytetixLockscreenRepostAlarmId: String? = null

    /**
     * Does nothing below O. The channel uses high importance so alarms can show as heads-up. Once
     * the OS has created the channel, later calls cannot change its vibration or sound, so a
     * change to shouldNotificationChannelVibrate reaches only installs that do not have the
     * channel yet.
     */
    fun createNotificationChannel(context: Context) {
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O)) {
            val name = context.getString(R.string.alarm_notification_channel_name)
            val description = context.getString(R.string.alarm_notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(ALARM_CHANNEL_ID, name, importance)
            channel.description = description
            channel.enableLights(true)
            // sounds are played by the app, not by the channel
            channel.setSound(null, null)
            // postAlarmNotification checks this same hook to decide how to pick its vibrate
            // pattern on O and later, so the two must agree.
            if (shouldNotificationChannelVibrate()) {
                channel.enableVibration(true)
            }
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Subclass hook: returning false creates the channel without vibration and makes
     * postAlarmNotification use the pre-O vibration rule.
     */
    protected open fun shouldNotificationChannelVibrate(): Boolean = true

    /**
     * Only the first history message after setup or reset does the full refresh.
     * initialSetupComplete is assigned true on every call, so later histories are ignored until
     * something clears the flag.
     */
    fun onAlarmHistoryReceived(context: Context) {
        if (!initialSetupComplete) {
            refreshData(context)
            updateActiveEventCount(context)
            onInitialAlarmsReady(context)
        }
        initialSetupComplete = true
    }

    abstract fun refreshData(context: Context)

    abstract fun onInitialAlarmsReady(context: Context)

    /**
     * Send the updated unread alarm info to the OS
     */
    fun updateUnreadAlarms(context: Context, resetHistory: Boolean = false) {
        // Clearing the flag makes the next alarm history message run refreshData and the count
        // update again. This call itself does neither of those.
        if (resetHistory) {
            initialSetupComplete = false
        }
        // Runs on every call, whether or not anything is later shown.
        onInitialAlarmsReady(context)
        // Null when the storage singleton is missing, and that case is logged in the else branch
        // below.
        val allAlarms = AlarmStorage.getInstance()?.activeAlarms
        // only display on the OS if there is something to display and the user can be notified

        if (AbstractSytetixApplication.getInstance().canNotifyUserOfAlarm() && allAlarms != null && allAlarms.isNotEmpty()) {
            log.info("Displaying banner for ${allAlarms.size} unread alarms")
            // get the first unread one, if there are none then no more to do
            val firstUnreadAlarm = allAlarms.find { alarm -> !alarm.isRead } ?: return
            // Only the first unread alarm in storage order is offered. For example, with [read A,
            // unread B, unread C] only B is passed, and it is still skipped if B's message key was
            // already notified. pushData is null here, so the non-push sound path is used.
            notifyUserOfUnreadAlarm(context, firstUnreadAlarm, null)
        } else if (AlarmStorage.getInstance() == null) {
            // Reached when the app may not notify, when the list is empty, or when storage is
            // null; only the null-storage case is logged.
            log.severe("Could not update unread alarms because alarm storage is null")
        }
    }

    /**
     * Counts are recomputed only for a message key not seen yet, so a repeated message for an
     * alarm that was already notified leaves the stored counts as they were. The banner text later
     * reads those stored counts.
     */
    fun onIncomingAlarm(context: Context, alarm: Alarm) {
        // update the stored active alarm counts for a new alarm
        if (!userNotifiedUnreadMsgKeysSet.contains(alarm.request.msgKey)) {
            updateActiveEventCount(context)
        }
        if (AbstractSytetixApplication.getInstance().canNotifyUserOfAlarm()) {
            notifyUserOfUnreadAlarm(context, alarm, null)
        }
    }

    /**
     * ALARM_HISTORY starts the one-time setup. ALARM_STATUS forgets the acked key, so a later
     * message with that key can notify again. Other message types are ignored here, and subclasses
     * may override to handle more.
     */
    open fun processIncomingMessage(context: Context, message: Message) {
        when (message.what) {
            // alarm history received
            SytetixIpcAlarmMessageType.ALARM_HISTORY -> onAlarmHistoryReceived(context)
            // ack of an alarm
            SytetixIpcAlarmMessageType.ALARM_STATUS -> {
                // ALARM_STATUS messages must carry an Ack in obj; any other type makes this cast
                // throw.
                val ack = message.obj as Ack
                userNotifiedUnreadMsgKeysSet.remove(ack.msgKey)
            }
        }
    }

    /**
     * Notify the user of an unread alarm and make it the displayed alarm
     * @param alarm alarm object associated with the alert that we want to show
     * @param pushData FCM push data of the alarm, if any
     */
    fun notifyUserOfUnreadAlarm(context: Context, alarm: Alarm, pushData: Map<String, String>?) {
        // bail out if user should not be notified of this alarm

        val msgKey = alarm.request.msgKey
        // This gate also records the key, so later calls for the same alarm return here.
        if (!shouldNotifyUserOfUnreadAlarm(msgKey)) {
            return
        }
        log.info("Displaying alarm ${alarm.id}")

        // Cleared so that postNotification builds the normal layout (reminder index -1) for this
        // new alarm.
        isRepostReminder = false
        // set the current active alarm
        displayedAlarm = alarm
        // set the FCM push data for the current active alert
        currentActivePushData = pushData
        // On M and later, the previous alarm notification is cancelled first, so the new alarm is
        // posted fresh rather than as an update to the existing entry with the same ID.
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            NotificationManagerCompat.from(context).cancel(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID)
        }
        // update the alarm notification
        postNotification(context, pushData, alarm)

        // The reminder handler captures this alarm. Each reminder rebuilds the notification with
        // its reminderIndex, which is 0 or more and so selects the reminder views, and always
        // passes shouldVibrate = false.
        val application = AbstractSytetixApplication.getInstance()

        if (application.canPlayReminder(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID)) {
            ReminderManager.reminderEvent(
                    context,
                    object : ReminderManager.RemindHandler {
                        override fun remindUser(
                                reminderIndex: Int,
                                soundId: Int?
                        ) {
                            // Posts directly to the OS, bypassing postNotification, so a reminder
                            // does not touch lastPlayedSoundOrVibratedMsgKey or
                            // delayedNotification.
                            SytetixNotification.postNotificationToOS(
                                    application,
                                    SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID,
                                    buildAlarmNotification(context, alarm, false, reminderIndex))
                            // A sound is played only when the reminder supplies a sound ID, and it
                            // is never played as during a call.
                            soundId?.let {
                                application.dndManager.playAllowedAlarmSound(
                                        alarm, it, false)
                            }
                        }
                    },
                    SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID
            )
        }
        // Below M, when the app allows banner reposts, a broadcast is scheduled 2000 ms from now.
        // displayedAlarm was assigned earlier in this call, which makes the !! hold here.
        if (shouldRepost()) {
            scheduleRepost(context, displayedAlarm!!)
        }
    }

    /**
     * Returns null when the intent has no serialized alarm extra. Otherwise it rebuilds the alarm
     * from the bytes that getActionIntent or scheduleRepost stored.
     */
    fun getAlarmData(intent: Intent): Alarm? {
        return intent.getByteArrayExtra(ALARM_BYTE_ARRAY_KEY)?.let { byteArray ->
            AlertParseUtil.convertBytesToAlarm(byteArray)
        }
    }

    /**
     * Reads the extras that getActionIntent and configureMore put on the button intents. A tap
     * counts only while some alarm is displayed. It does not have to be the same alarm, because
     * stale notifications are filtered by displayedAlarm becoming null after any interaction.
     */
    fun onAlarmActionReceived(context: Context, intent: Intent) {
        val isMoreAction = intent.getBooleanExtra(IS_MORE_KEY, false)
        // -1 marks a missing index and is reported as invalid in the choice branch below.
        @Suppress("MoveVariableDeclarationIntoWhen") val actionIndex = intent.getIntExtra(
                ACTION_INDEX_KEY, -1)
        val hasActionUri = intent.getBooleanExtra(HAS_URI_KEY, false)
        // The key is written as "msgkey" by getActionIntent and
        // getNotificationTappedPendingIntent.
        val msgKey = intent.getStringExtra("msgkey")
        // In cases where the user taps on a choice of an old Alarm notification,
        // ignore it as the alarm has already been processed in this self managing class
        val alarm = getAlarmData(intent)

        val activeAlarm = displayedAlarm
        // onUserInteraction clears displayedAlarm when the keys match, so a second tap on the same
        // notification ends here.
        if (activeAlarm == null) {
            log.info("Ignoring alarm ${alarm?.id} action pending intent as already processed")
            return
        }

        log.info("User selected a choice for alarm: ${alarm?.id}")

        // This runs before the choice is handled. It dismisses the notification, stops audio,
        // cancels reminders and, when the keys match, clears displayedAlarm.
        onUserInteraction(context, msgKey)

        when {
            // The "more" button opens the app on this alarm unless the alarms tab is already
            // showing. msgKey!! relies on every action intent carrying "msgkey".
            isMoreAction -> {
                closeNotificationDrawer(context)
                if (isAlarmTabActive()) {
                    log.info("Already showing alarms, skipping")
                    return
                }
                val launchIntent = getAlarmLaunchIntent(context, msgKey!!)
                context.startActivity(launchIntent)
            }
            else -> {
                // Collects every reason the choice cannot be forwarded, so that a single log line
                // names all of them.
                val failureReasons = mutableListOf<String>()

                // The drawer is closed only for choices whose action URI was present when the
                // button was built.
                if (hasActionUri) {
                    closeNotificationDrawer(context)
                }

                if (alarm == null) {
                    failureReasons.add("Null alarm")
                }
                if (actionIndex < 0) {
                    failureReasons.add("Invalid action: $actionIndex")
                }
                // Only a parsed alarm together with a non-negative index reaches the subclass.
                // actionIndex is the button's position across rows, which matches its index in the
                // choices list that was laid out.
                if (alarm != null && actionIndex >= 0) {
                    onUserAlarmChoice(context, alarm, actionIndex)
                } else {
                    log.severe("Received alarm action, but encountered the following issues: $failureReasons")
                }
            }
        }
    }

    /**
     * Handles the user's selection of an alarm choice
     */
    abstract fun onUserAlarmChoice(context: Context, alarm: Alarm, actionIndex: Int)

    /**
     * Store the active alarm counts per priority
     */
    fun updateActiveEventCount(context: Context) {
        // Counts active alarms by priority and ignores any other priority value. All three counts
        // are written even when zero, so stale values are overwritten. For example, [HIGH, HIGH,
        // LOW] stores low = 1, med = 0 and high = 2, and getAllActiveAlarms later reads these
        // back.
        val allAlarms = AlarmStorage.getInstance()?.activeAlarms
        var lowCount = 0
        var medCount = 0
        var highCount = 0
        if (allAlarms != null && allAlarms.isNotEmpty()) {
            for (alarm in allAlarms) {
                when (alarm.priority) {
                    Alarm.Priority.LOW -> lowCount += 1
                    Alarm.Priority.NORMAL -> medCount += 1
                    Alarm.Priority.HIGH -> highCount += 1
                    else -> {
                    }
                }
            }
        }
        // Each call commits synchronously, so the three writes happen one after another on the
        // calling thread.
        setActiveAlertsCount(context, LOW_PRIORITY_COUNT_KEY, lowCount)
        setActiveAlertsCount(context, MED_PRIORITY_COUNT_KEY, medCount)
        setActiveAlertsCount(context, HIGH_PRIORITY_COUNT_KEY, highCount)
    }

    /**
     * When the native lockscreen will show, the next user-present broadcast is skipped once. Any
     * pending unlock repost is always dropped.
     */
    fun disableNextSytetixLockscreenRepost() {
        if (ApplicationUtil.willShowNativeLockscreen(AbstractSytetixApplication.getInstance())) {
            ignoreNextUserPresent = true
        }
        sytetixLockscreenRepostAlarmId = null
    }

    /**
     * Timed reposts through AlarmManager are used only below M and only when the app enables them.
     * On M and later, reposting relies on the screen-on, user-present and unlock callbacks
     * instead.
     */
    private fun shouldRepost() =
        AbstractSytetixApplication.getInstance().canRepostAlarmBanner() &&
                !AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)

    /**
     * Subclass hook consulted when a notification held for screen-on is finally posted, because
     * time has passed since the sound decision was made.
     */
    protected open fun checkCanStillVibrate(alarm: Alarm): Boolean {
        return true
    }

    /**
     * Post sound and update the alarm notification to the OS so it appears in the notification drawer
     */
    private fun postNotification(context: Context, pushData: Map<String, String>?, alarm: Alarm) {
        // The non-push branch builds with the application context; the push branch uses the
        // context that was passed in.
        val appContext = context.applicationContext
        // Sound and vibration happen at most once per message key in a row. If an update arrives
        // for the alarm that sounded last, playSound is false and the notification is posted
        // silently. A different alarm in between makes the key play again.
        val playSound = lastPlayedSoundOrVibratedMsgKey != alarm.request.msgKey
        // Becomes false only when a new alarm arrives on a non-interactive screen and a lockscreen
        // activity exists.
        var postNotificationNow = true
        val notification: Notification
        val shouldDoBasicVibration: Boolean
        // The push path builds straight from the builder, so it has no content title and no LED
        // interval setup, unlike buildAlarmNotification. It always uses the non-reminder layout
        // (-1).
        if (pushData != null) {
            notification = getAlarmNotificationBuilder(context, alarm, playSound, -1).build()
            if (playSound) {
                val urgent = alarm.request.sytetixPriority == URGENT_PRIORITY
                // The sound comes from the push "sound" field. When that name resolves to resource
                // ID 0, the ID 1 is used instead.
                var soundId = LocalResourceUtil.getRawResourceIdFromFileName(context, pushData[SOUND_KEY])
                if (soundId == 0) {
                    // fallback sound id
                    soundId = 1
                }
                val appManager = AbstractSytetixApplication.getInstance()
                // During a call, the sound ID is replaced by the configured beep-twice file for
                // urgent alarms and the beep-once file otherwise. This replacement is not checked
                // for 0.
                if (appManager.hasCallInProgress()) {
                    soundId = if (urgent) {
                        LocalResourceUtil.getRawResourceIdFromFileName(context, SytetixAppConfiguration.getBeepTwice())
                    } else {
                        LocalResourceUtil.getRawResourceIdFromFileName(context, SytetixAppConfiguration.getBeepOnce())
                    }
                    log.info("FCM urgent notification: $urgent during a call")
                }
                val sound = pushData[SOUND_KEY]
                // Nothing is played when the push data has no "sound" entry or when it equals
                // "phonesilent". The key is still recorded below, so that case does not retry on a
                // later repost.
                if (sound != null && !sound.contentEquals("phonesilent")) {
                    appManager.dndManager.playAllowedAlarmSound(alarm, soundId, appManager.hasCallInProgress())
                }
                lastPlayedSoundOrVibratedMsgKey = alarm.request.msgKey
            }
            // In the push branch, vibration follows playSound alone, whatever the sound field
            // held.
            shouldDoBasicVibration = playSound
        } else {
            // The helper plays whatever sound is allowed and returns the vibration pattern; any
            // pattern other than NONE turns on the basic vibration.
            shouldDoBasicVibration = if (playSound) {
                SytetixNotification.playAllowedSoundAndGetVibration(alarm,
                        AbstractSytetixApplication.getInstance()) != SytetixNotification.VibrationPattern.NONE
            } else {
                false
            }
            // The key is recorded only when a sound was attempted, so the silent updates in
            // between do not change it.
            if (playSound) {
                // only update if we just did the sound playback
                lastPlayedSoundOrVibratedMsgKey = alarm.request.msgKey
            }
            // isRepostReminder chooses index 1, which is 0 or more and so selects the reminder
            // views, instead of -1, which selects the normal views.
            notification = buildAlarmNotification(
                    appContext,
                    alarm,
                    shouldDoBasicVibration,
                    if (isRepostReminder) {
                        // Passing 1 to make it clear that this is a repost reminder
                        1
                    } else {
                        -1
                    }
            )
        }

        // Only a new alarm (playSound) on a non-interactive screen is considered. When a Sytetix
        // lockscreen activity exists, the notification is held in delayedNotification and posted
        // by onScreenOn. The screen is turned on either way.
        if (playSound && !AndroidOsUtil.isInteractive(context)) {
            // With a lockscreen activity present, the built notification is held until onScreenOn
            // posts it shortly after the screen becomes interactive. A newer hold replaces an
            // older one.
            val application = AbstractSytetixApplication.getInstance()
            if (application.lockScreenActivity != null) {
                // delay posting the notification until the screen is on
                delayedNotification = PendingNotification(alarm, notification)
                // The notification is not posted now. postPendingAlarmNotification posts it later
                // and clears the hold.
                postNotificationNow = false
            }

            // The screen is woken for every new alarm while the screen is not interactive, whether
            // or not the post is held back.
            ApplicationUtil.turnScreenOn(context, context.javaClass.simpleName)
        }

        if (postNotificationNow) {
            // The vibrate pattern is chosen in postAlarmNotification, not here.
            postAlarmNotification(context, notification, shouldDoBasicVibration)
        }
    }

    /**
     * On O and later with channel vibration, a vibrating post gets a pattern only when
     * isPhoneInZenMode() is true, and a non-vibrating post gets an empty one. For example, with
     * shouldDoBasicVibration = true and zen off, the pattern is empty. In every other case the
     * pattern follows shouldDoBasicVibration.
     */
    private fun postAlarmNotification(context: Context, notification: Notification, shouldDoBasicVibration: Boolean) {
        // custom vibrations does not exist if we are using notification channel
        val vibratePattern = if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O) && shouldNotificationChannelVibrate()) {
            if (shouldDoBasicVibration) {
                val appManager = AbstractSytetixApplication.getInstance()
                getAlarmVibratePattern(appManager.dndManager.isPhoneInZenMode())
            } else {
                getAlarmVibratePattern(false)
            }
        } else {
            getAlarmVibratePattern(shouldDoBasicVibration)
        }

        // Every post uses the fixed alarm notification ID, so there is only ever one alarm entry
        // in the drawer.
        SytetixNotification.postNotificationToOS(
                context,
                SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID,
                notification,
                vibratePattern
        )
    }

    /**
     * The empty array is the no-vibration case.
     */
    private fun getAlarmVibratePattern(shouldVibrate: Boolean) = if (shouldVibrate) {
        SytetixNotification.NOTIFICATION_VIBRATION_PATTERN
    } else {
        longArrayOf()
    }

    /**
     * Posts the held notification at most once. The vibration flag is re-evaluated through
     * checkCanStillVibrate, and the hold is cleared even when nothing was held.
     */
    private fun postPendingAlarmNotification(context: Context) {
        delayedNotification?.run {
            val canStillVibrate = checkCanStillVibrate(alarm)
            postAlarmNotification(context, notification, canStillVibrate)
        }
        delayedNotification = null
    }

    /**
     * Reposts the current active alarm banner if the alarm is still displayed
     */
    fun onUserPresent(context: Context) {
        // A one-shot skip set by disableNextSytetixLockscreenRepost; it is consumed by the first
        // user-present broadcast after it is set.
        if (ignoreNextUserPresent) {
            ignoreNextUserPresent = false
            return
        }
        displayedAlarm?.let { activeAlarm ->
            val application = AbstractSytetixApplication.getInstance()
            // Without a Sytetix lockscreen, a repost happens here only if a screen-on broadcast has
            // arrived since the last repost. repostNotification clears that flag, so screen-on and
            // user-present do not both repost.
            if (application.lockScreenActivityClass != null) {
                // wait for the Sytetix lockscreen to unlock if it is still locked
                if (handleDelayRepostToScreenUnlock()) {
                    // The alarm ID has been recorded, so onSytetixLockscreenUnlocked performs the
                    // repost instead.
                    return
                }
                // The app's lockscreen is not blocking, so the repost happens right away.
                repostNotification(context, activeAlarm)
            } else if (didReceiveScreenOnBroadcast) {
                // the screen is already on at this point
                repostNotification(context, activeAlarm)
            }
        }
    }

    /**
     * Returns true and records the alarm ID only when a lockscreen activity class exists, an alarm
     * is displayed, the native lockscreen will not show and the screen is locked. In every other
     * case it records nothing and returns false.
     */
    private fun handleDelayRepostToScreenUnlock(): Boolean {
        val application = AbstractSytetixApplication.getInstance()
        val activeAlarm = displayedAlarm
        // Returns true and records the alarm id only when the Sytetix lockscreen, not the native
        // one, is about to be shown and the screen is locked. The caller then skips its immediate
        // repost.
        if (application.lockScreenActivityClass != null &&
                activeAlarm != null &&
                !ApplicationUtil.willShowNativeLockscreen(AbstractSytetixApplication.getInstance()) &&
                AbstractSytetixApplication.getInstance().isScreenLocked) {
            // repost once the Sytetix lockscreen is unlocked
            sytetixLockscreenRepostAlarmId = activeAlarm.id
            // Callers treat true as "the repost is deferred until unlock".
            return true
        }
        return false
    }

    /**
     * Each call registers new receivers on the given context, so it should run once. A second call
     * would handle every broadcast twice.
     */
    fun registerUserActionBroadcastReceivers(context: Context) {
        val userPresentFilter = IntentFilter(Intent.ACTION_USER_PRESENT)
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onUserPresent(context)
            }
        }, userPresentFilter)

        // The screen-on and screen-off receivers exist only without a lockscreen activity class,
        // which is the only case where didReceiveScreenOnBroadcast and screenOffElapsedRealTime
        // are updated.
        if (AbstractSytetixApplication.getInstance().lockScreenActivityClass == null) {
            // no sytetix lockscreen case
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // The flag is set before onScreenOn runs; if onScreenOn reposts,
                    // repostNotification clears it again, so the user-present broadcast that
                    // follows does not repost a second time.
                    didReceiveScreenOnBroadcast = true
                    onScreenOn(context)
                }
            }, IntentFilter(Intent.ACTION_SCREEN_ON))
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    didReceiveScreenOnBroadcast = false
                    // This timestamp is the reference for the minimum delay between screen-off and
                    // a repost in onScreenOn.
                    screenOffElapsedRealTime = SystemClock.elapsedRealtime()
                }
            }, IntentFilter(Intent.ACTION_SCREEN_OFF))
        }
    }

    /**
     * Acts only when an alarm is displayed and the screen is interactive. A held notification
     * takes priority. Otherwise nothing happens here when the native lockscreen will show, because
     * user-present covers that case. A lockscreen activity class defers the repost to unlock, and
     * the remaining case reposts, waiting on M and later if needed.
     */
    fun onScreenOn(context: Context) {
        displayedAlarm?.run {
            if (AndroidOsUtil.isInteractive(context)) {
                if (delayedNotification != null) {
                    // post the delayed notification shortly after the screen turns on
                    val handler = Handler(Looper.getMainLooper())
                    // The held notification is posted 125 ms later on the main looper. No repost
                    // is done in this branch.
                    handler.postDelayed({ postPendingAlarmNotification(context) }, 125)
                    return
                } else if (!ApplicationUtil.willShowNativeLockscreen(context)) {
                    // With a Sytetix lockscreen, the repost is deferred to
                    // onSytetixLockscreenUnlocked rather than done here.
                    if (AbstractSytetixApplication.getInstance().lockScreenActivityClass != null) {
                        // The return value is ignored here; when an ID is recorded,
                        // onSytetixLockscreenUnlocked does the repost.
                        handleDelayRepostToScreenUnlock()
                    } else {
                        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
                            val currentTime = SystemClock.elapsedRealtime()
                            // For example, screen-off at 10000 ms and screen-on at 10500 ms give a
                            // delta of 500, so the repost is scheduled 1500 ms later.
                            val screenOnOffDelta = currentTime - screenOffElapsedRealTime
                            // keep a minimum delay between screen off and the repost
                            if (screenOnOffDelta < MINIMUM_NOTIFICATION_POST_DELAY_TIME_MS) {
                                val handler = Handler(Looper.getMainLooper())
                                // The delayed call captures this alarm. repostNotification checks
                                // the ID again when it runs, so it is skipped if the displayed
                                // alarm has changed or been cleared in the meantime.
                                handler.postDelayed(
                                        { repostNotification(context, this) },
                                        MINIMUM_NOTIFICATION_POST_DELAY_TIME_MS - screenOnOffDelta
                                )
                                return
                            }
                        }
                        // Below M, or once at least 2000 ms have passed since screen-off, the
                        // repost happens right away.
                        repostNotification(context, this)
                    }
                }
            }
        }
    }

    /**
     * Reposts only when the recorded ID still matches the displayed alarm, using the application
     * as context. The recorded ID is always cleared, so each recorded ID is used at most once.
     */
    fun onSytetixLockscreenUnlocked() {
        sytetixLockscreenRepostAlarmId?.let { repostAlarmId ->
            displayedAlarm?.let { activeAlarm ->
                if (repostAlarmId == activeAlarm.id) {
                    repostNotification(AbstractSytetixApplication.getInstance(), activeAlarm)
                }
            }
        }
        sytetixLockscreenRepostAlarmId = null
    }

    /**
     * Post the notification again to the OS to show the alarm
     * banner (and play sound based on current DND state) again
     */
    fun repostNotification(context: Context, alarm: Alarm) {
        // Cleared first, even when the repost is skipped, so that onUserPresent will not repost
        // again until the next screen-on broadcast.
        didReceiveScreenOnBroadcast = false
        // A local snapshot of the field; the field itself is not changed here.
        val displayedAlarm = displayedAlarm

        if (displayedAlarm != null) {
            // Reposts for an alarm that is no longer the displayed one are dropped, which covers
            // handler callbacks and unlock reposts that fire late.
            if (displayedAlarm.id != alarm.id) {
                // Alarm to repost is not a currently active event
                log.info("Current active alarm: ${displayedAlarm.id}  differs from repost alarm: ${alarm.id}, skipping")
                return
            }
            // null push data sends this through the non-push branch. Whether a sound plays depends
            // on lastPlayedSoundOrVibratedMsgKey, as described in postNotification.
            postNotification(context, null, alarm)
            // Below M, each repost schedules the next one, which replaces the previous pending
            // broadcast.
            if (shouldRepost()) {
                scheduleRepost(context, alarm)
            }
        } else {
            log.info("Attempting to repost an inactive alarm, skipping")
        }
    }

    /**
     * Dismiss the alarm notification from the OS notification drawer
     * and stop any in progress sounds
     */
    fun dismiss(context: Context) {
        // Cancels by the fixed alarm ID and stops alarm audio. displayedAlarm is left as it is;
        // onUserInteraction clears it separately.
        NotificationManagerCompat.from(context.applicationContext).cancel(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID)
        AbstractSytetixApplication.getInstance().sytetixAudioManager.stopAlarmAudioChannel()
        if (shouldRepost()) {
            cancelRepost(context)
        }
    }

    /**
     * This pending intent matches the scheduled one because the component and request code are the
     * same; intent matching ignores extras. FLAG_CANCEL_CURRENT cancels the existing one, and the
     * new one is then removed from AlarmManager.
     */
    private fun cancelRepost(context: Context) {
        // cancel any existing alarm repeat
        val pendingAlarmAutoRepostReceiver = PendingIntent.getBroadcast(
                context,
                ALARM_REPOST_REQUEST_CODE,
                Intent(context, AlarmNotificationRepostReceiver::class.java),
                PendingIntent.FLAG_CANCEL_CURRENT
        )
        AndroidAlarmUtil.cancelAlarm(pendingAlarmAutoRepostReceiver)
    }

    /**
     * Configure an alarm repeat if applicable
     */
    private fun scheduleRepost(context: Context, alarm: Alarm) {
        // If the alarm cannot be serialized, the error is logged and the broadcast is still
        // scheduled without the alarm bytes.
        val autoRepostIntent = Intent(context, AlarmNotificationRepostReceiver::class.java)
        try {
            autoRepostIntent.putExtra(ALARM_BYTE_ARRAY_KEY, AlertParseUtil.convertAlarmToBytes(alarm))
        } catch (e: Exception) {
            log.severe(ExceptionUtil.toString(e))
        }
        // Because the request code is fixed and FLAG_CANCEL_CURRENT is used, only one repost is
        // ever pending; each new schedule replaces the older one.
        val pendingAlarmAutoRepostReceiver = PendingIntent.getBroadcast(
                context,
                ALARM_REPOST_REQUEST_CODE,
                autoRepostIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        )
        val repeatTime = getRepostTime()
        // AlarmManager.RTC uses wall-clock time and does not wake a sleeping device.
        AndroidAlarmUtil.scheduleAlarm(repeatTime, pendingAlarmAutoRepostReceiver, AlarmManager.RTC)
    }

    /**
     * Get the alarm banner text with details of the active alerts counts
     */
    private fun getAllActiveAlarms(context: Context): String {
        // Builds the count text in high, medium, low order and leaves out zero counts. For
        // example, high = 2, med = 0 and low = 1 give the prefix string followed by the high and
        // low phrases joined by ", ". If every count is 0, only the prefix is left.
        val bldr = ArrayList<String>()
        val highAlarmCount = getActiveAlertsCount(context, HIGH_PRIORITY_COUNT_KEY)
        if (highAlarmCount > 0) {
            bldr.add(context.getString(R.string.alarm_notification_high_count, highAlarmCount))
        }
        val medAlarmCount = getActiveAlertsCount(context, MED_PRIORITY_COUNT_KEY)
        if (medAlarmCount > 0) {
            bldr.add(context.getString(R.string.alarm_notification_med_count, medAlarmCount))
        }
        val lowAlarmCount = getActiveAlertsCount(context, LOW_PRIORITY_COUNT_KEY)
        if (lowAlarmCount > 0) {
            bldr.add(context.getString(R.string.alarm_notification_low_count, lowAlarmCount))
        }
        return context.getString(R.string.alarm_notification_alert_count) + StringUtil.join(", ", bldr)
    }

    /**
     * True only on O and later when Build.MANUFACTURER equals the literal here, ignoring case. It
     * selects the alternate collapsed and expanded layouts and the alternate action inset.
     */
    private fun useSamsungLayout() = Build.MANUFACTURER.equals("samsung", ignoreCase = true) && AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O)

    @LayoutRes
    private fun getCollapsedLayoutId(): Int = if (useSamsungLayout()) R.layout.alarm_event_collapsed_samsung else R.layout.alarm_event_collapsed

    @LayoutRes
    private fun getExpandedLayoutId(): Int = if (useSamsungLayout()) R.layout.alarm_event_expanded_samsung else R.layout.alarm_event_expanded

    @DrawableRes
    private fun getPriorityDrawable(alarm: Alarm): Int {
        val isUrgent = alarm.request.sytetixPriority == URGENT_PRIORITY
        val drawableId = when (alarm.priority) {
            Alarm.Priority.LOW -> R.drawable.vcom_alarms_cellicon_alert_lo_a
            Alarm.Priority.NORMAL -> R.drawable.vcom_alarms_cellicon_alert_med_a
            Alarm.Priority.HIGH -> R.drawable.vcom_alarms_cellicon_alert_hi_a
            else -> 0
        }

        return when {
            // override if urgent
            isUrgent -> R.drawable.vcom_alarms_cellicon_alert_hi_a
            else -> drawableId
        }
    }

    /**
     * Builds the collapsed and expanded custom views, adds action buttons to the expanded one, and
     * sets priority, vibration, sort time, icons, the tap intent and the delete intent. No content
     * title is set here; buildAlarmNotification adds it.
     */
    private fun getAlarmNotificationBuilder(context: Context, alarm: Alarm, shouldVibrate: Boolean, reminderIndex: Int): NotificationCompat.Builder {
        val onTapPendingIntent = getNotificationTappedPendingIntent(context, alarm)

        val notificationLayout = RemoteViews(
                context.packageName,
                getCollapsedLayoutId()
        )
        // reminderIndex of 0 or more switches both layouts to the reminder views.
        configureContentLayout(context, alarm, notificationLayout, reminderIndex)

        val notificationLayoutExpanded = RemoteViews(
                context.packageName,
                getExpandedLayoutId()
        )
        configureContentLayout(context, alarm, notificationLayoutExpanded, reminderIndex, isExpandedVersion = true)

        // When this list is empty, the expanded view gets a single view button that uses the tap
        // intent, instead of the adaptive choice rows.
        val choices = EventUtil.getChoices(context, AbstractSytetixApplication.getInstance().hasVoiceSupport(), alarm, true)
        if (choices.isNotEmpty()) {
            layoutAdaptive(context, notificationLayoutExpanded, alarm, choices)
        } else {
            layoutViewActionOnly(context, notificationLayoutExpanded, onTapPendingIntent)
        }

        val priorityIcon = getPriorityDrawable(alarm)
        // A result of 0 from getPriorityDrawable means no icon, so both layouts keep their default
        // image.
        if (priorityIcon != 0) {
            notificationLayout.setImageViewResource(R.id.image, priorityIcon)
            notificationLayoutExpanded.setImageViewResource(R.id.image, priorityIcon)
        }

        val notificationBuilder = NotificationCompat.Builder(
                context,
                ALARM_CHANNEL_ID
        )

        // the user should see a heads-up notification if >= M
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            // On M and later, maximum priority together with a full-screen intent is used so the
            // alarm appears as a heads-up.
            notificationBuilder.setPriority(Notification.PRIORITY_MAX)
            notificationBuilder.setFullScreenIntent(getFullScreenIntent(context), true)
        } else {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH)
        }

        // the vibrate pattern set by the builder only gets used in the pre 0 case
        if (shouldVibrate) {
            // On O and later, postAlarmNotification and the channel govern vibration; this builder
            // pattern matters only below O.
            notificationBuilder.setVibrate(SytetixNotification.NOTIFICATION_VIBRATION_PATTERN)
        } else {
            notificationBuilder.setVibrate(longArrayOf())
        }

        // used for sorting
        alarm.time?.run {
            // The when time is set only if the alarm has a time.
            notificationBuilder.setWhen(time)
        }

        // The same tap intent is used as the content intent and, when there are no choices, for
        // the single view button.
        notificationBuilder.setSmallIcon(R.drawable.sytetix_status_bar_icon)
                .setColor(context.resources.getColor(R.color.notification_app_color))
                .setCustomContentView(notificationLayout)
                .setCustomBigContentView(notificationLayoutExpanded)
                .setContentIntent(onTapPendingIntent)

        notificationBuilder.setSubText(context.getString(R.string.alarm_notification_content_subtext))

        // The delete intent carries the message key, so a swipe-away can be tied back to this
        // alarm.
        notificationBuilder.setDeleteIntent(SytetixNotification.getDeleteAlarmNotificationIntent(context, alarm.request.msgKey))

        return notificationBuilder
    }

    /**
     * Used for the non-push path and for reminders. It adds the content title and applies the LED
     * flash interval to the built notification.
     */
    private fun buildAlarmNotification(context: Context, alarm: Alarm, shouldVibrate: Boolean, reminderIndex: Int): Notification {
        val notificationBuilder = getAlarmNotificationBuilder(context, alarm, shouldVibrate, reminderIndex)
        notificationBuilder.setContentTitle(context.getString(R.string.alarm_notification_content_title))
        val notification = notificationBuilder.build()
        SytetixNotification.determineLedFlashInterval(
                context,
                notification,
                SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID
        )
        return notification
    }

    /**
     * reminderIndex of 0 or more shows the reminder label and the alternate type/location view and
     * hides the normal one. The expanded variant also gets the larger line limit and extra subtext
     * padding.
     */
    private fun configureContentLayout(
        context: Context,
        alarm: Alarm,
        notificationLayout: RemoteViews,
        reminderIndex: Int = -1,
        isExpandedVersion: Boolean = false
    ) {
        // Read from shared preferences, so the text is current only if updateActiveEventCount ran
        // after the last storage change.
        val additionActiveStr = getAllActiveAlarms(context)
        val type = alarm.type
        val location = alarm.location
        val body = alarm.text

        // Null type or location values are dropped before the remaining values are joined with a
        // bullet.
        val typeAndLocation = createBulletDelimited(listOfNotNull(type, location))

        val isShowingReminder = reminderIndex >= 0
        val typeAndLocationId = if (isShowingReminder) {
            R.id.type_and_location_reminder
        } else {
            R.id.type_and_location
        }

        // manually decorate with icon and text
        notificationLayout.setViewVisibility(R.id.reminder, if (isShowingReminder) View.VISIBLE else View.GONE)
        notificationLayout.setViewVisibility(R.id.type_and_location_reminder, if (isShowingReminder) View.VISIBLE else View.GONE)
        notificationLayout.setViewVisibility(R.id.type_and_location, if (isShowingReminder) View.GONE else View.VISIBLE)
        configureLayoutForManualDecorator(context, notificationLayout, alarm)

        // An empty or null body hides the content view completely instead of showing an empty
        // line.
        if (!body.isNullOrEmpty()) {
            val formattedBody = context.getString(R.string.alarm_drawer_notification_content, body)
            notificationLayout.setTextViewText(R.id.content, formattedBody)
        } else {
            notificationLayout.setViewVisibility(R.id.content, View.GONE)
        }
        notificationLayout.setTextViewText(typeAndLocationId, typeAndLocation)
        notificationLayout.setTextViewText(R.id.subtext, additionActiveStr)

        if (isExpandedVersion) {
            // The limit here is 9 lines. For alarms with choices, layoutAdaptive later sets 6 on
            // the same view, and because RemoteViews apply their actions in the order they were
            // added, 6 wins.
            notificationLayout.setInt(
                    R.id.content,
                    "setMaxLines",
                    MAX_CONTENT_LINES
            )
            notificationLayout.setViewPadding(R.id.subtext, 0, context.resources.getDimensionPixelSize(R.dimen.subtext_expanded_top_padding), 0, 0)
        }
    }

    /**
     * Fills the header line as app name, subtext and, when the alarm has a time, the formatted
     * time, joined by bullets.
     */
    private fun configureLayoutForManualDecorator(context: Context, notificationLayout: RemoteViews, alarm: Alarm) {
        val toDecorate = ArrayList<String>()
        toDecorate.add(context.getString(R.string.app_name))
        toDecorate.add(context.getString(R.string.alarm_notification_content_subtext))
        alarm.time?.run {
            toDecorate.add(DateUtil.getHoursMinutesSecondsSingleDigitHour(this, context))
        }
        notificationLayout.setTextViewText(
                R.id.decorator_text,
                createBulletDelimited(toDecorate)
        )
    }

    private fun createBulletDelimited(strings: Collection<String>): String {
        return StringUtil.join(" • ", strings)
    }

    // for event content, view action / 'more' button shown when no choices
    private fun getNotificationTappedPendingIntent(context: Context, alarm: Alarm): PendingIntent =
            getNotificationTappedPendingIntent(context, alarm, isChoice = false)

    /**
     * A content tap goes to AlarmContentReceiver with the message key. For non-choice taps the
     * request code is fixed, so each new notification cancels and replaces the tap intent of the
     * previous one. For choices the counter goes up twice and the middle value is used; for
     * example, 10 becomes 12 and 11 is returned.
     */
    private fun getNotificationTappedPendingIntent(context: Context, alarm: Alarm, isChoice: Boolean): PendingIntent {
        val intent = Intent(context, AlarmContentReceiver::class.java)
        intent.putExtra("msgkey", alarm.request.msgKey)

        val requestCode = if (isChoice) {
            alarmRequestCode++
            val choiceRequestCode = alarmRequestCode
            alarmRequestCode++
            choiceRequestCode
        } else {
            ALARM_TAPPED_REQUEST_CODE
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * A broadcast with an implicit action, using a fixed request code; FLAG_CANCEL_CURRENT
     * replaces the previous full-screen intent on every build.
     */
    private fun getFullScreenIntent(context: Context): PendingIntent {
        val intent = Intent(FULL_SCREEN_ACTION)
        return PendingIntent.getBroadcast(context, ALARM_FULL_SCREEN_DELETE_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * Adds layout to expanded view for action views
     */
    private fun configureExpandedViewForActions(context: Context, notificationLayoutExpanded: RemoteViews) {
        // add in the buttons
        notificationLayoutExpanded.setViewVisibility(R.id.actions,
                                                     View.VISIBLE)
        // The actions container is emptied first so a rebuilt layout does not collect duplicate
        // buttons.
        notificationLayoutExpanded.removeAllViews(R.id.actions)
        val inset = if (useSamsungLayout()) R.dimen.notification_content_x_inset_samsung
            else R.dimen.notification_content_x_inset
        // The left padding is the action inset plus the layout's content inset, and the right
        // padding is the standard content inset.
        notificationLayoutExpanded.setViewPadding(
                R.id.actions,
                context.resources.getDimensionPixelSize(R.dimen.actions_inset) +
                        context.resources.getDimensionPixelSize(inset),
                0,
                context.resources.getDimensionPixelSize(R.dimen.notification_content_x_inset),
                0
        )
    }

    /**
     * Sets up a single view button that opens the alarm when there are no choices
     */
    private fun layoutViewActionOnly(context: Context, notificationLayoutExpanded: RemoteViews, onTapPendingIntent: PendingIntent) {
        // Used only when there are no choices; the single upper-cased button opens the alarm the
        // same way a body tap does.
        configureExpandedViewForActions(context, notificationLayoutExpanded)

        // normal button
        val actionView = RemoteViews(
                context.packageName,
                R.layout.action_button
        )
        val text = context.getString(R.string.alarm_notification_single_view).toUpperCase()
        actionView.setTextViewText(R.id.action_button, text)
        actionView.setOnClickPendingIntent(R.id.action_button, onTapPendingIntent)
        notificationLayoutExpanded.addView(R.id.actions, actionView)
    }

    /**
     * Packs the choices greedily into at most two rows by measured text width. Each row holds
     * WctpChoiceType entries and possibly the "more" string at the end, and the entries keep their
     * order in choices. For example, with 300 px available, 10 px spacing and widths 120, 120 and
     * 100, row 1 holds the first two (250 px) and the third starts row 2.
     */
    private fun measureActions(context: Context, allButtons: List<WctpChoiceType>): List<MutableList<Any>> {
        val result = ArrayList<MutableList<Any>>()
        // Margins on both sides of the drawer.
        val margins = context.resources.getDimensionPixelSize(R.dimen.notification_drawer_x_margin) * 2
        val actionInset = context.resources.getDimensionPixelSize(R.dimen.actions_inset)


        val actionSafetyMargin = context.resources.getDimensionPixelSize(R.dimen.actions_safety_margin)
        // The width available for buttons is the screen width minus the drawer margins, the action
        // inset, a safety margin and the content inset on both sides.
        val availableWidthForChoices = UiUtil.SCREEN_WIDTH_SIZE - margins - actionInset - actionSafetyMargin - context.resources.getDimensionPixelSize(R.dimen.notification_content_x_inset) * 2

        val textPainter = TextPaint()
        // Text is measured at the button text size, upper-cased, so the widths match what is
        // rendered.
        textPainter.textSize = context.resources.getDimensionPixelSize(R.dimen.actions_text_size).toFloat()
        val moreString = context.getString(R.string.alarm_notification_more).toUpperCase()

        val actionLeftPadding = context.resources.getDimensionPixelSize(R.dimen.space_between_actions)

        // start with an empty first row
        result.add(ArrayList())
        // j indexes the choices. rowWidth is the width used so far on the current row, including
        // padding.
        var j = 0
        // width used so far on the current row
        var rowWidth = 0
        val maxPossibleChoices = allButtons.size
        val shouldAdd = maxPossibleChoices > MAX_ACTIONS
        // The loop ends after the last choice, after the 100th choice is replaced, or when the
        // second row overflows.
        while (j < maxPossibleChoices && j >= 0) {
            val rowIndex = result.lastIndex

            val obj: Any

            // normal processing, add button to action
            var textToRender = allButtons[j].displayText

            // if there are too many choices, the last supported one is replaced by a more button
            val isLastSupportedRow = shouldAdd && j == 99
            // Index 99 is the 100th choice. It is replaced by "more" only when there are more than
            // MAX_ACTIONS (100) choices, and processing stops after it.
            if (isLastSupportedRow) {
                textToRender = moreString
                obj = moreString
            } else {
                obj = allButtons[j]
            }
            textToRender = textToRender.toUpperCase()
            val justMeasuredWidth = textPainter.measureText(textToRender).toInt()

            // each item after the first on a row has padding added to its left
            var paddingWidth = 0
            // Only items after the first on a row get the spacing added in front of them.
            if (rowWidth != 0) {
                paddingWidth = actionLeftPadding
            }
            var runningWidth = justMeasuredWidth + paddingWidth
            val widthWithItem = rowWidth + runningWidth

            // The item fits, so the row width grows to include it.
            if (widthWithItem <= availableWidthForChoices) {
                // add the button to the current row
                result[rowIndex].add(obj)
                // runningWidth now holds the whole row width, which becomes rowWidth below.
                runningWidth = widthWithItem
            } else if (result[rowIndex].isEmpty()) {
                // the first button of a row is always added
                result[rowIndex].add(obj)
            } else {
                // The second row is full. removeExcessEntries trims it and appends "more", and the
                // remaining choices are left out.
                if (result.size == MAX_ACTION_ROWS) {
                    // need to remove the last item because 2 rows max
                    removeExcessEntries(result[rowIndex], moreString, textPainter, actionLeftPadding, availableWidthForChoices)

                    // we don't care about the rest
                    break
                } else {
                    // transition to second row
                    result.add(arrayListOf(obj))
                    // The new row starts with just this item's width, with no leading padding.
                    runningWidth = justMeasuredWidth
                }
            }

            // Stops after placing "more" at index 99 so that no choices follow it.
            if (isLastSupportedRow) {
                // don't process further WCTP choices
                break
            }
            j++
            rowWidth = runningWidth
        }
        return result
    }

    /**
     * Appends "more", then, while the measured row plus spacing is too wide, removes "more" and
     * the last choice and appends "more" again. For example, with A = 100 px, B = 100 px, "more" =
     * 80 px, 10 px spacing and 250 px available: 280 + 20 = 300 is too wide, so the row becomes
     * [A, more] at 190 px, which fits.
     */
    private fun removeExcessEntries(row: MutableList<Any>, moreString: String, paint: TextPaint, actionLeftPadding: Int, availableWidthForChoices: Int) {
        // add the more string on the end
        row.add(moreString)

        // reduce the previous actions until the row fits
        while (row.isNotEmpty()) {
            var totalWidth = 0
            for (id in row) {
                when (id) {
                    is WctpChoiceType -> {
                        totalWidth += paint.measureText(id.displayText.toUpperCase()).toInt()
                    }
                    is String -> {
                        totalWidth += paint.measureText(id.toUpperCase()).toInt()
                    }
                }
            }
            // A row of n items has n - 1 gaps between them.
            val padding = if (row.size - 1 > 0) (row.size - 1) * actionLeftPadding else 0
            if (totalWidth + padding > availableWidthForChoices) {
                // last will be more, 2nd last is last choice
                val lastIndex = row.lastIndex
                row.removeAt(lastIndex)
                // The row held only "more". It is now empty, so the loop condition ends the loop
                // and "more" is added again below.
                if (row.isEmpty()) {
                    // the more button is added back below
                    continue
                }
                // Removes the last real choice so there is room for "more".
                row.removeAt(row.lastIndex)
                if (row.isNotEmpty()) {
                    row.add(moreString)
                } else {
                    // the more button is added back below
                    break
                }
            } else {
                // we now fit
                break
            }
        }
        // Every trimmed row ends with at least the "more" button.
        if (row.isEmpty()) {
            row.add(moreString)
        }
    }

    /**
     * Lays out the choices in at most two rows, with a "more" button when
     * not all choices can fit (cuts off from end)
     */
    private fun layoutAdaptive(context: Context, notificationLayoutExpanded: RemoteViews, alarm: Alarm, choices: List<WctpChoiceType>) {
        // add in the buttons
        configureExpandedViewForActions(context, notificationLayoutExpanded)

        // With choice rows present, the expanded body is limited to 6 lines, replacing the earlier
        // limit of 9.
        notificationLayoutExpanded.setInt(
                R.id.content,
                "setMaxLines",
                MAX_CONTENT_LINES_WITH_ACTIONS
        )

        val rows = measureActions(context, choices)
        // The index runs across all rows, so a button's index equals the choice's position in
        // choices. The "more" button takes the next index after the last choice kept.
        var actionIndex = 0
        for (partition in rows) {
            val rowView = RemoteViews(
                    context.packageName,
                    R.layout.action_row
            )
            var setStartPadding = false

            for (button in partition) {
                val choiceButton = RemoteViews(
                        context.packageName,
                        R.layout.action_button
                )
                // Every button except the first in a row gets the spacing that measureActions
                // assumed.
                if (setStartPadding) {
                    choiceButton.setViewPadding(R.id.action_button, context.resources.getDimensionPixelSize(R.dimen.space_between_actions), 0, 0, 0)
                }
                setStartPadding = true
                when (button) {
                    is WctpChoiceType -> {
                        // Each choice intent carries its index, the message key, the user ID and
                        // the serialized alarm, so onAlarmActionReceived can forward the choice
                        // without extra lookups.
                        val actionIntent = getActionIntent(context, alarm, button, actionIndex)
                        configureNormal(actionIntent, context, choiceButton, button.displayText.toUpperCase())
                    }
                    is String -> configureMore(getActionIntent(context, alarm, null, actionIndex), context, choiceButton)
                }
                rowView.addView(R.id.action_row, choiceButton)
                actionIndex++
            }
            // Each row view is added to the actions container in order, so row 1 sits above row 2.
            notificationLayoutExpanded.addView(R.id.actions, rowView)
        }
    }

    /**
     * The whole alarm is serialized into the intent so that getAlarmData can rebuild it when the
     * button is tapped. HAS_URI_KEY is set only for choices with a non-empty action URI and reads
     * as false when absent.
     */
    private fun getActionIntent(context: Context, alarm: Alarm, choiceType: WctpChoiceType?, actionIndex: Int): Intent {
        val actionIntent = Intent(context, AlarmActionReceiver::class.java)
        actionIntent.putExtra(ACTION_INDEX_KEY, actionIndex)
        actionIntent.putExtra("msgkey", alarm.request.msgKey)
        val app = AbstractSytetixApplication.getInstance()
        actionIntent.putExtra(USER_ID_KEY, app.loggedInUserId)
        actionIntent.putExtra(ALARM_BYTE_ARRAY_KEY, AlertParseUtil.convertAlarmToBytes(alarm))
        if (choiceType != null && !StringUtil.isNullOrEmpty(choiceType.actionUri)) {
            actionIntent.putExtra(HAS_URI_KEY, true)
        }
        return actionIntent
    }

    /**
     * The counter gives every button its own request code. Since the request code is part of a
     * PendingIntent's identity, buttons do not overwrite each other's extras even with
     * FLAG_UPDATE_CURRENT.
     */
    private fun configureMore(actionIntent: Intent, context: Context, choiceButton: RemoteViews) {
        alarmRequestCode++
        actionIntent.putExtra(IS_MORE_KEY, true)
        val pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val text = context.getString(R.string.alarm_notification_more).toUpperCase()
        choiceButton.setTextViewText(R.id.action_button, text)
        choiceButton.setOnClickPendingIntent(R.id.action_button, pendingIntent)
    }

    /**
     * Same unique request code scheme as configureMore, without the "more" flag.
     */
    private fun configureNormal(actionIntent: Intent, context: Context, choiceButton: RemoteViews, displayText: String) {
        alarmRequestCode++
        val pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        choiceButton.setTextViewText(R.id.action_button, displayText)
        choiceButton.setOnClickPendingIntent(R.id.action_button, pendingIntent)
    }

    /**
     * @return time in ms at which the alarm banner is reposted
     */
    private fun getRepostTime(): Long {
        // A fixed 2000 ms ahead on the wall clock, which matches the RTC alarm type used in
        // scheduleRepost.
        val nowTime = System.currentTimeMillis()
        val repeatTime = MINIMUM_NOTIFICATION_POST_DELAY_TIME_MS
        return nowTime + repeatTime
    }

    /**
     * @return whether the alarm with the given id is currently being handled
     */
    abstract fun isAlarmBeingHandled(alarmId: String): Boolean

    /**
     * True only when the user is logged in, the app is in the foreground, and the current activity
     * is a navigation activity that is not finishing and whose current tab equals "Alarms". Every
     * other case returns false.
     */
    protected fun isAlarmTabActive(): Boolean {
        // Logged in?
        if (AbstractSytetixApplication.getInstance().isLoggedIn) {
            // in background?
            if (AbstractSytetixApplication.getInstance().isBackgrounded) {
                return false
            }
            // check which tab is currently visible
            val currentActivity = AbstractSytetixApplication.getInstance().currentActivity
            if (currentActivity is AbstractNavigationActivity) {
                val act = currentActivity
                if (!act.isFinishing) {
                    val selectedSytetixTab = act.currentTab
                    if (selectedSytetixTab != null) {
                        // Compared against the literal tab name "Alarms".
                        return selectedSytetixTab == "Alarms"
                    }
                }
            }
        }
        return false
    }

    /**
     * Subclass hook; it does nothing by default.
     */
    open fun onAlarmChoiceAcked(alarm: Alarm) {
    }

    fun onAlarmContentTapped(context: Context, intent: Intent) {
        // Taps are ignored while the screen is locked, so nothing is dismissed or launched.
        if (AbstractSytetixApplication.getInstance().isScreenLocked) {
            return
        }
        val msgKey = intent.getStringExtra("msgkey")
        // This clears the displayed alarm when the keys match and dismisses the notification
        // before the app is opened.
        onUserInteraction(context, msgKey)
        closeNotificationDrawer(context)

        if (isAlarmTabActive()) {
            log.info("Already showing alarms, skipping")
            return
        }
        val launchIntent = getAlarmLaunchIntent(context, msgKey)
        context.startActivity(launchIntent)
    }


    /**
     * Returns true only when the chosen index is in range, its action URI contains
     * "x-callback-url", and that URI parses to a forced logout action. In that case the app's
     * launch intent is started with the action as a serializable extra, and the caller should stop
     * handling the choice.
     */
    protected fun handleForcedLogoutChoice(context: Context, alarm: Alarm, actionIndex: Int): Boolean {
        val choices = EventUtil.getChoices(context, AbstractSytetixApplication.getInstance().hasVoiceSupport(), alarm)
        val numChoices = choices.size
        var forcedLogout: LogoutActionInfo? = null
        // Out-of-range indexes, including -1, skip the URI check and return false.
        if (actionIndex in 0 until numChoices) {
            val action = choices[actionIndex]
            val actionUri = action.actionUri
            if (!StringUtil.isNullOrEmpty(actionUri) &&
                    actionUri.contains("x-callback-url")) {
                val uri = Uri.parse(actionUri)
                val actionInfo = ActionInfo.createFromUri(uri)
                if (actionInfo is LogoutActionInfo && actionInfo.isForced) {
                    forcedLogout = actionInfo
                }
            }
        }

        if (forcedLogout != null) {
            log.info("Handle event forced logout choice")
            val launchIntent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // The !! requires the package to have a launch intent.
            launchIntent!!.putExtra("com.sytetix.android.ui.InterAppIntentAction", forcedLogout as Serializable)
            context.startActivity(launchIntent)
            return true
        }

        return false
    }

    /**
     * Returns true only when a response is being sent for the displayed alarm; that counts as a
     * user interaction, which clears and dismisses it. Otherwise nothing changes.
     */
    fun onSendingAlarmResponse(context: Context, alarm: Alarm): Boolean {
        val activeAlarm = displayedAlarm ?: return false
        // only dismiss when the response is for the displayed alarm
        val activeAlarmMsgKey = activeAlarm.request.msgKey
        val alarmMsgKey = alarm.request.msgKey
        if (alarmMsgKey == activeAlarmMsgKey) {
            onUserInteraction(context, alarm.request.msgKey)
            return true
        }
        return false
    }

    protected fun closeNotificationDrawer(context: Context) {
        // This broadcast collapses the notification shade so the launched screen is visible.
        context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    /**
     * A non-null key is marked as notified until an ack removes it, and reminders are cancelled
     * and then re-enabled if the current activity allows them. The displayed alarm is cleared only
     * if the keys match. The notification is dismissed in every case, including when msgKey is
     * null.
     */
    fun onUserInteraction(context: Context, msgKey: String?) {
        if (msgKey != null) {
            userNotifiedUnreadMsgKeysSet.add(msgKey)
            val appManager = AbstractSytetixApplication.getInstance()
            if (appManager.canPlayReminder(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID)) {
                // turn any and all reminders off on interaction
                ReminderManager.cancelAlarmReminders()
                // re enable reminders for any incoming notifications on current activity
                val currentActivity = appManager.currentActivity
                // Reminders are switched back on only for notifications that arrive later, not for
                // the one just handled.
                if (currentActivity != null && currentActivity.shouldEnableReminders()) {
                    ReminderManager.enableRemindersForNewNotifications()
                }
            }
            val activeAlarm = displayedAlarm
            if (activeAlarm != null) {
                // An interaction with a different alarm leaves displayedAlarm set, so repost
                // callbacks can still pick it up even though the OS notification was dismissed.
                if (activeAlarm.request.msgKey == msgKey) {
                    // the user interacted with the displayed alarm
                    clearDisplayedAlarm()
                }
            }
        }
        dismiss(context)
    }

    /**
     * Clearing both fields makes any later repost, screen-on or action callback for this alarm do
     * nothing.
     */
    private fun clearDisplayedAlarm() {
        log.info("Removed notification for ${displayedAlarm?.id}")
        displayedAlarm = null
        currentActivePushData = null
    }

    /**
     * The launch intent carries the alarm notification ID as its type and the message key as its
     * data; the !! requires the package to have a launch intent.
     */
    protected fun getAlarmLaunchIntent(context: Context, msgKey: String): Intent? {
        val reactionIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        reactionIntent!!.putExtra("notification_type", SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID)
        reactionIntent.putExtra("notification_data", msgKey)
        return reactionIntent
    }

    protected fun getActiveAlertsCount(context: Context, type: String): Int {
        val prefs = SytetixSharedPreferences
                .getInstance(context.applicationContext)
                .sharedPrefs
        // Returns 0 for a key that was never written.
        return prefs.getInt(type, 0)
    }

    protected fun setActiveAlertsCount(context: Context, type: String, count: Int) {
        val editor = (SytetixSharedPreferences.getInstance(context.applicationContext)
                .sharedPrefs.edit())
        editor.putInt(type, count)
        // commit writes synchronously, so getActiveAlertsCount sees the new value right away.
        editor.commit()
    }

    /**
     * The three request codes are fixed and distinct so the full-screen, repost and tap pending
     * intents never replace each other. The action buttons use the alarmRequestCode counter
     * instead.
     */
    companion object {
        private const val ALARM_FULL_SCREEN_DELETE_REQUEST_CODE = 5056
        private const val ALARM_REPOST_REQUEST_CODE = 5057
        private const val ALARM_TAPPED_REQUEST_CODE = 5058
        const val ALARM_CHANNEL_ID = "com.sytetix.android.NOTIFICATION_ALARM_CHANNEL"
        const val HIGH_PRIORITY_COUNT_KEY = "com.sytetix.android.ui.alarms.HIGH_PRIORITY_COUNT_KEY"
        const val MED_PRIORITY_COUNT_KEY = "com.sytetix.android.ui.alarms.MED_PRIORITY_COUNT_KEY"
        const val LOW_PRIORITY_COUNT_KEY = "com.sytetix.android.ui.alarms.LOW_PRIORITY_COUNT_KEY"
        const val ALARM_ID_KEY = "alarm_id"
        const val URGENT_PRIORITY = "urgent"
        const val ALARM_BYTE_ARRAY_KEY = "alarm_byte_array"
        /**
         * More choices than this make the 100th button become "more" in measureActions.
         */
        const val MAX_ACTIONS = 100
        const val ACTION_INDEX_KEY = "action"
        private const val HAS_URI_KEY = "has_uri"
        const val IS_MORE_KEY = "is_more"

        private const val USER_ID_KEY = "user_id"
        private const val SOUND_KEY = "sound"

        private const val FULL_SCREEN_ACTION = "com.sytetix.android.ui.alarms.ALARM_FULL_SCREEN"

        // minimum time between screen off and reposting the notification
        private const val MINIMUM_NOTIFICATION_POST_DELAY_TIME_MS = 2000L

        /**
         * Tag used both to show and to look up the notifications-disabled dialog.
         */
        private const val NOTIFICATIONS_OFF_TAG = "com.sytetix.android.ui.alarms.NOTIFICATIONS_OFF"

        /**
         * Line limit for the expanded body when there are no choice rows.
         */
        private const val MAX_CONTENT_LINES = 9
        /**
         * measureActions trims at the second row.
         */
        private const val MAX_ACTION_ROWS = 2
        /**
         * Line limit for the expanded body when choice rows are shown.
         */
        private const val MAX_CONTENT_LINES_WITH_ACTIONS = 6
    }


    /**
     * Dismisses the notifications-disabled dialog if it is still showing. A missing or differently
     * typed fragment is ignored.
     */
    fun dismissOSNotificationSettings(activity: Activity) {
        // for the case they did go to settings and then came back
        val fragment = activity.fragmentManager.findFragmentByTag(NOTIFICATIONS_OFF_TAG)
        (fragment as? DialogFragment)?.dismissAllowingStateLoss()
    }

    /**
     * Shown only while the app's notifications are disabled and the user has not yet tapped either
     * button. The dialog cannot be cancelled. The positive button is "not now" and the negative
     * button opens the settings screen, and both set the flag so the dialog is not shown again.
     */
    fun checkOSNotificationSettings(activity: Activity) {
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled() &&
                !userInteractedWithOSNotificationSettings) {
            val nativeDialog = TwoButtonNativeDialogFragment()
            nativeDialog.isCancelable = false
            nativeDialog.title = activity.resources.getString(R.string.notifications_disabled_title, activity.resources.getString(R.string.app_name))
            nativeDialog.message = activity.resources.getString(R.string.notifications_disabled_message)
            nativeDialog.positiveButton = activity.resources.getString(R.string.notifications_not_now)
            nativeDialog.negativeButton = activity.resources.getString(R.string.notifications_settings)
            nativeDialog.width = ViewGroup.LayoutParams.MATCH_PARENT
            nativeDialog.listener = object : TwoButtonDialogFragment.TwoButtonMessageDialogListener {
                override fun onDialogPositiveAction(action: String?, data: Any?) {
                    userInteractedWithOSNotificationSettings = true
                }

                override fun onDialogNegativeAction(action: String?, data: Any?) {
                    userInteractedWithOSNotificationSettings = true
                    val intent = Intent()
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    // On O and later the standard package extra is used; older versions get the
                    // package name and UID under the literal keys below.
                    if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O)) {
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    } else {
                        intent.putExtra("app_package", activity.packageName)
                        intent.putExtra("app_uid", activity.applicationInfo.uid)
                    }
                    activity.startActivity(intent)
                }
            }
            nativeDialog.show(activity.fragmentManager, NOTIFICATIONS_OFF_TAG)
        }
    }


    /**
     * Pairs the alarm with its built notification while a post waits for the screen to turn on;
     * postPendingAlarmNotification uses the alarm for checkCanStillVibrate.
     */
    private data class PendingNotification(val alarm: Alarm, val notification: Notification)
}
