/*
 * Feeds an ExpandableListView with directory nodes grouped under header strings, drawing each
 * child as a location row with an icon chosen per group. While the inherited search state has
 * results, child, group and row lookups defer to AbstractSearchAdapter; otherwise they read the
 * headers list and headerToUserListMap directly. Group views expand their group each time they are
 * drawn, so every group stays open, and update swaps the data and calls notifyDataSetChanged so
 * the list redraws.
 */
package com.sytetix.android.ui.directory.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.search.AbstractSearchAdapter;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An adapter for grouped location lists, with one icon per group.
 * Shows an empty group view if there is no header to show.
 */
public class LocationListAdapter extends AbstractSearchAdapter implements SwipeTouchDetector.SwipeAdapterInterface {

    /**
     * One icon per group, indexed by group position in getChildView, or a single icon for all groups.
     */
    protected List<Integer> locationResourceIcons;
    /**
     * Cleared only by the map-only constructor; while false, every group view is the invisible
     * empty row.
     */
    protected boolean showHeaders = true;
    protected boolean showFirstHeader = true;

    public LocationListAdapter(Context context, List<String> listHeaders,
            Map<String, List<DirectoryNode>> headerToUserListMap, List<Integer> locationResourceIcons,
            boolean showFirstHeader, CompoundButton.OnCheckedChangeListener checkboxListener) {
        super(context, listHeaders, headerToUserListMap, checkboxListener);
        this.showFirstHeader = showFirstHeader;
        this.locationResourceIcons = locationResourceIcons;
    }

    public LocationListAdapter(Context context, Map<String, List<DirectoryNode>> headerToUserListMap,
            List<Integer> locationResourceIcons, CompoundButton.OnCheckedChangeListener checkboxListener) {
        // Header order follows the map's key-set iteration order, and headers start hidden, since
        // showFirstHeader is passed as false and showHeaders is cleared right after.
        this(context, new ArrayList<>(headerToUserListMap.keySet()), headerToUserListMap,
                locationResourceIcons, false, checkboxListener);
        showHeaders = false;
    }

    public LocationListAdapter(Context context, List<String> listHeaders,
            Map<String, List<DirectoryNode>> headerToUserListMap, int locationResourceIcon,
            boolean showHeader, CompoundButton.OnCheckedChangeListener checkboxListener) {
        // The single icon becomes a one-element list used for every group.
        this(context, listHeaders, headerToUserListMap, Arrays.asList(locationResourceIcon), showHeader,
                checkboxListener);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in the map counts as an empty group rather than failing.
        List<DirectoryNode> children = headerToUserListMap.get(headers.get(groupPosition));
        return children != null ? children.size() : 0;
    }

    @Override
    public DirectoryNode getChild(int groupPosition, int childPosition) {
        if (searchAction.hasSearchResults()) {
            return super.getChild(groupPosition, childPosition);
        } else {
            // A group position past the end of headers yields null instead of an index error.
            if (headers.size() > groupPosition) {
                List<DirectoryNode> children = headerToUserListMap.get(headers.get(groupPosition));
                return children.get(childPosition);
            }
            return null;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (searchAction.hasSearchResults()) {
            return super.getGroupView(groupPosition, isExpanded, convertView, parent);
        } else {
            View view;
            // Groups 0 and 1 use the message header layout, and later groups use the plain
            // two-line row.
            if (groupPosition <= 1) {
                view = layoutInflater.inflate(R.layout.directory_group_msg_header, null);
            } else {
                view = layoutInflater.inflate(R.layout.directory_group_row_two, null);
            }
            ((ExpandableListView) parent).expandGroup(groupPosition);
            // A header is written only when headers are shown and either this is not the first
            // group or showFirstHeader is set; for example group 0 with showFirstHeader false
            // falls through to the invisible row, and the layout inflated above is not returned.
            if (showHeaders && (groupPosition >= 1 || showFirstHeader)) {
                ((TextView) view.findViewById(R.id.directory_group_name))
                        .setText(getGroup(groupPosition));
                return view;
            } else {
                // No headers, or hide the header of the first group
                return layoutInflater.inflate(R.layout.row_empty_invisible, null);
            }
        }
    }

    /**
     * With more than one icon, the list needs an entry for every group position: icons [a, b]
     * cover groups 0 and 1 only, so group 2 would index past the end.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        if (searchAction.hasSearchResults()) {
            return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        } else {
            // The icon is picked by group position, unless locationResourceIcons holds a single
            // icon for every group.
            return getLocationRowView(groupPosition, childPosition, convertView,
                    locationResourceIcons.get(locationResourceIcons.size() == 1 ? 0 : groupPosition));
        }
    }

    /**
     * @return the child position of the view's location holder tag if present, -1 otherwise
     */
    @Override
    public int getChildPositionForView(View view) {
        // A null tag or a tag of another type fails the instanceof test, so the result stays -1.
        int position = -1;
        if (view.getTag() instanceof ViewLocationHolder) {
            position = ((ViewLocationHolder) view.getTag()).getChildPosition();
        }
        return position;
    }

    @Override
    public int getGroupPositionForView(View view) {
        // Same rule as the child position: -1 unless the tag is a ViewLocationHolder.
        int position = -1;
        if (view.getTag() instanceof ViewLocationHolder) {
            position = ((ViewLocationHolder) view.getTag()).getGroupPosition();
        }
        return position;
    }

    public void update(List<String> listHeaders,
            Map<String, List<DirectoryNode>> headerToUserListMap) {
        // Headers and map are both replaced before notifyDataSetChanged, so the redraw reads the
        // new data together.
        setListHeaders(listHeaders);
        setHeaderToUserListMap(headerToUserListMap);
        notifyDataSetChanged();
    }

    public void update(List<String> listHeaders,
            Map<String, List<DirectoryNode>> headerToUserListMap, List<Integer> locationResourceIcons) {
        // Icons are replaced before delegating, so the single redraw triggered by the other update
        // already uses them.
        this.locationResourceIcons = locationResourceIcons;
        update(listHeaders, headerToUserListMap);
    }

    @Override
    public boolean hasStableIds() {
        // Tells the list view that item ids stay tied to the same items across data changes.
        return true;
    }

    /**
     * Every location row can be swiped.
     */
    @Override
    public boolean isViewSwipeable(View v) {
        return true;
    }
}
