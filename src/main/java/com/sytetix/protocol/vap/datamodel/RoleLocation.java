/*
 * Holds one role and one location, each as name plus id, together with an extension, and copies,
 * compares and hashes by all five fields. The equals(Object) override compares null-tolerantly
 * through LangUtil.safeEquals, and hashCode uses the same five fields so hash-based collections
 * agree with it.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.LangUtil;

public class RoleLocation extends VapDataType
{
    private String role;
    private String role_id;
    private String location;
    private String location_id;
    private String extension;

    public RoleLocation(String role, String roleId, String location, String locationId, String extension)
    {
        this.role = role;
        this.role_id = roleId;
        this.location = location;
        this.location_id = locationId;
        this.extension = extension;
    }

    /**
     * Shares the source's String instances, which cannot change, so the copy stays independent of
     * later setter calls on the source.
     */
    public RoleLocation(RoleLocation roleLocation)
    {
        this(roleLocation.role, roleLocation.role_id, roleLocation.location, roleLocation.location_id, roleLocation.extension);
    }

    public String getRole()
    {
        return role;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    public String getRole_id()
    {
        return role_id;
    }

    public void setRole_id(String roleId)
    {
        this.role_id = roleId;
    }

    public String getLocation()
    {
        return location;
    }

    public String getLocation_id()
    {
        return location_id;
    }

    public void setLocation_id(String locationId)
    {
        this.location_id = locationId;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getExtension()
    {
        return extension;
    }

    public void setExtension(String extension)
    {
        this.extension = extension;
    }

    /**
     * Java picks this overload over equals(Object) whenever the argument's static type is
     * RoleLocation; it calls equals on each field of the argument, so the argument and all five of
     * its fields must be non-null.
     */
    public boolean equals(RoleLocation roleLocation)
    {
        return roleLocation.role.equals(this.role) &&
                roleLocation.role_id.equals(this.role_id) &&
                roleLocation.location.equals(this.location) &&
                roleLocation.location_id.equals(this.location_id) &&
                roleLocation.extension.equals(this.extension);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof RoleLocation))
        {
            return false;
        }
        RoleLocation other = (RoleLocation) obj;
        return LangUtil.safeEquals(role, other.role) &&
                LangUtil.safeEquals(role_id, other.role_id) &&
                LangUtil.safeEquals(location, other.location) &&
                LangUtil.safeEquals(location_id, other.location_id) &&
                LangUtil.safeEquals(extension, other.extension);
    }

    /**
     * Folds the five fields with multiplier 13 starting from 13 * 31 = 403, a null field counting
     * as 0; all-null fields give 403 * 13^4 = 11,510,083.
     */
    @Override
    public int hashCode()
    {
        int result = 13 * 31 + (role != null ? role.hashCode() : 0);
        result = 13 * result + (role_id != null ? role_id.hashCode() : 0);
        result = 13 * result + (location != null ? location.hashCode() : 0);
        result = 13 * result + (location_id != null ? location_id.hashCode() : 0);
        result = 13 * result + (extension != null ? extension.hashCode() : 0);
        return result;
    }

}
