/*
 * Authenticates VAP clients and tracks their sessions: the constructor registers nine message
 * handlers with the router, and each one passes an incoming request to a private method that
 * checks it against SytetixServerStorage and replies on the same connection id. A login is
 * accepted on a matching password or current session token and gets a fresh random token. A
 * continue attaches a known token to a new connection, dropping any other connection the user
 * still holds. Logout, and forceDisconnect by user id, clear both the token and the connection.
 * The ServerDirectoryNode returned by storage is the shared state, and each path that changes its
 * connection id then calls storage.update so lookups by connection id stay current;
 * continueErrorMode switches continue handling to answering with one fixed error code.
 */
package com.sytetix.protocol.server;

import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.VapServerRouter;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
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
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.VerificationRequest;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

/**
 * Authenticates VAP logins, logouts and session continues against the storage, and tracks each
 * user's connection id and session token. All nine handlers are registered with the router as soon
 * as this is constructed.
 */
public class LoginServer {
	/** Hex digits of a session token: random bytes the app also takes for the key of its encrypted pushes (32 at least). */
	public static int SESSION_TOKEN_LENGTH = 64;
	private static Logger log = Logger.getLogger(LoginServer.class.getName());
	private SytetixServerStorage storage;
	private VapServerRouter router;
	/**
	 * Zero or less selects normal continue handling; a positive value is sent as the error of
	 * every continue request. It starts at 0.
	 */
	private int continueErrorModeCode;
	
	/**
	 * The router and storage fields are set before any handler is registered, since the inner
	 * handlers call back into this instance for both.
	 */
	public LoginServer(VapServerRouter router, SytetixServerStorage storage) {
		this.storage = storage;
		this.router = router;
		router.registerHandler(new LoginHandler());
		router.registerHandler(new LogoutHandler());
		router.registerHandler(new ForcedDisconnectHandler());
		router.registerHandler(new ProtocolNegotiationHandler());
		router.registerHandler(new HeartbeatHandler());
		router.registerHandler(new ContinueHandler());
		router.registerHandler(new VerificationHandler());
		router.registerHandler(new ClientUpdateHandler());
		router.registerHandler(new ClientErrorHandler());
	}
	
	private void logIn(LoginRequest request, long connectionId) {		
		ServerDirectoryNode user = storage.getUser(request.getUsername());
		
		if (user == null) {
			log.warning("Unknown username: " + request.getUsername());
			router.sendMessage(generateLoginError(request.getMsgKey(),ServerErrorCodes.ERROR_11404_LOGIN_USER_NOT_FOUND), connectionId);
		}
		else {
			// The branches run in order: stored password missing, request password, request token,
			// neither. A request carrying both a password and a token is judged on the password
			// alone.
			String password = user.getPassword();
			if (password == null) {
				log.warning("Could not find password for username: " + request.getUsername());
				// A user stored with a null password is refused here with 11403 even if the
				// request carries a valid session token, because this check comes before the token
				// branch.
				router.sendMessage(generateLoginError(request.getMsgKey(),11403), connectionId);
			}
			else if (request.getPassword() != null) {
				// String.equals compares exactly, so case and whitespace must match.
				if (password.equals(request.getPassword())) {
					loginAuthenticatedUser(user, connectionId, request);
				}
				else {
					log.warning("Invalid password for username " + request.getUsername());
					router.sendMessage(generateLoginError(request.getMsgKey(),ServerErrorCodes.ERROR_11413_WRONG_PASSWORD), connectionId);
				}
			}
			else if (request.getSessionToken() != null) {
				// After a logout the stored token is null, so no non-null request token can match,
				// and the session-not-found error is sent.
				if (request.getSessionToken().equals(user.getSessionToken())) {
					loginAuthenticatedUser(user, connectionId, request);
				}
				else {
					log.warning("Received login req with invalid session token");
					router.sendMessage(generateLoginError(request.getMsgKey(),ServerErrorCodes.ERROR_11401_SESSION_NOT_FOUND), connectionId);
				}
			}
			else {
				log.warning("Received login request with neither password nor session token: " + request);
				router.sendMessage(generateLoginError(request.getMsgKey(),ServerErrorCodes.ERROR_10500_LOGIN_FAILURE), connectionId);
			}
		}
	}
	
