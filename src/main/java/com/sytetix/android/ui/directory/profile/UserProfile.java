/*
 * Tracks a user's assignments: their own rooms, the rooms their patients are in, and patients who
 * have no real room. It keeps asking the directory cache for any of those nodes that are not
 * cached yet. Construction resolves the user, builds the room and patient maps through
 * updateRoomsFromUserAssignments, and requests activation of the user, its rooms and its patients;
 * the requested ids not yet cached form a wait list. As nodes arrive, removeFromWaitingList drains
 * that list, and the shift listener is told the data is complete once it is empty. updatePatients
 * and updateRooms refresh the maps from newer nodes, and getLocationRoomsMap groups the tracked
 * rooms by parent.
 */
package com.sytetix.android.ui.directory.profile;

import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class is a data container for the loggedin, backup and their patients and assignments.
 */
public class UserProfile {
    /**
     * Node whose assignments are tracked; when the cache holds a copy of it, that copy replaces
     * the node given to the constructor.
     */
    protected DirectoryNode user;
    /**
     * Backup user; only the logged-in-user constructor resolves it from the cache, and it may stay
     * null.
     */
    protected DirectoryNode backup;
    /**
     * Rooms holding the user's patients that are not also the user's own rooms, keyed by room id,
     * holding cached location nodes where available.
     */
    protected Map<DirectoryObjectId, DirectoryObject> patientRoomsMap;
    /**
     * Patients in a virtual room or with no location, keyed by patient id.
     */
    protected Map<DirectoryObjectId, DirectoryObject> patientsWithoutRoomMap;
    protected DirectoryCacheMessageHandler dir;
    protected DirectoryListener directoryListener;
    protected ShiftDataListener shiftDataListener;
    /**
     * The user's own rooms, keyed by id, holding the cached location node when one exists and the
     * bare room object otherwise.
     */
    private Map<DirectoryObjectId, DirectoryObject> usersRoomsMap;
    /**
     * Ids requested from the directory but not yet cached; null until the first activation, and
     * null or empty means nothing is outstanding.
     */
    private Set<DirectoryObjectId> nodesWaitList;

    public UserProfile(DirectoryCacheMessageHandler dir, DirectoryListener directoryListener,
                       ShiftDataListener shiftDataListener) {

        // Because this delegates first, this.user may already be the cached copy, so the backup id
        // is read from that copy.
        this(dir, dir.getLoggedInUser(), directoryListener, shiftDataListener);
        if (this.user.getBackup() != null) {
            this.backup = this.dir.getCachedNode(this.user.getBackup());
        }
    }

    public UserProfile(DirectoryCacheMessageHandler dir, DirectoryNode user,
                       DirectoryListener directoryListener, ShiftDataListener shiftDataListener) {
        this.user = user;
        this.dir = dir;
        this.directoryListener = directoryListener;
        this.shiftDataListener = shiftDataListener;

        // The maps must exist before updateRoomsFromUserAssignments runs, because it clears and
        // fills them and computeNodesToActivate reads usersRoomsMap.
        usersRoomsMap = new HashMap<>();
        patientRoomsMap = new HashMap<>();
        patientsWithoutRoomMap = new HashMap<>();

        // With no user id nothing is looked up or activated, so the maps stay empty, the wait list
        // stays null, and areAllAssignmentsLoaded reports true.
        if (user.getUserId() != null) {
            DirectoryNode nUser = this.dir.getCachedUser(user.getUserId());

            if (nUser != null) {
                // setUser moves the tag of the node passed in onto the cached node.
                setUser(nUser);
            }
            updateRoomsFromUserAssignments();
        }

    }

