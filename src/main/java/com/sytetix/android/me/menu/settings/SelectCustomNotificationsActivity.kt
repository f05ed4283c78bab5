/*
 * Hosts a SelectCustomNotificationsFragment and turns its type choice into a move to
 * CustomNotificationsActivity. onCreate sets the layout, may tint the status bar from an Int
 * intent extra, and fills the header. It then installs the fragment with this activity as its
 * delegate. When the fragment reports a type through selectType, the activity starts the next
 * screen with the "SELECTION" trigger. getNextActivity resolves that trigger to
 * CustomNotificationsActivity.
 */
package com.sytetix.android.me.menu.settings

import android.os.Bundle
import android.widget.TextView
import com.sytetix.android.R
import com.sytetix.android.me.menu.settings.selection.CustomNotificationsActivity
import com.sytetix.android.ui.app.AbstractSytetixActivity
import java.io.Serializable

class SelectCustomNotificationsActivity :
    AbstractSytetixActivity(),
    SelectCustomNotificationsFragment.NotificationAndSoundDelegate {

    val trigger = "SELECTION"

    /**
     * Any trigger other than trigger, including null, throws a RuntimeException.
     */
    override fun getNextActivity(stateChangeTrigger: String?): Class<out AbstractSytetixActivity> = when (stateChangeTrigger) {
        trigger -> CustomNotificationsActivity::class.java
        else -> throw RuntimeException("Unsupported activity change trigger: $stateChangeTrigger")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications_and_sound)
        (intent.getSerializableExtra("com.sytetix.android.ui.SytetixIntentExtra") as? Int?)?.let { window.statusBarColor = it }
        configureLayoutHeader()

        fragmentManager.beginTransaction().apply {
            val fragment = SelectCustomNotificationsFragment()
            // The delegate is set before commit so the fragment's selectType calls reach this
            // activity.
            fragment.delegate = this@SelectCustomNotificationsActivity
            replace(R.id.fragment, fragment)
            commit()
        }
    }

    private fun configureLayoutHeader() {
        // The header title depends on the SettingsModel flag: the notifications-and-sounds title
        // when it is true, the reminders title otherwise.
        findViewById<TextView>(R.id.actionbar_title).text = if (SettingsModel.isSelectCustomNotifications()) {
            getString(R.string.title_notifications_and_sounds_settings)
        } else {
            getString(R.string.settings_reminders)
        }
        findViewById<TextView>(R.id.actionbar_menu_back_button).setOnClickListener { onBackPressed() }
    }

    override fun selectType(type: Int) {
        // The chosen type is boxed as Serializable and sent with the same trigger that
        // getNextActivity accepts.
        startNextActivity(trigger, type as Serializable)
    }
}
