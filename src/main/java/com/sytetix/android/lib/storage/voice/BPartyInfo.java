/*
 * Identifies the other party of a call as a directory user, a role/location or a bare phone
 * number, and serves as the key of CallStorage's per-party history. The type field picks which
 * data field matters. Constructors funnel through the two reset methods, and user parties load
 * their DirectoryNode from DirectoryCache, passing this object as the DirectoryListener so later
 * callbacks can replace or clear that node. toString, getCallerText, getCallerNumber, equals and
 * hashCode all switch on type; equality looks only at the user id, role data or phone number,
 * never at displayName or canDisplayNumber.
 */
package com.sytetix.android.lib.storage.voice;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.PbxCallInfo;
import com.sytetix.protocol.vap.datamodel.RoleLocation;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.CallNotification;

import java.io.Serializable;
import java.util.List;

public class BPartyInfo implements DirectoryListener, Serializable {
    /**
     * The chosen value decides which of userData, roleLocationData or phoneNumberData must be set;
     * toString, equals and hashCode dereference the role or phone field without null checks for
     * those two types.
     */
    public enum partyType { BPARTY_USER, BPARTY_ROLE, BPARTY_PHONE_NUMBER };

    private static final String BPARTY_SESSION_STRING = "BPartyInfo session token";

    /**
     * Read only by the PbxCallInfo constructor, to get the client type it checks against.
     */
    private static SytetixSharedPreferences vsp = SytetixSharedPreferences.getInstance();
    private partyType type;                  // does our party represent a user, role, or a phone number
    private DirectoryNode userData = null;   // node structure contains all needed info if type is a user
    private RoleLocation roleLocationData = null; // can be used to represent a role or another simple set of strings describing our BParty
    private String phoneNumberData = null;   // if type is a phone number this represents the associated phone number
    private String displayName = null; // if type is a phone number this represents the associated description
    /**
     * Nullable on purpose: null means no information, and canDisplayNumber() then reports true.
     */
    private Boolean canDisplayNumber; // indicate if the number can be display to the user

    /**
     * Leaves canDisplayNumber null, so the getter treats the party as displayable.
     */
    private BPartyInfo(partyType type, DirectoryNode userData, RoleLocation roleLocationData, String phoneNumberData, String displayName) {
        super();
        reset(type, userData, roleLocationData, phoneNumberData, displayName, null);
    }

    private BPartyInfo(partyType type, DirectoryNode userData, RoleLocation roleLocationData, String phoneNumberData,
            String displayName, Boolean canDisplayNumber) {
        super();
        reset(type, userData, roleLocationData, phoneNumberData, displayName, canDisplayNumber);
    }

    /**
     * Creates a BPartyInfo object from a user object.
     */
    public BPartyInfo(User u) {
        super();
        // A null id or the id "-1" means the user is not in the directory, so the phone-number
        // branch below is used instead.
        if (u.getUserId() != null && !u.getUserId().equals("-1")) {
            reset(u.getUserId());
            // The cached node may be missing a display name; the User itself then supplies a fresh
            // node, tagged with this class's name.
            if (userData == null || StringUtil.isNullOrEmpty(userData.getDisplayName())) {
                userData = new DirectoryNode(u, this.getClass().getName());
            }
        } else {
            // If user does not exist in directory, use callback info
            if (!StringUtil.isNullOrEmpty(u.getPhoneNum())) {
                reset(BPartyInfo.partyType.BPARTY_PHONE_NUMBER, null, null, u.getPhoneNum(), u.getDisplayName(), null);
            } else {
                reset(BPartyInfo.partyType.BPARTY_PHONE_NUMBER, null, null, u.getExtension(), u.getDisplayName(),
                        null);

            }
        }
    }

