/*
 * Models a location node in the directory tree, whose subtype string (unit, building, site, room
 * or any other value) decides how it labels itself and which child node types it allows. Every
 * constructor goes through reset, which sets the subtype and keeps its own copy of a non-empty
 * external id list. The isUnit/isBuilding/isSite/isRoom checks all go through isSubtype, and
 * getChildNodeTypes builds on them. Printing, equality and hashing extend the DirectoryObject
 * versions with the subtype field.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Object definition for a location node in the directory hierarchy.
 *
 */
public class Location extends DirectoryObject
{
    // valid values for subtype
    public static final String UNIT_SUBTYPE = "unit";
    public static final String BUILDING_SUBTYPE = "building";
    public static final String SITE_SUBTYPE = "site";
    public static final String ROOM_SUBTYPE = "room";

    /**
     * Type of location, used for specific types of locations
     */
    private String subtype;

    /**
     * Stays null unless a constructor gets a non-empty list or a setter or addExternalIds supplies
     * one; getExternalIds hands out this list itself, not a copy.
     */
    private List<ExternalId> external_ids;

    public Location(String subtype)
    {
        reset(subtype, null);
    }

    public Location(String subtype, List<ExternalId> ids)
    {
        reset(subtype, ids);
    }

    public Location(DirectoryObjectId id)
    {
        super(id);
        reset((String)null,null);
    }

    /**
     * Create an unset location object
     */
    public Location()
    {
        // The cast picks Location(String), since a bare null would match both this and the
        // DirectoryObjectId constructor.
        this((String)null);
    }

    private void reset(String subtype, List<ExternalId> ids)
    {
        this.subtype = subtype;
        // A null or empty list leaves external_ids untouched (null for a new object); otherwise
        // the copy keeps later changes to the caller's list out of this object.
        if (!CollectionUtil.isNullOrEmpty(ids)) {
            this.external_ids = new ArrayList<ExternalId>(ids);
        }
    }

    public boolean isUnit()
    {
        return isSubtype(UNIT_SUBTYPE);
    }

    public boolean isBuilding()
    {
        return isSubtype(BUILDING_SUBTYPE);
    }

    public boolean isSite()
    {
        return isSubtype(SITE_SUBTYPE);
    }

    public boolean isRoom()
    {
        return isSubtype(ROOM_SUBTYPE);
    }

    /**
     * Determines if this location object is of a particular subtype.
     * These subtypes include buildings, units, rooms, and sites
     *
     * @param subtype The subtype of location to check for validity
     * @return True if the location object is of the subtype specified.
     */
    protected boolean isSubtype(String subtype)
    {
        // Matching ignores case, so a subtype of "Room" passes isRoom(); a null or empty own
        // subtype never matches anything.
        boolean isMatch = false;

        String ownSubtype = getSubtype();
        if (!StringUtil.isNullOrEmpty(ownSubtype))
        {
            isMatch = ownSubtype.equalsIgnoreCase(subtype);
        }

        return isMatch;
    }

    public String getSubtype()
    {
        return subtype;
    }

    public void setSubtype(String subtype)
    {
        this.subtype = subtype;
    }
    
    /**
     * Unlike the constructors, this keeps the caller's list object itself, so later edits to it
     * show up here.
     */
    public void setExternalIds(List<ExternalId> externalIds)
    {
        this.external_ids = externalIds;
    }
    
    public List<ExternalId> getExternalIds()
    {
        return external_ids;
    }
    
    /**
     * Add a list of external id objects to this location.  Allows duplicates
     * to be added.
     * 
     * @param externalIds The list of External Ids to add.
     */
    public void addExternalIds(List<ExternalId> externalIds)
    {
        // The list is created on first use so the merge below always has a target.
        if (null == this.external_ids)
        {
            this.external_ids = new ArrayList<ExternalId>();
        }
        CollectionUtil.replaceAllOccurrencesOf(this.external_ids, externalIds);
    }

    @Override
    protected void setPrintableIdTag()
    {
        String tag;
        // The subtype replaces the type as the tag only for objects typed "location" that have a
        // subtype; getObjId() must be non-null here. Example: subtype "room", id "42", name
        // "East", busy count 3 gives "<room-42: East busy: 3>".
        if (getObjId().getObjType() != null && getObjId().getObjType().equals("location") && subtype != null)
        {
            tag = subtype;
        }
        else
        {
            tag = getObjId().getObjType();
        }
        StringBuffer sb = new StringBuffer();
		// The display name is replaced by "[redacted]" whenever isPerson() reports true.
		String name = this.isPerson()?"[redacted]":this.display_name; 
        sb.append("<"+tag+"-"+getObjId().getId() + ": " + name);

        if (available_count != null)
        {
            sb.append(" available: "+available_count);
        }
        if (busy_count != null)
        {
            sb.append(" busy: "+busy_count);
        }
        sb.append(">");

        printableIdTag = sb.toString();

    }//end setPrintableIdTag

    @Override
    protected void appendFieldsToString(StringBuffer sb)
    {
        super.appendFieldsToString(sb);
        // Abridged printouts leave out the subtype and external ids.
        if (!VapDataType.abridgePrintouts) {
            sb.append("  subtype: ");
            sb.append(subtype);
            sb.append("\n");

            sb.append("  external_ids: ");
            sb.append(external_ids);
            sb.append("\n");

        }

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof Location)) return false;

        if (!super.equals(obj)) return false;
        Location location = (Location)obj;

        // Only the superclass fields and the subtype take part; two locations that differ only in
        // external_ids are equal, matching hashCode below.
        if (subtype != null ? !subtype.equals(location.subtype) : location.subtype != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // A null subtype adds 0, so the result is then 31 times the superclass hash.
        result = 31 * result + (subtype != null ? subtype.hashCode() : 0);
        return result;
    }

    @Override
    public Set<String> getChildNodeTypes()
    {
        // A subtype outside room, building, site and unit still yields an empty set here, not the
        // superclass answer.
        if (isLocation()) {
            Set<String> nodeTypes = new HashSet<String>();
            if (isRoom()) {
                nodeTypes.add("person");
                nodeTypes.add("user");
            }
            else if (isBuilding()) {
                nodeTypes.add("location");
            }
            else if (isSite()) {
                nodeTypes.add("location");
                nodeTypes.add("department");
            }
            else if (isUnit()) {
                nodeTypes.add("user");
                nodeTypes.add("location");
                nodeTypes.add("person");
            }

            return nodeTypes;
        }

        return super.getChildNodeTypes();
    }

}
