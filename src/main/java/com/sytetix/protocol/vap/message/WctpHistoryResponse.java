/*
 * Answers a history query with type "wctp_history_resp". It holds one page of history items plus
 * the previous, first and next page requests that the positional page base class stores.
 * Constructors and the convenience reset fill in a generated key and the current time and end in
 * the six-argument reset. That reset sets the base fields first and then stores the item list as
 * given.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;
import java.util.List;

/**
 * Paged response to a WctpHistoryRequest.
 * The alarms field holds one item for each request in the history page.
 */
public class WctpHistoryResponse extends AbstractPositionalPageResponse {

	/**
	 * Package-private, so classes in this package can read or replace it without the getter.
	 */
	List<WctpHistoryItemType> alarms;

	public WctpHistoryResponse(String messageKey, Date timestamp, AbstractPositionalPageRequest previousRequest, AbstractPositionalPageRequest firstRequest, AbstractPositionalPageRequest nextRequest, List<WctpHistoryItemType> alarms) {
		reset(messageKey, timestamp, previousRequest, firstRequest, nextRequest, alarms);
	}

	public WctpHistoryResponse(String messageKey, AbstractPositionalPageRequest previousRequest, AbstractPositionalPageRequest firstRequest, AbstractPositionalPageRequest nextRequest, List<WctpHistoryItemType> alarms) {
		this(messageKey, now(), previousRequest, firstRequest, nextRequest, alarms);
	}

	public WctpHistoryResponse(AbstractPositionalPageRequest previousRequest, AbstractPositionalPageRequest firstRequest, AbstractPositionalPageRequest nextRequest, List<WctpHistoryItemType> alarms) {
		this(generateKey(), now(), previousRequest, firstRequest, nextRequest, alarms);
	}


	public VapMessage reset(String messageKey, Date timestamp, AbstractPositionalPageRequest previousRequest, AbstractPositionalPageRequest firstRequest, AbstractPositionalPageRequest nextRequest, List<WctpHistoryItemType> alarms) {
		super.reset("wctp_history_resp", messageKey, timestamp, previousRequest, firstRequest, nextRequest);
		this.alarms = alarms;
		return this;
	}

	public VapMessage reset(AbstractPositionalPageRequest previousRequest, AbstractPositionalPageRequest firstRequest, AbstractPositionalPageRequest nextRequest, List<WctpHistoryItemType> alarms) {
		return reset(generateKey(), now(), previousRequest, firstRequest, nextRequest, alarms);
	}

	@Override
	public VapMessage reset() {
		return reset(null, null, null, null, null);
	}

	@Override
	protected void appendFieldsToString(StringBuffer buff) {
		// Prints the item count, not the items: a page of 3 gives "  alarms: 3 alarms". The list
		// must be non-null here, since size() is called on it.
		super.appendFieldsToString(buff);
		buff.append("  alarms: ");
		buff.append(alarms.size());
		buff.append(" alarms\n");
	}

	//Getters
	public List<WctpHistoryItemType> getAlarms() {
		return alarms;
	}

	@Override
	public String getMinimumLog() {
		// The minimal log is built by DirectoryLogUtil from the item list under the key "alarms",
		// starting from a null first argument, rather than from the base class's minimal log.
		return DirectoryLogUtil.setCollectionJsonFields(null, "alarms", alarms).toString();
	}
}
