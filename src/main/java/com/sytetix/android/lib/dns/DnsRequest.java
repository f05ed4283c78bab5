/*
 * Query, record type and optional guid for one DNS lookup; the two-argument constructor leaves
 * guid null, and ConfigurationFromDnsRunnable treats type 0 as SRV-plus-TXT discovery.
 */
package com.sytetix.android.lib.dns;

public class DnsRequest {

	private String query;

	private int type;
	private String guid;

	public DnsRequest(String guid, String query, int type) {
		super();
		this.guid = guid;
		this.query = query;
		this.type = type;
	}

	public DnsRequest(String query, int type) {
		super();
		this.query = query;
		this.type = type;
	}

	public String getQuery() {
		return query;
	}

	public int getType() {
		return type;
	}

	public String getGuid() {
		return guid;
	}
	
	@Override
	public String toString() {
		return "guid: " + guid + " query: " + query + " type: " + type;
	}
}
