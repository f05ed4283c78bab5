/*
 * Integer type codes for connection control messages, split by MAX_CONTROL_MSG_INDEX (99) into a
 * low block 0 to 24 and a high block 100 to 111, plus a helper that wraps an error string in a
 * pooled android.os.Message.
 */
package com.sytetix.android.lib.service.type;

import android.os.Message;

public class SytetixIpcControlMessageType {
	public static final int APP_CONNECTED_TO_SERVICE_MSG_TYPE = 0;
	public static final int CONNECTING_TO_SERVER_MSG_TYPE = 1;
	public static final int SERVER_CONNECTION_READY_MSG_TYPE = 2;
	/**
	 * Holds the same value as SERVER_CONNECTION_READY_MSG_TYPE, so a receiver cannot tell the two
	 * apart and a Java switch cannot list both as case labels.
	 */
	@Deprecated
	public static final int CONNECTED_TO_SERVER_MSG_TYPE = 2;
	public static final int DISCONNECTED_FROM_SERVER_MSG_TYPE = 3;
	public static final int SUSPENDED_CONNECTION_MSG_TYPE = 4;
	public static final int SERVER_CONN_FAILED = 5;
	public static final int CONNECTION_ERROR_MSG_TYPE = 6;
	public static final int WIFI_OFF = 7;
	public static final int WIFI_ON = 8;

	public static final int RESET_SERVER_CONNECTION = 9;
	public static final int SUSPEND_SERVER_CONNECTION = 10;
	public static final int RESUME_SERVER_CONNECTION = 11;

	public static final int UNDELIVERED_MSG_TYPE = 12;
	public static final int CHAT_UNREAD_COUNT_UPDATE_MSG_TYPE = 13;
	public static final int CONVERSATION_ID_UPDATE_MSG_TYPE = 14;
	public static final int SERVER_BUSY_MSG_TYPE = 15;

	public static final int RUN_SERVICE_IN_FOREGROUND = 16;
	public static final int RUN_SERVICE_IN_BACKGROUND = 17;
    public static final int REQUEST_SESSION_STATUS = 18;
    public static final int SESSION_STATUS_INFO = 19;
    public static final int REQUEST_LOGGED_IN_USER_INFO = 20;
    public static final int LOGGED_IN_USER_INFO = 21;
    public static final int SERVER_CONNECTION_ESTABLISHED_MSG_TYPE = 22;
    public static final int START_SERVER_CONNECTION = 23;
    public static final int DNS_DISCOVERY = 24;

	/**
	 * Although it is listed before the note below, 111 lies above MAX_CONTROL_MSG_INDEX, alongside
	 * the 100 to 110 group.
	 */
	public static final int CONFIRM_MSG_TYPE = 111;



	// Types above MAX_CONTROL_MSG_INDEX
	public static final int ERROR_MSG_TYPE = 100;
	public static final int LOGIN_MSG_TYPE = 101;
	public static final int LOGOUT_MSG_TYPE = 102;
	public static final int FORCED_DISCONNECT_MSG_TYPE = 103;
	public static final int REGISTER_MSG_TYPE = 104;
	public static final int VERIFY_MSG_TYPE = 105;
	public static final int CONTINUE_MSG_TYPE = 106;
	public static final int CLIENT_UPDATE_MSG_TYPE = 107;
	public static final int REFRESH_MSG_TYPE = 108;
	public static final int FORCED_DISCONNECT_LOGOUT_MSG_TYPE = 109;
	public static final int FORCED_RE_SYNC_MSG_TYPE = 110;

	/**
	 * Codes 0 to 24 are at or below this bound and 100 to 111 above it, with 25 to 98 unassigned.
	 */
	public static final int MAX_CONTROL_MSG_INDEX = 99;

	/**
	 * Message.obtain takes a Message from the shared pool with no target Handler, what set to
	 * ERROR_MSG_TYPE (100) and obj set to the error string, which may be null.
	 */
	public static Message getErrorMessage(String error){
        return Message.obtain(null,ERROR_MSG_TYPE,error);
	}
}
