/*
 * Builds the logged-in user's profile, mainly an ordered list of assignment groups: roles, then
 * each unit followed by its rooms and patients, then patients without a room, then teams. When a
 * patient's room, a room's parent or an old server's unit is not fully cached, it asks the
 * directory for that node. The arrival callbacks (updateRooms, updateUnits, updatePatients,
 * assignmentDataCompleted) rebuild the list. The request-state maps persist across rebuilds, so a
 * node that has been requested is not asked for again. The class also works out which phone
 * numbers to show and passes status, presence and message-setting changes on.
 */
package com.sytetix.android.ui.directory.profile.myprofile;

import android.content.Context;
import android.util.Pair;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.profile.ShiftDataListener;
import com.sytetix.android.ui.directory.profile.UserProfile;
import com.sytetix.android.ui.selfselection.AssignmentGroup;
import com.sytetix.android.ui.session.PresenceManager;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MyUserProfile extends UserProfile {

    /**
     * Receives combined presence and status changes, and answers whether the user is unavailable.
     */
    private PresenceManager presenceManager;
    /**
     * Tracks each patient room in one of two chains. The room chain goes OBJECT_REQUEST, then
     * OBJECT_REQUESTED when sent, then OBJECT_RECEIVED in updateRooms. The parent chain goes
     * PARENT_REQUEST, then PARENT_REQUESTED, then PARENT_RECEIVED in updateUnits.
     */
    private Map<DirectoryObjectId, RoomRequestStatus> roomsToUpdate;
    /**
     * Filled only when shouldRequestUnits is true. A unit is OBJECT_REQUESTED until updateUnits
     * sees it come back with a parent.
     */
    private Map<DirectoryObjectId, UnitRequestStatus> unitsToUpdate;
    /**
     * Holds a room's parent id, so the parent can still be found when the room node itself is not
     * in the cache.
     */
    private Map<DirectoryObjectId, DirectoryObjectId> roomParents;
    /**
     * The same list instance is cleared and refilled on every rebuild, so the list that
     * getAssignments returns changes in place.
     */
    private List<AssignmentGroup> assignments;
    /**
     * Set once, true for servers older than 3.6.0. When true, parentless unit targets are fetched
     * before they are shown.
     */
    private boolean shouldRequestUnits;

    public MyUserProfile(DirectoryCacheMessageHandler dir, PresenceManager presenceManager,
                         DirectoryListener directoryListener, ShiftDataListener shiftDataListener) {
        super(dir, directoryListener, shiftDataListener);
        this.presenceManager = presenceManager;

        shouldRequestUnits = ProtocolUtil.isVersionSmaller(AbstractSytetixApplication.getServerVersion(),"3.6.0");

        // Builds the groups straight away. The maps are created lazily inside computeAssignments,
        // and once created they keep their request states for later calls.
        computeAssignments();
    }

    @Override
    public void refreshLoggedInUser(){
        super.refreshLoggedInUser();
        computeAssignments();
    }

    @Override
    protected List<DirectoryObjectId> computeNodesToActivate(List<DirectoryObjectId> superNodes) {
        List<DirectoryObjectId> nodes = new ArrayList<>(superNodes);
        if(backup != null) {
            nodes.add(user.getBackup().getObjId());
        }
        nodes.add(user.getObjId());
        if(dir.getLoggedInUser().hasPatientViewingPermission()){
            for (DirectoryObject patient : user.getUserPatients()) {
                nodes.add(patient.getObjId());
            }
        }

        return nodes;
    }

    /**
     * Works in two passes. First, assignments are sorted into roles, teams and unit or building
     * targets, with their rooms and the patients found in those rooms. Second, each patient is
     * placed under the parent of its room. Pending requests are sent, and then the group list is
     * rebuilt.
     */
    public void computeAssignments() {
        Map<DirectoryObjectId, TreeSet<DirectoryObject>> patientsByUnit = new HashMap<>();
        TreeSet<DirectoryObject> roles = new TreeSet<>(DirectoryViewUtil.directoryOjectNameComparator);
        TreeSet<DirectoryObject> teams = new TreeSet<>(DirectoryViewUtil.directoryOjectNameComparator);
        TreeSet<DirectoryObject> units = new TreeSet<>(DirectoryViewUtil.directoryObjectParentNameComparator);
        Map<DirectoryObjectId, TreeSet<DirectoryObject>> roomsByUnit = new HashMap<>();
        if(roomsToUpdate == null){
            roomsToUpdate = new HashMap<>();
        }
        if(roomParents == null){
            roomParents = new HashMap<>();
        }
        if(unitsToUpdate == null){
            unitsToUpdate = new HashMap<>();
        }
        Set<DirectoryObject> userPatients = user.getUserPatients();
        for (Assignment assignment : user.getAllAssignments()) {
            // An assignment with no role is ignored entirely.
            if(assignment.getRole() == null){
                continue;
            }
            // A role assigned to a team target counts only as a team. Its role is not added to the
            // roles group.
            if(assignment.getRole().getObjId().getObjType().equalsIgnoreCase("role") &&
                    assignment.getTarget().getObjId().getObjType().equalsIgnoreCase("team")){
                teams.add(assignment.getTarget());
                continue;
            }
            roles.add(assignment.getRole());


            String locationSubtype = null;
            if(assignment.getTarget() instanceof Location){
                locationSubtype = ((Location) assignment.getTarget()).getSubtype();
            }
            // Only Location targets whose subtype is exactly "unit" or "building" produce unit
            // groups. A target of any other type adds its role and nothing more.
            if(locationSubtype != null && (locationSubtype.equals("unit") || locationSubtype.equals("building"))){
                DirectoryObject target = assignment.getTarget();
                unitAssignments(units, assignment);
                // An empty room set is stored even for a unit with no rooms. So any unit or
                // building assignment makes roomsByUnit non-empty, and that lets unit groups be
                // emitted below.
                if(!roomsByUnit.containsKey(target.getObjId())){
                    roomsByUnit.put(target.getObjId(), new TreeSet<DirectoryObject>(DirectoryViewUtil.directoryOjectNameComparator));
                }
                if(target.getChildren() != null) {
                    for (User child : target.getChildren()) {
                        if(child.isRoom()){
                            roomsByUnit.get(target.getObjId()).add(child);
                        }
                        if(user.hasPatientViewingPermission()){
                            // Only a room's first "person" child is checked. It is grouped under
                            // the unit only if it is one of the user's own patients.
                            List<User> children = child.getChildrenOfType("person");
                            if(!children.isEmpty() && userPatients.contains(children.get(0))){
                                if(!patientsByUnit.containsKey(target.getObjId())){
                                    patientsByUnit.put(target.getObjId(), new TreeSet<DirectoryObject>(DirectoryViewUtil.directoryOjectNameComparator));
                                }
                                patientsByUnit.get(target.getObjId()).add(children.get(0));
                            }
                        }
                    }
                }
            }
        }
        
        if(user.hasPatientViewingPermission()){
            //group patients by room first and then by unit for units assigned to the user
            for (DirectoryObject patient : userPatients) {
                // The cached copy of the patient or room is preferred, because it may carry
                // location or parent data that the copy held on the user lacks.
                DirectoryObject receivedPatient = dir.getCachedNode(patient.getObjId());
                DirectoryObject currentPatient = receivedPatient != null ? receivedPatient : patient;
                List<User> patientLocation = currentPatient.getChildrenOfType("location");
                if (!CollectionUtil.isNullOrEmpty(patientLocation)) {
                    DirectoryObject roomReceived = patientLocation.get(0);
                    DirectoryObject roomAssigned = dir.getCachedLocation(roomReceived.getObjId().getId());
                    DirectoryObject currentRoom = roomAssigned != null ? roomAssigned : roomReceived;
                    if (currentRoom.getParent() != null) {
                        DirectoryNode parent = dir.getCachedLocation(currentRoom.getParent().getObjId().getId());
                        // If the parent is not cached, or is cached without a parent of its own,
                        // the unit is not ready yet. A parent request is queued, but never over a
                        // state that is already REQUESTED or RECEIVED, so each parent is asked for
                        // once.
                        if (parent == null || parent.getParent() == null) {
                            roomParents.put(currentRoom.getObjId(), currentRoom.getParent().getObjId());
                            if (!RoomRequestStatus.PARENT_REQUESTED.equals(roomsToUpdate.get(currentRoom.getObjId()))
                                    && !RoomRequestStatus.PARENT_RECEIVED.equals(roomsToUpdate.get(currentRoom.getObjId()))) {
                                roomsToUpdate.put(currentRoom.getObjId(), RoomRequestStatus.PARENT_REQUEST);
                            }
                        } else {
                            // A parent that is cached and has its own parent is shown as a unit
                            // right away.
                            units.add(parent);
                            roomsToUpdate.put(currentRoom.getObjId(), RoomRequestStatus.PARENT_RECEIVED);
                        }
                        // The patient is filed under the parent id even while that parent is still
                        // pending. The group appears only once that unit is in units.
                        if (!patientsByUnit.containsKey(currentRoom.getParent().getObjId())) {
                            patientsByUnit.put(currentRoom.getParent().getObjId(), new TreeSet<DirectoryObject>(DirectoryViewUtil.directoryOjectNameComparator));
                        }
                        patientsByUnit.get(currentRoom.getParent().getObjId()).add(currentPatient);
                    } else {
                        // A room with no parent must itself be fetched first. Once updateRooms
                        // marks it OBJECT_RECEIVED, a later rebuild takes the parent branch.
                        if(!RoomRequestStatus.OBJECT_REQUESTED.equals(roomsToUpdate.get(currentRoom.getObjId()))
                                && !RoomRequestStatus.OBJECT_RECEIVED.equals(roomsToUpdate.get(currentRoom.getObjId()))){
                            roomsToUpdate.put(currentRoom.getObjId(), RoomRequestStatus.OBJECT_REQUEST);
                        }
                    }
                }
            }
        }
        // Sends out the REQUEST states set above. It must come after both passes so that every new
        // request is collected.
        requestPatientRoomsAndUnits();

        if(assignments == null){
            assignments = new LinkedList<>();
        } else {
            assignments.clear();
        }
        if(!roles.isEmpty()){
            AssignmentGroup<DirectoryObject> rolesGroup = new AssignmentGroup<>(AssignmentGroup.TYPE_ROLE, roles);
            assignments.add(rolesGroup);
        }
        // Unit groups are emitted in units order (by parent name). Each unit group is followed by
        // its rooms group and then its patients group, if they exist. The dependent flags mark
        // that another group follows.
        if(!roomsByUnit.isEmpty() || (user.hasPatientViewingPermission() && !patientsByUnit.isEmpty())){
            for (DirectoryObject directoryObject :  units) {
                TreeSet<DirectoryObject> superAssignment = new TreeSet<>(DirectoryViewUtil.directoryOjectNameComparator);
                superAssignment.add(directoryObject);
                AssignmentGroup<DirectoryObject> unitGroup = new AssignmentGroup<>(AssignmentGroup.TYPE_UNIT, superAssignment);
                assignments.add(unitGroup);
                AssignmentGroup<DirectoryObject> roomGroup = null;
                if(!CollectionUtil.isNullOrEmpty(roomsByUnit.get(directoryObject.getObjId()))){
                    unitGroup.setHasDependentGroup(true);
                    roomGroup = new AssignmentGroup<>(AssignmentGroup.TYPE_ROOMS, roomsByUnit.get(directoryObject.getObjId()));
                    assignments.add(roomGroup);
                }
                if(user.hasPatientViewingPermission() && !CollectionUtil.isNullOrEmpty(patientsByUnit.get(directoryObject.getObjId()))) {

                    unitGroup.setHasDependentGroup(true);
                    if(roomGroup != null){
                        roomGroup.setHasDependentGroup(true);
                    }
                    AssignmentGroup<DirectoryObject> patientGroup = new AssignmentGroup<>(AssignmentGroup.TYPE_UNIT_PATIENTS,
                            patientsByUnit.get(directoryObject.getObjId()));
                    assignments.add(patientGroup);
                }
            }
        }
        if(user.hasPatientViewingPermission()){
            TreeSet<DirectoryObject> patients = new TreeSet<>(DirectoryViewUtil.directoryOjectNameComparator);
            // The patients without a room come from the superclass map. The group is added only
            // when it is non-empty.
            patients.addAll(patientsWithoutRoomMap.values());
            if(!patients.isEmpty()){
                AssignmentGroup<DirectoryObject> patientsGroup = new AssignmentGroup<>(AssignmentGroup.TYPE_PATIENTS, patients);
                assignments.add(patientsGroup);
            }
        }
        if(!teams.isEmpty()) {
            AssignmentGroup<DirectoryObject> teamsGroup = new AssignmentGroup<>(AssignmentGroup.TYPE_TEAMS, teams);
            assignments.add(teamsGroup);
        }

    }

    /**
     * On a pre-3.6.0 server, a parentless unit is shown only after its fetch completes. On the
     * first call the unit is marked OBJECT_REQUESTED and fetched with "location" children. While
     * it is still pending, the unit is left out. Targets with a parent, or any target on a newer
     * server, are added as they are.
     */
    private void unitAssignments(TreeSet<DirectoryObject> directoryObjects,
                                 Assignment assignment) {
        if(assignment.getTarget().getParent() == null && shouldRequestUnits){
            if(UnitRequestStatus.OBJECT_RECEIVED.equals(unitsToUpdate.get(assignment.getTarget().getObjId()))){
                directoryObjects.add(dir.getCachedNode(assignment.getTarget()));
            } else if(!unitsToUpdate.containsKey(assignment.getTarget().getObjId())) {
                unitsToUpdate.put(assignment.getTarget().getObjId(), UnitRequestStatus.OBJECT_REQUESTED);
                // Servers older than 3.4.0 are asked through the cached-node overload; newer ones
                // take the object id.
                if(ProtocolUtil.isVersionSmaller(AbstractSytetixApplication.getServerVersion(),"3.4.0")){
                    DirectoryNode node = dir.getSafeCachedNode(assignment.getTarget().getObjId());
                    dir.getUpdatedNode(node, StringUtil.getSetFromStrings("location"),
                            directoryListener, false, true);
                } else {
                    dir.getUpdatedNode(assignment.getTarget().getObjId(), StringUtil.getSetFromStrings("location"),
                            directoryListener);
                }
            }
        } else {
            directoryObjects.add(assignment.getTarget());
        }
    }

    public List<AssignmentGroup> getAssignments() {
        return assignments;
    }

    @Override
    protected void assignmentDataCompleted(){
        // The groups are rebuilt before the superclass completes, so the list is current when that
        // runs.
        computeAssignments();
        super.assignmentDataCompleted();
    }

    @Override
    public boolean updateRooms(DirectoryNode result) {
        // The superclass handles the result first. Its answer is returned unless the result is a
        // room waiting in OBJECT_REQUESTED. That room is then marked received and the groups are
        // rebuilt. The method returns at once, ending the iteration over the map.
        boolean handled = super.updateRooms(result);
        for(DirectoryObjectId id : roomsToUpdate.keySet()){
            if(id.equals(result.getObjId()) && roomsToUpdate.get(id).equals(RoomRequestStatus.OBJECT_REQUESTED)){
                roomsToUpdate.put(id,RoomRequestStatus.OBJECT_RECEIVED);
                computeAssignments();
                return true;
            }
        }
        return handled;
    }

    /**
     * Checks in order. First, if the result is the awaited parent of a room in PARENT_REQUESTED,
     * the room is marked received and the groups are rebuilt. Second, any person child makes it
     * return true without a rebuild. Third, a requested unit that now has a parent is marked
     * received and the groups are rebuilt. Anything else returns false.
     */
    public boolean updateUnits(DirectoryNode result) {
        for(DirectoryObjectId id : roomsToUpdate.keySet()){
            DirectoryNode room = dir.getCachedNode(id);
            // The parent comes from the cached room when it has one, otherwise from roomParents.
            // If neither gives a parent, the room is skipped.
            DirectoryObjectId parentId = (room != null && room.getParent() != null) ? room.getParent().getObjId() : roomParents.get(id);
            if (parentId != null
                    && parentId.equals(result.getObjId())
                    && roomsToUpdate.get(id).equals(RoomRequestStatus.PARENT_REQUESTED)) {
                roomsToUpdate.put(id, RoomRequestStatus.PARENT_RECEIVED);
                computeAssignments();
                return true;
            }
        }
        for(User child : result.getChildren()){
            if(child.isPerson()){
                return true;
            }
        }
        for(DirectoryObjectId id : unitsToUpdate.keySet()){
            if(id.equals(result.getObjId()) && unitsToUpdate.get(id)
                    .equals(UnitRequestStatus.OBJECT_REQUESTED) && result.getParent() != null){
                unitsToUpdate.put(id, UnitRequestStatus.OBJECT_RECEIVED);
                computeAssignments();
                return true;
            }
        }
        return false;
    }

    /**
     * Moves each REQUEST state to REQUESTED and collects the ids to fetch: the room itself, or its
     * parent for parent requests. Using a set means rooms that share a parent cause one fetch. The
     * ids are added to the wait list before each is fetched with "person" children.
     */
    private void requestPatientRoomsAndUnits(){
        Set<DirectoryObjectId> objIds = new HashSet<>();
        for(DirectoryObjectId id : roomsToUpdate.keySet()){
            if(roomsToUpdate.get(id).equals(RoomRequestStatus.OBJECT_REQUEST)){
                roomsToUpdate.put(id, RoomRequestStatus.OBJECT_REQUESTED);
                objIds.add(id);
            } else if(roomsToUpdate.get(id).equals(RoomRequestStatus.PARENT_REQUEST)){
                roomsToUpdate.put(id, RoomRequestStatus.PARENT_REQUESTED);
                DirectoryNode room = dir.getCachedNode(id);
                objIds.add(room != null ? room.getParent().getObjId() : roomParents.get(id));
            }
        }
        if(!CollectionUtil.isNullOrEmpty(objIds)){
            updateNodeWaitList(objIds);
            for(DirectoryObjectId objId : objIds){
                dir.getUpdatedNode(objId, StringUtil.getSetFromStrings("person"), directoryListener);
            }
        }
    }

    /**
     * An empty server status clears the local status, but only if one is set. Otherwise only a
     * custom status that differs from the current one is applied, so a non-custom server status
     * leaves the local status as it is.
     */
    public void updateServerStatus(Context context, String serverStatus) {
        String currentStatus = user.getStatus();
        if(StringUtil.isNullOrEmpty(serverStatus)){
            if(!StringUtil.isNullOrEmpty(currentStatus)){
                setStatus("");
            }
        } else if (UserDisplayUtil.isStatusCustom(serverStatus, context) && !serverStatus.equals(currentStatus)) {
            setStatus(serverStatus);
        }
    }

    /**
     * Returns true if either pair has a type other than NONE. For example, an extension alone is
     * enough.
     */
    public boolean hasNumbers() {
        Pair<String, UserNumberType> extensionOrPhoneNumber = getExtOrMainNumber();
        Pair<String, UserNumberType> didOrIvr = getIvrOrDidNumber();
        return !extensionOrPhoneNumber.second.equals(UserNumberType.NONE) || !didOrIvr.second.equals(UserNumberType.NONE);

    }

    /**
     * Requires both that the callable info allows the preferred number and that the user has a
     * phone number.
     */
    public boolean hasPreferredNumber(){
        return CallInfoUtil.getCallableInfoForUser(user).showPreferredNumber() && !StringUtil.isNullOrEmpty(user.getPhoneNum());
    }

    /**
     * An extension takes precedence. The preferred number is used only when the callable info and
     * the shared preference both allow it. Otherwise the result is ("", NONE).
     */
    public Pair<String, UserNumberType> getExtOrMainNumber() {
        String result = "";
        UserNumberType type = UserNumberType.NONE;
        CallInfoUtil.CallableInfo callableInfoForUser = CallInfoUtil.getCallableInfoForUser(user);
        if(callableInfoForUser.showExtension()) {
            result = StringUtil.getSafeString(callableInfoForUser.getExtension());
            type = UserNumberType.EXT_NUMBER;
        } else if(callableInfoForUser.showPreferredNumber() && AbstractSytetixApplication.getInstance().getSharedPrefs().shouldDisplayPreferredNumber()){
            result = StringUtil.getSafeString(user.getPhoneNum());
            type = UserNumberType.PREFERRED_NUMBER;
        }
        return new Pair<>(result, type);
    }


    /**
     * The IVR number takes precedence over the DID. With neither, the result is ("", NONE).
     */
    public Pair<String, UserNumberType> getIvrOrDidNumber() {
        String result = "";
        UserNumberType type = UserNumberType.NONE;
        CallInfoUtil.CallableInfo callableInfoForUser = CallInfoUtil.getCallableInfoForUser(user);
        if(callableInfoForUser.showIvrNumber()) {
            result = StringUtil.getSafeString(user.getIvrNumber());
            type = UserNumberType.IVR_NUMBER;
        } else if(callableInfoForUser.showDidNumber()) {
            result = StringUtil.getSafeString(callableInfoForUser.getDidNumber());
            type = UserNumberType.DID_NUMBER;
        }
        return new Pair<>(result, type);
    }

    @Override
    public boolean updatePatients(DirectoryNode result) {
        // The groups are rebuilt whatever the superclass returns, and its answer is passed
        // through.
        boolean ret = super.updatePatients(result);
        computeAssignments();
        return ret;
    }

    public enum UserNumberType{
        EXT_NUMBER,
        DID_NUMBER,
        IVR_NUMBER,
        PREFERRED_NUMBER,
        NONE
    }

    /**
     * Updates both the local user and the directory.
     */
    public void setStatus(String status){
        user.setStatus(status);
        dir.setStatus(status);
    }

    /**
     * Only the status is stored on the local user here. The presence manager is given both the
     * presence and the status.
     */
    public void setPresenceAndStatus(String presence, String status){
        user.setStatus(status);
        presenceManager.setPresenceAndStatus(presence, status);
    }

    /**
     * Maps the stored text tone to a string resource. Any value other than "all" or "priority"
     * shows the "none" text.
     */
    public int getMessageSettingText(){
        int settingText;
        String messageCapability = user.getPresence().getText().getTone();

        switch (messageCapability) {
            case "all":
                settingText = R.string.my_profile_message_notif_settings_all;
                break;
            case "priority":
                settingText = R.string.my_profile_message_notif_settings_priority;
                break;
            default:
                settingText = R.string.my_profile_message_notif_settings_none;
        }
        return settingText;
    }

    public String getUserPresenceStyle(){
        return user.getPresence().getPresenceStyle();
    }

    public boolean isUserUnavailable(){
        return presenceManager.isUserUnavailable();
    }

    public boolean getUserCallableSetting(){
        // True only when the user is unavailable but callable and also has a preferred number that
        // can be shown.
        return user.isUnavailableAndCallable() && hasPreferredNumber();
    }

    public boolean getUserAlarmSetting(){
        return user.shouldBeNotifiedOfAlarms();
    }

    private enum UnitRequestStatus{
        OBJECT_REQUESTED,
        OBJECT_RECEIVED
    }

    private enum RoomRequestStatus{
        OBJECT_REQUEST,
        OBJECT_REQUESTED,
        OBJECT_RECEIVED,
        PARENT_REQUEST,
        PARENT_REQUESTED,
        PARENT_RECEIVED
    }

}
