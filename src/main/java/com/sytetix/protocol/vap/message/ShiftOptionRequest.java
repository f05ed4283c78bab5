/*
 * Sends a "shift_option_req" message asking for one option type. The constructor and the
 * one-argument reset generate a new key and stamp the current time.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

public class ShiftOptionRequest extends VapMessage {
	private String option_type;

	public ShiftOptionRequest(String option_type) {
		this.reset(option_type);
	}

	/**
	 * The boolean argument is not stored, and both callers pass true.
	 */
	public VapMessage reset(String key, Date time, String option_type, boolean ignored) {
		super.reset("shift_option_req", key, time);
		this.option_type = option_type;
		return this;
	}

	public VapMessage reset(String option_type) {
		return reset(generateKey(), now(), option_type, true);
	}

	/**
	 * Leaves key, time and option type null.
	 */
	public VapMessage reset() {
		return reset(null, null, null, true);
	}

	public String getOptionType() { return option_type; }

	@Override
	protected void appendFieldsToString(StringBuffer sb) {
		super.appendFieldsToString(sb);
		sb.append("  option_type: ");
		sb.append(option_type);
		sb.append("\n");
	}
}
