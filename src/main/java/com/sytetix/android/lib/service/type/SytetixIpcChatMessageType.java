/*
 * Integer type codes for chat and conversation messages, numbered in one unbroken run from 200 to
 * 208 with no value repeated.
 */
package com.sytetix.android.lib.service.type;

public class SytetixIpcChatMessageType {
	public static final int CHAT_MSG_TYPE = 200;
	public static final int SENT_CHAT_MSG_TYPE = 201;
	public static final int CHAT_STATUS_MSG_TYPE = 202;
	public static final int READ_RECEIPT_MSG_TYPE = 203;
    public static final int USER_ACTIVITY_MSG_TYPE = 204;
	public static final int CHAT_HISTORY_MSG_TYPE = 205;

	/**
	 * The conversation codes carry on the same sequence straight after 205 rather than starting a
	 * new block.
	 */
	public static final int CONVERSATION_INFO_MSG_TYPE = 206;
	public static final int CONVERSATION_CLEAR_REQUEST = 207;
	public static final int CONVERSATION_MUTE_REQUEST = 208;

}
