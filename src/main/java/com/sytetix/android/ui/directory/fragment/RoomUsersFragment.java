/*
 * Lists the online users assigned to one room as a single group, sorted by name and headed by the
 * room's display name. The room comes from the payload in initializeData, and most methods here
 * dereference it. Each method that needs the room's users calls getOnlineUsers again, which
 * filters the directory's online users by the room's user id. The list refresh, the select and
 * deselect actions, the selection check, the group-message subject and the id set all work from
 * that recomputed list. A room-based group-message subject is offered only when every selected id
 * belongs to one of those users.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.util.ChatUiUtil;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment that shows the online users in a given room
 *
 */
public class RoomUsersFragment extends UserUnitFragment {

    /**
     * Assigned only when a payload exists. With no payload it stays null, and the title, header
     * and filter methods would then fail on it.
     */
    protected DirectoryNode room;

    @Override
    public RoomUsersFragment newInstance() {
        return new RoomUsersFragment();
    }

    @Override
    protected boolean initializeData() {
        if (getPayload() != null) {
            // A payload without this key, or with a different type under it, leaves room null or
            // makes the cast fail.
            room = (DirectoryNode) getPayload().get("key.four.payload");
        }
        // Runs after room is set, so any overridden method the superclass setup reaches already
        // sees the room.
        return super.initializeData();
    }

    @Override
    protected String getActionBarSubtitle() {
        return locationName;
    }

    @Override
    protected String getActionBarTitle() {
        return room.getDisplayName();
    }

    @Override
    protected int getNoItemsImageResource() {
        return R.drawable.vcom_dir_blank_no_user_a;
    }

    @Override
    protected int getNoItemsTextResource() {
        return R.string.no_users_in_location;
    }

    @Override
    protected void refreshListAdapter(boolean initialLoad)
    {
        // A detached fragment, or one whose refresh is blocked, still records the refresh end time
        // so the refresh bookkeeping is closed.
        if (!isAdded() || !canRefreshUi())
        {
            setRefreshEndTimestamp();
            return;
        }

        List<DirectoryNode> users = getOnlineUsers();

        Map<String, List<DirectoryNode>> userMap = getSortedUsersMap();
        // The empty screen reflects only this room's online users. It is updated on the first load
        // or whenever the directory holds any users at all.
        if (initialLoad || directoryUtil.getUsers().size() > 0)
        {
            displayLoadingLayout(false);
            configureEmptyScreen(CollectionUtil.isNullOrEmpty(users));
        }

        usersListAdapter.setHeaderToUserListMap(userMap);

        if (!initialLoad)
        {
            usersListAdapter.setViewType(UsersListAdapter.ViewType.NAME);
        }

        // This single header must equal the only key getSortedUsersMap stores, or the adapter
        // finds no list for it.
        usersListAdapter.setListHeaders(Arrays.asList(room.getDisplayName()));
        usersListAdapter.notifyDataSetChanged();

        touchListener.cancelSwipe();
        setRefreshEndTimestamp();
    }

    @Override
    public void cancelSearch()
    {
        super.cancelSearch();

        usersListAdapter.setViewType(UsersListAdapter.ViewType.NAME);
    }

    private List<DirectoryNode> getOnlineUsers()
    {
        // get all the online users, then keep those assigned to this room
        List<DirectoryNode> onlineUsers = directoryUtil.getOnlineUsers();
        return directoryUtil.selectAssignedToRoom(onlineUsers, room.getUserId());
    }

    @Override
    public boolean groupMessageSelectAll(int groupPosition, String roleName)
    {
        // Group position and role name are ignored. Selecting puts every online user of the room
        // into the group message.
        onClickedGroupMessageOnlineRecipients(true);
        return true;
    }

    @Override
    public void groupMessageDeselectAll(int groupPosition, String roleName)
    {
        onClickedGroupMessageOnlineRecipients(false);
    }

    /**
     * @see RoleUsersFragment#isSingleUserSelected(int, String)
     */
    @Override
    public boolean isSingleUserSelected(int groupPosition, String roleName)
    {
        Set<String> selectedUserIds = groupMessageAction.getSelectedUsers();
        // An empty selection answers false without filtering the directory.
        if (selectedUserIds.size() == 0)
        {
            return false;
        }

        // Check whether any selected user is one of the online users of this room.
        List<DirectoryNode> onlineUsers = getOnlineUsers();

        for (DirectoryNode user : onlineUsers)
        {
            // Ids are compared via getObjId().getId(). For example, selected {"a","b"} against
            // room users "b","c" returns true at "b".
            if (selectedUserIds.contains(user.getObjId().getId()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    protected Bundle createRoleUsersBundle(DirectoryObjectId callTargetId, String callTargetName, String mainRoleName) {
        Bundle args = super.createRoleUsersBundle(callTargetId, callTargetName, mainRoleName);
        args.putSerializable("key.three.payload", room);
        args.putBoolean("key.group_message.payload", true);
        return args;
    }

    @Override
    protected Map<String, List<DirectoryNode>> getSortedUsersMap()
    {
        Map<String, List<DirectoryNode>> displayMap = new HashMap<>();
        List<DirectoryNode> usersList = getOnlineUsers();
        // The list is sorted in place with DirectoryViewUtil.userNameComparator. It is stored
        // under the room's display name, the map's only key.
        Collections.sort(usersList, DirectoryViewUtil.userNameComparator);
        displayMap.put(room.getDisplayName(), usersList);
        return displayMap;
    }

    @Override
    protected List<DirectoryNode> groupRoles(List<DirectoryNode> users)
    {
        // Passes null as the second argument and the room's user id as the third.
        return directoryRoleUtil.groupRoles(users, null, room.getUserId());
    }

    @Override
    public void onClickedGroupMessageOnlineRecipients(boolean selected)
    {
        List<DirectoryNode> userList = getOnlineUsers();
        if (userList != null) {
            addUsersToGroupMsg(userList, selected);
        }
        // Redraws the rows so their selection state matches the change.
        usersListAdapter.notifyDataSetChanged();
    }

    @Override
    public String getGroupMessageSubject()
    {
        Set<String> selected = groupMessageAction.getSelectedUsers();
        if (selected.isEmpty())
        {
            return null;
        }

        Set<String> usersInRoom = getUsersInRoom();
        // Selected {"a"} with room users {"a","b"} gives the room subject. Selected {"a","x"}
        // gives null.
        if (!usersInRoom.containsAll(selected))
        {
            // Advanced group message for this room is not possible because it includes some
            // users that are not in the room.
            return null;
        }

        return ChatUiUtil.computeAdvancedGroupMessagingSubject(room);
    }

    /** Returns the ids of the online users assigned to this room */
    protected Set<String> getUsersInRoom()
    {
        List<DirectoryNode> roleUsers = getOnlineUsers();
        Set<String> usersInRoom = new HashSet<>();
        for (DirectoryNode user : roleUsers)
        {
            usersInRoom.add(user.getObjId().getId());
        }
        return usersInRoom;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops directory notifications from reaching this fragment once its view is destroyed.
        DirectoryNotificationManager.getInstance().unregisterListener(this);
    }

    @Override
    protected boolean canSendBulkGroupMessages() {
        return true;
    }

    @Override
    protected boolean isSortByRoomsAvailable() {
        return false;
    }

    @Override
    public List<UsersListAdapter.ViewType> getTabsViews() {
        // Returns null, so no view-type tabs are offered for a room.
        return null;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Room";
    }
}
