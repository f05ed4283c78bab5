/*
 * Carries a "shift_options" message. For one option type it holds lists of unselected, selected
 * and mandatory users, a breadcrumb trail, a default choice and per-breadcrumb selection counts.
 * Neither constructor calls reset: the no-argument one leaves every field null, and the String one
 * sets only option_type. getSelectedCountsMap pairs breadcrumbs with counts by index.
 */
package com.sytetix.protocol.vap.message;

import com.google.gson.annotations.SerializedName;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ShiftOptions extends AsyncVapMessage {
	/**
	 * Named option type strings; nothing here checks option_type against them.
	 */
	public static final String RESUME_OPTION_TYPE = "resume_shift";
	public static final String CONFIRM_BUMP_OPTION_TYPE = "confirm_bump";
	public static final String TARGET_OPTION_TYPE = "target";
	public static final String BACKUP_OPTION_TYPE = "backup";
	public static final String ROOM_OPTION_TYPE = "room";
	public static final String TEAM_OPTION_TYPE = "team";
	public static final String ROLE_OPTION_TYPE = "role";
	public static final String NEXT_OPTION_TYPE = "next";
	public static final String OVERVIEW_OPTION_TYPE = "overview";
	public static final String START_OPTION_TYPE = "start";
	public static final String NONE_OPTION_TYPE = "none";

	private String option_type;
	private List<User> unselected;
	private List<User> selected;
	private List<User> mandatory;
	private List<String> breadcrumbs;
	/**
	 * Gson maps this field to the JSON name "default", a reserved word in Java that cannot be used
	 * as the field name.
	 */
	@SerializedName("default")
	private DirectoryObjectId defaultOption;
	/**
	 * getSelectedCountsMap matches these to breadcrumbs by position.
	 */
	private List<Integer> selection_counts;

	private HashMap<String, Integer> selectedCountsMap;

	public ShiftOptions(){}

	public ShiftOptions(String optionType){
		option_type = optionType;
	}

	public VapMessage reset(String key, Date time, String option_type, List<User> unselected, List<User> selected, List<User> mandatory, List<String> breadcrumbs, DirectoryObjectId defaultOption, List<Integer> selection_counts) {
		super.reset("shift_options", key, time);
		this.option_type = option_type;
		this.unselected = unselected;
		this.selected = selected;
		this.mandatory = mandatory;
		this.breadcrumbs = breadcrumbs;
		this.defaultOption = defaultOption;
		this.selection_counts = selection_counts;
		// Each reset replaces this with a new empty map.
		selectedCountsMap = new HashMap<String, Integer>();
		return this;
	}

	public VapMessage reset(String option_type, List<User> unselected, List<User> selected, List<User> mandatory, List<String> breadcrumbs, DirectoryObjectId defaultOption, List<Integer> selection_counts) {
		return reset(generateKey(), now(), option_type, unselected, selected, mandatory, breadcrumbs, defaultOption, selection_counts);
	}

	/**
	 * Resolves to the seven-argument overload, so this empty reset still generates a key and the
	 * current time while nulling every other field.
	 */
	public VapMessage reset() {
		return reset(null, null, null, null, null, null, null);
	}

	@Override
	protected void appendFieldsToString(StringBuffer sb) {
		super.appendFieldsToString(sb);
		sb.append("  option_type: ");
		sb.append(option_type);
		sb.append("\n");
		sb.append("  unselected: ");
		sb.append(unselected);
		sb.append("\n");
		sb.append("  selected: ");
		sb.append(selected);
		sb.append("\n");
		sb.append("  mandatory: ");
		sb.append(mandatory);
		sb.append("\n");
		sb.append("  breadcrumbs: ");
		sb.append(breadcrumbs);
		sb.append("\n");
		sb.append("  default: ");
		sb.append(defaultOption);
		sb.append("\n");
		sb.append("  selection_counts: ");
		sb.append(selection_counts);
		sb.append("\n");
	}

	public String getOptionType() { return option_type; }
	public List<User> getUnselected() { return unselected; }
	public List<User> getSelected() { return selected; }
	public List<User> getMandatory() { return mandatory; }
	public void setUnselected(List<User> newUnselected) { unselected = newUnselected; }
	public LinkedHashMap<String, Integer> getSelectedCountsMap() {
		// Builds a new map on each call, in breadcrumb order. It is empty if either list is null
		// or there are fewer counts than breadcrumbs, and extra counts are dropped. Example:
		// breadcrumbs [a, b] with counts [3, 1, 7] give {a=3, b=1}. A repeated breadcrumb keeps
		// its first position but takes the later count.
		LinkedHashMap<String, Integer> selectionMap = new LinkedHashMap<String, Integer>();
		if (selection_counts == null || breadcrumbs == null || selection_counts.size() < breadcrumbs.size()) {
			return selectionMap;
		}
		for (int i=0; i < (breadcrumbs.size()); i++) {
			selectionMap.put(breadcrumbs.get(i), selection_counts.get(i));
		}
		return selectionMap;
	}
	public List<String> getBreadcrumbs(){ return breadcrumbs; }

	/**
	 * True when both unselected and selected are null or empty; mandatory users are not
	 * considered.
	 */
	public boolean isEmpty() {
		return CollectionUtil.isNullOrEmpty(getUnselected()) &&
				CollectionUtil.isNullOrEmpty(getSelected());
	}

	public DirectoryObjectId getDefaultOption() {
		return defaultOption;
	}

}
