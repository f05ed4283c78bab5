/*
 * Sends a user's alarm choice to the server as a read receipt plus a reply through
 * SytetixMeMessenger, and tracks each send until the server acknowledges it. onUserAlarmChoice
 * builds a MessageSendManager, handles any action URI the choice carries, and registers the
 * manager under a random group GUID. onResponse and onError look the manager up by that GUID, drop
 * it once it is fully acked or hits a non-timeout error, and resend it after a timeout. The map of
 * pending groups also lets shouldNotifyUserOfUnreadAlarm and shouldSendAlarmStatus suppress
 * duplicates. Push data raises a per-priority active-alarm count, and onAlarmChoiceAcked lowers it
 * again.
 */
package com.sytetix.android.me.alarms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Message
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.sytetix.android.R
import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType
import com.sytetix.android.lib.storage.alarm.Alarm
import com.sytetix.android.lib.storage.alarm.AlarmStorage
import com.sytetix.android.me.app.ResetWaitBehavior
import com.sytetix.android.me.app.SytetixMeMessenger
import com.sytetix.android.ui.alarms.ActiveEventsNotificationManager
import com.sytetix.android.ui.alarms.EventUtil
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.notification.SytetixNotification
import com.sytetix.android.ui.notification.reminder.ReminderManager
import com.sytetix.android.ui.util.AlertParseUtil
import com.sytetix.android.ui.util.safeValues
import com.sytetix.protocol.vap.datamodel.WctpChoiceType
import com.sytetix.protocol.vap.message.WctpReply
import com.sytetix.protocol.vap.message.WctpStatus
import java.util.UUID
import java.util.logging.Logger

