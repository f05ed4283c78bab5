/*
 * Builds the directory home screen for the logged-in user as grouped rows, each group keyed by its
 * header string. The fixed "my stuff" group (patients, rooms, favorites) comes first, then units,
 * teams and department. The user's assignments are walked into the teams, units and rooms
 * collections, and generateItems then rebuilds the headers, items and icons maps in display order.
 * Resuming, cancelling a search, a directory update or remove message, or an update to the
 * logged-in user's node each reload the user data and rebuild the groups. Tapping a row opens a
 * profile or a list screen chosen by the row's node type.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.adapter.HomeLocationListAdapter;
import com.sytetix.android.ui.directory.adapter.LocationListAdapter;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.NavigationConstants;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class SuperHomeDirectoryFragment extends DirectoryItemsFragment {

	protected static Logger log = Logger.getLogger(SuperHomeDirectoryFragment.class.getName());

	/**
	 * Group rows keyed by header text; generateItems replaces this map on every rebuild.
	 */
	Map<String, List<DirectoryNode>> superhomeItems = new HashMap<String, List<DirectoryNode>>();

	/**
	 * Icon resources per header, parallel to superhomeItems: the icon at index i belongs to row i
	 * of the same group, or a one-element list serves the whole group.
	 */
	Map<String, List<Integer>> icons = new HashMap<String, List<Integer>>();
	/**
	 * Header strings in display order; the adapter walks these to look up the two maps.
	 */
	List<String> headers = new ArrayList<String>();

	List<DirectoryNode> teams ;
	List<DirectoryNode> units ;
	/**
	 * A set, so a user who is a child of several assigned units is collected once under the set's
	 * equality rules.
	 */
	Set<DirectoryNode> rooms ;
	List<DirectoryNode> department;

	DirectoryObject defaultUnit;

    DirectoryNode loggedInUser;

    List<Assignment> assignments;

	@Override
	public void onResume() {
		// Reads the user, assignments, department and default unit before anything that builds
		// groups from them.
		retrieveUserData();
		List<DirectoryObjectId> activeNodes = new ArrayList<DirectoryObjectId>();
		activeNodes.add(getDir().getLoggedInUser().getObjId());
		// Registers the logged-in user as the active node with this fragment as listener, so
		// changes to that user arrive through nodesUpdated.
		super.getDir().setActiveNodesById(activeNodes, this);
		retrievePreviousLocationFromPayload();
		// These collections must be non-null before any generateItems call, since
		// populateDataLists appends to them.
		teams = new ArrayList<DirectoryNode>();
        units = new ArrayList<DirectoryNode>();
        rooms = new HashSet<DirectoryNode>();
        super.onResume();
        // Forces a full rebuild: clears the collections and regenerates every group.
        updateItemsAdapter(true);
	}

    public void retrieveUserData() {
        loggedInUser = getDir().getLoggedInUser();
        assignments = loggedInUser.getAllAssignments();

        if (loggedInUser.getDepartment() != null) {
            // A single-element list, so the department group always holds exactly one row.
            department = Arrays.asList(new DirectoryNode(loggedInUser.getDepartment()));
        }

        defaultUnit = loggedInUser.getDefaultUnit();
    }

	@Override
	protected void activateListItems() {

	}

	@Override
	protected LocationListAdapter getLocationListAdapter() {
		generateItems();
		// Hides the first header when it is the "my stuff" group; generateItems always adds that
		// group first.
		boolean showFirstHeader = headers.isEmpty() || !headers.get(0).equals(getString(R.string.super_home_my_stuff));
		return new HomeLocationListAdapter(getActivity(), headers, superhomeItems, icons, showFirstHeader, getDir().getLoggedInUser().hasDefaultUnit(),
				R.drawable.vcom_dir_cellicon_primaryunit_a, this);
	}

	@Override
	protected String getSubtitle() {
		return null;
	}

	@Override
	protected List<DirectoryNode> getListItems() {
		return null;
	}

    private void populateDataLists() {
        // Appends to teams, units and rooms without clearing them, so callers reset these
        // collections first to avoid stale rows.
        for (Assignment assignment : assignments) {
            DirectoryObject target = assignment.getTarget();
            if (target.isTeam()) {
                if (!teams.contains(target)) {
                    DirectoryNode node = new DirectoryNode(target);
                    node.setFavorite(getSytetixApp().getPreferenceStorage().isFavorite(node.getObjId()));
                    teams.add(node);
                }
            } else if (target.isLocation()) {
                Location location = (Location) target;
                if (location.isUnit()) {
                    boolean listed = false;
                    // Scans every unit and ORs the id matches together, so a unit assigned twice
                    // is added once.
                    for (DirectoryNode unit : units) {
                        listed = listed || unit.getObjId().equals(location.getObjId());
                    }
                    if (!listed) {

                        DirectoryNode node = new DirectoryNode(location);
                        node.setFavorite(getSytetixApp().getPreferenceStorage().isFavorite(node.getObjId()));
                        // The default unit goes to the front so addMyUnits can keep it pinned
                        // above the sorted units.
                        if (defaultUnit != null && defaultUnit.getObjId().equals(location.getObjId())) {
                            units.add(0, node);
                        } else {
                            units.add(node);
                        }
                        if (location.getChildren() != null) {
                            // Each child of an assigned unit becomes a room row. The cached node
                            // is preferred when one exists, and the parent is set either way so
                            // the room list knows which unit it belongs to.
                            for (User user : location.getChildren()) {
                                if (getDir().isNodeCached(user.getObjId())) {
                                    DirectoryNode nodeUser = getDir().getCachedNode(user);
                                    nodeUser.setParent(location);
                                    rooms.add(nodeUser);
                                } else {
                                    DirectoryNode nodeUser = new DirectoryNode(user);
                                    nodeUser.setParent(location);
                                    rooms.add(nodeUser);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * The local icons list shadows the field, so the field is written through this.icons at the
	 * end. Icons are added in the same order as rows. For example, with no patients and rooms
	 * present, rows are [rooms, favorites] and icons are [rooms icon, favorites icon]. The
	 * favorites row is always present.
	 */
	private void addMyPatientsRoomsFavorites(boolean hasMyPatients, boolean hasMyRooms) {
        List<DirectoryNode> favoritesContents = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();

        if (hasMyPatients) {
            icons.add(R.drawable.vcom_dir_cellicon_patient_a);
            DirectoryNode patients = new DirectoryNode(getString(R.string.my_patients),
                    DirectoryNode.DirectoryNodeType.SUPER_HOME_MY_PATIENTS);
            favoritesContents.add(patients);
        }

        if (hasMyRooms) {
            icons.add(R.drawable.vcom_dir_cellicon_rooms_a);
            DirectoryNode roomsNode = new DirectoryNode(getString(R.string.my_rooms),
                    DirectoryNode.DirectoryNodeType.SUPER_HOME_MY_ROOMS);
            favoritesContents.add(roomsNode);
        }

        icons.add(R.drawable.vcom_dir_cellicon_favorites_a);
        DirectoryNode favorites = new DirectoryNode(getString(R.string.super_home_my_favorites_item),
                DirectoryNode.DirectoryNodeType.SUPER_HOME_MY_FAVORITES);
        favoritesContents.add(favorites);

        headers.add(getString(R.string.super_home_my_stuff));
        superhomeItems.put(getString(R.string.super_home_my_stuff), favoritesContents);
        this.icons.put(getString(R.string.super_home_my_stuff), icons);
	}

	/** Whether the first of the user's units is the default unit. */
	private boolean isDefaultUnitFirst() {
        return defaultUnit != null && !units.isEmpty() && defaultUnit.getObjId().equals(units.get(0).getObjId());
	}

	/**
	 * Sorts units by display name while keeping a leading default unit on top. For example,
	 * [Default, C, A] becomes [Default] plus sorted [A, C], giving [Default, A, C]. With no
	 * default unit first, the whole list is sorted. No units means no group and no header.
	 */
	private void addMyUnits() {
        if (!units.isEmpty()) {
            if (loggedInUser.hasDefaultUnit() && isDefaultUnitFirst()) {
                DirectoryNode defaultNode = units.remove(0);
                Collections.sort(units, directoryNodeDisplayNameComparator);
                units.add(0, defaultNode);
            } else {
                Collections.sort(units, directoryNodeDisplayNameComparator);
            }
            headers.add(this.getString(R.string.my_units));
            superhomeItems.put(this.getString(R.string.my_units), units);
            icons.put(this.getString(R.string.my_units), Arrays.asList(com.sytetix.android.R.drawable.vcom_dir_cellicon_units_a));
        }
    }

    private void addDepartment() {
        if (loggedInUser.getDepartment() != null) {
            headers.add(this.getString(R.string.my_department));
            superhomeItems.put(this.getString(R.string.my_department), department);
            icons.put(this.getString(R.string.my_department), Arrays.asList(R.drawable.vcom_dir_cellicon_departments_a));
        }
    }

    private void addTeams() {
        if (!teams.isEmpty()) {
            Collections.sort(teams, directoryNodeDisplayNameComparator);
            headers.add(this.getString(com.sytetix.android.R.string.my_teams));
            superhomeItems.put(this.getString(com.sytetix.android.R.string.my_teams), teams);
            icons.put(this.getString(com.sytetix.android.R.string.my_teams), Arrays.asList(R.drawable.vcom_dir_cellicon_teams_a));
        }
    }

	/**
	 * Group order here fixes header order on screen: my stuff, units, teams, department.
	 */
	private Map<String, List<DirectoryNode>> generateItems() {

        populateDataLists();

		icons = new HashMap<String, List<Integer>>();
		superhomeItems = new HashMap<String, List<DirectoryNode>>();
		headers = new ArrayList<String>();

		// Patients are shown only with viewing permission and person assignments. Rooms are shown
		// only when the server version is not smaller than "3.5.0" and at least one room was
		// collected.
		addMyPatientsRoomsFavorites(loggedInUser.hasPatientViewingPermission() && loggedInUser.hasPersonAssignments(), !ProtocolUtil.isVersionSmaller(AbstractSytetixApplication.getServerVersion(), "3.5.0") && !rooms.isEmpty());

		addMyUnits();

        addTeams();

        addDepartment();
		
		return superhomeItems;
	}

    @Override
    protected void updateItemsAdapter(boolean refresh) {
		// Does nothing while detached or while search results own the list.
		if (isAdded() == false || searchAction.isSearchMode()) {
			return;
		}

        // Without refresh, the adapter is redrawn from the current maps, which is enough after a
        // favorite toggle.
        if (refresh) {
            teams.clear();
            units.clear();
            rooms.clear();
            generateItems();
        }

        ((HomeLocationListAdapter) itemsAdapter).update(icons, headers, superhomeItems, isDefaultUnitFirst());

        // Hides the loading layout once the groups are handed to the adapter.
        displayLoadingLayout(false);
        itemsAdapter.setSearchAction(searchAction);
    }

	@Override
	protected boolean isNodeTypeValid(DirectoryNode node) {
		return false;
	}

	@Override
	protected void openNextScreen(int groupPosition, int childPosition) {
		// Dispatches on node type. A row matching none of the checks does nothing.
		DirectoryNode node = itemsAdapter.getChild(groupPosition, childPosition);
		if(node.isUnit()){
			openUnitProfile(node);
		}else if(node.isDepartment()){
			openDepartmentProfile(node);
		}else if(node.isTeam()){
			openTeamProfile(node);
		}else if(node.isSuperHomeMyRooms()){
			openRoomList(getTitleName());
		}else if(node.isSuperHomemMyPatients()){
			openPatientList(getTitleName());
		}else if(node.isSuperHomeMyFavorites()){
			openFavoriteList(getTitleName());
		}
	}

	private void openRoomList(String heading) {
        Bundle bundle = new Bundle();
        // The room set is copied into a list for the bundle, and the next screen receives the
        // rooms of all assigned units.
        bundle.putSerializable("key.one.payload", new ArrayList<DirectoryNode>(rooms));
        bundle.putString("key.previous_location.payload", heading);
        navigationListener.pushDirectoryFragment(NavigationConstants.MY_ROOMS_SUPER_HOME_FRAGMENT, bundle,
                AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
    }

	private void openPatientList(String heading) {
        Bundle bundle = new Bundle();
        bundle.putString("key.previous_location.payload", heading);
        navigationListener.pushDirectoryFragment(NavigationConstants.MY_PATIENTS_SUPER_HOME_FRAGMENT, bundle,
                AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
    }

	private void openFavoriteList(String heading) {
        Bundle bundle = new Bundle();
        bundle.putString("key.previous_location.payload", heading);
        navigationActivity.pushDirectoryFragment(NavigationConstants.FAVORITES_FRAGMENT_ID, bundle,
                AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
    }

	@Override
	protected String getTitleName() {
		return getString(R.string.super_home_title);
	}

	@Override
	protected String getListHeader() {
		return getString(R.string.departments);
	}

	@Override
	public boolean canSwipeLeft(int groupPosition, int childPosition) {
		DirectoryNode node = itemsAdapter.getChild(groupPosition, childPosition);
		// Only unit and team rows can be swiped; the my-stuff rows and the department row cannot.
		return node.isUnit() || node.isTeam();
	}

	@Override
	public boolean canSwipeRight(int groupPosition, int childPosition) {
		// Right swipes follow the same rule as left swipes.
		return canSwipeLeft(groupPosition, childPosition);
	}

	@Override
	public boolean canExecuteAfterSwipe() {
		return true;
	}

	@Override
	public String getAnalyticsDirectoryName() {
		return "Home";
	}

	@Override
	public AbstractNavigationFragment newInstance() {
		return new SuperHomeDirectoryFragment();
	}
	
	@Override
	public void nodesUpdated(List<DirectoryNode> nodes) {
		// In search mode the base class handles updates to the result list.
		if (searchAction.isSearchMode()) {
			super.nodesUpdated(nodes);
			return;
		}

        for (DirectoryNode node : nodes) {
            // Rebuilds once, and only when the batch contains the logged-in user. The return stops
            // further matches from triggering extra rebuilds.
            if (node.getObjId().equals(loggedInUser.getObjId())) {
                assignments = loggedInUser.getAllAssignments();
                updateItemsAdapter(true);
                return;
            }
        }
	}

	@Override
	public void onOptionClick(int optionId, int groupPosition, int childPosition) {
		// Every option toggles the tapped row's favorite state, then redraws without regenerating
		// the groups.
		DirectoryNode node = itemsAdapter.getChild(groupPosition, childPosition);
		toggleFavoriteNode(node);
		updateItemsAdapter(false);
		swipeTouchDetector.resetView();
	}

	@Override
	public void handleVapMessage(int messageType, Object body) {
		super.handleVapMessage(messageType, body);
		switch (messageType) {
            // Both message types rerun the same reload as onResume. The refresh then clears and
            // refills teams, units and rooms.
            case SytetixIpcDirectoryMessageType.DIRECTORY_UPDATE_MSG_TYPE:
            case SytetixIpcDirectoryMessageType.DIRECTORY_REMOVE_MSG_TYPE:
                retrieveUserData();
                List<DirectoryObjectId> activeNodes = new ArrayList<DirectoryObjectId>();
                activeNodes.add(getDir().getLoggedInUser().getObjId());
                super.getDir().setActiveNodesById(activeNodes, this);
                retrievePreviousLocationFromPayload();
                updateItemsAdapter(true);
                break;
        }
	}
	
	@Override
	public void cancelSearch() {
		super.cancelSearch();
		// Leaving search restores the home groups with a full reload, since search mode suppressed
		// updates meanwhile.
		retrieveUserData();
		List<DirectoryObjectId> activeNodes = new ArrayList<DirectoryObjectId>();
		activeNodes.add(getDir().getLoggedInUser().getObjId());
		super.getDir().setActiveNodesById(activeNodes, this);
		retrievePreviousLocationFromPayload();
		updateItemsAdapter(true);
	}

	@Override
	protected void setItemsList() {

	}
}
