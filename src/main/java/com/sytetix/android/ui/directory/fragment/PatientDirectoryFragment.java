/*
 * Builds and maintains the list of patient nodes reached through the logged-in user's patient
 * assignments, and registers those nodes as active with the directory so its callbacks keep
 * arriving for them. Outside search mode, the add, update and remove callbacks patch itemsList in
 * place, re-sort it by display name and refresh the adapter. In search mode they hand off to the
 * superclass. Tapping a patient opens the room listed among its location children, or a virtual
 * room built for it when no room is found.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.LocationListAdapter;
import com.sytetix.android.ui.directory.adapter.PatientListAdapter;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.util.DirectoryNodeUtil;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Patients fragment, listing the patients assigned to the logged-in user
 *
 */
public class PatientDirectoryFragment extends DirectoryItemsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view while the activity is finishing, so nothing is inflated during teardown.
        if (getActivity().isFinishing())
            return null;
        // Unlike the rooms screen, the list is not filled here; it is built later through
        // setItemsList from the directory's logged-in user.
        retrievePreviousLocationFromPayload();
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    protected void setItemsList() {
        // The existing list object is cleared and refilled rather than replaced with a new one.
        if (itemsList == null) {
            itemsList = new ArrayList<>();
        } else {
            itemsList.clear();
        }
        DirectoryNode currentUser = getDir().getLoggedInUser();
        List<Assignment> assignments = currentUser.getAssignments();
        // For an unavailable user, shadow assignments are appended to the list obtained from
        // getAssignments() before filtering, so their patients are listed too.
        if (currentUser.isUnavailable()) {
            if (!CollectionUtil.isNullOrEmpty(currentUser.getShadowAssignments())) {
                assignments.addAll(currentUser.getShadowAssignments());
            }
        }
        for (Assignment assignment : assignments) {
            // Only patient assignments produce rows. For example, three assignments of which two
            // are patient assignments give two items.
            if (assignment.isPatientAssignment()) {
                DirectoryObject patientInDir = assignment.getTarget();
                // The directory's cached node is used when one exists; otherwise the raw
                // assignment target is wrapped in a new node.
                if (getDir().isNodeCached(patientInDir.getObjId())) {
                    itemsList.add(getDir().getCachedNode(patientInDir));
                } else {
                    itemsList.add(new DirectoryNode(patientInDir));
                }
            }
        }
        // The rebuilt list is registered as the active node set straight away, so later directory
        // callbacks cover exactly these patients.
        activateListItems();
    }

    @Override
    public AbstractNavigationFragment newInstance() {
        return new PatientDirectoryFragment();
    }

    @Override
    protected LocationListAdapter getLocationListAdapter() {
        // The adapter has a single header and starts with an empty map; rows come from
        // getListItems.
        LocationListAdapter userListAdapter = new PatientListAdapter(getActivity(), Arrays.asList(getString(R.string.my_patients)), new HashMap<>(),
                R.drawable.vcom_dir_cellicon_patient_a, false, this);
        // The deterioration icon appears only when the enhanced patients view preference is on and
        // the user also has patient viewing permission.
        userListAdapter.setShowDeteriorationIcon(getSytetixApp().getSharedPrefs().getPatientsEnhancedView() && getSytetixApp().getLoggedInUser().hasPatientViewingPermission());
        return userListAdapter;
    }

    @Override
    protected List<DirectoryNode> getListItems() {
        return itemsList;
    }

    @Override
    protected void activateListItems() {
        List<DirectoryObjectId> listIds = new ArrayList<>();
        for (DirectoryNode node : itemsList) {
            listIds.add(node.getObjId());
        }
        // Passes the id of every listed node, the type set {"location"} and this fragment as the
        // listener.
        getDir().setActiveNodesById(listIds, Collections.singleton("location"), this);
    }

    @Override
    protected void updateItemsAdapter(boolean updateUI) {
        super.updateItemsAdapter(updateUI);
        // Whatever the list holds, a user with no person assignments gets the empty screen, with
        // the loading layout hidden.
        if (!getSytetixApp().getLoggedInUser().hasPersonAssignments()) {
            configureEmptyScreen(true);
            displayLoadingLayout(false);
        }
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node) {
        // Both patients and rooms are accepted as relevant node types.
        return node.isPatient() || node.isRoom();
    }

    @Override
    protected void openNextScreen(final int groupPosition, final int position) {
        // Only position indexes itemsList and groupPosition is ignored, which relies on the
        // adapter showing a single group.
        DirectoryNode patient = itemsList.get(position);
        DirectoryNode room = null;
        List<User> children = patient.getChildrenOfType("location");
        if (!CollectionUtil.isNullOrEmpty(children)) {
            // The first location child that is a room wins, and any later rooms are skipped.
            for (User user : children) {
                if (user.isRoom()) {
                    room = new DirectoryNode(user);
                    break;
                }
            }
        }
        if (room == null) {
            // Without a real room, a virtual room is created so the room screen can still be
            // opened.
            room = DirectoryNodeUtil.createVirtualRoom(getString(R.string.virtual_room_display_name));
        }
        // The patient is attached as a child of whichever room was chosen before the room is
        // opened with no parent id and an empty parent name.
        room.addChild(patient);
        openRoom(null, "", room);
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.my_patients);
    }

    @Override
    protected String getListHeader() {
        return getString(R.string.my_patients);
    }

    @Override
    public void nodesAdded(List<DirectoryNode> directoryNodes) {
        // Outside search, additions follow the same path as updates, so a new patient is inserted
        // or replaced through updateItemsList.
        if (searchAction.isSearchMode()) {
            super.nodesAdded(directoryNodes);
        } else {
            nodesUpdated(directoryNodes);
        }
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> updatedNodes) {
        if (searchAction.isSearchMode()) {
            super.nodesUpdated(updatedNodes);
        } else {
            boolean updateUI = false;
            for (DirectoryNode node : updatedNodes) {
                conditionalActionBarUpdate(node);
                // A change to the logged-in user may change its assignments, so the whole list is
                // rebuilt and re-activated.
                if (getDir().isLoggedInUser(node)) {
                    setItemsList();
                    updateUI = true;
                } else if (node.isPatient()) {
                    DirectoryNode loggedInPerson = getDir().getLoggedInUser();
                    // A patient is inserted or replaced only if the logged-in user is assigned to
                    // it, and updateItemsList always reports true.
                    if (DirectoryNodeUtil.isAssignedToPatient(loggedInPerson, node.getObjId())) {
                        updateUI = updateItemsList(node);
                    }
                }
            }
            if (updateUI) {
                // Sorting and the adapter refresh run once after the loop, not once per node.
                Collections.sort(itemsList, directoryNodeDisplayNameComparator);
                updateItemsAdapter(true);
            }
        }
    }

    @Override
    public void nodeRemoved(DirectoryNode changedNode) {
        if (searchAction.isSearchMode()) {
            super.nodeRemoved(changedNode);
        } else if (changedNode.isPerson()) {
            Set<User> users = changedNode.getChildren();
            if (!CollectionUtil.isNullOrEmpty(users)) {
                for (User user : users) {
                    if (user.isUser() && getDir().isLoggedInUser(user.getObjId())) {
                        removeItemFromList(changedNode);
                        updateItemsAdapter(true);
                        return;
                    }
                }
            }
            updateItemsList(changedNode);
            updateItemsAdapter(true);
        } else if (changedNode.isRoom()) {
            // For a removed room, each patient child is wrapped and sent through updateItemsList,
            // which replaces the patient's row or appends it.
            Set<User> users = changedNode.getChildren();
            if (!CollectionUtil.isNullOrEmpty(users)) {
                for (User user : users) {
                    if (user.isPatient()) {
                        updateItemsList(new DirectoryNode(user));
                    }
                }
            }
            updateItemsAdapter(true);
        }
    }

    /**
     * Replaces the row that getItemIndexToUpdate finds with the cached node. With no match, the
     * node is appended, preferring the cached copy. It returns true in every case, so callers
     * always refresh.
     */
    private boolean updateItemsList(DirectoryNode node) {
        int index = getItemIndexToUpdate(node);
        if (index >= 0) {
            itemsList.set(index, getDir().getCachedNode(node));
        } else {
            if (getDir().isNodeCached(node.getObjId())) {
                itemsList.add(getDir().getCachedNode(node));
            } else {
                itemsList.add(node);
            }
        }
        return true;
    }

    @Override
    public void searchResultCompleted() {
        super.searchResultCompleted();
        // After a search completes for a user with no person assignments, the empty-screen state
        // is switched off, while cancelSearch switches it back on.
        if (!getSytetixApp().getLoggedInUser().hasPersonAssignments()) {
            configureEmptyScreen(false);
        }
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        // Restores the same empty-screen and loading state that updateItemsAdapter sets.
        if (!getSytetixApp().getLoggedInUser().hasPersonAssignments()) {
            configureEmptyScreen(true);
            displayLoadingLayout(false);
        }
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Patients";
    }

    @Override
    protected int getNoItemsImageResource() {
        return R.drawable.vcom_dir_patient_patient_icon_a;
    }

    @Override
    protected int getNoItemsTextResource() {
        return R.string.no_patient;
    }

    /**
     * No subtitle is shown under the title.
     */
    @Override
    protected String getSubtitle() {
        return null;
    }
}
