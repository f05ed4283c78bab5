/*
 * Hands the broadcast from a tapped alarm notification to the application's active events
 * notification manager, and ignores it when the context or intent is null.
 */
package com.sytetix.android.ui.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sytetix.android.ui.app.AbstractSytetixApplication

class AlarmContentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {
            AbstractSytetixApplication.getInstance().activeEventsNotificationManager.onAlarmContentTapped(context, intent)
        }
    }
}
