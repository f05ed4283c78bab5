package com.sytetix.android.me.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.app.SytetixMeApplication;
import com.sytetix.protocol.server.ServerDirectoryNode;
import com.sytetix.protocol.server.SytetixServer;
import com.sytetix.protocol.server.SytetixServerConfig;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Logging in: the session outlives a dropped connection (the app continues it with continue_req, keeping its
 * token). The password, right and wrong, runs in SytetixMeRunTest, single sign-on in InterAppTest, the PIN in
 * menu.PinLockTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class LoginTest {
    @Before
    public void deviceKeyStore() {
        DeviceKeyStore.install();
    }

    @After
    public void noDeviceKeyStore() {
        DeviceKeyStore.remove();
    }

    @Test
    public void droppedConnectionContinuesTheSession() throws Exception {
        SytetixServerConfig[] settings = new SytetixServerConfig[1];
        try (AppHost host = new AppHost(config -> settings[0] = config)) {
            host.home("dave", "dave-pw");
            ServerDirectoryNode dave = host.storage.getUser(new SytetixCaseInsensitiveString("dave"));
            String session = dave.getSessionToken();

            // the server goes away, and comes back on the same ports with the sessions it holds
            host.server.close();
            host.await("the dropped connection", () -> !dave.isConnected());
            SytetixServer restarted = SytetixServerMain.start(settings[0], host.storage);
            try {
                host.await("dave back on the server", dave::isConnected);
                assertEquals(session, dave.getSessionToken());
                assertTrue(((SytetixMeApplication) host.app).isLoggedIn());
            } finally {
                restarted.close();
            }
        }
    }
}
