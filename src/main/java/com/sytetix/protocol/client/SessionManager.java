package com.sytetix.protocol.client;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.vap.AckResponseMessageHandler;
import com.sytetix.protocol.vap.DefaultIncomingVapMessageHandler;
import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.VapClientRouter;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.DeviceInfo;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.Announce;
import com.sytetix.protocol.vap.message.ClientUpdate;
import com.sytetix.protocol.vap.message.Confirm;
import com.sytetix.protocol.vap.message.ContinueRequest;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.ForcedDisconnect;
import com.sytetix.protocol.vap.message.Heartbeat;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.LogoutRequest;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.VerificationRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * This class manages the login/logout state and is also responsible for notifying specified listeners on VAP messages.
 */
public class SessionManager {
    /** The reason for failure of a continue operation when in bad state */
    public static final String CONTINUE_ERROR = "Error continuing session";

    /**
     * Delay before an automatic continue retry after a transient or unexpected continue error: 2 *
     * 1000 = 2000 ms.
     */
    private static final int CONTINUE_RESEND_TIME_MILLIS = 2 * 1000;

    private static Logger log = Logger.getLogger(SessionManager.class.getName());
    /** acknowledged protocols with the server */
    private List<Integer> negotiatedProtocol = new ArrayList<Integer>();
    /** handlers used to send and listen to messages */
    private VapClientRouter router;
    private LoginHandler loginHandler;
    private LogoutHandler logoutHandler;
    private ForcedDisconnectHandler forcedDisconnectHandler;
    private VerificationHandler verificationHandler;
    private ContinueHandler continueHandler;
    private ReceivingHeartbeatHandler receivingHeartbeatHandler;
    private SendingHeartbeatHandler sendingHeartbeatHandler;
    private ProtocolNegotiationHandler protocolNegotiationHandler;
    /**
     * Holds messages passed to continueReq(List). They are resent in insertion order once a
     * continue is acknowledged, and dropped by clearState on logout, forced disconnect or login
     * timeout.
     */
    private BlockingQueue<VapMessage> undeliveredMessageQueue;
    private ClientUpdateHandler clientUpdateHandler;
    /** Scheduled executor used to repetitively send continue request upon lost connection */
    private ScheduledThreadPoolExecutor continueScheduler;
    /** current state of session, used to determine whether to attempt 'continue' on disconnect */
    private SessionState sessionState;
    /** the session info from the last login response, null if never logged in */
    private LoginResponse loginResponse;
    /** the username of the current session */
    private SytetixCaseInsensitiveString username;
    /** the session token of the current login or continue request */
    private String sessionToken;
    /**
     * Value the unexpected-error counter is reset to after every acknowledged continue.
     */
    private int maxTriesForUnexpectedErrors;
    /** number of times to try to continue after unexpected error. */
    private int unexpectedErrorsTriesCounter;


