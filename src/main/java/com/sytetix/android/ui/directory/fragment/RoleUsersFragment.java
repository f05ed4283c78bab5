/*
 * Shows the users who hold one role, optionally narrowed to those assigned to a room, grouped
 * under headers made of the role and a location name. initializeData reads the role, room and two
 * flags from the payload before the superclass setup runs. The adapter is created once in
 * setupUsersAdapter and then refilled by refreshRoleUsers on every refresh. Swipes call the role
 * after a microphone or phone permission check. Taps transfer a call, open a role profile or
 * toggle a group-message selection, depending on the search, group-message and transfer state.
 */
package com.sytetix.android.ui.directory.fragment;

import android.view.View;
import android.widget.ExpandableListView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.ui.directory.adapter.RoleUsersListAdapter;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Displays list of users for given role. Ability to bulk message and initiate call.
 *
 */

public class RoleUsersFragment extends UserUnitFragment {
    /**
     * A single logger is shared by every instance of this class.
     */
    protected static Logger log = Logger.getLogger(RoleUsersFragment.class.getName());
    /**
     * When set, only users assigned to this room's user id are listed.
     */
    private DirectoryNode room;
    private String roleName;
    /**
     * When true, bulk group messaging is offered even if the superclass would not allow it.
     */
    private boolean forceSelectAll = false;
    /**
     * When true, the action bar subtitle is hidden instead of showing the location name.
     */
    private boolean ignoreSubtitle = false;


    @Override
    public RoleUsersFragment newInstance() {
        return new RoleUsersFragment();
    }

    @Override
    protected boolean initializeData() {
        log.fine("initializeData");
        // Without a payload, the fields keep their defaults: room and role are null and both flags
        // are false.
        if (getPayload() != null) {
            room = (DirectoryNode) getPayload().getSerializable("key.three.payload");
            roleName = getPayload().getString("key.four.payload");
            forceSelectAll = getPayload().getBoolean("key.group_message.payload", false);
            ignoreSubtitle = getPayload().getBoolean("key.previous_location.payload", false);
        }
        return super.initializeData();
    }

    @Override
    protected String getActionBarTitle() {
        return roleName;
    }

    @Override
    protected String getActionBarSubtitle() {
        return ignoreSubtitle ? null : locationName;
    }

    @Override
    protected void setupUsersAdapter() {
        if (usersListAdapter == null) {
            // The adapter is built only once, with a placeholder header such as "Nurse - Ward 3"
            // for roleName "Nurse" and locationName "Ward 3". Later refreshes replace its map and
            // headers.
            usersListAdapter = new RoleUsersListAdapter(navigationActivity, Arrays.asList(roleName + " - " + locationName), new HashMap<String, List<DirectoryNode>>(), getSwipeOptIndex(), true, true, this);
            usersListAdapter.setCustomChildDivider(R.layout.row_divider);
            usersListAdapter.setListener(this);
            usersListAdapter.setDelegate(this);
        }
    }

    private List<DirectoryNode> getUsers() {
        // Fetches everyone with the role and then, if a room was given, keeps only those assigned
        // to that room.
        List<DirectoryNode> users = directoryUtil.getUsersForRole(roleName);
        if (room != null) {
            users = directoryUtil.selectAssignedToRoom(users, room.getUserId());
        }
        return users;
    }

    @Override
    protected void refreshListAdapter(boolean updateUI) {
        // When the fragment is detached or the UI can't refresh, only the refresh end time is
        // recorded.
        if (isAdded() && canRefreshUi()) {
            displayLoadingLayout(false);
            List<DirectoryNode> users = getUsers();
            // This is a first guess at the empty screen; refreshRoleUsers sets it again from the
            // grouped result.
            configureEmptyScreen(users.size() == 0);
            usersListAdapter.setViewType(UsersListAdapter.ViewType.NAME);
            // Since users.size() has already been read, refreshRoleUsers always receives a
            // non-null list from here, and an empty list is passed as a new one.
            if (CollectionUtil.isNullOrEmpty(users))
                refreshRoleUsers(roleName, new ArrayList<DirectoryNode>());
            else
                refreshRoleUsers(roleName, users);
            if (users.size() != 0){
                // The group action appears at header index 0 only when there are users and bulk
                // messaging is allowed.
                if(canSendBulkGroupMessages()){
                    usersListAdapter.setVisibleGroupActionIndex(0);
                }
            }
            touchListener.cancelSwipe();
            setRefreshEndTimestamp();
        }else{
            setRefreshEndTimestamp();
        }
    }

