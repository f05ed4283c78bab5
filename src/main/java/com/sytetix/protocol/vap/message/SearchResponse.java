/*
 * Carries a "search_resp" reply with the echoed search value, the object type, a list of users as
 * results, and a mode string. Paging state comes from AbstractPositionalPageResponse, and this
 * class adds these four fields. Its constructor stamps a new key and the current time.
 * multipleResponses always returns true.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.User;

import java.util.List;

public class SearchResponse extends AbstractPositionalPageResponse{
	private String search_value;
	private String obj_type;
	private List<User> results;
	private String mode;

	/**
	 * Named string values. SearchRequest reads USER, ROLE, LOCATION, DEPARTMENT and TEAM to build
	 * its default type list.
	 */
	public static final String MODE_OVERWRITE = "overwrite";
	public static final String MODE_APPEND = "append";
	public static final String USER = "user";
	public static final String ROLE = "role";
	public static final String LOCATION = "location";
	public static final String DEPARTMENT = "department";
	public static final String TEAM = "team";
	public static final String PERSON = "person";
	public static final String NONE = "none";


	public SearchResponse(String search_value, String obj_type, List<User> results, String mode) {
		reset(search_value, obj_type, results, mode);
	}

	public String getSearchValue() {
		return search_value;
	}

	public void setSearchValue(String search_value) {
		this.search_value = search_value;
	}


	public String getObjectType() {
		return obj_type;
	}

	public void setObjectType(String obj_type) {
		this.obj_type = obj_type;
	}


	public List<User> getSearchResults() {
		return results;
	}

	public void setSearchResults(List<User> results) {
		this.results = results;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * Private and called only by the constructor, so every instance gets a new key and time. The
	 * setters change fields afterwards without touching either.
	 */
	private VapMessage reset(String search_value, String obj_type, List<User> results, String mode) {
		super.reset("search_resp", generateKey(), now());
		this.search_value = search_value;
		this.obj_type = obj_type;
		this.results = results;
		this.mode = mode;
		return this;
	}


	protected void appendFieldsToString(StringBuffer sb) {
		super.appendFieldsToString(sb);
		sb.append("  search_value:  ");
		// The echoed search value goes through redactIfNotNull before it is logged, as in
		// SearchRequest.
		sb.append(redactIfNotNull(search_value));
		sb.append("\n");
		sb.append("  obj_type:  ");
		sb.append(obj_type);
		sb.append("\n");
		sb.append("  results:  ");
		sb.append(results);
		sb.append("\n");
		sb.append("  mode:  ");
		sb.append(mode);
		sb.append("\n");
	}

	@Override
	public boolean multipleResponses() {
		return true;
	}

}
