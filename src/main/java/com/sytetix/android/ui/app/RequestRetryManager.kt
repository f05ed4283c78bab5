/*
 * Sends client requests through the service proxy and, when retry is enabled, tracks each one by
 * message key until a reply arrives. Incoming messages go to processIncomingMessage. A VapMessage
 * with a tracked key ends tracking, while an ErrorReport whose code is in the request's retry set
 * schedules a resend on the main looper after an exponential backoff delay. configure must run
 * first, because tracking stays off until it sets the flag. Fixed ids let callers check whether a
 * startup request is still outstanding, and clear or cancelRequests drop tracked entries along
 * with their pending resends.
 */
package com.sytetix.android.ui.app

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.sytetix.android.lib.service.SytetixSharedPreferences
import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType
import com.sytetix.android.lib.service.type.SytetixIpcChatMessageType
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType
import com.sytetix.android.lib.service.type.SytetixIpcPreferencesMessageType
import com.sytetix.android.lib.service.type.SytetixIpcVoiceMessageType
import com.sytetix.android.lib.system.ErrorReport
import com.sytetix.android.ui.util.safeValues
import com.sytetix.protocol.util.RandomUtil
import com.sytetix.protocol.vap.datamodel.DeviceInfo
import com.sytetix.protocol.vap.datamodel.PushData
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes
import com.sytetix.protocol.vap.message.CallHistoryRequest
import com.sytetix.protocol.vap.message.ChatHistoryRequest
import com.sytetix.protocol.vap.message.ClientUpdate
import com.sytetix.protocol.vap.message.DirectoryRequest
import com.sytetix.protocol.vap.message.PrefRequest
import com.sytetix.protocol.vap.message.VapMessage
import com.sytetix.protocol.vap.message.WctpHistoryRequest
import java.util.UUID
import java.util.logging.Logger

object RequestRetryManager {

    internal val log: Logger = Logger.getLogger(RequestRetryManager::class.java.name)

    /**
     * The same set instance goes into every default RetryParameters, so a change here reaches
     * requests that are already tracked with defaults.
     */
    private val defaultErrorCodes: MutableSet<Int> = LinkedHashSet<Int>().apply {
        // Server error code that triggers a retry by default
        add(ServerErrorCodes.ERROR_10507_OPERATION_TIMEOUT)
    }

    /**
     * Until configure runs, retry is off and every request is sent once without tracking.
     */
    private var isRetryEnabled: Boolean = false
    /**
     * The exponent cap and millisecond multiplier are passed, with the attempt number, to
     * RandomUtil.exponentialBackoff each time a retry delay is computed.
     */
    private var maxExponent: Int = 1
    private var multiplierMillis: Int = 50
    /**
     * Created on the first scheduled retry and bound to the main looper, so resends run on the
     * main thread.
     */
    private var handler: Handler? = null

    /**
     * Fixed ids tag the startup requests, so isHandlingRequest and cancelRequests can find them
     * whatever message key each one gets.
     */
    private const val INITIAL_ALARM_HISTORY_REQUEST_ID = "com.sytetix.android.ui.app.INITIAL_ALARM_HISTORY"
    private const val INITIAL_CALL_HISTORY_REQUEST_ID = "com.sytetix.android.ui.app.INITIAL_CALL_HISTORY"
    private const val INITIAL_CHAT_HISTORY_REQUEST_ID = "com.sytetix.android.ui.app.INITIAL_CHAT_HISTORY"
    private const val INITIAL_LOGGED_IN_USER_REQUEST_ID = "com.sytetix.android.ui.app.INITIAL_LOGGED_IN_USER"
    private const val INITIAL_PREFERENCES_REQUEST_ID = "com.sytetix.android.ui.app.INITIAL_PREFERENCES"
    private const val CLIENT_UPDATE_ID = "com.sytetix.android.ui.app.CLIENT_UPDATE"

    /**
     * Delays are computed when each retry is scheduled, so new backoff values apply to the next
     * retry of requests that are already tracked.
     */
    fun configure(sytetixSharedPrefs: SytetixSharedPreferences) {
        isRetryEnabled = sytetixSharedPrefs.isClientRequestRetryEnabled
        maxExponent = sytetixSharedPrefs.busyFailureExponentMax
        multiplierMillis = sytetixSharedPrefs.busyFailureMultiplierMillis
    }

    /**
     * Keyed by the payload's message key. An entry leaves on a success, on an error code outside
     * its retry set, or on cancellation. A retried request keeps its entry because the same
     * payload is resent.
     */
    private val messageKeyToRequest = mutableMapOf<String, RetryRequest>()

    fun requestInitialAlarmHistory(): String {
        val request = WctpHistoryRequest()
        return request(SytetixIpcAlarmMessageType.ALARM_HISTORY, request, INITIAL_ALARM_HISTORY_REQUEST_ID)
    }

