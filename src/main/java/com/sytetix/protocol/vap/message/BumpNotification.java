package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Assignment;

import java.util.Date;
import java.util.List;

public class BumpNotification extends AsyncVapMessage {
	
	/* *************************************
	 *               Fields
	 ***************************************/
	
	List<Assignment> assignments; 
	
	
	/** 
	 * Set all fields
	 */
	public VapMessage reset(String msgKey, Date sentTs, List<Assignment> assignments) {
		
		super.reset("bump_notification", msgKey, sentTs);
		// Stores the caller's list as it is, so later changes to that list show up in this
		// message.
		this.assignments = assignments;
		return this;
		
	}
	
	
	/**
	 * Reset all fields to null
	 */
	public VapMessage reset() {

		// The cast picks this class's reset over the inherited (type, key, timestamp) reset, since
		// three nulls would match both.
		return this.reset(null, null, (List<Assignment>) null);
	}

	
	/* *************************************
	 *          Printing and logging
	 ***************************************/
	
	/**
	 * Print only the fields of this class, after message type, timestamp and key
	 */
	protected void appendFieldsToString(StringBuffer buffer) {
		
		super.appendFieldsToString(buffer);
		buffer.append("  Assignments: ");
		// Requires assignments to be non-null when printing. The entries are appended back to back
		// with no separator.
		for (Assignment assignment : assignments) {
			buffer.append(assignment.toString());
		}
	}
		
	
	/* *************************************
	 *         Accessors and mutators
	 ***************************************/

	public List<Assignment> getAssignments(){
		return assignments;
	}

}
