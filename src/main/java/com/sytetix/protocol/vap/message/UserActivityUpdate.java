/*
 * Carries a "user_activity_update" message with sender id, recipient id, conversation and an
 * activity string such as TYPING_ACTIVITY. Every reset marks the message transient, and
 * isTransient returns true whatever that flag holds. Instances come from the package-private
 * constructor, which sets nothing, so a reset must run first.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

public class UserActivityUpdate extends AsyncVapMessage {

	public static final String TYPING_ACTIVITY = "typing";
	
	private String from_id;
	private String to_id;
	private String conversation_id;
	private String activity;

	UserActivityUpdate() {
	}

	public VapMessage reset(String key, Date time, String from_id, String to_id, String conversation_id, String activity) {
		super.reset("user_activity_update", key, time);
		this.from_id = from_id;
		this.to_id = to_id;
		this.conversation_id = conversation_id;
		this.activity = activity;
		// Runs on every reset, including the no-argument one that nulls all fields.
		setTransient(true);
		return this;
	}

	public VapMessage reset(String from_id, String to_id, String conversation_id, String activity) {
		return reset(generateKey(), now(), from_id, to_id, conversation_id, activity);
	}

	public VapMessage reset() {
		return reset(null, null, null, null, null, null);
	}

	@Override
	protected void appendFieldsToString(StringBuffer sb) {
		super.appendFieldsToString(sb);
		sb.append("  from_id: ");
		sb.append(from_id);
		sb.append("\n");
		sb.append("  to_id: ");
		sb.append(to_id);
		sb.append("\n");
		sb.append("  conversation_id: ");
		sb.append(conversation_id);
		sb.append("\n");
		sb.append("  activity: ");
		sb.append(activity);
		sb.append("\n");
	}

	public String getConversationId() {
		return conversation_id;
	}

	public String getFromId() {
		return from_id;
	}

	public String getToId() {
		return to_id;
	}

	public String getActivity() {
		return activity;
	}
	
	@Override
	public boolean isTransient() {
		return true;
	}
}