	private void loginAuthenticatedUser(ServerDirectoryNode user, Long connectionId, LoginRequest request) {
		// The connection id and domain are saved before the reply is built, so a storage lookup by
		// connection id finds this user for a later logout, verification or close. Unlike
		// continueSession, no check is made for an existing connection.
		user.setConnectionId(connectionId);
		user.setDomain(request.getDomain());
		storage.update(user);
		log.info(request.getUsername() + " logged in");
		// The token is taken from the response, so the node stores exactly the token the client
		// receives, replacing any earlier one.
		LoginResponse response = generateLoginResponse(request.getMsgKey(), user);
		user.setSessionToken(response.getSessionToken()); //This automatically sets logged-in status
		router.sendMessage(response, connectionId);
	}
	
	private void logOut(LogoutRequest request, long connectionId) {		
		// The user is found by the connection the request arrived on, not by any name in the
		// request; a connection with no user gets the logout failure error and stays open.
		ServerDirectoryNode user = storage.getUser(connectionId);
		if (user != null) {
			localLogOut(user);
			// The Ack is sent before the close so the client can still receive it; localLogOut has
			// already cleared the connection id, so the closed connection no longer maps to this
			// user.
			router.sendMessage(new Ack(request.getMsgKey()), connectionId);
			router.closeConnection(connectionId);
		}
		else {
			log.warning("Logout request for invalid connection: " + connectionId);
			router.sendMessage(generateLogoutError(request.getMsgKey()), connectionId);
		}
	}
	
	private void localLogOut(ServerDirectoryNode user) {
		// Clearing the token also marks the node logged out and offline, and clearing the
		// connection id marks it disconnected; update then stores these cleared values.
		user.setOfflinePresence();
		user.setSessionToken(null); //This automatically sets logged-in status
		user.setConnectionId(null);
		storage.update(user);
		log.info(user.getUsername() + " has been logged out");
	}

	/**
	 * Ends the session as well as the connection: the token is cleared, so the client can neither
	 * continue nor log in with it. An unknown user id is only logged.
	 */
	public void forceDisconnect(String userId, int forcedDisconnectErrorCode) {
		ServerDirectoryNode user = storage.getUser(userId);
		
		if (user != null) {
			Long connectionId = user.getConnectionId(); //read before localLogOut resets it
			localLogOut(user);
			// With no recorded connection, the forced disconnect is still sent and the close still
			// requested, both addressed to connection id 0.
			forceDisconnect(connectionId != null ? connectionId : 0L, forcedDisconnectErrorCode);
		}
		else {
			log.warning("Invalid user id: " + userId);
		}
	}

	/**
	 * Sends and closes only, leaving the user's record, token included, as it is. continueSession
	 * uses this to drop an older connection while the session carries on.
	 */
	public void forceDisconnect(long connectionId, int forcedDisconnectErrorCode) {
		router.sendMessage(generateForcedDisconnect(forcedDisconnectErrorCode), connectionId);
		router.closeConnection(connectionId);
	}
	
