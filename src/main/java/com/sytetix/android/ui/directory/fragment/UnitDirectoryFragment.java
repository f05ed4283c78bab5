/*
 * Lists the units under parentId in a single units group. Rows come from the directory cache, and
 * each row's favorite flag is re-read from preference storage on every call. activateListItems
 * subscribes this fragment to the parent's "location" children. Tapping opens the unit profile,
 * and swiping is gated by call transfer and search state.
 */
package com.sytetix.android.ui.directory.fragment;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.LocationListAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnitDirectoryFragment extends DirectoryItemsFragment {
	
	@Override
	public UnitDirectoryFragment newInstance() {
		return new UnitDirectoryFragment();
	}

	@Override
	protected LocationListAdapter getLocationListAdapter() {
		return new LocationListAdapter(navigationActivity, Arrays.asList(getString(R.string.header_units)),
				new HashMap<String, List<DirectoryNode>>(), R.drawable.vcom_dir_cellicon_units_a, true, 
				this);
	}

	@Override
	protected List<DirectoryNode> getListItems() {
		// The cache returns children of the node types the parent allows; isNodeTypeValid then
		// limits rows to units.
		List<DirectoryNode> nodes = getDir().getCachedChildren(parentId, parentId.getChildNodeTypes());
		
		for (DirectoryNode directoryNode : nodes) {
			// The favorite flag is refreshed here, so a toggle elsewhere shows up the next time
			// items are fetched.
			directoryNode.setFavorite(getSytetixApp().getPreferenceStorage().isFavorite(directoryNode.getObjId()));
		}
		return nodes;
	}

	@Override
	protected void activateListItems() {
		Set<String> activeChildren = new HashSet<String>();
		activeChildren.add("location");
		getDir().setActiveChildren(parentId, activeChildren, this);
	}

	@Override
	protected void openNextScreen(int groupPosition, int childPosition) {
		DirectoryNode child = itemsAdapter.getChild(groupPosition, childPosition);
		// Passes parentName so the unit profile knows where it was opened from.
		openUnitProfile(child, parentName);
	}

	@Override
	protected boolean isNodeTypeValid(DirectoryNode node) {
		return node.isUnit();
	}

	@Override
	protected String getTitleName() {
		return getString(R.string.header_units);
	}

	@Override
	protected String getListHeader() {
		return getString(R.string.header_units);
	}

	@Override
	public boolean canSwipeLocationNode(int groupPosition, int childPosition) {
		boolean inSearchMode = inSearchMode();
		
		// A call transfer in progress blocks every swipe, whatever the search state.
		if (getVoiceInfo().transferringCall()) {
			return false;
		}
		
		if (!inSearchMode) {
			return true;
		}
		
		// In search mode a row can be swiped only when it can be set as a favorite.
		if (canSetToFavorite(groupPosition, childPosition)) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean canExecuteAfterSwipe() {
		return true;
	}

	@Override
	public String getAnalyticsDirectoryName() {
		return "Units";
	}

	@Override
	protected int getNoItemsImageResource() {
		return R.drawable.vcom_dir_location_no_unit_a;
	}

	@Override
	protected int getNoItemsTextResource() {
		return R.string.no_units_in_building;
	}
}
