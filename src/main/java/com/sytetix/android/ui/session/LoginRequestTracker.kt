/*
 * Tracks login requests in flight by their message keys and decides when to warn the user that a
 * newer login has taken over the session. A key enters the in-flight set through onLoginRequest
 * and may also be flagged through addLoginRequestHasPrevSession. onLoginResponse checks the flag
 * or the response itself, then drops the key from both sets. A flag only counts if it is added
 * before the matching response arrives. Both sets live in this singleton until a response removes
 * a key or reset clears everything.
 */
package com.sytetix.android.ui.session

import android.app.PendingIntent
import android.support.v4.app.NotificationCompat

import com.sytetix.android.R
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.notification.SytetixNotification
import com.sytetix.protocol.vap.message.LoginRequest
import com.sytetix.protocol.vap.message.LoginResponse
import com.sytetix.protocol.vap.message.VapMessage

/**
 * Tracks the status of login requests with the server.
 */
object LoginRequestTracker {
    // These strings are opaque message keys.
    private val loginRequestMsgKeys = mutableSetOf<String>()
    /**
     * A key flagged here triggers the notification on its response even when the response itself
     * reports no previous sessions.
     */
    private val loginRequestsWithPrevSessionMsgKeys = mutableSetOf<String>()

    fun onLoginRequest(loginRequest: LoginRequest) {
        // A request with no key is never tracked, so it does not count as in flight.
        loginRequest.msgKey?.let { loginRequestMsgKeys.add(it) }
    }

    fun onLoginResponse(vapMessage: VapMessage) {
        if (vapMessage is LoginResponse) {
            // Handle "last login wins".
            if (vapMessage.hasPrevSessions() == true
                    || loginRequestsWithPrevSessionMsgKeys.contains(vapMessage.msgKey)) {
                showLastLoginWins()
            }
        }

        // Cleanup runs for any message carrying a key, not only login responses, and removing a
        // key that was never added does nothing.
        vapMessage.msgKey?.let {
            loginRequestMsgKeys.remove(it)
            loginRequestsWithPrevSessionMsgKeys.remove(it)
        }
    }

    fun addLoginRequestHasPrevSession(msgKey: String) {
        loginRequestsWithPrevSessionMsgKeys.add(msgKey)
    }

    fun isLoginRequestInFlight(): Boolean = loginRequestMsgKeys.isNotEmpty()

    fun reset() {
        loginRequestMsgKeys.clear()
        loginRequestsWithPrevSessionMsgKeys.clear()
    }

    private fun showLastLoginWins() {
        val appInstance = AbstractSytetixApplication.getInstance()

        // Create an intent to open the app:
        val intent = appInstance.packageManager.getLaunchIntentForPackage(appInstance.packageName)
        // The notification id is also used as the request code here;
        // FLAG_UPDATE_CURRENT reuses and updates any matching PendingIntent.
        val pendingIntent = PendingIntent.getActivity(appInstance, SytetixNotification.SYTETIX_LAST_LOGIN_WINS_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        val message = appInstance.getString(R.string.last_login_wins)
        // On Android 8 and later this channel id must name a channel already registered with the
        // system, or the notification is not shown.
        val builder = NotificationCompat.Builder(appInstance,
                "com.sytetix.android.ui.SytetixHighPriorityNotificationsChannel")
        builder.apply {
            setSmallIcon(R.drawable.sytetix_status_bar_icon)
            setColor(appInstance.resources.getColor(R.color.notification_app_color))
            setContentTitle(appInstance.getString(R.string.last_login_wins_title))
            setContentText(message)
            setAutoCancel(true)
            setContentIntent(pendingIntent)
            setStyle(NotificationCompat.BigTextStyle().bigText(message))

            SytetixNotification.configureForHighPriority(this)
        }
        SytetixNotification.postNotificationToOS(AbstractSytetixApplication.getInstance(), SytetixNotification.SYTETIX_LAST_LOGIN_WINS_NOTIFICATION_ID,
                builder.build(), null)
    }
}
