/*
 * Identifies a directory entry by an id string plus a type string such as user, location or role.
 * The pair drives equality, hashing, the cached "type-id" tag used in logs, and the type checks
 * that decide which child types a node of that kind may hold. reset rewrites both parts in place
 * and refreshes the tag, which lets DirectoryObject reuse one id instance.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.message.DirectoryRequest;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryObjectId extends VapDataType {
    /**
     * Type checks compare these with equals, so matching is case-sensitive.
     */
    public static final String USER_OBJ_TYPE = "user";
    public static final String LOCATION_OBJ_TYPE = "location";
    public static final String DEPARTMENT_OBJ_TYPE = "department";
    public static final String ROLE_OBJ_TYPE = "role";
    public static final String TEAM_OBJ_TYPE = "team";
    public static final String PERSON_OBJ_TYPE = "person";
    public static final String CONTACT_OBJ_TYPE = "contact";

    private String id;
    private String obj_type;
    private String printableIdTag;
    private static final long serialVersionUID = 1L;

    public DirectoryObjectId(String obj_type) {
        reset(null, obj_type);
    }

    public DirectoryObjectId(String id, String obj_type) {
        reset(id, obj_type);
    }

    public DirectoryObjectId() {
        reset();
    }

    /**
     * Returns this so calls can be chained, and rebuilds the tag at once. Example: ("42", "user")
     * gives "user-42" and (null, "role") gives "role-null". When both parts are null or empty, the
     * tag is null.
     */
    public DirectoryObjectId reset(String id, String obj_type) {
        this.id = id;
        this.obj_type = obj_type;
        setPrintableIdTag();
        return this;
    }

    public void reset() {
        reset(null, null);
    }

    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("    id: ");
        sb.append(id);
        sb.append("\n");
        sb.append("    obj_type: ");
        sb.append(obj_type);
        sb.append("\n");
    }

    private void setPrintableIdTag() {
        if (StringUtil.isNullOrEmpty(obj_type) && StringUtil.isNullOrEmpty(id)) {
            printableIdTag = null;
        } else {
            printableIdTag = getObjType() + '-' + getId();
        }
    }

    /**
     * Recomputes only when the tag is null; for an id with neither part set, that yields null
     * again.
     */
    public String getPrintableIdTag() {
        if (printableIdTag == null) {
            setPrintableIdTag();
        }

        return printableIdTag;
    }

    /**
     * Requires the exact same class, so a GroupInfo never equals a plain DirectoryObjectId with
     * the same id and type.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (getClass().equals(o.getClass())) {
            DirectoryObjectId that = (DirectoryObjectId) o;
            if (!LangUtil.safeEquals(obj_type, that.getObjType())) {
                return false;
            } else {
                return (null != this.id) ? this.id.equals(that.id) : null == that.id;
            }
        }
        return false;
    }

    /**
     * Combines id then type with a multiplier of 31, using the same two fields as equals.
     */
    @Override
    public int hashCode() {
        int result = (id != null ? id.hashCode() : 0);
        result = 31 * result + (obj_type != null ? obj_type.hashCode() : 0);
        return result;
    }

    public String getId() {
        return id;
    }

    public String getObjType() {
        return obj_type;
    }

    /**
     * Each of these factories pairs the given id with a fixed type constant.
     */
    public static DirectoryObjectId createUserObjId(String userId) {
        return new DirectoryObjectId(userId, USER_OBJ_TYPE);
    }

    public static DirectoryObjectId createLocObjId(String locationId) {
        return new DirectoryObjectId(locationId, LOCATION_OBJ_TYPE);
    }

    public static DirectoryObjectId createDeptObjId(String deptId) {
        return new DirectoryObjectId(deptId, DEPARTMENT_OBJ_TYPE);
    }

    public static DirectoryObjectId createRoleObjId(String roleId) {
        return new DirectoryObjectId(roleId, ROLE_OBJ_TYPE);
    }

    public static DirectoryObjectId createTeamObjId(String teamId) {
        return new DirectoryObjectId(teamId, TEAM_OBJ_TYPE);
    }

    public static DirectoryObjectId createContactObjId(String contactId) {
        return new DirectoryObjectId(contactId, CONTACT_OBJ_TYPE);
    }

    public static DirectoryObjectId createObjectId(final String id, final String type) {
        return new DirectoryObjectId(id, type);
    }

    /**
     * A null or empty type never matches.
     */
    private boolean isType(String type) {
        final String objType = getObjType();
        return !StringUtil.isNullOrEmpty(objType) && objType.equals(type);
    }

    public boolean isLocation() {
        return isType(LOCATION_OBJ_TYPE);
    }

    public boolean isTeam() {
        return isType(TEAM_OBJ_TYPE);
    }

    public boolean isDepartment() {
        return isType(DEPARTMENT_OBJ_TYPE);
    }

    public boolean isUser() {
        return isType(USER_OBJ_TYPE);
    }

    public boolean isPerson() {
        return isType(PERSON_OBJ_TYPE);
    }


    /**
     * Returns a new set on each call. User nodes allow location, person and role children. Any
     * other type, including role, contact or no type, gets every entry of
     * DirectoryRequest.RETURN_CHILDREN_ALL.
     */
    public Set<String> getChildNodeTypes() {
        Set<String> childNodeType = new HashSet<>();
        if (isDepartment() || isTeam()) {// children of this department or team are users only
            childNodeType.add(USER_OBJ_TYPE);
        } else if (isPerson()) {// children of person are users and locations
            childNodeType.add(USER_OBJ_TYPE);
            childNodeType.add(LOCATION_OBJ_TYPE);
        } else if (isUser()) {
            childNodeType.add(LOCATION_OBJ_TYPE);
            childNodeType.add(PERSON_OBJ_TYPE);
            childNodeType.add(ROLE_OBJ_TYPE);
        } else if (isLocation()) { // children of location are locations, persons, users and departments
            childNodeType.add(LOCATION_OBJ_TYPE);
            childNodeType.add(PERSON_OBJ_TYPE);
            childNodeType.add(USER_OBJ_TYPE);
            childNodeType.add(DEPARTMENT_OBJ_TYPE);
        } else {
            childNodeType.addAll(DirectoryRequest.RETURN_CHILDREN_ALL);
        }
        return childNodeType;
    }

    /**
     * Produces a single key, the type, mapped to the id, for example {"user":"42"}.
     */
    @Override
    public JSONObject getLoggableJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(getObjType(), getId());
        return jsonObject;
    }
}
