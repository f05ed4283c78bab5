package com.sytetix.android.ui.directory.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.search.AbstractSearchAdapter;

import java.util.List;
import java.util.Map;

/**
 * A location list adapter that shows room rows outside of search mode.
 */
public class RoomListAdapter extends LocationListAdapter  {

    public RoomListAdapter(Context context, List<String> listHeaders,
            Map<String, List<DirectoryNode>> headerToUserListMap, int locationResourceIcon,
            boolean showFirstHeader, CompoundButton.OnCheckedChangeListener listener) {
        super(context, listHeaders, headerToUserListMap, locationResourceIcon, showFirstHeader, listener);
    }

    /**
     * Shows a room row without the group message icon when not in search mode,
     * otherwise the location row.
     */
    @Override
    protected View getLocationRowView(int groupPosition, int childPosition, View rowView,
            int iconResourceId) {
        // Only outside search mode is the row replaced by a room row; a search with no results
        // still draws the location row.
        if (searchAction.isSearchMode()) {
            return super.getLocationRowView(groupPosition, childPosition, rowView, iconResourceId);
        } else {
            View view = getRoomRowView(groupPosition, childPosition, rowView);
            AbstractSearchAdapter.ViewRoomHolder viewRoomHolder = (AbstractSearchAdapter.ViewRoomHolder)view.getTag();
            // The tag is null-checked because the room row may not carry a room holder, and then
            // the icon is left as drawn.
            if (viewRoomHolder != null) {
                viewRoomHolder.hideGroupMessageIcon();
            }
            return view;
        }
    }
}
