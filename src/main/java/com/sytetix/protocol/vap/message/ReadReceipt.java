/*
 * Carries a "read_receipt" message naming a conversation and an order value. Instances come from
 * the package-private constructor and are then filled by a reset.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

public class ReadReceipt extends AsyncVapMessage {
	
	/**
	 * These string values match the names of the two fields below.
	 */
	public static final String CONVERSATION_ID_KEY = "conversation_id"; 
	public static final String ORDER_KEY = "order"; 

	private String conversation_id;
	private String order;
	
	/**
	 * Sets nothing, so a reset must run before the fields hold values.
	 */
	ReadReceipt() {
	}

	public VapMessage reset(String key, Date time, String conversation_id, String order) {
		super.reset("read_receipt", key, time);
		this.conversation_id = conversation_id;
		this.order = order;
		return this;
	}
	
	public VapMessage reset(String conversation_id, String order) {
		return reset(generateKey(), now(), conversation_id, order);
	}

	/**
	 * Keeps the caller's key but stamps the current time.
	 */
	public VapMessage reset(String key, String conversation_id, String order) {
		return reset(key, now(), conversation_id, order);
	}

	/**
	 * Null key and time, with conversation_id and order set to the string "0" rather than null.
	 */
	public VapMessage reset() {
		return reset(null, null, "0", "0");
	}

	@Override
	protected void appendFieldsToString(StringBuffer sb) {
		super.appendFieldsToString(sb);
		sb.append("  conversation_id: ");
		sb.append(conversation_id);
		sb.append("\n");
		sb.append("  order: ");
		sb.append(order);
		sb.append("\n");
	}

	public String getConversationId() {
		return conversation_id;
	}

	public String getOrder() {
		return order;
	}
	

}
