/*
 * Runs the server as a separate JVM, the way the README starts it, and drives a SytetixClient from
 * this JVM using the client settings file. The test waits for the server's TCP port to accept,
 * then for protocol negotiation, then for login. It sets alice available and expects chat_bot's
 * exact reply to "hi". The server process is destroyed and reaped in finally, whatever the
 * outcome.
 */
package com.sytetix.protocol.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.NullMessage;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The README's client example: SytetixServerMain in a process of its own, as the README starts it, and
 * a SytetixClient in this one with the client settings file, which logs in, makes itself available
 * and chats with chat_bot.
 */
public class OwnProcessClientTest {
	@Test
	public void clientSetsPresenceAndChatsWithServerInOtherProcess() throws Exception {
		// Starts the same JDK's java with this test's class path, so the server runs the classes
		// and data files under test; inheritIO merges its output into the test log.
		Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), SytetixServerMain.class.getName()).inheritIO().start();
		try {
			// Loads the client settings; the probe below uses the host and port taken from them.
			Configuration.configure();
			// Probes the port up to 600 times at 50 ms intervals, about 30 s in all, and stops at
			// the first connection that succeeds.
			for (int i = 0; i < 600; i++) {
				try (Socket probe = new Socket(Configuration.tcpHostname, Configuration.port)) {
					break;
				} catch (java.io.IOException notYet) {
					Thread.sleep(50);
				}
			}
			SytetixClient client = SytetixClient.getClient();
			LinkedBlockingQueue<ChatMessage> chats = new LinkedBlockingQueue<>();
			// Queues every incoming chat so the reply can be awaited with a timeout.
			client.getChatManager().registerChatReceiveListener(new VapMessageListener<NullMessage, ChatMessage>() {
				public void receivedVapMessage(ChatMessage m) { chats.add(m); }
				public void sentVapMessage(NullMessage m) {}
				public void receivedVapError(ErrorMessage e, NullMessage m) {}
				public void couldNotDeliverVapMessage(NullMessage m) {}
			});
			// Each wait polls for up to 400 × 50 ms = 20 s; login is only sent once negotiation
			// has finished.
			for (int i = 0; i < 400 && !client.getSessionManager().isProtocolNegotiationComplete(); i++)
				Thread.sleep(50);
			client.getSessionManager().login("alice", "alice-pw");
			for (int i = 0; i < 400 && !client.getSessionManager().isLoggedIn(); i++)
				Thread.sleep(50);
			client.getDirectoryManager().updatePresenceToAvailable();
			// Sends "hi" to conversation "100"; the reply text is expected to greet alice by her
			// display name.
			client.getChatManager().sendChat("hi", "100");
			// poll returns null once 20 s pass with no chat, and the assertNotNull turns that into
			// a failure.
			ChatMessage reply = chats.poll(20, TimeUnit.SECONDS);
			assertNotNull("chat_bot's reply", reply);
			assertEquals("Alice Adams! What do you mean, hi?!", reply.getText());
			client.close();
		} finally {
			// destroy is followed by waitFor so the server process has ended and released its
			// ports before the test returns.
			server.destroy();
			server.waitFor();
		}
	}
}
