/*
 * Forwards a received broadcast, with its context and intent, to the application's active-events
 * notification manager as an alarm-failed tap.
 */
package com.sytetix.android.me.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.sytetix.android.ui.app.AbstractSytetixApplication

class AlarmResponseFailedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent drops the broadcast; the cast fails if the manager is another
        // type.
        if (context != null && intent != null) {
            (AbstractSytetixApplication.getInstance().activeEventsNotificationManager as SytetixMeActiveEventsNotificationManager).onAlarmFailedTapped(context, intent)
        }
    }
}
