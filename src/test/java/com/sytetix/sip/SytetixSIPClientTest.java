/*
 * Tests of SytetixSIPClient that record every CallListener callback and wait for them by name.
 * start points the SIP host at loopback, obtains the client and its call manager, and registers a
 * dynamic proxy that queues each callback's method name with its arguments. It then initialises
 * the stack and adds account 100 for Alice. Tests place calls, or raise incoming ones with
 * pjsua.simulate_incoming_call, and assert the callbacks that follow. establishedCall takes a
 * placed call through to its media being set up, and the client is disposed after each test.
 */
package com.sytetix.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.sytetix.sip.pjsip.PjsuaAccountInfo;
import com.sytetix.sip.stats.CallStats;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pjsip.pjsua.pjsua;

/**
 * Voice calls through SytetixSIPClient as the Android service drives it, over the pjsua stand-in
 * (whose far end answers every call and request).
 */
public class SytetixSIPClientTest {

	/**
	 * The caller URI used for incoming calls, and the peer that the stats of a placed call report.
	 */
	private static final String BOB = "\"Bob\" <sip:200@127.0.0.1>";

	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	private SytetixSIPClient client;
	private SIPCallManager calls;

	@Before
	public void start() {
		// Sets the host part of the account URI, as accountIsAddedAndRemoved asserts.
		SIPConfiguration.vvsHost = "127.0.0.1";
		client = SytetixSIPClient.getInstance();
		calls = client.getCallManager();
		calls.registerCallListener((CallListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CallListener.class }, (proxy, method, args) -> {
					// Each event is a pair of the method name and its argument array.
					events.add(new Object[] { method.getName(), args });
					return null;
				}));
		// The stack must be initialised before the account is added.
		assertEquals(SIPStatus.SIP_SUCCESS, client.getSIPStack().init("test"));
		assertEquals(SIPStatus.SIP_SUCCESS, client.getAccountManager().addAccount("100", "alice", "Alice", "token", 0));
	}

	@After
	public void stop() {
		client.dispose();
	}

	/** Waits for the listener event with this name, skipping others, and returns its arguments. */
	private Object[] await(String name) throws InterruptedException {
		// Each poll waits up to 5 seconds, so the limit applies between events rather than
		// overall; events with other names are dropped.
		for (Object[] e; (e = events.poll(5, TimeUnit.SECONDS)) != null;) {
			if (e[0].equals(name)) {
				return (Object[]) e[1];
			}
		}
		throw new AssertionError("no " + name);
	}

	private SIPCallId establishedCall() throws InterruptedException {
		// assertSame checks that the listener is given back this same SIPCallId object.
		SIPCallId id = new SIPCallId("200", "unique-1");
		assertEquals(SIPStatus.SIP_SUCCESS, calls.makeCall("200", id, "Bob", "unique-1", null));
		assertSame(id, await("onCallRinging")[0]);
		// answered, and established only once the voice server's re-INVITE has bridged it
		assertSame(id, await("onCallConfirmed")[0]);
		assertSame(id, await("onCallEstablished")[0]);
		// The resume event's arguments are not checked, only that it arrives after the call is
		// established.
		await("onCallResumed");
		settle();
		return id;
	}

	/**
	 * PjsuaCallbackMngr handles each media update on a new thread, unordered with the transaction
	 * that notifies the listener; a user's next request comes long after that thread has run.
	 */
	private static void settle() throws InterruptedException {
		Thread.sleep(200);
	}

	@Test
	public void accountIsAddedAndRemoved() {
		AccountManager accounts = client.getAccountManager();
		PjsuaAccountInfo info = (PjsuaAccountInfo) accounts.getCurrentAccInfo();
		assertEquals(SIPAccountInfo.AccountState.ACC_STATE_INIT, info.getAccState());
		assertEquals("\"Alice\" <sip:100@127.0.0.1>", info.getURI());
		// The client's local account id and the account id are expected to differ.
		assertNotEquals(info.getLocalAccountId(), info.getAccountId());
		assertEquals(SIPStatus.SIP_SUCCESS, accounts.removeCurrentAccount());
		// Removing again finds no current account and reports SIP_NOT_FOUND.
		assertEquals(SIPStatus.SIP_NOT_FOUND, accounts.removeCurrentAccount());
	}

	@Test
	public void placedCallIsEstablishedAndHungUp() throws InterruptedException {
		SIPCallId id = establishedCall();
		assertEquals(SIPStatus.SIP_SUCCESS, calls.hangCall(id));
		assertSame(id, await("onCallHangUp")[0]);
	}

	@Test
	public void incomingCallsAreAnsweredOrRejected() throws InterruptedException {
		int account = client.getAccountManager().getCurrentAccInfo().getAccountId();
		pjsua.simulate_incoming_call(account, BOB);
		Object[] incoming = await("onIncomingCall");
		assertEquals(BOB, incoming[0]);
		assertEquals(SIPStatus.SIP_SUCCESS, calls.acceptCall((SIPCallId) incoming[1]));
		assertSame(incoming[1], await("onCallEstablished")[0]);

		pjsua.simulate_incoming_call(account, BOB);
		SIPCallId second = (SIPCallId) await("onIncomingCall")[1];
		assertEquals(SIPStatus.SIP_SUCCESS, calls.rejectCall(second));
		Object[] error = await("onCallError");
		assertSame(second, error[0]);
		// 486 is the SIP Busy Here status that the rejection produces.
		assertEquals(486, error[1]);
	}

	@Test
	public void callIsHeldAndResumed() throws InterruptedException {
		SIPCallId id = establishedCall();
		assertEquals(SIPStatus.SIP_SUCCESS, calls.setCallOnHold(id));
		assertSame(id, await("onCallSetOnHold")[0]);
		// Lets the hold's media update finish before resuming, as a user's request would.
		settle();
		assertEquals(SIPStatus.SIP_SUCCESS, calls.resumeOnHoldCall(id));
		assertSame(id, await("onCallResumed")[0]);
	}

	@Test
	public void dtmfNeedsTheCallsMedia() throws InterruptedException {
		pjsua.simulate_incoming_call(client.getAccountManager().getCurrentAccInfo().getAccountId(), BOB);
		SIPCallId ringing = (SIPCallId) await("onIncomingCall")[1];
		// A call that is still ringing has no media yet, so DTMF fails with SIP_STACK_ERROR, while
		// an established call accepts it.
		assertEquals(SIPStatus.SIP_STACK_ERROR, calls.sendDTMF(ringing, DTMF.TONE_5));
		assertEquals(SIPStatus.SIP_SUCCESS, calls.sendDTMF(establishedCall(), DTMF.TONE_P));
	}

	@Test
	public void callIsTransferred() throws InterruptedException {
		SIPCallId id = establishedCall();
		// Transfers the established call to extension 300.
		assertEquals(SIPStatus.SIP_SUCCESS, calls.transferCall(id, "300"));
		assertSame(id, await("onCallTransferred")[0]);
	}

	@Test
	public void statsOfARunningCall() throws Exception {
		CallStats stats = calls.getCallStats(establishedCall());
		assertEquals(BOB, stats.getPeer());
		// The codec is read from the nested audio stats.
		assertEquals("opus", stats.getAudio().getCodec());
		// the stats travel as a Serializable, nested stats included
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(stats);
	}
}
