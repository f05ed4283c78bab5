/*
 * Tracks the users of one room and of the patient placed in it, and keeps them current as
 * directory changes arrive. Room users and patient users are kept in two maps keyed by user id.
 * The maps are filled from the directory cache and then edited by nodesAdded, nodesUpdated and
 * nodeRemoved. activateRoomAndPatientsWithChildren loads the cache and asks the directory to
 * activate the room and the patient, passing roomDirectoryListener. getCareTeam and getRoomTeam
 * split the online users in both maps by patient viewing permission.
 */
package com.sytetix.android.ui.util;

import android.content.Context;
import android.net.Uri;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.fragment.RoomUpdateListener;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.ExternalId;
import com.sytetix.protocol.vap.datamodel.Score;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DirectoryRoomUtil {

    /**
     * getVideoInterappUrl compares external id types to this value case-sensitively.
     */
    private static String VIDEO_INTERAPP_URL_TYPE = "video_interapp_url";
    private static Logger log = Logger.getLogger(DirectoryRoomUtil.class.getName());

    private DirectoryCacheMessageHandler dir;
    private DirectoryNode room;
    private Context context;
    private DirectoryNode patient;
    /**
     * Keyed by user id, so a later node with the same user id replaces the earlier one.
     */
    private Map<String, DirectoryNode> roomUsers;
    private Map<String, DirectoryNode> patientUsers;
    DirectoryListener roomDirectoryListener;
    private RoomUpdateListener roomUpdateListener;

    /**
     * The patient is the first child flagged as a patient. It is copied from its cached node when
     * the cache has one, and from the raw child otherwise. Without such a child, patient stays
     * null. Both maps start empty until data is loaded.
     */
    public DirectoryRoomUtil(DirectoryNode directoryRoom, DirectoryListener roomDirectoryListener, Context context,
                             RoomUpdateListener roomUpdateListener) {
        this.dir = DirectoryCache.getDirectory();
        this.room = directoryRoom;
        if(!CollectionUtil.isNullOrEmpty(directoryRoom.getChildren())) {
            for(User child : directoryRoom.getChildren()) {
                if(child.isPatient()) {
                    DirectoryNode person = dir.getCachedNode(child);
                    if(person != null) {
                        this.patient = new DirectoryNode(person);
                    }
                    else {
                        this.patient = new DirectoryNode(child);
                    }
                    break;
                }
            }
        }
        this.roomUsers = new HashMap<String, DirectoryNode>();
        this.patientUsers = new HashMap<String, DirectoryNode>();
        this.roomDirectoryListener = roomDirectoryListener;
        this.roomUpdateListener = roomUpdateListener;
        this.context = context;
    }

    /**
     * Collects online users with patient viewing permission, patient users first and then room
     * users. The contains check skips a node already added from the other map, and the result is
     * sorted by name.
     */
    public List<DirectoryNode> getCareTeam() {
        List<DirectoryNode> nodeList = new ArrayList<DirectoryNode>();
        for(String userId : patientUsers.keySet()) {
            if(patientUsers.get(userId).hasPatientViewingPermission() && !nodeList.contains(patientUsers.get(userId))) {
                if(!patientUsers.get(userId).isPresenceStyleOffline()) {
                    nodeList.add(patientUsers.get(userId));
                }
            }
        }
        for(String userId : roomUsers.keySet()) {
            if(roomUsers.get(userId).hasPatientViewingPermission() && !nodeList.contains(roomUsers.get(userId))) {
                if (!roomUsers.get(userId).isPresenceStyleOffline()) {
                    nodeList.add(roomUsers.get(userId));
                }
            }
        }
        Collections.sort(nodeList, DirectoryViewUtil.userNameComparator);
        return nodeList;
    }

    /**
     * The opposite of getCareTeam: online users without patient viewing permission, room users
     * first, sorted by name.
     */
    public List<DirectoryNode> getRoomTeam() {
        List<DirectoryNode> nodeList = new ArrayList<DirectoryNode>();
        for(String userId : roomUsers.keySet()) {
            DirectoryNode node = roomUsers.get(userId);
            if(!node.hasPatientViewingPermission() && !node.isPresenceStyleOffline()) {
                nodeList.add(roomUsers.get(userId));
            }
        }
        for(String userId : patientUsers.keySet()) {
            if(!patientUsers.get(userId).hasPatientViewingPermission() && !nodeList.contains(patientUsers.get(userId))) {
               if(!patientUsers.get(userId).isPresenceStyleOffline()) {
                    nodeList.add(patientUsers.get(userId));
                }
            }
        }
        Collections.sort(nodeList, DirectoryViewUtil.userNameComparator);
        return nodeList;
    }

    /**
     * The patient is taken again from the new room's first person child, preferring the cached
     * node. Both maps are emptied. Only forceRefresh refills them from the cache here; otherwise
     * they stay empty until updates or a later load fill them.
     */
    public void setRoom(DirectoryNode newRoom, boolean forceRefresh) {
        room = newRoom;
        List<User> persons = this.room.getChildrenOfType("person");
        if(CollectionUtil.isNullOrEmpty(persons)) {
            patient = null;
        }
        else {
            DirectoryNode person = dir.getCachedNode(persons.get(0));
            if(person != null) {
                patient = new DirectoryNode(person);
            }
            else {
                patient = new DirectoryNode(persons.get(0));
            }
        }
        roomUsers.clear();
        patientUsers.clear();
        if(newRoom.getObjId().equals(room.getObjId()) && !forceRefresh) {
            return;
        }
        else {
            if(forceRefresh) {
                loadDataFromCache();
            }
        }
    }

    /**
     * A virtual room skips the cache lookup, so its user list stays empty. Patient users are
     * loaded only when a patient is set.
     */
    private void loadDataFromCache() {
        List<DirectoryNode> roomNodeList = new ArrayList<>();
        if(!DirectoryNodeUtil.isVirtualRoom(this.room)) {
            roomNodeList =
                    CollectionUtil.safeList(dir.getCachedChildren(this.room.getObjId(), StringUtil.getSetFromStrings("user")));
        }
        log.info("Room: " + this.room.getDisplayName() + ", children count in cache : " + roomNodeList.size());
        setRoomUsers(roomNodeList);
        if (patient != null) {
            List<DirectoryNode> patientNodeList =
                    CollectionUtil.safeList(dir.getCachedChildren(this.patient.getObjId(), StringUtil.getSetFromStrings("user")));
            log.info("Patient: " + this.patient.getObjId().getId() + " children count in cache : " + patientNodeList.size());
            setPatientUsers(patientNodeList);
        }
    }

    /**
     * Fills both maps from the cache before the activation request is sent.
     */
    public void activateRoomAndPatientsWithChildren() {
        loadDataFromCache();
        sendDirectoryActivationRequest();
    }

    /**
     * Activates the real room and the patient, each with user, location and person children. A
     * virtual room with no patient sends an empty id list.
     */
    private void sendDirectoryActivationRequest(){
        ArrayList<DirectoryObjectId> activeNodesIds = new ArrayList<DirectoryObjectId>();
        if(!DirectoryNodeUtil.isVirtualRoom(this.room)) {
            activeNodesIds.add(this.room.getObjId());
        }
        if(patient != null) {
            activeNodesIds.add(this.patient.getObjId());
        }
        dir.setActiveNodesById(activeNodesIds, StringUtil.getSetFromStrings("user", "location",
                "person"), roomDirectoryListener);
    }

    private void setRoomUsers(List<DirectoryNode> userNodeList) {
        roomUsers.clear();
        for(DirectoryNode node : userNodeList) {
            roomUsers.put(node.getUserId(), node);
        }
    }
    private void setPatientUsers(List<DirectoryNode> userNodeList) {
        patientUsers.clear();
        for(DirectoryNode node : userNodeList) {
            patientUsers.put(node.getUserId(), node);
        }
    }

    /**
     * Does the same replacement as setRoomUsers, but for any target map.
     */
    private void populateMapFromList(List<DirectoryNode> inputList, Map<String, DirectoryNode> outputMap) {
        outputMap.clear();
        for(DirectoryNode node : inputList) {
            outputMap.put(node.getUserId(), node);
        }
    }

    public DirectoryNode getPatient() {
        return this.patient;
    }

    /**
     * Example: family name Doe and given name Jane give "Doe, Jane". Family name Doe with an empty
     * given name gives "Doe". A null family name gives "" even when a given name exists.
     */
    public String getPatientName() {
        if(patient != null) {
            if(patient.getFamilyName() == null) {
                return "";
            }
            if(StringUtil.isNullOrEmpty(patient.getFamilyName()) || StringUtil.isNullOrEmpty(patient.getGivenName())) {
                return StringUtil.getSafeString(patient.getFamilyName() + StringUtil.getSafeString(patient.getGivenName()));
            }
            else {
                return StringUtil.getSafeString(patient.getFamilyName() + ", " + StringUtil.getSafeString(patient.getGivenName()));
            }
        }
        else {
            return "";
        }
    }

    /**
     * Score ids are compared case-insensitively, and a null id goes through getSafeString. Returns
     * the name of the first matching score, or "" when there is no patient or no match.
     */
    public String getSelectedScoreTitle(String selectedScoreId) {
        if(this.patient != null) {
            if (this.patient.getScores() != null) {
                for (Score score : this.patient.getScores()) {
                    if (score != null && StringUtil.getSafeString(score.getId()).equalsIgnoreCase(selectedScoreId)) {
                        return StringUtil.getSafeString(score.getName());
                    }
                }
            }
            return "";
        }
        return "";
    }

    public void nodeRemoved(DirectoryNode removedNode) {
        if(removedNode.isPatient() && this.patient != null && this.patient.getObjId().equals(removedNode.getObjId()))  {
            handlePatientNodeRemoved(removedNode);
        }
        else if(removedNode.isRoom() && room.getObjId().equals(removedNode.getObjId())){
            handleRoomNodeUpdated(removedNode);
        }
        else if(removedNode.isUser()) {
            handleUserNodeRemoved(removedNode);
        }
    }

    /**
     * Added nodes go through the same path as updates.
     */
    public void nodesAdded(List<DirectoryNode> directoryNodeList) {
        nodesUpdated(directoryNodeList);
    }

    public void nodesUpdated(List<DirectoryNode> directoryNodeList) {
        for(DirectoryNode node : directoryNodeList) {
            // Any person node goes to the patient handler, even one that is not the current
            // patient, so that the handler can decide whether to adopt it.
            if(node.isPerson()) {
                handlePatientNodeUpdated(node);
            }
            else if(node.isRoom() && node.getObjId().equals(this.room.getObjId())){
                handleRoomNodeUpdated(node);
            }
            else if(node.isUser()) {
                handleUserNodeUpdated(node);
            }
            else {
                log.info("Ignoring update to node type " + node.getPrintableIdTag() + " because not part of the current view");
            }
        }
    }

    /**
     * Room users are replaced only when the cache returns a non-empty list, so an empty result
     * keeps the current users. External ids come from the cached room node when there is one;
     * getVideoInterappUrl reads them.
     */
    private void handleRoomNodeUpdated(DirectoryNode roomNode) {
        List<DirectoryNode> roomNodeList =
                dir.getCachedChildren(roomNode.getObjId(), StringUtil.getSetFromStrings("user"));
        if(!CollectionUtil.isNullOrEmpty(roomNodeList)) {
            roomUsers.clear();
            for(DirectoryNode node : roomNodeList) {
                roomUsers.put(node.getUserId(), node);
            }
        }
        DirectoryNode cachedNode = dir.getCachedNode(roomNode);
        if(cachedNode != null) {
            this.room.setExternalIds(cachedNode.getExternalIds());
        } else {
            this.room.setExternalIds(roomNode.getExternalIds());
        }

    }

    /**
     * Adds or refreshes the user in each map it is assigned to. The room check needs a room user
     * id, and a virtual room has none.
     */
    private void handleUserNodeUpdated(DirectoryNode user) {
        if(patient != null && DirectoryNodeUtil.isAssignedToPatient(user, this.patient.getObjId())) {
            patientUsers.put(user.getUserId(), user);
        }
        if(this.room.getUserId() != null
                && DirectoryNodeUtil.isAssignedToRoom(user, this.room.getUserId())) {
            roomUsers.put(user.getUserId(), user);
        }
    }

    /**
     * A user is dropped from a map only when it is no longer assigned there. A user still assigned
     * to the patient or to the room stays.
     */
    private void handleUserNodeRemoved(DirectoryNode removedNode) {
        if(patient != null && !DirectoryNodeUtil.isAssignedToPatient(removedNode, this.patient.getObjId())) {
            patientUsers.remove(removedNode.getUserId());
        }
        if(this.room.getUserId() != null
                && !DirectoryNodeUtil.isAssignedToRoom(removedNode, this.room.getUserId())) {
            roomUsers.remove(removedNode.getUserId());
        }
    }

    /**
     * Clearing the patient also empties its user map.
     */
    private void handlePatientNodeRemoved(DirectoryNode patientNode) {
        if(this.patient != null && patientNode.getObjId().equals(this.patient.getObjId())) {
            log.info("Removing patient with id : " + patientNode.getUserId());
            this.patient = null;
            this.patientUsers.clear();
        }
    }

    /**
     * The incoming person becomes the patient when it is the current patient, or when its children
     * ids include this room and no patient is set or it is a different one. Example: with patient
     * P1 in room R, an update for P2 that lists R sets changeCurrentPatient. The patient becomes
     * P2, the listener is told, and R and P2 are activated. currentPatientSet is read before the
     * swap, so the reload below runs only when a patient existed before this update.
     */
    private void handlePatientNodeUpdated(DirectoryNode patient) {
        boolean currentPatientSet = this.patient != null;
        boolean addNewPatient =
                !(CollectionUtil.isNullOrEmpty(patient.getChildrenIds()))
                        && patient.getChildrenIds().contains(this.room.getObjId());
        boolean samePatient = currentPatientSet && patient.getObjId().equals(this.patient.getObjId());
        boolean switchPatient = !currentPatientSet && addNewPatient ;
        boolean changeCurrentPatient =  currentPatientSet && addNewPatient && !samePatient;
        boolean updatePatient = samePatient || switchPatient || changeCurrentPatient;
        if(updatePatient) {
            this.patient = new DirectoryNode(patient);
        }
        boolean notifyListener = switchPatient || changeCurrentPatient;
        if(notifyListener) {
            this.roomUpdateListener.patientChanged();
            this.sendDirectoryActivationRequest();
        }
        // Patient users are reloaded from the cache, and the patient's location children decide
        // which room is held.
        if(currentPatientSet) {

            List<DirectoryNode> patientNodeList = dir.getCachedChildren(this.patient.getObjId(), StringUtil.getSetFromStrings("user"));
            if (patientNodeList != null) {
                populateMapFromList(patientNodeList, patientUsers);
            }

            List<DirectoryNode> locationList = dir.getCachedChildren(this.patient.getObjId(), StringUtil.getSetFromStrings("location"));

            if(!CollectionUtil.isNullOrEmpty(locationList)) {
                for(DirectoryNode childNode : locationList) {
                    // Only a virtual room is replaced, using the patient's first room child; that
                    // room is then loaded, activated and reported to the listener.
                    if(childNode.isRoom() && DirectoryNodeUtil.isVirtualRoom(this.room)) {
                        this.room = childNode;
                        activateRoomAndPatientsWithChildren();
                        this.roomUpdateListener.virtualRoomUpdated(this.room);
                        break;
                    }
                }
            } else {
                // Explicitly replace the room object when all rooms are removed in the update
                // Virtual room will have objId and userId null, so only a real room is replaced
                if (this.room.getObjId() != null && this.room.getUserId() != null) {
                    this.room = DirectoryNodeUtil.createVirtualRoom(context.getString(R.string.virtual_room_display_name));
                }
            }
        }
    }

    /**
     * A user held in both maps is counted twice.
     */
    public int getTotalUserCount() {
        return this.roomUsers.size() + this.patientUsers.size();
    }

    /**
     * Returns the first external id of the exact type, parsed as a Uri. Returns null when there is
     * no room, no external ids or no match.
     */
    public Uri getVideoInterappUrl() {
        if(room == null) {
            return null;
        }
        if(room.getExternalIds() == null) {
            return null;
        }
        for(ExternalId externalId : room.getExternalIds()) {
            if(externalId.getType() == null) {
                continue;
            }
            if(externalId.getType().compareTo(VIDEO_INTERAPP_URL_TYPE) == 0) {
                return Uri.parse(externalId.getId());
            }
        }
        return null;
    }


}
