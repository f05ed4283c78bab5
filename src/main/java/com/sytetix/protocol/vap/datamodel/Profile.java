/*
 * Holds a user's directory profile on top of Contact's fields: username, professional details,
 * presence, status, role/location assignments and two calling flags. The presence helpers read or
 * replace one Presence object, and the default-presence setters take preset values from
 * PresenceUtil. The assignment queries walk getSafeAssignments() and filter by role display name,
 * target kind (person, location, site) or location name, returning the first match or a fresh
 * list. Equality and hash code add the assignment list to Contact's only while roleSearchEntry is
 * set, which RoleSearchMap does when storing a profile.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.PresenceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

public class Profile extends Contact implements Serializable
{
    protected static Logger                        log                = Logger.getLogger(Profile.class.getName());

    private static final long                      serialVersionUID   = 1L;

    public static final String                     EXCLUSIVE_ROLE_TARGET = "Facility";
    public static final String                     DO_NOT_DISTURB_PRESENCE = "do not disturb";

    private SytetixCaseInsensitiveString            username;
    private String                                 thumb;
    private String                                 profession;
    private String                                 specialization;
    private ArrayList<String>                      hospital_affiliations;
    private String                                 work_location;
    private String                                 practice_name;
    private String                                 practice_type;
    private String                                 unit;
    private Presence                               presence;
    private String                                 status;
    private List<Assignment>                       assignments;
    private List<Assignment>                       shadow_assignments;
    private Boolean                                callable;
    private Boolean                                external_access;
    private List<LicensedCapabilities>             licensed_capabilities;
    /**
     * Excluded from serialization, so a deserialized profile comes back with false and compares by
     * Contact's fields only until the flag is set again.
     */
    transient private boolean                      roleSearchEntry;

    public Profile(SytetixCaseInsensitiveString username, String first_name, String last_name, String title, String phone_num, String extension, String email, String unit, Presence presence, String status)
    {
        super(first_name, last_name, title, phone_num, extension, email, null);
        init(username, unit, presence, status);
    }

    public Profile(String first_name, String last_name, String phone_num)
    {
        super(first_name, last_name, null, phone_num, null, null, null);
        init(null, null, null, null);
    }

    public Profile()
    {
        init(null, null, null, null);
    }

    /**
     * Unlike the other constructors this one skips init, so username, unit, presence and status
     * stay null until set through their setters.
     */
    public Profile(DirectoryObjectId oid)
    {
        super(oid);
    }

    /**
     * Overwrites all four fields, including with nulls, and routes presence through setPresence.
     */
    public void init(SytetixCaseInsensitiveString username, String unit, Presence presence, String status)
    {
        this.username = username;
        this.unit = unit;
        setPresence(presence);
        this.status = status;
    }

    @Override
    protected void appendFieldsToString(StringBuffer str)
    {
        super.appendFieldsToString(str);
        // abridgePrintouts comes from the base class; when set, only username and presence are
        // added on one line, otherwise each profile field gets its own line.
        if (abridgePrintouts)
        {
            str.append(", ");
            str.append("username: ");
            str.append(username);
            str.append(", ");
            str.append("presence: ");
            str.append(presence);
        }
        else
        {
            str.append("  username: ");
            str.append(username);
            str.append("\n");
            str.append("  thumb: ");
            str.append(thumb);
            str.append("\n");
            str.append("  profession: ");
            str.append(profession);
            str.append("\n");
            str.append("  specialization: ");
            str.append(specialization);
            str.append("\n");
            str.append("  work_location: ");
            str.append(work_location);
            str.append("\n");
            str.append("  practice_name: ");
            str.append(practice_name);
            str.append("\n");
            str.append("  practice_type: ");
            str.append(practice_type);
            str.append("\n");
            str.append("  hospital_affiliations: ");
            str.append(hospital_affiliations);
            str.append("\n");
            str.append("  unit: ");
            str.append(unit);
            str.append("\n");
            str.append("presence: ");
            str.append(presence);
            str.append("  status: ");
            str.append(status);
            str.append("\n");
            str.append("  assignments: ");
            str.append(assignments);
            str.append("\n");
            str.append("  shadow_assignments: ");
            str.append(shadow_assignments);
            str.append("\n");
            str.append("  callable: ");
            str.append(callable);
            str.append("\n");
            str.append("  external_access: ");
            str.append(external_access);
            str.append("\n");
            str.append("  licensed_capabilities: ");
            str.append(licensed_capabilities);
            str.append("\n");
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean hasEqualFields = true;
        // Anything that is not a Profile, including null, is unequal.
        if( obj instanceof Profile )
        {
            // Contact's equality decides first; the assignment check runs only when it passes, and
            // only this object's flag is consulted, not obj's.
            hasEqualFields = super.equals(obj);

            // For the role search we check assignments too
            if(hasEqualFields && roleSearchEntry)
            {
                Profile p = (Profile)obj;
                hasEqualFields &= areAssignmentsEqual(p.getAssignments());
            }
        }
        else
            hasEqualFields = false;
        return hasEqualFields;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();

        // A role search entry adds what equals compares besides Contact's fields: its
        // assignments, in any order.
        if(roleSearchEntry) {
            result = 31 * result + (assignments != null ? new HashSet<Assignment>(assignments).hashCode() : 0);
        }
        return result;
    }

    /**
     * Compares without reordering either original: both lists are copied, each copy is sorted with
     * the same CollectionUtil.HashCodeComparator, and CollectionUtil.areListsEqual then compares
     * the sorted copies.
     */
    private boolean areAssignmentsEqual(List<Assignment> assignmentsToCompare)
    {
        boolean areEqual;

        if(assignments != null && assignmentsToCompare != null) {
            List<Assignment> l1 = new ArrayList<Assignment>(assignments);
            List<Assignment> l2 = new ArrayList<Assignment>(assignmentsToCompare);
            CollectionUtil.HashCodeComparator hashCodeComparator = new CollectionUtil.HashCodeComparator();
            Collections.sort(l1,hashCodeComparator);
            Collections.sort(l2, hashCodeComparator);
            areEqual = CollectionUtil.areListsEqual(l1,l2);
        }
        else
            areEqual = assignments == assignmentsToCompare;
        return areEqual;
    }

    public SytetixCaseInsensitiveString getUsername()
    {
        return username;
    }

    public void setUsername(SytetixCaseInsensitiveString username)
    {
        this.username = username;
    }

    public String getUnit()
    {
        return unit;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    public String getProfession()
    {
        return profession;
    }

    public void setProfession(String profession)
    {
        this.profession = profession;
    }

    public String getThumb()
    {
        return thumb;
    }

    public void setThumb(String thumb)
    {
        this.thumb = thumb;
    }

    public String getSpecialization()
    {
        return specialization;
    }

    public void setSpecialization(String specialization)
    {
        this.specialization = specialization;
    }
    
    public ArrayList<String> getHospitalAffiliations() {
        return hospital_affiliations;
    }
    
    public void setHospitalAffiliations(ArrayList<String> affs) {
        hospital_affiliations = affs;
    }

    public String getWorkLocation()
    {
        return work_location;
    }

    public void setWorkLocation(String work_location)
    {
        this.work_location = work_location;
    }

    public String getPracticeName()
    {
        return practice_name;
    }

    public void setPracticeName(String practice_name)
    {
        this.practice_name = practice_name;
    }

    public String getPracticeType()
    {
        return practice_type;
    }

    public void setPracticeType(String practice_type)
    {
        this.practice_type = practice_type;
    }

    public Presence getPresence()
    {
        return presence;
    }

    /**
     * Set the presence, which can be null
     * 
     * @param presence
     */
    public void setPresence(Presence presence)
    {
        this.presence = presence;
    }

    /**
     * Check that the presence and the presence style are set.
     */
    public boolean isPresenceSet()
    {
        return presence != null && presence.getPresenceStyle() != null;
    }

    /**
     * Each of these three setters replaces presence with the preset PresenceUtil returns for the
     * given style name, discarding the previous presence.
     */
    public void setOfflinePresence()
    {
        presence = PresenceUtil.getDefaultPresence("offline");
    }
    
    public void setDefaultBusyPresence()
    {
        presence = PresenceUtil.getDefaultPresence("busy");
    }

    public void setDefaultAvailablePresence()
    {
        presence = PresenceUtil.getDefaultPresence("available");
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    /**
     * Returns the stored list itself, which may be null; the query methods below read through
     * getSafeAssignments instead.
     */
    public List<Assignment> getAssignments()
    {
        return assignments;
    }

    public List<Assignment> getShadowAssignments()
    {
        return shadow_assignments;
    }

    /**
     * Builds a fresh list of the assignments whose role is non-null, so callers can change the
     * result without touching the profile's own list.
     */
    public List<Assignment> getAssignmentsWithRole()
    {
        List<Assignment> assignmentsWithRole = new ArrayList<Assignment>();
        for (Assignment roleAssignment : getSafeAssignments())
        {
            if (roleAssignment.getRole() != null)
                assignmentsWithRole.add(roleAssignment);
        }
        return assignmentsWithRole;
    }

    /**
     * Adds each given assignment that contains, via equals, does not already find in the list
     * getSafeAssignments returns; since that list grows during the loop, repeats inside
     * assignmentList are dropped too, e.g. [A] plus [A, B, B] gives [A, B].
     */
    public void addAssignments(List<Assignment> assignmentList)
    {
        List<Assignment> safeAssignmentsList = getSafeAssignments();

        for(Assignment a : assignmentList)
        {
            if(!safeAssignmentsList.contains(a))
                safeAssignmentsList.add(a);
        }
    }

    /**
     * Creates an empty list first so CollectionUtil.replaceAllOccurrencesOf always receives a
     * non-null target.
     */
    public void replaceAssignments(List<Assignment> assignmentsList)
    {
        if(assignments == null)
            assignments = new ArrayList<Assignment>();
        CollectionUtil.replaceAllOccurrencesOf(assignments, assignmentsList);
    }

    public List<Assignment> getSafeAssignments()
    {
        return CollectionUtil.safeList(assignments);
    }

    public void setAssignments(List<Assignment> assignments)
    {
        this.assignments = assignments;
    }

    public void setShadowAssignments(List<Assignment> assignments)
    {
        this.shadow_assignments = assignments;
    }

    /**
     * True only for a non-empty list holding at least one assignment whose target is not a person;
     * a profile assigned only to people gives false.
     */
    public boolean hasAssignments()
    {
        return assignments != null && !assignments.isEmpty() && hasNonPersonAssignments();
    }

    /**
     * Returns on the first target that is not a person; an empty list gives false. getTarget() is
     * dereferenced, so every assignment needs a target.
     */
    public boolean hasNonPersonAssignments()
    {
        for (Assignment a : getSafeAssignments())
        {
            if (!a.getTarget().isPerson())
                return true;
        }
        return false;
    }

    /**
     * Mirror of hasNonPersonAssignments: stops at the first person target and returns false for a
     * null or empty list.
     */
    public boolean hasPersonAssignments()
    {
        if (!CollectionUtil.isNullOrEmpty(assignments))
        {
            for (Assignment a : assignments)
            {
                if (a.getTarget().isPerson())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first assignment whose role display name equals roleName exactly
     * (case-sensitive), skipping role-less ones; null when none matches.
     */
    public Assignment getAssignmentByRoleName(String roleName)
    {
        Assignment assignment = null;
        for (Assignment a : getSafeAssignments())
        {
            if (a.getRole() != null && a.getRole().getDisplayName().equals(roleName))
            {
                assignment = a;
                break;
            }
        }
        return assignment;
    }

    /**
     * Same role match, but the target must also be a location that isSite accepts; isLocation is
     * checked first so the cast to Location runs only on location targets.
     */
    public Assignment getHospitalAssignmentByRoleName(String roleName)
    {
        Assignment assignment = null;
        for(Assignment a : getSafeAssignments())
        {
            if(a.getRole() != null && a.getRole().getDisplayName().equals(roleName) &&
               a.getTarget().isLocation() && ((Location)a.getTarget()).isSite())
            {
                assignment = a;
                break;
            }
        }
        return assignment;
    }

    /**
     * Collects every role match whose target is any location, site or not; an empty list when none
     * matches.
     */
    public List<Assignment> getLocationAssignmentsByRoleName(String roleName)
    {
        List<Assignment> list = new ArrayList<Assignment>();
        for(Assignment a : getSafeAssignments())
        {
            if(a.getRole() != null && a.getRole().getDisplayName().equals(roleName) && a.getTarget().isLocation())
                list.add(a);
        }
        return list;
    }

    /**
     * Matches role and target display names ignoring case. Without a match it falls back to
     * getHospitalAssignmentByRoleName, which compares the role case-sensitively and ignores
     * locationName, so the result can be a site under another name.
     */
    public Assignment getAssignmentByRoleAndLocationNames(String roleName, String locationName)
    {
        Assignment assignment = null;
        for(Assignment a : getSafeAssignments())
        {
            if(a.getRole() != null && a.getRole().getDisplayName().equalsIgnoreCase(roleName) &&
                              a.getTarget().getDisplayName().equalsIgnoreCase(locationName))
            {
               assignment = a;
               break;
            }
        }

        if(assignment == null)
        {
           assignment = getHospitalAssignmentByRoleName(roleName);
        }
        return assignment;
    }
    /**
     * Returns the wrapper Boolean, which stays null until setCallable or setClientType stores a
     * value.
     */
    public Boolean isCallable()
    {
        return callable;
    }

    public void setCallable(Boolean callable)
    {
        this.callable = callable;
    }

    public Boolean getExternalAccess()
    {
        return external_access;
    }

    public void setExternalAccess(Boolean external_access)
    {
        this.external_access = external_access;
    }

    /**
     * Builds a new LicensedCapabilities from the callable and external_access flags on each call
     * and lets it derive the type; the licensed_capabilities list plays no part.
     */
    public LicensedCapabilities.ClientType getClientType()
    {
        LicensedCapabilities lc = new LicensedCapabilities(callable, external_access);
        return lc.getClientType();
    }

    /**
     * Copies only the two flags; the licensed_capabilities list is left unchanged.
     */
    public void setClientType(LicensedCapabilities licensedCapabilities)
    {
        setCallable(licensedCapabilities.getCallable());
        setExternalAccess(licensedCapabilities.getExternalAccess());
    }

    public List<LicensedCapabilities> getLicensedCapabilities()
    {
        return licensed_capabilities;
    }

    public void setLicensedCapabilities(List<LicensedCapabilities> licensed_capabilities)
    {
        this.licensed_capabilities = licensed_capabilities;
    }

    /**
     * These three delegate straight to presence, so it must be non-null; isPresenceSet can check
     * that first.
     */
    public boolean isPresenceStyleAvailable()
    {
        return presence.isPresenceStyleAvailable();
    }

    public boolean isPresenceStyleBusy()
    {
        return presence.isPresenceStyleBusy();
    }

    public boolean isPresenceStyleOffline()
    {
        return presence.isPresenceStyleOffline();
    }

    /**
     * Return whether this profile appears to be offline: no presence, or all VAP and push
     * presence values are none.
     */
    public boolean isOffline()
    {
        return presence == null || (presence.areAllVapValuesNone() && presence.areAllPushValuesNone());
    }

    /**
     * Return whether this profile is unavailable (actually in VAP terms, it is in Stealth).
     */
    public boolean isUnavailable()
    {
        return presence.isStealthActivated();
    }

    /**
     * Changes what equals and hashCode compare, so set it before the profile enters a hash-based
     * collection; RoleSearchMap.put sets it to true just before inserting.
     */
    public void setRoleSearchEntry(boolean roleSearchEntry)
    {
        this.roleSearchEntry = roleSearchEntry;
    }

    /**
     * True only when the text presence's VAP value is exactly "all"; presence and its text part
     * must be non-null.
     */
    public boolean isTextVapCapable()
    {
        return presence.getText().getVap().equals("all");
    }
}