    /**
     * Creates a BPartyInfo object from a call notification.
     */
    public BPartyInfo(CallNotification cn) {
        super();
        // A caller id makes this a directory user, but the name shown comes from the
        // notification's caller info, overriding the cached one.
        if (cn.getCallerId() != null) {
            reset(cn.getCallerId());
            userData.setDisplayName(cn.getCallerInfo().getDisplayName());
        } else {
            // Without a caller id, the notification's number, name and display flag are used as
            // given.
            type = partyType.BPARTY_PHONE_NUMBER;
            phoneNumberData = cn.getCallerNumber();
            displayName = cn.getCallerName();
            canDisplayNumber = cn.canDisplayNumber();
        }
    }

    /**
     * Creates a BPartyInfo from a user id.
     */
    public BPartyInfo(String userId) {
        super();
        reset(userId);
    }

    /**
     * Creates a BPartyInfo from a phone number.
     */
    public BPartyInfo(String phoneNumber, String displayName) {
        super();
        // Sets only these fields; canDisplayNumber stays null, which reads as displayable.
        this.type = partyType.BPARTY_PHONE_NUMBER;
        this.phoneNumberData = phoneNumber;
        this.displayName = displayName;
    }

    public BPartyInfo(DirectoryNode node) {
        // Works because DirectoryNode is a User, so the node goes through the user-id lookup
        // above.
        this((User) node);
    }

    public BPartyInfo(RoleLocation location) {
        this(partyType.BPARTY_ROLE, null, location, null, null);
    }

    public BPartyInfo(PbxCallInfo callInfo) {
        // A null list of allowed client types means no restriction. Otherwise the number is
        // displayable only if this client's type is in the list.
        this(partyType.BPARTY_PHONE_NUMBER, null, null, callInfo.getPhoneNum(), callInfo.getDisplayName(),
                callInfo.typesThatCanDisplayNumber() == null ? true : callInfo.typesThatCanDisplayNumber().contains(vsp.getClientType()));
    }

    /**
     * Overwrites every field with the arguments, except that a null userNode keeps any existing
     * userData rather than clearing it. A non-null node is copied, so later changes to the
     * caller's node do not leak in.
     */
    public void reset(partyType type, DirectoryNode userNode, RoleLocation roleLocationData, String phoneNumberData,
            String displayName, Boolean canDisplayNumber) {
        this.type = type;
        if (userNode != null) {
            this.userData = new DirectoryNode(userNode);
        }
        this.roleLocationData = roleLocationData;
        this.phoneNumberData = phoneNumberData;
        this.displayName = displayName;
        this.canDisplayNumber = canDisplayNumber;
    }

    /**
     * Turns this party into a directory user. It asks the cache for the node of this user id,
     * passing this object as the listener argument, and copies the result. All non-user fields are
     * cleared so equals and hashCode only see the user id.
     */
    public void reset(String userId) {
        this.type = partyType.BPARTY_USER;

        this.userData = new DirectoryNode(DirectoryCache.getDirectory()
                .getUpdatedNode(DirectoryObjectId.createUserObjId(userId), null, this));

        this.roleLocationData = null;
        this.phoneNumberData = null;
        this.displayName = null;
        this.canDisplayNumber = null;
    }

    public BPartyInfo(BPartyInfo copy) {
        // Goes through reset, so userData becomes a new DirectoryNode while roleLocationData is
        // the same object as in copy.
        this(copy.type, copy.userData, copy.roleLocationData, copy.phoneNumberData, copy.displayName, copy.canDisplayNumber);
    }

    public partyType getType() {
        return type;
    }

    public DirectoryNode getUserData() {
        return userData;
    }
    
    public void setUserData(DirectoryNode node) {
        userData = node;
    }
    public RoleLocation getRoleData() {
        return roleLocationData;
    }