	private void continueSession(ContinueRequest request, Long connectionId) {		
		ServerDirectoryNode user = storage.getUser(request.getUsername());

		if (continueErrorModeCode <= 0) {
			//normal operation
			if (user == null) {
				log.warning("Unknown username: " + request.getUsername());
				router.sendMessage(generateContinueError(request.getMsgKey(),ServerErrorCodes.ERROR_11404_LOGIN_USER_NOT_FOUND), connectionId);
			}
			else {
				// A continue needs both a known username and the user's current token; unlike
				// login there is no password path.
				if (request.getSessionToken() == null) {
					log.warning("Received continue req with no session token");
					router.sendMessage(generateContinueError(request.getMsgKey(),ServerErrorCodes.ERROR_10501_CONTINUE_FAILURE), connectionId);
				}
				else if (request.getSessionToken().equals(user.getSessionToken())) {
					if (user.isConnected()) { //already connected
						// Both sides are Long, so equals compares values: a continue on the
						// connection that already holds the session is refused as already logged
						// in.
						if (user.getConnectionId().equals(connectionId)) {
							log.warning("Received continue req on the same connection to which already connected");
							router.sendMessage(generateContinueError(request.getMsgKey(),ServerErrorCodes.ERROR_10405_ALREADY_LOGGED_IN), connectionId);
						}
						else {
							//logged in somewhere else -- "last login wins"
							log.info("Last login wins for " + user.getUsername());
							// getConnectionId() returns a Long, so this call unboxes into the
							// connection-id overload. The old connection gets the last-login-wins
							// disconnect and is closed, but the token is kept, so the session
							// moves to the new connection.
							forceDisconnect(user.getConnectionId(), ServerErrorCodes.ERROR_10409_LAST_LOGIN_WINS);
							user.setConnectionId(connectionId);
							storage.update(user);
							router.sendMessage(new Ack(request.getMsgKey()), connectionId);
						}
					}
					else { //completely valid
						log.info("Continuing session for user " + user.getUsername());
						// The token matches and the user has no live connection, as after a
						// dropped connection, so the new connection is attached.
						user.setConnectionId(connectionId);
						storage.update(user);
						router.sendMessage(new Ack(request.getMsgKey()), connectionId);
					}
				}
				else {
					log.warning("Received continue req with invalid session token");
					router.sendMessage(generateContinueError(request.getMsgKey(),ServerErrorCodes.ERROR_11401_SESSION_NOT_FOUND), connectionId);
				}
			}
		}
		else {
			//error mode: always answer with the configured error code
			if (user != null) {
				// Worked example: a mode code of 11401 gives 1, inside 1 to 99, so the user is
				// logged out before the error is sent. A code of 10501 gives -899 and leaves the
				// record untouched, as does the stale-session code through the explicit check.
				int singleDigitNumber = continueErrorModeCode - 11400;
				if (singleDigitNumber > 0 && singleDigitNumber < 100 //user errors in the 114xx range, except 11420
					&& continueErrorModeCode != ServerErrorCodes.ERROR_11420_STALE_SESSION) {
					localLogOut(user); //Update the records as if this user was not logged in
				}
			}
			// The error is sent whether or not the username is known, and carries the configured
			// code unchanged.
			router.sendMessage(generateContinueError(request.getMsgKey(), continueErrorModeCode), connectionId); //send an error corresponding to the requested error code
		}

	}

	public void continueErrorMode(Integer errorCode) {
		// The Integer is unboxed, so null throws NullPointerException; a value of 0 or less
		// restores normal handling for later continues.
		continueErrorModeCode = errorCode;
	}

	private LoginResponse generateLoginResponse(String msgKey, ServerDirectoryNode user) {
		// Each hex digit holds 4 bits, so a length of 64 gives a 256-bit non-negative random
		// BigInteger formatted with %064x. Zero padding keeps the length fixed, so a small value
		// such as 0x1f becomes 62 zeros followed by 1f. The field is public and not final, so a
		// change affects every later token.
		String sessionToken = String.format("%0" + SESSION_TOKEN_LENGTH + "x", new BigInteger(SESSION_TOKEN_LENGTH * 4, new SecureRandom()));
		// a user with shift steps starts self-selection with the first of them
		String firstStep = user.getShiftOptions().isEmpty() ? ShiftOptions.NONE_OPTION_TYPE : user.getShiftOptions().keySet().iterator().next();
		// The keySet of the LinkedHashMap iterates in insertion order, so firstStep is the step
		// added first; the response also carries the current time and the new token.
		return new LoginResponse(msgKey, new Date(), sessionToken, user, true, true, DirectoryServer.shiftOptions(storage, null, user, firstStep));
	}

	private ErrorMessage generateLoginError(String requestKey, int errorCode) {
		// reset fills the borrowed ErrorMessage with the request's key, the request type name
		// login_req and the code, so the client can match the error to its request.
		ErrorMessage error = VapMessage.borrowError();
		error.reset(requestKey, "login_req", errorCode);
		return error;
	}
	
