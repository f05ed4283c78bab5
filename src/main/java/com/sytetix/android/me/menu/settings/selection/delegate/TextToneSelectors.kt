/*
 * Lists the user-selectable text tones for the priority or the regular set, as chosen by
 * isPriority. A tap plays the tapped tone, and completion saves the first selected tone to that
 * same set. Both the list and the saved tone are read once, at construction.
 */
package com.sytetix.android.me.menu.settings.selection.delegate

import android.content.Context

import com.sytetix.android.me.menu.settings.SettingsModel
import com.sytetix.android.me.menu.settings.selection.SelectionDelegate

class TextToneSelectors(private val isPriority: Boolean) : SelectionDelegate {
    private val data = SettingsModel.getUserSelectableTextTones(isPriority)
    private val initiallySelected = SettingsModel.getTextTone(isPriority)
    override val count: Int
        get() = data.size

    override fun getDisplayString(position: Int): String {
        return data[position].name
    }

    override fun initiallySelected(position: Int): Boolean {
        // The first entry stands for the system tone
        return if (initiallySelected.isSystem) {
            position == 0
        } else {
            // Position 0 is excluded, so if the system entry shares the saved custom tone's
            // location, only the custom row is checked. For example, a saved tone at index 3
            // checks index 3 alone.
            position != 0 && data[position].location == initiallySelected.location
        }
    }

    override fun onClicked(context: Context, position: Int) {
        SettingsModel.play(data[position])
    }

    override fun onCompleted(selected: MutableList<Int>) {
        SettingsModel.updateTextTone(data[selected.first()], isPriority)
    }

    override fun isExclusive(): Boolean {
        return true
    }

    override fun minimumSelections(): Int {
        return 1
    }


}
