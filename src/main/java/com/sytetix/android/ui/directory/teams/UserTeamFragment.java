/*
 * Shows the online users of one team under a single header named by locationName, either sorted by
 * name or grouped by role. refreshListAdapter builds a header-to-users map for the current view
 * type and pushes it to the adapter. It also decides whether the group-message action at index 0
 * is visible. nodeRemoved asks again for a removed node that is still cached when the server
 * version string is "3.4.0", and then always passes the removal on to the superclass.
 */
package com.sytetix.android.ui.directory.teams;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.directory.fragment.UserUnitFragment;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class UserTeamFragment extends UserUnitFragment{
	protected static Logger log = Logger.getLogger(UserTeamFragment.class.getName());
	
	@Override
	protected void setupUsersAdapter() {
		// The adapter is built only once, and later calls reuse it.
		if (usersListAdapter == null) {
			usersListAdapter = this.createUsersListAdapter();
			usersListAdapter.setCustomChildDivider(R.layout.row_divider);
			usersListAdapter.setDelegate(this);
			usersListAdapter.setListener(this);
		}
	}

	/**
	 * Creates a UsersListAdapter 
	 * @return UsersListAdapter
	 */
	protected UsersListAdapter createUsersListAdapter(){
		return new UsersListAdapter(navigationActivity, Arrays.asList(locationName), new HashMap<String, List<DirectoryNode>>(),
				0, false, true, this);
	}
	
	@Override
	protected void refreshListAdapter(boolean isInitial) {
		// Returns without changes if the fragment is not attached or UI refresh is not allowed.
		if(!isAdded() || !canRefreshUi()){
			return;
		}
		
		Map<String, List<DirectoryNode>> data = new HashMap<String, List<DirectoryNode>>();
		List<DirectoryNode> onlineUsers = new ArrayList<DirectoryNode>();
		
		// View types other than NAME and ROLE leave data empty.
		switch (getCurrentViewType()){
			case NAME: 
				data = getSortedUsersMap(isInitial);
				break;
			case ROLE:
				onlineUsers = this.groupRoles(super.directoryUtil.getOnlineUsers());
				data.put(this.locationName, onlineUsers);		
				break;
		}
		
		// In ROLE view, data always has one entry, even if that list is empty, so the loading
		// layout is hidden. In a non-initial NAME refresh with no online users, data is empty and
		// the loading layout stays.
		if (!onlineUsers.isEmpty() || !data.isEmpty() || isInitial) {
			displayLoadingLayout(false);
			configureEmptyScreenByType();
		}
		
		usersListAdapter.setRoleLocation(nodeId);
		usersListAdapter.setHeaderToUserListMap(data);
		List<Integer> showGroupActionIndexes = new ArrayList<Integer>();
		
		// Index 0 is shown only in group-message mode, when there are users besides self, at least
		// one user is online and bulk messages are allowed. For example, if everyone is offline,
		// the list is cleared.
		if (inGroupMessageMode()){
			if (hasUsersBesidesSelf()) {
				showGroupActionIndexes.add(0);
			}
			
			if (super.directoryUtil.getOnlineUsers().size() > 0){
				if (!canSendBulkGroupMessages()){
					showGroupActionIndexes.clear();
				}
			}else{
				showGroupActionIndexes.clear();
			}
		}

		// An empty list hides every group action.
		usersListAdapter.setVisibleGroupActionIndexes(showGroupActionIndexes);
		usersListAdapter.setListHeaders(Arrays.asList(locationName));
		usersListAdapter.setViewType(getCurrentViewType());
		itemsListView.expandGroupsForHeaders();
		usersListAdapter.notifyDataSetChanged();
	}	
	
	@Override
	public boolean onEnterGroupMessageModeClicked() {
		boolean result = super.onEnterGroupMessageModeClicked();
		// The list is refreshed so the group action reflects the new mode.
		refreshListAdapter(false);
		return result;
	}

	@Override
	public boolean isSingleUserSelected(final int groupPosition, final String header) {
		// In NAME view this returns true if any online user is selected, whatever groupPosition
		// and header are.
		if (getCurrentViewType() == UsersListAdapter.ViewType.NAME) {
			boolean singleUserSelected = false;
			Set<String> selectedUserIds = this.groupMessageAction.getSelectedUsers();
			for (DirectoryNode user : this.directoryUtil.getOnlineUsers()) {
				if (selectedUserIds.contains(user.getObjId().getId())) {
					singleUserSelected = true;
					break;
				}
			}
			return singleUserSelected;
		} else {
			return super.isSingleUserSelected(groupPosition, header);
		}
	}
	
	// on 3.4.0 servers a removed node that is still cached is requested again
	@Override
	public void nodeRemoved(DirectoryNode node){
		if (ProtocolUtil.getVersionString(AbstractSytetixApplication.getServerVersion()).equals("3.4.0")){
			// Only a node that is still cached is cancelled and then fetched again with its child
			// node types.
			if (getDir().isNodeCached(node.getObjId())){
				getDir().cancelNodes(Arrays.asList(node.getObjId()));
				getDir().getUpdatedNode(node.getObjId(), node.getObjId().getChildNodeTypes(), this);
			}
		}
		
		super.nodeRemoved(node);
	}
    
    /**
     * Returns an empty map when directoryUtil is null or no user is online. Otherwise it returns
     * one entry, locationName mapped to the online users, sorted in place by user name.
     */
    protected  Map<String, List<DirectoryNode>> getSortedUsersMap(boolean isInitial){
		Map<String, List<DirectoryNode>> userListMap = new HashMap<String, List<DirectoryNode>>();
		if (directoryUtil == null) {
			log.info("DirectoryViewUtil has not yet been instantiated.");
		} else {
			List<DirectoryNode> onlineUsers = directoryUtil.getOnlineUsers();
			if (onlineUsers.size() > 0) {
				Collections.sort(onlineUsers, DirectoryViewUtil.userNameComparator);
				userListMap.put(locationName, onlineUsers);
			}
		}
		return userListMap;
    }
    
    @Override
    protected List<DirectoryNode> groupRoles(List<DirectoryNode> possibleRoles){
    	return directoryRoleUtil.groupRoles(possibleRoles, locationName);
    }
    
    @Override
	protected Bundle createRoleUsersBundle(DirectoryObjectId locationId, String title, String roleId){
		Bundle bundle = super.createRoleUsersBundle(locationId, title, roleId);
		// Marks the role-users bundle with a group-message flag.
		bundle.putBoolean("key.group_message.payload", true);
		return bundle;
	}
    
    @Override
	protected boolean canSendBulkGroupMessages(){
		// Always true here, so the bulk check in refreshListAdapter never hides the group action
		// by itself.
		return true;
	}

	@Override
	public String getAnalyticsDirectoryName() {
		return "Team";
	}

	@Override
	protected boolean isSortByRoomsAvailable() {
		return false;
	}

	@Override
	protected boolean shouldDisableSelectOffline() {
		return true;
	}
}
