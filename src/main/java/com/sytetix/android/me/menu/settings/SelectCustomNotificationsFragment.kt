/*
 * Shows a settings screen for notification sounds, missed-message reminders and Do Not Disturb
 * overrides as one flat list of row objects in a RecyclerView. refreshAdapter rebuilds the whole
 * list from SettingsModel, and showReminders and showOverrideDoNotDisturb then splice sub-rows in
 * or out beside their toggle rows, reporting each splice through fine-grained adapter
 * notifications. The fragment listens to SettingsModel only between onResume and onPause, and any
 * model update triggers a full rebuild. Rows that open a value picker pass a SettingsModel type
 * constant to the delegate instead of handling the choice here.
 */
package com.sytetix.android.me.menu.settings

import android.app.Fragment
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.sytetix.android.R
import com.sytetix.android.me.menu.settings.adapter.BinarySetting
import com.sytetix.android.me.menu.settings.adapter.DisclaimerText
import com.sytetix.android.me.menu.settings.adapter.DisplaySetting
import com.sytetix.android.me.menu.settings.adapter.EmptySpace
import com.sytetix.android.me.menu.settings.adapter.SettingsAdapter
import com.sytetix.android.me.menu.settings.adapter.SingleValueSetting

import java.util.ArrayList
import java.util.logging.Logger

/**
 * Doubles as the SettingsEvents listener it registers with SettingsModel, so onSettingsUpdated is
 * the entry point for model-driven refreshes.
 */
class SelectCustomNotificationsFragment : Fragment(), SettingsEvents {
    val log: Logger = Logger.getLogger(SelectCustomNotificationsFragment::class.java.name)

    /**
     * Receives picker requests from value rows; while it is null, those taps are dropped by the
     * safe calls.
     */
    var delegate: NotificationAndSoundDelegate? = null

    /**
     * Rebuilt on every refresh as four rows (a spacer, tone, interval, max plays) that are
     * inserted directly below the reminders toggle while reminders are on.
     */
    private lateinit var reminderDisplayObjects: List<Any>

    /**
     * Rebuilt on every refresh as six rows (volume, on-disclaimer, header and three override
     * toggles) that replace the off-disclaimer below the override toggle.
     */
    private lateinit var overrideDoNotDisturbDisplayObjects: List<Any>

    private lateinit var recyclerView: RecyclerView

    private lateinit var settingsAdapter: SettingsAdapter

    private lateinit var missedMessageReminders: BinarySetting
    /**
     * Assigned only when the override feature is on, so it must not be read unless that branch of
     * refreshAdapter has run.
     */
    private lateinit var overrideDoNotDisturb: BinarySetting
    private lateinit var doNotDisturbOffDisclaimer: DisclaimerText

    /**
     * The single backing list for every row; the show methods compute their notification positions
     * from its current contents.
     */
    private val allDisplayObjects: MutableList<Any> = ArrayList()

    interface NotificationAndSoundDelegate {
        fun selectType(type: Int)
    }

