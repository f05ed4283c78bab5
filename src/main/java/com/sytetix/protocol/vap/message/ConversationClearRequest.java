/*
 * Builds the "conversation_clear_req" message carrying a conversation id and an order marker. The
 * public constructor stamps a generated key and the current time, while the no-argument reset sets
 * key and time to null and both fields to the string "0". Both paths go through one private reset,
 * which sets the message type through the parent before writing the fields.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

public class ConversationClearRequest extends VapMessage {
	//fields
	String conversation_id;
	String last_cleared_from_order;
	
	//constructors
	protected ConversationClearRequest() {
	}
	
	public ConversationClearRequest(String conversation_id, String last_cleared_from_order) {
		reset(generateKey(), now(), conversation_id, last_cleared_from_order);
	}
	
	//special
	@Override
	public VapMessage reset() {
		return reset(null, null, "0", "0");
	}
	
	private VapMessage reset(String msgKey, Date msgTime, String conversation_id, String last_cleared_from_order) {
		super.reset("conversation_clear_req", msgKey, msgTime);
		this.conversation_id = conversation_id;
		this.last_cleared_from_order = last_cleared_from_order;
		return this;
	}
	
	//to string
	@Override
	protected void appendFieldsToString(StringBuffer result) {
		super.appendFieldsToString(result);
	   	result.append("  conversation_id: ");
	   	result.append(conversation_id);
	   	result.append("\n");
	   	result.append("  last_cleared_from_order: ");
	   	result.append(last_cleared_from_order);
		result.append("\n");
	}
	
	public String getConversationId() {
		return conversation_id;
	}
	
	public String getLastClearedFromOrder() {
		return last_cleared_from_order;
	}

	@Override
	public String getMinimumLog() {
		// Compact one-line form: for example, id "c7" and order "12" give "conversation: c7 order:
		// 12".
		return "conversation: " + conversation_id + " order: " + last_cleared_from_order;
	}

}
