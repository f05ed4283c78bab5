/*
 * Reposts an alarm notification when its broadcast arrives. The notification manager recovers the
 * alarm from the intent, and nothing happens if the context, the intent or the recovered alarm is
 * null.
 */
package com.sytetix.android.ui.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sytetix.android.lib.storage.alarm.Alarm
import com.sytetix.android.ui.app.AbstractSytetixApplication

class AlarmNotificationRepostReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {
            val alarmData: Alarm? = AbstractSytetixApplication.getInstance().activeEventsNotificationManager.getAlarmData(intent)
            if (alarmData != null) {
                AbstractSytetixApplication.getInstance().activeEventsNotificationManager.repostNotification(context, alarmData)
            }
        }
    }
}
