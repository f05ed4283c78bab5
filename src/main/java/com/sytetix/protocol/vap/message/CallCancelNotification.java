package com.sytetix.protocol.vap.message;

public class CallCancelNotification extends AsyncVapMessage {

	/* *************************************
	 *               Fields
	 ***************************************/

	private String caller_uuid;
	private boolean timed_out;


	/* *************************************
	 *              Constructors
	 ***************************************/

	/**
	 * To cancel the call.
	 */
	public CallCancelNotification(String caller_uuid, boolean isNackTimeout) {
		// The constructor goes through resetAll. timed_out records whether the cancel came from a
		// nack timeout.
		resetAll(caller_uuid, isNackTimeout);
	}


	/**
	 * Default constructor initializing common non-static fields.
	 */
	public CallCancelNotification() {
		this(null, false);
	}


	/**
	 * Reset all fields to their defaults.
	 */
	public VapMessage reset() {
		return resetAll(null, false);
	}


	/**
	 * Reset all fields to reference new values.
	 */
	private VapMessage resetAll(String caller_uuid, boolean timed_out) {
		// Sent with type reject_call. Only the type is passed, so the key and timestamp come from
		// the one-argument base reset.
		super.reset("reject_call");
		this.caller_uuid = caller_uuid;
		this.timed_out = timed_out;
		return this;
	}

	public String getCaller_uuid() {
		return caller_uuid;
	}
	
	public boolean isTimedOut() {
		return timed_out;
	}
	
	/* *************************************
	 *          Printing and logging
	 ***************************************/


	/**
	 * Print only the fields of this class, after message type.
	 */
	protected void appendFieldsToString(StringBuffer buffer) {
		super.appendFieldsToString(buffer);
		buffer.append(" caller_uuid: ");
		buffer.append(caller_uuid);
		buffer.append("\n");
		buffer.append(" timed_out: ");
		buffer.append(timed_out);
		buffer.append("\n");
	}


}
