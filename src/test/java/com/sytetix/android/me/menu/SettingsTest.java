/*
 * Drives the notification settings end to end under Robolectric. A Pref stored for server user "2"
 * reaches the device's shared preferences at login. The test then walks from the menu tab through
 * the settings list to the sounds screen and picks one option in each of four rows. It finishes by
 * waiting until the server's Pref holds the stored form of each choice, and by checking that the
 * device preferences hold the same reminder values.
 */
package com.sytetix.android.me.menu;

import static org.junit.Assert.assertEquals;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.menu.settings.SelectCustomNotificationsActivity;
import com.sytetix.android.me.menu.settings.SettingsModel;
import com.sytetix.android.me.menu.settings.selection.CustomNotificationsActivity;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.menu.settings.SettingsActivity;
import com.sytetix.protocol.server.ServerDirectoryNode;
import com.sytetix.protocol.vap.datamodel.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Notifications and sounds: the user's preferences on the server reach the app at login; a tone,
 * reminder or override volume chosen in the settings is kept on the device and sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
// a tall screen shows every row of the settings
@Config(shadows = AppHost.PlayServices.class, qualifiers = "h1200dp")
public class SettingsTest {
    @Test
    public void tonesRemindersAndVolumeGoToTheServerAndComeBackAtLogin() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance(host.app);
            // the autoconfig's features: custom text tones, overriding Do Not Disturb
            prefs.setCustomTextTone(true);
            prefs.setOverrideMuteSwitchFeatureEnabled(true);
            // User "2" in the host's storage is the account that logs in below as bob, so its Pref
            // is the one the app reads at login and writes back to afterwards.
            ServerDirectoryNode bob = host.storage.getUser("2");
            Pref stored = new Pref();
            stored.setNotificationReminders(true);
            stored.setNotificationReminderInterval(120);
            stored.setRingtoneText("beep_once");
            stored.setOverrideMuteSwitch(true);
            bob.setPref(stored);

            SytetixMeNavigationActivity home = host.home("bob", "bob-pw");
            // The interval 120 exists only in the server-side Pref, so seeing it in the device
            // preferences shows that login delivered the stored preferences; await polls because
            // that delivery is not immediate.
            host.await("bob's preferences", () -> prefs.getReminderToneInterval() == 120);
            // The stored ringtone key beep_once comes back from the settings model as the tone's
            // display name, Beep Once.
            assertEquals("Beep Once", SettingsModel.INSTANCE.getTextTone(false).getName());

            Screens.menuTab(home);
            Screens.tap(home, home.getString(R.string.menu_fragment_list_item_settings));
            SettingsActivity settings = host.next(SettingsActivity.class);
            settings.findViewById(R.id.settings_notifications_and_sounds).performClick();
            SelectCustomNotificationsActivity sounds = host.next(SelectCustomNotificationsActivity.class);
            AppHost.show(sounds);

            // Each choice opens its own selection screen and returns here before the next one, so
            // the four calls run one after another against the same sounds screen.
            choose(host, sounds, R.string.setting_standard_messages, "Alarm Beep");
            choose(host, sounds, R.string.title_reminder_intervals, "10 minutes");
            choose(host, sounds, R.string.title_reminder_plays, "5 times");
            choose(host, sounds, R.string.setting_do_not_disturb_volume, host.app.getString(R.string.setting_do_not_disturb_volume_low));
            // The server holds stored forms of the picked labels: Alarm Beep becomes alarmbeep3,
            // and 10 minutes becomes 600, in the same seconds unit as the 120 stored above.
            host.await("the choices on the server", () -> "alarmbeep3".equals(bob.getPref().getRingtoneText())
                    && bob.getPref().getNotificationReminderInterval() == 600 && bob.getPref().getNotificationReminderMaxPlays() == 5
                    && bob.getPref().getOverrideMuteVolumeModifier() == SettingsModel.OVERRIDE_VOLUME_MODIFIER_LOW);
            assertEquals(600, prefs.getReminderToneInterval());
            assertEquals(5, prefs.getReminderToneMaxPlays());
        }
    }

    /** Opens the row, taps the option and goes back, which saves the choice. */
    private static void choose(AppHost host, SelectCustomNotificationsActivity sounds, int row, String option) throws Exception {
        Screens.tap(sounds, sounds.getString(row));
        CustomNotificationsActivity selection = host.next(CustomNotificationsActivity.class);
        AppHost.show(selection);
        Screens.tap(selection, option);
        // Going back from the selection screen is the step that saves, so each choice reaches the
        // device and the server only after this call.
        host.back();
    }
}
