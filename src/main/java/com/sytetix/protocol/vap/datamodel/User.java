/*
 * Models a directory user on top of Profile, adding domain, relationship, dial-in numbers, a
 * backup user, connected and enabled flags, a GUID and a default unit. Instances come from several
 * constructors or from reset, which copies another User either wholesale or as a merge that keeps
 * current values wherever the source holds nulls. The derived queries for roles, units, rooms,
 * patients, location text, team membership and patient permissions all read the inherited
 * assignment lists. getAllAssignments decides whether shadow assignments join the regular ones,
 * based on whether the presence is unavailable. getUserUnitsFromAssignments puts the default unit
 * first, so getUserLocation and getDirectoryLandingSpot depend on setDefaultUnit having been
 * called.
 */
package com.sytetix.protocol.vap.datamodel;

import android.text.TextUtils;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.message.DirectoryLogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends Profile {
    public static final String SENT_RELATIONSHIP = "sent";
    public static final String RECEIVED_RELATIONSHIP = "received";
    public static final String DENIED_RELATIONSHIP = "denied";
    public static final String CONFIRMED_RELATIONSHIP = "confirmed";
    private String domain;
    private String relationship;
    private String did_number;
    private String ivr_number;
    private String name;
    private Boolean allow_password_change;
    private DirectoryObjectId location;
    /**
     * Another User. The full debug printout shows only its display name, and reset copies the
     * reference rather than a clone.
     */
    private User backup;
    /**
     * Three-state flag. isConnected reads null as false, while getConnected returns the raw value
     * so reset can tell that it was never set.
     */
    private Boolean connected;
    private Boolean enabled;
    private DirectoryObject default_unit;
    /**
     * Has no setter; it is written only by the full constructor and by reset.
     */
    private String guid;

    /**
     * Use this ctor for the simplest instances:<br/>
     * 1) just a user ID where the directory object ID has the user type inserted<br/>
     */
    public User(DirectoryObjectId objId) {
        super(objId);
    }

    /**
     * Creates a user with the given user ID and display name.
     */
    public User(String userId, String displayName) {
        // The object ID always gets the "user" type, even when userId is null.
        super.setObjId(new DirectoryObjectId(userId, "user"));
        setDisplayName(displayName);
    }

    public User(String userId, String phoneNum, String displayName) {
        // Delegates to the full constructor, so enabled starts as true and every other field not
        // passed in starts as null.
        this(userId, null, null, null, null, null, phoneNum, null, null, null, null, null, null, null, null, displayName, null, null, null, true, null);
    }

    public User(User u) {
        // A full overwrite, so the new object matches the source field by field; assignment lists
        // are copied into new ArrayLists rather than shared.
        reset(u, true);
    }

    /**
     * With ovwr true, nullable fields are replaced even by nulls from info, giving a full copy;
     * with ovwr false, only non-null source values replace current ones, giving a merge. Example:
     * a merge whose source has email null and phone "555" keeps this object's email and takes the
     * new phone.
     */
    public void reset(User info, boolean ovwr) {
        super.reset(info.getObjId(), info.getDisplayName(), info.getParent(), null, info.getAvailableCount(), info.getBusyCount(), info.getPrev(), info.getCurrent(), info.getNext(), ovwr);
        // The subtype is handled separately below, so the base reset receives null in that slot.
        if (info.getSubtype() != null || ovwr)
            super.setSubtype(info.getSubtype());
        // An overwrite replaces the children list, while a merge adds the source's children to the
        // existing ones.
        if (ovwr)
            super.setChildren(info.getChildren());
        else
            super.addChildren(info.getChildren());
        if (info.getUsername() != null || ovwr)
            super.setUsername(info.getUsername());
        // The default unit, vitals, scores, primary diagnosis and code are copied only when
        // present, so even a full overwrite keeps this object's values for them when the source
        // lacks them.
        if (info.getDefaultUnit() != null)
            setDefaultUnit(info.getDefaultUnit());
        if (info.isCallable() != null || ovwr)
            super.setCallable(info.isCallable());
        if (info.getFirstName() != null || ovwr)
            super.setFirstName(info.getFirstName());
        if (info.getLastName() != null || ovwr)
            super.setLastName(info.getLastName());
        if (info.getPresence() != null || ovwr)
            super.setPresence(info.getPresence());
        if (info.getConnected() != null || ovwr)
            setConnected(info.getConnected());
        if (info.getStatus() != null || ovwr)
            super.setStatus(info.getStatus());
        if (info.getChildrenIds() != null || ovwr)
            super.setChildrenIds(info.getChildrenIds());
        if (info.getVitals() != null)
            super.setVitals(info.getVitals());
        if (info.getScores() != null)
            super.setScores(info.getScores());
        if (info.getPrimaryDx() != null)
            super.setPrimaryDx(info.getPrimaryDx());
        if (info.getCode() != null)
            super.setCode(info.getCode());
        // A non-null list is copied into a new ArrayList so later edits to either user's list do
        // not affect the other; a null list clears this one only on overwrite.
        if (info.getAssignments() != null)
            super.setAssignments(new ArrayList<Assignment>(info.getAssignments()));
        else if (ovwr)
            super.setAssignments(null);
        if (info.getShadowAssignments() != null)
            super.setShadowAssignments(new ArrayList<Assignment>(info.getShadowAssignments()));
        else if (ovwr)
            super.setShadowAssignments(null);
        if (info.getEmail() != null || ovwr)
            super.setEmail(info.getEmail());
        if (info.getPhoneNum() != null || ovwr)
            super.setPhoneNum(info.getPhoneNum());
        if (info.getExtension() != null || ovwr)
            super.setExtension(info.getExtension());
        if (info.getThumb() != null || ovwr)
            super.setThumb(info.getThumb());
        if (info.getTitle() != null || ovwr)
            super.setTitle(info.getTitle());
        if (info.getUnit() != null || ovwr)
            super.setUnit(info.getUnit());
        if (info.getDomain() != null || ovwr)
            setDomain(info.getDomain());
        if (info.getRelationship() != null || ovwr)
            setRelationship(info.getRelationship());
        if (info.getHospitalAffiliations() != null || ovwr) {
            setHospitalAffiliations(info.getHospitalAffiliations());
        }
        if (info.getPracticeName() != null || ovwr) {
            setPracticeName(info.getPracticeName());
        }
        if (info.getPracticeType() != null || ovwr) {
            setPracticeType(info.getPracticeType());
        }
        if (info.getProfession() != null || ovwr) {
            setProfession(info.getProfession());
        }
        if (info.getSpecialization() != null || ovwr) {
            setSpecialization(info.getSpecialization());
        }

        if (info.getWorkLocation() != null || ovwr) {
            setWorkLocation(info.getWorkLocation());
        }

        if (info.getDidNumber() != null || ovwr) {
            setDidNumber(info.getDidNumber());
        }

        if (info.getIvrNumber() != null || ovwr) {
            setIvrNumber(info.getIvrNumber());
        }
        if (info.getName() != null || ovwr) {
            setName(info.getName());
        }
        if (info.getLocation() != null || ovwr) {
            setLocation(info.getLocation());
        }
        if (info.getBackup() != null || ovwr) {
            setBackup(info.getBackup());
        }
        if (info.getAllowPasswordChange() != null || ovwr) {
            setAllowPasswordChange(info.getAllowPasswordChange());
        }
        if (info.getEnabled() != null || ovwr) {
            setEnabled(info.getEnabled());
        }
        if (info.getExternalAccess() != null || ovwr) {
            setExternalAccess(info.getExternalAccess());
        }
        if (info.getLicensedCapabilities() != null || ovwr) {
            setLicensedCapabilities(info.getLicensedCapabilities());
        }
        if (info.getDepartment() != null || ovwr) {
            setDepartment(info.getDepartment());
        }
        if (info.getFamilyName() != null || ovwr) {
            setFamilyName(info.getFamilyName());
        }
        if (info.getGivenName() != null || ovwr) {
            setGivenName(info.getGivenName());
        }
        if (info.getDob() != null || ovwr) {
            setDob(info.getDob());
        }
        if (info.getGender() != null || ovwr) {
            setGender(info.getGender());
        }
        if (info.getGuid() != null || ovwr) {
            // Written directly because the class has no setter for the GUID.
            this.guid = info.getGuid();
        }
        // External IDs follow the same pattern as children: an overwrite replaces them with a copy
        // or null, and a merge hands the source list to addExternalIds.
        if (ovwr) {
            if (info.getExternalIds() != null) {
                setExternalIds(new ArrayList<>(info.getExternalIds()));
            }
            else {
                setExternalIds(null);
            }
        }
        else {
            addExternalIds(info.getExternalIds());
        }
    }

    public User(Contact contact) {
        // Resolves to the six-argument constructor, so the contact's phone number goes to the
        // phone field and the object ID has a null id with the "user" type.
        this(null, null, null, contact.getPhoneNum(), null, null);
        setFirstName(contact.getFirstName());
        setLastName(contact.getLastName());
        setEmail(contact.getEmail());
        setDisplayName(contact.getDisplayName());
        setExtension(contact.getExtension());
    }

    public User() {
        // Every field starts out null, apart from an object ID holding a null id with the "user"
        // type.
        this(null, null, null, null, null, null);
    }

    public User(DirectoryObject info) {
        // Copies only the directory fields that the base reset takes, plus the children; no
        // user-specific fields are filled in.
        reset(info.getObjId(), info.getDisplayName(), info.getParent(), null, info.getAvailableCount(), info.getBusyCount(), info.getPrev(), info.getCurrent(), info.getNext());
        super.setChildren(info.getChildren());
    }

    public User(Location info) {
        this((DirectoryObject) info);
        // Adds the subtype, which the DirectoryObject constructor does not copy.
        super.setSubtype(info.getSubtype());
    }

    /**
     * Use this ctor for user objects with:<br/>
     * 1) username, phone number, extension, display name, IVR and DID numbers<br/>
     */
    public User(String userId, SytetixCaseInsensitiveString username, String phoneNum, String extension, String displayName, String ivr_number, String did_number) {
        // Domain and relationship are not set by this constructor and stay null.
        super.setObjId(new DirectoryObjectId(userId, "user"));
        super.setUsername(username);
        super.setPhoneNum(phoneNum);
        super.setExtension(extension);
        super.setDisplayName(displayName);
        this.ivr_number = ivr_number;
        this.did_number = did_number;
    }

    /**
     * Use this ctor for user objects with:<br/>
     * 1) domain, relationship, phone number and note<br/>
     */
    public User(String userId, SytetixCaseInsensitiveString username, String domain, String phoneNum, String note, String relationship) {
        super.setUsername(username);
        super.setPhoneNum(phoneNum);
        // The note argument is stored in the unit field.
        super.setUnit(note);
        // init runs last and sets the object ID, domain and relationship.
        init(userId, domain, relationship);
    }

    public User(String userId, SytetixCaseInsensitiveString username, String domain, String firstname, String lastname, String email, String phoneNum, String extension, String title, String unit, String thumb, String relationship, Presence presence, String status, ArrayList<Assignment> assignments, String displayName, String ivr_number, String did_number, User backup, Boolean enabled, String guid) {
        super(username, firstname, lastname, email, phoneNum, extension, title, unit, presence, status);
        super.setThumb(thumb);
        // A defensive copy keeps the caller's list separate from this user's assignments.
        if (assignments != null)
            setAssignments(new ArrayList<>(assignments));
        else
            setAssignments(null);
        super.setDisplayName(displayName);
        setDidNumber(did_number);
        setIvrNumber(ivr_number);
        init(userId, domain, relationship);
        this.backup = backup;
        this.enabled = enabled;
        this.guid = guid;
    }

    public User(String userId, SytetixCaseInsensitiveString username, String domain, String firstname, String lastname, String email, String phoneNum, String extension, String title, String unit, String thumb, String relationship, String displayName, String ivr_number, String did_number) {
        // Fills presence, status, assignments, backup and GUID with null and enabled with true.
        this(userId, username, domain, firstname, lastname, email, phoneNum, extension, title, unit, thumb, relationship, null, null, null, displayName, ivr_number, did_number, null, true, null);
    }

    /**
     * Overwrites any object ID already set, always with the "user" type.
     */
    public void init(String userId, String domain, String relationship) {
        super.setObjId(new DirectoryObjectId(userId, "user"));
        this.domain = domain;
        this.relationship = relationship;
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        // Abridged mode adds only domain and connected, joined by commas; full mode prints each
        // field on its own indented line and adds relationship, backup and the password-change
        // flag.
        if (VapDataType.abridgePrintouts) {
            sb.append(", ");
            sb.append("domain: ");
            sb.append(this.domain);
            sb.append(", ");
            sb.append("connected: ");
            sb.append(this.connected);
        }
        else {
            sb.append("  domain: ");
            sb.append(this.domain);
            sb.append("\n");
            sb.append("  connected: ");
            sb.append(this.connected);
            sb.append("\n");
            sb.append("  relationship: ");
            sb.append(this.relationship);
            sb.append("\n");
            // Only the backup's display name is printed, so the backup user's own fields are not
            // expanded.
            if (backup != null) {
                sb.append("  backup: ");
                sb.append(backup.getDisplayName());
            }
            else {
                sb.append("  backup: ");
                sb.append("none");
            }
            sb.append("allow_password_change : " + allow_password_change);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Rejects any object that is not a User before deferring to Profile's comparison, so a
        // plain Profile never equals a User.
        if (!(other instanceof User))
            return false;
        return super.equals(other);
    }

    /**
     * @return the enabled
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the user ID
     */
    public String getUserId() {
        // Returns null when no object ID is set.
        return (super.getObjId() != null) ? super.getObjId().getId() : null;
    }

    /**
     * @return the display name, first + last, or username
     */
    public String backupDisplayName() {
        // Falls back in order: display name, then first and last name, then username. Example:
        // display name empty, first "Ana", last "Lee" gives "Ana Lee"; with no first name it gives
        // "Lee", because the space is added only after a non-empty prefix.
        String name = super.getDisplayName();
        if (StringUtil.isNullOrEmpty(name)) {
            // Normalises null to "" so the appends below do not produce the text "null".
            if (name == null)
                name = "";
            if (!StringUtil.isNullOrEmpty(super.getFirstName())) {
                name += super.getFirstName();
            }
            if (!StringUtil.isNullOrEmpty(super.getLastName())) {
                if (!StringUtil.isNullOrEmpty(name))
                    name += " ";
                name += super.getLastName();
            }
            if (name.isEmpty())
                name = super.getUsername().toString();
        }
        return name;
    }

    public String getFullyQualifiedUsername() {
        // String concatenation renders a null username or domain as the text "null".
        return getUsername() + "@" + getDomain();
    }

    /**
     * @return the default unit
     */
    public DirectoryObject getDefaultUnit() {
        return default_unit;
    }

    public boolean hasDefaultUnit() {
        return (default_unit != null);
    }

    /**
     * @param default_unit the default unit to set
     */
    public void setDefaultUnit(DirectoryObject default_unit) {
        this.default_unit = default_unit;
    }

    /**
     * @return the connected
     */
    public Boolean getConnected() {
        return connected;
    }

    public boolean isConnected() {
        // Treats an unknown (null) state as not connected.
        return (connected == null) ? false : connected.booleanValue();
    }

    /**
     * @param connected the connected to set
     */
    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    /**
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @param domain the domain to set
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * @return the relationship
     */
    public String getRelationship() {
        return relationship;
    }

    /**
     * @param relationship the relationship to set
     */
    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public Boolean getAllowPasswordChange() {
        return allow_password_change;
    }

    public void setAllowPasswordChange(Boolean allow_password_change) {
        this.allow_password_change = allow_password_change;
    }

    public String getUserMainRoleName() {
        // Returns an empty string instead of null when no main role can be found.
        return (getUserMainRole() != null) ? getUserMainRole().getDisplayName() : "";
    }

    /**
     * Resolution order: the role of the default assignment, even if that role is null; otherwise
     * the alphabetically first role among the assignments that have one, otherwise null.
     */
    public DirectoryObject getUserMainRole() {
        if (!hasAssignments())
            return null;
        else {
            Assignment assignedRole = getDefaultRole();
            if (assignedRole != null) {
                return assignedRole.getRole();
            }
            List<Assignment> assignmentsList = getAssignmentsWithRole();
            if (CollectionUtil.isNullOrEmpty(assignmentsList))
                return null;
            // Sorts in place by role display name using String.compareTo, which is case-sensitive.
            // Example: "nurse" and "Charge" give "Charge", because upper-case letters sort first.
            Collections.sort(assignmentsList, new Comparator<Assignment>() {
                @Override
                public int compare(Assignment one, Assignment other) {
                    DirectoryObject role1 = one.getRole();
                    DirectoryObject role2 = other.getRole();
                    return role1.getDisplayName().compareTo(role2.getDisplayName());
                }
            });
            return assignmentsList.get(0).getRole();
        }
    }

    public Set<DirectoryObject> getUserRoles() {
        Set<DirectoryObject> roles = new HashSet<>();
        // Collects the roles into a HashSet, so a role shared by several assignments appears once;
        // role-less assignments are skipped.
        for (Assignment a : super.getSafeAssignments()) {
            if (a.getRole() != null) {
                roles.add(a.getRole());
            }
        }
        return roles;
    }

    public String getUserRolesNamesAsString() {
        Set<String> roles = new HashSet<>();
        for (Assignment a : getSafeAssignments()) {
            if (a.getRole() != null) {
                roles.add(a.getRole().getDisplayName());
            }
        }
        // The roles come from a HashSet, so the order of names in the joined text is not fixed.
        return StringUtil.join(", ", roles);
    }

    /**
     * Role names come from assignments that have a role. The description comes from a role-less
     * assignment whose target ID matches facilityId, ignoring case; if several match, the last one
     * wins.
     */
    public String getUserExternalDescriptionAndUserRolesNamesAsString(String facilityId) {
        Set<String> roles = new HashSet<>();
        String externalDescription = "";
        for (Assignment a : getSafeAssignments()) {
            if (a.getRole() != null) {
                roles.add(a.getRole().getDisplayName());
            }
            else {
                if (a.getTarget() != null && a.getTarget().getObjId().getId().equalsIgnoreCase(facilityId)) {
                    externalDescription = a.getExternalDescription();
                }
            }
        }
        // Example: description "ICU Charge" and roles {"RN"} give "ICU Charge • RN"; with no
        // description, only the joined role names are returned.
        return (!TextUtils.isEmpty(externalDescription) ? externalDescription + " \u2022 " : "") + StringUtil.join(", ", roles);
    }

    /**
     * Gathers the room children of every assignment target, shadow targets included when
     * getAllAssignments merges them; the set drops duplicate rooms.
     */
    public Set<DirectoryObject> getUserRooms() {
        Set<DirectoryObject> roomList = new HashSet<>();
        for (Assignment a : getAllAssignments()) {
            if (a.getTarget().getChildren() != null) {
                for (User child : a.getTarget().getChildren()) {
                    if (child.isRoom()) {
                        roomList.add(child);
                    }
                }
            }
        }
        return roomList;
    }

    /**
     * A patient here is any assignment target that reports itself as a person.
     */
    public Set<DirectoryObject> getUserPatients() {
        Set<DirectoryObject> patientList = new HashSet<>();
        for (Assignment a : getAllAssignments()) {
            if (a.getTarget().isPerson()) {
                patientList.add(a.getTarget());
            }
        }
        return patientList;
    }

    public String getUserDepartmentName() {
        return (getDepartment() != null) ? getDepartment().getDisplayName() : "";
    }

    /**
     * Merges only when the presence is set, the user is unavailable and shadow assignments exist;
     * otherwise it returns the regular assignments.
     */
    public List<Assignment> getAllAssignments() {
        if (getPresence() != null && isUnavailable() && !CollectionUtil.isNullOrEmpty(getShadowAssignments())) {
            List<Assignment> combinedList = new ArrayList<>();
            // Shadow assignments go first. A regular assignment is then added only if no entry
            // already has the same target and either the same role or, when the regular one has no
            // role, any role. Example: a shadow (Unit A, RN) covers both a regular (Unit A, RN)
            // and a regular (Unit A, no role), but not a regular (Unit A, MD).
            combinedList.addAll(getShadowAssignments());
            for (Assignment b : getSafeAssignments()) {
                boolean found = false;
                for (Assignment a : combinedList) {
                    if (b.getTarget().equals(a.getTarget()) && (b.getRole() == null || b.getRole().equals(a.getRole()))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    combinedList.add(b);
                }
            }
            return combinedList;
        }
        else {
            return getSafeAssignments();
        }
    }

    public boolean hasPatientViewingPermission() {
        // While unavailable, only the shadow assignments count; otherwise the regular ones do. A
        // null allow flag counts as no permission.
        for (Assignment assignment : CollectionUtil.safeList((isPresenceSet() && isUnavailable()) ? getShadowAssignments() : getAllAssignments())) {
            if (assignment.getAllowPatientView() != null && assignment.getAllowPatientView()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPatientAssignPermission() {
        // Uses the same source choice as hasPatientViewingPermission, but checks the assign flag.
        for (Assignment assignment : CollectionUtil.safeList((isPresenceSet() && isUnavailable()) ? getShadowAssignments() : getAllAssignments())) {
            if (assignment.getAllowPatientAssign() != null && assignment.getAllowPatientAssign()) {
                return true;
            }
        }
        return false;
    }

    public String getDidNumber() {
        return did_number;
    }

    public void setDidNumber(String did_number) {
        this.did_number = did_number;
    }

    public String getIvrNumber() {
        return ivr_number;
    }

    public void setIvrNumber(String ivr_number) {
        this.ivr_number = ivr_number;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DirectoryObjectId getLocation() {
        return this.location;
    }

    public void setLocation(DirectoryObjectId location) {
        this.location = location;
    }

    public User getBackup() {
        return this.backup;
    }

    public void setBackup(User backup) {
        this.backup = backup;
    }

    public boolean shouldBeNotifiedOfAlarms() {
        // The decision rests entirely on PresenceUtil, which is given the current presence and
        // false.
        return PresenceUtil.canNotifyAboutAlarms(getPresence(), false);
    }

    public boolean isUnavailableAndCallable() {
        // Callable here means the voice tone is exactly "all"; isPresenceSet is checked first so
        // that getPresence is non-null.
        return isPresenceSet() && isUnavailable() && getPresence().getVoice().getTone().equals("all");
    }

    public boolean isOfflineAndCallable() {
        return isPresenceSet() && isOffline() && getPresence().getVoice().getTone().equals("all");
    }

    public boolean isVoiceToneCallable() {
        Presence presence = getPresence();
        if (presence != null) {
            // Any tone other than "none" counts, while a missing presence returns false.
            return !presence.getVoice().getTone().equals("none");
        }
        return false;
    }

    private Set<DirectoryObject> getUserUnitsFromAssignments() {
        // default unit first, then the rest by display name
        final Comparator<DirectoryObject> comparator = new Comparator<DirectoryObject>() {
            @Override
            public int compare(DirectoryObject s1, DirectoryObject s2) {
                // The default unit sorts before everything else; if neither unit is the default,
                // units sort by display name lowercased in Locale.US, so the order does not depend
                // on the device locale.
                if (getDefaultUnit() != null) {
                    if (s1.getObjId().equals(getDefaultUnit().getObjId())) {
                        return -1;
                    }
                    else if (s2.getObjId().equals(getDefaultUnit().getObjId())) {
                        return 1;
                    }
                }
                return s1.getDisplayName().toLowerCase(Locale.US).compareTo(s2.getDisplayName().toLowerCase(Locale.US));
            }
        };
        // Because the TreeSet uses this comparator for equality, two units whose names match
        // ignoring case count as one entry, and only the first one added is kept.
        Set<DirectoryObject> unitSet = new TreeSet<DirectoryObject>(comparator);
        if (getAllAssignments() != null) {
            for (Assignment assignment : getAllAssignments()) {
                DirectoryObject dObj = assignment.getTarget();
                // Only location targets that report themselves as units are kept; the cast relies
                // on the isLocation check made just before it.
                if (dObj.isLocation() && ((Location) dObj).isUnit()) {
                    unitSet.add(dObj);
                }
            }
        }
        return unitSet;
    }

    /**
     * Method that returns if the user's department or at least one of the units the user is assigned to has the given id
     *
     * @param locId - location id
     * @return true if the department or at least one unit that the user is assigned to has the given id
     */
    public boolean isInLocation(DirectoryObjectId locId) {
        // The department is checked before the assignment units, so a department match returns
        // without building the unit set.
        if (getDepartment() != null) {
            if (getDepartment().getObjId().equals(locId)) {
                return true;
            }
        }

        Set<DirectoryObject> userUnits = getUserUnitsFromAssignments();
        for (DirectoryObject unit : userUnits) {
            if (unit.getObjId().equals(locId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks locations first and teams second; isInTeam returns false at once for IDs that are not
     * team IDs.
     */
    public boolean isInLocationOrTeam(DirectoryObjectId objId) {
        if (isInLocation(objId)) {
            return true;
        }
        else if (isInTeam(objId)) {
            return true;
        }
        return false;
    }

    public String getUserLocation() {
        String department = null;
        if (getDepartment() != null)
            department = getDepartment().getDisplayName();

        // When the presence style is offline, the default unit is used only if the default role's
        // target is a location and not a hospital; otherwise the fallback is the department, then
        // the facility.
        if (getPresence() != null && isPresenceStyleOffline()) {
            Assignment defaultRoleAssignment = getDefaultRole();
            if (defaultRoleAssignment != null) {
                DirectoryObject site = defaultRoleAssignment.getTarget();
                if (!site.isHospital()) {
                    if (getDefaultUnit() != null && site.isLocation()) {
                        return getDefaultUnit().getDisplayName();
                    }
                }
            }
            if (!StringUtil.isNullOrEmpty(department)) {
                return department;
            } else {
                 String userFacility = getUserFacility();
                 if(!StringUtil.isNullOrEmpty(userFacility))
                        return userFacility;
            }
        }
        else {
            // When the presence is not offline, the first sorted unit is used (the default unit if
            // the user is assigned to it), then the department, then the facility.
            Set<DirectoryObject> units = getUserUnitsFromAssignments();
            if (units.size() > 0) {
                return units.iterator().next().getDisplayName();
            }
            else {
                if (!StringUtil.isNullOrEmpty(department)) {
                    return department;
                }
                else{
                    String userFacility = getUserFacility();
                    if(!StringUtil.isNullOrEmpty(userFacility))
                        return userFacility;
                }
            }
        }
        // Reached whenever every fallback is empty.
        return "";
    }
    /**
     * Returns the name of the first regular assignment whose target is a site location; shadow
     * assignments are not searched.
     */
    private String getUserFacility() {
        List<Assignment> assignments = getAssignments();
        if(assignments!=null){
            for(Assignment assignment:assignments){
                if(assignment.getTarget().isLocation() && ((Location)assignment.getTarget()).isSite())
                     return assignment.getTarget().getDisplayName();
            }
        }
        return "";
    }
    /**
     * Returns the first regular assignment flagged as default, or null; shadow assignments are
     * ignored.
     */
    public Assignment getDefaultRole() {
        if (getAssignments() != null) {
            for (Assignment assignment : getAssignments()) {
                if (assignment.isDefault())
                    return assignment;
            }
        }
        return null;
    }

    /**
     * Prefers the first unit in the sorted order and falls back to the department, which may be
     * null.
     */
    public DirectoryObject getDirectoryLandingSpot() {
        DirectoryObject department = getDepartment();
        Set<DirectoryObject> units = getUserUnitsFromAssignments();
        if (!units.isEmpty()) {
            return units.iterator().next();
        }
        return department;
    }

    public boolean isInTeam(DirectoryObjectId teamId) {
        if (!teamId.isTeam())
            return false;

        // Uses the merged list, so team shadow assignments count while the user is unavailable.
        List<Assignment> assignments = getAllAssignments();
        for (Assignment assignment : assignments) {
            if (assignment.getTarget().getObjId().equals(teamId)) {
                return true;
            }
        }
        return false;
    }

    public String getRoleTargetString() {
        List<Assignment> assignmentsWithRole = getAssignmentsWithRole();
        // Uses the first assignment that has a role, not the main role from getUserMainRole.
        // Example: role "RN" with location "4 West" gives "RN - 4 West"; with no role assignments
        // the result is "".
        return !hasAssignments() || assignmentsWithRole.isEmpty() ? "" : assignmentsWithRole.get(0).getRole().getDisplayName() + " - " + getUserLocation();
    }

    public String getGuid() {
        return guid;
    }


    @Override
    public JSONObject getLoggableJsonObject() throws JSONException {
        JSONObject jo = new JSONObject();

        // Users and patients or persons are written by DirectoryLogUtil. Any other type gets a
        // single key made of its subtype (or its object type when there is no subtype), a dash and
        // its ID, mapped to its display name or "".
        if (isUser()) {
            DirectoryLogUtil.setUserJsonFields(this, jo);
        }
        else if (isPatient() || isPerson()) {
            DirectoryLogUtil.setPatientJsonFields(this, jo);
        }
        else {
            jo.put((getSubtype() == null ? getObjId().getObjType() : getSubtype()) + "-" + getObjId().getId(), (getDisplayName() == null ? "" : getDisplayName()));
        }
        if (getParent() != null) {
            jo.put("parent", getParent().getObjId().getPrintableIdTag());
        }
        if (getAvailableCount() != null) {
            jo.put("avail", getAvailableCount());
        }
        if (getBusyCount() != null) {
            jo.put("busy", getBusyCount());
        }
        // Full child objects take priority, and the child IDs are logged under "childId" only when
        // no child objects are loaded.
        if (!CollectionUtil.isNullOrEmpty(getChildren())) {
            JSONArray children = new JSONArray();
            for (User user : getChildren()) {
                JSONObject child = new JSONObject();
                // Each child is classified the same way as the parent, with an extra case for
                // rooms.
                if (user.isUser()) {
                    DirectoryLogUtil.setUserJsonFields(user, child);
                }
                else if (user.isRoom()) {
                    DirectoryLogUtil.setRoomJsonFields(user, child);
                }
                else if (user.isPerson()) {
                    DirectoryLogUtil.setPatientJsonFields(user, child);
                }
                else {
                    child.put((user.getSubtype() == null ? user.getObjId().getObjType() : user.getSubtype()) + "-" + user.getObjId().getId(), (user.getDisplayName() == null ? "" : user.getDisplayName()));
                }
                children.put(child);
            }
            jo.put("children", children);
        }
        else if (!CollectionUtil.isNullOrEmpty(getChildrenIds())) {
            JSONArray children = new JSONArray();
            for (DirectoryObjectId id : getChildrenIds()) {
                JSONObject child = new JSONObject();
                // Each ID becomes an object with its printable tag as the key and an empty value.
                child.put(id.getPrintableIdTag(), "");
                children.put(child);
            }
            jo.put("childId", children);
        }
        return jo;
    }
}
