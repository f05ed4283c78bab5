/*
 * Puts favorites into one flat list when no search is running, and otherwise defers to
 * UsersListAdapter. Outside search mode it reports a single group. Without search results,
 * children come from the list that headerToUserListMap stores under the view type's title. The
 * group header is replaced by an invisible empty row unless search results exist or group message
 * mode is on. Position lookups first read a ViewLocationHolder tag and only fall back to the
 * parent's logic for other views.
 */
package com.sytetix.android.ui.directory.favorites;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.search.AbstractSearchAdapter;
import com.sytetix.protocol.util.CollectionUtil;

import java.util.List;
import java.util.Map;

public class FavoritesAdapter extends UsersListAdapter {

    public FavoritesAdapter(Context context, List<String> headers, Map<String, List<DirectoryNode>> headerContent, int swipeOptIndexSelected, boolean swipeOptLeftEnabled, boolean swipeOptRightEnabled, CompoundButton.OnCheckedChangeListener checkBoxListener) {
        super(context, headers, headerContent, swipeOptIndexSelected, swipeOptLeftEnabled, swipeOptRightEnabled, checkBoxListener);
        // The view type is fixed to USER, so non-search children come from USER's title list and
        // are drawn as name rows, and offline users are shown undimmed.
        viewType = ViewType.USER;
        setShouldDimOfflineUsers(false);
    }

    @Override
    public int getGroupCount() {
        // Outside search mode all favorites appear in one group, whatever headers were supplied.
        if (searchAction.isSearchMode()) {
            return super.getGroupCount();
        } else {
            return 1;
        }
    }

    @Override
    public DirectoryNode getChild(int groupPosition, int childPosition) {
        if (searchAction.hasSearchResults()) {
            return super.getChild(groupPosition, childPosition);
        } else {
            // groupPosition is ignored here; every non-search child comes from the one list under
            // the view type's title.
            return CollectionUtil.safeList(headerToUserListMap.get(viewType.getTitle())).get(childPosition);
        }
    }

    @Override
    public int getChildrenCount(int groupTitleIndex) {
        if (searchAction.hasSearchResults()) {
            return super.getChildrenCount(groupTitleIndex);
        } else {
            // This uses the same list as getChild, so the count and the children stay in step;
            // groupTitleIndex is ignored.
            return CollectionUtil.safeList(headerToUserListMap.get(viewType.getTitle())).size();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (searchAction.hasSearchResults() || groupMessageAction.isGroupMessageMode()) {
            return super.getGroupView(groupPosition, isExpanded, convertView, parent);
        } else {
            // A fresh invisible row is inflated on each call and convertView is never reused,
            // which hides the single group's header.
            return layoutInflater.inflate(R.layout.row_empty_invisible, null);
        }
    }

    @Override
    public String getGroup(int index) {
        // The favorites title is returned only in group message mode outside search; any other
        // case uses the parent's header text.
        if (!groupMessageAction.isGroupMessageMode() || searchAction.isSearchMode()) {
            return super.getGroup(index);
        } else {
            return context.getString(R.string.super_home_my_favorites);
        }
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
        if (searchAction.isSearchMode()) {
            return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        View view;
        // Since the constructor sets USER, the TEAM, UNIT and default cases run only if viewType
        // is changed afterwards.
        switch (viewType) {
            case USER:
                view = getNameRowView(groupPosition, childPosition, convertView, false);
                break;
            case TEAM:
            case UNIT:
                view = getLocationRowView(groupPosition, childPosition, convertView, ViewType.TEAM.equals(viewType) ? R.drawable.vcom_dir_cellicon_teams_a
                        : R.drawable.vcom_dir_cellicon_units_a, false);
                break;
            default:
                view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }
        return view;
    }

    @Override
    public int getChildPositionForView(View view) {
        Object object = view.getTag();
        // Rows tagged with a ViewLocationHolder report the child position stored in it; other rows
        // use the parent's lookup.
        if (object instanceof AbstractSearchAdapter.ViewLocationHolder)
            return ((AbstractSearchAdapter.ViewLocationHolder) object).getChildPosition();
        else
            return super.getChildPositionForView(view);
    }

    @Override
    public int getGroupPositionForView(View view) {
        Object object = view.getTag();
        // This mirrors getChildPositionForView, reading the group from the same holder.
        if (object instanceof AbstractSearchAdapter.ViewLocationHolder)
            return ((AbstractSearchAdapter.ViewLocationHolder) object).getGroupPosition();
        else
            return super.getGroupPositionForView(view);
    }

    /**
     * This returns false only when group message mode is on and the type is USER; team and unit
     * rows stay swipeable in that mode.
     */
    @Override
    public boolean isViewSwipeable(View view) {
        // Do not allow users selection in the group message mode:
        return !groupMessageAction.isGroupMessageMode() || !viewType.equals(ViewType.USER);
    }
}
