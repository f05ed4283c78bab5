package com.sytetix.android.lib.storage.voice;

import com.sytetix.protocol.vap.datamodel.CallEntry;
import com.sytetix.protocol.vap.message.CallHistoryResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Single shared call history. Calls are grouped by B party, each group keyed by start time with
 * the newest first, and are also indexed by UUID. Only the listener list is synchronized.
 */
public class CallStorage {
	private static Logger log = Logger.getLogger(CallStorage.class.getName());
	private static CallStorage instance;
	public static final int INVALID_ENTRY_ID = -1;


	// Might need to be moved
	@Deprecated
	public int mPageSize = 30;

	public static CallStorage getInstance() {
		// Lazy creation without locking.
		if (instance == null) {
			instance = new CallStorage();
		}

		return instance;
	}

	@Deprecated
	public static void clearInstance() {

		instance = null;
	}

	// map from B party info to the list of calls associated with that B party
	// if calls with two different B parties which compare as equal as equal then, they
	// must be added with the same B party or update won't work... probably shouldn't be
	// a problem...
	private Map<BPartyInfo, TreeMap<Date, CallInfo>> callHistory;
	private Map<String, CallInfo> callsByUUID;
	private int lastEntryId;
	private HashMap<BPartyInfo, Integer> lastEntryIdPerBparty;
	private final List<CallStorageListener> listeners;
	private boolean hasMoreCalls;

	private CallStorage() {
		callHistory = new HashMap<BPartyInfo, TreeMap<Date, CallInfo>>();
		callsByUUID = new HashMap<String, CallInfo>();
		listeners = Collections.synchronizedList(new ArrayList<CallStorageListener>());
		lastEntryIdPerBparty = new HashMap<BPartyInfo, Integer>();
		reset();
	}

	public void reset() {
		callHistory.clear();
		callsByUUID.clear();
		lastEntryIdPerBparty.clear();
		lastEntryId = INVALID_ENTRY_ID;
		setHasMoreCalls(true);
	}

	// returns *a reference* to the calls associated with this BParty
	public TreeMap<Date, CallInfo> getCallsByBParty(BPartyInfo bParty) {
		// An unknown party gets a new empty map with newest-first order, stored under a copy of
		// the key. A lookup therefore adds an entry, and callers share the returned map.
		TreeMap<Date, CallInfo> callList = callHistory.get(bParty);

		if (callList == null) {
			BPartyInfo b = new BPartyInfo(bParty);
			callList = new TreeMap<Date, CallInfo>(Collections.reverseOrder());
			callHistory.put(b, callList);
		}
		return callList;
	}

	// Updates the lastEntryId counts based on the received entryId
	private void updatedLastEntryIdCounters(BPartyInfo bParty, int entryId) {
		// Tracks the smallest entry id seen, overall and per party. Example: 50 for A sets both to
		// 50. Then 60 for B leaves the overall value at 50 and gives B 60.
		if (lastEntryId == INVALID_ENTRY_ID || lastEntryId > entryId) {
			lastEntryId = entryId;
			lastEntryIdPerBparty.put(bParty, lastEntryId);
		} else if (lastEntryIdPerBparty.get(bParty) == null
				|| lastEntryIdPerBparty.get(bParty) > entryId) {
			lastEntryIdPerBparty.put(bParty, entryId);
		}
	}

	// Adds a call info object to the call storage locally, takes care of notifying any listeners
	// after wards.
	public void addCallLocally(CallInfo callEntry) {
		if (callEntry != null) {
			BPartyInfo bParty = callEntry.getBParty();

			callsByUUID.put(callEntry.getCallUUID(), callEntry);
			TreeMap<Date, CallInfo> calls = getCallsByBParty(bParty);

			// Worked out before this call is added. The party is marked as hiding the number if an
			// earlier phone-number call for it hid the number.
			boolean isSharedPreferredNumberDisplayed = isSharedPreferredNumberDisplayed(calls);

			// Get call can display
			if (callEntry.getBParty() != null) {
				callEntry.getBParty().setCanDisplayNumber(
						isSharedPreferredNumberDisplayed && !Boolean.FALSE.equals(callEntry.getBParty().canDisplayNumber()));
			}

			calls.put(callEntry.getStarted(), callEntry);
			if (callEntry.getEntryId() != INVALID_ENTRY_ID) {
				updatedLastEntryIdCounters(bParty, callEntry.getEntryId());
			}
			}

		// Listeners are notified even when callEntry is null.
		for (CallStorageListener listener : new ArrayList<CallStorageListener>(listeners)) {
			listener.callStorageUpdated();
		}
	}

