/*
 * Extends a directory id with a presence filter, whose expected values are the all, online and
 * offline constants. Every constructor chains to the three-argument one, leaving presence null
 * when it is not given. Presence is not part of the inherited equals or hashCode, so two GroupInfo
 * objects with the same id and type are equal whatever their presence.
 */
package com.sytetix.protocol.vap.datamodel;

public class GroupInfo extends DirectoryObjectId {
    public static final String PRESENCE_ALL = "all";
    public static final String PRESENCE_ONLINE = "online";
    public static final String PRESENCE_OFFLINE = "offline";
    private String presence;

    public GroupInfo(String obj_type) {
        this(null, obj_type, null);
    }

    public GroupInfo(String userId, String obj_type) {
        this(userId, obj_type, null);
    }

    /**
     * objId must be non-null; only its id and type are copied, not the instance.
     */
    public GroupInfo(DirectoryObjectId objId, String presence) {
        this(objId.getId(), objId.getObjType(), presence);
    }

    public GroupInfo(String id, String obj_type, String presence) {
        super(id, obj_type);
        this.presence = presence;
    }

    public String getPresence() {
        return presence;
    }

    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("    presence: ");
        sb.append(presence);
        sb.append("\n");
    }
}
