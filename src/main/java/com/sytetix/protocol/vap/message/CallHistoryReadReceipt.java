package com.sytetix.protocol.vap.message;

import java.util.Date;

public class CallHistoryReadReceipt extends AsyncVapMessage {

	/* *************************************
	 *               Fields
	 ***************************************/


	String most_recent_call_uuid;

	/* *************************************
	 *              Constructors
	 ***************************************/


	/**
	 * Constructor specifying the most recent call read, with a generated key and the current timestamp
	 */
	public CallHistoryReadReceipt(String most_recent_call_uuid) {
		// reset clears the call uuid, so the uuid has to be assigned after reset, not before.
		this.reset();
		this.most_recent_call_uuid = most_recent_call_uuid;
	}



	/**
	 * Reset with the given key and timestamp, clearing the call uuid and marking the message transient
	 */
	public VapMessage reset(String msgKey, Date sentTs) {
		// Clears the uuid and marks the message transient before the base reset, then returns what
		// the base reset returns.
		most_recent_call_uuid = null;
		setTransient(true);
		return super.reset("call_history_read_receipt", msgKey, sentTs);
	}

	/**
	 * Blank construction for recycling
	 */
	public VapMessage reset() {
		return this.reset(generateKey(), now());
	}
	
}
