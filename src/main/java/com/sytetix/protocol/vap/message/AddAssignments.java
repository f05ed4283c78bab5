package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.AssignmentSpecifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddAssignments extends VapMessage {

    /*
    *               Fields
    ***************************************/

    /**
     * The assignments to add.
     */
    List<AssignmentSpecifier> assignments;


    /*
	 *              Constructor
	 ***************************************/


    /**
     * Reset specifying timestamp; copies the given assignments.
     */
    public VapMessage reset(String msgKey, Date sentTs, List<AssignmentSpecifier> assignments) {

        super.reset("add_assignments", msgKey, sentTs);
        // Builds a new list so later changes to the caller's list do not reach this message. The
        // copy is shallow, and a null list throws from addAll.
        this.assignments = new ArrayList<AssignmentSpecifier>();
        this.assignments.addAll(assignments);
        return this;
    }


    /**
     * Reset that generates its own key and timestamp
     */
    public VapMessage reset(List<AssignmentSpecifier> assignments) {

        return reset(generateKey(), now(), assignments);
    }


    public List<AssignmentSpecifier> getAssignments() { return assignments; }

    /* *************************************
	 *          Printing and logging
	 ***************************************/

    /**
     * Print only the fields of this class, after message type, timestamp, and key
     */
    protected void appendFieldsToString(StringBuffer buffer){
        super.appendFieldsToString(buffer);
        buffer.append("  assignments: ");
        buffer.append(assignments);
        buffer.append("\n");
    }



}
