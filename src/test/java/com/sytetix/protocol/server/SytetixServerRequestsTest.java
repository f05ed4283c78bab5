/*
 * Starts a single server for the whole class from the shipped users and data files, the same way
 * SytetixServerMain loads them, on free loopback ports. It points the static client Configuration
 * at that server's WebSocket URL. Each test logs in one or more SytetixClients through login,
 * routes the listener callbacks it cares about into a queue with into, and takes replies off that
 * queue with await, which keeps only the first message of the exact class that passes a filter.
 * Display-name lists go through names, which sorts them so the asserts do not depend on the
 * server's order.
 */
package com.sytetix.protocol.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.rest.FeedbackRequest;
import com.sytetix.protocol.rest.FeedbackResponse;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DeviceInfo;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.PositionalPageInfo;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.WctpChoiceType;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.PrefUpdate;
import com.sytetix.protocol.vap.message.ReadReceipt;
import com.sytetix.protocol.vap.message.SearchRequest;
import com.sytetix.protocol.vap.message.SearchResponse;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.VapMessagePool;
import com.sytetix.protocol.vap.message.WctpHistoryItemType;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The requests the client managers and the REST proxy send, answered from the shipped data files
 * by a server started as SytetixServerMain starts it, on 127.0.0.1 and free ports; the clients use
 * VCP over WebSocket, as the app does.
 */
public class SytetixServerRequestsTest {
	/**
	 * Shared by every test; set up once in startServer and closed in stopServer.
	 */
	private static SytetixServer server;
	private static VolatileServerStorage storage;
	private static SytetixServerConfig config;
	/**
	 * Every client made by login is kept here so closeClients can close it after the test, even
	 * when the test failed.
	 */
	private List<SytetixClient> clients = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		config = new SytetixServerConfig();
		// Both ports are chosen here first, so the client properties below can name them before
		// the server binds them.
		config.tcpPort = freePort();
		config.httpPort = freePort();
		Properties props = new Properties();
		props.setProperty(Configuration.TCP_HOSTNAME_KEY, "127.0.0.1");
		props.setProperty(Configuration.PORT_KEY, String.valueOf(config.tcpPort));
		props.setProperty(Configuration.WEBSOCKET_URL_KEY, "ws://127.0.0.1:" + config.httpPort + "/vcp/");
		props.setProperty(Configuration.CLIENT_TYPE_KEY, "sytetix_me");
		// Configuration is static, so every SytetixClient created later in the class connects to
		// this server over VCP on the WebSocket URL.
		Configuration.configure(props);
		storage = SytetixServerMain.loadData(SytetixServerMain.loadUsers(SytetixServerMain.USERS_FILE_CLASSPATH));
		server = SytetixServerMain.start(config, storage);
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	@After
	public void closeClients() {
		for (SytetixClient client : clients)
			client.close();
	}

