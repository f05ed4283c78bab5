/*
 * Pairs a role id with a location id as a filter option. The copy constructor takes both strings
 * from another option, and both fields can be changed afterwards through their setters.
 */
package com.sytetix.protocol.vap.datamodel;

public class FilterRoleOption extends VapDataType {

    public FilterRoleOption(String role_id, String location_id) {
        this.role_id = role_id;
        this.location_id = location_id;
    }

    public FilterRoleOption(FilterRoleOption rhs) {
        this(rhs.role_id, rhs.location_id);
    }

    private String role_id;
    private String location_id;

    public String getRole_id() {
        return role_id;
    }

    public void setRole_id(String role_id) {
        this.role_id = role_id;
    }

    public String getLocation_id() {
        return location_id;
    }

    public void setLocation_id(String location_id) {
        this.location_id = location_id;
    }
}
