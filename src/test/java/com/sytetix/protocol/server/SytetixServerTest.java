/*
 * Integration tests that start one server for the whole class and drive it through a real client.
 * startServer picks two free loopback ports and points the client configuration at the TCP one. It
 * then loads the users, starts the server and waits until the chat bot user shows as logged in.
 * Each test connects through connect, directly or through login: connect configures the client,
 * obtains it, attaches a listener that pushes selected incoming messages into the received queue,
 * and polls until the connection is ready. await then takes the expected message from that queue.
 * The server, storage and config are static and shared by every test, while the client is closed
 * after each one.
 */
package com.sytetix.protocol.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytetix.protocol.client.AbstractClientListener;
import com.sytetix.protocol.client.ChatBot;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.util.FileUtil;
import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.DeviceInfo;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.CallCancelNotification;
import com.sytetix.protocol.vap.message.CallHistoryResponse;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server as SytetixServerMain starts it (users from the shipped data file, the ChatBot), on
 * 127.0.0.1 and free ports, with a SytetixClient over TCP or WebSocket.
 */
public class SytetixServerTest {
	/**
	 * Shared by all tests and set once in startServer, so server-side state such as who is logged
	 * in carries from one test to the next.
	 */
	private static SytetixServer server;
	private static VolatileServerStorage storage;
	private static SytetixServerConfig config;
	private SytetixClient client;
	/**
	 * JUnit 4 makes a new instance for each test, so each test starts with an empty queue that
	 * only its own listener fills.
	 */
	private LinkedBlockingQueue<VapMessage> received = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void startServer() throws Exception {
		config = new SytetixServerConfig();
		config.tcpPort = freePort();
		config.httpPort = freePort();
		// configureClient reads config.tcpPort, so it must run after the ports are assigned and
		// before the server starts.
		configureClient(false);
		// The users must be loaded before start, because the server is handed this storage and the
		// bot lookup below reads from it.
		storage = SytetixServerMain.loadUsers(SytetixServerMain.USERS_FILE_CLASSPATH);
		server = SytetixServerMain.start(config, storage);
		ServerDirectoryNode bot = storage.getUser(new SytetixCaseInsensitiveString(ChatBot.CHATBOT_USERNAME));
		// Polls up to 200 times at 50 ms, about 10 seconds, for the bot's own login to finish
		// before any test chats with it.
		for (int i = 0; i < 200 && !bot.isLoggedIn(); i++)
			Thread.sleep(50);
		assertTrue("chat_bot logged in", bot.isLoggedIn());
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	@After
	public void closeClient() {
		// Null when a test never called connect, such as the HTTP-only tests.
		if (client != null)
			client.close();
	}

	@Test
	public void loginAndLogoutOverTcp() throws Exception {
		loginAndLogout(false);
	}

	@Test
	public void loginAndLogoutOverWebSocket() throws Exception {
		loginAndLogout(true);
	}

	@Test
	public void wrongPasswordGetsServerErrorCode() throws Exception {
		connect(false);
		// A rejected login comes back through receivedLoginError, which queues the ErrorMessage
		// that await picks up here.
		client.getSessionManager().login(loginRequest("alice", "wrong"));
		assertEquals(Integer.valueOf(ServerErrorCodes.ERROR_11413_WRONG_PASSWORD), await(ErrorMessage.class).getErrorCode());
	}

	@Test
	public void chatToChatBotGetsReply() throws Exception {
		login("alice", "alice-pw");
		client.getDirectoryManager().updatePresenceToAvailable();
		// The expected reply echoes both Alice's display name and the sent text.
		client.getChatManager().sendChat("hi", "100");
		assertEquals("Alice Adams! What do you mean, hi?!", await(ChatMessage.class).getText());
	}

	@Test
	public void alarmCommandBringsWctpRequestAndReplyReachesServer() throws Exception {
		final CountDownLatch replyReceived = new CountDownLatch(1);
		// The WCTP reply produces no message back to the client, so the test watches the server's
		// message handler log for a received line that mentions wctp_reply.
		Handler serverLog = new Handler() {
			public void publish(LogRecord record) {
				if (record.getMessage().startsWith("Rcvd:") && record.getMessage().contains("wctp_reply"))
					replyReceived.countDown();
			}
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger(DefaultVapMessageHandler.class.getName()).addHandler(serverLog);
		try {
			login("alice", "alice-pw");
			client.getDirectoryManager().updatePresenceToAvailable();
			client.getChatManager().sendChat(ChatBot.ALARM_COMMAND, "100");
			WctpRequest alarm = await(WctpRequest.class);
			assertEquals("alarm", alarm.getText());
			client.getAlarmManager().sendReply(new WctpReply(alarm, "yes"));
			assertTrue(replyReceived.await(10, TimeUnit.SECONDS));
		} finally {
			// Removed in finally so the handler does not outlive this test, even when an assertion
			// fails.
			Logger.getLogger(DefaultVapMessageHandler.class.getName()).removeHandler(serverLog);
		}
	}

	@Test
	public void directoryRequestReturnsStoredUser() throws Exception {
		login("alice", "alice-pw");
		// Object id 2 is Bob, the same user loginAndLogout checks through storage.getUser("2").
		client.getDirectoryManager().sendDirectoryRequest(VapMessage.borrowDirectoryRequest(
				DirectoryObjectId.createUserObjId("2"), Collections.singleton("none"), null));
		User bob = await(DirectoryResponse.class).getNodes().get(0);
		assertEquals("Bob Brown", bob.getDisplayName());
		assertEquals("bob", bob.getUsername().toString());
	}

	@Test
	public void presenceChangeComesBackAsDirectoryUpdate() throws Exception {
		login("carol", "carol-pw");
		client.getDirectoryManager().updatePresenceToAvailable();
		// The server sends the presence change back to the same client; its first node is Carol,
		// with object id 3.
		User carol = await(DirectoryUpdate.class).getNodes().get(0);
		assertEquals("3", carol.getObjId().getId());
		assertEquals("available", carol.getPresence().getPresenceStyle());
	}

	@Test
	public void autoconfigServesFileOrDefault() throws Exception {
		HttpResponse<String> found = http("GET", "/rest/v2/autoconfig/sytetix_me");
		assertEquals(200, found.statusCode());
		// Both sides are trimmed so trailing newlines in the file or in the body do not break the
		// comparison.
		assertEquals(FileUtil.readFile(new File(config.autoconfigDirPath, "sytetix_me.json")).trim(), found.body().trim());
		String unknown = http("GET", "/rest/v2/autoconfig/no_such_key").body();
		// A key with no file falls back to a default configuration; the body is used as the
		// failure message.
		assertTrue(unknown, unknown.contains("\"host\":\"config-host.example\""));
	}

	@Test
	public void corsPreflightGetsHeaders() throws Exception {
		HttpHeaders preflight = http("OPTIONS", "/rest/v2/echo").headers();
		// The preflight echoes the Origin header that http always sends.
		assertEquals("http://origin.test", preflight.firstValue("Access-Control-Allow-Origin").get());
		assertEquals("true", preflight.firstValue("Access-Control-Allow-Credentials").get());
		assertEquals("86400", preflight.firstValue("Access-Control-Max-Age").get());
		assertTrue(preflight.firstValue("Access-Control-Allow-Methods").get().contains("OPTIONS"));
	}

	private void loginAndLogout(boolean webSocket) throws Exception {
		connect(webSocket);
		client.getSessionManager().login(loginRequest("bob", "bob-pw"));
		assertEquals("bob", await(LoginResponse.class).getUser().getUsername().toString());
		client.getSessionManager().logout();
		await(Ack.class);
		// Checked in server storage directly after the logout Ack, since the client gets no
		// further message about it.
		assertTrue(!storage.getUser("2").isLoggedIn());
	}

	private void login(String username, String password) throws Exception {
		connect(false);
		client.getSessionManager().login(loginRequest(username, password));
		await(LoginResponse.class);
	}

	private void connect(boolean webSocket) throws Exception {
		// Configuration is rewritten for each connection, before the client is obtained, so the
		// transport choice applies to this connection.
		configureClient(webSocket);
		client = SytetixClient.getClient();
		// Only login, logout, chat, alarm and directory messages are queued; the call callbacks do
		// nothing.
		new AbstractClientListener(client) {
			public void receivedCallCancelNotification(CallCancelNotification m) {}
			public void receivedCallHistoryResponse(CallHistoryResponse m) {}
			public void receivedCallNotification(CallNotification m) {}
			public void receivedLoginResponse(LoginResponse m) { received.add(m); }
			public void receivedLoginError(ErrorMessage m, LoginRequest r) { received.add(m); }
			public void receivedLogoutAck(Ack m) { received.add(m); }
			public void receivedChatMessage(ChatMessage m) { received.add(m); }
			public void receivedWctpRequest(WctpRequest m) { received.add(m); }
			public void receivedDirectoryResponse(DirectoryResponse m) { received.add(m); }
			public void receivedDirectoryUpdate(DirectoryUpdate m) { received.add(m); }
		};
		// Waits up to about 10 seconds, polling at 50 ms.
		for (int i = 0; i < 200 && !client.isConnectionReady(); i++)
			Thread.sleep(50);
		assertTrue("connection ready", client.isConnectionReady());
	}

	private <T extends VapMessage> T await(Class<T> type) throws InterruptedException {
		// The 10 second deadline covers the whole search, not each poll; once it passes, poll gets
		// a zero or negative timeout, returns at once, and the loop ends when the queue is empty.
		long end = System.currentTimeMillis() + 10000;
		for (VapMessage m; (m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
			// Needs the exact class, not a subclass; messages of other types are taken off the
			// queue and dropped.
			if (m.getClass() == type)
				return type.cast(m);
		}
		throw new AssertionError("no " + type.getSimpleName() + " received");
	}

	private static LoginRequest loginRequest(String username, String password) {
		return new LoginRequest(new SytetixCaseInsensitiveString(username), password, Configuration.domain,
				Configuration.clientType, new DeviceInfo(Configuration.deviceId, Configuration.deviceType), new AppInfo("test", "1", "1"));
	}

	private static void configureClient(boolean webSocket) {
		Properties props = new Properties();
		props.setProperty(Configuration.TCP_HOSTNAME_KEY, "127.0.0.1");
		props.setProperty(Configuration.PORT_KEY, String.valueOf(config.tcpPort));
		if (webSocket)
			props.setProperty(Configuration.WEBSOCKET_URL_KEY, "ws://127.0.0.1:" + config.httpPort + "/vcp/");
		// This client type is also the autoconfig key whose file autoconfigServesFileOrDefault
		// expects.
		props.setProperty(Configuration.CLIENT_TYPE_KEY, "sytetix_me");
		Configuration.configure(props);
	}

	private static HttpResponse<String> http(String method, String path) throws Exception {
		// Each call builds a new HttpClient and sends no body; the Origin header is what triggers
		// the CORS headers.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + config.httpPort + path))
				.method(method, HttpRequest.BodyPublishers.noBody()).header("Origin", "http://origin.test").build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static int freePort() throws Exception {
		// Binds port 0 on loopback so the system assigns a port, then closes the socket and
		// returns only the number.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}
}