    @Override
    protected boolean canSendBulkGroupMessages() {
        // forceSelectAll only widens the permission and never removes it.
        return super.canSendBulkGroupMessages() || forceSelectAll;
    }

    protected int getSwipeOptIndex(){
        // Uses the ordinal of the first swipe option as the adapter's swipe index.
        return UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_0.ordinal();
    }

    @Override
    public boolean canSwipeLeft(int groupPosition, int childPosition) {
        // Swiping is blocked on the user's own row, during a call transfer, and on the load-more
        // row, and the same rule applies in both directions.
        return !isSelf(groupPosition, childPosition) && !getVoiceInfo().transferringCall() && !usersListAdapter.isLoadMoreRow(groupPosition, childPosition);
    }

    @Override
    public boolean canSwipeRight(int groupPosition, int childPosition) {
        return !isSelf(groupPosition, childPosition) && !getVoiceInfo().transferringCall() && !usersListAdapter.isLoadMoreRow(groupPosition, childPosition);
    }

    @Override
    protected void refreshUiForServerData() {
        // Re-filters and rebuilds the groups without the loading, empty-screen and swipe handling
        // that refreshListAdapter does.
        List<DirectoryNode> users = getUsers();
        refreshRoleUsers(roleName , users);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        final DirectoryNode role = usersListAdapter.getChild(groupPosition, childPosition);
        final DirectoryNode roleDir = role;
        log.fine("onChildClick search mode "+searchAction.isSearchMode()+" and group message mode "+ groupMessageAction.isGroupMessageMode());

        // Dispatch order: search without group messaging goes to the search handler, and search
        // with group messaging goes to the directory handler. Outside search, a tap transfers,
        // opens a profile or toggles a selection.
        if (searchAction.isSearchMode() && !groupMessageAction.isGroupMessageMode()) {
            return processSearchOnlyChildClick(groupPosition, childPosition);
        }

        if(searchAction.isSearchMode() && groupMessageAction.isGroupMessageMode()){
            return processDirectoryChildClick(v, groupPosition, childPosition, role);
        }

        if (!searchAction.isSearchMode()) {
            if (!groupMessageAction.isGroupMessageMode()) {

                if (VoiceInfoManager.getInstance().transferringCall()){
                    navigationListener.transferCallToRole(roleDir);
                }else{
                    String roleUnit;
                    // The unit name comes from the first role assignment's target. If there is
                    // none, the display name of the cached parent node is used instead.
                    if(!role.getAssignmentsWithRole().isEmpty()){
                        roleUnit = role.getAssignmentsWithRole().get(0).getTarget().getDisplayName();
                    }else{ // special case for role user given that the role is part of the hirarchy
                        roleUnit = getDir().getCachedNode(directoryUtil.getParent()).getDisplayName();
                    }

                    // The first list header is passed along as the profile's heading.
                    openRoleProfile(usersListAdapter.getListHeaders().get(0), roleDir, roleUnit);
                }

            } else {
                usersListAdapter.handleItemCheck(v);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClickedGroupMessageOnlineRecipients(boolean select){
        // Selects or deselects every user of the role, room filter included, then redraws the
        // list.
        List<DirectoryNode> users = getUsers();
        if (users != null) {
            addUsersToGroupMsg(users, select);
        }
        usersListAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean isSingleUserSelected(int groupPosition, String groupName) {
        Set<String> selectedUsersId = groupMessageAction.getSelectedUsers();
        List<DirectoryNode> users = getUsers();
        boolean anyUserSelected = true;
        if (selectedUsersId.size() == 0 || users.size() == 0) {
            anyUserSelected = false;
        } else {
            boolean isUserSelected = false;
            for (DirectoryNode anUser : users) {
                if (selectedUsersId.contains(anUser.getObjId().getId())) {
                    isUserSelected = true;
                    break;
                }
            }
            if (!isUserSelected) {
                anyUserSelected = false;
            }
        }
        return anyUserSelected;
    }

    protected String getLocationName() {
        // Prefers the cached node's display name and falls back to the locationName field when the
        // node is missing or its name is empty.
        DirectoryNode node = getDir().getCachedNode(nodeId);
        if (node != null && !StringUtil.isNullOrEmpty(node.getDisplayName())) {
            return node.getDisplayName();
        } else {
            return locationName;
        }
    }

    protected void refreshRoleUsers(String role, List<DirectoryNode> users) {
        List<String> listDataHeader = new ArrayList<>();
        // LinkedHashMap keeps insertion order, so the header list copied from its keys matches the
        // group order.
        Map<String, List<DirectoryNode>> listHash = new LinkedHashMap<>();
        if (users == null) {
            listHash.put(role + " - " + getLocationName(), new ArrayList<DirectoryNode>());
            listDataHeader.add(role + " - " + getLocationName());
            configureEmptyScreen(true);
        } else {
            sortUsers(users);
            // In a unit, one group is filtered by role and the locationName field, and the empty
            // screen follows that group's size.
            if(isUserUnit()){
                listHash.put(role + " - " + getLocationName(), DirectoryViewUtil.selectRoleNodesToDisplayInUnit(role, locationName, users));
                listDataHeader.add(role + " - " + getLocationName());
                configureEmptyScreen(listHash.get(role + " - " + getLocationName()).size() == 0);
            }else{
                // Otherwise an empty first group is added before the per-location groups. The
                // empty screen shows only when no key beyond that first one exists, so "Nurse -
                // Ward 3" plus "Nurse - Ward 5" is not empty.
                listHash.put(role + " - " + getLocationName(), new ArrayList<DirectoryNode>());
                listHash.putAll(DirectoryViewUtil.selectRoleLocationNodesToDisplay(role, users));
                listDataHeader = new ArrayList<>(listHash.keySet());
                configureEmptyScreen(listHash.keySet().size() > 1 ? false : true);
            }
        }

        // The map is set before the headers, and groups are expanded before the final redraw.
        usersListAdapter.setHeaderToUserListMap(listHash);
        usersListAdapter.setListHeaders(listDataHeader);
        itemsListView.expandGroupsForHeaders();
        usersListAdapter.notifyDataSetChanged();
    }

    private void sortUsers(List<DirectoryNode> users) {
        // Sorts in place by lowercased display name, then location. Two users named "Ann" at "B"
        // and "A" compare as "ann - B" and "ann - A", so "A" comes first.
        Collections.sort(users, new Comparator<DirectoryNode>() {
            @Override
            public int compare(DirectoryNode lhs, DirectoryNode rhs) {
                // sorted by display name and then location
                String lhsRole = lhs.getLowerCaseUsDisplayName() + " - " + lhs.getUserLocation();
                String rhsRole = rhs.getLowerCaseUsDisplayName() + " - " + rhs.getUserLocation();
                return lhsRole.compareTo(rhsRole);
            }
        });
    }

    @Override
    public void onSwipeLeft(int groupPosition, int childPosition) {
        // Positions are stored in fields because callWithPermissionGranted reads them later,
        // possibly after a permission request.
        globalGroupPosition = groupPosition;
        globalRowPosition = childPosition;
        if (!searchAction.isSearchMode()) {
            // The microphone permission is checked when isMicrophonePermissionPresent is true, and
            // the phone permission otherwise. If it is held, the call goes ahead at once; if not,
            // a request is made from this fragment.
            if (PermissionRequestManager.isMicrophonePermissionPresent(getActivity())) {
                if (PermissionRequestManager.hasMicrophonePermission(getActivity())) {
                    callWithPermissionGranted();
                } else {
                    PermissionRequestManager.askMicrophonePermissionInFragment(this);
                }
            } else {
                if (PermissionRequestManager.hasPhonePermission(getActivity())) {
                    callWithPermissionGranted();
                } else {
                    PermissionRequestManager.askPhonePermissionInFragment(this);
                }
            }
        } else {
            super.onSwipeLeft(globalGroupPosition, globalRowPosition);
        }
    }

    @Override
    public void callWithPermissionGranted() {
        // Logs the "Call" swipe event, then calls the role of the row saved by onSwipeLeft.
        analyticsSwipeEvent("Call");
        navigationListener.callRole(usersListAdapter.getChild(globalGroupPosition, globalRowPosition));
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Role";
    }

    @Override
    protected int getNoItemsImageResource() {
        return R.drawable.vcom_dir_blank_no_user_a;
    }

    @Override
    protected int getNoItemsTextResource() {
        return R.string.no_users_in_role;
    }

    @Override
    public boolean showUserSelectorTabs() {
        // User selector tabs are never shown on this screen.
        return false;
    }
}
