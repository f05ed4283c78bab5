package com.sytetix.android.ui.util;

import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.Pair;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class DirectoryViewUtil {

    private static Logger log = Logger.getLogger(DirectoryViewUtil.class.getName());

    private DirectoryObjectId loggedInUserId;
    private HashMap<String, DirectoryNode> userList; //todo: maybe move this to the directory cache, 'known users' list?
    private HashMap<String, DirectoryNode> roomList;
    private HashMap<String, DirectoryNode> personList;
    private HashMap<String, DirectoryNode> roomPatientMap;
    private DirectoryObjectId currentParentId;
    private DirectoryCacheMessageHandler dir = DirectoryCache.getDirectory();

    /**
     * Only userList is built here. roomList, personList and roomPatientMap stay null and there is
     * no parent, so room, person and removal methods need the other constructor. A later node with
     * the same user id replaces an earlier one.
     */
    public DirectoryViewUtil(DirectoryObjectId loggedInUserId, List<DirectoryNode> allUsersInPhNumberMap) {
        this.loggedInUserId = loggedInUserId;
        this.userList = new HashMap<>();
        for(DirectoryNode directoryNode : allUsersInPhNumberMap){
            userList.put(directoryNode.getUserId(), directoryNode);
        }
    }

    public DirectoryViewUtil(DirectoryObjectId currentParentId, DirectoryObjectId loggedInUserId, boolean getCachedChildren) {
        this.loggedInUserId = loggedInUserId;
        setParent(currentParentId, getCachedChildren);
    }

    /** Changes the parent object id. If the specified value is the same as the existing value and getCachedChildren
     * is true, this has no effect. Otherwise the node maps are reset and, for a new parent, the cached children are
     * loaded if getCachedChildren is true. */
    public void setParent(DirectoryObjectId parentId, boolean getCachedChildren) {
        // parentId must be non-null. On the first call currentParentId is null, so equals is false
        // and the maps are created.
        if(parentId.equals(currentParentId) && getCachedChildren)
            return;
        this.userList = new HashMap<>();
        this.roomList = new HashMap<>();
        this.personList = new HashMap<>();
        this.roomPatientMap = new HashMap<>();
        // Same parent with getCachedChildren false: the maps have just been emptied and
        // currentParentId is kept, so this call only clears the view.
        if (parentId.equals(currentParentId) && !getCachedChildren)
            return;
        this.currentParentId = parentId;
        if (getCachedChildren) {
            List<DirectoryNode> targetChildren = CollectionUtil.safeList(dir.getCachedChildren(parentId, parentId.getChildNodeTypes()));
            log.fine("Retrieved " + targetChildren.size() + " cached children for parent "+parentId);
            processTargetChildren(targetChildren);
        }
    }

    /** Activates the parent node in the directory cache with the specified listener and, if getChildren is true,
     * processes its cached children nodes. */
    public void activateParentNodeAndGetChildren(DirectoryObjectId parentId, DirectoryListener adminDestinationDirListener,
                                                 boolean getChildren) {
        dir.setActiveParentNode(parentId, adminDestinationDirListener);
        List<DirectoryNode> targetChildren = dir.getCachedChildren(parentId, parentId.getChildNodeTypes());
        if (getChildren){
            // Unlike setParent, the maps are not reset first, so these children are merged into
            // what is already held.
            processTargetChildren(targetChildren);
            }

    }

    /** Adds the specified users, rooms and persons to the maps. Nodes with the same user id (key)
     * as nodes already in the maps overwrite the older versions in the map. */
    public void processTargetChildren(List<DirectoryNode> targetChildren) {
        // Order matters: a person whose room is not in roomList yet is not attached to it, and a
        // room added later only gets a patient already recorded in roomPatientMap. So rooms must
        // come before persons in the list for patients to end up in their rooms.
        for (DirectoryNode targetNode : targetChildren) {
            nodeAdded(targetNode);
        }
    }

    public DirectoryObjectId getParent() { return currentParentId; }

    /**
     * The list holds the same node objects as roomList, so counts set here are stored on the
     * rooms. With countsCalculated false each room costs two passes over userList.
     */
    public List<DirectoryNode> getRooms(boolean countsCalculated) {
        List<DirectoryNode> rooms = new ArrayList<>();
        if (roomList.size() == 0) return rooms;
        rooms.addAll(roomList.values());
        if (!countsCalculated) {
            // go find the info for each room found and set the user counts
            for (DirectoryNode room : rooms) {
                room.setAvailableCount(getAvailableRoomUsersCount(room.getUserId()));
                room.setBusyCount(getBusyRoomUsersCount(room.getUserId()));
            }
        }
        return rooms;
    }

    public int getRoomsCount() {
        return roomList.values().size();
    }

    public List<DirectoryNode> getUsers() {
        List<DirectoryNode> users = new ArrayList<>();
        if (userList.size() == 0) return users;
        users.addAll(userList.values());
        return users;
    }

    public List<DirectoryNode> getOfflineUsers() {
        return getUsersByPresence().second();
    }

    public List<DirectoryNode> getOnlineUsers() {
        return getUsersByPresence().first();
    }

    /** Returns true if there are any available or busy users in any room, or, when checkChildrenOnline is true, a
     * patient in a room with available or busy counts. If checkChildrenOnline is false, the room counts are
     * calculated first. */
    private boolean areThereUsersInRooms(boolean checkChildrenOnline) {
        for(DirectoryNode room : getRooms(checkChildrenOnline)){
            if ((room.getAvailableCount() != null && room.getAvailableCount() > 0) ||
                (room.getBusyCount() != null && room.getBusyCount() > 0))
                return true;
            if(checkChildrenOnline && !CollectionUtil.isNullOrEmpty(room.getChildrenOfType("person"))) {
                List<User> rPatient = room.getChildrenOfType("person");
                // Only the first person child of a room is checked, matching the one patient per
                // room kept in nodeAdded.
                Person patient =(Person) rPatient.get(0);
                if ((patient.getAvailableCount() != null && patient.getAvailableCount() > 0 ||
                        (patient.getBusyCount() != null && patient.getBusyCount() > 0)))
                        return true;
            }
        }
        return false;
    }

    /** Returns true if there are any users to display in the specified view and its corresponding nested level. */
    public boolean areThereUsersInUnitView(UsersListAdapter.ViewType containingView, boolean checkChildrenOnline) {
        // NAME counts every user and ROLE only online users. ROOM needs a room with users; any
        // other view type gives false.
        switch (containingView) {
            case NAME: return (userList.values().size() == 0) ? false : true;
            case ROLE: return (getOnlineUsers().size() == 0)  ? false : true;
            case ROOM: return (roomList.values().size() == 0 || !areThereUsersInRooms(checkChildrenOnline)) ? false : true;
        }
        return false;
    }

    /** Returns a pair containing first the list of online uses, and second the list of offline users. */
    public Pair<List<DirectoryNode>, List<DirectoryNode>> getUsersByPresence() {
        List<DirectoryNode> onlineUsers = new ArrayList<>();
        List<DirectoryNode> offlineUsers = new ArrayList<>();
        for (Map.Entry<String, DirectoryNode> userMapEntry : userList.entrySet()) {
            DirectoryNode user = userMapEntry.getValue();
            // Users with null presence land in neither list, so online plus offline can be fewer
            // than userList holds.
            if (user == null || user.getPresence() == null) continue;   // shouldn't happen
            if(user.isPresenceStyleOffline()) {
                offlineUsers.add(user);
            } else if (!user.isPresenceStyleOffline()) {   // any other presence status to show up online
                onlineUsers.add(user);
            }
        }
        return new Pair<>(onlineUsers, offlineUsers);
    }

    public void nodeAdded(DirectoryNode targetNode) {
        if (targetNode.isUser()) {
            userList.put(targetNode.getUserId(), targetNode);
        } else if (targetNode.isRoom()) {
            // roomPatientMap keeps each room's patient across room node replacements. When a newer
            // node for the same room arrives, the recorded patient is attached to it before it
            // replaces the old one.
            if(roomPatientMap.containsKey(targetNode.getUserId())){
                DirectoryNode patientDirNode = roomPatientMap.get(targetNode.getUserId());
                targetNode.addChild(patientDirNode);
            }
            roomList.put(targetNode.getUserId(), targetNode);
        } else if (targetNode.isPerson()) {
            boolean addPatientToRoom = true;
            String targetNodeRoomId = null;
            // Only the first child id is taken as the person's room id. With no child ids the
            // person joins no room.
            if(!CollectionUtil.isNullOrEmpty(targetNode.getChildrenIds())){
                targetNodeRoomId = targetNode.getChildrenIds().get(0).getId();
            }

            // Check that the person is not already in the room
            for (DirectoryNode room : roomList.values()) {
                if (hasPerson(room, targetNode)) {
                    if (room.getUserId().equals(targetNodeRoomId)) {
                        addPatientToRoom = false;
                    } else {
                        room.removeChild(targetNode);
                        roomPatientMap.remove(room.getUserId());
                    }
                    break;
                }
            }

            // According to the id value in targetNode, find the room to be added.
            if (addPatientToRoom && targetNodeRoomId != null && roomList.containsKey(targetNodeRoomId)) {
                DirectoryNode roomNode = roomList.get(targetNodeRoomId);
                roomNode.addChild(targetNode);
                roomPatientMap.put(targetNodeRoomId, targetNode);
            }
            personList.put(targetNode.getUserId(), targetNode);
        }
    }

    public void nodeUpdated(DirectoryNode updatedNode) {
        // Same handling as for an added node.
        nodeAdded(updatedNode);
    }

    /** Removes the specified node, which no longer exists on the server, from the view's lists. */
    public void nodeRemoved(DirectoryNode nodeRemovedFromServer) {
        if (nodeRemovedFromServer.isUser()) {
            // A removed user stays in userList while isInLocationOrTeam(currentParentId) is true
            // for it.
            if (!nodeRemovedFromServer.isInLocationOrTeam(currentParentId))
                userList.remove(nodeRemovedFromServer.getUserId());
        } else if (nodeRemovedFromServer.isRoom()) {
            // The room's roomPatientMap entry stays, so if the room is added again nodeAdded
            // reattaches its patient.
            roomList.remove(nodeRemovedFromServer.getUserId());
        } else if(nodeRemovedFromServer.isPerson()) {
            // With a known removed-from room, only that room is cleared. The person stays in
            // personList if roomPatientMap still holds it, matched by object id, as another room's
            // patient.
            DirectoryNode roomFromBeingRemoved = getRoomRemovedFromNode(nodeRemovedFromServer);

            if(roomFromBeingRemoved != null){
                //check to make sure person exists inside room, if so remove it. It should, but just in case.
                removePatientFromRoom(roomFromBeingRemoved,nodeRemovedFromServer);

                // check to see if the person is in the patientMap but in another room
                boolean patientInMap = false;
                for (DirectoryNode directoryNode: roomPatientMap.values()){
                    if(directoryNode.getObjId().equals(nodeRemovedFromServer.getObjId())) {
                        patientInMap = true;
                        break;
                    }
                }
                if(!patientInMap) {
                    personList.remove(nodeRemovedFromServer.getUserId());
                }

            }
            else {
                // With no known room, the person is dropped from personList and detached from the
                // first room holding it.
                personList.remove(nodeRemovedFromServer.getUserId());
                for (DirectoryNode room : roomList.values()) {
                    if(removePatientFromRoom(room,nodeRemovedFromServer)){
                        break;
                    }
                }
            }
        }
    }

    private boolean removePatientFromRoom(DirectoryNode room, DirectoryNode nodeRemovedFromServer){
    //helper method that checks to make sure a room contains the person before it is removed
        if(hasPerson(room, nodeRemovedFromServer)){
            roomPatientMap.remove(room.getUserId());
            room.removeChild(nodeRemovedFromServer);
            return true;
        }
        return false;
    }

    private boolean hasPerson(DirectoryNode roomNode, DirectoryNode personNode) {
        return (!CollectionUtil.isNullOrEmpty(roomNode.getChildrenOfType("person"))) &&
                (roomNode.getChildrenOfType("person").contains(personNode));
    }

    private DirectoryNode getRoomRemovedFromNode(DirectoryNode nodeRemovedFromServer){
        DirectoryObject roomFromBeingRemoved = nodeRemovedFromServer.getRemovedFrom();
        if(roomFromBeingRemoved == null)
            return null;
        for (DirectoryNode room : roomList.values()) {
            // Rooms with a null object id never match.
            if((room.getObjId() != null)&&(room.getObjId().equals(roomFromBeingRemoved.getObjId()))){
                return room;
            }
        }
        return null;
    }

    public void nodesUpdated(List<DirectoryNode> changedNodes) {
        for (DirectoryNode changedNode : changedNodes) nodeUpdated(changedNode);
    }

    /** Returns the list of users assigned to the room with the given user id. */
    public ArrayList<DirectoryNode> getRoomAssignedUsers(String roomId) {
        ArrayList<DirectoryNode> roomAssignedUsers = new ArrayList<>();
        for (Map.Entry<String, DirectoryNode> userMapEntry : userList.entrySet()) {
            DirectoryNode user = userMapEntry.getValue();
            if (user == null) continue;
            if (DirectoryNodeUtil.isAssignedToRoom(user, roomId)) {
                roomAssignedUsers.add(user);
            }
        }
        return roomAssignedUsers;
    }

    /** Returns a patient assigned to the room, if found, null otherwise.*/
    public Person getRoomPatient(String roomId) {
        // roomId must be a key of roomList, since the room is dereferenced without a check.
        DirectoryNode room = roomList.get(roomId);
        List<User> children = room.getChildrenOfType("person");
        if (!CollectionUtil.isNullOrEmpty(children)) {
            return (Person)children.get(0);
        }
        return null;
    }

    /* Gets available user count for users assigned to given room */
    public int getAvailableRoomUsersCount(String roomId) {
        int count = 0;
        for (Map.Entry<String, DirectoryNode> userMapEntry : userList.entrySet()) {
            DirectoryNode user = userMapEntry.getValue();
            if (user == null) continue;
            if (DirectoryNodeUtil.isAssignedToRoom(user,roomId) && user.isPresenceStyleAvailable()) count++;
        }
        return count;
    }

    /* Gets busy user count for users assigned to given room */
    public int getBusyRoomUsersCount(String roomId) {
        int count = 0;
        for (Map.Entry<String, DirectoryNode> userMapEntry : userList.entrySet()) {
            DirectoryNode user = userMapEntry.getValue();
            if (user == null) continue;
            if (DirectoryNodeUtil.isAssignedToRoom(user,roomId) && user.isPresenceStyleBusy()) count++;
        }
        return count;
    }

    /** Returns the list of online users who have the specified role name. */
    public List<DirectoryNode> getUsersForRole(String roleName) {
        List<DirectoryNode> usersInRole = new ArrayList<>();
        for (DirectoryNode onlineUser : getOnlineUsers()) {
            Assignment roleAssignment = onlineUser.getAssignmentByRoleName(roleName);
            if (roleAssignment != null)
                usersInRole.add(onlineUser);
        }
        return usersInRole;
    }

    /** Selects users from the overall list that match the given room id. If the room id is null, returns the
     * original list. If the room id is non-null, selects only those users assigned to the specified room id.
     */
    public List<DirectoryNode> selectAssignedToRoom(List<DirectoryNode> nodes, String roomId) {
        // With a null roomId the input list itself is returned. With a null list a new empty list
        // is returned.
        List<DirectoryNode> selected = new ArrayList<>();
        if(nodes != null){
            if(roomId == null)
                return nodes;
            else{
                for (DirectoryNode node : nodes) {
                    if (DirectoryNodeUtil.isAssignedToRoom(node, roomId))
                        selected.add(node);
                }
            }
        }
        return selected;
    }

    /** For the specified list of nodes, leaves role in tag string, and filters assignments by role and location.
     * The returned version of the nodes will have single assignments with the role and location name specified. */
    public static List<DirectoryNode> selectRoleNodesToDisplayInUnit(String roleName, String locationName, List<DirectoryNode> nodes) {
        List<DirectoryNode> result = new ArrayList<>();
        for (DirectoryNode node : nodes) {
            // Nodes lacking an assignment for both the role and the location are left out. Each
            // kept node has roleName as tag and exactly the matched assignment.
            Assignment roleAssignment = node.getAssignmentByRoleAndLocationNames(roleName, locationName);
            if (roleAssignment == null) continue;
            DirectoryNode nodeCopyWithAssignment = new DirectoryNode(node);
            nodeCopyWithAssignment.setTagInfo(roleName);
            nodeCopyWithAssignment.setAssignments(Arrays.asList(roleAssignment));
            result.add(nodeCopyWithAssignment);
        }
        Collections.sort(result, new UserDisplayUtil.SortNodesByRoleByLocationByUser());
        return result;
    }

    /** Map of location name to users for the specified role. Locations have single assignments in node assignments. */
    public static Map<String, List<DirectoryNode>> selectRoleLocationNodesToDisplay(String roleName, List<DirectoryNode> nodes) {
        // Use TreeMap so that the location names will be ordered (keyset ordered)
        Map<String, List<DirectoryNode>> result = new TreeMap<>();
        for (DirectoryNode node : nodes) {
            // There could be more than one location assignment per role: may not have a role directly at location.
            for (Assignment locationAssignment : node.getLocationAssignmentsByRoleName(roleName)) {
                DirectoryNode nodeCopyWithAssignment = new DirectoryNode(node);
                nodeCopyWithAssignment.setTagInfo(roleName);
                nodeCopyWithAssignment.setAssignments(Arrays.asList(locationAssignment));
                // A user with several location assignments for the role appears once under each
                // location's display name. Keys use String natural order, so "Zeta" sorts before
                // "alpha".
                if (result.containsKey(locationAssignment.getTarget().getDisplayName()))
                    result.get(locationAssignment.getTarget().getDisplayName()).add(nodeCopyWithAssignment);
                else {
                    List<DirectoryNode> newList = new ArrayList<>();
                    newList.add(nodeCopyWithAssignment);
                    result.put(locationAssignment.getTarget().getDisplayName(), newList);
                }
            }
        }
        // Within each location, users are ordered by lowercase name with null names last.
        for (String locationName : result.keySet()) Collections.sort(result.get(locationName), userNameComparator);
        return result;
    }

    /**
     * Same per-assignment entries as selectRoleLocationNodesToDisplay, but as one flat list in
     * input order, unsorted.
     */
    public static List<DirectoryNode> selectRoleLocationNodesList(String roleName, List<DirectoryNode> nodes) {
        List<DirectoryNode> result = new ArrayList<>();
        for (DirectoryNode node : nodes) {
            // There could be more than one location assignment per role: may not have a role directly at location.
            for (Assignment locationAssignment : node.getLocationAssignmentsByRoleName(roleName)) {
                DirectoryNode nodeCopyWithAssignment = new DirectoryNode(node);
                nodeCopyWithAssignment.setTagInfo(roleName);
                nodeCopyWithAssignment.setAssignments(Arrays.asList(locationAssignment));
                result.add(nodeCopyWithAssignment);
            }
        }
        return result;
    }

    //for sorting
    public static Comparator<DirectoryNode> userRoleComparator = new Comparator<DirectoryNode>() {
        @Override
        public int compare(DirectoryNode node1, DirectoryNode node2) {
            // A node with online count exactly 1 uses its tag. Otherwise the tag is used if
            // non-empty, else the display name. Lowercasing with Locale.US keeps the order the
            // same whatever the device locale.
            String user1RoleOrTeam = (node1.getOnlineCount() == 1) ? node1.getTag() :
                    !StringUtil.isNullOrEmpty(node1.getTag()) ? node1.getTag() :
                    node1.getDisplayName();
            String user2RoleOrTeam = (node2.getOnlineCount() == 1) ? node2.getTag() :
                    !StringUtil.isNullOrEmpty(node2.getTag()) ? node2.getTag() :
                    node2.getDisplayName();
            return user1RoleOrTeam.toLowerCase(Locale.US).compareTo(user2RoleOrTeam.toLowerCase(Locale.US));
        }
    };

    //for sorting
    public static Comparator<DirectoryNode> userNameComparator = new Comparator<DirectoryNode>() {
        @Override
        public int compare(DirectoryNode node1, DirectoryNode node2) {
            //both names were null, keep as is
            if(node1.getLowerCaseUsDisplayName() == null &&
                    node2.getLowerCaseUsDisplayName() == null){
                return 0;
            }
            //node1's name is null, set to below node2
            else if(node1.getLowerCaseUsDisplayName() == null){
                return 1;
            }
            //node2's name is null, set to below node1
            else if(node2.getLowerCaseUsDisplayName() == null){
                return -1;
            }
            //use usDisplayName to sort
            else{
                return node1.getLowerCaseUsDisplayName().compareTo(node2.getLowerCaseUsDisplayName());
            }
        }
    };

    //for sorting
    public static Comparator<DirectoryNode> locationNameComparator = new Comparator<DirectoryNode>() {
        @Override
        public int compare(DirectoryNode node1, DirectoryNode node2) {
            return node1.getLowerCaseUsDisplayName().compareTo(node2.getLowerCaseUsDisplayName());
        }
    };

    //for sorting
    public static Comparator<DirectoryNode> locationAndDisplayNameComparator = new Comparator<DirectoryNode>() {
        public int compare(DirectoryNode node1, DirectoryNode node2) {
            // Both nodes need at least one assignment with a role. Ordering is by its target name,
            // then the node's own name, e.g. "icu - alice" < "icu - bob" < "ward - al".
            String aLocationAndTag = node1.getAssignmentsWithRole().get(0).getTarget().getLowerCaseUsDisplayName() + " - " +
                    node1.getLowerCaseUsDisplayName();
            String bLocationAndTag = node2.getAssignmentsWithRole().get(0).getTarget().getLowerCaseUsDisplayName() + " - " +
                    node2.getLowerCaseUsDisplayName();
            return aLocationAndTag.compareTo(bLocationAndTag);
        }
    };

    //for sorting
    public static Comparator<DirectoryObject> directoryOjectNameComparator = new Comparator<DirectoryObject>() {
        @Override
        public int compare(DirectoryObject node1, DirectoryObject node2) {
            //null check for DisplayName
            if(node1.getDisplayName() == null && node2.getDisplayName() == null){
                return 0;
            }
            else if(node1.getDisplayName() == null){
                return 1;
            }
            else if(node2.getDisplayName() == null){
                return -1;
            }
            else {
                return node1.getDisplayName().toLowerCase().compareTo(node2.getDisplayName().toLowerCase());
            }

        }
    };

    /**
     * Parent names are compared case-insensitively, and equal parent names fall back to the
     * objects' own display names. Objects without a parent or parent name go last.
     */
    public static Comparator<DirectoryObject> directoryObjectParentNameComparator = new Comparator<DirectoryObject>() {
        @Override
        public int compare(DirectoryObject node1, DirectoryObject node2) {
            //null check for DisplayName and Parent
            if(((node1.getParent() == null ) ||(node1.getParent().getDisplayName() == null)) &&
                    ((node2.getParent() == null ) ||(node2.getParent().getDisplayName() == null))){
                return 0;
            }
            else if((node1.getParent() == null ) ||(node1.getParent().getDisplayName() == null)){
                return 1;
            }
            else if((node2.getParent() == null ) ||(node2.getParent().getDisplayName() == null)){
                return -1;
            }
            //if both parents are the same sort by child DisplayName
            else if(node1.getParent().getDisplayName().toLowerCase().equals(node2.getParent().getDisplayName().toLowerCase())){
                return directoryOjectNameComparator.compare(node1, node2);
            }
            else {
                return node1.getParent().getDisplayName().toLowerCase().compareTo(node2.getParent().getDisplayName().toLowerCase());
            }

        }
    };


}
