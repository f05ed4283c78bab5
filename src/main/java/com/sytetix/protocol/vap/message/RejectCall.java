/*
 * Sends a "reject_call" message carrying only a caller uuid.
 */
package com.sytetix.protocol.vap.message;

public class RejectCall extends AsyncVapMessage {

	private String caller_uuid;

	public RejectCall(String caller_uuid) {
		resetAll(caller_uuid);
	}

	public RejectCall() {
		this(null);
	}

	/**
	 * Calls the parent's single-argument reset with only the type; no key or time is passed from
	 * here.
	 */
	private VapMessage resetAll(String caller_uuid) {
		super.reset("reject_call");
		this.caller_uuid = caller_uuid;
		return this;
	}

	public VapMessage reset() {
		return resetAll(null);
	}

	@Override
	protected void appendFieldsToString(StringBuffer sb) {
		super.appendFieldsToString(sb);
		sb.append(" caller_uuid: ");
		sb.append(caller_uuid);
		sb.append("\n");
	}
}
