package com.sytetix.android.lib.service.type;

import android.content.Context;

import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.util.ExceptionUtil;

import java.net.ConnectException;
import java.net.SocketException;
import java.nio.channels.UnresolvedAddressException;
import java.util.logging.Logger;

/**
 * Maps a throwable to a numeric error code and a message. Besides the named codes, getCode returns
 * 0 for an exception class it does not know. It returns 1 for a known class with a null message,
 * and 2 for a known class whose message matches nothing.
 */
public class ClientGeneratedErrorType {
	private static Logger log = Logger.getLogger(ClientGeneratedErrorType.class.getName());

	/**
	 * ERROR_102_CONNECTION_REFUSED has the value 103, so the two 102 names do not share a code.
	 */
	public static final int ERROR_100_EMPTY_PREF = 100, // xxx is not set in
														// SharedPreferences
	ERROR_101_CANNOT_RESOLVE_SERVER_ADDRESS = 101, // UnresolvedAddressException
	ERROR_102_UNVERIFIED_USER = 102, // User is unverified
	ERROR_102_CONNECTION_REFUSED = 103, // ECONNREFUSED (Connection refused)
	ERROR_104_TRANSPORT_ERROR = 104, // WebSocket connection closed: transport
										// error
	ERROR_105_SERVER_CLOSED_CONNECTION = 105, // WebSocket connection closed:
												// transaction has been completed
	ERROR_106_BROKEN_PIPE = 106, // sendto failed: EPIPE (Broken pipe)
	ERROR_107_CANNOT_RESOLVE_DNS = 107, // RuntimeException mentioning
										// UnresolvedAddressException
	ERROR_108_GETTING_AUTOCONFIG = 108, // Error getting auto config
	ERROR_109_NETWORK_UNREACHABLE = 109, // connect failed: ENETUNREACH
											// (Network is unreachable)
	ERROR_110_HOST_UNREACHABLE = 110, // EHOSTUNREACH (No route to host)
	ERROR_111_DISCOVERING_SERVER = 111,
	ERROR_112_WEBSOCKET_CLOSED_UNKNOWN_REASON = 112, // WebSocket connection
														// closed for reasons
														// unknown

	ERROR_200_NOT_CONNECTED_TO_SERVER = 200, // Cannot send message due to not
												// being connected to any peers
	ERROR_201_CONNECTION_TIMEOUT = 201, // ETIMEDOUT (Connection timed out) or
										// WebSocket not connected after
										// timeouts
	ERROR_202_CONNECTION_STATE_ERROR = 202; // Unexpected state transition

	public static final int ERROR_300_CONTINUE_SESSION = 300; // Error continuing
																// session

