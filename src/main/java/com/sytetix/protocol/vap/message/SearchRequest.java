/*
 * Builds a "search_req" directory search: a search value, the object types to search, an optional
 * directory position, a start position and a result limit. The private seven-argument reset turns
 * the single type string into the obj_type list. getResponseCount then reads that list's size to
 * report how many replies to expect through the multi-response interface. isSuperseded always
 * returns true.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchRequest extends VapMessage implements MultiResponseVapMessage {
	private String search_value;
	private List<String> obj_type;
	private DirectoryObjectId dir_position;
	/**
	 * The constructors' reset overwrites this initializer with its argument, which may be null.
	 */
	private Integer start_at_position = START_AT_INITIAL_POSITION;
	private Integer max;
	/**
	 * Reply counts returned by getResponseCount: one for a single-type search, six when several
	 * types are searched.
	 */
	private static final int DEFAULT_SEARCH_RESPONSE_COUNT = 1;
	private static final int MAX_SEARCH_RESPONSE_COUNT = 6;

	public static final String NONE_OBJ_TYPE = "none";
	public static final int START_AT_INITIAL_POSITION = 0;
	public static final int MAX_RESULTS_FEW = 2;
	public static final int MAX_RESULTS_ALL = -1;

	public SearchRequest(String request_id, Date time, String search_value, String obj_type, DirectoryObjectId dir_position, Integer start_at_position, Integer max) {
		reset(request_id, time, search_value, obj_type, dir_position, start_at_position, max);
	}
	/**
	 * Generates a key and time and leaves the directory position null.
	 */
	public SearchRequest(String search_value, String obj_type, Integer start_at_position, Integer max) {
		this(generateKey(), now(), search_value, obj_type, null, start_at_position, max);
	}

	public String getSearchValue() {
		return search_value;
	}

	public void setSearchValue(String search_value) {
		this.search_value = search_value;
	}

	public List<String> getObjType() {
		return obj_type;
	}

	public void setObjType(List<String> obj_type) {
		this.obj_type = obj_type;
	}

	public DirectoryObjectId getDirPosition() {
		return dir_position;
	}

	public void setDirPosition(DirectoryObjectId dir_position) {
		this.dir_position = dir_position;
	}

	public Integer getStartAtPosition() {
		return start_at_position;
	}

	public void setStartAtPosition(Integer start_at_position) {
		this.start_at_position = start_at_position;
	}

	public Integer getMaxResults() {
		return max;
	}

	public void setMaxResults(Integer max) {
		this.max = max;
	}


	public String toString() {
		return super.toString();
	}


	private VapMessage reset(String request_id, Date time, String search_value, String obj_type, DirectoryObjectId dir_position, Integer start_at_position, Integer max) {
		super.reset("search_req", request_id, time);
		this.search_value = search_value;
		this.obj_type = new ArrayList<String>();
		// A missing, empty or "none" type widens the search to the five types user, role,
		// location, department and team. Any other value is kept alone and unchecked. Example:
		// "role" gives [role], while "" gives all five.
		if (!StringUtil.isNullOrEmpty(obj_type) && !obj_type.equals(NONE_OBJ_TYPE)) {
			this.obj_type.add(obj_type);
		} else {
			this.obj_type.add(SearchResponse.USER);
			this.obj_type.add(SearchResponse.ROLE);
			this.obj_type.add(SearchResponse.LOCATION);
			this.obj_type.add(SearchResponse.DEPARTMENT);
			this.obj_type.add(SearchResponse.TEAM);
		}
		this.dir_position = dir_position;
		this.start_at_position = start_at_position;
		this.max = max;
		return this;
	}

	private VapMessage reset(String search_value, String obj_type, DirectoryObjectId dir_position) {
		reset(generateKey(), now(), search_value, obj_type, null, START_AT_INITIAL_POSITION, MAX_RESULTS_FEW);
		return this;
	}

	public VapMessage reset() {
		// Null key and time and an empty search value; since the type is empty, all five object
		// types are searched.
		return reset(null, null, "", "", null, START_AT_INITIAL_POSITION, MAX_RESULTS_FEW);
	}


	@Override
	protected void appendFieldsToString(StringBuffer sb) {
		super.appendFieldsToString(sb);

		sb.append("  search_value:  ");
		// The search value goes through redactIfNotNull before it is logged.
		sb.append(redactIfNotNull(search_value));
		sb.append("\n");

		sb.append("  obj_type:  ");
		sb.append(obj_type);
		sb.append("\n");

		sb.append("  dir_position:  ");
		sb.append(dir_position);
		sb.append("\n");

		sb.append("  start_at_position: ");
		sb.append(start_at_position);
		sb.append("\n");

		sb.append("  max: ");
		sb.append(max);
		sb.append("\n");
	}

	@Override
	public int getResponseCount() {
		// Example: a search built with type "" has five entries, so six replies are expected; type
		// "team" has one entry, so one reply.
		if (obj_type.size() > 1) {
			return MAX_SEARCH_RESPONSE_COUNT;
		}
		return DEFAULT_SEARCH_RESPONSE_COUNT;
	}
	
	@Override
	public boolean isSuperseded() {
		return true;
	}
}