    /**
     * Requests activation of the given nodes plus the user's own ones, with their location and
     * person children. Before the request it records which of these nodes are still uncached.
     */
    protected void activateProfileNodes(List<DirectoryObjectId> profileNodes) {
        List<DirectoryObjectId> nodesToActivate;

        if (user.getUserId() != null) {
            nodesToActivate = computeNodesToActivate(profileNodes);

            if (!CollectionUtil.isNullOrEmpty(nodesToActivate)) {

                // The wait list is built before the request so that later removeFromWaitingList
                // calls have entries to match. It replaces any earlier list, and if every id is
                // already cached, completion is signalled at once.
                createNodeWaitList(CollectionUtil.safeSet(nodesToActivate));
                dir.setActiveNodesById(nodesToActivate,
                                       StringUtil.getSetFromStrings("location", "person"),
                                       directoryListener);
            }
        }
    }

    protected List<DirectoryObjectId> computeNodesToActivate(List<DirectoryObjectId> profileNodes) {

        // Copies the caller's list so the argument is left unchanged, then appends the user, every
        // user room and, with patient-viewing permission, every patient; duplicates are not
        // removed here.
        List<DirectoryObjectId> nodesToActivate = new ArrayList<>(profileNodes);
        nodesToActivate.add(user.getObjId());
        nodesToActivate.addAll(usersRoomsMap.keySet());

        if (dir.getLoggedInUser().hasPatientViewingPermission()) {

            for (DirectoryObject dirObject : user.getUserPatients()) {
                nodesToActivate.add(dirObject.getObjId());
            }
        }

        return nodesToActivate;
    }

    /**
     * Creates the list and signals incomplete data only when nothing was outstanding, so each
     * period of waiting produces a single incomplete signal.
     */
    protected void updateNodeWaitList(Set<DirectoryObjectId> nodes) {

        if (CollectionUtil.isNullOrEmpty(nodesWaitList)) {
            nodesWaitList = new HashSet<>();
            shiftDataListener.assignmentDataIncomplete();
        }

        nodesWaitList.addAll(nodes);
    }

    private void createNodeWaitList(Set<DirectoryObjectId> nodes) {

        Iterator<DirectoryObjectId> iterator = nodes.iterator();

        // Removing through the iterator lets cached ids be dropped during the loop without a
        // ConcurrentModificationException; this edits the set passed in.
        while (iterator.hasNext()) {
            DirectoryObjectId item = iterator.next();

            if (dir.isNodeCached(item)) {
                iterator.remove();
            }
        }

        if (nodes.isEmpty()) {
            assignmentDataCompleted();
        } else {

            nodesWaitList = new HashSet<>(nodes);
            shiftDataListener.assignmentDataIncomplete();
        }
    }

    /**
     * Called as nodes arrive. Ids that are not on the list are ignored, and completion fires only
     * on the call that empties the list, since later calls find it empty and do nothing.
     */
    public void removeFromWaitingList(DirectoryObjectId objId) {

        if (!CollectionUtil.isNullOrEmpty(nodesWaitList)) {

            //Not necessarily all our nodes. Is it in our wait list?
            nodesWaitList.remove(objId);

            if (CollectionUtil.isNullOrEmpty(nodesWaitList)) {
                assignmentDataCompleted();
            }
        }
    }

    /**
     * Protected hook, so subclasses can act once every awaited node is cached.
     */
    protected void assignmentDataCompleted() {
        shiftDataListener.assignmentDataComplete();
    }

    /**
     * Indicates if there are any outstanding assignments which could include most common ones -
     * users/location/patients
     *
     * @return true if all assignments are loaded
     */
    public boolean areAllAssignmentsLoaded() {
        // Also true before any activation, while the list is still null.
        return CollectionUtil.isNullOrEmpty(nodesWaitList);
    }


