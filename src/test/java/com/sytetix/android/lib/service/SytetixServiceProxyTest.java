/*
 * Runs a real SytetixServer on two free local ports with the users file alone, starts
 * SytetixService under Robolectric and drives it through SytetixServiceProxy. The Recorder copies
 * every message the proxy hands in, and await polls that list by what code while idling the main
 * looper, so replies from the service's network threads can arrive. The test needs this order:
 * server up and chat bot logged in, preferences written, service bound and started, then login,
 * presence, chat and logout. tearDown stops the service before the server.
 */
package com.sytetix.android.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.sytetix.android.lib.service.server.SytetixServiceRunConfiguration;
import com.sytetix.protocol.client.ChatBot;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.server.ServerDirectoryNode;
import com.sytetix.protocol.server.SytetixServer;
import com.sytetix.protocol.server.SytetixServerConfig;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.server.VolatileServerStorage;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.Profile;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.ProfileUpdate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The service layer's job: the proxy starts and binds SytetixService, which connects over WebSocket
 * to a SytetixServer on 127.0.0.1 as the preferences say, logs in with a user of the server's data
 * file, and hands the login response, a chat from the server's chat bot and the logout back.
 */
@RunWith(RobolectricTestRunner.class)
public class SytetixServiceProxyTest {
    /**
     * Filled only by the Recorder and read only by await; nothing is ever removed, so awaiting a
     * what code a second time returns the first message that had it.
     */
    private final List<Message> received = new ArrayList<>();
    /**
     * Stays null if setup fails before start returns, which tearDown checks before closing.
     */
    private SytetixServer server;
    /**
     * Assigned after service is built, so a non-null proxy in tearDown also means service is set.
     */
    private SytetixServiceProxy proxy;
    private ServiceController<SytetixService> service;

    @Test
    public void logsInReceivesAChatAndLogsOut() throws Exception {
        SytetixServerConfig config = new SytetixServerConfig();
        config.tcpPort = freePort();
        // The chat bot reaches the server on tcpPort and the service's WebSocket uses httpPort.
        config.httpPort = freePort();
        // the chat bot's own client reaches the server over TCP
        Configuration.configure();
        Configuration.port = config.tcpPort;
        // Only the users file is loaded, without loadData, so the directory, shift and settings
        // files play no part here.
        VolatileServerStorage storage = SytetixServerMain.loadUsers(SytetixServerMain.USERS_FILE_CLASSPATH);
        server = SytetixServerMain.start(config, storage);
        // Looked up in the storage handed to the server, so its login state follows the bot's
        // session.
        ServerDirectoryNode bot = storage.getUser(new SytetixCaseInsensitiveString(ChatBot.CHATBOT_USERNAME));
        // Waits at most 400 steps of 50 ms, about 20 s; a timeout ends the loop without failing,
        // and the chat step below fails instead.
        for (int i = 0; i < 400 && !bot.isLoggedIn(); i++) {
            Thread.sleep(50);
        }

        Application app = RuntimeEnvironment.getApplication();
        SytetixSharedPreferences vsp = SytetixSharedPreferences.getInstance(app);
        // Points the service at the local server's httpPort under /vcp/, without TLS since secure
        // connection is off.
        vsp.setVdsHostName("127.0.0.1");
        vsp.setVdsPort(config.httpPort);
        vsp.setVdsVcpPath("/vcp/");
        vsp.setSecureConnection(false);
        // The same client type that is passed to PresenceUtil below.
        vsp.setClientType("sytetix_me");

        // Robolectric creates no service for startService/bindService: the test does, and gives
        // bindService its binder
        service = Robolectric.buildService(SytetixService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SytetixService.class), service.get().onBind(new Intent()));
        proxy = new SytetixServiceProxy(app, new Recorder(), vsp, new SytetixServiceRunConfiguration(
                false, SytetixServiceRunConfiguration.RelaunchMode.NONE, null, false, null, null, null, false, null));
        // Hands the service the start intent the proxy queued, with start id 1; otherwise the
        // service never gets its start command.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        await(2);
        // The credentials must match a line of the users file, the only user data loaded.
        proxy.logIn(new SytetixCaseInsensitiveString("alice"), "alice-pw", new AppInfo("test", "1"), null);
        LoginResponse login = (LoginResponse) await(101);
        assertEquals("alice", login.getUser().getUsername().toString());
        // as the app does after a login: the user comes online (the presence chats need)
        Profile online = new Profile(login.getUser().getObjId());
        online.setPresence(PresenceUtil.getDefaultPresence("sytetix_me", "available"));
        // Fire and forget: no reply to this update is awaited.
        proxy.send(601, new ProfileUpdate(online, null, null, null));

        proxy.sendChat(proxy.getChat(Collections.singletonList(bot.getUserId()), "hi", "hello", "normal", false));
        ChatMessage reply = (ChatMessage) await(200);
        assertEquals(bot.getUserId(), reply.getFromId());
        assertEquals("Alice Adams! What do you mean, hello?!", reply.getText());

        proxy.logout();
        // The answer to the logout is checked only for its class.
        assertEquals(Ack.class, await(102).getClass());
    }

    @After
    public void tearDown() {
        // The service stops and is destroyed before the server closes under it.
        if (proxy != null) {
            proxy.stopSytetixService();
            service.destroy();
        }
        if (server != null) {
            server.close();
        }
    }

    /**
     * Tries up to 400 times, 50 ms apart; each round first idles the main looper so handler
     * messages posted by the service reach the Recorder, then returns the obj of the first
     * received message with that what code.
     */
    private Object await(int what) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : received) {
                if (message.what == what) {
                    return message.obj;
                }
            }
            Thread.sleep(50);
        }
        // fail throws, so the null return is never reached.
        fail("no message " + what + " from the service; got " + received);
        return null;
    }

    /**
     * Port 0 lets the system pick a free port; the socket closes and the number is returned for
     * the server to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private class Recorder implements MessageTrafficHandler {
        @Override
        public boolean handleIncomingMessage(Message message) {
            // Copied with Message.obtain because the looper recycles the original after dispatch;
            // true marks it handled.
            received.add(Message.obtain(message));
            return true;
        }

        @Override
        public boolean handleOutgoingMessage(Message message) {
            // Outgoing messages pass through and are not recorded.
            return true;
        }

        @Override
        public void onServiceConnectivityChanged(boolean connected) {
        }
    }
}
