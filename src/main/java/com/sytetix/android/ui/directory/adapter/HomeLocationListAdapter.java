package com.sytetix.android.ui.directory.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;

import java.util.List;
import java.util.Map;

/**
 * A location list adapter with a default unit row in the "my units" group.
 * Shows an empty group view for the first group if its header is hidden.
 */
public class HomeLocationListAdapter extends LocationListAdapter {

    private int defaultUnitIconResourceId;
    /**
     * Set by the map-based constructor and update, cleared by the list-based update. Keyed by group header, each
     * list gives the icons for that group's rows in order.
     */
    private Map<String, List<Integer>> groupItemsIcons;
    private boolean hasDefaultUnit;

    public HomeLocationListAdapter(Context context, List<String> listHeaders,
            Map<String, List<DirectoryNode>> headerToUserListMap, List<Integer> locationResourceIcons,
            boolean showFirstHeader, boolean hasDefaultUnit, int defaultUnitIconResourceId,
            CompoundButton.OnCheckedChangeListener defaultUnitIconClickListener) {
        super(context, listHeaders, headerToUserListMap, locationResourceIcons, showFirstHeader,
                defaultUnitIconClickListener);
        this.defaultUnitIconResourceId = defaultUnitIconResourceId;
        this.hasDefaultUnit = hasDefaultUnit;
    }

    public HomeLocationListAdapter(Context context, List<String> listHeaders,
            Map<String, List<DirectoryNode>> headerToUserListMap,
            Map<String, List<Integer>> groupItemsIcons, boolean showFirstHeader,
            boolean hasDefaultUnit, int defaultUnitIconResourceId,
            CompoundButton.OnCheckedChangeListener defaultUnitIconClickListener) {
        // The base class gets the first header's icon list, so listHeaders must hold at least one
        // header with an entry in groupItemsIcons.
        super(context, listHeaders, headerToUserListMap, groupItemsIcons.get(listHeaders.get(0)),
                showFirstHeader, defaultUnitIconClickListener);
        this.groupItemsIcons = groupItemsIcons;
        this.defaultUnitIconResourceId = defaultUnitIconResourceId;
        this.hasDefaultUnit = hasDefaultUnit;
    }

    /**
     * Expands every group. The first group gets an empty view if its header is hidden,
     * every other group shows its header.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View headerView,
            ViewGroup parent) {
        // With search results showing, the base class draws group headers and this class's
        // hidden-first-header rule does not apply.
        if (searchAction.hasSearchResults()) {
            return super.getGroupView(groupPosition, isExpanded, headerView, parent);
        } else {
            ((ExpandableListView) parent).expandGroup(groupPosition);
            View view;
            // Only group 0 can be hidden; every later group always shows its name.
            if (groupPosition < 1 && !showFirstHeader) {
                // Hidden header of the first group
                view = layoutInflater.inflate(R.layout.row_empty_invisible, null);
            } else {
                view = layoutInflater.inflate(R.layout.directory_group_row_two, null);
                ((TextView) view.findViewById(R.id.directory_group_name))
                .setText(getGroup(groupPosition));
            }
            return view;
        }
    }

    /**
     * Uses the default unit icon only for the first child of the "my units" group.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        if (searchAction.hasSearchResults()) {
            return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }
        // Show the default unit icon for the first child of the "my units" group
        if (headers.get(groupPosition).equals(context.getString(R.string.my_units))
                && childPosition == 0 && hasDefaultUnit) {
            View view = getLocationRowView(groupPosition, childPosition, convertView,
                    defaultUnitIconResourceId);
            // Shows the default unit divider line
            if (!isLastChild) {
                // The divider separates the default unit from the rows below it, so it is not
                // shown when the default unit is the only row.
                View divider = view.findViewById(R.id.default_location_divider);
                divider.setVisibility(View.VISIBLE);
            }
            return view;
        } else {
            // Icon at the child position, or the group's last icon if there are fewer icons than children
            List<Integer> icons = groupItemsIcons != null
                    ? groupItemsIcons.get(headers.get(groupPosition)) : locationResourceIcons;
            int iconPosition = childPosition > icons.size() - 1 ? icons.size() - 1 : childPosition;
            // With 3 icons in the group, child 1 gets index 1 and child 5 gets index 2. The
            // group's icon list must hold at least one icon.
            View view = getLocationRowView(groupPosition, childPosition, convertView,
                    icons.get(iconPosition));
            // A recycled convertView may come from a default unit row with its divider showing, so
            // it is hidden again here.
            View divider = view.findViewById(R.id.default_location_divider);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Updates the data and the location icons.
     * @param hasDefaultUnit whether the user has at least one default unit
     */
    public void update(List<Integer> listIcons, List<String> allListHeaders,
            Map<String, List<DirectoryNode>> headerToUserListMap, boolean hasDefaultUnit) {
        // Replaces the base class's list; groupItemsIcons is cleared so child rows use this list.
        locationResourceIcons = listIcons;
        this.groupItemsIcons = null;
        this.hasDefaultUnit = hasDefaultUnit;
        // The fields are set first because super.update calls notifyDataSetChanged, so the redraw
        // reads the new icons and flag.
        super.update(allListHeaders, headerToUserListMap);
    }

    public void update(Map<String, List<Integer>> groupItemsIcons, List<String> allListHeaders,
            Map<String, List<DirectoryNode>> headerToUserListMap, boolean hasDefaultUnit) {
        this.groupItemsIcons = groupItemsIcons;
        this.hasDefaultUnit = hasDefaultUnit;
        // Set before super.update so the redraw triggered there sees the new icons and default
        // unit flag.
        super.update(allListHeaders, headerToUserListMap);
    }
}
