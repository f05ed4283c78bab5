/*
 * Lists the facility's buildings from the directory cache as one titled group and opens a
 * building's profile when a row is tapped. The base class handles loading, sorting, search, swipes
 * and live updates. This subclass supplies the node filter, the cached building ids, the strings,
 * the icon and the empty-screen resources.
 */
package com.sytetix.android.ui.directory.fragment;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.LocationListAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BuildingDirectoryFragment extends DirectoryItemsFragment {

    @Override
    public BuildingDirectoryFragment newInstance() {
        return new BuildingDirectoryFragment();
    }

    @Override
    protected LocationListAdapter getLocationListAdapter() {
        // The adapter starts with a single header and no children. The base class later fills the
        // map under the same header text, taken from getListHeader.
        return new LocationListAdapter(getActivity(), Arrays.asList(getString(R.string.site_buildings)),
                new HashMap<String, List<DirectoryNode>>(), R.drawable.vcom_dir_cellicon_buildings_a, false, this);
    }

    @Override
    protected List<DirectoryNode> getListItems() {
        return super.getDir().getCachedNodesById(super.getDir().getCachedBuildingIds());
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition) {
        // The tapped building node is passed on together with this screen's title.
        openBuildingProfile(itemsAdapter.getChild(groupPosition, childPosition), getTitleName());
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.site_buildings);
    }

    @Override
    protected String getListHeader() {
        return getString(R.string.site_buildings);
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node) {
        return node.isBuilding();
    }

    /**
     * Returning null replaces the base subtitle, so neither the previous view's title nor the
     * group-message subtitle appears on this screen.
     */
    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected void activateListItems() {

    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Buildings";
    }

    @Override
    protected int getNoItemsImageResource() {
        return R.drawable.vcom_menu_no_departments_a;
    }

    @Override
    protected int getNoItemsTextResource() {
        return R.string.no_buildings_in_facility;
    }

}
