package com.sytetix.protocol.vap.message;

import java.util.Date;

/**
 * Class is not an actual message, rather containing the basic fields and functionality of a specialized message
 * Do not add general functionality meant to be shared by all messages
 * Adds the fields common to requests for positional paged content:
 * 		-max the maximum number of items to return
 * 		-start_at_position the position from which to begin pulling content
 *
 */
public class AbstractPositionalPageRequest extends VapMessage {
	
	/* *************************************
	 *               Fields
	 ***************************************/
	
	protected Integer max;
	/**
	 * Both fields are boxed so they can be null. reset(String) leaves both of them null.
	 */
	protected Integer start_at_position;
	
	
	/** 
	 * Set all fields
	 */
	public VapMessage reset(String type, String msgKey, Date sentTs, Integer max,
			Integer startAtPosition) {
		
		// Base fields are set first, then the paging fields. Every overload ends up here and
		// returns this.
		super.reset(type, msgKey, sentTs);
		this.max = max;
		start_at_position = startAtPosition;
		
		return this;
	}
	
	
	/**
	 * Uses the current time as timestamp
	 */
	public VapMessage reset(String type, String msgKey, Integer max,
			Integer startAtPosition) {
		
		// The shorter overloads only fill in defaults, so the fields are assigned in one place.
		return this.reset(type, msgKey, now(), max, startAtPosition);
		
	}
	
	
	/**
	 * Generates its own key and uses the current time as timestamp
	 */
	public VapMessage reset(String type, Integer max,
			Integer startAtPosition) {
		
		return this.reset(type, generateKey(), now(), max, startAtPosition);
		
	}
	
	
	/**
	 * Reset with only type specified.  Warning! Uses a null msgKey. 
	 */
	public VapMessage reset(String type) {
		// This resolves to the four-argument overload, so the timestamp is still the current time
		// while max and the start position become null.
		return reset(type, null, null, null);
	}
	

	/**
	 * Print max and start position after the base fields
	 */
	protected void appendFieldsToString(StringBuffer buffer){
		super.appendFieldsToString(buffer);
		buffer.append("  max: ");
		buffer.append(max);
		buffer.append("\n");
		buffer.append("  start_at_position: ");
		buffer.append(start_at_position);
		buffer.append("\n");
	}
	
	
	/* *************************************
	 *         Accessors and mutators
	 ***************************************/

	public Integer getMax() {
		return max;
	}
	public Integer getStartAtPosition() {
		return start_at_position;
	}
	
}
