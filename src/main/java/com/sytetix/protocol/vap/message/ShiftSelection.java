/*
 * Sends a "shift_selection" message holding an option type and the directory ids picked for it.
 * Both constructors go through the two-argument reset, which generates a new key and stamps the
 * current time.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.Date;
import java.util.List;

public class ShiftSelection extends VapMessage {
	private String option_type;
	private List<DirectoryObjectId> selected_obj_ids;


	/**
	 * A selection with no ids leaves selected_obj_ids null rather than an empty list.
	 */
	public ShiftSelection(String option_type){
		this(option_type, null);
	}

	public ShiftSelection(String option_type, List<DirectoryObjectId> selected_obj_ids) {
		this.reset(option_type, selected_obj_ids);
	}

	public VapMessage reset(String key, Date time, String option_type, List<DirectoryObjectId> selected_obj_ids) {
		super.reset("shift_selection", key, time);
		this.option_type = option_type;
		this.selected_obj_ids = selected_obj_ids;
		return this;
	}

	public VapMessage reset(String option_type, List<DirectoryObjectId> selected_obj_ids) {
		return reset(generateKey(), now(), option_type, selected_obj_ids);
	}

	/**
	 * Nulls key, time, type and ids.
	 */
	public VapMessage reset() {
		return reset(null, null, null, null);
	}

	public String getOptionType() { return option_type; }
	public List<DirectoryObjectId> getSelectedObjIds() { return selected_obj_ids; }

	@Override
	protected void appendFieldsToString(StringBuffer sb) {
		super.appendFieldsToString(sb);
		sb.append("  option_type: ");
		sb.append(option_type);
		sb.append("\n");
		sb.append("  selected_obj_ids: ");
		sb.append(selected_obj_ids);
		sb.append("\n");
	}
}
