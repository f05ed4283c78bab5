/*
 * Holds the app-wide group message selection: the ids of selected users, plus, for each room and
 * each role, the set of selected user ids that belong to it. addUser and removeUser keep both in
 * step, reading rooms, roles and assigned patients from the cached directory node. The room and
 * role state methods compare those sets with the node's available and busy counts to report no,
 * partial or full selection, or a room or role that holds only the logged-in user. Patient
 * refreshes run through addRefreshedUsersAssignedToPatient, which marks the patient as pending and
 * registers this object as the directory listener; nodesUpdated then adds or drops that patient's
 * users. Turning group mode off or calling reset clears all of this state, and the listener hears
 * once per batch, not per user.
 */
package com.sytetix.android.ui.directory;

import android.util.Pair;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.Directory;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.SytetixAppConfiguration;
import com.sytetix.android.ui.util.DirectoryNodeUtil;
import com.sytetix.android.ui.widgets.BaseDialogFragment;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class GroupMessageAction implements DirectoryListener {

    Logger log = Logger.getLogger(GroupMessageAction.class.getName());

    /**
     * Values returned by getRoomSelectionState and getRoleSelectionState.
     */
    public static final int NO_SELECTION_ROLE_STATE = 0;
    public static final int PARTIAL_SELECTION_ROLE_STATE = 1;
    public static final int FULL_SELECTION_ROLE_STATE = 2;
    public static final int ONLY_SELF_STATE = 3;

    /**
     * Once 30 or more users are selected, and broadcast is off,
     * checkIfShouldShowMaxRecipientsError shows the dialog; with 29 it returns false.
     */
    public static final int MAX_MULTI_SELECT_REPLY_ALL_RECIPIENT_COUNT = 30;
    public static final String MAX_RECIPIENTS_ERROR_DIALOG_TAG = "MAX_RECIPIENTS_ERROR_DIALOG_TAG";

    /**
     * When true, the recipient limit check is skipped entirely.
     */
    private boolean broadcast = false;
    private boolean isGroupMessageMode = false;
    /**
     * Set when the limit dialog is shown and cleared only by a reset, so the dialog appears at
     * most once per group message session.
     */
    private BaseDialogFragment maxRecipientErrorDialog;


    private enum SELECTION {
        ROOM, ROLE;
    }

    private SelectionChangedListener listener;

    /**
     * Room and role ids added through addRoom and addRole; the contains checks in those methods
     * keep each list free of duplicates.
     */
    private Map<SELECTION, List<DirectoryObjectId>>selectedNodesMap = new HashMap<>();

    /**
     * The authoritative selection: user ids, from which the count, containsUser and the listener
     * notifications are derived.
     */
    private HashSet<String> selectedUsers = new HashSet<>();
    /**
     * Ids of patient nodes whose refreshed users have been requested but not yet received;
     * waitingForUpdates is true while it is non-empty.
     */
    private Set<DirectoryObjectId> nodesUpdating;

    /**
     * For each SELECTION, maps a room or role id to the selected user ids counted toward it; the
     * state methods compare these set sizes with directory counts.
     */
    private static Map<SELECTION, Map<DirectoryObjectId, Set<String>>> selectionToSelectedUserIdsMap;

    /**
     * Both keys are filled in every map so later get(select) calls never return null.
     */
    private GroupMessageAction() {
        selectedNodesMap.put(SELECTION.ROLE, new ArrayList<DirectoryObjectId>());
        selectedNodesMap.put(SELECTION.ROOM, new ArrayList<DirectoryObjectId>());

        selectionToSelectedUserIdsMap = new HashMap<>();
        selectionToSelectedUserIdsMap.put(SELECTION.ROOM, new HashMap<DirectoryObjectId, Set<String>>());
        selectionToSelectedUserIdsMap.put(SELECTION.ROLE, new HashMap<DirectoryObjectId, Set<String>>());

        nodesUpdating = Collections.newSetFromMap(new ConcurrentHashMap<DirectoryObjectId, Boolean>());
    }

    private static GroupMessageAction _instance = null;

    /**
     * Created lazily on first call; every later caller shares the same selection.
     */
    public static GroupMessageAction getInstance() {
        if (null == _instance) {
            _instance = new GroupMessageAction();
        }
        return _instance;
    }

    public void reset() {
        resetGroupMessaging();
    }

    /**
     * Clears every selection structure and the dialog reference; the listener is told only if at
     * least one user was actually deselected.
     */
    private void resetGroupMessaging() {
        log.info("Reset Group Messaging");

        isGroupMessageMode = false;
        maxRecipientErrorDialog = null;
        setBroadcast(false);
        int usersRemoved = selectedUsers.size();
        selectedUsers.clear();
        nodesUpdating.clear();
        selectedNodesMap.get(SELECTION.ROOM).clear();
        selectedNodesMap.get(SELECTION.ROLE).clear();
        selectionToSelectedUserIdsMap.get(SELECTION.ROOM).clear();
        selectionToSelectedUserIdsMap.get(SELECTION.ROLE).clear();
        if (usersRemoved > 0 && listener != null) {
            listener.onSelectedUsersChanged();
        }
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    /**
     * Drops both the explicit room selection and its member id set, so the room reads as
     * unselected afterwards.
     */
    public void removeRoom(DirectoryObjectId rm) {
        selectedNodesMap.get(SELECTION.ROOM).remove(rm);
        selectionToSelectedUserIdsMap.get(SELECTION.ROOM).remove(rm);
    }

    public void removeRole(DirectoryObjectId rl) {
        selectedNodesMap.get(SELECTION.ROLE).remove(rl);
        selectionToSelectedUserIdsMap.get(SELECTION.ROLE).remove(rl);
    }

    /**
     * Removes each user without notifying, then notifies once if any removal changed the
     * selection.
     */
    public void removeUsers(List<DirectoryNode> users) {
        boolean changed = false;
        for (DirectoryNode user : users) {
            if (removeUser(user, false)) {
                changed = true;
            }
        }
        if (changed && listener != null) {
            listener.onSelectedUsersChanged();
        }
    }

    /**
     * The user's id is taken out of the room and role sets even when it is not selected; the
     * return value and notification depend only on whether selectedUsers held it.
     */
    public boolean removeUser(DirectoryNode user, boolean notify) {
        log.info("Remove user " + user.getObjId().getPrintableIdTag() + " from group message");
        boolean ret = false;
        removeUserIdFromSelection(user, SELECTION.ROLE);
        removeUserIdFromSelection(user, SELECTION.ROOM);
        ret = selectedUsers.contains(user.getUserId());
        selectedUsers.remove(user.getUserId());
        if (ret) {
            if (notify && listener != null) {
                listener.onSelectedUsersChanged();
            }
            return true;
        }
        return false;
    }

    public boolean removeUser(DirectoryNode user) {
        return removeUser(user, true);
    }

    public void addRoom(DirectoryObjectId rm) {
        if (!selectedNodesMap.get(SELECTION.ROOM).contains(rm)) {
            selectedNodesMap.get(SELECTION.ROOM).add(rm);
        }
    }

    public void addRole(DirectoryObjectId rl) {
        if (!selectedNodesMap.get(SELECTION.ROLE).contains(rl)) {
            selectedNodesMap.get(SELECTION.ROLE).add(rl);
        }
    }

    /**
     * The logged-in user and users already selected are rejected with false, so membership sets
     * are never filled twice for one add.
     */
    public boolean addUser(DirectoryNode user, boolean notify) {
        String userId = user.getUserId();
        if (!isNodeSelf(user) && !selectedUsers.contains(userId)) {
            selectedUsers.add(userId);
            addUserIdToSelection(user, SELECTION.ROOM);
            addUserIdToSelection(user, SELECTION.ROLE);
            if (notify && listener != null) {
                listener.onSelectedUsersChanged();
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean addUser(DirectoryNode user) {
        return addUser(user, true);
    }


    /**
     * Finds the user's rooms or roles from the cached node; an uncached user is cached first, and
     * the passed node is used for this call. Offline users add nothing, which keeps them out of
     * the full selection counts.
     */
    private void addUserIdToSelection(DirectoryNode user, SELECTION select) {
        // A new user MUST be cached so we can do calculations.
        DirectoryNode cachedUser = DirectoryCache.getDirectory().getCachedNode(user.getObjId());
        if (cachedUser == null) {
            log.info("Caching group message searched and selected user " + user.getDisplayName());
            DirectoryCache.getDirectory().cacheNode(user.getObjId(), null);
            cachedUser = user;
        }
        if (cachedUser.isPresenceStyleOffline()) {
            return;
        }
        Set<DirectoryObject> roomsOrRoles;
        if (select == SELECTION.ROOM) {
            roomsOrRoles = cachedUser.getUserRooms();
        } else {
            roomsOrRoles = cachedUser.getUserRoles();
        }

        if (roomsOrRoles != null) { // Maybe unnecessary check
            for (DirectoryObject dirNode : roomsOrRoles) {
                // The set from safeSet for this room or role gets the user id and is stored back
                // under the same id.
                Set<String> userIds = CollectionUtil.safeSet(selectionToSelectedUserIdsMap.get(select).get(dirNode.getObjId()));
                userIds.add(user.getUserId());
                selectionToSelectedUserIdsMap.get(select).put(dirNode.getObjId(), userIds);
            }
        }
        // For rooms the user is also counted in the rooms of each cached patient assigned to them,
        // taken from the patient's child ids; patients in a virtual room are skipped.
        if (select == SELECTION.ROOM) {
            List<DirectoryObject> patients = new ArrayList<>(cachedUser.getUserPatients());
            if (!CollectionUtil.isNullOrEmpty(patients)) {
                for (DirectoryObject dirNode : patients) {
                    Person patient = DirectoryCache.getDirectory().getCachedNode(dirNode);
                    if (patient != null && !patient.isInVirtualRoom()) {
                        List<DirectoryObjectId> roomIds = patient.getChildrenIds();
                        for (DirectoryObjectId roomId : roomIds) {
                            Set<String> userIds = CollectionUtil.safeSet(selectionToSelectedUserIdsMap.get(select).get(roomId));
                            userIds.add(user.getUserId());
                            selectionToSelectedUserIdsMap.get(select).put(roomId, userIds);
                        }
                    }
                }
            }
        }

    }

    /**
     * Undoes addUserIdToSelection using the cached node's current rooms, roles and patients. An
     * uncached user returns early, and sets left empty stay in the map, which the state methods
     * read as no selection.
     */
    public void removeUserIdFromSelection(DirectoryNode user, SELECTION select) {
        // Nothing was added for users that are not cached
        DirectoryNode cachedUser = DirectoryCache.getDirectory().getCachedNode(user.getObjId());
        if (cachedUser == null) {
            return;
        }
        Set<DirectoryObject> roomsOrRoles;
        if (select == SELECTION.ROOM) {
            roomsOrRoles = cachedUser.getUserRooms();
        } else {
            roomsOrRoles = cachedUser.getUserRoles();
        }

        if (roomsOrRoles != null) {  // Maybe unnecessary check
            for (DirectoryObject dirNode : roomsOrRoles) {
                Set<String> userIds = selectionToSelectedUserIdsMap.get(select).get(dirNode.getObjId());
                if (userIds != null) {
                    userIds.remove(cachedUser.getUserId());
                }
            }
        }

        if (select == SELECTION.ROOM) {
            List<DirectoryObject> patients = new ArrayList<>(cachedUser.getUserPatients());
            if (!CollectionUtil.isNullOrEmpty(patients)) {
                for (DirectoryObject dirNode : patients) {
                    Person patient = DirectoryCache.getDirectory().getCachedNode(dirNode);
                    if (patient != null && !patient.isInVirtualRoom()) {
                        List<DirectoryObjectId> roomIds = patient.getChildrenIds();
                        for (DirectoryObjectId roomId : roomIds) {
                            Set<String> userIds = selectionToSelectedUserIdsMap.get(select).get(roomId);
                            if (userIds != null) {
                                userIds.remove(cachedUser.getUserId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds Users without notifying the listener of the changes after each addition
     */
    public void addUsers(List<DirectoryNode> users){
        boolean changed = false;
        for (DirectoryNode user : users) {
            if (addUser(user, false)){
                changed = true;
            }
        }
        if (changed && listener != null){
             listener.onSelectedUsersChanged();
        }
    }

    /**
     * False whenever the handler or location is null; otherwise the executive configuration flag
     * alone grants permission, or else the logged-in user must be in the location or team and the
     * location must not be a department.
     */
    public static boolean hasGroupBulkPermissions(DirectoryCacheMessageHandler handler, DirectoryObjectId locationId) {

        // if user is in location he has bulk permissions
        // if user is executive he has bulk permissions
        return (handler != null &&
                locationId != null &&
                ((SytetixAppConfiguration.getExecutiveGroupMessagePrivileges()) ||
                        (handler.getLoggedInUser().isInLocationOrTeam(locationId) && !locationId.isDepartment())));
    }


    public boolean isGroupMessageMode() {
        return isGroupMessageMode;
    }

    /**
     * Turning the mode on only sets the flag; turning it off also resets all selection state.
     */
    public void setGroupMessageMode(boolean isGroupMessageMode) {
        log.info("Group message mode " + isGroupMessageMode);
        this.isGroupMessageMode = isGroupMessageMode;
        if (!isGroupMessageMode) {
            resetGroupMessaging();
        }
    }

    public boolean waitingForUpdates() {
        return nodesUpdating.size() > 0;
    }

    /**
     * Returns the live set, so changes made by callers change the selection without notifying the
     * listener.
     */
    public HashSet<String> getSelectedUsers() {
        return selectedUsers;
    }

    public boolean containsUser(String s) {
        return selectedUsers.contains(s);
    }

    public int getSelectedUserCount() {
        return selectedUsers.size();
    }

    /**
     * With no selected members in this room, returns ONLY_SELF_STATE if the logged-in user is
     * assigned there and the room's two counts sum to 1, else NO_SELECTION_ROLE_STATE. Otherwise
     * the expected count is the room's available plus busy count plus those of its first person
     * child, minus the logged-in user's place in the room and on the patient and minus selected
     * users in both. Example: room 3+1, patient 2+0 makes 6; self in room and one shared user
     * leaves 4, so 4 selected ids gives FULL_SELECTION_ROLE_STATE and 3 gives
     * PARTIAL_SELECTION_ROLE_STATE.
     */
    public int getRoomSelectionState(DirectoryNode node) {
        int state = PARTIAL_SELECTION_ROLE_STATE;
        Set<String> roomMembers = selectionToSelectedUserIdsMap.get(SELECTION.ROOM).get(node.getObjId());
        // If a room isn't added, but we happen to be in the room
        // Return the only self state. Only if we are the only one in the room
        if (CollectionUtil.isNullOrEmpty(roomMembers) ) {
            // If we are not in the room we don't want the user to be able to select the room
            // Can't message yourself atm
            if (DirectoryNodeUtil.isAssignedToRoom(AbstractSytetixApplication.getInstance().getLoggedInUser(), node.getObjId().getId())){
                Pair<Integer, Integer> roomCounts = DirectoryNodeUtil.getRoomCounts(node);
                if ( (roomCounts.first + roomCounts.second) == 1){
                    return ONLY_SELF_STATE;
                }
            }
            return NO_SELECTION_ROLE_STATE;
        }

        // Logged in user is not counted if assigned to the room or the patient,
        // users assigned to both are counted only once
        int roomMemberCount = node.getAvailableCount() != null ? node.getAvailableCount() : 0;
        roomMemberCount += node.getBusyCount() != null ? node.getBusyCount() : 0;
        int loggedInUserContribution = 0;
        if ( DirectoryNodeUtil.isAssignedToRoom(AbstractSytetixApplication.getInstance().getLoggedInUser(), node.getObjId().getId())){
            loggedInUserContribution++;
        }

        // Only the first person child is used as the room's patient.
        if ( !CollectionUtil.isNullOrEmpty(node.getChildrenOfType("person"))){
            DirectoryObject patient = node.getChildrenOfType("person").get(0);
            roomMemberCount += patient.getAvailableCount() != null ? patient.getAvailableCount() : 0;
            roomMemberCount += patient.getBusyCount() != null ? patient.getBusyCount() :0;
            if (DirectoryNodeUtil.isAssignedToPatient(AbstractSytetixApplication.getInstance().getLoggedInUser(), patient.getObjId())){
                loggedInUserContribution++;
            }
            loggedInUserContribution += countCommonUsersRoomAndPatient(node.getObjId(), patient.getObjId());
        }

        // If room members minus logged in users contribution is the same as count
        // then you can select everyone at this point.
        if (roomMembers.size() == (roomMemberCount - loggedInUserContribution) ) {
            state = FULL_SELECTION_ROLE_STATE;
        }

        return state;
    }

    /**
     * Counts selected users in this room's set who are cached and assigned to both the room and
     * the patient, since each such user appears in both count pairs but only once in the set.
     */
    private int countCommonUsersRoomAndPatient(DirectoryObjectId roomId, DirectoryObjectId patientId) {
        int count = 0;
        Set<String> userIds = selectionToSelectedUserIdsMap.get(SELECTION.ROOM).get(roomId);
        if (userIds == null) {
            return 0;
        }
        for (String userId : userIds) {
            DirectoryNode user = AbstractSytetixApplication.getInstance().getDirectory().getCachedNode(userId, "user");
            if (user != null) {
                if (DirectoryNodeUtil.isAssignedToPatient(user, patientId) && DirectoryNodeUtil.isAssignedToRoom(user, roomId.getId())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Compares object ids with the logged-in user; a null node or null id is never self.
     */
    public boolean isNodeSelf(DirectoryNode node){
       return (node != null &&
               node.getObjId() != null &&
               node.getObjId().equals(AbstractSytetixApplication.getInstance().getLoggedInUser().getObjId()));
    }

    /**
     * With no selected members, returns ONLY_SELF_STATE when the logged-in user holds this role at
     * the node's location and the available plus busy count is 1. Otherwise one is subtracted from
     * the available count for the logged-in user. Example: available 4, busy 2, user in role gives
     * 5, so 5 selected ids make FULL_SELECTION_ROLE_STATE.
     */
    public int getRoleSelectionState(DirectoryNode node) {
        int state = PARTIAL_SELECTION_ROLE_STATE;
        Set<String> roleMembers = selectionToSelectedUserIdsMap.get(SELECTION.ROLE).get(node.getObjId());
        // If a role isn't added, but we happen to be in the role
        // Return the only self state. Only if we are the only one in the role
        if (CollectionUtil.isNullOrEmpty(roleMembers) ) {
            // If we are not in this role  we don't want to be able to select it
            if (DirectoryNodeUtil.isAssignedRole(
                    AbstractSytetixApplication.getInstance().getLoggedInUser(),
                    node,
                    node.getLocation())){
                Integer count = node.getAvailableCount() != null ?node.getAvailableCount() : 0;
                count += node.getBusyCount() != null ?node.getBusyCount() : 0;
                if (count == 1){
                    return ONLY_SELF_STATE;
                }
            }
            return NO_SELECTION_ROLE_STATE;
        } else {

            int availableCount = node.getAvailableCount() != null ? node.getAvailableCount() : 0;
            int busyCount = node.getBusyCount() != null ? node.getBusyCount() : 0;
            // If we are in the role we don't want to be included in the count
            if ( DirectoryNodeUtil.isAssignedRole(AbstractSytetixApplication.getInstance().getLoggedInUser(), node, node.getLocation())){
                availableCount -= 1;
            }
            if (roleMembers.size() == availableCount + busyCount) {
                state = FULL_SELECTION_ROLE_STATE;
            }
            return state;
        }
    }

    /**
     * Removes the id from every room or role set of this kind, not only those the cached node
     * lists, so stale entries are cleared too.
     */
    private void removeUserIdFromAllSelection(DirectoryNode user, SELECTION select) {
        for (Map.Entry<DirectoryObjectId, Set<String>> entry : selectionToSelectedUserIdsMap.get(select).entrySet()) {
            entry.getValue().remove(user.getUserId());
        }
    }

    public void updateUsersFromRoomSelection(List<DirectoryNode> users) {
       updateUsersFromSelection(users, SELECTION.ROOM);
    }

    public void updateUsersFromRoleSelection(List<DirectoryNode> users) {
        updateUsersFromSelection(users, SELECTION.ROLE);
    }

    /**
     * Only users already selected are touched; offline users leave all membership sets yet stay in
     * selectedUsers, and online users are added again with their current rooms or roles.
     */
    private void updateUsersFromSelection(List<DirectoryNode> users, SELECTION select){
        for (DirectoryNode user : users) {
            if (selectedUsers.contains(user.getUserId())) {
                if (user.isPresenceStyleOffline()) {
                    removeUserIdFromAllSelection(user, select);
                } else {
                    addUserIdToSelection(user, select);
                }
            }
        }
    }

    public void setListener(SelectionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The patient id is marked pending before the request, because nodesUpdated ignores any node
     * not in nodesUpdating. The request asks for the patient's "user" children and names this
     * object as the listener.
     */
    public void addRefreshedUsersAssignedToPatient(DirectoryObjectId patientId, Directory dir) {

        nodesUpdating.add(patientId);
        dir.getUpdatedNode(
                dir.getCachedNode(patientId),
                StringUtil.getSetFromStrings("user"),
                this,
                true,
                null);
    }

    /**
     * Only clears the pending mark for this patient; selected users are left as they are.
     */
    public void removePatientUsers(DirectoryNode patient) {
        nodesUpdating.remove(patient.getObjId());
    }


    /**
     * Added and removed nodes are ignored; only updates to pending patients matter here.
     */
    @Override
    public void nodesAdded(List<DirectoryNode> nodesAdded) {

    }

    @Override
    public void nodeRemoved(DirectoryNode nodeRemoved) {

    }

    /**
     * Ignored outside group message mode or with nothing pending. Each pending node is unmarked
     * when its update arrives, so later updates for it are ignored. Its offline users are
     * deselected and online ones selected, and |= keeps needToUpdate true once any change happens,
     * giving one notification per call.
     */
    @Override
    public void nodesUpdated(List<DirectoryNode> nodesUpdated) {

        // Only add users if we are in group message mode.
        if (!isGroupMessageMode || nodesUpdating.size() <= 0) {
            return;
        }

        boolean needToUpdate = false;
        for (DirectoryNode node : nodesUpdated) {
            if (nodesUpdating.remove(node.getObjId())) {
                List<User> users = node.getChildrenOfType("user");
                for (User user : users) {
                    if (user.isPresenceStyleOffline()) {
                        needToUpdate |= removeUser(new DirectoryNode(user), false);
                    } else {
                        needToUpdate |= addUser(new DirectoryNode(user), false);
                    }
                }
            }
        }
        if (needToUpdate && listener != null){
            listener.onSelectedUsersChanged();
        }
    }

    /**
     * Returns true only when it shows the dialog. Broadcast, fewer than 30 users or a dialog
     * already shown all return false without showing anything.
     */
    public boolean checkIfShouldShowMaxRecipientsError(AbstractSytetixActivity activity, TwoButtonDialogFragment.TwoButtonMessageDialogListener listener) {
        if (isBroadcast() || getSelectedUserCount() < MAX_MULTI_SELECT_REPLY_ALL_RECIPIENT_COUNT || maxRecipientErrorDialog != null) {
            return false;
        }

        maxRecipientErrorDialog = TwoButtonDialogFragment.newInstance(
                activity.getString(R.string.max_recipient_error),
                activity.getString(R.string.dialog_max_recipient_error_compose_now),
                activity.getString(R.string.dialog_max_recipient_error_keep_adding),
                listener
            );

        maxRecipientErrorDialog.show(activity.getFragmentManager(), MAX_RECIPIENTS_ERROR_DIALOG_TAG);
        return true;
    }




    /**
     * Told after changes to the selected user set, once per batch operation.
     */
    public interface SelectionChangedListener {
        void onSelectedUsersChanged();
    }
}