	// Adds the provided call history response messages data to the call storage
	public Set<CallInfo> processCallHistoryResponse(CallHistoryResponse response) {
		Set<CallInfo> missedCallsToNotify = new HashSet<CallInfo>();
		for (CallEntry callEntry : response.getEntries()) {
 			try {
				CallInfo call = new CallInfo(callEntry);

				CallInfo dupCallInfo = callsByUUID.get(callEntry.getCallUuid());
				// A known UUID with a different party or start time is removed first, so the call
				// is not listed twice. With the same party and start, the put below replaces it in
				// place. Only calls new to storage that carry the notify flag are returned.
				if (dupCallInfo != null
						&& (!dupCallInfo.getBParty().equals(call.getBParty()) || !dupCallInfo
								.getStarted().equals(call.getStarted()))) {
					removeCallFromHistory(dupCallInfo);
				} else if (dupCallInfo == null && callEntry.getNotifyUser()) {
					missedCallsToNotify.add(call);
				}
				getCallsByBParty(call.getBParty()).put(call.getStarted(), call);

				callsByUUID.put(callEntry.getCallUuid(), call);
				updatedLastEntryIdCounters(call.getBParty(), call.getEntryId());
			} catch (RuntimeException e) {
				// A bad entry is logged and skipped, and the rest of the page still loads.
				log.severe("Error getting call info from call entry: " + e.getMessage());
			}

		}

		// A short page ends paging. With mPageSize 30, 12 entries set hasMoreCalls to false, but
		// exactly 30 leave it true.
		if (response.getEntries().size() == 0 || response.getEntries().size() < mPageSize) {
			setHasMoreCalls(false);
		}

		for (CallStorageListener listener : new ArrayList<CallStorageListener>(listeners)) {
			listener.callStorageUpdated();
		}
		return missedCallsToNotify;
	}

	private void sortAggregatedCallListByDateDescending(List<AggregatedCallInfo> callList) {
		 Collections.sort(callList, new Comparator<AggregatedCallInfo>() {
	            @Override
	            public int compare(AggregatedCallInfo lhs, AggregatedCallInfo rhs) {
	                // Calls without a start date compare as equal to every other call.
	                if (lhs.getStarted() != null && rhs.getStarted() != null) {
	                    return rhs.getStarted().compareTo(lhs.getStarted());
	                }
	                return 0;
	            }
	        });
	}
	// Returns the most recent call of each B party with its number of consecutive missed calls
	public List<AggregatedCallInfo> getCallList() {
		List<AggregatedCallInfo> callList = new ArrayList<AggregatedCallInfo>();
		// Loops over a copy of the map because getCallsByBParty may insert into callHistory.
		HashMap<BPartyInfo, TreeMap<Date, CallInfo>> callHistoryCopy = new HashMap<BPartyInfo, TreeMap<Date, CallInfo>>(callHistory);
		for (BPartyInfo bparty : callHistoryCopy.keySet()) {
			log.fine("Getting calls for Bparty: " + bparty.toString());
	        TreeMap<Date, CallInfo> bPartyCalls = getCallsByBParty(bparty);
	        if (bPartyCalls.size() > 0) {
	        	// Because of the reverse order, firstEntry is the newest call.
	        	callList.add(new AggregatedCallInfo(bPartyCalls.firstEntry().getValue(), getConsecutiveMissedCallsNb(bPartyCalls)));
	        }
		}

		sortAggregatedCallListByDateDescending(callList);
		return callList;
	}

	private boolean isSharedPreferredNumberDisplayed(
			TreeMap<Date, CallInfo> calls) {

			// Combine all numbers saved for the contact and as we go through to see if
			// each number is canDisplaynumber. If any of them is not, then grey out the
			// number.
			for (Date date : calls.keySet()) {
				// Scans newest first. The first call that is not a phone number returns true;
				// before that, any phone-number call hiding the number returns false. An empty map
				// returns true.
				CallInfo callInfo = calls.get(date);
				if (callInfo.getBParty().getType() != BPartyInfo.partyType.BPARTY_PHONE_NUMBER) {
					// This is not a plain phone number, can display
					return true;
				} else if (callInfo.getBParty().canDisplayNumber() != null && !callInfo.getBParty().canDisplayNumber()){
					return false;
				}
			}
			return true;
	}
	// get missed calls associated with this BParty
	public TreeMap<Date, CallInfo> getMissedCallsByBParty(BPartyInfo bParty) {
		// The copy keeps the newest-first comparator. Keys are looped over a HashSet copy so that
		// removing entries is allowed.
		TreeMap<Date, CallInfo> missedCalls = new TreeMap<Date, CallInfo>(getCallsByBParty(bParty));
		for (Date date : new HashSet<Date>(missedCalls.keySet())) {
			if (missedCalls.get(date).getType() != CallInfo.CallType.MISSED_CALL) {
				missedCalls.remove(date);
			}
		}
		return missedCalls;
	}

