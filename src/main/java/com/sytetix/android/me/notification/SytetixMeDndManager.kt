/*
 * Gives AbstractDndManager this app's do-not-disturb override policy, reading the flags and the
 * volume from the application's shared preferences. Incoming calls never override, and the alarm
 * volume is never used. Reminders pause while the application reports a call in progress.
 */
package com.sytetix.android.me.notification

import android.os.Handler

import com.sytetix.android.lib.storage.alarm.Alarm
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.notification.AbstractDndManager

import java.util.logging.Logger

class SytetixMeDndManager(application: AbstractSytetixApplication, zenHandler: Handler) : AbstractDndManager(application, zenHandler) {
    private val log: Logger

    init {
        log = Logger.getLogger(SytetixMeDndManager::class.java.name)
    }

    override fun isOverrideDoNotDisturbEnabled(): Boolean
        = app.sharedPrefs.isOverrideMute

    /**
     * The alarm argument is ignored, so every alarm, including null, gets the same stored flag.
     */
    override fun isOverrideDoNotDisturbForAlarm(alarm: Alarm?): Boolean {
        return app.sharedPrefs.isOverrideMuteAlarm
    }

    override fun getOverrideDoNotDisturbVolume(volumeEvent: AbstractDndManager.VolumeEvent): Float {
        // The volume event is not consulted, and !! throws NullPointerException if no volume is
        // stored.
        return app.sharedPrefs.overrideMuteVolume!!
    }

    override fun isOverrideDoNotDisturbForIncomingCall(): Boolean
        = false

    override fun shouldPauseReminders(): Boolean {
        val hasPhoneCall = app.hasCallInProgress()
        if (hasPhoneCall) {
            log.info("Pausing reminders during a call")
        }
        return hasPhoneCall
    }

    override fun useAlarmVolume(): Boolean {
        return false
    }
}