	private ErrorMessage generateLogoutError(String requestKey) {
		ErrorMessage error = VapMessage.borrowError();
		error.reset(requestKey, "logout_req", ServerErrorCodes.ERROR_10502_LOGOUT_FAILURE);
		return error;
	}

	private ForcedDisconnect generateForcedDisconnect(int errorCode){
		return new ForcedDisconnect(errorCode);
	}
		
	private ErrorMessage generateContinueError(String requestKey, int continueErrorCode) {
		ErrorMessage error = VapMessage.borrowError();
		error.reset(requestKey, "continue_req", continueErrorCode);
		return error;
	}

	private class LoginHandler extends DefaultVapMessageHandler<LoginResponse, LoginRequest> {
		@Override
		public void receivedMessage(LoginRequest req, long connectionId) {
			// logIn sends the reply before listeners are told of the request.
			logIn(req, connectionId);
			notifyListenersOfReceipt(req);
		}

		@Override
		public void receivedError(ErrorMessage err, LoginResponse response, long connectionId) {
			// An error the client sends in answer to a LoginResponse is logged as severe and then
			// thrown as a RuntimeException.
			log.severe("Error logging in: " + err.toString());
			throw new RuntimeException("Error: " + err);
		}

		@Override
		public void couldNotDeliverMessage(LoginResponse message,
				long connectionId) {
			throw new RuntimeException("Undelivered message: " + message);
		}

		@Override
		public void sentError(ErrorMessage message, long connectionId) {
		}

		@Override
		public void sentMessage(LoginResponse message, long connectionId) {
		}
	}
	
	private class LogoutHandler extends DefaultVapMessageHandler<Ack, LogoutRequest> {
		/**
		 * One field serves every connection, so only back-to-back requests with the same key are
		 * dropped: keys a, a, b, a process the first a, then b and the final a.
		 */
		private LogoutRequest lastRequest = null;

		@Override
		public void receivedMessage(LogoutRequest req, long connectionId) {
			// A repeat of the last request's key is dropped.
			if (lastRequest == null || !req.getMsgKey().equals(lastRequest.getMsgKey())) {
				lastRequest = req;
				logOut(req, connectionId);
				notifyListenersOfReceipt(req);
			}
		}

		@Override
		public void receivedError(ErrorMessage err, Ack ack, long connectionId) {
			throw new RuntimeException("Error: " + err);
		}

		@Override
		public void couldNotDeliverMessage(Ack message, long connectionId) {
			throw new RuntimeException("Undelivered message: " + message);
		}

		@Override
		public void sentError(ErrorMessage message, long connectionId) {
		}

		@Override
		public void sentMessage(Ack message, long connectionId) {
		}
	}

	private class ForcedDisconnectHandler extends DefaultVapMessageHandler<ForcedDisconnect, NullMessage> {
		@Override
		public void receivedMessage(NullMessage message, long connectionId) {
			//this is bad -- we're waiting for an ack but just get a null message.  
			throw new RuntimeException("Received NullMessage(?!) in response to ForcedDisconnect: " + message);
		}

		@Override
		public void receivedError(ErrorMessage err, ForcedDisconnect forcedDisconnect, long connectionId) {
			throw new RuntimeException("Error: " + err);
		}

		@Override
		public void couldNotDeliverMessage(ForcedDisconnect message, long connectionId) {
			throw new RuntimeException("Undelivered message: " + message);
		}

		@Override
		public void sentError(ErrorMessage message, long connectionId) {
		}

		@Override
		public void sentMessage(ForcedDisconnect message, long connectionId) {
		}
	}
	
