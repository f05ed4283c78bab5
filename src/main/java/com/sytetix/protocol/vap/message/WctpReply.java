/*
 * Models the answer to a WCTP request, with type "wctp_reply". It carries reply text and an
 * optional transparent data object alongside the id, sender and recipient kept by the base class.
 * Every constructor chains to the seven-argument constructor, and through it to the seven-argument
 * reset. Along the way it fills in a generated key, the current time, or a WctpTransparentType
 * built from raw strings when these are not supplied. The two request-based constructors take ids
 * and direction from a WctpRequest, and one of them picks the reply text from the request's choice
 * list.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.WctpChoiceType;
import com.sytetix.protocol.vap.datamodel.WctpTransparentType;

import java.util.Date;

public class WctpReply extends AbstractWctpMessage {

	private String reply;
	private WctpTransparentType data;

	public WctpReply(String messageKey, Date timestamp, String messageId, String senderId, String recipientId, String reply, WctpTransparentType data) {
		reset(messageKey, timestamp, messageId, senderId, recipientId, reply, data);
	}

	public WctpReply(String messageKey, String messageId, String senderId, String recipientId, String reply, WctpTransparentType data) {
		this(messageKey, now(), messageId, senderId, recipientId, reply, data);
	}

	public WctpReply(String messageId, String senderId, String recipientId, String reply, WctpTransparentType data) {
		this(generateKey(), now(), messageId, senderId, recipientId, reply, data);
	}

	public WctpReply(String messageId, String senderId, String recipientId, String reply,
	                 String type, String value, String options) {
		this(generateKey(), now(), messageId, senderId, recipientId, reply, new WctpTransparentType(type, value, options));
	}

	public WctpReply(String messageId, String senderId, String recipientId, String reply, String data) {
		this(generateKey(), now(), messageId, senderId, recipientId, reply, new WctpTransparentType(data));
	}

	/**
	 * Leaves data null, as the six-argument reset does.
	 */
	public WctpReply(String messageId, String senderId, String recipientId, String reply) {
		this(generateKey(), now(), messageId, senderId, recipientId, reply, null);
	}

	/**
	 * Builds a reply to the given request.
	 */
	public WctpReply(WctpRequest req, String reply) {
		// Keeps the request's message key and generates one only when the request has none.
		// The request's recipient sends the reply and the request's sender receives it. The
		// request's data object is carried over, and the timestamp is now.
		this(req.getMsgKey() == null ? generateKey() :  req.getMsgKey(),
				req.getMessageId(), req.getRecipientId(), req.getSenderId(), reply, req.getData());
	}

	/**
	 * Uses the text of the chosen option, so index 0 takes the first entry of req.getChoice(). An
	 * index outside the list throws IndexOutOfBoundsException, and a request with no choice list
	 * throws NullPointerException.
	 */
	public WctpReply(WctpRequest req, int iReplyOption) {
		this(req, req.getChoice().get(iReplyOption).getReplyText());
	}


	public VapMessage reset(String messageKey, Date timestamp, String messageId, String senderId, String recipientId, String reply, WctpTransparentType data) {
		super.reset("wctp_reply", messageKey, timestamp, messageId, senderId, recipientId);
		this.reply = reply;
		this.data = data;
		return this;
	}

	public VapMessage reset(String messageKey, Date timestamp, String messageId, String senderId, String recipientId, String reply) {
		return reset(messageKey, timestamp, messageId, senderId, recipientId, reply, null);
	}

	public VapMessage reset(String messageId, String senderId, String recipientId, String reply, WctpTransparentType data) {
		return reset(generateKey(), now(), messageId, senderId, recipientId, reply, data);
	}

	/**
	 * The raw string is wrapped in a new WctpTransparentType, so data is non-null after this
	 * overload even when the string is null.
	 */
	@Override
	public VapMessage reset(String messageId, String senderId, String recipientId, String reply, String data) {
		return reset(generateKey(), now(), messageId, senderId, recipientId, reply, new WctpTransparentType(data));
	}

	/**
	 * Sets every field to null, including the message key and timestamp, unlike the shorter
	 * resets, which generate them.
	 */
	@Override
	public VapMessage reset() {
		return reset(null, null, null, null, null, null, null);
	}

	@Override
	protected void appendFieldsToString(StringBuffer buff) {
		super.appendFieldsToString(buff);
		buff.append("  reply: ");
		buff.append(reply);
		buff.append("\n");
		buff.append("  data: ");
		buff.append(data);
		buff.append("\n");
	}


	//Getters
	public String getReply() {
		return reply;
	}

	public WctpTransparentType getData() {
		return data;
	}
}
