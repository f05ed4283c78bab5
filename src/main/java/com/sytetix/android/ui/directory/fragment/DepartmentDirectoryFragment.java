/*
 * Lists the facility's departments from the directory cache under one header and opens a
 * department profile when a row is tapped. The shared base class provides loading, sorting,
 * search, swipes and live node updates. This subclass supplies the department filter, the cached
 * department ids, the strings, the icon and the empty-screen resources.
 */
package com.sytetix.android.ui.directory.fragment;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.LocationListAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DepartmentDirectoryFragment extends DirectoryItemsFragment {

    @Override
    public DepartmentDirectoryFragment newInstance() {
        return new DepartmentDirectoryFragment();
    }

    @Override
    protected LocationListAdapter getLocationListAdapter() {
        // The adapter begins with one header and an empty child map. Children are attached later,
        // when the base class calls update.
        return new LocationListAdapter(getActivity(), Arrays.asList(getString(R.string.departments)),
                new HashMap<String, List<DirectoryNode>>(), R.drawable.vcom_dir_cellicon_departments_a, false, this);
    }

    @Override
    protected List<DirectoryNode> getListItems() {
        // Resolves the cached department ids to nodes. The result becomes the base class's
        // itemsList, which the base class then sorts and appends to.
        return getDir().getCachedNodesById(getDir().getCachedDepartmentIds());
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition) {
        openDepartmentProfile(itemsAdapter.getChild(groupPosition, childPosition));
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.departments);
    }

    @Override
    protected String getListHeader() {
        return getString(R.string.departments);
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node) {
        // Only department nodes from live add and update notifications are merged into this list.
        return node.isDepartment();
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected void activateListItems() {

    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Departments";
    }

    @Override
    protected int getNoItemsImageResource() {
        return R.drawable.vcom_menu_no_departments_a;
    }

    @Override
    protected int getNoItemsTextResource() {
        return R.string.no_departments_in_facility;
    }
}
