package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.util.CollectionUtil;

import java.util.List;

public class CallHistoryClearRequest extends VapMessage {

	/* *************************************
	 *               Fields
	 ***************************************/

	// If set, only clear the history entries with these ids. Else clear all history entries (after possibly applying filters) for user/device.
	private List<Integer> entry_ids;

	/* *************************************
	 *              Constructors
	 ***************************************/


	/**
	 * Constructor specifying the entry ids to clear
	 */
	public CallHistoryClearRequest(List<Integer> entry_ids) {
		this.reset(entry_ids);
	}


	/**
	 * Copy constructor using the entry ids of an existing object
	 */
	public CallHistoryClearRequest(CallHistoryClearRequest callHistoryClearRequest) {
		// The copy shares the same list instance as the original instead of copying it.
		this(callHistoryClearRequest.entry_ids);
	}


	/** 
	 * Reset all fields
	 */
	private VapMessage reset(List<Integer> entry_ids) {
		
		super.reset("call_history_clear_req");
		// Per the field comment, a null list means every entry is cleared.
		this.entry_ids = entry_ids;
		return this;
	}
	
	
	
	/**
	 * Reset all fields, clearing the entry ids
	 */
	public VapMessage reset() {

		// The cast picks the private list reset over the inherited reset(String), which a bare
		// null would also match.
		return reset((List<Integer>) null);
	}


	/* *************************************
	 *          Printing and logging
	 ***************************************/

	/**
	 * Print only the fields of this class, after message type, timestamp, and key
	 */
	protected void appendFieldsToString(StringBuffer buffer) {

		super.appendFieldsToString(buffer);
		buffer.append(" entry_ids: ");
		buffer.append(entry_ids);
		buffer.append("\n");
	}


	/* *************************************
	 *         Accessors and mutators
	 ***************************************/

	public List<Integer> getEntryIds() {
		return entry_ids;
	}
	
	public void setEntryIds(List<Integer> entryIds){
		entry_ids = entryIds;
	}
	
	
	@Override
	public String getMinimumLog() {
		// Null and empty lists both log as "size: 0".
		if (CollectionUtil.isNullOrEmpty(entry_ids)) {
			return "size: 0";
		}
		else {
			return "size: " + entry_ids.size();
		}
	}
	
}
