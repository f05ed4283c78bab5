package com.sytetix.protocol.vap.message;

import java.util.Date;

/**
 * Adds message, sender and recipient ids to the base message fields.
 */
public class AbstractWctpMessage extends VapMessage {
	
	/* *************************************
	 *               Fields
	 ***************************************/
	
	protected String message_id;
	protected String sender_id;
	protected String recipient_id;
	
	
	/** 
	 * Set all fields
	 */
	public VapMessage reset(String type, String msgKey, Date sentTs, String message_id, String sender_id, String recipient_id) {
		
		super.reset(type, msgKey, sentTs);
		this.message_id = message_id;
		this.sender_id = sender_id;
		this.recipient_id = recipient_id;
		return this;
	}
	
	
	/**
	 * Uses the current time as timestamp
	 */
	public VapMessage reset(String type, String msgKey, String message_id, String sender_id, String recipient_id) {
		
		return this.reset(type, msgKey, now(), message_id, sender_id, recipient_id);
		
	}
	
	
	/**
	 * Generates its own key and uses the current time as timestamp
	 */
	public VapMessage reset(String type, String message_id, String sender_id, String recipient_id) {
		
		// Generates a new key and uses the current time. The ids are stored exactly as passed.
		return this.reset(type, generateKey(), now(), message_id, sender_id, recipient_id);
		
	}
	
		
	/**
	 * Reset with only type specified, leaving the ids null
	 */
	public VapMessage reset(String type) {
		// All arguments are Strings, so this resolves to the overload that generates a key and
		// uses the current time. All three ids become null.
		return reset(type, null, null, null);
	}
	
	/**
	 * Reset fields specific to this superclass, optionally calling super.reset()
	 */
	public VapMessage reset(String message_id, String sender_id, String recipient_id, boolean resetBase) {
		if(resetBase){
			super.reset();
		}
		this.message_id = message_id;
		this.sender_id = sender_id;
		this.recipient_id = recipient_id;
		return this;
	}
	
	

	/**
	 * Print the ids after the base fields
	 */
	protected void appendFieldsToString(StringBuffer buffer){
		super.appendFieldsToString(buffer);
		buffer.append("  message_id: ");
		buffer.append(message_id);
		buffer.append("\n");
		buffer.append("  sender_id: ");
		buffer.append(sender_id);
		buffer.append("\n");
		buffer.append("  recipient_id: ");
		buffer.append(recipient_id);
		buffer.append("\n");
	}
	
	
	/* *************************************
	 *         Accessors and mutators
	 ***************************************/

	public String getMessageId() {
		return message_id;
	}
	public String getSenderId() {
		return sender_id;
	}
	public String getRecipientId() {
		return recipient_id;
	}
	public void setMessage_id(String message_id) {
		this.message_id = message_id;
	}
	public void setSender_id(String sender_id) {
		this.sender_id = sender_id;
	}
	public void setRecipient_id(String recipient_id) {
		this.recipient_id = recipient_id;
	}
	
	/**
	 * The short log form carries only the message id. A null id prints as "id:null".
	 */
	public String getMinimumLog() {
		return "id:" + message_id;
	}
	
}