    /**
     * Instantiate SessionManager and fully initialize it including registration of VapMessageHandlers
     *
     * @param router                       the message router through which all external communication occurs
     * @param maxTriesForUnexpectedErrors  number of times to try to continue after unexpected error, 0 to not
     *                                     attempt continue on unexpected error
     */
    SessionManager(VapClientRouter router, int maxTriesForUnexpectedErrors) {
        this.router = router;
        // Initialize handlers and register with router.
        loginHandler = new LoginHandler();
        logoutHandler = new LogoutHandler();
        forcedDisconnectHandler = new ForcedDisconnectHandler();
        verificationHandler = new VerificationHandler();
        continueHandler = new ContinueHandler();
        receivingHeartbeatHandler = new ReceivingHeartbeatHandler();
        sendingHeartbeatHandler = new SendingHeartbeatHandler();
        protocolNegotiationHandler = new ProtocolNegotiationHandler();
        undeliveredMessageQueue = new LinkedBlockingQueue<VapMessage>();
        clientUpdateHandler = new ClientUpdateHandler();
        // A single thread, so scheduled continue retries run one after another and off the thread
        // that received the error.
        continueScheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            }
        });
        // Must stay after the queue is created above, since clearState empties it.
        clearState();
        this.maxTriesForUnexpectedErrors = maxTriesForUnexpectedErrors;
        // The counter starts full, and each UNEXPECTED continue error decrements it.
        unexpectedErrorsTriesCounter = this.maxTriesForUnexpectedErrors;

        this.router.registerHandler(loginHandler);
        this.router.registerHandler(logoutHandler);
        this.router.registerHandler(forcedDisconnectHandler);
        this.router.registerHandler(verificationHandler);
        this.router.registerHandler(continueHandler);
        this.router.registerHandler(receivingHeartbeatHandler);
        this.router.registerHandler(sendingHeartbeatHandler);
        this.router.registerHandler(protocolNegotiationHandler);
        this.router.registerHandler(clientUpdateHandler);
    }

    /**
     // Reset state to logged out.
     */
    private void clearState() {
        // loginResponse and negotiatedProtocol are left untouched, so getSessionToken, getUser and
        // isVerified still report the last login after logout. This also resets STATE_MISMATCH to
        // LOGGED_OUT.
        sessionState = SessionState.LOGGED_OUT;
        username = null;
        sessionToken = null;
        undeliveredMessageQueue.clear();
        if (continueHandler != null) {
            continueHandler.continueRequest = null;
        }
    }

    /**
     * Sends an Announce message with the supported protocols and application specific configuration provided by
     * the client.
     */
    public void negotiateProtocol() {
        Announce announce = new Announce(Configuration.clientType, ProtocolUtil.getSupportedProtocols(),
                Configuration.mdmValidationKey);
        log.info("Negotiating protocol with : " + announce.toString());
        // The reply is handled by ProtocolNegotiationHandler, which fills negotiatedProtocol.
        // login() refuses to run until that happens.
        router.queueMessage(announce);
    }

    /**
     * Convenience method for a login that provides the information necessary to create a {@link LoginRequest}.
     *
     * @param username the username used to login
     * @param password the password for the specified username
     */
    @Deprecated
    public void login(String username, String password) {
        AppInfo appInfo = new AppInfo(Configuration.appName, Configuration.appVersion, Configuration.libVersion);
        DeviceInfo deviceInfo = new DeviceInfo(Configuration.deviceId, Configuration.deviceType);
        login(new LoginRequest(new SytetixCaseInsensitiveString(username), password, Configuration.domain,
                Configuration.clientType, deviceInfo, appInfo));
    }

    /**
     * Sends the given {@link LoginRequest} to the configured server. If the protocol negotiation is not
     * complete, then this will fail.
     *
     * @param request the login request to be sent to the server
     */
    public void login(LoginRequest request) {
        // Negotiation counts as complete once negotiatedProtocol is non-empty, which happens after
        // a Confirm or after error 10401.
        if (!isProtocolNegotiationComplete()) {
            throw new RuntimeException("Received LoginRequest before server handshake was completed");
        }
        // Username and token are recorded before sending, so checkLoginResponse can match the
        // reply against either one.
        loginSetup(request.getUsername(), request.getSessionToken());
        router.queueMessage(request);
    }

    /**
     * Sends the given {@link ClientUpdate} to the configured server.
     */
    public void clientUpdate(ClientUpdate update) {
        router.queueMessage(update);
    }
    
    /**
     * Sends the given {@link LoginRequest} to the configured server without requiring a completed protocol
     * negotiation.
     *
     * @param request the login request to be sent to the server to get the initial client token
     */
    public void register(LoginRequest request) {
    	// Skips the negotiation check that login() makes, but still rejects a call while logged
    	// in.
    	loginSetup(request.getUsername(), request.getSessionToken());
        router.queueMessage(request);
    }


    /**
     // Ensure no one else is logged in, then indicate the given user as logged in.
     */
    private void loginSetup(SytetixCaseInsensitiveString username, String sessionToken) {
        // Only LOGGED_IN is rejected. In LOGGED_OUT or STATE_MISMATCH, a second call overwrites
        // the username and token of a request that may still be pending.
        if (isLoggedIn()) {
            throw new RuntimeException("Login for user '" + username.toString() + "' failed: '" +
                    this.username.toString() + " is already logged in");
        }
        this.username = username;
        this.sessionToken = sessionToken;
    }

    /**
     * Sends a {@link VerificationRequest} to the server with the given verification type.
     *
     * @param verificationType the verification parameter to include in the request
     */
    public void verify(Integer verificationType) {
        // Precondition: a LoginResponse has been received. Before that, loginResponse is null and
        // this throws NullPointerException.
        VerificationRequest request = new VerificationRequest(verificationType, this.loginResponse.getSessionToken());
        router.queueMessage(request);
    }

    /**
     * Sends a {@link ContinueRequest} to the server which re-establishes the client session. Either the client
     * must be logged in or a {@link ContinueRequest} must have been sent previously in order to make a continue
     * request, otherwise this will fail.
     * @param messages VAP messages to resend since these messages were/are queued. They all get added to the
     *                 undelivered msg queue before ContinueRequest is processed.
     */
    public void continueReq(List<VapMessage> messages) {
    	// Messages are queued before the state checks below, so they stay queued even if this
    	// method then throws. They go out on a later continue Ack or are dropped by clearState.
    	for (VapMessage message : messages) {
    		undeliveredMessageQueue.add(message);
    	}
    	log.info("Added " + messages.size() + " undelivered messages to existing undelivered message list. " +
    			"Now, we have " + undeliveredMessageQueue.size() + " undelivered messages");
    	
    	ContinueRequest request;
    	if (isLoggedIn() && (loginResponse != null || continueHandler.continueRequest == null)) {
    		// A continue Ack without any LoginResponse keeps the stored request, which is
    		// then reused below instead.
    		if (loginResponse == null ) {
    			throw new RuntimeException(CONTINUE_ERROR);
    		}
    		request = new ContinueRequest(loginResponse.getSessionToken(), username, Configuration.domain);
    	} else if (continueHandler.continueRequest != null) {
			// Reuses the pending request from continueReq(ContinueRequest) unchanged, with its
			// original token.
			request = continueHandler.continueRequest;
    	} else {
    		throw new RuntimeException("Invalid state for continuing session");
    	}
        router.queueMessage(request);
    }
    
    /**
     * Sends a given {@link ContinueRequest} to the server in an attempt to continue a client connection.
     *
     * @param continueRequest the ContinueRequest to be queued to the server
     */
    public void continueReq(ContinueRequest continueRequest) {
    	// Once a continue has failed with a state mismatch, continues are dropped until something
    	// else changes the state, such as a login reply or clearState.
    	if (sessionState.equals(SessionState.STATE_MISMATCH)) {
    		log.info("Continue request made for session in wrong state. Ignoring it.");
    		return;
    	} else if (isLoggedIn()) {
    		log.info("Continue request made for logged in user, ignore request");
    		return;
    	}
        // Stored first so that continueReq(List) and scheduled retries can resend it. loginSetup
        // cannot throw here because isLoggedIn was checked above.
        continueHandler.continueRequest = continueRequest;
        loginSetup(continueRequest.getUsername(), continueRequest.getSessionToken());
        router.queueMessage(continueRequest);
    }

    /**
     * Indicates whether a continue is allowed given the current state of the system.
     * @return TRUE if continue is allowed
     */
    public boolean canContinue() {
    	// Mirrors the two cases continueReq(List) accepts without throwing.
    	return isLoggedIn() || continueHandler.continueRequest != null;
    }

    /**
     * Sends a {@link LogoutRequest} to the server if in the 'logged in state', requesting to log out the current client
     * session.
     *
     * Note: This can only be called if you are logged in.
     */
    public void logout() {
        // can't logout if we aren't already logged in
        if (!sessionState.equals(SessionState.LOGGED_IN)) {
            return;
        }
        // State is cleared before the request is queued, so isLoggedIn is false immediately and
        // does not wait for the server's Ack.
        loggedOut();

        LogoutRequest request = new LogoutRequest();
        router.queueMessage(request);
    }


    /**
     * Registers a listener for LoginRequest messages.
     *
     * @param listener the listener to register
     */
    public void registerLoginListener(VapMessageListener<LoginRequest, LoginResponse> listener) {
        loginHandler.registerListener(listener);
    }

    /**
     * Registers a listener for LogoutRequest messages.
     *
     * @param listener the listener to register
     */
    public void registerLogoutListener(VapMessageListener<LogoutRequest, Ack> listener) {
        logoutHandler.registerListener(listener);
    }

    /**
     * Registers a listener for {@link ForcedDisconnect} messages.
     *
     * @param listener the listener to register
     */
    public void registerForcedDisconnectListener(VapMessageListener<NullMessage, ForcedDisconnect> listener) {
        forcedDisconnectHandler.registerListener(listener);
    }

    /**
     * Registers a listener for {@link VerificationRequest} messages.
     *
     * @param listener the listener to register
     */
    public void registerVerificationListener(VapMessageListener<VerificationRequest, LoginResponse> listener) {
        verificationHandler.registerListener(listener);
    }

    /**
     * Registers a listener for {@link ContinueRequest} messages.
     *
     * @param listener the listener to register
     */
    public void registerContinueListener(VapMessageListener<ContinueRequest, Ack> listener) {
        continueHandler.registerListener(listener);
    }

    /**
     * Registers a listener for {@link Announce} messages.
     *
     * @param listener the listener to register
     */
    public void registerAnnounceListener(VapMessageListener<Announce, Confirm> listener) {
        protocolNegotiationHandler.registerListener(listener);
    }

    /**
     * Registers a listener for {@link ClientUpdate} messages.
     *
     * @param listener the listener to register
     */
    public void registerClientUpdateListener(VapMessageListener<ClientUpdate, Ack> listener) {
        clientUpdateHandler.registerListener(listener);
    }

    /**
     // Upon receiving a LoginResponse indicating the user is logged in, update the state accordingly.
     */
    private void loggedIn(LoginResponse loginResponse) {
        log.info(loginResponse.getUser().getUsername() + " is logged in");

        // When the reply was accepted on a token match alone, the username recorded by the request
        // is kept over the one in the response.
        if (this.username == null) {
            this.username = loginResponse.getUser().getUsername();
        }
        this.loginResponse = loginResponse;
        // loginResponse is kept after logout and is replaced only by the next accepted reply.
        sessionState = SessionState.LOGGED_IN;
    }

    /**
     // Upon receiving a LogoutRequest, or a ForcedDisconnect message, set the state of the session manager
     // to logged out.
     */
    private void loggedOut() {
        // Logs before clearState, which sets username to null.
        log.info(username + " is logged out");
        clearState();
    }

    /**
     * Accessor method for the username of the current logged in user.
     *
     * @return the username of the current logged-in user, null if not logged in.
     */
    public SytetixCaseInsensitiveString getUsername() {
        return this.username;
    }

    /**
     * Accessor method for the current {@link LoginResponse} message.
     *
     * @return the last received {@link LoginResponse} object, null if never logged in.
     */
    public LoginResponse getLoginResponse() {
        return loginResponse;
    }

    /**
     * Accessor method for the current {@link User}.
     *
     * @return the {@link User} of the last login response.
     */
    public User getUser() {
        // Null until the first LoginResponse; after logout it still returns the user of the last
        // login.
        return loginResponse.getUser();
    }

    /**
     * Accessor method for the current user Id.
     *
     * @return userId for the current user
     */
    public String getUserId() {
        return loginResponse.getUser().getUserId();
    }

    /**
     * Accessor method for session token.
     *
     * @return session token that was last obtained through the login response.
     */
    public String getSessionToken() {
        // The token of the last LoginResponse, not the one recorded by login or continue requests.
        return loginResponse.getSessionToken();
    }

    /**
     * Indicates whether or not the client is logged in.
     *
     * @return TRUE if the client is logged in
     */
    public boolean isLoggedIn() {
        return sessionState.equals(SessionState.LOGGED_IN);
    }

    /**
     * Indicates whether or not the client is logged out.
     *
     * @return TRUE if the client is logged out.
     */
    public boolean isLoggedOut() {
        return sessionState.equals(SessionState.LOGGED_OUT);
    }

    /**
     * Indicates whether or not the client is verified. This is different from logged in since it is possible to be
     * verified but not yet logged in.
     *
     * @return TRUE if the client has been verified
     */
    public boolean isVerified() {
        return loginResponse.isVerified();
    }

    /**
     * Indicates whether or not the client is connected.
     *
     * @return TRUE if the message router is connected.
     */
    public boolean isConnected() {
        return this.router.isConnected();
    }
    /**
     * Indicates whether or not the client and server have exchanged protocol handshake, {@link Announce}.
     *
     * @return TRUE if the client and server have negotiated protocol for the current conn session.
     */
    public boolean isProtocolNegotiationComplete() {
        // clearState does not empty negotiatedProtocol, so this stays true across logout.
        return !negotiatedProtocol.isEmpty();
    }
    /**
     * @return the negotiated protocol with the server
     */
    public List<Integer> getNegotiatedProtocol() {
        return CollectionUtil.getCopy(negotiatedProtocol);
    }

    /**
     * Checks that the login response indicates the user is logged in.
     *
     * @param response a LoginResponse message received from the server
     */
    public void checkLoginResponse(LoginResponse response) {
        // Either a username match or a session-token match is enough. A null recorded username
        // never matches, so acceptance then depends on the token alone.
        if (response.getUser().getUsername().equals(username) || LangUtil.safeEquals(sessionToken, response.getSessionToken())) {
            loggedIn(response);
        } else {
            // On mismatch, loggedIn is not called and the session state is left as it was.
            ExceptionUtil.generate(
                    "Username in LoginResponse (" + response.getUser().getUsername().toString() + ") was not the value expected (" + username + ")");
        }
    }

    /**
     * The state of the current session.
     */
    private enum SessionState {
        /**
         * STATE_MISMATCH is entered only from a state-mismatch continue error, and it blocks
         * continueReq(ContinueRequest).
         */
        LOGGED_OUT, LOGGED_IN, STATE_MISMATCH
    }

    /**
     * Handler for messages of type {@link LoginRequest}.
     */
    private class LoginHandler extends DefaultVapMessageHandler<LoginRequest, LoginResponse> {

        @Override
        public void receivedMessage(LoginResponse message, long txTimeSeconds) {
            // State is updated before listeners run, so they already see isLoggedIn true.
            checkLoginResponse(message);
            super.receivedMessage(message, txTimeSeconds);
        }
        
        /**
         * Handle {@link LoginRequest} errors received as {@link  ErrorMessage}
         * If error is operation timeout set client state to logged out.
         */
        @Override
        public void receivedError(ErrorMessage message, LoginRequest forMsg, long txTimeSeconds) {
        	// Only this code resets the session. On other login errors, the username and token
        	// recorded by loginSetup remain set.
        	if (message.getErrorCode().intValue() == ServerErrorCodes.ERROR_10507_OPERATION_TIMEOUT) {
        		log.info("Operation timeout received in response to login request");
        		loggedOut();
        	}
        	super.receivedError(message, forMsg, txTimeSeconds);
        }
    }

    /**
     * Handler for messages of type {@link LogoutRequest}.
     */
    private class LogoutHandler extends AckResponseMessageHandler<LogoutRequest> {} // blank placeholder

    private class ProtocolNegotiationHandler extends DefaultVapMessageHandler<Announce, Confirm> {

        /**
         * When a receiving a confirm save the confirmed protocol for checking headers.
         */
        @Override
        public void receivedMessage(Confirm confirm, long timeSeconds) {
            // The Confirm's list replaces the previous one. A non-empty list marks negotiation
            // complete.
            negotiatedProtocol = confirm.getProtocol();
            super.receivedMessage(confirm, timeSeconds);
        }

        /**
         * If receiving an error when unsupported protocol is attempted set current protocol level to the lowest
         * supported protocol.
         */
        @Override
        public void receivedError(ErrorMessage message, Announce forMsg, long timeSeconds) {
            // For 10401, the lowest supported protocol is adopted and listeners receive a Confirm,
            // so they see the same event as a normal negotiation. Other codes reach listeners
            // as errors.
            if (message.getErrorCode().intValue() == ServerErrorCodes.ERROR_10401_PROTOCOL_NEGOTIATION_UNSUPPORTED) {
                negotiatedProtocol = ProtocolUtil.getLowestSupportedProtocol();
                log.warning(
                        "Received error during protocol negotiation, Set protocol to : " + ProtocolUtil.getVersionString(
                                negotiatedProtocol));
                super.notifyListenersOfReceipt(new Confirm(getNegotiatedProtocol()));
            } else if (message.getErrorCode().intValue() == ServerErrorCodes.ERROR_10510_MDM_KEY_VERIFICATION_FAILED) {
                log.severe("MDM Key validation Failed!");
                super.notifyListenersOfError(message, forMsg);
            } else if (message.getErrorCode().intValue() == ServerErrorCodes.ERROR_10508_NO_SUPPORTED_PROTOCOL) {
                log.severe("Requested protocol is not supported.");
                super.notifyListenersOfError(message, forMsg);

            } else {
                super.notifyListenersOfError(message, forMsg);
            }


        }
    }

    /**
     * Handler for sending {@link Heartbeat} messages.
     */
    private class SendingHeartbeatHandler extends DefaultVapMessageHandler<Heartbeat, NullMessage> {}  // blank placeholder

    /**
     * Handler for receiving {@link Heartbeat} messages.
     */
    private class ReceivingHeartbeatHandler extends DefaultIncomingVapMessageHandler<Heartbeat> {
        @Override
        public void receivedMessage(Heartbeat message, long timeSeconds) {
            // Only logged. No reply is queued.
            log.info("Received Heartbeat Message from server " + message.getMsgTime());
        }
    }


    /**
     * Handler for messages of type {@link VerificationRequest}.
     */
    private class VerificationHandler extends DefaultVapMessageHandler<VerificationRequest, LoginResponse> {

        /**
         * Check verification request response to ensure the client illustrate it is logged in.
         */
        @Override
        public void receivedMessage(LoginResponse message, long timeSeconds) {
            log.info("Received LoginResponse to Verification Request");
            checkLoginResponse(message);
            super.receivedMessage(message, timeSeconds);
        }
    }

    /**
     * Handler for messages of type {@link ForcedDisconnect}.
     */
    private class ForcedDisconnectHandler extends DefaultIncomingVapMessageHandler<ForcedDisconnect> {

        /**
         * When receiving a forced disconnect notify all listeners and log out the client.
         */
        @Override
        public void receivedMessage(ForcedDisconnect message, long txTimeSeconds) {
            log.info("Received forced disconnect: \n" + message);
            // The session is cleared before listeners are notified, so they observe the logged-out
            // state.
            loggedOut();
            notifyListenersOfReceipt(message);
        }
    }

    /**
     * Handler for messages of type {@link ContinueRequest}.
     */
    private class ContinueHandler extends AckResponseMessageHandler<ContinueRequest> {

        /** ContinueRequest that was sent to the server */
        public ContinueRequest continueRequest;
        
        /**
		 * Resend all undelivered messages
		 * @param ack the Ack message
		 */
        private void processAck(Ack ack) {
        	log.info("Received Ack to Continue Request");
        	// Not logged in means this continue came from continueReq(ContinueRequest). If a
        	// loginResponse is held, the stored request is dropped so later continues use it.
        	if (!isLoggedIn()) {
        		log.info("Continued cold session: re-logging in");
        		if (loginResponse != null) {
        			continueRequest = null;
        		}
        	}
			// Sets LOGGED_IN even when no LoginResponse was ever received.
			sessionState = SessionState.LOGGED_IN;
			// A successful continue restores the full retry budget for unexpected errors.
			unexpectedErrorsTriesCounter = maxTriesForUnexpectedErrors;
			
			// Notify listeners that the continue was successful.
			notifyListenersOfReceipt(ack);
			
			// Re-send all undelivered messages
			log.info("Resending " + undeliveredMessageQueue.size() + " " +
					"undelivered messages");
			// The queue is drained only after listeners have been told of the Ack.
			while (undeliveredMessageQueue.size() > 0) {
				VapMessage message = undeliveredMessageQueue.remove();
				router.queueMessage(message);
			}
		}

        /**
         * If a successful Ack is received with the continue request, the client is now logged in.
         */
        @Override
        public void receivedMessage(Ack message, long txTimeSeconds) {
        	processAck(message);
        }

        /**
         * On receiving an error in response to ContinueRequest, determine the error and log out client if needed.
         */
        @Override
        public void receivedError(ErrorMessage message, ContinueRequest forMsg, long txTimeSeconds) {
            ContinueRequest.ErrorClass errorClass = ContinueRequest.getErrorClass(message);
            boolean retryContinue = false;

            switch (errorClass) {
                case FATAL:
                    log.info("Received a fatal error in response to continue request");
                    loggedOut();
                    break;
                case TRANSIENT:
                    log.info("Received transient error in response to continue request");
                    // Error 10506 gets no automatic retry. Every other transient code retries
                    // after 2000 ms.
                    if (message.getErrorCode().intValue() != ServerErrorCodes.ERROR_10506_SERVER_BUSY) {
                        retryContinue = true;
                    }
                    break;
                case UNEXPECTED:
                    log.info("Unexpected error in response to continue request");
                    // The counter is decremented before the test. With a maximum of 2, the first
                    // two errors retry (counter 1, then 0) and the third logs out (counter -1).
                    // With 0, the first error logs out.
                    if (--unexpectedErrorsTriesCounter >= 0) {
                        retryContinue = true;
                    } else {
                        loggedOut();
                        // The error code is replaced by 11400 before the listeners below receive
                        // it, so once retries are exhausted they see 11400 rather than the
                        // server's code.
                        message.reset(message.getMsgKey(), message.getMsgTime(), message.getMsgType(), Integer.valueOf(ServerErrorCodes.ERROR_11400_AUTHENTICATION_FAILURE));
                    }
                    break;
                case IGNORE:// For errors for which it is safe to process ACK.
					// Treated as a successful continue using an Ack with the error's message key.
					// Listeners then get both the receipt and, below, the error.
					processAck(new Ack(message.getMsgKey()));
                    break;
                case STATE_MISMATCH:
					log.info("State mismatch error in response to continue request");
					// loggedOut sets LOGGED_OUT, so STATE_MISMATCH has to be assigned after it.
					loggedOut();
					sessionState = SessionState.STATE_MISMATCH;
                    break;
                default:
                    break;

            }

            if (retryContinue) {
                // The retry calls continueReq(List) on the scheduler thread with no extra
                // messages. That call rebuilds or reuses the request, and throws on that thread if
                // neither case applies by then.
                continueScheduler.schedule(new Runnable() {
					@Override
					public void run() {
						continueReq(new ArrayList<VapMessage>());
					}
                }, CONTINUE_RESEND_TIME_MILLIS, TimeUnit.MILLISECONDS);
            }
            // Listeners get the error for every class, including IGNORE and cases where a retry
            // was scheduled.
            notifyListenersOfError(message, forMsg);
        }
    }

    /**
     * Handler for messages of type {@link ClientUpdate}.
     */
    private class ClientUpdateHandler extends AckResponseMessageHandler<ClientUpdate> {}  // blank placeholder
}
