package com.sytetix.android.ui.interapp

import android.os.Message
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.interapp.actions.ActionInfo
import com.sytetix.android.ui.session.LoginRequestTracker
import com.sytetix.protocol.vap.message.VapMessage
import java.util.logging.Logger

/**
 * A logout asked for by another app (a logout inter-app action), from the moment the action is
 * accepted until the server answers the logout request or the user tries to log in again.
 */
object InterappLogout {
    private val log: Logger = Logger.getLogger(InterappLogout::class.java.name)

    private var logoutActionInfo: ActionInfo? = null
    private var logoutRequestSent: Boolean = false

    /**
     * Starts the interapp logout for this action; null drops it.
     */
    fun setActionInfo(actionInfo: ActionInfo?) {
        logoutActionInfo = actionInfo
    }

    fun isInProgress(): Boolean = logoutActionInfo != null

    /**
     * Stays true after the server's answer, until reset(), so the answer that arrives after the
     * local logout is known to be expected.
     */
    fun sentLogoutRequestToServer(): Boolean = logoutRequestSent

    /**
     * Called when the app logs out, just before the logout request goes to the server.
     */
    fun onLogout() {
        if (isInProgress()) {
            log.info("Sending the interapp logout to the server")
            logoutRequestSent = true
        }
    }

    /**
     * Sees every incoming message first. Once the logout request was sent, a login response to a
     * login that was still in flight is consumed, so the app does not log in again; and the
     * server's logout answer (102) ends the interapp logout, opening the calling app's success
     * URI. The answer itself is passed on.
     *
     * @return true if the message is consumed
     */
    fun checkForInterappLogout(msg: Message): Boolean {
        if (!isInProgress() || !logoutRequestSent) {
            return false
        }
        if (msg.what == SytetixIpcControlMessageType.LOGIN_MSG_TYPE) {
            log.info("Dropping the login response that arrived after the interapp logout")
            (msg.obj as? VapMessage)?.let { LoginRequestTracker.onLoginResponse(it) }
            return true
        }
        if (msg.what == SytetixIpcControlMessageType.LOGOUT_MSG_TYPE) {
            val actionInfo = logoutActionInfo
            logoutActionInfo = null
            log.info("Interapp logout completed")
            if (actionInfo != null && actionInfo.hasSuccessUri()) {
                AbstractSytetixApplication.getInstance().openUri(actionInfo.createSuccessUri(), false)
            }
        }
        return false
    }

    /**
     * Forgets any interapp logout, e.g. when the user logs in again.
     */
    fun reset() {
        logoutActionInfo = null
        logoutRequestSent = false
    }
}
