package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.CallHistoryRequestFilter;

import java.util.Date;

public class CallHistoryRequest extends VapMessage {

	/* *************************************
	 *               Fields
	 ***************************************/

	// Max number of call history entries to return.
	private Integer max_entries;
	// Position in user's call history list to start at if we are doing paging. If not set, no paging. This is last item returned plus 1.
	private Integer start_at_position;
	// If set, only return call history entries that match this filter.
	private CallHistoryRequestFilter filter;
	// Minimum timestamp to return call history entries.
	private Date min_timestamp;
	// Maximum timestamp to return call history entries.
	private Date max_timestamp;

	/* *************************************
	 *              Constructors
	 ***************************************/

	public CallHistoryRequest(Integer max_entries, Integer start_at_position, CallHistoryRequestFilter filter, Date min_timestamp, Date max_timestamp) {
		// Every constructor goes through the private reset. A null start_at_position means no paging.
		reset(max_entries, start_at_position, filter, min_timestamp, max_timestamp);
	}


	public CallHistoryRequest(Integer max_entries, Integer start_at_position, CallHistoryRequestFilter filter) {
		this.reset(max_entries, start_at_position, filter, null, null);
	}


	public CallHistoryRequest(Integer max_entries, Integer start_at_position) {
		this.reset(max_entries, start_at_position, null, null, null);
	}


	public CallHistoryRequest(Integer max_entries, Integer start_at_position, Date min_timestamp, Date max_timestamp) {
		this.reset(max_entries, start_at_position, null, min_timestamp, max_timestamp);
	}


	public CallHistoryRequest(Integer max_entries) {
		// Starts at position 0 with no filter and no timestamp bounds.
		this(max_entries, 0, null);
	}


	/**
	 * Copy constructor using an existing object, but a new key and timestamp
	 */
	public CallHistoryRequest(CallHistoryRequest callHistoryRequest) {
		// The copy carries max entries, start position, filter, min_timestamp and
		// max_timestamp. The filter object is shared, not copied.
		this(callHistoryRequest.max_entries, callHistoryRequest.start_at_position, callHistoryRequest.filter,
				callHistoryRequest.min_timestamp, callHistoryRequest.max_timestamp);
	}


	/** 
	 * Reset all fields
	 */
	private VapMessage reset(Integer max_entries, Integer start_at_position, CallHistoryRequestFilter filter, Date min_timestamp, Date max_timestamp) {
		
		// Only the type is passed, so the key and timestamp come from the one-argument base reset.
		super.reset("call_history_req");
		this.max_entries = max_entries;
		// Per the field comment, the position is the last item returned plus 1. After a page
		// covering positions 0 to 19, the next request starts at 20.
		this.start_at_position = start_at_position;
		this.filter = filter;
		this.min_timestamp = min_timestamp;
		this.max_timestamp = max_timestamp;
		return this;
	}
	
	
	
	/**
	 * Reset all fields to their defaults
	 */
	public VapMessage reset() {

		// The defaults are 0 max entries and position 0, with the filter and both timestamps null.
		return reset(0, 0, null, null, null);
	}


	/* *************************************
	 *          Printing and logging
	 ***************************************/

	/**
	 * Print only the fields of this class, after message type, timestamp, and key
	 */
	protected void appendFieldsToString(StringBuffer buffer) {

		super.appendFieldsToString(buffer);
		buffer.append(" max_entries: ");
		buffer.append(max_entries);
		buffer.append("\n");
		buffer.append(" start_at_position: ");
		buffer.append(start_at_position);
		buffer.append("\n");
		buffer.append(" filter: ");
		buffer.append(filter);
		buffer.append("\n");
		buffer.append("  min_timestamp: ");
		buffer.append(min_timestamp);
		buffer.append("\n");
		buffer.append("  max_timestamp: ");
		buffer.append(max_timestamp);
		buffer.append("\n");
	}


	/* *************************************
	 *         Accessors and mutators
	 ***************************************/

	public Integer getMaxEntries() {
		return max_entries;
	}
	
	public void setMaxEntries(Integer max_entries){
		this.max_entries = max_entries;
	}
	
	public Integer getStartAtPosition(){
		return start_at_position;
	}
	
	/**
	 * Unlike the constructors, the setter accepts null, and null means no paging.
	 */
	public void setStartAtPosition(Integer start_at_position){
		this.start_at_position = start_at_position;
	}
	
	public CallHistoryRequestFilter getFilter(){
		return filter;
	}
	
	public void setFilter(CallHistoryRequestFilter filter){
		this.filter = filter;
	}

}
