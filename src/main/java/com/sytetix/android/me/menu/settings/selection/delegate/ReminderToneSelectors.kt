/*
 * Shows the reminder tones from SettingsModel, read once at construction, as a single-choice list.
 * The tone whose location equals the application's reminderToneFile starts checked. Each tap runs
 * the reminder vibration and plays that tone, and completion saves the first selected tone.
 */
package com.sytetix.android.me.menu.settings.selection.delegate

import android.content.Context

import com.sytetix.android.me.menu.settings.SettingsModel
import com.sytetix.android.me.menu.settings.selection.SelectionDelegate
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.notification.reminder.ReminderManager
import com.sytetix.android.ui.util.SytetixVibrator

class ReminderToneSelectors(context: Context) : SelectionDelegate {

    val data = SettingsModel.getReminderTones(context)

    override val count: Int
        get() = data.size

    override fun getDisplayString(position: Int): String {
        return data[position].name
    }

    override fun initiallySelected(position: Int): Boolean {
        return data[position].location == AbstractSytetixApplication.getInstance().reminderToneFile
    }

    override fun onClicked(context: Context, position: Int) {
        // The vibration starts before the tone plays, so each tap previews both together.
        SytetixVibrator.getInstance(context).start(ReminderManager.REMINDER_VIBRATE, -1)
        SettingsModel.play(data[position].location)
    }

    override fun onCompleted(selected: MutableList<Int>) {
        // Any index after the first is ignored.
        SettingsModel.updateReminderTone(data[selected.first()])
    }

    override fun isExclusive(): Boolean {
        return true
    }

    override fun minimumSelections(): Int {
        return 1
    }
}
