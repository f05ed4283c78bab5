/*
 * Shows the rooms passed in the payload, each swapped for the directory's cached node when one
 * exists, and registers them as active nodes with the type set {"person"}. Rooms and patients both
 * count as relevant. A patient update is mapped to the room row that contains it by
 * getItemIndexToUpdate. Outside search, removal callbacks swap in the cached copy of the matching
 * room, and tapping a row opens that room under its parent.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.LocationListAdapter;
import com.sytetix.android.ui.directory.adapter.RoomListAdapter;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Rooms fragment, containing information (and deterioration status) of the rooms passed in the payload
 *
 */
public class RoomDirectoryFragment extends DirectoryItemsFragment {

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view while the activity is finishing.
        if (getActivity().isFinishing())
            return null;

        // Without a payload, itemsList is left untouched.
        if (getPayload() != null) {
            List<DirectoryNode> rooms = (List<DirectoryNode>) getPayload().get("key.one.payload");
            if (itemsList == null) itemsList = new ArrayList<>();
            else itemsList.clear();
            for (DirectoryNode aRoom : rooms) {
                // The cached node is preferred so the row shows the directory's current copy;
                // otherwise the payload node is used as given.
                if (getDir().isNodeCached(aRoom.getObjId())) {
                    itemsList.add(getDir().getCachedNode(aRoom));
                } else {
                    itemsList.add(aRoom);
                }
            }
            retrievePreviousLocationFromPayload();
        }
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public AbstractNavigationFragment newInstance() {
        return new RoomDirectoryFragment();
    }

    @Override
    protected LocationListAdapter getLocationListAdapter() {
        LocationListAdapter roomListAdapter = new RoomListAdapter(getActivity(), Arrays.asList(getString(R.string.my_rooms)), new HashMap<String, List<DirectoryNode>>(), R.drawable.vcom_dir_cellicon_rooms_a, false, this);
        roomListAdapter.setCustomChildDivider(R.layout.row_divider);
        // Same deterioration-icon rule as the patient list: the preference must be on and the user
        // must have viewing permission.
        roomListAdapter.setShowDeteriorationIcon(getSytetixApp().getSharedPrefs().getPatientsEnhancedView() && getSytetixApp().getLoggedInUser().hasPatientViewingPermission());
        return roomListAdapter;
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
        getDir().setActiveNodesById(listIds, StringUtil.getSetFromStrings("person"), this);
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node) {
        // Patients are accepted so that changes to a room's occupant reach this list.
        return node.isRoom() || node.isPatient();
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition) {
        // childPosition indexes itemsList directly, and the room opens under its parent's id and
        // display name.
        final DirectoryNode room = itemsList.get(childPosition);
        openRoom(room.getParent().getObjId(), room.getParent().getDisplayName(),room);
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.my_rooms);
    }

    @Override
    protected String getListHeader() {
        return getString(R.string.my_rooms);
    }

    @Override
    public void nodeRemoved(DirectoryNode changedNode) {
        // Nodes that are neither rooms nor patients are ignored, even in search mode.
        if (!isNodeTypeValid(changedNode)) return;
        if (searchAction.isSearchMode()) {
            super.nodeRemoved(changedNode);
        } else {
            if (changedNode.getChildren() != null) {
                int indexToReplace = -1;
                DirectoryNode nodeWithChildren = null;
                // Finds the first row that is the changed node itself or one of its children, then
                // swaps in that row's cached copy. For example, a removed patient whose children
                // include room R refreshes R's row.
                for (DirectoryNode node : itemsList) {
                    if (node.getObjId().equals(changedNode.getObjId()) ||
                            changedNode.getChildren().contains(node)) {
                        nodeWithChildren = getDir().getCachedNode(node);
                        indexToReplace = itemsList.indexOf(node);
                        break;
                    }
                }
                if (indexToReplace >= 0 && nodeWithChildren != null) {
                    itemsList.set(indexToReplace, nodeWithChildren);
                }
            }
            // The adapter refreshes even when no row matched.
            updateItemsAdapter(true);
        }
    }

    @Override
    protected int getItemIndexToUpdate(DirectoryNode updatedNode) {
        int index = -1;
        for (int i = 0; i < itemsList.size(); i++) {
            DirectoryNode node = itemsList.get(i);
            if (updatedNode.isRoom()) {
                if (node.getObjId().equals(updatedNode.getObjId())) {
                    index = i;
                    break;
                }
            } else if (updatedNode.isPatient()) {
                List<User> children = node.getChildrenOfType("person");
                if (!CollectionUtil.isNullOrEmpty(children)) {
                    // Each child is read as a Person, which compiles because User is a Person
                    // type.
                    for (Person patient : children) {
                        if (patient.getObjId().equals(updatedNode.getObjId())) {
                            index = i;
                            break;
                        }
                    }
                    // Stops the outer loop once the inner loop has found a match.
                    if (index >= 0) {
                        break;
                    }
                }
            }
        }

        return index;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Rooms";
    }


    /**
     * No subtitle is shown under the title.
     */
    @Override
    protected String getSubtitle() {
        return null;
    }

}
