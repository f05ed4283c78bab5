package com.sytetix.protocol.client;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.ReflectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.util.UrlUtil;
import com.sytetix.protocol.util.SytetixThread;
import com.sytetix.protocol.util.limitswitch.DefaultRefractoryManager;
import com.sytetix.protocol.util.limitswitch.LimitSwitch;
import com.sytetix.protocol.util.limitswitch.RefractoryManager;
import com.sytetix.protocol.vap.VapClientRouter;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.VapMonitor;
import com.sytetix.protocol.vap.codecs.JsonAppDataCodec;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.message.Announce;
import com.sytetix.protocol.vap.message.Confirm;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vcp.VcpConnection;
import com.sytetix.protocol.vcp.VcpController;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Supervises a {@link com.sytetix.protocol.vap.VapClientRouter} connection and
 * {@link SessionManager}. Specifically, it
 * <ul>
 * <li>Listens for closed connections and reconnects via
 * {@link com.sytetix.protocol.util.limitswitch.LimitSwitch}.</li>
 * <li>Listens for established connections and starts protocol negotiation
 * through {@link SessionManager}.</li>
 * </ul>
 * <p>
 * Call {@link #close()} to shut down the connection and related threads.
 */
public class ConnectionSupervisor implements VapMonitor, LimitSwitch.LimitSwitchListener, Closeable {

	private static Logger log = Logger
			.getLogger(ConnectionSupervisor.class.getName());
	/**
	 * Split by CollectionUtil.csvLineToList. Each entry is matched as a substring of the last
	 * handshake error message in shouldReconnectImmediately.
	 */
	public static final String WHITELIST_OPEN_SOCKET_ERRORS = "ENETDOWN, ENETUNREACH, ENETRESET, ENOTCONN, UnresolvedAddressException";
	private static final String HANDSHAKE_STATUS_SUCCESS = "success";
	/**
	 * Refractory delay used for immediate reconnection after we have been
	 * notified that the connection has closed.
	 */
	private static final long MINIMUM_RECONNECTION_DELAY_MILLIS = 100;

	/**
	 * Set when an immediate reconnection is requested, and cleared only in connectionEstablished.
	 * While it is set, connecting() and connectionClosed() are neither reported to the listener
	 * nor saved for later, so a quick reconnect cycle appears as one continuous connection.
	 */
	private boolean suspendConnectionListenerUpdatesUntilEstablished;

	/**
	 * Used to prevent reconnection after we have received a
	 * connectionClosed(...) callback due to the client having called
	 * {@link #close()}.
	 */
	private boolean closedByOwner;

	/**
	 * Setting this to true will activate reconnection behaviors (LimitSwitch).
	 * This exists so that applications can decide what conditions should cause
	 * reconnection.
	 */
	private boolean attemptReconnection;

	private VapClientRouter router;
	private LimitSwitch limitSwitch;
	private LimitSwitch immediateReconnectionLimitSwitch;
	private List<VapMessage> undeliveredMessages;
	private SytetixConnectionListener connectionListener;
	/**
	 * Loaded by class name and shared by every normal-path limit switch this supervisor creates.
	 */
	private RefractoryManager refractoryManager = ReflectionUtil.instantiate(
			RefractoryManager.class,
			"com.sytetix.protocol.client.RandomRefractoryManager");
	private JsonAppDataCodec codec;

	private Throwable closingError;
	private VcpController.VcpClosingReason closingReason;

	/**
	 * In case we receive handleError(...) before the client registers a
	 * SytetixConnectionListener, store the error so that it can be played once
	 * this has occurred.
	 */
	private Throwable error;

	/**
	 * A list of locally generated error codes relating to the socket
	 * connection that allow immediate reconnection.
	 */
	private List<String> immediateReconnectionErrorWhiteList;

	/**
	 * If the last handshake was longer ago than this many milliseconds,
	 * reconnect immediately instead of waiting on the configured refractory
	 * manager.
	 */
	private long maxReconnectWaitMillis;

	/**
	 * Milliseconds since the epoch of the most recent handshake attempt.
	 */
	private long lastConnectionHandshakeMillis;

	/**
	 * A String description of the outcome of the most recent handshake attempt.
	 * "success" means the handshake succeeded; otherwise it holds the error
	 * message, or "" (empty string) if there was none.
	 */
	private String lastConnectionHandshakeStatus;

	/**
	 * Set by connecting() and cleared by saveHandshakeState, so only the first outcome after each
	 * connect attempt is recorded. A later close of an established connection does not overwrite
	 * the success status or its time.
	 */
	private boolean isHandshaking;

	private volatile SessionManager sessionManager;

	public ConnectionSupervisor(boolean useLocalAddress, boolean logRawJson) {
		this.undeliveredMessages = new ArrayList<VapMessage>();

		setAttemptReconnection(true);
		codec = new JsonAppDataCodec(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
				logRawJson);

		// A non-null WebSocket URL selects the WebSocket transport. Otherwise a TCP connection is
		// made to the configured host address.
		if (Configuration.webSocketUrl != null) {
			String url = Configuration.webSocketUrl;

			// If the local host cannot be resolved, the configured URL is used unchanged.
			if (useLocalAddress) {
				try {
					url = UrlUtil.buildWebSocketUri(false,
							InetAddress.getLocalHost(), Configuration.port, null).toString();
				} catch (UnknownHostException e) {
					ExceptionUtil.handle(e);
				}
			}

			log.info("Initiating WebSocket connection to " + url);

			router = new VapClientRouter(this, codec, url,
					Configuration.openWebSocketTimeoutMillis,
					Configuration.responseTimeoutMillis,
					Configuration.heartbeatTimeoutMillis,
					Configuration.useVcpCompression,
					Configuration.sendHeartbeats,
					Configuration.maxUnconfirmedMessages,
					Configuration.maxBusyFailureExponent,
					Configuration.busyFailureMultiplierMillis);
		} else {

			InetAddress hostAddress = Configuration.tcpHostAddress;

			// If the local host cannot be resolved, the configured TCP host address is kept.
			if (useLocalAddress) {
				try {
					hostAddress = InetAddress.getLocalHost();
				} catch (UnknownHostException e) {
					ExceptionUtil.handle(e);
				}
			}

			router = new VapClientRouter(this, codec, hostAddress,
					Configuration.port, Configuration.responseTimeoutMillis,
					Configuration.heartbeatTimeoutMillis,
					Configuration.useVcpCompression,
					Configuration.sendHeartbeats,
					Configuration.maxUnconfirmedMessages,
					Configuration.maxBusyFailureExponent,
					Configuration.busyFailureMultiplierMillis);
		}

		immediateReconnectionErrorWhiteList = CollectionUtil
				.csvLineToList(WHITELIST_OPEN_SOCKET_ERRORS);
		// The same interval serves as the default delay of ConstantRefractoryManager.
		maxReconnectWaitMillis = Configuration.reconnectIntervalMillis;
		sessionManager = new SessionManager(router,Configuration.reconnectionMaxTriesForUnexpectedErrors);
		sessionManager.registerAnnounceListener(new ProtocolConfirmListener());
	}

	/**
	 * Registers a listener for connection state change events.
	 * 
	 * @param listener Receives events related to connection status.
	 */
	public void registerConnectionListener(SytetixConnectionListener listener) {
		this.connectionListener = listener;

		// Fire any events related to connection loss that may have occured
		// before a listener could be registered. Only the latest state change
		// and the latest error are recorded.
		VcpConnection.State state = router.getConnectionState();

		// A null state means the router has no connection state yet.
		if (state == null) {
			this.connectionListener.initializing();
		} else if (state.equals(VcpConnection.State.CONNECTING)) {
			this.connectionListener.connecting();
		} else if (state.equals(VcpConnection.State.CONNECTED)) {
			if (sessionManager != null
					&& sessionManager.isProtocolNegotiationComplete()) {
				this.connectionListener.connectionReady();
			} else {
				this.connectionListener.connectionEstablished();
			}
		} else if (state.equals(VcpConnection.State.CLOSED)) {
			// The saved reason is replayed once and then cleared. A null reason converts to ERROR.
			this.connectionListener.connectionClosed(
					convertVcpReason(closingReason), closingError);
			closingReason = null;
			closingError = null;
		} else {
			throw new RuntimeException("Unsupported connection state: " + state);
		}

		// Only the most recent error is kept while no listener is registered.
		if (error != null) {
			this.connectionListener.handleError(error);
			error = null;
		}
	}

	/**
	 * Returns the state of the connection with the server.
	 */
	public SytetixClient.ConnectionState getConnectionState() {
		SytetixClient.ConnectionState state;

		VcpConnection.State vcpState = router.getConnectionState();
		if (vcpState == null) {
			state = SytetixClient.ConnectionState.INIT;
		} else if (vcpState.equals(VcpConnection.State.CONNECTING)) {
			state = SytetixClient.ConnectionState.CONNECTING;
		} else if (vcpState.equals(VcpConnection.State.CONNECTED)) {
			// If CONNECTED but protocol negotiation is not yet complete, do
			// not return a ready connection state.
			if (sessionManager != null
					&& sessionManager.isProtocolNegotiationComplete()) {
				state = SytetixClient.ConnectionState.READY;
			} else {
				state = SytetixClient.ConnectionState.CONNECTED;
			}
		} else if (vcpState.equals(VcpConnection.State.CLOSED)) {
			state = SytetixClient.ConnectionState.CLOSED;
		} else {
			throw new RuntimeException("Unsupported VCP connection state: "
					+ vcpState);
		}

		return state;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connecting() {
		isHandshaking = true;
		if (connectionListener != null
				&& !suspendConnectionListenerUpdatesUntilEstablished) {
			connectionListener.connecting();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connectionEstablished(long time, List<VapMessage> pending) {
		addToUndeliveredMessagesList(pending);
		saveHandshakeState(HANDSHAKE_STATUS_SUCCESS);
		// The router is handed this object before sessionManager is assigned in the constructor,
		// so this callback can arrive first. The loop polls in 1 ms sleeps up to 3000 times; wall
		// time may be longer because each sleep can overrun.
		int timeoutMillis = 3000;
		int sleptFor = 0;

		// This is cleared before notifying the listener, so events after this point are delivered
		// again.
		suspendConnectionListenerUpdatesUntilEstablished = false;

		// Both switches are ended and dropped so that the next close creates a fresh switch with a
		// reset count.
		if (limitSwitch != null) {
			limitSwitch.done();
			limitSwitch = null;
		}

		if (immediateReconnectionLimitSwitch != null) {
			immediateReconnectionLimitSwitch.done();
			immediateReconnectionLimitSwitch = null;
		}

		if (connectionListener != null) {
			connectionListener.connectionEstablished();
		}

		while (sessionManager == null) {
			SytetixThread.unsafeSleep(1);
			sleptFor++;
			if (sleptFor > timeoutMillis) {
				throw new RuntimeException("Waited " + timeoutMillis
						+ "ms for SessionManager to initialize but it still "
						+ "hasn't. Giving up.");
			}
		}
		
		// Start protocol negotiation with the server.
		sessionManager.negotiateProtocol();
	}

	/**
	 * Called once protocol negotiation has completed successfully.
	 */
	private void protocolNegotiated() {
		if (connectionListener != null) {
			connectionListener.connectionReady();
		}
		// continueReq receives the accumulated messages, and the list is cleared afterwards so
		// they are not resent on the next reconnection. When the session cannot continue, the
		// messages stay queued.
		if (sessionManager.canContinue()) {
			log.info("Connection re-established and protocol "
					+ "negotiation complete; sending continue request");
			sessionManager.continueReq(undeliveredMessages);
			undeliveredMessages.clear();
		}
		// Negotiation succeeded, so this turns reconnection back on after a negotiation error had
		// turned it off.
		attemptReconnection = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serverBusy(int advisedWaitTime) {
		if (connectionListener != null) {
			connectionListener.serverBusy(advisedWaitTime);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connectionClosed(VcpController.VcpClosingReason reason,Throwable error, List<VapMessage> pending,
			long time) {
		// With no error message the status becomes empty, which contains no whitelist entry, so
		// only elapsed time can grant immediate reconnection.
		saveHandshakeState(error == null || error.getMessage() == null ? "" : error.getMessage());

		// saveHandshakeState has already run above, so the handshake outcome is still recorded
		// when the owner closes the connection.
		if (closedByOwner) {

			// Since the connection was closed on purpose there's nothing
			// useful we can do here. Return immediately.
			return;
		}

		// After logout, both the pending messages and any earlier undelivered ones are discarded
		// rather than kept for a continue request.
		if (sessionManager != null && sessionManager.isLoggedOut()) {
			undeliveredMessages.clear();
		} else {
			addToUndeliveredMessagesList(pending);
		}

		// While an immediate reconnection is in progress, the close is neither reported nor saved
		// for replay.
		if (!suspendConnectionListenerUpdatesUntilEstablished) {

			if (connectionListener != null) {
				connectionListener.connectionClosed(convertVcpReason(reason),error);
			} else {

				// Save closing reason so that we can fire a callback if
				// a connectionListener is later registered.
				log.warning("Saving closing reason for later, since no "
						+ "SytetixConnectionListener is set to handle it: "
						+ reason);
				closingReason = reason;
				closingError = error;
			}
		}

		// The immediate path uses its own limit switch with a fixed 100 ms refractory delay.
		// Either switch is reused across repeated closes until connectionEstablished ends it.
		if (attemptReconnection) {
			if (shouldReconnectImmediately()) {
				suspendConnectionListenerUpdatesUntilEstablished = true;
				if (immediateReconnectionLimitSwitch == null) {

					DefaultRefractoryManager rm = new DefaultRefractoryManager(
							MINIMUM_RECONNECTION_DELAY_MILLIS);
					immediateReconnectionLimitSwitch = new LimitSwitch(this, rm);
				}
				immediateReconnectionLimitSwitch.requestPermit();
			} else {
				if (limitSwitch == null) {
					limitSwitch = new LimitSwitch(this, refractoryManager);
				}

				log.info("Requesting permit to reconnect");
				limitSwitch.requestPermit();
			}
		} else {
			log.info("Connection has closed, but reconnection is off: not attempting reconnection");
		}
	}

	/**
	 * Transient messages are never kept for redelivery. pending must not be null.
	 */
	private void addToUndeliveredMessagesList(List<VapMessage> pending) {
		for (VapMessage message : pending) {
			if (!message.isTransient()) {
					undeliveredMessages.add(message);
			}
		}
	}

	/**
	 * Called when an error occurs that is preventing the socket from
	 * functioning properly. See {@link VapMonitor#handleError(Throwable)}.
	 * 
	 * @param error Error that may help explain why the socket is not working
	 *            properly.
	 */
	@Override
	public void handleError(Throwable error) {
		if (connectionListener != null) {
			connectionListener.handleError(error);
		} else {
			log.warning("Saving error for later, since no "
					+ "SytetixConnectionListener is set to handle it: " + error);
			this.error = error;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void permitIssued() {
		log.info("Received permit to reconnect");
		router.reconnect();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void limitReached() {
		log.info("Reconnection limit reached");
		limitSwitch.done();
		limitSwitch = null;
		// The listener receives the list object itself. A new list is created below so that later
		// additions do not change what the listener holds.
		if (connectionListener != null) {
			connectionListener.vcpConnectionFailed(undeliveredMessages);

			// Hand the current list to the listener and start a fresh one.
			undeliveredMessages = new ArrayList<VapMessage>();
		}
	}

	/**
	 * Call this when disconnecting on purpose. After calling this method, no
	 * further event callbacks (e.g., connectionClosed(...)) should be called.
	 */
	@Override
	public void close() {
		// This must be set before router.close(), so that the connectionClosed callback this
		// triggers returns early and does not start a reconnection.
		closedByOwner = true;
		router.close();
		if (limitSwitch != null) {
			limitSwitch.stopRunning();
		}
		if (immediateReconnectionLimitSwitch != null) {
			immediateReconnectionLimitSwitch.stopRunning();
		}
	}

	/**
	 * Has no effect unless a connecting() callback is outstanding.
	 */
	private void saveHandshakeState(String handshakeStatus) {
		if (isHandshaking) {
			isHandshaking = false;
			this.lastConnectionHandshakeStatus = handshakeStatus;
			lastConnectionHandshakeMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Determines whether to reconnect immediately or wait until the
	 * reconnection limit switch says so. A positive result will occur either
	 * where the latest handshake failed with a whitelisted error, or where
	 * the latest handshake attempt was already a long while ago.
	 * 
	 * @return Whether to reconnect immediately.
	 */
	private boolean shouldReconnectImmediately() {
		boolean reconnectImmediately = false;
		// lastConnectionHandshakeMillis starts at 0, so before any recorded handshake the elapsed
		// time equals the current epoch millis. That takes the first branch below.
		long millisSinceLastHandshake = System.currentTimeMillis()
				- lastConnectionHandshakeMillis;

		log.info("Last connection handshake was " + millisSinceLastHandshake
				+ "ms ago with status '" + lastConnectionHandshakeStatus + "'");

		// For example, with maxReconnectWaitMillis 30000 and a handshake 45000 ms ago,
		// reconnection is immediate whatever the last status was.
		if (millisSinceLastHandshake > maxReconnectWaitMillis) {
			reconnectImmediately = true;
			log.info("Immediate reconnection granted because the last handshake "
					+ "was more than " + maxReconnectWaitMillis + "ms ago");
		} else if (!lastConnectionHandshakeStatus
				.equals(HANDSHAKE_STATUS_SUCCESS)) {
			for (String whitelistedError : immediateReconnectionErrorWhiteList) {
				// This is a substring match. Any handshake error message that contains a listed
				// code, such as ENETUNREACH, qualifies.
				if (lastConnectionHandshakeStatus.contains(whitelistedError)) {
					reconnectImmediately = true;
					log.info("Immediate reconnection granted because the last handshake "
							+ "ended due to a whitelisted error, "
							+ whitelistedError);
					break;
				}
			}

			if (!reconnectImmediately) {
				log.info("Immediate reconnection NOT granted because the "
						+ "last handshake error was not in the whitelist for "
						+ "immediate reconnection: "
						+ StringUtil.join(",",
								immediateReconnectionErrorWhiteList));
			}
		} else {
			log.info("Immediate reconnection NOT granted due to the last "
					+ "handshake being too young and successful");
		}

		return reconnectImmediately;
	}

	public VapClientRouter getMessageRouter() {
		return router;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setAttemptReconnection(boolean attemptReconnection) {
		this.attemptReconnection = attemptReconnection;
	}

	/**
	 * Converts a VcpClosingReason to a ConnectionClosingReason. The former is
	 * specific to the VCP transport layer; the latter concerns higher-level
	 * Sytetix-specific matters.
	 * 
	 * @param vcpClosingReason Description of closure at the transport level.
	 * @return Description of closure more specific to Sytetix messaging.
	 */
	public static SytetixConnectionListener.ConnectionClosingReason convertVcpReason(VcpController.VcpClosingReason vcpClosingReason) {
		
		SytetixConnectionListener.ConnectionClosingReason connectionClosingReason;
		// A null reason, for example when no closing reason was saved, maps to ERROR.
		if(vcpClosingReason==null){
			connectionClosingReason = SytetixConnectionListener.ConnectionClosingReason.ERROR;
		}else if (vcpClosingReason.equals(VcpController.VcpClosingReason.LOCAL_REQUEST)) {
			connectionClosingReason = SytetixConnectionListener.ConnectionClosingReason.LOCAL_REQUEST;
		} else if (vcpClosingReason
				.equals(VcpController.VcpClosingReason.LOCAL_SUSPEND_REQUEST)) {
			connectionClosingReason = SytetixConnectionListener.ConnectionClosingReason.LOCAL_SUSPEND_REQUEST;
		} else if (vcpClosingReason.equals(VcpController.VcpClosingReason.REMOTE_REQUEST)) {
			connectionClosingReason = SytetixConnectionListener.ConnectionClosingReason.REMOTE_REQUEST;
		} else if (vcpClosingReason
				.equals(VcpController.VcpClosingReason.COMMUNICATION_TIMEOUT)) {
			connectionClosingReason = SytetixConnectionListener.ConnectionClosingReason.COMMUNICATION_TIMEOUT;
		} else if (vcpClosingReason.equals(VcpController.VcpClosingReason.TRANSPORT_TIMEOUT)) {
			connectionClosingReason = SytetixConnectionListener.ConnectionClosingReason.TRANSPORT_TIMEOUT;
		} else if (vcpClosingReason.equals(VcpController.VcpClosingReason.ERROR)) {
			connectionClosingReason = SytetixConnectionListener.ConnectionClosingReason.ERROR;
		} else {
			// Any enum value added to VcpClosingReason must also be mapped here, or conversion
			// throws.
			throw new IllegalArgumentException("Unsupported VcpClosingReason: "
					+ vcpClosingReason);
		}

		return connectionClosingReason;
	}

	/**
	 * Sets whether the codec logs the raw JSON received from the server.
	 * 
	 * @param logRawJson Set to
	 * <code>true</code> to log raw JSON from the server, or
	 * <code>false</code> to ignore it.
	 */
	public void logRawServerMessages(boolean logRawJson) {
		codec.setLogRawJson(logRawJson);
	}

	private class ProtocolConfirmListener implements
			VapMessageListener<Announce, Confirm> {

		@Override
		public void receivedVapMessage(Confirm message) {
			protocolNegotiated();
		}

		@Override
		public void receivedVapError(ErrorMessage errorMessage,
				Announce originalMessage) {
			// Only these two error codes turn reconnection off. Any other negotiation error leaves
			// attemptReconnection unchanged.
			if (errorMessage.getErrorCode() == ServerErrorCodes.ERROR_10510_MDM_KEY_VERIFICATION_FAILED
					|| errorMessage.getErrorCode() == ServerErrorCodes.ERROR_10508_NO_SUPPORTED_PROTOCOL) {
				log.info("Protocol negotiation failed with error : "
						+ errorMessage.getErrorCode());
				setAttemptReconnection(false);
			}

		}

		@Override
		public void couldNotDeliverVapMessage(Announce originalMessage) {
		}

		@Override
		public void sentVapMessage(Announce requestMessage) {
		}
	}
}
