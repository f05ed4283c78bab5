/*
 * Queues groups of outgoing server requests and runs each group one request at a time, moving the
 * app's connection through its state machine so the requests can be sent. Callers pass lists of
 * RequestSendHandler to sendRequests, which wraps them in a RequestGroup and calls refresh.
 * Depending on app.state, refresh arms per-request alarm timeouts, asks for a connection restart
 * or for ready, or sends the active request of each group. Responses and error reports come back
 * through processIncomingMessage, are matched to a group by message key, and advance that group,
 * while alarm broadcasts come back through the receiver set up in initialize and fail the
 * timed-out request. The shared state is the requestGroups list plus the waitForInitialReadyState
 * and isExpectingLogin flags, which hold refresh back while a restarted connection logs in.
 */
package com.sytetix.android.me.app

import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Message
import com.sytetix.android.lib.service.app.ReconnectionCredentials
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType
import com.sytetix.android.lib.system.ErrorReport
import com.sytetix.android.me.app.SytetixMeAppStateMachine.SytetixMeAppState as AppState
import com.sytetix.android.me.configuration.SytetixMeConfigManager
import com.sytetix.android.me.job.OnConnectionReadyJobService
import com.sytetix.android.ui.util.AndroidAlarmUtil
import com.sytetix.android.ui.util.ApplicationUtil
import com.sytetix.protocol.util.ExceptionUtil
import com.sytetix.protocol.vap.message.LoginRequest
import com.sytetix.protocol.vap.message.LoginResponse
import com.sytetix.protocol.vap.message.VapMessage
import java.io.IOException
import java.util.UUID
import java.util.logging.Logger

/**
 * Configures, sends out, cancels and reports on request(s) that has gone out via the context's service proxy.
 *
 *
 * When a series of registered [RequestSendHandler]s are being handled, the SytetixMeMessenger will transition the application
 * through its state machine as needed. This includes connecting to the SytetixMe server, attempting login with
 * credentials, and suspending/shutting down the connection when a group of request handlers have all finished or timed out.
 *
 */
object SytetixMeMessenger : SytetixMeAppStateMachine.StateListener {

    /**
     * This error code indicates a server error.
     */
    const val ERROR_SERVER = 1

    /**
     * The error code indicates that a timeout occurred while waiting for a response from the server.
     */
    const val ERROR_TIMEOUT = 0

    /**
     * This error code indicates a invalid state in the application.
     */
    const val ERROR_CLIENT = 2

    /**
     * This intent action is broadcasted when the connection timeout timer for a Request being sent
     * over the service proxy has expired.
     */
    private const val ON_RECONNECT_TIMEOUT_ACTION = "com.sytetix.android.me.app.OnReconnectTimeout"

    /**
     * This extra is associated with [ON_RECONNECT_TIMEOUT_ACTION], any intents associated with the
     * ON_RECONNECT_TIMEOUT_ACTION included this. The #{SytetixMeMessenger} uses this key to determine
     * which request was associated with an intent.
     */
    const val REQUEST_MESSAGE_KEY = "request_guid"

    /**
     * This extra indicates the client instantiated GroupGuid for a request group, any request
     * handlers that are grouped together will use the same guid.
     */
    const val REQUEST_GROUP_GUID_KEY = "request_group_guid"

    private val log = Logger.getLogger(SytetixMeMessenger::class.java.name)

    /**
     * Set after a connection restart is requested. While it is true, refresh sends nothing, and
     * onStateChange treats the next READY as the point to start logging in rather than as ready
     * for requests.
     */
    private var waitForInitialReadyState = false
    private lateinit var app: SytetixMeApplication
    /**
     * Pending groups in the order they were added. A group leaves the list when
     * sendPendingRequests or onTimeout finds it complete, or when clear empties it.
     */
    private val requestGroups = mutableListOf<RequestGroup>()
    /**
     * Set when the first READY after a restart arrives. It is cleared when a login message arrives
     * with app.isLoggedIn true, or by clear, and like waitForInitialReadyState it pauses refresh.
     */
    private var isExpectingLogin = false

