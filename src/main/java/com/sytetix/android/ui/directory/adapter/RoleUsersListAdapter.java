/*
 * Shows users grouped under role headers, reusing UsersListAdapter with a gray header color and a
 * role-specific group layout, and toggles each row's role name by search mode.
 */
package com.sytetix.android.ui.directory.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.search.AbstractSearchAdapter;

import java.util.List;
import java.util.Map;

/**
 * Directory role users list adapter
 */
public class RoleUsersListAdapter extends UsersListAdapter {

    public RoleUsersListAdapter(Context context, List<String> listHeaders,
            Map<String, List<DirectoryNode>> headerToUserListMap, int locationResourceIcon,
            boolean showFirstHeader, boolean isHomeTabList,
            CompoundButton.OnCheckedChangeListener checkboxListener) {
        super(context, listHeaders, headerToUserListMap, locationResourceIcon, showFirstHeader,
                isHomeTabList, checkboxListener);
        setHeaderLayoutColor(R.color.role_user_header_gray);
    }

    @Override
    protected View getNameRowView(int groupPosition, int childPosition, View convertView) {
        View view = super.getNameRowView(groupPosition, childPosition, convertView);
        // The tag is cast without a check, so the base name row must set a ViewUserHolder tag on
        // every view it returns.
        AbstractSearchAdapter.ViewUserHolder viewHolder = (AbstractSearchAdapter.ViewUserHolder) view.getTag();
        // Outside search the role name is hidden; while searching it shows on every row except a
        // load-more row, whose role name view is left as it is.
        if (!searchAction.isSearchMode()) {
            viewHolder.hideRoleNameView();
        } else if (!viewHolder.isLoadMore) {
            viewHolder.showRoleNameView();
        }
        return view;
    }

    @Override
    protected int getGroupHeaderLayout() {
        return R.layout.directory_role_group_row_two;
    }
}