    /**
     * Builds the adapter and fills it without notifying, because nothing is attached to it yet;
     * onResume rebuilds it again with notifications.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the framework passes a null inflater.
        val view = inflater!!.inflate(R.layout.fragment_notifications_and_sound, container,false)

        settingsAdapter = SettingsAdapter()

        // Needs an attached activity to resolve the dimension, so this must run after attachment.
        settingsAdapter.emptySpaceHeight = activity.resources.getDimensionPixelSize(R.dimen.setting_row_empty)

        refreshAdapter(false)

        recyclerView = view.findViewById(R.id.recycler_view)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = settingsAdapter

        return view
    }

    override fun onResume() {
        super.onResume()

        // Registering here and removing in onPause keeps model callbacks from arriving while the
        // fragment is not in the foreground.
        SettingsModel.addListener(this)

        refreshAdapter(true)
    }

    override fun onPause() {
        super.onPause()

        SettingsModel.removeListener(this)
    }

    /**
     * Throws away every row and recreates them, so row objects from an earlier build are never
     * reused. Rows are laid out in order: the optional sounds section, the reminders toggle with
     * its sub-rows, then the optional override section. Notifying is skipped only for the first
     * build from onCreateView.
     */
    private fun refreshAdapter(notify: Boolean = false) {
        allDisplayObjects.clear()

        // Both sub-lists are created before any row is placed, because the show methods look them
        // up while the list is still being filled.
        reminderDisplayObjects = createReminderDisplayObjects()
        overrideDoNotDisturbDisplayObjects = createOverrideDoNotDisturbDisplayObjects()

        if (SettingsModel.isCustomTextToneEnabled()) {

            val soundsHeader = DisplaySetting(DisplaySetting.Companion.Type.HEADER, getString(R.string.setting_sounds_header))
            soundsHeader.displayKey = getString(R.string.setting_sounds_header)

            val standardTone = SingleValueSetting().apply {
                displayKey = getString(R.string.setting_standard_messages)
                displayValue = SettingsModel.getTextTone(false).name

                // Re-reads the current tone and reports whether the shown value changed; the
                // priority and reminder rows use the same pattern.
                functionUpdate = {
                    val oldValue = displayValue
                    displayValue = SettingsModel.getTextTone(false).name

                    oldValue != displayValue
                }

                listener = object : SingleValueSetting.SingleValueSettingEvents {
                    override fun onClicked() {
                        delegate?.selectType(SettingsModel.STANDARD_MESSAGE_SOUND_SETTING)
                    }
                }
            }

            val priorityTone = SingleValueSetting().apply {
                displayKey = getString(R.string.setting_priority_messages)
                displayValue = SettingsModel.getTextTone(true).name

                functionUpdate = {
                    val oldValue = displayValue
                    displayValue = SettingsModel.getTextTone(true).name

                    oldValue != displayValue
                }

                listener = object : SingleValueSetting.SingleValueSettingEvents {
                    override fun onClicked() {
                        delegate?.selectType(SettingsModel.PRIORITY_MESSAGE_SOUND_SETTING)
                    }
                }
            }

            allDisplayObjects.add(soundsHeader)
            allDisplayObjects.add(standardTone)
            allDisplayObjects.add(priorityTone)
            allDisplayObjects.add(EmptySpace())
        }

        missedMessageReminders = BinarySetting().apply {
            on = SettingsModel.areRemindersEnabled()
            displayKey = getString(R.string.setting_reminder_title)

            listener = object : BinarySetting.BinarySettingEvents {
                override fun onChanged(binarySetting: BinarySetting, position: Int, newState: Boolean) {
                    // Splices the sub-rows first and persists afterwards, so the list reflects the
                    // new state even before the model is written.
                    showReminders(newState)

                    SettingsModel.setRemindersEnabled(newState)
                }

                // A tap on the row flips the stored state and then goes through onChanged, so taps
                // and direct switch changes share one path.
                override fun onClicked(binarySetting: BinarySetting, position: Int) {
                    binarySetting.on = !binarySetting.on
                    onChanged(binarySetting, position, binarySetting.on)
                }
            }
        }

        allDisplayObjects.add(missedMessageReminders)

        // Runs without notifying because the list is still being built; with reminders on, the
        // four sub-rows land right after the toggle that was just added.
        showReminders(SettingsModel.areRemindersEnabled(),false)

        if (SettingsModel.isOverrideDoNotDisturbFeatureOn()) {
            overrideDoNotDisturb = BinarySetting().apply {
                on = SettingsModel.isOverridDoNotDisturbEnabled()
                displayKey = getString(R.string.setting_override_do_not_disturb)

                listener = object : BinarySetting.BinarySettingEvents {
                    override fun onChanged(binarySetting: BinarySetting, position: Int, newState: Boolean) {
                        showOverrideDoNotDisturb(newState)

                        SettingsModel.setOverrideDoNotDisturbEnabled(newState)
                    }

                    override fun onClicked(binarySetting: BinarySetting, position: Int) {
                        binarySetting.on = !binarySetting.on
                        onChanged(binarySetting, position, binarySetting.on)
                    }
                }
            }

            // Starts below the override toggle; if overriding is enabled, the call below swaps it
            // for the option rows.
            doNotDisturbOffDisclaimer = DisclaimerText(getString(R.string.setting_do_not_disturb_off_disclaimer))

            allDisplayObjects.add(EmptySpace())
            allDisplayObjects.add(overrideDoNotDisturb)
            allDisplayObjects.add(doNotDisturbOffDisclaimer)

            if (SettingsModel.isOverridDoNotDisturbEnabled()) {
                // Called only when enabled, since with notify false the hide path would find no
                // option rows to remove and do nothing.
                showOverrideDoNotDisturb(SettingsModel.isOverridDoNotDisturbEnabled(), false)
            }

            // This trailing spacer is added after any swap, so it always stays below either the
            // disclaimer or the option rows.
            allDisplayObjects.add(EmptySpace())
        }

        settingsAdapter.displayObjects = allDisplayObjects

        // Full refresh without item animations, as the row objects are all new.
        if (notify) {
            settingsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Inserts the reminder sub-rows just below the toggle or removes them, skipping the change if
     * they are already in the requested state. With notify false it only edits the list, which
     * refreshAdapter relies on while building.
     */
    private fun showReminders(show: Boolean, notify: Boolean = true) {
        if (notify) {
            // Redraws the toggle row itself before any insertion changes the positions after it.
            settingsAdapter.notifyItemChanged(allDisplayObjects.indexOf(missedMessageReminders))
        }

        // Matches by identity; if the toggle were absent, indexOfFirst would return -1 and the
        // insert point would become 0.
        var rindex: Int = (allDisplayObjects.indexOfFirst { it === missedMessageReminders })

        //Reminder options go right after the toggle row.
        rindex++

        if (show) {
            if (!allDisplayObjects.containsAll(reminderDisplayObjects)) {

                allDisplayObjects.addAll(rindex, reminderDisplayObjects)

                if (notify) {
                    settingsAdapter.notifyItemRangeInserted(rindex, reminderDisplayObjects.size)
                }
            }
        } else {
            // Example: with no sounds section the toggle is at 0, so the sub-rows fill 1 to 4 and
            // removal reports a range starting at 1 with length 4.
            if (allDisplayObjects.containsAll(reminderDisplayObjects)) {

                val start = allDisplayObjects.indexOf(reminderDisplayObjects.first())

                allDisplayObjects.removeAll(reminderDisplayObjects)

                if (notify) {
                    settingsAdapter.notifyItemRangeRemoved(start, reminderDisplayObjects.size)
                }
            }
        }
    }

    /**
     * Swaps the single row after the override toggle between the off-disclaimer and the six option
     * rows. Show removes that row before inserting the options there; hide puts the disclaimer
     * back first and then removes the options.
     */
    private fun showOverrideDoNotDisturb(show: Boolean, notify: Boolean = true) {
        if (notify) {
            settingsAdapter.notifyItemChanged(allDisplayObjects.indexOf(overrideDoNotDisturb))
        }

        var index: Int = (allDisplayObjects.indexOfFirst { it === overrideDoNotDisturb })
        log.info("Display override DND options : " + show)

        index++

        if (show) {
            // Removes whatever row sits directly after the toggle, which in the normal flow is the
            // off-disclaimer.
            allDisplayObjects.removeAt(index)

            if (notify) {
                settingsAdapter.notifyItemRemoved(index)
            }

            if (!allDisplayObjects.containsAll(overrideDoNotDisturbDisplayObjects)) {

                allDisplayObjects.addAll(index, overrideDoNotDisturbDisplayObjects)

                if (notify) {
                    settingsAdapter.notifyItemRangeInserted(index, overrideDoNotDisturbDisplayObjects.size)
                }
            }
        } else {
            if (allDisplayObjects.containsAll(overrideDoNotDisturbDisplayObjects)) {

                // Inserting first shifts the option rows down by one, which is why start is looked
                // up only after this insertion.
                allDisplayObjects.add(index, doNotDisturbOffDisclaimer)

                // Example: toggle at 6, so index is 7; the disclaimer goes to 7 and the options
                // start at 8, so the notifications are insert at 7 and remove 8 to 13.
                val start = allDisplayObjects.indexOf(overrideDoNotDisturbDisplayObjects.first())

                allDisplayObjects.removeAll(overrideDoNotDisturbDisplayObjects)

                if (notify) {
                    // Sent in the same order as the edits: the insert first, then the removal at
                    // positions already shifted by it.
                    settingsAdapter.notifyItemInserted(index)
                    settingsAdapter.notifyItemRangeRemoved(start, overrideDoNotDisturbDisplayObjects.size)
                }
            }
        }
    }

    /**
     * Builds the rows shown while overriding is on. The volume row and on-disclaimer come before
     * the header, so the header sits between the disclaimer and the three override toggles.
     */
    private fun createOverrideDoNotDisturbDisplayObjects(): List<Any> {
        // Read once for the initial label; functionUpdate reads it again later so the row can
        // follow model changes.
        val volume = SettingsModel.getOverrideDoNotDisturbVolume()

        val displayObjects = ArrayList<Any>()

        val doNotDisturbVolume = SingleValueSetting().apply {
            displayKey = getString(R.string.setting_do_not_disturb_volume)
            displayValue = volume.name

            functionUpdate = {
                val oldValue = displayValue
                displayValue = SettingsModel.getOverrideDoNotDisturbVolume().name
                oldValue != displayValue
            }

            listener = object : SingleValueSetting.SingleValueSettingEvents {
                override fun onClicked() {
                    delegate?.selectType(SettingsModel.OVERRIDE_DO_NOT_DISTURB_VOLUME)
                }
            }
        }

        displayObjects.add(doNotDisturbVolume)

        val onDisclaimer = DisclaimerText(getString(R.string.setting_do_not_disturb_on_disclaimer))
        displayObjects.add(onDisclaimer)

        val header = DisplaySetting(DisplaySetting.Companion.Type.HEADER, getString(R.string.setting_do_not_disturb_header)).apply {
            displayKey = getString(R.string.setting_do_not_disturb_header)
        }

        val override_do_not_disturb_alarm = BinarySetting().apply {
            on = SettingsModel.isOverrideDoNotDisturbAlarm()
            displayKey = getString(R.string.setting_override_do_not_disturb_alarm)

            listener = object : BinarySetting.BinarySettingEvents {
                // These three toggles only persist their state; unlike the section toggles, they
                // add or remove no rows.
                override fun onChanged(binarySetting: BinarySetting, position: Int, newState: Boolean) {
                    SettingsModel.setOverrideDoNotDisturbAlarm(newState)
                }

                override fun onClicked(binarySetting: BinarySetting, position: Int) {
                    binarySetting.on = !binarySetting.on
                    onChanged(binarySetting, position, binarySetting.on)
                }
            }
        }

        val override_do_not_disturb_standard_messages = BinarySetting().apply {
            on = SettingsModel.isOverrideDoNotDisturbStandardMessages()
            displayKey = getString(R.string.setting_override_do_not_disturb_standard_messages)

            listener = object : BinarySetting.BinarySettingEvents {
                override fun onChanged(binarySetting: BinarySetting, position: Int, newState: Boolean) {
                    SettingsModel.setOverrideDoNotDisturbStandardMessages(newState)
                }

                override fun onClicked(binarySetting: BinarySetting, position: Int) {
                    binarySetting.on = !binarySetting.on
                    onChanged(binarySetting, position, binarySetting.on)
                }
            }
        }

        val override_do_not_disturb_priority_messages = BinarySetting().apply {
            on = SettingsModel.isOverrideDoNotDisturbPriorityMessages()
            displayKey = getString(R.string.setting_override_do_not_disturb_priority_messages)

            listener = object : BinarySetting.BinarySettingEvents {
                override fun onChanged(binarySetting: BinarySetting, position: Int, newState: Boolean) {
                    SettingsModel.setOverrideDoNotDisturbPriorityMessages(newState)
                }

                override fun onClicked(binarySetting: BinarySetting, position: Int) {
                    binarySetting.on = !binarySetting.on
                    onChanged(binarySetting, position, binarySetting.on)
                }
            }
        }

        displayObjects.add(header)
        displayObjects.add(override_do_not_disturb_alarm)
        displayObjects.add(override_do_not_disturb_standard_messages)
        displayObjects.add(override_do_not_disturb_priority_messages)
        return displayObjects
    }

    /**
     * Builds the reminder sub-rows with a leading spacer, so the spacer is added and removed
     * together with them. Each value row refreshes its label from SettingsModel and opens its own
     * picker type through the delegate.
     */
    private fun createReminderDisplayObjects(): List<Any> {

        val reminderToneSetting = SingleValueSetting()

        reminderToneSetting.displayKey = getString(R.string.title_reminder_tones)
        reminderToneSetting.displayValue = SettingsModel.getReminderTone().name

        // Refers to reminderToneSetting directly because this row is not built inside apply, so it
        // has no receiver to use.
        reminderToneSetting.functionUpdate = {
            val oldValue = reminderToneSetting.displayValue
            reminderToneSetting.displayValue = SettingsModel.getReminderTone().name
            oldValue != reminderToneSetting.displayValue
        }

        reminderToneSetting.listener = object : SingleValueSetting.SingleValueSettingEvents {
            override fun onClicked() {
                delegate?.selectType(SettingsModel.REMINDER_TONE_SETTING)
            }
        }

        val intervalSetting = SingleValueSetting().apply {
            displayKey = getString(R.string.title_reminder_intervals)
            displayValue = SettingsModel.getReminderInterval().name

            functionUpdate = {
                val oldValue = displayValue
                displayValue = SettingsModel.getReminderInterval().name
                oldValue != displayValue
            }

            listener = object : SingleValueSetting.SingleValueSettingEvents {
                override fun onClicked() {
                    delegate?.selectType(SettingsModel.REMINDER_INTERVAL_SETTING)
                }
            }
        }

        val maxSetting = SingleValueSetting()

        maxSetting.displayKey = getString(R.string.title_reminder_plays)
        maxSetting.displayValue = SettingsModel.getReminderMaxPlays().name

        maxSetting.functionUpdate = {
            val oldValue = maxSetting.displayValue
            maxSetting.displayValue = SettingsModel.getReminderMaxPlays().name
            oldValue != maxSetting.displayValue
        }

        maxSetting.listener = object : SingleValueSetting.SingleValueSettingEvents {
            override fun onClicked() {
                delegate?.selectType(SettingsModel.REMINDER_MAX_PLAYS_SETTING)
            }
        }

        val displayObjects = ArrayList<Any>()

        displayObjects.add(EmptySpace())
        displayObjects.add(reminderToneSetting)
        displayObjects.add(intervalSetting)
        displayObjects.add(maxSetting)

        return displayObjects
    }

    /**
     * Any model change triggers a full rebuild, which also resets the reminder and override
     * sub-rows to match the stored toggles.
     */
    override fun onSettingsUpdated() {
        refreshAdapter(true)
    }
}
