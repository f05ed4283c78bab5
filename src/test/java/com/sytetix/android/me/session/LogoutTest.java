/*
 * Drives the app from a logged-in home screen back to the login screen in two ways: through the
 * menu's logout item and its confirm dialog, and by the server's login server forcing dave off
 * with an admin-logout code. Both tests end in loggedOut, which shows the login activity and
 * checks that the app flag, the stored reconnection credentials and dave's node on the server all
 * report no session. Each test works inside its own AppHost, closed by try-with-resources.
 */
package com.sytetix.android.me.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.app.SytetixMeApplication;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.navigation.SytetixMeNavigationConstants;
import com.sytetix.android.ui.menu.MenuListAdapter;
import com.sytetix.protocol.server.ServerDirectoryNode;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging out: from the menu, and by the server; both end on the login screen with the session gone on both sides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class LogoutTest {
    /**
     * Installed before every test and removed after it, so each test starts with the device key
     * store in place and leaves none behind for the next.
     */
    @Before
    public void deviceKeyStore() {
        DeviceKeyStore.install();
    }

    @After
    public void noDeviceKeyStore() {
        DeviceKeyStore.remove();
    }

    @Test
    public void menuLogOutEndsOnTheLoginScreen() throws Exception {
        try (AppHost host = new AppHost()) {
            // home logs dave in with his password and hands back the navigation activity the rest
            // of the test drives.
            SytetixMeNavigationActivity home = host.home("dave", "dave-pw");
            // what the Menu tab's touch does (Robolectric's TabHost keeps the tab views out of the layout)
            AppHost.tab(home, SytetixMeNavigationConstants.MENU_TAB_INDEX);
            // The list only exists once the menu fragment is up, so findViewById can return null
            // until then; the null check comes before isShown.
            host.await("the menu", () -> home.findViewById(R.id.lv_menu) != null && home.findViewById(R.id.lv_menu).isShown());
            ListView menu = home.findViewById(R.id.lv_menu);
            // Scans every adapter entry for the logout item and clicks each match at its position,
            // with the position doubling as the row id.
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                Object item = menu.getAdapter().getItem(i);
                if (item instanceof MenuListAdapter.MenuItemData && ((MenuListAdapter.MenuItemData) item).getTextId() == R.id.menu_fragment_list_item_logout) {
                    menu.performItemClick(null, i, i);
                }
            }
            // Clicking logout only opens a confirm dialog; the right-hand action is the one that
            // logs out.
            host.await("the logout dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_action).performClick();

            // next waits for the login activity to start; the checks in loggedOut run against it.
            loggedOut(host, host.next(SytetixMeLoginActivity.class));
        }
    }

    @Test
    public void serverForcedDisconnectEndsOnTheLoginScreen() throws Exception {
        try (AppHost host = new AppHost()) {
            host.home("dave", "dave-pw");
            // The server drops dave by his directory object id; the same code 11421 must come back
            // as the login screen's error text below.
            host.server.getLoginServer().forceDisconnect(dave(host).getObjId().getId(), ServerErrorCodes.ERROR_11421_LOGOUT_BY_ADMIN);

            SytetixMeLoginActivity login = host.next(SytetixMeLoginActivity.class);
            TextView error = login.findViewById(R.id.login_error_message);
            assertEquals(host.app.getString(R.string.forced_disconnect_code_11421), error.getText().toString());
            loggedOut(host, login);
        }
    }

    /**
     * A logout counts only if all three sides agree: the app's flag, the saved reconnection
     * credentials, and the server's record of dave.
     */
    private static void loggedOut(AppHost host, SytetixMeLoginActivity login) {
        AppHost.show(login);
        assertFalse(((SytetixMeApplication) host.app).isLoggedIn());
        assertFalse(ReconnectionCredentials.existCredentials(host.app));
        assertFalse(dave(host).isLoggedIn());
    }

    /**
     * Looked up again on each call so every check reads the server's current node for dave.
     */
    private static ServerDirectoryNode dave(AppHost host) {
        return host.storage.getUser(new SytetixCaseInsensitiveString("dave"));
    }
}
