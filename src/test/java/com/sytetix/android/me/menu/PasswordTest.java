package com.sytetix.android.me.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.sytetix.android.R;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.session.SytetixMeLoginActivity;
import com.sytetix.android.ui.directory.ChangePasswordActivity;
import com.sytetix.android.ui.menu.settings.SettingsActivity;
import com.sytetix.protocol.server.ServerDirectoryNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Changing the password in the settings: the server takes the new one when the current one is
 * right, and the new one logs the user in next time.
 */
@RunWith(RobolectricTestRunner.class)
// a tall screen shows every row of the menu
@Config(shadows = AppHost.PlayServices.class, qualifiers = "h1200dp")
public class PasswordTest {
    @Test
    public void newPasswordWorksAtTheNextLogin() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixMeNavigationActivity home = host.home("dave", "dave-pw");
            ServerDirectoryNode dave = host.storage.getUser("4");
            Screens.menuTab(home);
            Screens.tap(home, home.getString(R.string.menu_fragment_list_item_settings));
            host.next(SettingsActivity.class).findViewById(R.id.settings_password).performClick();

            change(host.next(ChangePasswordActivity.class), "dave-pw", "dave-new-pw");
            host.await("the new password on the server", () -> "dave-new-pw".equals(dave.getPassword()));
            host.await("the confirmation", () -> home.getString(R.string.password_change_successful).equals(ShadowToast.getTextOfLatestToast()));

            // a wrong current password leaves the password as it is
            ((SettingsActivity) host.back()).findViewById(R.id.settings_password).performClick();
            change(host.next(ChangePasswordActivity.class), "not-dave-pw", "other-pw");
            host.back();
            host.back(); // from the settings to the home screen, and out
            Screens.menuTab(home);
            Screens.tap(home, home.getString(R.string.menu_fragment_list_item_logout));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_action).performClick();
            host.logIn(host.next(SytetixMeLoginActivity.class), "dave", "dave-new-pw");
            host.next(SytetixMeNavigationActivity.class);
            assertEquals("dave-new-pw", dave.getPassword());
        }
    }

    /** Fills in the current password and the new one twice, and presses the button. */
    private static void change(ChangePasswordActivity screen, String current, String password) {
        AppHost.show(screen);
        ((EditText) screen.findViewById(R.id.current_password)).setText(current);
        ((EditText) screen.findViewById(R.id.password1)).setText(password);
        ((EditText) screen.findViewById(R.id.password2)).setText(password);
        Screens.tap(screen, screen.getString(R.string.layout_change_password_button));
    }
}