	/**
	 * Search results come back as one SearchResponse per object type, six in all, in a fixed type
	 * order that ends with "none".
	 */
	@Test
	public void searchFindsStoredPerson() throws Exception {
		LinkedBlockingQueue<VapMessage> received = new LinkedBlockingQueue<>();
		SytetixClient alice = login("alice", received);
		alice.getDirectoryManager().registerSearchListener(into(received));
		alice.getDirectoryManager().searchDirectory(new SearchRequest("BROWN", SearchResponse.NONE, 0, 10));
		List<String> types = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			// Any SearchResponse will do; messages of other classes in the queue are skipped and
			// lost.
			SearchResponse response = await(received, SearchResponse.class, r -> true);
			types.add(response.getObjectType());
			// Only the user response is checked by name: "BROWN" must match just Bob Brown.
			if (response.getObjectType().equals(SearchResponse.USER))
				assertEquals(Arrays.asList("Bob Brown"), names(response.getSearchResults()));
		}
		assertEquals(Arrays.asList("user", "role", "location", "department", "team", "none"), types);
	}

	/**
	 * Walks the location tree: the root, then location 3's children, then location 5 asked for
	 * persons and users. names sorts its list, so "Bob Brown" comes before "Doe, John".
	 */
	@Test
	public void browsingRootUnitRoomListsStoredChildren() throws Exception {
		LinkedBlockingQueue<VapMessage> received = new LinkedBlockingQueue<>();
		SytetixClient alice = login("alice", received);
		alice.getDirectoryManager().registerDirectoryResponseListener(into(received));
		User root = browse(alice, received, new DirectoryObjectId("location"), "location");
		assertEquals("General Hospital", root.getDisplayName());
		assertEquals(Arrays.asList("Main Building"), names(root.getChildren()));
		assertEquals(Arrays.asList("Room 401", "Room 402"), names(browse(alice, received, DirectoryObjectId.createLocObjId("3"), "location").getChildren()));
		User room = browse(alice, received, DirectoryObjectId.createLocObjId("5"), "person", "user");
		assertEquals(Arrays.asList("Bob Brown", "Doe, John"), names(room.getChildren()));
		// The only person child of room 5 is taken as the patient whose first vital and first
		// score are checked.
		User patient = room.getChildrenOfType("person").get(0);
		assertEquals("92", patient.getVitals().get(0).getValue());
		assertEquals("MEWS", patient.getScores().get(0).getName());
	}

	/** A role's page of users holds a user once, whatever the order of the user's assignments or its picture. */
	@Test
	public void rolePageHoldsEachUserOnce() {
		// Built locally, with no server: a role set to an empty positional page.
		User role = new User(new DirectoryObjectId("role-1", DirectoryObjectId.ROLE_OBJ_TYPE));
		role.setCurrent(new PositionalPageInfo());
		Assignment eastUnit = new Assignment(role, new User("unit-1", "5 East"));
		Assignment westUnit = new Assignment(role, new User("unit-2", "4 West"));
		User carol = new User("carol", "Carol Clark");
		carol.setAssignments(Arrays.asList(eastUnit, westUnit));
		// Same id as carol, but the two assignments are listed in reverse order and a thumb is
		// added, so the duplicate differs in both respects the rule covers.
		User carolAgain = new User("carol", "Carol Clark");
		carolAgain.setAssignments(Arrays.asList(westUnit, eastUnit));
		carolAgain.setThumb("carol.png");
		role.resetChildren(Arrays.asList(carol, carolAgain));
		assertEquals(1, role.getChildren().size());
	}

	/**
	 * Follows the shift flow role → target → overview → none, then checks the DirectoryUpdate the
	 * server pushes afterwards for alice's own user node.
	 */
	@Test
	public void shiftSelectionRoundTripAssignsAndUpdatesSubscriber() throws Exception {
		LinkedBlockingQueue<VapMessage> received = new LinkedBlockingQueue<>();
		SytetixClient alice = login("alice", received);
		alice.getDirectoryManager().registerShiftOptionListener(into(received));
		alice.getDirectoryManager().registerShiftSelectionListener(into(received));
		alice.getDirectoryManager().registerDirectoryResponseListener(into(received));
		alice.getDirectoryManager().registerDirectoryUpdateListener(into(received));
		// Requests user object 1 and waits for the answer before the shift steps start.
		alice.getDirectoryManager().sendDirectoryRequest(VapMessage.borrowDirectoryRequest(DirectoryObjectId.createUserObjId("1"), null, "1s"));
		await(received, DirectoryResponse.class, r -> true);

		alice.getDirectoryManager().requestShiftOptions("start");
		ShiftOptions roles = await(received, ShiftOptions.class, r -> true);
		assertEquals(Arrays.asList("role", "target", "overview"), roles.getBreadcrumbs());
		// The role step offers the unselected roles; role 2 is picked, then location 4 as target.
		assertEquals(Arrays.asList("Charge Nurse", "Staff Nurse"), names(roles.getUnselected()));
		alice.getDirectoryManager().sendShiftSelection("role", Arrays.asList(DirectoryObjectId.createRoleObjId("2")));
		ShiftOptions targets = await(received, ShiftOptions.class, r -> true);
		assertEquals("target", targets.getOptionType());
		alice.getDirectoryManager().sendShiftSelection("target", Arrays.asList(DirectoryObjectId.createLocObjId("4")));
		ShiftOptions overview = await(received, ShiftOptions.class, r -> true);
		// The overview's selected list is sorted by names; sending its ids back unchanged confirms
		// the shift, and the next step's type is "none".
		assertEquals(Arrays.asList("5 East", "Staff Nurse"), names(overview.getSelected()));
		alice.getDirectoryManager().sendShiftSelection("overview", DirectoryObject.getIds(overview.getSelected()));
		assertEquals("none", await(received, ShiftOptions.class, r -> true).getOptionType());

		// Unlike the lists that go through names, these role–target pairs are compared in the
		// order updated.getAssignments() gives them.
		User updated = await(received, DirectoryUpdate.class, r -> true).getNodes().get(0);
		List<String> assignments = new ArrayList<>();
		for (Assignment assignment : updated.getAssignments())
			assignments.add(assignment.getRole().getDisplayName() + " - " + assignment.getTarget().getDisplayName());
		assertEquals(Arrays.asList("Charge Nurse - 4 West", "Staff Nurse - 5 East"), assignments);
	}

	/**
	 * Two separate PrefUpdates, each acknowledged before the next is sent, must both be kept: the
	 * user's quick messages and font size appear together in the answer. The system quick messages
	 * come from the data files.
	 */
	@Test
	public void prefReqReturnsWhatPrefUpdatesStored() throws Exception {
		LinkedBlockingQueue<VapMessage> received = new LinkedBlockingQueue<>();
		SytetixClient bob = login("bob", received);
		bob.getDirectoryManager().registerPreferenceUpdateListener(into(received));
		bob.getDirectoryManager().registerPreferenceRequestListener(into(received));
		Pref quickMessages = new Pref();
		quickMessages.setQuickMessage(Arrays.asList("Back in 5"));
		bob.getDirectoryManager().updatePreferences(new PrefUpdate(quickMessages));
		await(received, Ack.class, r -> true);
		Pref fontSize = new Pref();
		fontSize.setConversationFontSize(20);
		bob.getDirectoryManager().updatePreferences(new PrefUpdate(fontSize));
		await(received, Ack.class, r -> true);
		// An empty list of names in the PrefRequest still brings back both the user and the system
		// preferences.
		bob.getDirectoryManager().requestPreferences(new PrefRequest(new ArrayList<String>()));
		PrefResponse prefs = await(received, PrefResponse.class, r -> true);
		assertEquals(Arrays.asList("Back in 5"), prefs.getUser().getQuickMessage());
		assertEquals(Integer.valueOf(20), prefs.getUser().getConversationFontSize());
		assertEquals(Arrays.asList("On my way", "Call me back"), prefs.getSystem().getQuickMessage());
	}

	/**
	 * Runs a chat between two logged-in clients: alice's SENT status, carol's receipt of the chat,
	 * carol's read receipt, then alice's READ status for the same message.
	 */
	@Test
	public void chatStatusAndReadStatusReachSender() throws Exception {
		LinkedBlockingQueue<VapMessage> toAlice = new LinkedBlockingQueue<>();
		LinkedBlockingQueue<VapMessage> toCarol = new LinkedBlockingQueue<>();
		SytetixClient alice = login("alice", toAlice);
		SytetixClient carol = login("carol", toCarol);
		alice.getChatManager().registerChatStatusListener(into(toAlice));
		alice.getChatManager().registerChatStatusUpdateListener(into(toAlice));
		carol.getChatManager().registerChatReceiveListener(into(toCarol));
		carol.getChatManager().registerSendingReadReceiptListener(into(toCarol));
		alice.getChatManager().sendChat("hello", "3");
		// Status updates of other kinds are skipped; only SENT is taken, and its msgKey ties it to
		// the READ status later.
		ChatStatus sent = await(toAlice, ChatStatus.class, s -> s.getStatus().equals(ChatStatus.SENT_STATUS));
		ChatMessage chat = await(toCarol, ChatMessage.class, c -> true);
		assertEquals("hello", chat.getText());
		assertEquals(sent.getConversationId(), chat.getConversationId());
		ReadReceipt receipt = VapMessagePool.borrowReadReceipt();
		// The receipt names the chat by conversation id and order; alice's READ status must carry
		// that same order.
		receipt.reset(chat.getConversationId(), chat.getOrder());
		carol.getChatManager().sendReadReceipt(receipt);
		// Ack is matched on the receipt's msgKey, so an Ack for something else cannot satisfy this
		// wait.
		await(toCarol, Ack.class, a -> a.getMsgKey().equals(receipt.getMsgKey()));
		ChatStatus read = await(toAlice, ChatStatus.class, s -> s.getStatus().equals(ChatStatus.READ_STATUS));
		assertEquals(sent.getMsgKey(), read.getMsgKey());
		assertEquals(chat.getOrder(), read.getOrder());
	}

	/**
	 * The server's alarm server pushes a WCTP request with a single "yes" choice. alice answers
	 * it, waits for the Ack to that reply, and then expects the newest history item to pair the
	 * request text with her reply.
	 */
	@Test
	public void wctpReplyIsAcknowledgedAndAlarmHistoryListsIt() throws Exception {
		LinkedBlockingQueue<VapMessage> received = new LinkedBlockingQueue<>();
		SytetixClient alice = login("alice", received);
		alice.getAlarmManager().registerReceivingWctpRequestListener(into(received));
		alice.getAlarmManager().registerReceivingWctpReplyListener(into(received));
		alice.getAlarmManager().registerWctpHistoryListener(into(received));
		server.getAlarmServer().sendAlarm("100", "1", "Bed 4 call", Arrays.asList(new WctpChoiceType("yes", "yes")));
		WctpRequest alarm = await(received, WctpRequest.class, r -> true);
		// The reply is built from the alarm's message, recipient and sender ids, in the order the
		// WctpReply constructor takes them.
		WctpReply reply = new WctpReply(alarm.getMessageId(), alarm.getRecipientId(), alarm.getSenderId(), "yes");
		alice.getAlarmManager().sendReply(reply);
		await(received, Ack.class, a -> a.getMsgKey().equals(reply.getMsgKey()));
		alice.getAlarmManager().requestHistory();
		List<WctpHistoryItemType> history = await(received, WctpHistoryResponse.class, r -> true).getAlarms();
		// The last history item is taken as the newest, the alarm this test sent.
		WctpHistoryItemType item = history.get(history.size() - 1);
		assertEquals("Bed 4 call", item.getRequest().getText());
		assertEquals("yes", item.getReply().getReply());
	}

	/**
	 * Calls the REST API on the HTTP port with the token of a fresh login. A valid session gets
	 * the feedback echoed back, and a token that names no session gets 401. An image upload
	 * answers 201 with a location header, and fetching that location returns the same bytes.
	 */
	@Test
	public void feedbackAndImageUploadAnswerWithWhatWasStored() throws Exception {
		String session = login("alice", new LinkedBlockingQueue<>()).getSessionManager().getSessionToken();
		String restBase = "http://127.0.0.1:" + config.httpPort + "/rest/v2";
		OkHttpClient http = new OkHttpClient();
		try (Response feedback = http.newCall(feedbackPost(restBase, session)).execute()) {
			assertEquals("Chat", new Gson().fromJson(feedback.body().string(), FeedbackResponse.class).getSubject());
		}
		try (Response feedback = http.newCall(feedbackPost(restBase, "not-a-session")).execute()) {
			assertEquals(401, feedback.code());
		}

		byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("uploadfile", "/tmp/photo.jpg",
				RequestBody.create(MediaType.parse("application/octet-stream"), image)).build();
		try (Response upload = http.newCall(new Request.Builder().url(restBase + "/image?session=" + session).post(body).build()).execute()) {
			assertEquals(201, upload.code());
			// Downloads from the URL in the upload's location header and compares the bytes.
			try (Response download = http.newCall(new Request.Builder().url(upload.header("location")).build()).execute()) {
				assertArrayEquals(image, download.body().bytes());
			}
		}
	}

	/**
	 * The post SytetixRestProxy.postSytetixFeedback makes (retrofit 1.9 takes its Android platform
	 * when android-all is on the class path, so the proxy itself cannot run here).
	 */
	private static Request feedbackPost(String restBase, String session) {
		// The session goes in a Session-Token cookie rather than the query string used by the
		// image upload.
		return new Request.Builder().url(restBase + "/feedback").header("Cookie", "Session-Token=" + session)
				.post(RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(new FeedbackRequest("Alice Adams", "Chat", "Typing is slow")))).build();
	}

	/**
	 * Asks for the object with these child kinds and returns the first node of the next
	 * DirectoryResponse.
	 */
	private User browse(SytetixClient client, LinkedBlockingQueue<VapMessage> received, DirectoryObjectId objId, String... kinds) throws Exception {
		client.getDirectoryManager().sendDirectoryRequest(VapMessage.borrowDirectoryRequest(objId, new HashSet<>(Arrays.asList(kinds)), null));
		return await(received, DirectoryResponse.class, r -> true).getNodes().get(0);
	}

	private SytetixClient login(String username, LinkedBlockingQueue<VapMessage> received) throws Exception {
		// Each call makes a new client, which connects using the static Configuration set in
		// startServer.
		SytetixClient client = new SytetixClient() {};
		clients.add(client);
		client.getSessionManager().registerLoginListener(into(received));
		// Waits up to 200 × 50 ms = 10 s for negotiation; passwords follow the data files' name
		// plus "-pw" pattern.
		for (int i = 0; i < 200 && !client.getSessionManager().isProtocolNegotiationComplete(); i++)
			Thread.sleep(50);
		client.getSessionManager().login(new LoginRequest(new SytetixCaseInsensitiveString(username), username + "-pw", Configuration.domain,
				Configuration.clientType, new DeviceInfo(Configuration.deviceId, Configuration.deviceType), new AppInfo("test", "1", "1")));
		// Any LoginResponse ends the wait, and presence is then set to available for every
		// logged-in client.
		await(received, LoginResponse.class, r -> true);
		client.getDirectoryManager().updatePresenceToAvailable();
		return client;
	}

	/**
	 * One listener shape for every manager: received messages and errors both go into the queue,
	 * and sent and undelivered callbacks are ignored.
	 */
	private static <S extends VapMessage, R extends VapMessage> VapMessageListener<S, R> into(LinkedBlockingQueue<VapMessage> received) {
		return new VapMessageListener<S, R>() {
			public void receivedVapMessage(R message) { received.add(message); }
			public void sentVapMessage(S message) {}
			public void receivedVapError(ErrorMessage error, S sentMessage) { received.add(error); }
			public void couldNotDeliverVapMessage(S message) {}
		};
	}

	/**
	 * The 10 s deadline is shared across every poll, not reset per message. Messages of another
	 * class, or ones the predicate rejects, are dropped. The class check is exact, so a subclass
	 * of type does not match.
	 */
	private static <T extends VapMessage> T await(LinkedBlockingQueue<VapMessage> received, Class<T> type, Predicate<T> matches) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Once the deadline passes, poll gets zero or a negative wait, returns null if nothing is
		// queued, and ends the loop.
		for (VapMessage m; (m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
			if (m.getClass() == type && matches.test(type.cast(m)))
				return type.cast(m);
		}
		throw new AssertionError("no matching " + type.getSimpleName() + " received");
	}

	/**
	 * Display names sorted alphabetically, so the asserts do not depend on the order the server
	 * sends.
	 */
	private static List<String> names(Collection<? extends DirectoryObject> objects) {
		List<String> names = new ArrayList<>();
		for (DirectoryObject object : objects)
			names.add(object.getDisplayName());
		Collections.sort(names);
		return names;
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}
}
