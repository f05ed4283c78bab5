/*
 * Shows the volume override options from SettingsModel, loaded once at construction, as a
 * single-choice list. The option whose name equals the saved override volume starts checked. A tap
 * previews the system text notification tone at that option's modifier, and completion saves the
 * first selected option.
 */
package com.sytetix.android.me.menu.settings.selection.delegate

import android.content.Context

import com.sytetix.android.me.menu.settings.SettingsModel
import com.sytetix.android.me.menu.settings.selection.SelectionDelegate
import com.sytetix.android.ui.configuration.SytetixAppConfiguration

class OverrideVolumeSelectors(context: Context) : SelectionDelegate {
    private val data = SettingsModel.getVolumeOverrideOptions(context)
    override val count: Int
        get() = data.size

    override fun getDisplayString(position: Int): String {
        return data[position].name
    }

    override fun initiallySelected(position: Int): Boolean {
        return data[position].name == SettingsModel.getOverrideDoNotDisturbVolume().name
    }

    override fun onClicked(context: Context, position: Int) {
        val ringtone = SytetixAppConfiguration.getSystemTextNotificationTone()
        SettingsModel.play(ringtone, data[position].modifier)
    }

    override fun onCompleted(selected: MutableList<Int>) {
        // Only the first index is used, and first() throws NoSuchElementException if the list is
        // empty.
        SettingsModel.setOverrideDoNotDisturbVolume(data[selected.first()])
    }

    override fun isExclusive(): Boolean {
        return true
    }

    override fun minimumSelections(): Int {
        return 1
    }
}
