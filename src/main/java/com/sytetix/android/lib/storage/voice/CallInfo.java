package com.sytetix.android.lib.storage.voice;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.CallEntry;

import java.util.Date;
import java.util.logging.Logger;

/**
 * One call-history entry: the other party, start and finish times, direction, server entry id and
 * call UUID.
 */
public class CallInfo {
	private static Logger log = Logger.getLogger(CallInfo.class.getName());
    // fields corresponding to CallEntry
    private BPartyInfo bParty;   // created from the With* data in the call entry
    private Date started;
    private Date finished;
    private int entryId;
    private CallType type;
	private String callUUID;
    public CallType getType() {
        return type;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public int getEntryId() {
        return entryId;
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    public enum CallType {
        INCOMING_CALL("Incoming call"),
        OUTGOING_CALL("Outgoing call"),
        MISSED_CALL("Missed call"),
        ERROR_CALL("Error establishing call");

        private final String mMsg;

        CallType(String msg) {
            mMsg = msg;
        }

        public String getMsg() {
            return mMsg;
        }
    };

    // Creates a call info from a call entry
    public CallInfo(CallEntry callEntry) {
        super();
        BPartyInfo _bParty;
        // The B party comes from the first non-null of user, role location and phone. If none is
        // set, the constructor throws.
        if (callEntry.getWithUser() != null) {
            _bParty = new BPartyInfo(callEntry.getWithUser());
        } else if (callEntry.getWithRoleLocation() != null) {
            _bParty = new BPartyInfo(callEntry.getWithRoleLocation());
        } else if (callEntry.getWithPhone() != null) {
            _bParty = new BPartyInfo(callEntry.getWithPhone());
        } else {
            // call entry is invalid, it doesn't have *any* B party fields set
            throw new RuntimeException("Constructing call info from call entry with B party fields to null");
        }

        Date _started = callEntry.getStarted();

        Date _finished = callEntry.getFinished();
        int _entryId = callEntry.getEntryId();
        String _callUuid = callEntry.getCallUuid();

        CallType _type;
        String callType = callEntry.getCallType();

        // Only "incoming", "outgoing" and "missed" are accepted. Anything else throws, so
        // ERROR_CALL never comes from a call entry. CallStorage catches the exception and skips
        // that entry.
        if (callType.equals("incoming")) {
            _type = CallType.INCOMING_CALL;
        } else if (callType.equals("outgoing")) {
            _type = CallType.OUTGOING_CALL;
        } else if (callType.equals("missed")) {
            _type = CallType.MISSED_CALL;
        } else {
            throw new RuntimeException("Constructing call info from unsupported call type");
        }
        reset(_bParty, _started, _finished, _type, _entryId, _callUuid);
    }

    // Creates a call info object with some fields blank from a BPartyInfo object passed in
    public CallInfo(BPartyInfo bParty) {
        // -1 matches CallStorage.INVALID_ENTRY_ID.
        this(bParty, null, null, null, -1, null);
    }

    // Creates a call info object with all fields filled in (all validation should be done by this point!)
    public CallInfo(BPartyInfo bParty, Date started, Date finished, CallType type, int entryId, String callUUID) {
        super();
        reset(bParty, started, finished, type, entryId, callUUID);
    }

    // creates a copy of the call info object
    public CallInfo(CallInfo copyMe) {
        // The BPartyInfo and Date objects are shared with the original, not copied.
        this(copyMe.bParty, copyMe.started, copyMe.finished, copyMe.type, copyMe.entryId, copyMe.callUUID);
    }

    protected CallInfo() {
    }

    // used to reset this structure to the state of another
    private void reset(BPartyInfo bParty, Date started, Date finished, CallType type, int entryId, String callUUID) {
        this.bParty = bParty;
        this.started = started;
        this.finished = finished;
        this.type = type;
        this.entryId = entryId;
        this.callUUID = callUUID;
    }

    // setters/getters of all the fields... use with care...
    public BPartyInfo getBParty() {
        return bParty;
    }
    
    public void setBParty(DirectoryNode node) {
        // Only user parties take the node; other types ignore it. The BPartyInfo may be shared
        // with copies of this call, and they see the change too.
        if (bParty.getType() == BPartyInfo.partyType.BPARTY_USER) {
            bParty.setUserData(node);
        }
    }
    
    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

	public String getCallUUID() {
		return callUUID;
	}

	public void setCallUUID(String callUUID) {
		this.callUUID = callUUID;
	}
}