    /**
     * Before sending, the message key is registered with the application as one not to forward,
     * and unlike the other initial requests nothing is returned.
     */
    fun requestInitialCallHistory(maxEntries: Int) {
        val request = CallHistoryRequest(maxEntries)
        AbstractSytetixApplication.getInstance().doNotForwardMsgKey(request.msgKey)
        request(SytetixIpcVoiceMessageType.CALL_HISTORY_REQUEST, request, INITIAL_CALL_HISTORY_REQUEST_ID)
    }

    fun requestInitialChatHistory(): String {
        val request = ChatHistoryRequest(31, 1)
        return request(SytetixIpcChatMessageType.CHAT_HISTORY_MSG_TYPE, request, INITIAL_CHAT_HISTORY_REQUEST_ID)
    }

    fun sendReadReceipt(msgKey: String, conversationId: String, order: String) {
        val request = VapMessage.borrowReadReceipt(msgKey, conversationId, order)
        // Uses a generated id, so a read receipt can only be matched by its message key, not
        // looked up by id.
        request(SytetixIpcChatMessageType.READ_RECEIPT_MSG_TYPE, request)
    }

    fun requestInitialPreferences(): String {
        val request = PrefRequest(ArrayList())
        return request(SytetixIpcPreferencesMessageType.PREFERENCE_REQUEST_MSG_TYPE, request, INITIAL_PREFERENCES_REQUEST_ID)
    }

    fun requestClientUpdate(deviceInfo: DeviceInfo, pushData: PushData) {
        val request = ClientUpdate(deviceInfo, pushData)
        request(SytetixIpcControlMessageType.CLIENT_UPDATE_MSG_TYPE, request, CLIENT_UPDATE_ID)
    }

    fun isHandlingInitialChatHistory(): Boolean {
        return isHandlingRequest(INITIAL_CHAT_HISTORY_REQUEST_ID)
    }

    fun isHandlingInitialAlarmHistory(): Boolean {
        return isHandlingRequest(INITIAL_ALARM_HISTORY_REQUEST_ID)
    }

    fun isHandlingInitialCallHistory(): Boolean {
        return isHandlingRequest(INITIAL_CALL_HISTORY_REQUEST_ID)
    }

