/*
 * Reuses the AddAssignments message shape but labels it "remove_assignments".
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.AssignmentSpecifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RemoveAssignments extends AddAssignments {

	@Override
	public VapMessage reset(String key, Date time, List<AssignmentSpecifier> assignments) {
		super.reset("remove_assignments", key, time);
		this.assignments = new ArrayList<AssignmentSpecifier>();
		this.assignments.addAll(assignments);
		return this;
	}
}
