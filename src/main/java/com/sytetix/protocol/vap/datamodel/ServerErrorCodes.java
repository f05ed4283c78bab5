package com.sytetix.protocol.vap.datamodel;

/**
 * <p>
 * Defines the error codes that the VAP server uses.
 */
public class ServerErrorCodes {

	/**
	 * The action requires a user to be logged in.
	 */
	public static final int ERROR_10401_NOT_LOGGED_IN = 10401;

	/**
	 * The protocol negotiation failed.
	 */
	public static final int ERROR_10401_PROTOCOL_NEGOTIATION_UNSUPPORTED = 10401;


	/**
	 * Not found. The required directory or object could not be found
	 */
	public static final int ERROR_10404_DIR_OBJ_NOT_FOUND = 10404;

	/**
	 * A user is already logged in for the session.
	 */
	public static final int ERROR_10405_ALREADY_LOGGED_IN = 10405;

	/**
	 * When a server has a &quot;last login wins&quot; policy = user logins a different device.
	 */
	public static final int ERROR_10409_LAST_LOGIN_WINS = 10409;

	/**
	 * An error occurred during login.
	 */
	public static final int ERROR_10500_LOGIN_FAILURE = 10500;

	/**
	 * An error occurred during login continue.
	 */
	public static final int ERROR_10501_CONTINUE_FAILURE = 10501;

	/**
	 * An error occurred during logout.
	 */
	public static final int ERROR_10502_LOGOUT_FAILURE = 10502;

	/**
	 * The operation requested could not be completed.
	 */
	public static final int ERROR_10504_OPERATION_FAILURE = 10504;

	/**
	 * The data provided was invalid.
	 */
	public static final int ERROR_10505_INVALID_DATA = 10505;

	/**
	 * The server is busy.
	 */
	public static final int ERROR_10506_SERVER_BUSY = 10506;

	/**
	 * The operation failed because it timed out waiting for a server response.
	 */
	public static final int ERROR_10507_OPERATION_TIMEOUT = 10507;

	/**
	 * The server does not support the current client protocol.
	 */
	public static final int ERROR_10508_NO_SUPPORTED_PROTOCOL = 10508;

	/**
	 * A post body payload signature verification failed.
	 */
	public static final int ERROR_10510_MDM_KEY_VERIFICATION_FAILED = 10510;

	/**
	 * Error authentication error.
	 */
	public static final int ERROR_11400_AUTHENTICATION_FAILURE = 11400;

	/**
	 * The session was not found.
	 */
	public static final int ERROR_11401_SESSION_NOT_FOUND = 11401;

	/**
	 * The user is not a recognized fully-licensed VAP connect user.
	 */
	public static final int ERROR_11402_NOT_VERIFIED = 11402;

	/**
	 * Error when the user session has expired or failed.
	 */
	public static final int ERROR_11403_SESSION_FAILURE = 11403;

	/**
	 * The login username does not match a known user.
	 */
	public static final int ERROR_11404_LOGIN_USER_NOT_FOUND = 11404;

	/**
	 * Session expired error.
	 */
	public static final int ERROR_11406_SESSION_EXPIRED = 11406;

	/**
	 * The end user password was entered incorrectly.
	 */
	public static final int ERROR_11413_WRONG_PASSWORD = 11413;

	/**
	 * The user is disabled.
	 */
	public static final int ERROR_11418_USER_DISABLED = 11418;


	/**
	 * A stale session has been invalidated.
	 */
	public static final int ERROR_11420_STALE_SESSION = 11420;

	/**
	 * A user has been logged out by an admin.
	 */
	public static final int ERROR_11421_LOGOUT_BY_ADMIN = 11421;

	/**
	 * A user has attempted to refresh an SSO session using a different account.
	 */
	public static final int ERROR_11422_REFRESHED_SSO_WITH_DIFFERENT_ACCOUNT = 11422;

	/**
	 * Received an arbitrator notification that the device is muted, but the Muting accessory is set to disabled.
	 */
	public static final int ERROR_15008_MUTING_DISABLED = 15008;

	/**
	 * The payload for UpdatePresence is not valid.
	 */
	public static final int ERROR_60018_WRONG_PRESENCE = 60018;

	/**
	 * The password is too short or otherwise does not meet requrements specified by the Administrator.
	 */
	public static final int ERROR_60026_WRONG_PASSWORD = 60026;

	/**
	 * Too many users to support in a cluster
	 */
	public static final int ERROR_60801_TOO_MANY_USERS = 60801;

	/**
	 * A stale subscription has been invalidated.
	 */
	public static final int ERROR_60802_STALE_SUBSCRIPTION = 60802;

	/**
	 * User selected shifts that can't be selected together.
	 */
	public static final int ERROR_60902_SHIFT_SELECTIONS_OUT_OF_SEQUENCE = 60902;

	/**
	 * User selected too many shifts or not enough shifts.
	 */
	public static final int ERROR_60903_TOO_MANY_SHIFT_SELECTIONS = 60903;

	/**
	 * The user is logged into a device that needs or expects a shift.
	 */
	public static final int ERROR_60904_SHIFT_SELECTION_REQUIRED = 60904;


	/**
	 * <p>Returns true if the specified error code is a fatal error that should result in re-authentication attempts stopping
	 */
	public static boolean isReconnectFatalErrorCode(int errorCode) {
		// Every code in the reconnect range is fatal except 11420, so re-authentication keeps
		// trying after a stale session is invalidated but stops on 11413 or 11418. Codes outside
		// 11400 to 11499 are never fatal here, even login failures such as 10500.
		return isReconnectErrorCode(errorCode) && errorCode != ERROR_11420_STALE_SESSION;
	}

	/**
	 * <p>Returns true if the specified error code is related to re-authentication errors.
	 */
	public static boolean isReconnectErrorCode(int errorCode) {
		// Both bounds are inclusive, so the whole 114xx block counts: 11400 and 11422 return true,
		// while 11399 and 11500 return false. A new constant added in that block is picked up here
		// automatically. Because isReconnectFatalErrorCode builds on this test, such a constant
		// also becomes fatal unless it is excluded there. Codes such as 10401 or 60802 fall
		// outside the block.
		return (errorCode >= 11400) && (errorCode <= 11499);
	}
}
