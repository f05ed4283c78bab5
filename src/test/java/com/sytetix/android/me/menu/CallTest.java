package com.sytetix.android.me.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sytetix.android.R;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.directory.profile.OtherUserProfileActivity;
import com.sytetix.protocol.server.ServerDirectoryNode;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.PresenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A call from the directory: the user's profile, as the directory has it, offers the number the
 * Sytetix Me user can call, and the call button hands it to the phone's dialer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "h1200dp")
public class CallTest {
    @Test
    public void callFromAProfileGoesToTheDialer() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            // bob uses Sytetix Me; dave, at work on a Sytetix One handset, has a direct number
            ServerDirectoryNode bob = host.storage.getUser("2");
            bob.setCallable(false);
            bob.setExternalAccess(true);
            ServerDirectoryNode dave = host.storage.getUser("4");
            dave.setCallable(true);
            dave.setExternalAccess(false);
            dave.setDidNumber("5550104");
            dave.setPresence(PresenceUtil.getDefaultPresence("available"));

            SytetixMeNavigationActivity home = host.home("bob", "bob-pw");
            host.await("Dave in the directory", () -> AppHost.show(home).contains("Dave Davis"));
            Screens.tap(home, "Dave Davis");
            OtherUserProfileActivity profile = host.next(OtherUserProfileActivity.class);
            AppHost.show(profile);
            profile.findViewById(R.id.user_profile_phone_button).performClick();
            Intent call = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:5550104", call.getDataString());
        }
    }
}
