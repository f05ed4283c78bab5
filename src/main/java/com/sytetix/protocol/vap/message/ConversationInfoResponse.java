/*
 * Carries the "conversation_info_resp" answer describing one conversation: its id, subject,
 * broadcast and one-shot flags, participant user ids, chat type and meta URL. Every constructor
 * and shortcut reset ends in the nine-argument private reset. That reset sets type, key and time
 * through the parent before copying the fields, and the constructor without a key supplies a
 * generated key and the current time. Setters then change single fields in place, and the user id
 * list is kept by reference as passed.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;
import java.util.List;

public class ConversationInfoResponse extends AsyncVapMessage {
	
	/**
	 * Fixed strings offered for chat_type; the constructors accept any string, so nothing here
	 * checks chat_type against these values.
	 */
	public static final String CHAT_TYPE_ONE_ON_ONE = "one_on_one";
	public static final String CHAT_TYPE_GROUP = "group";

	// fields
	protected String conversation_id;
	protected String subject;
	protected Boolean broadcast;
	protected Boolean one_shot;
	protected List<String> with_user_ids;
	protected String chat_type;
	protected String conversation_metaurl;
	
	// constructors
	ConversationInfoResponse() {
	}
	
	public ConversationInfoResponse(String conversation_id, String subject, Boolean broadcast, Boolean one_shot, List<String> with_user_ids, String chat_type, String conversation_metaurl) {
		reset(conversation_id, subject, broadcast, one_shot, with_user_ids, chat_type, conversation_metaurl);
	}
	
	public ConversationInfoResponse(String msgKey, Date msgTime, String conversation_id, String subject, Boolean broadcast, Boolean one_shot, List<String> with_user_ids, String chat_type, String conversation_metaurl) {
		reset(msgKey, msgTime, conversation_id, subject, broadcast, one_shot, with_user_ids, chat_type, conversation_metaurl);
	}
	
	@Override
	protected void appendFieldsToString(StringBuffer result) {
		super.appendFieldsToString(result);
		result.append("  conversation_id: ");
		result.append(conversation_id);
		result.append("\n");
		result.append("  subject: ");
		// The subject goes through redactIfNotNull instead of being appended directly like the
		// other fields.
		result.append(redactIfNotNull(subject));
		result.append("\n");
		result.append("  broadcast: ");
		result.append(broadcast);
		result.append("\n");
		result.append("  one_shot: ");
		result.append(one_shot);
		result.append("\n");
		result.append("  chat_type: ");
		result.append(chat_type);
		result.append("\n");
		// Participants and the meta URL get a line only when non-null, whereas the fields above
		// always print, showing "null" when unset.
		if (with_user_ids != null) {
			result.append("  with_user_ids: ");
			result.append(with_user_ids.toString());
			result.append("\n");
		}
		if (conversation_metaurl != null) {
			result.append("  conversation_metaurl: ");
			result.append(conversation_metaurl);
			result.append("\n");
		}
	}

	// special
	private void reset(String conversation_id, List<String> with_user_ids) {
		// The three shortcut resets fill omitted values with defaults: subject, chat_type and meta
		// URL null, broadcast and one_shot false, plus a fresh key and the current time.
		reset(generateKey(), now(), conversation_id, null, false, false, with_user_ids, null, null);
	}
	
	private void reset(String conversation_id, String subject, List<String> with_user_ids) {
		reset(generateKey(), now(), conversation_id, subject, false, false, with_user_ids, null, null);
	}

	private void reset(String conversation_id, Boolean broadcast, Boolean one_shot, List<String> with_user_ids) {
		reset(generateKey(), now(), conversation_id, null, broadcast, one_shot, with_user_ids, null, null);
	}
	
	private void reset(String conversation_id, String subject, Boolean broadcast, Boolean one_shot,  List<String> with_user_ids, String chat_type, String conversation_metaurl) {
		reset(generateKey(), now(), conversation_id, subject, broadcast, one_shot, with_user_ids, chat_type, conversation_metaurl);
	}
	
	private void reset(String msgKey, Date msgTime, String conversation_id, String subject, Boolean broadcast, Boolean one_shot,  List<String> with_user_ids, String chat_type, String conversation_metaurl) {
		super.reset("conversation_info_resp", msgKey, msgTime);
		this.conversation_id = conversation_id;
		this.subject = subject;
		this.broadcast = broadcast;
		this.one_shot = one_shot;
		this.with_user_ids = with_user_ids;
		this.chat_type = chat_type;
		this.conversation_metaurl = conversation_metaurl;
	}
	
	public String getConversationId() {
		return conversation_id;
	}
	
	public void setConversationId(String conversation_id) {
		this.conversation_id = conversation_id;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * Returns the boxed value, so a caller that unboxes it must handle the null left by the
	 * package-private constructor.
	 */
	public Boolean isBroadcast() {
		return broadcast;
	}
	
	public void setBroadcast(Boolean broadcast) {
		this.broadcast = broadcast;
	}
	
	public Boolean getOneShot() {
		return one_shot;
	}
	
	public void setOneShot(Boolean one_shot) {
		this.one_shot = one_shot;
	}

	public List<String> getWithUserIds() {
		return with_user_ids;
	}
	
	public void setWithUserIds(List<String> with_user_ids) {
		this.with_user_ids = with_user_ids;
	}
	
	public String getChatType() {
		return chat_type;
	}
	
	public String getConversationMetaUrl() {
		return conversation_metaurl;
	}
	
	public void setConversationMetaUrl(String conversation_metaurl) {
		this.conversation_metaurl = conversation_metaurl;
	}
	
}
