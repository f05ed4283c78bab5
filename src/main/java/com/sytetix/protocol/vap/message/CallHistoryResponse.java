package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.CallEntry;

import java.util.List;

public class CallHistoryResponse extends AsyncVapMessage {

	/* *************************************
	 *               Fields
	 ***************************************/
	private Integer max_entries;
	private List<CallEntry> entries;


	/* *************************************
	 *              Constructors
	 ***************************************/


	/**
	 * Constructor specifying the key, max entries and entries, with the current timestamp
	 */
	public CallHistoryResponse(String msgKey, Integer max_entries, List<CallEntry> entries) {
		reset(msgKey, max_entries, entries);
	}
	
	
	/**
	 * Copy constructor using an existing object and its key, but a new timestamp
	 */
	public CallHistoryResponse(CallHistoryResponse callHistoryResponse){
		// Keeps the original key but gets a new timestamp. The entries list is shared, not copied.
		this(callHistoryResponse.getMsgKey(), callHistoryResponse.max_entries, callHistoryResponse.entries);
	}
	
	
	/** 
	 * Reset all fields
	 */
	private VapMessage reset(String msgKey, Integer max_entries, List<CallEntry> entries) {
		
		// The timestamp is always the current time, and no overload accepts one.
		super.reset("call_history_resp", msgKey, now());
		this.max_entries = max_entries;
		this.entries = entries;
		return this;
	}
	
	
	/**
	 * Reset all fields to their defaults
	 */
	public VapMessage reset() {

		// Leaves a blank response: null key, max_entries 0 and entries null.
		return reset(null, 0, null);
	}


	/* *************************************
	 *          Printing and logging
	 ***************************************/
	
	/**
	 * Print only the fields of this class, after message type, timestamp, and key
	 */
	protected void appendFieldsToString(StringBuffer buffer){
		
		super.appendFieldsToString(buffer);
		buffer.append(" max_entries: ");
		buffer.append(max_entries);
		buffer.append("\n");
		buffer.append(" entries: ");
		buffer.append(entries);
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
	
	public List<CallEntry> getEntries(){
		return entries;
	}
	
	public void setEntries(List<CallEntry> entries){
		this.entries = entries;
	}
	
	@Override
	public String getMinimumLog() {
		// The short log is built from the entries alone, and max_entries is left out.
		return DirectoryLogUtil.setCollectionJsonFields(null, "entries", entries).toString();
	}
	
}
