/*
 * Builds a paged history query of type "wctp_history_req". The positional page base class handles
 * the page number and size, and this class keeps an optional min/max timestamp window. Shorter
 * constructors fill in a generated key and the current time and chain down to one of two reset
 * overloads. Only the seven-argument reset writes the timestamp bounds; the five-argument one sets
 * just the base fields.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

/**
 * Paged request for historic WCTP messages,
 * optionally limited to a timestamp range.
 */
public class WctpHistoryRequest extends AbstractPositionalPageRequest {

	private Date min_timestamp;
	private Date max_timestamp;

	/**
	 * This is the only constructor path that sets a timestamp window; every other constructor
	 * leaves both bounds null.
	 */
	public WctpHistoryRequest(String messageKey, Date timestamp, Integer thisPage, Integer pageSize, Date minTimestamp, Date maxTimestamp) {
		reset(messageKey, timestamp, thisPage, pageSize, false, minTimestamp, maxTimestamp);
	}

	public WctpHistoryRequest(String messageKey, Date timestamp, Integer thisPage, Integer pageSize) {
		reset(messageKey, timestamp, thisPage, pageSize, false);
	}

	public WctpHistoryRequest(String messageKey, Integer thisPage, Integer pageSize) {
		this(messageKey, now(), thisPage, pageSize);
	}

	public WctpHistoryRequest(Integer thisPage, Integer pageSize) {
		this(generateKey(), now(), thisPage, pageSize);
	}
	
	public WctpHistoryRequest(Integer thisPage, Integer pageSize, Date minTimestamp, Date maxTimestamp) {
		this(generateKey(), now(), thisPage, pageSize, minTimestamp, maxTimestamp);
	}

	/**
	 * Gives a generated key, the current time, and a null page number and page size.
	 */
	public WctpHistoryRequest() {
		this(generateKey(), now(), null, null);
	}


	public VapMessage reset(String messageKey, Date timestamp, Integer thisPage, Integer pageSize, boolean initiatedByRelay, Date minTimestamp, Date maxTimestamp) {
		super.reset("wctp_history_req", messageKey, timestamp, thisPage, pageSize);
		min_timestamp = minTimestamp;
		max_timestamp = maxTimestamp;
		return this;
	}

	/**
	 * Leaves min_timestamp and max_timestamp as they were. So reset() or reset(thisPage, pageSize)
	 * on an object built with a window keeps that window.
	 */
	public VapMessage reset(String messageKey, Date timestamp, Integer thisPage, Integer pageSize, boolean initiatedByRelay) {
		super.reset("wctp_history_req", messageKey, timestamp, thisPage, pageSize);
		return this;
	}

	public VapMessage reset(Integer thisPage, Integer pageSize) {
		return reset(generateKey(), now(), thisPage, pageSize, false);
	}

	@Override
	public VapMessage reset() {
		return reset(null, null, null, null, false);
	}

	@Override
	protected void appendFieldsToString(StringBuffer buff) {
		super.appendFieldsToString(buff);
		buff.append("  min_timestamp: ");
		buff.append(min_timestamp);
		buff.append("\n");
		buff.append("  max_timestamp: ");
		buff.append(max_timestamp);
		buff.append("\n");
	}
}
