/*
 * Carries one lookup's outcome: the request guid, type and query, the dnsjava result code and the
 * returned records. DnsManager.performLookup fills it through the setters, and results may be
 * null.
 */
package com.sytetix.android.lib.dns;

import org.xbill.DNS.Record;

public class DnsResponse {
	
	/**
	 * Marks a lookup that threw; dnsjava's Lookup result codes are non-negative, so -1 cannot
	 * clash with them.
	 */
	public static final int UNKNOWN_ERROR = -1;
	private Record results[];
	private String requestGuid;
	private int requestType;
	/**
	 * Starts at 0, the value of Lookup.SUCCESSFUL, until setResultCode is called.
	 */
	private int resultCode;
	private String requestQuery;

	@SuppressWarnings("unused")
	private DnsResponse() {
	}
	
	public DnsResponse(DnsRequest request) {
		if(request != null) {
			setRequestGuid(request.getGuid());
		}
	}

	public void setResults(Record[] results) {
		this.results = results;
	}

	public Record[] getResults() {
		return results;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getRequestGuid() {
		return requestGuid;
	}

	public void setRequestGuid(String requestGuid) {
		this.requestGuid = requestGuid;
	}

	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public String getRequestQuery() {
		return requestQuery;
	}

	public void setRequestQuery(String requestQuery) {
		this.requestQuery = requestQuery;
	}
	
	@Override
	public String toString() {
		return "result code: " + resultCode + " request type: " + requestType + " guid: " + requestGuid + " records size: " + (results == null ? 0 : results.length) + " query: " + requestQuery;
	}
}
