/*
 * Reports progress on an earlier request with type "wctp_status". It carries a status string such
 * as "read" or "expired" plus the base class's id, sender and recipient. Constructors and resets
 * fill in a generated key and the current time where none is given, and all end in the
 * six-argument reset. It allows several responses, and whether it counts as asynchronous is a flag
 * that starts true and can be changed per instance.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

/**
 * Status update regarding a message request.
 */
public class WctpStatus extends AbstractWctpMessage {

	public static final String READ_STATUS = "read";
	public static final String EXPIRED_STATUS = "expired";

	private String status;
	/**
	 * Marked transient, so serialization that honours the modifier leaves it out. No reset method
	 * touches it.
	 */
	private transient boolean isAsynchronous = true;

	public WctpStatus(String messageKey, Date timestamp, String messageId,
	                  String senderId, String recipientId, String status) {
		reset(messageKey, timestamp, messageId, senderId, recipientId, status);
	}

	public WctpStatus(String messageId, String senderId, String recipientId, String status) {
		this(generateKey(), now(), messageId, senderId, recipientId, status);
	}

	/**
	 * Builds a status for the given request.
	 */
	public WctpStatus(WctpRequest wctpReq, String status) {
		// Keeps the request's key, or generates one when it is null. The timestamp is always now,
		// and the request's recipient sends the status to the request's sender.
		this(wctpReq.getMsgKey() == null ? generateKey() :  wctpReq.getMsgKey(),
				now(), wctpReq.getMessageId(),
				wctpReq.getRecipientId(), wctpReq.getSenderId(), status);
	}


	public VapMessage reset(String messageKey, Date timestamp, String messageId, String senderId, String recipientId, String status) {
		super.reset("wctp_status", messageKey, timestamp, messageId, senderId, recipientId);
		this.status = status;
		return this;
	}

	@Override
	public VapMessage reset(String messageId, String senderId, String recipientId, String status) {
		return reset(generateKey(), now(), messageId, senderId, recipientId, status);
	}

	@Override
	public VapMessage reset() {
		// Goes through the four-argument reset, so the message key is freshly generated and the
		// timestamp is now. Id, sender, recipient and status become null.
		return reset(null, null, null, null);
	}

	@Override
	protected void appendFieldsToString(StringBuffer buff) {
		super.appendFieldsToString(buff);
		buff.append("  status: ");
		buff.append(status);
		buff.append("\n");
	}


	//Getters
	public String getStatus() {
		return status;
	}
	@Override
	public boolean isAsynchronous() {
		return isAsynchronous;
	}

	public void setAsynchronous(boolean isAsynch) {
		isAsynchronous = isAsynch;
	}

	@Override
	public boolean multipleResponses() {
		return true;
	}

	@Override
	public String getMinimumLog() {
		return super.getMinimumLog() + " status:" + status;
	}
}