	public static final String EMPTY_PREF_SUFFIX = " is not set in SharedPreferences";
	/**
	 * Matching runs on the innermost cause, so a wrapped exception is classified by what it wraps.
	 */
	public static int getCode(Throwable t){
		t = ExceptionUtil.getOriginalCause(t);

		// Classes are compared with equals, not instanceof, so a subclass of any listed class
		// falls through to code 0.
		if(t.getClass().equals(UnresolvedAddressException.class)){
			return ERROR_101_CANNOT_RESOLVE_SERVER_ADDRESS;

			// java.lang.RuntimeException:
		}else if(t.getClass().equals(RuntimeException.class)){
			// Every message test below dereferences the message, so a null message must be caught
			// first.
			if(t.getMessage() == null){
				log.warning("RuntimeException with no message:\n" + ExceptionUtil.toString(t));
				return 1;
			}
			// java.lang.RuntimeException: java.net.ConnectException:
			// ECONNREFUSED (Connection refused)
            else if(t.getMessage().contains("ECONNREFUSED (Connection refused)")){
                return ERROR_102_CONNECTION_REFUSED;
			}
			// java.lang.RuntimeException: java.net.ConnectException:
			// ETIMEDOUT (Connection timed out)
			else if(t.getMessage().contains("ETIMEDOUT (Connection timed out)")
					|| t.getMessage().contains("WebSocket not connected after ")){
				return ERROR_201_CONNECTION_TIMEOUT;
				// java.lang.RuntimeException: xxx is not set in
				// SharedPreferences
			}else if(t.getMessage().endsWith(EMPTY_PREF_SUFFIX)){
				return ERROR_100_EMPTY_PREF;
			}else if(t.getMessage().equals("Error getting auto config")){
				return ERROR_108_GETTING_AUTOCONFIG;
				// java.lang.RuntimeException:
				// java.nio.channels.UnresolvedAddressException
			}else if(t.getMessage().contains("UnresolvedAddressException")){
				return ERROR_107_CANNOT_RESOLVE_DNS;
				// java.lang.RuntimeException: User is unverified
			}else if(t.getMessage().equals("User is unverified")){
				return ERROR_102_UNVERIFIED_USER;
				// java.lang.RuntimeException: WebSocket connection closed for
				// reasons unknown
			}else if(t.getMessage().equals("WebSocket connection closed for reasons unknown")){
				return ERROR_112_WEBSOCKET_CLOSED_UNKNOWN_REASON;
			}else if(t.getMessage().equals("WebSocket connection closed: transport error")){
				return ERROR_104_TRANSPORT_ERROR;
				// java.lang.RuntimeException: java.net.ConnectException:
				// EHOSTUNREACH (No route to host)
			}else if(t.getMessage().contains("EHOSTUNREACH (No route to host)")){
				return ERROR_110_HOST_UNREACHABLE;
				// java.lang.RuntimeException: WebSocket connection closed:
				// transaction has been completed
			}else if(t.getMessage().equals("WebSocket connection closed: transaction has been completed")){
				return ERROR_105_SERVER_CLOSED_CONNECTION;

				// Server Communication Errors
			}else if(t.getMessage().equals("Cannot send message due to not being connected to any peers")){
				return ERROR_200_NOT_CONNECTED_TO_SERVER;
			}else if(t.getMessage().contains("Unexpected state transition")){
				return ERROR_202_CONNECTION_STATE_ERROR;
			}else if(t.getMessage().equals("Error continuing session")){
				return ERROR_300_CONTINUE_SESSION;
				// Unknown RuntimeException, log and return general error
			}else{
				// Falls out of the chain to the general code 2.
				log.warning("Unsupported RuntimeException message: " + t);
			}

			// java.net.SocketException:
		}else if(t.getClass().equals(SocketException.class)){
			if(t.getMessage() == null){
				log.warning("SocketException with no message:\n" + ExceptionUtil.toString(t));
				return 1;
				// java.net.SocketException: sendto failed: EPIPE (Broken pipe)
			}else if(t.getMessage().equals("sendto failed: EPIPE (Broken pipe)")){
				return ERROR_106_BROKEN_PIPE;
				// Unknown SocketException, log and return general error
			}else{
				log.warning("Unsupported SocketException message: " + t);
			}

			// libcore.io.ErrnoException:
		}else if(t.getClass().getCanonicalName().equals("libcore.io.ErrnoException")){
			if(t.getMessage() == null){
				log.warning("ErrnoException with no message:\n" + ExceptionUtil.toString(t));
				return 1;
				// libcore.io.ErrnoException: sendto failed: EPIPE (Broken pipe)
			}else if(t.getMessage().equals("sendto failed: EPIPE (Broken pipe)")){
				return ERROR_106_BROKEN_PIPE;
				// libcore.io.ErrnoException: connect failed: ENETUNREACH
				// (Network is unreachable)
			}else if(t.getMessage().equals("connect failed: ENETUNREACH (Network is unreachable)")){
				return ERROR_109_NETWORK_UNREACHABLE;
				// Unknown ErrnoException, log and return general error
			}else{
				log.warning("Unsupported ErrnoException message: " + t);
			}

			// java.net.ConnectException:
		}else if(t.getClass().equals(ConnectException.class)){
			if(t.getMessage() == null){
				log.warning("ConnectException with no message:\n" + ExceptionUtil.toString(t));
				return 1;
				// java.net.ConnectException: EHOSTUNREACH (No route to host)
			}else if(t.getMessage().equals("EHOSTUNREACH (No route to host)")){
				return ERROR_110_HOST_UNREACHABLE;
				// Unknown ConnectException, log and return general error
			}else{
				log.warning("Unsupported ConnectException message: " + t);
			}

			// Unknown Exception class, log and return 0
		}else{
			log.warning("Unsupported Exception class: " + t);
			return 0;
		}

		// Reached only when a known class carried a message no branch matched.
		return 2; // General Error
	}

	/**
	 * Looks up the text through ErrorUtil. Only code 100 passes extra detail, the rest pass null.
	 */
	public static String getMessage(Context context, Throwable t){
		int errorCode = getCode(t);
		// The preference name is the text before the suffix, e.g. "host is not set in
		// SharedPreferences" gives "host". split takes a regex, and the suffix holds no special
		// characters.
		String missingData = errorCode == ERROR_100_EMPTY_PREF ? ExceptionUtil.getOriginalCause(t).getMessage().split(EMPTY_PREF_SUFFIX)[0] : null;
		return ErrorUtil.getErrorMessage(context, errorCode, missingData);
	}
}
