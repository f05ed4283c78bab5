/*
 * Integer type codes for voice call messages, each unique and numbered in one unbroken run from
 * 400 to 408.
 */
package com.sytetix.android.lib.service.type;

public class SytetixIpcVoiceMessageType {
	public static final int VOICE_REQ_TYPE = 400;
	public static final int VOICE_RESP_TYPE = 401;
	public static final int CALL_NOTIFICATION = 402;
	public static final int REJECT_CALL = 403;
	public static final int CALL_HISTORY_REQUEST = 404;
	public static final int CALL_HISTORY_RESPONSE = 405;
    /**
     * 406 to 408 carry on the run with no gap after the history request and response pair.
     */
    public static final int CALL_HISTORY_CLEAR_REQUEST = 406;
    public static final int CALL_CANCEL_NOTIFICATION = 407;
    public static final int CALL_HISTORY_READ_RECEIPT = 408;

}