    /**
     * Rebuilds the user-room map and, with patient-viewing permission, the two patient maps, then
     * activates the patient rooms found. Without that permission the patient maps keep their
     * previous contents.
     */
    protected void updateRoomsFromUserAssignments() {
        Set<DirectoryObject> userRooms = user.getUserRooms();
        DirectoryNode location;
        usersRoomsMap.clear();

        for (DirectoryObject room : userRooms) {

            // Keyed by the cached location's id when that location is found, otherwise by the
            // room's own id.
            location = dir.getCachedLocation(room.getObjId().getId());

            if (location == null) {
                usersRoomsMap.put(room.getObjId(), room);
            } else {
                usersRoomsMap.put(location.getObjId(), location);
            }
        }

        List<DirectoryObjectId> nodesToActivate = new ArrayList<>();

        if (dir.getLoggedInUser().hasPatientViewingPermission()) {

            Set<DirectoryObject> patients = user.getUserPatients();
            patientRoomsMap.clear();
            patientsWithoutRoomMap.clear();

            for (DirectoryObject patient : patients) {

                List<DirectoryObjectId> patientsLocations = new ArrayList<>();
                // A cached patient node is preferred; otherwise the assignment object itself is
                // read as a Person.
                DirectoryNode cachedNode = dir.getCachedNode(patient.getObjId());

                if (cachedNode != null) {

                    if (!cachedNode.isInVirtualRoom()) {
                        patientsLocations = cachedNode.getChildrenIds();
                    } else {
                        patientsWithoutRoomMap.put(patient.getObjId(), cachedNode);
                    }
                } else {
                    Person p = (Person) patient;

                    if (!p.isInVirtualRoom()) {
                        patientsLocations = p.getChildrenIds();
                    } else {
                        patientsWithoutRoomMap.put(patient.getObjId(), patient);
                    }
                }

                // Only the first child id is taken as the patient's room.
                if (!CollectionUtil.isNullOrEmpty(patientsLocations)) {

                    // Example: with user rooms {R1}, a patient whose first child is R2 puts R2 on
                    // the activation list, and also in patientRoomsMap if R2 is cached. A patient
                    // in R1 adds nothing, because the user's own room already covers it.
                    if (!usersRoomsMap.containsKey(patientsLocations.get(0))) {

                        location = dir.getCachedLocation(patientsLocations.get(0).getId());

                        if (location != null) {
                            patientRoomsMap.put(location.getObjId(), location);
                        }

                        nodesToActivate.add(patientsLocations.get(0));
                    }
                }
            }
        }

        // Called even with an empty list, so the user, the user rooms and the patients are still
        // requested.
        activateProfileNodes(nodesToActivate);
    }

    /**
     * Applies a newer node for one patient. It returns true only when the patient is one of the
     * user's patients; otherwise nothing changes.
     */
    public boolean updatePatients(DirectoryNode patient) {

        List<DirectoryObjectId> nodesToActivate = new ArrayList<>();
        boolean changeMade = this.user.getUserPatients().contains(patient);

        if (changeMade) {

            // A patient with location children is placed in those rooms; a patient with none is
            // treated as having left its room.
            if (!CollectionUtil.isNullOrEmpty(patient.getChildrenOfType("location"))) {

                for (User loc : patient.getChildrenOfType("location")) {

                    if (loc.isRoom() && !usersRoomsMap.containsKey(loc.getObjId())) {

                        //If not already tracked, add it to our nodesList for activation
                        if (!patientRoomsMap.containsKey(loc.getObjId())) {
                            // Rooms already in patientRoomsMap are refreshed in place but not
                            // requested again.
                            nodesToActivate.add(loc.getObjId());
                        }

                        DirectoryNode node = dir.getCachedLocation(loc.getObjId().getId());

                        if (node == null) {
                            patientRoomsMap.put(loc.getObjId(), loc);
                        } else {
                            patientRoomsMap.put(node.getObjId(), node);
                        }
                    }
                }

                //Need to clear node if it exists
                patientsWithoutRoomMap.remove(patient.getObjId());
            } else {
                List<User> children;

                // Removes each patient room whose first person child is this patient, using the
                // iterator so removal during the loop is allowed.
                for (Iterator<DirectoryObject> rooms = patientRoomsMap.values().iterator(); rooms.hasNext(); ) {
                    DirectoryObject room = rooms.next();
                    children = room.getChildrenOfType("person");

                    if (!CollectionUtil.isNullOrEmpty(children)) {

                        if (children.get(0).getObjId().equals(patient.getObjId())) {
                            rooms.remove();
                        }
                    }
                }

                patientsWithoutRoomMap.put(patient.getObjId(), patient);
            }
        }

        // activateProfileNodes also re-adds the user's own nodes and rebuilds the wait list from
        // all of them that are uncached.
        if (!CollectionUtil.isNullOrEmpty(nodesToActivate)) {
            activateProfileNodes(nodesToActivate);
        }

        return changeMade;
    }