    /**
     * Linear scan; true while any request with this id is waiting for a reply or a scheduled
     * resend.
     */
    private fun isHandlingRequest(requestId: String): Boolean {
        for (pendingRequest in messageKeyToRequest.values) {
            if (pendingRequest.id == requestId) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the payload's message key on both paths. When retry is on, the request is recorded
     * before it is sent, so a reply processed afterwards can match it. A second request with the
     * same key replaces the earlier entry.
     */
    fun request(
        messageType: Int,
        payload: VapMessage,
        id: String = UUID.randomUUID().toString(),
        retryParameters: RetryParameters = RetryParameters(defaultErrorCodes)
    ): String {
        if (!isRetryEnabled) {
            sendRequest(messageType, payload)
            return payload.msgKey
        }

        val request = RetryRequest(id, messageType, payload, retryParameters)
        messageKeyToRequest[payload.msgKey] = request
        sendRequest(messageType, payload)
        return payload.msgKey
    }

    /**
     * Process a client request or server response.
     */
    fun processIncomingMessage(message: Message) {
        if (!isRetryEnabled) {
            return
        }

        // With nothing tracked, no message can match, so the method returns early.
        if (messageKeyToRequest.isEmpty()) {
            return
        }

        val obj = message.obj
        // Any VapMessage that carries a tracked key ends tracking. A request counts as a retry
        // once a resend runnable has been attached to it.
        if (obj is VapMessage) {
            val msgKey = obj.msgKey
            findRequest(msgKey)?.let { request ->
                if (request.isRetry()) {
                    log.warning("REQUEST SUCCESS: sent ${obj.msgKey}")
                }
                onRequestFinished(request)
            }
        } else if (obj is ErrorReport) {
            // ErrorReports with no recoverable key, or with an untracked key, are ignored.
            getMessageKey(obj)?.let { msgKey ->
                findRequest(msgKey)?.let { request ->
                    if (request.retryParameters.retryErrorCodes.contains(obj.errorCode)) {
                        scheduleRetry(request)
                    } else {
                        log.info("For message ${request.payload.msgKey}:${request.messageType} server responded with an error: ${obj.errorCode} that is not in the retry list, request complete")
                        onRequestFinished(request)
                    }
                }
            }
        }
    }

    /**
     * Request was sent and server responded with success or unhandled error.
     */
    private fun onRequestFinished(request: RetryRequest) {
        messageKeyToRequest.remove(request.payload.msgKey)
    }

    /**
     * True only for an ErrorReport whose key matches a request still being tracked.
     */
    fun isHandlingError(responseObject: Any?): Boolean {
        if (responseObject != null && responseObject is ErrorReport) {
            getMessageKey(responseObject)?.also {
                return findRequest(it) != null
            }
        }
        return false
    }

    internal fun sendRequest(type: Int, message: VapMessage) {
        AbstractSytetixApplication.getInstance().serviceProxy.send(type, message)
    }

    private fun findRequest(msgKey: String): RetryRequest? {
        return messageKeyToRequest[msgKey]
    }

    /**
     * Prefers originalMessageKey and falls back to the msgKey of a VapMessage in extraInfo;
     * returns null when neither exists.
     */
    private fun getMessageKey(errorReport: ErrorReport): String? {
        if (errorReport.originalMessageKey != null) {
            return errorReport.originalMessageKey
        }
        if (errorReport.extraInfo is VapMessage) {
            return (errorReport.extraInfo as VapMessage).msgKey
        }
        return null
    }

    /**
     * The count is raised before the delay is computed, so the first retry uses attempt 1. Nothing
     * here limits the count, so resends continue for as long as the server answers with a listed
     * code. Each call stores a new runnable, so cancelRequests can remove only the latest pending
     * resend.
     */
    private fun scheduleRetry(retryRequest: RetryRequest) {
        with (retryRequest) { backoffAttempt += 1 }
        val delayMillis = RandomUtil.exponentialBackoff(maxExponent, multiplierMillis, retryRequest.backoffAttempt)

        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
        }

        val payload = retryRequest.payload
        val retryRunnable = object: Runnable {
            override fun run() {
                log.warning("RETRY ATTEMPT #${retryRequest.backoffAttempt}: delay expired so resending ${payload.msgKey}")
                // Resends the same payload object, so its message key still matches the tracked
                // entry.
                sendRequest(retryRequest.messageType, payload)
            }
        }
        retryRequest.retryRunnable = retryRunnable

        handler?.postDelayed(retryRunnable, delayMillis.toLong())
        log.warning("EXPONENTIAL BACKOFF #${retryRequest.backoffAttempt}: waiting ${delayMillis}ms before sending payload ${payload.msgKey}:${payload.msgType}")
    }

    /**
     * Also re-arms the one-time capture of the logged-in user's directory request.
     */
    fun clear() {
        cancelRequests(null)
        checkForLoggedInUser = true
    }

    /**
     * A null id cancels everything; otherwise only requests with that id are cancelled. Pending
     * resends are removed from the handler before their entries are dropped. filter builds a
     * separate list, so the map can be changed while that list is iterated.
     */
    fun cancelRequests(id: String?) {
        val retryRequests: List<RetryRequest> = if (id != null) {
            messageKeyToRequest.values.filter { it.id == id }
        } else {
            messageKeyToRequest.safeValues()
        }

        retryRequests.forEach {
            handler?.removeCallbacks(it.retryRunnable)
            messageKeyToRequest.remove(it.payload.msgKey)
        }
    }

    /**
     * Cleared after the first match, so only one logged-in user directory request is adopted until
     * clear runs.
     */
    private var checkForLoggedInUser = true
    /**
     * Sends nothing. It adopts a DirectoryRequest that was already sent for tracking, and it does
     * so even when retry is disabled.
     */
    fun handleLoggedInUserDirectoryRequest(message: Message) {
        if (shouldAddLoggedInUserRequest(message)) {
            checkForLoggedInUser = false
            val directoryRequest = message.obj as DirectoryRequest
            val request = RetryRequest(INITIAL_LOGGED_IN_USER_REQUEST_ID, SytetixIpcDirectoryMessageType.DIRECTORY_REQ_MSG_TYPE, directoryRequest, RetryParameters( defaultErrorCodes))
            messageKeyToRequest[directoryRequest.msgKey] = request
        }
    }

    /**
     * Matches only while the flag is set, the object is a DirectoryRequest, and objSpecs holds
     * exactly one entry whose nested id equals the logged-in user id. A null objSpecs or any other
     * size gives false.
     */
    private fun shouldAddLoggedInUserRequest(message: Message): Boolean {
        if (checkForLoggedInUser) {
            if (message.obj is DirectoryRequest) {
                val directoryRequest = message.obj as DirectoryRequest
                return directoryRequest.objSpecs?.let {
                    if (it.size == 1 && it.first()?.id != null && it.first()?.id?.id != null) {
                        it.first()?.id?.id == AbstractSytetixApplication.getInstance().loggedInUserId
                    } else {
                        false
                    }
                } ?: false
            }
        }
        return false
    }

    /**
     * backoffAttempt counts the retries scheduled so far, and retryRunnable holds the latest
     * pending resend.
     */
    internal class RetryRequest(val id: String, val messageType: Int, val payload: VapMessage, val retryParameters: RetryParameters) {

        var backoffAttempt: Int = 0
        var retryRunnable: Runnable? = null

        fun isRetry(): Boolean {
            return retryRunnable != null
        }
    }
}
