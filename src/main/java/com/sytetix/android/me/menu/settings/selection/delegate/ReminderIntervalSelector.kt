/*
 * Shows the reminder intervals from SettingsModel, read once at construction, as a single-choice
 * list. The entry whose interval equals the application's current reminderToneInterval starts
 * checked, and completion passes the first selected entry to SettingsModel.
 */
package com.sytetix.android.me.menu.settings.selection.delegate

import android.content.Context

import com.sytetix.android.me.menu.settings.SettingsModel
import com.sytetix.android.me.menu.settings.selection.SelectionDelegate
import com.sytetix.android.ui.app.AbstractSytetixApplication

class ReminderIntervalSelector(context: Context) : SelectionDelegate {

    val data = SettingsModel.getReminderIntervals(context)

    override val count: Int
        get() = data.size

    override fun getDisplayString(position: Int): String {
        return data[position].name
    }

    override fun initiallySelected(position: Int): Boolean {
        // The match is on the interval value, so every entry with the current interval starts
        // checked.
        return data[position].interval == AbstractSytetixApplication.getInstance().reminderToneInterval
    }

    override fun onCompleted(selected: MutableList<Int>) {
        SettingsModel.updateReminderInterval(data[selected.first()])
    }

    override fun isExclusive(): Boolean {
        return true
    }

    override fun minimumSelections(): Int {
        return 1
    }
}
