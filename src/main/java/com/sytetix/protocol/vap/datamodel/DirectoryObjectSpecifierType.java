/*
 * Picks out one user by exactly one of three keys: a DirectoryObjectId, a UsernameDomain or an
 * extension string. Each key is set by its own constructor while the other two stay null. Equality
 * and hashing use all three fields, so specifiers built from different non-null keys do not
 * compare equal.
 */
package com.sytetix.protocol.vap.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies a <code>User</code> object by username and domain, by id,
 * or by extension.
 */
public class DirectoryObjectSpecifierType extends VapDataType {
    /**
     * There are no setters, so the chosen key is fixed after construction.
     */
    private DirectoryObjectId id;
    private UsernameDomain username_domain;
    private String extension;

    /**
     * Create with the username and domain
     */
    public DirectoryObjectSpecifierType(UsernameDomain usernameDomain) {
        this.username_domain = usernameDomain;
    }

    /**
     * Create with the ID
     */
    public DirectoryObjectSpecifierType(DirectoryObjectId id) {
        this.id = id;
    }

    /**
     * Create with the extension
     */
    public DirectoryObjectSpecifierType(String extension) {
        this.extension = extension;
    }

    /**
     * @return DirectoryObjectId
     */
    public DirectoryObjectId getId() {
        return id;
    }

    /**
     * @return UsernameDomain object.
     */
    public UsernameDomain getUsernameDomain() {
        return username_domain;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Needs an exact class match, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;

        DirectoryObjectSpecifierType that = (DirectoryObjectSpecifierType) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (username_domain != null ? !username_domain.equals(that.username_domain) : that.username_domain != null)
            return false;
        if (extension != null ? !extension.equals(that.extension) : that.extension != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (id != null ? id.hashCode() : 0);
        result = 31 * result +
                (username_domain != null ? username_domain.hashCode() : 0);
        result = 31 * result +
                (extension != null ? extension.hashCode() : 0);
        return result;
    }

    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("    id: ");
        sb.append(id);
        sb.append("\n");
        sb.append("    username_domain: ");
        sb.append(username_domain);
        sb.append("\n");
        sb.append("    extension: ");
        sb.append(extension);
        sb.append("\n");
    }

    /**
     * Only the extension is logged, and only when no id was given; a specifier built from an id
     * logs as an empty object.
     */
    @Override
    public JSONObject getLoggableJsonObject() throws JSONException {
        JSONObject result = new JSONObject();

        if (null == getId()) {
            result.put("extension", getExtension());
        }

        return result;
    }
}