	// Returns the number of consecutive missed calls at the top of the treemap provided.
	private int getConsecutiveMissedCallsNb(TreeMap<Date, CallInfo> bPartyCalls) {
	        // Counts from the newest call until the first call that was not missed. Example:
	        // missed, missed, incoming, missed gives 2.
	        int numberOfConsecutiveMissedCalls = 0;
	        for (Iterator<Date> iterator = bPartyCalls.keySet().iterator(); iterator
	                .hasNext();) {
	            Date callStarted = iterator.next();

	            if (bPartyCalls.get(callStarted).getType() != CallInfo.CallType.MISSED_CALL) {
	                break;
	            }
	            numberOfConsecutiveMissedCalls++;
	        }

	        return numberOfConsecutiveMissedCalls;
	}

	public AggregatedCallInfo getMostRecentMissedCall() {
		List<AggregatedCallInfo>missedCallList = getMissedCallList();
		// The newest missed call across all parties, or null if there is none.
		return missedCallList.isEmpty() ? null : missedCallList.get(0);
	}

    public List<AggregatedCallInfo> getMissedCallList() {
        List<AggregatedCallInfo> callList = new ArrayList<AggregatedCallInfo>();
        HashSet<BPartyInfo> missedCallBParties = new HashSet<BPartyInfo>(callHistory.keySet());
        for (BPartyInfo bparty : missedCallBParties) {
			log.fine("Getting missed calls for Bparty: " + bparty.toString());
            TreeMap<Date, CallInfo> bPartyMissedCalls = getMissedCallsByBParty(bparty);
            if (bPartyMissedCalls.size() > 0) {
                // Here the count is every missed call of the party, not just consecutive ones.
                callList.add(new AggregatedCallInfo(bPartyMissedCalls.firstEntry().getValue(), bPartyMissedCalls.size()));
            }
        }

        sortAggregatedCallListByDateDescending(callList);

        return callList;
    }

	// removes all calls associated with this BPartyInfo from the call history
	// returns a list of the entry ids which were removed
	public List<Integer> clearBPartyCallHistory(BPartyInfo bParty) {
		List<Integer> clearedEntryIds = new ArrayList<Integer>();

		// clear out the parties call list
		TreeMap<Date, CallInfo> partyCallList = callHistory.remove(bParty);

		// remove them from the call list
		if (partyCallList != null) {
			for (Date date : partyCallList.keySet()) {
				clearedEntryIds.add(partyCallList.get(date).getEntryId());
				callsByUUID.remove(partyCallList.get(date).getCallUUID());
			}
		}

		for (CallStorageListener listener : new ArrayList<CallStorageListener>(listeners)) {
			listener.bPartyInfoRemoved(bParty);
		}
		return clearedEntryIds;
	}

    public void removeCallFromHistory(CallInfo dupCallInfo) {
        // clear out the parties call list
        getCallsByBParty(dupCallInfo.getBParty()).remove(dupCallInfo.getStarted());

        if (getCallsByBParty(dupCallInfo.getBParty()).size() <= 0) {
            // remove them from the call list
            callHistory.remove(dupCallInfo.getBParty());
            for (CallStorageListener listener : new ArrayList<CallStorageListener>(listeners)) {
                listener.bPartyInfoRemoved(dupCallInfo.getBParty());
            }
        }

        callsByUUID.remove(dupCallInfo.getCallUUID());
    }

	// clears the entire call history... returns a list of all entry ids that were cleared
	public List<Integer> clearAllCalls() {
		List<Integer> clearedEntryIds = new ArrayList<Integer>();

		HashSet<BPartyInfo> bParties = new HashSet<BPartyInfo>(callHistory.keySet());
		for (BPartyInfo bParty : bParties) {
			clearedEntryIds.addAll(clearBPartyCallHistory(bParty));
		}
		// The entry-id counters are reset only here and in reset(), not for a single-party clear.
		lastEntryId = INVALID_ENTRY_ID;
		lastEntryIdPerBparty.clear();
		return clearedEntryIds;
	}

	public int getLastEntryId() {
		return lastEntryId;
	}

	public Integer getLastBPartyEntryId(BPartyInfo bParty) {
		return lastEntryIdPerBparty.get(bParty);
	}

	// Listener Methods
	public void registerListener(CallStorageListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(CallStorageListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public boolean containsLocalCall(String callUuid) {
		return callsByUUID.containsKey(callUuid);
	}

	public void setHasMoreCalls(boolean hasMoreCalls) {
		this.hasMoreCalls = hasMoreCalls;
	}

	public boolean hasMoreCalls() {
		return hasMoreCalls;
	}

    public int getCallNb() {
        return callsByUUID.size();
    }


	public void setPageSize(int pageSize) {
		mPageSize = pageSize;
	}
}