    public String getPhoneNumberData() {
        return phoneNumberData;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public Boolean canDisplayNumber() {
        // Unknown (null) is read as true, so only an explicit false hides the number.
        return canDisplayNumber == null ? true : canDisplayNumber;
    }

    public void setCanDisplayNumber(Boolean canDisplayNumber) {
        this.canDisplayNumber = canDisplayNumber;
    }

    // code required for directory listener interface
    @Override
    public void nodesAdded(List<DirectoryNode> added) {
        // Only a single added node is taken; batches of several nodes are ignored.
        if (added.size() == 1) {
            this.userData = new DirectoryNode(added.get(0));
        }
    }
    @Override
    public void nodeRemoved(DirectoryNode removed) {
        // Clears the node whatever node was removed; user-type getters then return "" and equals
        // compares as a missing user.
        this.userData = null;
    }
    @Override
    public void nodesUpdated(List<DirectoryNode> updated) {
        // Uses only the first updated node's user id and re-reads that user from the cache.
        if (!CollectionUtil.isNullOrEmpty(updated) && updated.get(0) != null) {
            this.userData = DirectoryCache.getDirectory().getCachedUser(updated.get(0).getUserId());
        }
    }


    // --- functions to allow this to function as a key in a hashmap ---
    @Override
    public String toString() {
        switch (type) {
        case BPARTY_USER:
            // A user without a node prints as an empty string.
            return userData != null ? "BPARTY_USER: " + userData.getUserId() : "";
        case BPARTY_ROLE:
            return "BPARTY_ROLE: " + roleLocationData.getRole() + ", " + roleLocationData.getLocation() + ", " + roleLocationData.getExtension();
        case BPARTY_PHONE_NUMBER:
            return "BPARTY_PHONE_NUMBER: " + phoneNumberData;
        default:
            return "";
        }
    }

    public String getCallerText() {
        switch (type) {
        case BPARTY_USER:
            // For users this is the directory display name; a missing node gives "".
            return userData != null ? userData.getDisplayName() : "";
        case BPARTY_ROLE:
            return roleLocationData.getRole() + ", " + roleLocationData.getLocation();
        case BPARTY_PHONE_NUMBER:
            // Phone parties show the stored name if one is set, otherwise the number itself.
            return fetchDisplayNameIfAvailable();
        default:
            return "";
        }
    }

    private String fetchDisplayNameIfAvailable() {
        if (displayName != null) {
            return displayName;
        } else {
            return phoneNumberData;
        }
    }

    public String getCallerNumber() {
        switch (type) {
        case BPARTY_USER:
            // Users and roles report their extension, not a full number.
            return userData != null ? userData.getExtension() : "";
        case BPARTY_ROLE:
            return roleLocationData.getExtension();
        case BPARTY_PHONE_NUMBER:
            return phoneNumberData;
        default:
            return "";
        }
    }

    @Override
    public int hashCode() {
        // Starts from 31 and mixes in only the field equals compares, so equal parties hash alike.
        // Example: a user party with no node or no user id gives 31 * 13 = 403.
        int retval = 31;
        switch (type) {
        case BPARTY_USER:
            if (userData != null && userData.getUserId() != null) {
                // Same user id, same hash, matching the user branch of equals.
                retval = retval * (13 + this.userData.getUserId().hashCode());
            } else {
                retval = retval * 13;
            }
            break;
        case BPARTY_ROLE:
            retval += 37 * roleLocationData.hashCode();
            break;
        case BPARTY_PHONE_NUMBER:
            // Multiplies rather than adds, so an int overflow simply wraps; equal numbers still
            // give equal hashes.
            retval = retval * (11 * phoneNumberData.hashCode());
            break;
        }
        return retval;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BPartyInfo)) {
            return false;
        }

        BPartyInfo other = (BPartyInfo) o;
        // Parties of different types are never equal, even if a user's extension matches a phone
        // number.
        if (other.type != this.type) {
            return false;
        }
        switch (type) {
        case BPARTY_USER:
            if (this.userData == null) {
                // Two user parties with no node count as equal, which matches the shared 403 hash
                // above.
                return other.userData == null ? true : false;
            } else if (other.userData == null || userData == null) {
                return false;
            } else {
                // Only user ids are compared; display name and extension are ignored.
                return this.userData.getUserId().equals(other.userData.getUserId());
            }
        case BPARTY_ROLE:
            return roleLocationData.equals(other.roleLocationData);
        case BPARTY_PHONE_NUMBER:
            // Same number with different names or display flags is equal, so such parties share
            // one history entry.
            return phoneNumberData.equals(other.phoneNumberData);
        }
        return false;
    }

}