    /**
     * This function must be called to receive work callbacks.
     *
     */
    fun initialize(app: SytetixMeApplication) {
        // Reading app before this assignment throws because it is lateinit, so initialize has to
        // run before any other call. The receiver only acts on timeout broadcasts that carry both
        // the request key and the group id; a broadcast missing either is ignored.
        this.app = app
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val requestMessageKey = intent.getStringExtra(REQUEST_MESSAGE_KEY)
                val requestGroupGuid = intent.getStringExtra(REQUEST_GROUP_GUID_KEY)

                if (requestMessageKey != null && requestGroupGuid != null) {
                    onTimeout(requestMessageKey, requestGroupGuid)
                }
            }
        }, IntentFilter(ON_RECONNECT_TIMEOUT_ACTION))
    }

    /**
     * This function allows a [RequestSendHandler] to specify a custom [ResetWaitBehavior].
     */
    fun sendRequests(requestSendHandlers: List<RequestSendHandler>, resultHandler: RequestResult? = null, requestId: String? = null, haltOnError: Boolean = true, waitForConnection: Boolean = false, onResetWaitForMessage: ResetWaitBehavior? = null) {
        // The group starts at index 0 and gets a random UUID as its id when requestId is null.
        // That id is what timeout alarms carry back to find the group.
        val group = RequestGroup(
                resultHandler,
                requestId ?: UUID.randomUUID().toString(),
                requestSendHandlers,
                haltOnError,
                0)

        group.waitForConnection = waitForConnection
        group.resetBehaviorWait = onResetWaitForMessage

        // Adding and then refreshing means requests may go out, or timeouts may be armed, before
        // this call returns if the app is already in a suitable state.
        requestGroups.add(group)
        refresh()
    }

    fun sendRequests(requestSendHandlers: List<RequestSendHandler>, resultHandler: RequestResult? = null, requestId: String? = null, resetBehaviorWait: ResetWaitBehavior? = null)
    {
        // The defaults here are haltOnError true and waitForConnection false, so the group can
        // start in any state and stops at its first failure.
        sendRequests(requestSendHandlers, resultHandler, requestId, true, false, resetBehaviorWait)
    }

    /**
     * Sends the given listing of [RequestSendHandler] when either the app is logged in, or on a connection.
     *
     */
    fun sendRequestsOnConnection(requestSendHandlers: List<RequestSendHandler>, resultHandler: RequestResult? = null, requestId: String? = null, haltOnError: Boolean = false) {
        // waitForConnection true makes the group wait for a network in IDLE or SUSPENDED,
        // scheduling a job if there is none, and keeps it out of the STOPPED and RECONNECTING
        // handling in refresh. haltOnError defaults to false here.
        sendRequests(requestSendHandlers, resultHandler, requestId, haltOnError, true, null)
    }

    /**
     * This function must be called to reset the [SytetixMeMessenger]. All [RequestSendHandler] callbacks
     * subscribed to an [AppState] change are no longer valid and should not be used.
     */
    fun clear() {
        // Cancelling alarms first keeps a timeout broadcast from arriving for a group that is no
        // longer listed. No result listener is told about the dropped requests.
        for (group in requestGroups) {
            group.clear()
        }

        requestGroups.clear()

        waitForInitialReadyState = false
        isExpectingLogin = false
    }

    private fun attemptConnectionRestart() {

        // if the connection was opened and then immediately killed, we could potentially end up in
        // a state where we have requests going, but no service it's not clear when this happens exactly
        // in a normal state of the application
        if (app.serviceProxy == null) {

            // Acts only when there is no service proxy. A restart needs both a configuration and
            // stored reconnection credentials; if either is missing, every pending request is
            // failed with ERROR_CLIENT and a reason naming each missing piece. For example, with
            // both missing the reason ends with "[App not configured properly], [Reconnection
            // credentials do not exist]".
            val isConfigured = app.isConfigured(app.sharedPrefs)
            val credentialsExist = ReconnectionCredentials.existCredentials(app)

            if (isConfigured && credentialsExist)
            {
                restartConnection()
                // Raising the flag makes later refresh calls wait until onStateChange sees READY
                // and starts the login.
                waitForInitialReadyState = true
            } else {

                val issues = mutableListOf<String>()

                if(!isConfigured) {
                    issues.add("[App not configured properly]")
                }

                if(!credentialsExist) {
                    issues.add("[Reconnection credentials do not exist]")
                }

                //We can't proceed until the application has been configured properly.
                failAllRequests(ERROR_CLIENT, "Connection restart failed due to ${issues.joinToString()}")
            }
        }
    }

    private fun restartConnection() {
        //start the connection up as suspended, when the service has connected it will be suspended again
        val lifeCycler = app.appLifecycleMonitor

        // If the monitor reports foreground but there is no current activity and no session token,
        // the monitor is marked backgrounded. The restarted connection is then treated as
        // background work, and handlePause may later suspend it.
        if (!lifeCycler.isBackgrounded) {

            if (app.currentActivity == null) {

                if (app.sessionToken == null) {
                    app.appLifecycleMonitor.isBackgrounded = true
                }
            }
        }

        //need to handle the situation where the app is configured correctly but a server restart needs to happen
        for (group in requestGroups) {
            // Groups that carry a ResetWaitBehavior are held back from sendPendingRequests until
            // processIncomingMessage sees the message that behavior waits for. Groups without one
            // are unaffected.
            group.enableResetBehaviorWait()
        }

        log.info("Configured but proxy is null, attempting to restart service")
        (app.configManager as SytetixMeConfigManager).notifyConfigurationComplete()
    }

    /**
     * For each group, fails the active request and repeats; onFailure marks it FAILED, so the next
     * getActiveRequest moves on. A halting group stops after one failure because it is then
     * complete, while a non-halting group has every remaining request failed (three INITIAL
     * handlers give three onError calls). Afterwards clear drops every group and cancels alarms,
     * and refresh runs on an empty list, which may suspend the connection.
     */
    private fun failAllRequests(errorCode: Int, reason: String) {

        for (group in requestGroups) {

            do {
                val active = group.getActiveRequest()

                if (active != null) {
                    group.onFailure(active, errorCode, reason)

                    if (group.haltOnError) {
                        break
                    }
                }

            } while (active != null)
        }

        clear()
        refresh()
    }

    /**
     * True while a restarted connection is waiting either for its first READY or for the login
     * result.
     */
    private fun isLoggingInAgain(): Boolean {
        return waitForInitialReadyState || isExpectingLogin
    }

    /**
     * Continues the work of the pending request groups based on the current app state.
     */
    fun refresh() {
        // If there is no work to be done, suspend the connection.
        if (requestGroups.isEmpty()) {
            // With nothing pending, the connection may be suspended, but not during a login, since
            // that would interrupt the restart.
            if (!isLoggingInAgain()) {
                handlePause()
            }
            return
        }

        // If there is work to be done but we are logging back in again, nothing to correct for now.
        if (isLoggingInAgain()) {
            log.info("Waiting for an authenticated server connection")
            return
        }

        // Each branch only starts work for groups whose active request is still INITIAL. Groups
        // that are already armed or in flight are left to their alarms and responses.
        when (app.state) {

            AppState.STOPPED -> {
                //Determine if the pending requests can even execute in an unconnected state.
                val groups = getGroupsThatCanStartImmediately()

                // In STOPPED, alarms are armed before the restart, so a restart that never reaches
                // READY still ends each request with a timeout. Groups that wait for a connection
                // are not considered here.
                if (groups.isNotEmpty()) {

                    //We can get ourselves to the idle state and attempt restarting the connection.
                    startConnectionTimeouts(groups)
                    attemptConnectionRestart()
                }
            }

            AppState.READY -> {
                //The connection is ready, send out the pending requests.
                sendPendingRequests()
            }

            AppState.RECONNECTING -> {

                //Determine if the pending requests can even execute in an unready state.
                val groups = getGroupsThatCanStartImmediately()

                if (groups.isNotEmpty()) {
                    // A reconnect is already under way, so only the alarms are armed. The requests
                    // go out once READY arrives and onStateChange runs refresh again.
                    startConnectionTimeouts(groups)
                }
            }

            AppState.IDLE, AppState.SUSPENDED -> {
                // Groups are split by waitForConnection. The first set has its alarms armed at
                // once; the second only when the device reports a network connection.
                val groupsThatCanExecuteNow = getGroupsThatCanStartImmediately()
                val groupsThatMustWaitForConnection = getGroupsThatMustWaitForConnection()

                if (groupsThatCanExecuteNow.isNotEmpty() || groupsThatMustWaitForConnection.isNotEmpty()) {
                    var shouldRequestConnection = false

                    if (groupsThatCanExecuteNow.isNotEmpty()) {
                        // startConnectionTimeouts returns true only if it moved some active
                        // request from INITIAL to TIMEOUT_FOR_CONNECTION, so repeated refreshes do
                        // not keep asking for ready.
                        shouldRequestConnection = startConnectionTimeouts(groupsThatCanExecuteNow)
                    }

                    if (groupsThatMustWaitForConnection.isNotEmpty()) {
                        if (ApplicationUtil.isNetworkConnected(app)) {
                            // The call comes before the ||, so these groups are always armed, even
                            // when the first set has already asked for a connection.
                            shouldRequestConnection = startConnectionTimeouts(groupsThatMustWaitForConnection) || shouldRequestConnection
                        } else {
                            log.info("${groupsThatMustWaitForConnection.size} " +
                                    "will wait for connection, scheduling job")
                            // Run a job when the connectivity technology changes.
                            val jobScheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
                            // Without a network nothing is armed for these groups. They stay
                            // INITIAL, so a later refresh considers them again.
                            jobScheduler?.schedule(OnConnectionReadyJobService.runJobWhenAnyConnectionAvailable(app))
                            // In this case, there isn't a connection available.
                        }
                    }

                    if (shouldRequestConnection) {
                        // Only one goToReady call is made, however many groups were armed.
                        app.goToReady()
                    }
                }
            }

            else -> {
            }
        }

        // Runs for every state, so a backgrounded app whose groups are all finished, or are only
        // waiting for a network, can be suspended.
        if (!isLoggingInAgain()) {
            handlePause()
        }
    }

    /**
     * The first READY after a restart is consumed here: the wait flag is swapped for
     * isExpectingLogin and refresh is skipped, so no request goes out before login. A login with
     * stored credentials is only started when the app is backgrounded with no activity. Otherwise
     * this method starts no login, and isExpectingLogin still holds refresh back until a login
     * message arrives with app.isLoggedIn true.
     */
    override fun onStateChange(state: AppState) {
        if (state == AppState.READY && waitForInitialReadyState) {

            waitForInitialReadyState = false
            isExpectingLogin = true

            if (app.isBackgrounded) {

                if (app.currentActivity == null)
                {
                    try {

                        log.info("App is backgrounded with no current activity. Attempting login")
                        app.loginWithCredentials()

                    } catch (e: IOException) {

                        log.severe(ExceptionUtil.toString(e))
                        // An IOException from the login fails and drops every group with
                        // ERROR_CLIENT, which also resets isExpectingLogin through clear.
                        failAllRequests(ERROR_CLIENT, "Login credentials not found")
                    }
                }
            }
            return
        } else {
            refresh()
        }
    }

    /**
     * Arms every given group and reports whether any of them armed a request. It does not stop at
     * the first true.
     */
    private fun startConnectionTimeouts(groups: List<RequestGroup>): Boolean {
        var shouldRequestConnection = false
        for (group in groups) {
            if (group.startConnectionTimeouts()) {
                shouldRequestConnection = true
            }
        }

        return shouldRequestConnection
    }

    /**
     * Reached from the alarm receiver and from RequestGroup.onResult for undelivered messages.
     * Only the first group with a matching id receives the timeout, and that group is dropped if
     * the timeout made it complete. refresh then moves on to the next request or suspends.
     */
    internal fun onTimeout(requestMessageKey: String, requestGroupGuid: String) {
        log.info("Request: $requestMessageKey timed out")
        val groupsToRemove = mutableListOf<RequestGroup>()

        for (group in requestGroups) {
            if (group.requestGroupId == requestGroupGuid) {
                group.onTimeout(requestMessageKey)

                if (group.isComplete()) {
                    log.info("Request group removed on timeout due to complete, ${group.requestGroupId}")
                    groupsToRemove.add(group)
                }

                break
            }
        }

        requestGroups.removeAll(groupsToRemove)

        refresh()
    }

    /**
     * Suspends only when the lifecycle monitor reports backgrounded and no group has a request
     * armed or in flight. IDLE and SUSPENDED already count as paused, so goToBackground is not
     * called again in those states.
     */
    private fun handlePause() {
        val canPause = canPauseServerConnection()
        val lifeCycler = app.appLifecycleMonitor

        if (lifeCycler.isBackgrounded && canPause) {

            val appState = app.state
            if (appState != AppState.IDLE && appState != AppState.SUSPENDED) {
                log.info("App is backgrounded, no background work left, suspending connection")
                app.goToBackground()
            }

        } else {
            log.info("Cannot pause, app backgrounded: ${app.appLifecycleMonitor.isBackgrounded} canPause: $canPause")
        }
    }

    /**
     * An empty list allows pausing, and so do groups that are all complete or hold only INITIAL
     * requests.
     */
    private fun canPauseServerConnection(): Boolean {
        if (requestGroups.isNotEmpty()) {
            for (group in requestGroups) {
                if (group.isRunning()) {
                    return false
                }
            }
        }

        return true
    }

    private fun getGroupsThatMustWaitForConnection(): List<RequestGroup> {
        val groups = mutableListOf<RequestGroup>()

        for(group in requestGroups) {
            if (group.mustWaitForConnection()) {
                groups.add(group)
            }
        }

        return groups
    }

    /**
     * The isComplete check matters for a group halted by a failure: its later requests are still
     * INITIAL, and without the check they would be armed again.
     */
    private fun getGroupsThatCanStartImmediately(): List<RequestGroup> {
        val groups = mutableListOf<RequestGroup>()

        for (group in requestGroups) {
            if (!group.isComplete() && group.canStartImmediately()) {
                groups.add(group)
            }
        }

        return groups
    }

    /**
     * The alarm is kept on the handler so that onResult and clear can cancel it.
     */
    private fun startTimeoutTimer(requestSendHandler: RequestSendHandler, requestGroup: RequestGroup) {
        log.info("Start timeout timer for request: ${requestSendHandler.msgKey} in request group: ${requestGroup.requestGroupId}")

        val alarm = createTimeoutIntent(requestSendHandler, requestGroup)
        requestSendHandler.alarmTimeout = alarm

        AndroidAlarmUtil.scheduleAlarm(getTimeoutTime(), alarm)
    }

    /**
     * Returns an absolute wall-clock time for the alarm. For example, with
     * backgroundConnectivityDurationMillis of 30000, a timer started at time T fires at T + 30000.
     */
    private fun getTimeoutTime(): Long {
        val time = System.currentTimeMillis()
        return time + app.sharedPrefs.backgroundConnectivityDurationMillis
    }

    /**
     * PendingIntent.getBroadcast treats intents that differ only in their extras as the same, so
     * the request code is what keeps one request's alarm apart from another's. The extras are what
     * the receiver in initialize reads back.
     */
    private fun createTimeoutIntent(requestSendHandler: RequestSendHandler, requestGroup: RequestGroup): PendingIntent {
        val timeout = Intent(ON_RECONNECT_TIMEOUT_ACTION)
        timeout.putExtra(REQUEST_MESSAGE_KEY, requestSendHandler.msgKey)
        timeout.putExtra(REQUEST_GROUP_GUID_KEY, requestGroup.requestGroupId)

        return PendingIntent.getBroadcast(app, AndroidAlarmUtil.getNextRequestCode(ON_RECONNECT_TIMEOUT_ACTION), timeout, 0)
    }

    /**
     * Sends the active request of every group that isn't waiting for a reset, and removes the
     * groups that are complete.
     */
    private fun sendPendingRequests() {
        // Complete groups are collected and removed after the loop, because removing from the list
        // while iterating it would throw.
        val expiredRequestGroupGuids = mutableListOf<RequestGroup>()

        for (group in requestGroups) {
            if (group.isComplete()) {
                log.info("Request group removed due to complete state, ${group.requestGroupId}")
                expiredRequestGroupGuids.add(group)
            } else {
                // Groups held by a reset wait stay listed and are sent on a later refresh once the
                // wait clears. For the others, execute only sends when the active request is
                // INITIAL or TIMEOUT_FOR_CONNECTION, so an in-flight request is not sent twice.
                if (!group.isWaitingForReset()) {
                    group.onServerConnectionReady()
                }
            }
        }

        requestGroups.removeAll(expiredRequestGroupGuids)
    }

    /**
     * Handles every message from the service in a fixed order: presence update, login tracking,
     * reset waits, and then routing of a result to its group.
     */
    fun processIncomingMessage(message: Message) {

        // A login response received while backgrounded with no activity sets the user's presence
        // from the response, even when no request is pending.
        if (app.isBackgrounded) {

            if (app.currentActivity == null)
            {
                if (message.what == SytetixIpcControlMessageType.LOGIN_MSG_TYPE && message.obj is LoginResponse) {
                    app.presenceManager.setNonOfflinePresence((message.obj as LoginResponse).user.presence)
                }
            }
        }

        // There is nothing else to do when no group is pending and no login is awaited.
        if (requestGroups.isEmpty() && !isExpectingLogin) {
            return
        }

        var refresh = false

        // A login message that arrives with app.isLoggedIn false leaves isExpectingLogin set, so
        // refresh keeps waiting.
        if (isExpectingLogin && message.what == SytetixIpcControlMessageType.LOGIN_MSG_TYPE) {

            if (app.isLoggedIn) {
                log.info("Waiting for app log in finished, will refresh")
                isExpectingLogin = false
                refresh = true
            }
        }

        // The behavior of each waiting group sees the message. Any match clears that group's wait,
        // and a single refresh covers all of them.
        for (group in requestGroups) {
            if (group.isWaitingForReset()) {

                val behaviorWait = group.resetBehaviorWait

                if (behaviorWait != null) {
                    if (behaviorWait.onWaitForMessage(message)) {
                        log.info("For requestGroup: ${group.requestGroupId} found message we are waiting for, clearing behavior wait, will refresh")
                        group.clearBehaviorWait()
                        refresh = true
                    }
                }
            }
        }

        // This refresh runs before the message is routed to its group, so a freshly released group
        // may send its request before the current result is recorded.
        if (refresh) {
            refresh()
        }

        // Results are matched by message key, not by group id; a key that no group holds is
        // ignored.
        val vapMessage = message.obj as? VapMessage
        if (vapMessage != null) {

            val requestMessageKey = vapMessage.msgKey

            val requestGroup = getRequestGroup(requestMessageKey)
            requestGroup?.onResult(message, vapMessage)
            return
        }

        val errorReport = message.obj as? ErrorReport
        if (errorReport != null) {
            log.info("Received error report with errorCode: ${errorReport.errorCode} " +
                            "errMsg: ${errorReport.errorMessage} " +
                            "isSessionErr: ${errorReport.isSessionError} " +
                            "serialized: ${errorReport.extraInfo}")

            // Only error reports that carry the failed VapMessage can be routed. A failed
            // LoginRequest while a login is expected fails and drops every group.
            val requestMessage = errorReport.extraInfo as? VapMessage
            if (requestMessage != null) {

                if (isExpectingLogin && errorReport.extraInfo is LoginRequest) {
                    val reason = "Login request failed due to code: ${errorReport.errorCode}"

                    failAllRequests(ERROR_CLIENT, reason)
                } else {
                    val requestMessageKey = requestMessage.msgKey

                    val requestGroup = getRequestGroup(requestMessageKey)
                    requestGroup?.onResult(message, errorReport)
                    return
                }
            }
        }
    }

    /**
     * Returns the first group holding the key. Keys come from each handler's payload when the
     * group is constructed.
     */
    private fun getRequestGroup(msgKey: String): RequestGroup? {

        for (group in requestGroups) {
            if (group.hasRequestMsgKey(msgKey)) {
                return group
            }
        }

        return null
    }

    /**
     * Represents one request: the message type and payload to send through the service proxy, its
     * state, its pending alarm, and the id of the group that owns it.
     */
    class RequestSendHandler (
            val messageType: Int,
            val payload: VapMessage) {

        var msgKey: String

        var requestState = RequestState.INITIAL

        var alarmTimeout: PendingIntent? = null

        var requestGroupGuid: String? = null

        /**
         * Every handler ends up with a key, because responses and error reports are matched back
         * by it.
         */
        init {
            //Make sure the payload has a message key.
            if (payload.msgKey == null) {
                payload.generateNewMessageKey()
            }

            msgKey = payload.msgKey!!
        }

        /**
         * Sending is limited to INITIAL and TIMEOUT_FOR_CONNECTION, so calling this again once the
         * request is IN_FLIGHT, SUCCESS or FAILED does nothing.
         */
        fun execute() {
            if (requestState == RequestState.INITIAL || requestState == RequestState.TIMEOUT_FOR_CONNECTION) {
                requestState = RequestState.IN_FLIGHT
                app.serviceProxy.send(messageType, payload)
            }
        }

        /**
         * Only armed or in-flight requests can time out. An alarm that arrives while the request
         * is INITIAL, SUCCESS or FAILED is ignored by RequestGroup.onTimeout.
         */
        fun canTimeout(): Boolean {
            return requestState == RequestState.IN_FLIGHT || requestState == RequestState.TIMEOUT_FOR_CONNECTION
        }
    }

    /**
     * States move from INITIAL to TIMEOUT_FOR_CONNECTION when an alarm is armed before sending,
     * then to IN_FLIGHT, and end in SUCCESS or FAILED. A request sent while the app is already
     * READY skips TIMEOUT_FOR_CONNECTION.
     */
    enum class RequestState {
        INITIAL,
        TIMEOUT_FOR_CONNECTION,
        IN_FLIGHT,
        SUCCESS,
        FAILED
    }

    /**
     * errorCode is ERROR_TIMEOUT, ERROR_SERVER or ERROR_CLIENT as set in this file.
     * failingRequestSendHandlers holds the whole group only when the group halts on error, and
     * this file never sets response.
     */
    class RequestError(
            var errorCode: Int) {

        var failingRequestGroupId: String? = null
        var failingRequestSendHandlers: List<RequestSendHandler>? = null
        var response: Message? = null
    }

    interface RequestResult {

        /**
         * This callback will be invoked when a request has failed.
         *
         */
        fun onError(requestSendHandler: RequestSendHandler, requestGroupGuid: String, requestError: RequestError)

        fun onResponse(requestSendHandler: RequestSendHandler, requestGroupGuid: String, response: Message, responseObj: Any)
    }

    /**
     * Runs its handlers in list order. currIndex points at the current handler and only moves
     * forward.
     */
    private class RequestGroup(
            val requestResultListener: RequestResult? = null,
            val requestGroupId: String,
            val requestSendHandlers: List<RequestSendHandler>,
            val haltOnError: Boolean,
            var currIndex: Int) {

        //This map is generated on construction from the request handlers, it should not change.
        private var requestMsgKeys = mutableMapOf<String, RequestSendHandler>()

        /**
         * Stamps each handler with the group id and indexes it by key. If two handlers share a
         * key, the map keeps the later one.
         */
        init {
            for (requestHandler in requestSendHandlers) {
                requestHandler.requestGroupGuid = requestGroupId
                requestMsgKeys[requestHandler.msgKey] = requestHandler
            }
        }

        /**
         * Set by enableResetBehaviorWait only when a resetBehaviorWait exists, and cleared by
         * clearBehaviorWait after a matching message.
         */
        private var waitForResetBehavior = false
        var resetBehaviorWait: ResetWaitBehavior? = null

        var waitForConnection = false
        /**
         * Set when a request fails with haltOnError. It makes isComplete true even though later
         * handlers never left INITIAL.
         */
        private var isCompleteDueToFailure = false

        /**
         * Cancels any alarm still set on the handlers and leaves request states as they are.
         */
        fun clear() {
            for (requestHandler in requestSendHandlers) {

                val alarmTimeout = requestHandler.alarmTimeout

                if (alarmTimeout != null) {
                    AndroidAlarmUtil.cancelAlarm(alarmTimeout)
                }
            }
        }

        fun enableResetBehaviorWait() {
            if(resetBehaviorWait != null) {
                waitForResetBehavior = true
            }
        }

        fun clearBehaviorWait() {
            this.waitForResetBehavior = false
        }

        fun isWaitingForReset(): Boolean {
            return waitForResetBehavior
        }

        fun hasRequestMsgKey(msgKey: String): Boolean {
            return requestMsgKeys.containsKey(msgKey)
        }

        fun onServerConnectionReady() {

            val requestHandler = getActiveRequest()
            requestHandler?.execute()
        }

        /**
         * Only an INITIAL active request is armed, so a second call for the same request returns
         * false and does not schedule another alarm.
         */
        fun startConnectionTimeouts(): Boolean {
            //Start request timers for active requests only
            val requestHandler = getActiveRequest()

            if (requestHandler != null && requestHandler.requestState == RequestState.INITIAL) {
                requestHandler.requestState = RequestState.TIMEOUT_FOR_CONNECTION
                startTimeoutTimer(requestHandler, this)
                return true
            }

            return false
        }

        /**
         * canStartImmediately and mustWaitForConnection differ only in the waitForConnection
         * check, so at most one of them is true for a group.
         */
        fun canStartImmediately(): Boolean {
            if (!waitForConnection) {
                val requestHandler = getActiveRequest()
                return requestHandler != null && requestHandler.requestState == RequestState.INITIAL
            }

            return false
        }

        fun mustWaitForConnection(): Boolean {
            if (waitForConnection) {
                val requestHandler = getActiveRequest()
                return requestHandler != null && requestHandler.requestState == RequestState.INITIAL
            }

            return false
        }

        /**
         * A timeout for a request other than the active one is ignored, such as an alarm left over
         * from an earlier request. currIndex is not moved here; the next getActiveRequest call
         * skips past the FAILED handler.
         */
        fun onTimeout(requestMessageKey: String) {
            val requestHandler = getActiveRequest()

            if(requestHandler != null) {
                if(requestHandler.msgKey == requestMessageKey) {

                    if(requestHandler.canTimeout()) {

                        val error = RequestError(ERROR_TIMEOUT)
                        error.failingRequestGroupId = requestGroupId
                        requestHandler.requestState = RequestState.FAILED

                        if (haltOnError) {
                            isCompleteDueToFailure = true
                            error.failingRequestSendHandlers = requestSendHandlers
                        }

                        requestResultListener?.onError(requestHandler, requestGroupId, error)
                    }
                }
            }
        }

        /**
         * A group counts as running only while its active request is armed or in flight. A group
         * with only INITIAL requests left does not block pausing.
         */
        fun isRunning(): Boolean {
            if (!isComplete()) {
                val requestHandler = getActiveRequest()
                return requestHandler != null && (requestHandler.requestState == RequestState.TIMEOUT_FOR_CONNECTION || requestHandler.requestState == RequestState.IN_FLIGHT)
            }

            return false
        }

        /**
         * The group is complete when a failure has halted it, or when each handler has reached
         * SUCCESS or FAILED.
         */
        fun isComplete(): Boolean {
            if (isCompleteDueToFailure) {
                return true
            }

            for (handler in requestSendHandlers) {
                if(handler.requestState != RequestState.SUCCESS && handler.requestState != RequestState.FAILED)
                {
                    return false
                }
            }

            return true
        }

        /**
         * Skips finished handlers by advancing currIndex and recursing, and returns null once it
         * passes the end. For example, states [SUCCESS, FAILED, INITIAL] with currIndex 0 return
         * the third handler and leave currIndex at 2. With all three finished, currIndex ends at 3
         * and the result is null.
         */
        fun getActiveRequest(): RequestSendHandler? {
            val activeHandler = requestSendHandlers[currIndex]

            return when (activeHandler.requestState) {
                RequestState.FAILED, RequestState.SUCCESS -> {
                    currIndex++

                    val size = requestSendHandlers.size

                    if (currIndex < 0 || size <= currIndex) {
                        null
                    } else {
                        getActiveRequest()
                    }
                }

                RequestState.INITIAL, RequestState.TIMEOUT_FOR_CONNECTION, RequestState.IN_FLIGHT -> {
                    activeHandler
                }
            }
        }

        /**
         * Handles a response or error report already matched to this group by key; a key the group
         * does not hold throws. The alarm is cancelled first, whatever the outcome.
         */
        fun onResult(message: Message, obj: Any) {

            lateinit var msgKey: String
            if (obj is VapMessage) {
                msgKey = obj.msgKey
            } else if (obj is ErrorReport) {
                val requestMessage = obj.extraInfo as? VapMessage
                if (requestMessage != null) {
                    msgKey = requestMessage.msgKey
                }
            }

            val requestHandler = requestMsgKeys[msgKey] ?: throw RuntimeException("RequestGroup encountered a message it is not responsible for")

            val alarmTimeout = requestHandler.alarmTimeout
            if (alarmTimeout != null) {
                log.info("Result received for request: ${requestHandler.msgKey}, stopping associated timeout")
                AndroidAlarmUtil.cancelAlarm(alarmTimeout)
            }

            //We received an internal timeout (what 12), we will mark it as such and move on.
            if (message.what == SytetixIpcControlMessageType.UNDELIVERED_MSG_TYPE) {
                // Handled as a timeout through the messenger, which also removes the group if it
                // is complete and then refreshes. The return keeps the message from being counted
                // as a success.
                SytetixMeMessenger.onTimeout(requestHandler.msgKey, requestGroupId)
                return
            }

            // A result for a request that has already ended is not handled again.
            if (requestHandler.requestState == RequestState.FAILED || requestHandler.requestState == RequestState.SUCCESS) {
                return
            }

            //An error report (what 100) fails the request.
            if (message.what == SytetixIpcControlMessageType.ERROR_MSG_TYPE) {
                // currIndex is moved past the request before it is marked FAILED, so the refresh
                // that follows sees the next handler as active.
                currIndex++
                onFailure(requestHandler, ERROR_SERVER, "Request: ${requestHandler.msgKey}) failed with what: ${message.what}")

                refresh()
                return
            }

            // Follows the same order as the error path: advance, mark SUCCESS, tell the listener,
            // then refresh so the next request can go out in the same pass.
            currIndex++
            requestHandler.requestState = RequestState.SUCCESS
            log.info("Success for request: ${requestHandler.msgKey}")
            requestResultListener?.onResponse(requestHandler, requestGroupId, message, obj)

            //Move on to next request item.
            refresh()
        }

        /**
         * Marks the request FAILED and reports it to the listener with the given code. With
         * haltOnError the group becomes complete and the error lists all of its handlers;
         * otherwise the group carries on with its next request.
         */
        fun onFailure(requestSendHandler: RequestSendHandler, code: Int, reason: String) {

            val builder = StringBuilder(reason)

            val requestError = RequestError(code)
            requestError.failingRequestGroupId = requestGroupId

            if (haltOnError) {
                isCompleteDueToFailure = true
                builder.append(" with haltOnError: true, skipping remaining requests")
                requestError.failingRequestSendHandlers = requestSendHandlers
            }

            log.warning(builder.toString())

            requestSendHandler.requestState = RequestState.FAILED
            requestResultListener?.onError(requestSendHandler, requestGroupId, requestError)
        }
    }
}
