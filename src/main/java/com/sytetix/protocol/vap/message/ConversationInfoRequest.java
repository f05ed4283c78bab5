/*
 * Builds the "conversation_info_req" message that asks about one conversation. The public
 * constructor stamps a generated key and the current time through the private reset. The
 * package-private constructor leaves every field unset, and the setter can change the conversation
 * id later.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

public class ConversationInfoRequest extends VapMessage {
	// fields
	String conversation_id;
	
	// constructors
	ConversationInfoRequest() {
	}
	
	public ConversationInfoRequest(String conversation_id) {
		reset(generateKey(), now(), conversation_id);
	}
	
	@Override
	protected void appendFieldsToString(StringBuffer result) {
		super.appendFieldsToString(result);
		result.append("  conversation_id: ");
		result.append(conversation_id);
		result.append("\n");
	}
	
	// special
	private void reset(String msgKey, Date msgTime, String conversation_id) {
		super.reset("conversation_info_req", msgKey, msgTime);
		this.conversation_id = conversation_id;
	}
	
	public String getConversationId() {
		return conversation_id;
	}
	
	public void setConversationId(String conversation_id) {
		this.conversation_id = conversation_id;
	}
}