	/**
	 * A verification of the session this connection is logged in with is answered with the login
	 * response of that session.
	 */
	private void verify(VerificationRequest request, long connectionId) {
		ServerDirectoryNode user = storage.getUser(connectionId);
		// A connection with no user, a request without a token, or a token that differs from the
		// stored one all lead to the session-not-found error.
		if (user != null && request.getSessionToken() != null && request.getSessionToken().equals(user.getSessionToken())) {
			// The current token is sent back unchanged; unlike login, no new token is generated.
			router.sendMessage(new LoginResponse(request.getMsgKey(), user.getSessionToken(), user), connectionId);
		}
		else {
			log.warning("Received verification req with invalid session token");
			ErrorMessage error = VapMessage.borrowError();
			error.reset(request.getMsgKey(), "verification_req", ServerErrorCodes.ERROR_11401_SESSION_NOT_FOUND);
			router.sendMessage(error, connectionId);
		}
	}

	private class VerificationHandler extends DefaultVapMessageHandler<NullMessage, VerificationRequest> {
		@Override
		public void receivedMessage(VerificationRequest req, long connectionId) {
			// Default handling runs first, then the reply is sent.
			super.receivedMessage(req, connectionId);
			verify(req, connectionId);
		}
	}

	/**
	 * The device and push details of a client update are only logged.
	 */
	private class ClientUpdateHandler extends DefaultVapMessageHandler<NullMessage, ClientUpdate> {
		@Override
		public void receivedMessage(ClientUpdate req, long connectionId) {
			super.receivedMessage(req, connectionId);
			// Every client update is acknowledged with its own message key, whatever it contains.
			router.sendMessage(new Ack(req.getMsgKey()), connectionId);
		}
	}

	/**
	 * Receives the errors a client sends about a message it could not take itself, such as 10505
	 * for one it could not decode, whose original type is "error".
	 */
	private class ClientErrorHandler extends DefaultVapMessageHandler<ErrorMessage, NullMessage> {
		@Override
		public void receivedError(ErrorMessage err, ErrorMessage original, long connectionId) {
			// The error is only logged; no reply is sent and no session state changes.
			log.warning("Received error from connection " + connectionId + ": " + err);
		}
	}

	/**
	 * Its Acks are sent through LogoutHandler, the one sending handler for Ack.
	 */
	private class ContinueHandler extends DefaultVapMessageHandler<NullMessage, ContinueRequest> {
		@Override
		public void receivedError(ErrorMessage err, NullMessage ack, long connectionId) {
			throw new RuntimeException("Error: " + err);
		}

		@Override
		public void couldNotDeliverMessage(NullMessage message, long connectionId) {
			throw new RuntimeException("Undelivered message: " + message);
		}

		@Override
		public void receivedMessage(ContinueRequest req, long connectionId) {
			// Unlike the other handlers here, the reply is sent before default handling runs.
			continueSession(req, connectionId);
			super.receivedMessage(req, connectionId);
		}
	}

	private class HeartbeatHandler extends DefaultVapMessageHandler<Heartbeat, Heartbeat> {
		//Relies entirely on the default handler behaviour
	}

	private class ProtocolNegotiationHandler extends DefaultVapMessageHandler<Confirm, Announce> {
		@Override
		public void receivedMessage(Announce announce, long connectionId) {
			// Default handling runs first. The reply then confirms the newest version that both
			// the announce and this code support, or the lowest supported one if they share none.
			super.receivedMessage(announce, connectionId);
			// version starts at the lowest supported protocol and stays there when the announce
			// lists no versions or none that this code supports.
			List<Integer> version = ProtocolUtil.getLowestSupportedProtocol();
			for (List<Integer> supported : ProtocolUtil.getSupportedProtocols()) {
				// Versions are lists, so contains compares them element by element. The first
				// entry of ProtocolUtil's list that the announce contains wins, and a null list
				// from the announce matches nothing.
				if (announce.getSupportedProtocols() != null && announce.getSupportedProtocols().contains(supported)) {
					version = supported;
					break;
				}
			}
			// The Confirm carries the announce's message key so the client can pair it with its
			// request.
			Confirm confirm = new Confirm(announce.getMsgKey(), version);
			router.sendMessage(confirm, connectionId);
		}

		@Override
		public void receivedError(ErrorMessage err, Confirm confirm, long connectionId) {
			throw new RuntimeException("Error: " + err);
		}
	}
}
