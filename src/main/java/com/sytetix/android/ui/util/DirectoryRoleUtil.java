/*
 * Groups the users of a directory list by role for display. groupRoles keeps only online user
 * nodes and decides, for each of a user's roles, whether that role counts for the selected
 * location and optional room. Each match is recorded twice: in groupedRoles, which maps a role id
 * to its users, and in a per-call map from role id to one summary node that carries available and
 * busy counts. groupedRoles is cleared at the start of every call, so getUsersForRole and
 * getRolesMap reflect only the latest grouping.
 */
package com.sytetix.android.ui.util;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DirectoryRoleUtil {
	
	protected static Logger log = Logger.getLogger(DirectoryRoleUtil.class.getName());
	/**
	 * Rebuilt on every groupRoles call. getRolesMap returns this same map object, so callers see
	 * later regroupings.
	 */
	protected Map<DirectoryObjectId, ArrayList<DirectoryNode>> groupedRoles = new HashMap<>();
	
	/**
	 * The list is created for the first user seen in a role, so this log line appears once per
	 * role per grouping.
	 */
	private void groupUserIntoRoleMap(DirectoryObjectId roleId, DirectoryNode user) {
		ArrayList<DirectoryNode> roleUserListObj = groupedRoles.get(roleId);
		if(roleUserListObj == null) {
			roleUserListObj = new ArrayList<DirectoryNode>();
            log.info("Added " + user.getDisplayName()  + " to grouped roles for role id " + roleId.getId());
			groupedRoles.put(roleId, roleUserListObj);
		}
        roleUserListObj.add(user);
	}
	
	// Sort the RoleList and the users in each role
	// Maintain a roleId to user list mapping for fast lookup
	public List<DirectoryNode> groupRoles(List<DirectoryNode> users, String selectedLocation) {

        return groupRoles(users, selectedLocation, null);
	}

    /**
     * A null roomUserId lets any assignment at the location count. A non-null roomUserId also
     * requires the assignment target to list that user id among its children. An empty location
     * counts every role. Example: user A is available with roles R1 and R2, user B is busy with
     * R1, and no location is given. groupedRoles then holds R1 to [A, B] and R2 to [A], and the
     * result has two summary nodes.
     */
    public List<DirectoryNode> groupRoles(List<DirectoryNode> users, String selectedLocation, String roomUserId) {
        Map<DirectoryObjectId, DirectoryNode> roleIdMap = new HashMap<>();

        log.info("Grouping users count " + users.size() + " into roles for location " + selectedLocation);

        // Cleared first so that users from an earlier call are not mixed into this grouping.
        groupedRoles.clear();

        for(DirectoryNode user : users) {

            if(user.getNodeType().equals(DirectoryNode.DirectoryNodeType.LOAD_MORE))
                continue;

            if(!user.isUser())
                continue;

            if(!user.isPresenceStyleOffline()) { // only non-offline users
                List<DirectoryObject> userRoles = new ArrayList<>(user.getUserRoles()); 
                
                for(DirectoryObject role : userRoles) {
                    boolean hasRole = false;
                    if(StringUtil.isNullOrEmpty(selectedLocation)) {
                        hasRole = true;
                    } else {
                        // The assignment is looked up by the role's display name and the location
                        // name, not by ids.
                        Assignment assignment = user.getAssignmentByRoleAndLocationNames(role.getDisplayName(),
                                selectedLocation);
                        if(assignment != null) {
                            if(roomUserId != null) {
                                if(assignment.getTarget().getChildren() != null) {
                                    for (User child : assignment.getTarget().getChildren()) {
                                        if (roomUserId.equals(child.getUserId())) {
                                            hasRole = true;
                                            break;
                                        }
                                    }

                                }
                            } else {
                                hasRole = true;
                            }
                        }
                    }
                    if(hasRole) {
                        // Direct mapping from roleId to user node
                        groupUserIntoRoleMap(role.getObjId(), user);
                        // RoleId to UI role-user representation
                        groupRoleIntoDisplayMap(roleIdMap, role, user);
                    }
                }
            }
        }
        sortUsersGroupedByRoles(groupedRoles);
        List<DirectoryNode> roleList = new ArrayList<DirectoryNode>(roleIdMap.values());

        Collections.sort(roleList, DirectoryViewUtil.userRoleComparator);

        return roleList;
    }

	/**
	 * The first user in a role creates the summary node from a copy of that user, labelled with
	 * the role. Later users only set its id and change its counts. Any user who is not available
	 * is counted as busy, because offline users never reach this method.
	 */
	private void groupRoleIntoDisplayMap(Map<DirectoryObjectId, DirectoryNode> roleIdMap, DirectoryObject role, DirectoryNode userNode) {
		DirectoryNode roleUserObj = roleIdMap.get(role.getObjId());
		
		if(roleUserObj == null) {
			roleUserObj = createSingleUserInRoleNode(new DirectoryNode(role), userNode);
		} else {
			roleUserObj.setObjId(role.getObjId());
		}
		
		if(userNode.isPresenceStyleAvailable()) {
			roleUserObj.increaseAvailableCount();
		}
		else { // busy
			roleUserObj.increaseBusyCount();
		}
		roleIdMap.put(role.getObjId(), roleUserObj);
	}

	private void sortUsersGroupedByRoles(Map<DirectoryObjectId, ArrayList<DirectoryNode>> sortedRoles) {
		for(DirectoryObjectId id : sortedRoles.keySet()) {
			Collections.sort(sortedRoles.get(id), DirectoryViewUtil.userRoleComparator);
		}
	}

	/**
	 * Returns null for a role that had no matching user in the last grouping.
	 */
	public List<DirectoryNode> getUsersForRole(DirectoryObjectId roleId) {
		return groupedRoles.get(roleId);
	}

	public Map<DirectoryObjectId, ArrayList<DirectoryNode>> getRolesMap() {
		return groupedRoles;
	}

	// Represents the role in which one or more users are associated
	public static DirectoryNode createSingleUserInRoleNode(DirectoryNode role, DirectoryNode userObj) {
		DirectoryNode user = new DirectoryNode(userObj);

		user.setTagInfo(role.getTag() != null ? role.getTag() : role.getDisplayName());
		user.setAvailableCount(role.getAvailableCount() == null ? 0 : role.getAvailableCount());
		user.setBusyCount(role.getBusyCount());

		return user;
	}
}
