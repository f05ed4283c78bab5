/*
 * Handles dismissal of an alarm notification by reading the message key from the intent, logging
 * it, and routing it to one of two handlers chosen by an application setting.
 */
package com.sytetix.android.ui.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.notification.SytetixNotification
import java.util.logging.Logger

class AlarmDeleteReceiver : BroadcastReceiver() {

    private val log = Logger.getLogger(AlarmDeleteReceiver::class.java.name)

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {
            // getStringExtra returns null when the extra is absent, so a null key is passed on to
            // either handler.
            val msgKey = intent.getStringExtra("msgkey")
            log.info("Notification for alarm $msgKey was dismissed")
            // When the active event screen is in use, the dismissal goes to the notification
            // helper; otherwise it is reported as user interaction.
            if (AbstractSytetixApplication.getInstance().useActiveEventScreen()) {
                SytetixNotification.onAlarmNotificationDismissed(context, msgKey)
            } else {
                AbstractSytetixApplication.getInstance().activeEventsNotificationManager.onUserInteraction(context, msgKey)
            }
        }
    }
}
