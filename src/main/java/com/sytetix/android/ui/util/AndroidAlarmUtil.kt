/*
 * Schedules and cancels exact alarms through the system AlarmManager fetched from the application
 * instance, and hands out PendingIntent request codes counted per key. On Android 6.0 and later,
 * alarms use setExactAndAllowWhileIdle so they can fire during Doze; older versions use setExact.
 */
package com.sytetix.android.ui.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.util.AndroidOsUtil

/**
 * Schedule and cancel Android alarms.
 */
object AndroidAlarmUtil {
    // Request codes handed out per key start at this value.
    private const val INITIAL_REQUEST_CODE_RANGE = 200_000

    /**
     * The counters live only in memory, so after a process restart each key starts again at
     * 200,000.
     */
    private val keyToRequestCode = mutableMapOf<String, Int>()

    fun scheduleAlarm(alarmTime: Long, pendingIntent: PendingIntent, type: Int = AlarmManager.RTC_WAKEUP) {
        val alarmManager = getAlarmManager()
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            alarmManager.setExactAndAllowWhileIdle(type, alarmTime, pendingIntent)
        } else {
            alarmManager.setExact(type, alarmTime, pendingIntent)
        }
    }

    fun cancelAlarm(pendingIntent: PendingIntent) {
        getAlarmManager().cancel(pendingIntent)
    }

    /**
     * The first call for a key returns 200,000 and each later call adds 1, giving 200,001, then
     * 200,002; keys count separately, so two keys can receive the same code.
     */
    fun getNextRequestCode(key: String): Int {
        val keyRequestCode = keyToRequestCode[key]
        val nextRequestCode = if (keyRequestCode == null) {
            INITIAL_REQUEST_CODE_RANGE
        } else {
            keyRequestCode + 1
        }
        keyToRequestCode[key] = nextRequestCode
        return nextRequestCode
    }

    fun getAlarmManager(): AlarmManager {
        return AbstractSytetixApplication.getInstance().getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
}
