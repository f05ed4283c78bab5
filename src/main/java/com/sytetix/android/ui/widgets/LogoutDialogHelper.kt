/*
 * Owns the logout confirmation dialog for one activity and keeps it consistent across pause,
 * resume and logout requests from other apps. onResume either starts a dialog for a pending LOGOUT
 * action, dismisses a stale inter-app dialog, or re-shows one that was auto-dismissed on pause.
 * dismiss(true) keeps the state needed to reshow, while onDismiss forgets the dialog only after a
 * non-automatic dismissal. The source action lives in the companion object, shared by every helper
 * instance, and decides whether the buttons also end the inter-app request.
 */
package com.sytetix.android.ui.widgets

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import com.sytetix.android.ui.app.AbstractSytetixActivity
import com.sytetix.android.ui.interapp.InterappLogout
import com.sytetix.android.ui.interapp.actions.Action
import com.sytetix.android.ui.interapp.actions.ActionInfo
import com.sytetix.android.ui.interapp.actions.LogoutActionInfo
import com.sytetix.android.ui.util.AnalyticsUtil
import java.util.logging.Logger

class LogoutDialogHelper(val activity: AbstractSytetixActivity) : SytetixDialog.DialogInterface, DialogInterface.OnDismissListener {

    private val log: Logger = Logger.getLogger(LogoutDialogHelper::class.java.name)

    var autoDismissOnPause: Boolean = false
    var isShowingLogoutDialog: Boolean = false
    var logoutDialog: SytetixDialog? = null

    private var handler: Handler? = null
    private var showLogoutOnResume: Boolean = false
    /**
     * Set by dismiss just before the dialog closes so onDismiss can tell a pause-driven dismissal
     * from any other; onDismiss resets it to false.
     */
    private var isDismissFromAutoDismiss: Boolean = false
    var showWithHandler: Boolean = false
    private var isDisplayingInterappLogoutDialog: Boolean = false

    var callActivityOnDismiss: Boolean = true

    fun onResume() {
        if (this.activity.isFinishing) {
            return
        }
        val actionInfo = this.activity.interAppActionInfo
        if (actionInfo != null && actionInfo.action == Action.LOGOUT) {
            // A logout action starts a new dialog only when no source action is stored; otherwise
            // the branch below reshows the existing one.
            if (dialogSourceActionInfo == null) {
                handleLogoutAction(actionInfo as LogoutActionInfo)
                return
            }
        }
        // Because the source is shared, dismiss or onDismiss on another helper can clear it,
        // leaving this instance's inter-app dialog stale.
        if (isDisplayingInterappLogoutDialog && dialogSourceActionInfo == null) {
            dismiss()
        }
        else if (showLogoutOnResume || dialogSourceActionInfo != null) {
            log.info("Reshowing logout dialog due to resume of " + activity.localClassName)
            showLogoutOnResume = false
            show(showWithHandler)
        }
    }

    fun onPause() {
        if (isShowingLogoutDialog && autoDismissOnPause) {
            log.info("Auto dismissing logout dialog due to pause")
            showLogoutOnResume = true
            // Auto dismissal keeps the source action and the inter-app flag so onResume can reshow
            // the same dialog.
            dismiss(true)
        }
    }

    fun show(showWithHandler: Boolean) {
        if (showWithHandler) {
            // Posting to the main looper defers the show until current main-thread work finishes;
            // dismiss cancels any such pending post.
            post(Runnable { show() })
        } else {
            show()
        }
    }

    fun show() {
        log.info("Showing logout dialog in activity " + activity.localClassName)
        if (logoutDialog == null) {
            initializeLogoutDialog()
        }
        isShowingLogoutDialog = true
        logoutDialog?.show()
    }

    fun dismiss(isAutoDismiss: Boolean = false) {
        log.info("Dismissing any existing logout dialog auto dismiss $isAutoDismiss")
        isDismissFromAutoDismiss = isAutoDismiss
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
        }
        if (logoutDialog != null) {
            logoutDialog!!.dismiss()
        }
        if (!isAutoDismiss) {
            dialogSourceActionInfo = null
            isDisplayingInterappLogoutDialog = false
        }
    }

    fun handleLogoutAction(actionInfo: LogoutActionInfo) {
        log.info("Handling the interapp logout dialog")
        dialogSourceActionInfo = actionInfo
        isDisplayingInterappLogoutDialog = true
        // The activity's action is cleared after showing so the next onResume does not handle the
        // same request again.
        this.show(true)
        this.activity.clearInterAppActionInfo()
    }

    private fun initializeLogoutDialog() {
        logoutDialog = SytetixDialog(this.activity, this)
        logoutDialog?.setOnDismissListener(this)
    }

    override fun onLeftButtonClicked() {
        log.info("User canceled logout dialog")
        logoutDialog?.dismiss()
        if (dialogSourceActionInfo != null) {
            log.info("Interapp logout canceled")
            dismiss()
        }
    }

    override fun onRightButtonClicked() {
        log.info("User accepted logout dialog")
        AnalyticsUtil.trackEvent("User Logged Out")
        if (dialogSourceActionInfo != null) {
            log.info("Interapp logout accepted")
            InterappLogout.setActionInfo(dialogSourceActionInfo)
            // The action is handed to InterappLogout before dismiss clears the shared source.
            dismiss()
        }
        activity.performLogout(null)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        log.info("Logout dialog dismissed by auto $isDismissFromAutoDismiss")
        if (callActivityOnDismiss) {
            activity.onDismiss(dialog)
        }
        // Only a non-automatic dismissal drops the dialog, so the next show builds a new
        // SytetixDialog.
        if (!isDismissFromAutoDismiss) {
            log.info("Resetting Logout dialog on user canceled")
            isShowingLogoutDialog = false
            logoutDialog = null
            dialogSourceActionInfo = null
        }
        isDismissFromAutoDismiss = false
    }

    private fun post(runnable: Runnable) {
        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
        }
        handler?.post(runnable)
    }

    companion object {
        /**
         * Shared by all LogoutDialogHelper instances, so it outlives any single activity.
         */
        private var dialogSourceActionInfo: ActionInfo? = null
    }
}
