package com.sytetix.android.me.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.app.SytetixMeApplication;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.directory.profile.OtherUserProfileActivity;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.server.SytetixServerConfig;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Inter-app actions: another app opens a URI of each form (voalteme://, sytetix://x-callback-url/, P2
 * sytetix://?action=) and the app does what it names, calling back x-success or x-error: profile, chat, voice, search,
 * contacts, home and logout for a logged-in user; config, autoconfig and login (single sign-on: the autoconfig
 * offers the service, its button opens it, the service's login action carries the session token) for a logged-out one.
 * The "open" action (a Branch link) runs in ConfigureTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InterAppTest {
    @Before
    public void deviceKeyStore() {
        DeviceKeyStore.install();
    }

    @After
    public void noDeviceKeyStore() {
        DeviceKeyStore.remove();
    }

    @Test
    public void actionsOfALoggedInUser() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            host.home("bob", "bob-pw");

            view(host, "voalteme://x-callback-url/profile?username=carol&x-source=caller");
            assertTrue(AppHost.show(host.next(OtherUserProfileActivity.class)).contains("Ext. 5101"));
            host.back();
            // bob's own profile is no action for another app: x-error
            view(host, "voalteme://x-callback-url/profile?username=bob&x-error=caller://failed");
            assertEquals("caller://failed?error-code=403&error-message=Action%20unavailable", host.opened("caller://failed").toString());

            view(host, "sytetix://x-callback-url/chat?username=carol&textContent=Rounds%3F&x-source=caller");
            assertTrue(AppHost.show(host.next(ChatActivity.class)).containsAll(Arrays.asList("Carol Clark", "Rounds?")));
            host.back();
            // the chat's back goes to the home screen
            host.next(SytetixMeNavigationActivity.class);
            view(host, "sytetix://?action=text&arg=alice@sytetix&callBackURL=caller://back");
            assertTrue(AppHost.show(host.next(ChatActivity.class)).contains("Alice Adams"));
            host.back();
            host.next(SytetixMeNavigationActivity.class);

            view(host, "voalteme://x-callback-url/voice?username=carol&x-source=caller");
            // the dialer, to call the number the directory gives
            host.opened("tel:");

            SytetixMeNavigationActivity home = view(host, "voalteme://x-callback-url/search?query=carol&x-source=caller");
            host.await("the search", () -> AppHost.show(home).contains("carol"));
            view(host, "voalteme://x-callback-url/contacts?x-source=caller");
            host.await("the contacts", () -> AppHost.show(home).contains("My Contacts"));
            view(host, "voalteme://x-callback-url/home?x-source=caller");
            host.await("the home screen", () -> AppHost.show(home).contains("Offline Users"));

            view(host, "voalteme://x-callback-url/logout?x-success=caller://loggedout");
            host.await("the logout dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_action).performClick();
            // logged out, the login screen opens the caller's x-success
            host.next(SytetixMeLoginActivity.class);
            assertEquals("caller://loggedout", host.opened("caller://loggedout").toString());
        }
    }

    @Test
    public void actionsThatConfigureAndLogIn() throws Exception {
        SytetixServerConfig[] server = new SytetixServerConfig[1];
        try (AppHost host = new AppHost(config -> RunCertificate.autoconfig(server[0] = config,
                ",\"sso\":{\"use\":\"optional\",\"providers\":[{\"name\":\"Hospital ID\",\"url\":\"https://id.example/sign-on\"}]}"))) {
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance(host.app);
            prefs.setVdsPort(1);
            // another app names the server (with autoconfig off)
            host.view("voalteme://x-callback-url/config?host=127.0.0.1&port=" + server[0].httpPort + "&x-source=caller");
            host.next(SytetixMeLoginActivity.class);
            assertEquals("ws://127.0.0.1:" + server[0].httpPort + "/vcp/", Configuration.webSocketUrl);

            // another app names the configuration server, whose autoconfig offers a sign-on service
            host.view("voalteme://x-callback-url/autoconfig?host=127.0.0.1&port=" + server[0].httpsPort + "&x-source=caller");
            SytetixMeLoginActivity login = host.next(SytetixMeLoginActivity.class);
            String secure = "wss://127.0.0.1:" + server[0].httpsPort + "/vcp/";
            host.await("the sign-on button", () -> secure.equals(Configuration.webSocketUrl) && AppHost.show(login).contains("Log In with Hospital ID"));

            // the service signs bob on (a session on the server) and gives the app its token
            tap(login.getWindow().getDecorView(), "Log In with Hospital ID");
            assertEquals("https://id.example/sign-on", host.opened("https://id.example/").toString());
            host.storage.getUser(new SytetixCaseInsensitiveString("bob")).setSessionToken("signed-on");
            host.view("sytetix://x-callback-url/login?username=bob&sytetixSessionToken=signed-on&x-source=sso");
            host.next(SytetixMeLoginActivity.class);
            host.next(SytetixMeNavigationActivity.class);
            assertEquals("Bob Brown", ((SytetixMeApplication) host.app).getLoggedInUser().getDisplayName());
        }
    }

    /** Taps the button that shows the text. */
    private static boolean tap(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Another app opens the URI: the splash takes it and hands it to the home screen. */
    private static SytetixMeNavigationActivity view(AppHost host, String uri) throws Exception {
        host.view(uri);
        return host.next(SytetixMeNavigationActivity.class);
    }
}
