/*
 * Result codes for SIP stack operations, each holding a numeric code and a message. SIP_SUCCESS is
 * code 0 with an empty message, and the other constants are errors numbered 1 to 11 in declaration
 * order.
 */
package com.sytetix.sip;

public enum SIPStatus {
    
	SIP_SUCCESS                             (0, ""),       
	SIP_EUNKNOWN                            (1, "Unknown error"), 
	SIP_STACK_ERROR                         (2, "Error on low level SIP stack."),    
	SIP_NO_VALID_CODEC                      (3, "No valid audio codec available."),    
	SIP_NOT_FOUND                           (4, "Requested resource is not available"),
	SIP_INVALID_PARAM                       (5, "Invalid parameters"),
	SIP_INVALID_OPERATION                   (6, "Invalid operation requested"),
	SIP_MEDIA_UPDATE_ERROR                  (7, "Error updating media state"),
	SIP_HANGUP_CALL_ERROR                   (8, "Error hanging up call"),
	SIP_MAKE_CALL_ERROR                     (9, "Error making call"),
	SIP_INVALID_MEDIA_UPDATE_OPERATION      (10, "Invalid operation updating media state"),
	SIP_MEDIA_OPERATION_TIMEOUT             (11, "Operation timed out acquiring mutex");


	private final int	mCode;
	private final String	mMsg;


	private SIPStatus(int code, String msg) {
		mCode = code;
		mMsg = msg;
	}


	public String getMsg() {
		return mMsg;
	}


	/**
	 * As declared, each constant's code equals its ordinal, from 0 through 11.
	 */
	public int getCode() {
		return mCode;
	}


	@Override
	public String toString() {
		// Joins code and message, so SIP_INVALID_PARAM prints as "5: Invalid parameters" and
		// SIP_SUCCESS as "0: " with a trailing space.
		return mCode + ": " + mMsg;
	}
}