class SytetixMeActiveEventsNotificationManager : ActiveEventsNotificationManager(),
                                                SytetixMeMessenger.RequestResult {
  private val log = Logger.getLogger(SytetixMeActiveEventsNotificationManager::class.java.name)

  /**
   * Each read returns the oldest queued action URI and removes it, so a URI is handed out only
   * once; it is null when the queue is empty. URIs are queued by onUserAlarmChoice when no
   * activity is current.
   */
  val nextEventChoice: String?
    get() {
      return eventChoices.firstOrNull()?.also { eventChoices.removeAt(0) }
    }

  /**
   * Keyed by request group GUID. An entry is removed when both parts are acked or a non-timeout
   * error occurs; after a timeout the entry stays so the resend is still tracked.
   */
  private val alarmChoiceRequestGroups = mutableMapOf<String, MessageSendManager>()
  private val eventChoices = mutableListOf<String>()

  /**
   * Holds the send state for one chosen action on one alarm, across the first send and any
   * resends.
   */
  private inner class MessageSendManager(
    val alarm: Alarm,
    val actionIndex: Int,
    val choices: List<WctpChoiceType>
  ) {
    var readReceipt: WctpStatus? = null
    // onUserAlarmChoice sets this up front when storage already marks the alarm read, so no
    // receipt is built.
    var readReceiptAcked = false

    var choice: WctpReply? = null
    var choiceAcked = false

    fun generateRequestHandlers(
      context: Context,
      isTransient: Boolean = true
    ): List<SytetixMeMessenger.RequestSendHandler> {
      val requestSendHandlers = mutableListOf<SytetixMeMessenger.RequestSendHandler>()
      // Cleared first so that, when no receipt is built, processResponse counts the receipt part
      // as done.
      readReceipt = null
      if (!readReceiptAcked) {
        readReceipt = alarm.createReadReceipt()
        readReceipt?.let { readReceipt ->
          readReceipt.isTransient = isTransient
          readReceipt.setAsynchronous(false)
          // Runs on every generation, so a resend carries a fresh message key.
          readReceipt.generateNewMessageKey()
          requestSendHandlers.add(SytetixMeMessenger.RequestSendHandler(SytetixIpcAlarmMessageType.ALARM_STATUS,
                                                                       readReceipt))
        }
      }

      val wctpReply = EventUtil.createReply(alarm, choices[actionIndex])
      choice = null
      wctpReply?.let { wctpReply ->
        val storedAlarm = AlarmStorage.getInstance()
          .getAlarm(alarm.id)
        // A reply is only sent if the alarm is not stored, or is still active with no reply.
        // Otherwise choice stays null and processResponse does not wait for it.
        if (storedAlarm == null || storedAlarm.isActive && !storedAlarm.hasReply()) {
          // If the hook returns true, existing alarm notifications and reminders are cancelled
          // before the reply is queued.
          if (this@SytetixMeActiveEventsNotificationManager.onSendingAlarmResponse(context,
                                                                                  alarm)) {
            SytetixNotification.cancelExistingAlarmNotifications(context)
            ReminderManager.cancelAlarmReminders()
          }
          wctpReply.isTransient = isTransient
          wctpReply.generateNewMessageKey()
          requestSendHandlers.add(SytetixMeMessenger.RequestSendHandler(SytetixIpcAlarmMessageType.ALARM,
                                                                       wctpReply))
          choice = wctpReply
        }
      }

      return requestSendHandlers
    }

    // Matches the payload by type and by messageId against alarm.id. It returns true once each
    // part is either acked or was never sent.
    fun processResponse(requestSendHandler: SytetixMeMessenger.RequestSendHandler): Boolean {
      (requestSendHandler.payload as? WctpStatus)?.let { readReceiptAck ->
        if (readReceiptAck.messageId == alarm.id) {
          // On receipt ack the msgKey may be notified again, and the status is written to storage
          // only if the stored alarm is not yet read.
          userNotifiedUnreadMsgKeysSet.remove(alarm.request.msgKey)
          readReceiptAcked = true
          val monAlarm = AlarmStorage.getInstance()
            .getAlarm(alarm.id)
          if (monAlarm?.isRead == false) {
            AlarmStorage.getInstance()
              .addStatus(readReceiptAck)
          }
        }
      }
      (requestSendHandler.payload as? WctpReply)?.let { ack ->
        if (alarm.id == ack.messageId) {
          choiceAcked = true
        }
      }

      // Example: alarm already read (readReceipt null) and reply acked gives true. If only the
      // receipt is acked and a reply was sent, it gives false.
      return ((readReceiptAcked || readReceipt == null) && (choiceAcked || choice == null))
    }
  }

  override fun onResponse(
    requestSendHandler: SytetixMeMessenger.RequestSendHandler,
    requestGroupGuid: String,
    response: Message,
    responseObj: Any
  ) {
    alarmChoiceRequestGroups[requestGroupGuid]?.let { messageSendManager ->
      if (messageSendManager.processResponse(requestSendHandler)) {
        log.info("Read receipt and choice acked by server for alarm " + messageSendManager.alarm.id)
        // Once removed, later callbacks for this GUID are ignored.
        alarmChoiceRequestGroups.remove(requestGroupGuid)
      }
    }
  }

  override fun onError(requestSendHandler: SytetixMeMessenger.RequestSendHandler,
                       requestGroupGuid: String,
    requestError: SytetixMeMessenger.RequestError) {
    // Callbacks for unknown or already removed GUIDs are ignored.
    alarmChoiceRequestGroups[requestGroupGuid]?.let { messageSendManager ->
      // A timeout: notify and resend once connected
      if (requestError.errorCode == SytetixMeMessenger.ERROR_TIMEOUT) {
        showTimeoutNotification(messageSendManager)
        sendAlarmChoicesOnReady(messageSendManager)
      } else {
        showErrorNotification(messageSendManager.alarm,
                              AbstractSytetixApplication.getInstance()
                                .getString(R.string.alarm_response_failed_server_error_text))
        alarmChoiceRequestGroups.remove(requestGroupGuid)
      }
    }
  }

  private fun sendAlarmChoicesOnReady(messageSendManager: MessageSendManager) {
    val context = AbstractSytetixApplication.getInstance()!!
    // Regenerated as non-transient. Parts already acked are skipped, and an empty list means
    // nothing is left, so no send happens.
    messageSendManager.generateRequestHandlers(context, isTransient = false)
      .takeIf { it.isNotEmpty() }
      ?.let { SytetixMeMessenger.sendRequestsOnConnection(it) }
  }

  /**
   * Reads the "msgkey" extra set by getResponseFailedTapIntent and closes the drawer. It opens the
   * alarm only when the alarm tab is not already active.
   */
  fun onAlarmFailedTapped(context: Context, intent: Intent) {
    val alarmId = intent.getStringExtra("msgkey")

    closeNotificationDrawer(context)

    if (isAlarmTabActive()) return

    context.startActivity(getAlarmLaunchIntent(context, alarmId))
  }

  private fun showTimeoutNotification(messageSendManager: MessageSendManager) {
    val alarm = messageSendManager.alarm
    val messageText = AbstractSytetixApplication.getInstance().getString(R.string.alarm_response_failed_timeout_text)
    showErrorNotification(alarm, messageText)
  }

  private fun showErrorNotification(alarm: Alarm, notificationText : String){
    val source = AbstractSytetixApplication.getInstance()
    val context = source

    val builder = NotificationCompat.Builder(context, "com.sytetix.android.ui.SytetixNotificationsChannel")
    builder.setSmallIcon(R.drawable.sytetix_status_bar_icon)
      .setColor(source.resources.getColor(R.color.notification_app_color))
      .setContentTitle(source.getString(R.string.alarm_response_failed_title))
      .setContentText(notificationText)
      .setContentIntent(getResponseFailedTapIntent(context, alarm))
    builder.setAutoCancel(true)
    builder.setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))

    // Timeout and server-error failures share one notification ID, so a newer failure replaces the
    // earlier one.
    NotificationManagerCompat.from(context).notify(SytetixNotification.SYTETIX_ALARM_TIMEOUT_NOTIFICATION_ID, builder.build())
  }

  private fun getResponseFailedTapIntent(context: Context, alarm: Alarm) : PendingIntent {
    val intent = Intent(context, AlarmResponseFailedReceiver::class.java)
    intent.putExtra("msgkey", alarm.request!!.msgKey)

    // The request code is fixed and the flag is FLAG_CANCEL_CURRENT, so each new failure intent
    // replaces the previous one and a tap carries the latest alarm's msgKey.
    return PendingIntent.getBroadcast(context,
                                      ALARM_RESPONSE_FAILED_REQUEST_CODE,
                                      intent,
                                      PendingIntent.FLAG_CANCEL_CURRENT)
  }

  /**
   * Suppresses the notification when the msgKey belongs to any pending group. It removes the key
   * from the notified set so a later check can still notify.
   */
  override fun shouldNotifyUserOfUnreadAlarm(msgKey: String): Boolean {
    val shouldNotify = super.shouldNotifyUserOfUnreadAlarm(msgKey)
    if (shouldNotify) {
      alarmChoiceRequestGroups.safeValues().forEach {
        if (msgKey == it.alarm.request?.msgKey) {
          userNotifiedUnreadMsgKeysSet.remove(msgKey)
          log.info("Attempting to show an alarm with msgKey: $msgKey, however a response to the alarm is being handled")
          return false
        }
      }
    }

    return shouldNotify
  }

  override fun onUserAlarmChoice(context: Context, alarm: Alarm, actionIndex: Int) {
    val choices = EventUtil.getChoices(context,
                                       AbstractSytetixApplication.getInstance()
                                         .hasVoiceSupport(), alarm)
    val totalChoices = choices.size
    // Valid indexes are 0 until totalChoices. With 3 choices, index 3 or -1 is logged and nothing
    // is sent.
    if (actionIndex < 0 || totalChoices <= actionIndex) {
      log.severe("For alarm(${alarm.id}) invalid choice index of: $actionIndex")
      //TODO better handling here?
      return
    }

    val messageSendManager = MessageSendManager(alarm, actionIndex, choices)
    // A stored alarm that is already read needs no receipt, so the receipt part is pre-acked.
    AlarmStorage.getInstance().getAlarm(alarm.id)?.let {
      if (it.isRead) {
        messageSendManager.readReceiptAcked = true
      }
    }

    // The action URI is handled only when handleForcedLogoutChoice returns false. The server
    // request below is built in both cases.
    if (!handleForcedLogoutChoice(context, alarm, actionIndex)) {
      val choice = choices[actionIndex]
      choice.actionUri?.takeIf { it.isNotEmpty() }?.let { actionUri ->
        AbstractSytetixApplication.getInstance()
          .currentActivity?.let {
            EventUtil.handleChoiceUri(it, actionUri)
          } ?: run {
          // With no current activity, the URI is queued for nextEventChoice and the app is
          // launched so it can be consumed there.
          eventChoices.add(actionUri)
          context.startActivity(context.packageManager.getLaunchIntentForPackage(context.packageName))
        }
      }

    }

    val requests = messageSendManager.generateRequestHandlers(context)
    if (requests.isNotEmpty()) {
      // The GUID ties callbacks to this manager. It is registered before sendRequests so that
      // every response can find it.
      val requestGroupGuid = UUID.randomUUID().toString()
      alarmChoiceRequestGroups[requestGroupGuid] = messageSendManager
      SytetixMeMessenger.sendRequests(
        requests,
        this,
        requestGroupGuid,
        object : ResetWaitBehavior {
          // Only ALARM_HISTORY messages count for the reset-wait check.
          override fun onWaitForMessage(message: Message) = message.what == SytetixIpcAlarmMessageType.ALARM_HISTORY
        }
                                    )
    }
  }

  override fun onInitialAlarmsReady(context: Context) {}

  override fun refreshData(context: Context) {}

  fun handlePush(context: Context, data: Map<String, String>) {
    val alarmFromPush = AlertParseUtil.convertToAlarm(data)
    // Each push adds 1 to the count under the alarm's priority key. An alarm with no key leaves
    // the counts unchanged.
    adjustAlarmCount(context, alarmFromPush, 1)
    notifyUserOfUnreadAlarm(context, alarmFromPush, data)
  }

  private fun adjustAlarmCount(context: Context, alarmFromPush: Alarm, adjustment: Int) {
    getAlarmTypeKey(alarmFromPush)?.let {
      setActiveAlertsCount(context, it, getActiveAlertsCount(context, it) + adjustment)
    }
  }

  /**
   * Gets the priority count key of the Alarm. This is based on either the default priority supplied in the Alarm object
   * or the Sytetix priority on the WCTP request
   *
   * @param alarm Alarm to get priority key for
   * @return priority key
   */
  private fun getAlarmTypeKey(alarm: Alarm): String? {
    // An "urgent" sytetixPriority wins over priority, so an alarm with priority LOW but
    // sytetixPriority "urgent" maps to the high key. A null request throws here.
    return when {
      alarm.request!!.sytetixPriority == "urgent" -> "com.sytetix.android.ui.alarms.HIGH_PRIORITY_COUNT_KEY"
      alarm.priority != null -> {
        when (alarm.priority) {
          Alarm.Priority.HIGH -> "com.sytetix.android.ui.alarms.HIGH_PRIORITY_COUNT_KEY"
          Alarm.Priority.NORMAL -> "com.sytetix.android.ui.alarms.MED_PRIORITY_COUNT_KEY"
          Alarm.Priority.LOW -> "com.sytetix.android.ui.alarms.LOW_PRIORITY_COUNT_KEY"
          else -> null
        }
      }
      else -> null
    }
  }

  /**
   * Subtracts 1 under the same priority key that handlePush added to.
   */
  override fun onAlarmChoiceAcked(alarm: Alarm) {
    AbstractSytetixApplication.getInstance()
      .let { context -> adjustAlarmCount(context, alarm, -1) }
  }

  /**
   * Returns false when a pending group holds a different receipt with the same messageId and
   * status, so the identical status is not sent twice. A status that is the group's own receipt
   * still returns true.
   */
  fun shouldSendAlarmStatus(status: WctpStatus) : Boolean {
    alarmChoiceRequestGroups.safeValues().forEach {
      it.readReceipt?.let { readReceipt ->
        if (status != readReceipt && readReceipt.messageId == status.messageId && readReceipt.status == status.status) {
          log.info("Active events notifications is handling an identical read status for message id ${readReceipt.messageId}. Skipping server call")
          return false
        }
      }
    }

    return true
  }

  /**
   * Every alarm ID is reported as handled, whatever its value.
   */
  override fun isAlarmBeingHandled(alarmId: String) = true

  companion object {
    /**
     * One request code is shared by every failure tap intent, which is what lets
     * FLAG_CANCEL_CURRENT replace the previous one.
     */
    private const val ALARM_RESPONSE_FAILED_REQUEST_CODE = 46421
  }
}