    /**
     * Replaces a tracked room with a newer node, checking user rooms before patient rooms.
     * Untracked rooms are not added, and the method returns false for them.
     */
    public boolean updateRooms(DirectoryNode room) {
        boolean changeMade = true;

        if (usersRoomsMap.containsKey(room.getObjId())) {
            usersRoomsMap.put(room.getObjId(), room);
        } else if (patientRoomsMap.containsKey(room.getObjId())) {
            patientRoomsMap.put(room.getObjId(), room);
        } else {
            changeMade = false;
        }

        return changeMade;
    }

    public Map<DirectoryObjectId, DirectoryObject> getPatientsWithoutRoomMap() {
        // Returns the map itself, so changes made by the caller alter this profile's state.
        return patientsWithoutRoomMap;
    }

    public DirectoryNode getUser() {
        return user;
    }

    public DirectoryNode getBackup() {
        return backup;
    }

    public void refreshLoggedInUser() {
        // Unlike setUser, this carries no tag over and does not rebuild the room or patient maps.
        user = dir.getLoggedInUser();
    }

    /**
     * Carries the previous user's tag onto the new node. If there was no previous user or its tag
     * was null, the new node's tag is left as it is.
     */
    public void setUser(DirectoryNode user) {
        String tag = null;

        if (this.user != null) {
            tag = this.user.getTag();
        }

        this.user = user;

        if (tag != null) {
            this.user.setTagInfo(tag);
        }
    }

    public void setBackup(DirectoryNode backup) {
        this.backup = backup;
    }

    /**
     * Groups tracked rooms by their parent. Patient rooms are included only with patient-viewing
     * permission, user rooms always, and rooms with no parent are left out. Example: R1 and R2
     * under unit U give {U: [R1, R2]}, with list order following map iteration.
     */
    public Map<DirectoryObject, List<DirectoryObject>> getLocationRoomsMap() {
        Map<DirectoryObject, List<DirectoryObject>> returnMap = new HashMap<>();
        List<DirectoryObject> tempList;

        if (dir.getLoggedInUser().hasPatientViewingPermission()) {

            for (DirectoryObject room : patientRoomsMap.values()) {

                //This may not be necessary
                if (room.getParent() != null) {

                    //This room (and it patients) have been selected
                    if (returnMap.containsKey(room.getParent())) {
                        returnMap.get(room.getParent()).add(room);
                    } else {
                        tempList = new ArrayList<>();
                        tempList.add(room);
                        returnMap.put(room.getParent(), tempList);
                    }
                }
            }
        }

        for (DirectoryObject room : usersRoomsMap.values()) {

            //This may not be necessary(null)
            if (room.getParent() != null) {

                //This room (and it patients) have been selected
                if (returnMap.containsKey(room.getParent())) {
                    returnMap.get(room.getParent()).add(room);
                } else {
                    tempList = new ArrayList<>();
                    tempList.add(room);
                    returnMap.put(room.getParent(), tempList);
                }
            }
        }

        return returnMap;
    }

    /**
     * Drops the listener references; the maps and the directory handler are kept.
     */
    public void destroy() {
        directoryListener = null;
        shiftDataListener = null;
    }
}
