/*
 * Carries a list of WCTP messages to be removed from the history, under the message type
 * "wctp_history_clear_req". Both constructors and reset() go through the private reset, which sets
 * the type and stores the list exactly as given.
 */
package com.sytetix.protocol.vap.message;

import java.util.List;

/**
 * Request to clear the given WCTP messages from the history.
 */
public class WctpHistoryClearRequest extends VapMessage {

	private List<AbstractWctpMessage> clear_alarms;

	public WctpHistoryClearRequest(List<AbstractWctpMessage> clearAlarms) {
		reset(clearAlarms);
	}

	/**
	 * The copy shares the source's list object rather than copying its elements, so a change to
	 * either list shows in both requests.
	 */
	public WctpHistoryClearRequest(final WctpHistoryClearRequest request) {
		this(request.clear_alarms);
	}

	private VapMessage reset(List<AbstractWctpMessage> clearAlarms) {
		super.reset("wctp_history_clear_req");
		clear_alarms = clearAlarms;
		return this;
	}

	@Override
	public VapMessage reset() {
		// The cast selects the private List overload, since a bare null could also match the
		// inherited reset that takes a String.
		return reset((List<AbstractWctpMessage> ) null);
	}


	@Override
	protected void appendFieldsToString(StringBuffer buff) {
		super.appendFieldsToString(buff);
		buff.append(" clear_alarms: ");
		buff.append(clear_alarms);
		buff.append("\n");
	}

	//Getters & Setters
	public List<AbstractWctpMessage> getClearAlarms() {
		return clear_alarms;
	}

	public void setClearAlarms(List<AbstractWctpMessage> clearAlarms) {
		this.clear_alarms = clearAlarms;
	}
}
