package com.sytetix.android.me;

import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.session.SytetixMeLoginActivity;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (README): the launcher activity leads to the login screen; a wrong password shows the
 * message for the server's code, the right one of a data-file user leads to the home screen, which
 * shows the user's name (the first list of the Directory tab: the user's department). Each screen is printed with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class SytetixMeRunTest {
    @Test
    public void launcherLeadsThroughTheLoginToTheHomeScreen() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            AppHost.show(host.launch());
            SytetixMeLoginActivity login = host.next(SytetixMeLoginActivity.class);
            AppHost.show(login);

            String wrongPassword = ErrorUtil.getErrorMessage(login, ServerErrorCodes.ERROR_11413_WRONG_PASSWORD);
            host.logIn(login, "bob", "not-bob-pw");
            TextView error = login.findViewById(R.id.login_error_message);
            host.await(wrongPassword, () -> error.isShown() && error.getText().toString().equals(wrongPassword));
            AppHost.show(login);

            host.logIn(login, "bob", "bob-pw");
            SytetixMeNavigationActivity home = host.next(SytetixMeNavigationActivity.class);
            host.await("the user's name on the home screen", () -> AppHost.texts(home).contains("Bob Brown"));
            AppHost.show(home);
        }
    }
}
