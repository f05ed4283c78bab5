/*
 * Hosts one settings selection screen, where the serializable extra chooses both the
 * SelectionDelegate that drives the list and the title shown in the custom action bar. onCreate
 * builds the delegate and hands it to the selection fragment, reusing a fragment the manager
 * restored if there is one. It then sets up the action bar, whose back button routes into
 * onBackPressed. Leaving by either back path first passes the current selections to the delegate
 * through the fragment, then navigates up.
 */
package com.sytetix.android.me.menu.settings.selection

import android.annotation.SuppressLint
import android.app.ActionBar
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.sytetix.android.R
import com.sytetix.android.me.menu.settings.SettingsModel
import com.sytetix.android.me.menu.settings.selection.delegate.OverrideVolumeSelectors
import com.sytetix.android.me.menu.settings.selection.delegate.ReminderIntervalSelector
import com.sytetix.android.me.menu.settings.selection.delegate.ReminderPlaysSelector
import com.sytetix.android.me.menu.settings.selection.delegate.ReminderToneSelectors
import com.sytetix.android.me.menu.settings.selection.delegate.TextToneSelectors
import com.sytetix.android.ui.app.AbstractSytetixActivity
import java.io.Serializable

class CustomNotificationsActivity : AbstractSytetixActivity(), View.OnClickListener {
    /**
     * Assigned in onCreate; onBackPressed depends on it being set.
     */
    private lateinit var fragment : SytetixMeSelectionFragment

    override fun onClick(v: View?) {
        if (v?.id == R.id.actionbar_menu_back_button) {
            onBackPressed()
        }
    }

    /**
     * This screen never hands off to another activity, so any state-change request ends in an
     * exception.
     */
    override fun getNextActivity(stateChangeTrigger: String?): Class<out AbstractSytetixActivity> {
        throw RuntimeException("Unexpected activity change")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selection)

        // Each known key maps to its own delegate; the two message sound keys share
        // TextToneSelectors and differ only by the priority flag. An unknown key throws, while a
        // missing extra gives null.
        val delegate: SelectionDelegate? = when (extraSerializableData) {
            SettingsModel.REMINDER_TONE_SETTING -> ReminderToneSelectors(this)
            SettingsModel.REMINDER_INTERVAL_SETTING -> ReminderIntervalSelector(this)
            SettingsModel.REMINDER_MAX_PLAYS_SETTING -> ReminderPlaysSelector(this)
            SettingsModel.STANDARD_MESSAGE_SOUND_SETTING -> TextToneSelectors(false)
            SettingsModel.PRIORITY_MESSAGE_SOUND_SETTING -> TextToneSelectors(true)
            SettingsModel.OVERRIDE_DO_NOT_DISTURB_VOLUME -> OverrideVolumeSelectors(this)
            null -> null
            else -> throw RuntimeException("Unknown selection type")
        }

        // A fragment restored after recreation is reused, but it still gets the freshly built
        // delegate. The transaction runs only for a new fragment, so a second copy is never added.
        val restored = fragmentManager.findFragmentById(R.id.fragment) as? SytetixMeSelectionFragment
        fragment = restored ?: SytetixMeSelectionFragment()
        // A null delegate, meaning no extra was supplied, stops onCreate here with an exception,
        // so the fragment never builds its view without one.
        fragment.delegate = delegate ?: throw UninitializedPropertyAccessException("lateinit property delegate has not been initialized")
        if (restored == null) {
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.fragment, fragment)
            transaction.commit()
        }

        setupActionbar(actionBar, getSelectionTitle(extraSerializableData))
    }

    /**
     * Titles follow the same keys handled in onCreate; null and unknown keys both fall back to the
     * generic settings title.
     */
    private fun getSelectionTitle(extraSerializableData: Serializable?): String = when (extraSerializableData) {
        SettingsModel.REMINDER_TONE_SETTING -> getString(R.string.title_reminder_tones)
        SettingsModel.REMINDER_INTERVAL_SETTING -> getString(R.string.title_reminder_intervals)
        SettingsModel.REMINDER_MAX_PLAYS_SETTING -> getString(R.string.title_reminder_plays)
        SettingsModel.STANDARD_MESSAGE_SOUND_SETTING -> getString(R.string.setting_standard_messages)
        SettingsModel.PRIORITY_MESSAGE_SOUND_SETTING -> getString(R.string.setting_priority_messages)
        SettingsModel.OVERRIDE_DO_NOT_DISTURB_VOLUME -> getString(R.string.setting_do_not_disturb_volume)
        null -> getString(R.string.action_settings)
        else -> getString(R.string.action_settings)
    }

    @SuppressLint("InflateParams")
    private fun setupActionbar(actionBar: ActionBar?, title: String) {
        if (actionBar == null) {
            return
        }
        // Only the custom view is displayed; its title and back button are then found by id
        // through the activity.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBar.setCustomView(layoutInflater.inflate(R.layout.action_bar_menu, null))

        val titleTextView = findViewById<TextView>(R.id.actionbar_title)
        titleTextView.text = title

        val actionBarBackButton = findViewById<TextView>(R.id.actionbar_menu_back_button)
        actionBarBackButton.text = getString(R.string.actionbar_back)
        actionBarBackButton.setOnClickListener(this)
    }

    override fun onBackPressed() {
        // Selections are reported before navigating up, so the delegate receives the final state
        // of the list.
        fragment.onSelectionComplete()
        navigateUp()
        setEndActivityTransaction()
    }
}
