/*
 * An expandable list adapter that shows directory nodes grouped under headers. The headers list
 * indexes the groups, and headerToUserListMap maps each header to its nodes. Child rows are built
 * according to viewType (names, roles, rooms, otherwise the superclass), and each row then gets
 * two swipe options whose enabled state combines adapter-wide flags with per-node checks. Group
 * headers change layout for search mode, for group 0 when ignoreHeaderFirstRow is set, and for
 * group-message mode. In group-message mode a select/deselect-all label takes its text from the
 * delegate and reports clicks to the listener. visibleGroupMessageActions must be set through one
 * of its setters before such a header renders.
 */
package com.sytetix.android.ui.directory.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.search.AbstractSearchAdapter;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.android.ui.util.SwipeOptionImage;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;
import com.sytetix.protocol.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsersListAdapter extends AbstractSearchAdapter implements SwipeTouchDetector.SwipeAdapterInterface {

    /**
     * When true, group 0 is drawn as an empty invisible row, or as the group-message header in
     * group-message mode, instead of the normal header layout.
     */
    protected boolean ignoreHeaderFirstRow = true;
    private UsersListDelegate delegate;
    private UsersListEvents listener;
    private String selectAllText;
    private String deselectAllText;
    /**
     * Group positions whose select/deselect-all label is shown; this stays null until
     * setVisibleGroupActionIndexes or setVisibleGroupActionIndex runs.
     */
    private List<Integer> visibleGroupMessageActions;

    public enum ViewType {
        NAME("Names", R.id.view_type_names_id),
        USER("Users", R.id.view_type_users_id),
        ROLE("Roles", R.id.view_type_roles_id),
        ROOM("Rooms", R.id.view_type_rooms_id),
        UNIT("Units", R.id.view_type_units_id),
        TEAM("Teams", R.id.view_type_teams_id),
        SEARCH("", R.id.view_type_search_id),
        CARE_TEAM("Team", R.id.view_type_care_team),
        DETAILS("Details", R.id.view_type_details);

        private String title;
        private int id;

        private ViewType(String title, int id) {
            this.title = title;
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public int getId() {
            return id;
        }
    }

    ;

    public enum SWIPE_OPTION {
        SWIPE_INDEX_0, SWIPE_INDEX_1
    }

    /**
     * Passed to every SwipeOptionImage as its selected option each time a name or role row is set
     * up.
     */
    protected int swipeOptIndex = 0;
    /**
     * Gates the call option; swipeRightOptEnabled gates the misc option, as wired in
     * setupSwipeOptions.
     */
    protected boolean swipeLeftOptEnabled = true;
    protected boolean swipeRightOptEnabled = true;

    protected ViewType viewType = ViewType.NAME;
    /**
     * Null leaves the header text in its layout color, and the color is only applied to normal
     * headers, never to the group 0 variant.
     */
    private Integer headerLayoutTextColor = null;
    /**
     * Holds a color resource id rather than a color value, and getGroupView resolves it with
     * getColor.
     */
    private int headerLayoutColor;
    private boolean shouldDimOfflineUsers = true;

    /**
     * Defaults to swipe index 0, both swipe options enabled and no checked-change callback.
     */
    public UsersListAdapter(Context context, List<String> headers, Map<String, List<DirectoryNode>> userList) {
        this(context, headers, userList, 0, true, true, null);
    }

    public UsersListAdapter(Context context, List<String> headers,
                            Map<String, List<DirectoryNode>> userList,
                            int swipeOptIndexSelected,
                            boolean swipeOptLeftEnabled,
                            boolean swipeOptRightEnabled,
                            CompoundButton.OnCheckedChangeListener callBack) {
        super(context, headers, userList, callBack);
        this.swipeOptIndex = swipeOptIndexSelected;
        this.swipeLeftOptEnabled = swipeOptLeftEnabled;
        this.swipeRightOptEnabled = swipeOptRightEnabled;
        headerLayoutColor = R.color.three_five_header_gray;
        // The label texts are cached because the header click handler chooses its action by
        // comparing the label's current text with them.
        selectAllText = context.getString(R.string.select_all);
        deselectAllText = context.getString(R.string.deselect_all);
    }


    public void setHeaderLayoutColor(int headerLayoutColor) {
        this.headerLayoutColor = headerLayoutColor;
    }


    public void setHeaderLayoutTextColor(int colorValue) {
        this.headerLayoutTextColor = colorValue;
    }

    public void setShouldDimOfflineUsers(boolean shouldDimOfflineUsers) {
        this.shouldDimOfflineUsers = shouldDimOfflineUsers;
    }

    /**
     * Only a "user" type, a "role" type or a room node changes the type, and the checks run in
     * that order; any other node keeps the previous viewType.
     */
    public void setViewType(DirectoryNode node) {
        String objType = node.getObjId().getObjType();
        if (objType.equals("user")) {
            viewType = ViewType.NAME;
        } else if (objType.equals("role")) {
            viewType = ViewType.ROLE;
        } else if (node.isRoom()) {
            viewType = ViewType.ROOM;
        }
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public void setSwipeOptIndex(int swipeOptIndex) {
        this.swipeOptIndex = swipeOptIndex;
    }

    public void setSwipeLeftOptEnabled(boolean swipeLeftOptEnabled) {
        this.swipeLeftOptEnabled = swipeLeftOptEnabled;
    }

    public void setSwipeRightOptEnabled(boolean swipeRightOptEnabled) {
        this.swipeRightOptEnabled = swipeRightOptEnabled;
    }

    public ViewType getAdapterViewType() {
        return viewType;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null map gives every group zero children.
        if (headerToUserListMap == null) {
            return 0;
        }
        List<DirectoryNode> users = headerToUserListMap.get(headers.get(groupPosition));
        return users != null ? users.size() : 0;
    }

    /**
     * Scans every header's list with List.contains, so a match depends on DirectoryNode.equals;
     * headers with a null or empty list are skipped.
     */
    public boolean containsNode(DirectoryNode node) {
        for (String groupName : headers) {
            List<DirectoryNode> users = headerToUserListMap.get(groupName);
            if (!CollectionUtil.isNullOrEmpty(users)) {
                if (users.contains(node)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setIgnoreHeaderFirstRow(boolean ignoreHeaderFirstRow) {
        this.ignoreHeaderFirstRow = ignoreHeaderFirstRow;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // In search mode the superclass builds the whole header.
        if (searchAction.isSearchMode()) {
            return super.getGroupView(groupPosition, isExpanded, convertView, parent);
        }
        boolean isIgnoreHeaderFirstRow = false;
        if (groupPosition == 0 && ignoreHeaderFirstRow) {
            isIgnoreHeaderFirstRow = true;
        }

        // A fresh view is inflated on every call, and the convertView passed in is never reused.
        if (isIgnoreHeaderFirstRow) {
            if (groupMessageAction.isGroupMessageMode()) {
                convertView = layoutInflater.inflate(R.layout.directory_group_msg_header, null);
            } else {
                convertView = layoutInflater.inflate(R.layout.row_empty_invisible, null);
            }
        } else {
            convertView = layoutInflater.inflate(
                    getGroupHeaderLayout(), null);
            // Only the normal header gets the configured background color; the group 0 variants
            // keep their layout's own look.
            convertView.findViewById(R.id.background).setBackgroundColor(context.getResources().getColor(headerLayoutColor));
        }

        TextView nameTextView = (TextView) convertView
                .findViewById(R.id.directory_group_name);
        if (nameTextView != null) {
            nameTextView.setText(getGroup(groupPosition));
            if (!isIgnoreHeaderFirstRow) {
                if (headerLayoutTextColor != null) {
                    nameTextView.setTextColor(headerLayoutTextColor);
                }
            }
        }

        // With bulk permissions in group-message mode, every header is forced to the
        // group_action_header height and its select/deselect-all label is configured.
        if ((groupMessageAction.isGroupMessageMode() && hasGroupMessagingBulkPermissions)) {
            int height = (int) context.getResources().getDimension(R.dimen.group_action_header_height);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            TextView tv = (TextView) convertView.findViewById(R.id.directory_group_action);
            configureGroupMessageHeaderText(groupPosition, tv);
        }
        View transparentView = convertView.findViewById(R.id.transparent_layout);
        if (transparentView != null) {
            // A header named "OFFLINE" in any letter case shows the transparent overlay; every
            // other header hides it.
            if (getGroup(groupPosition) != null && getGroup(groupPosition).equalsIgnoreCase("OFFLINE")) {
                transparentView.setVisibility(View.VISIBLE);
            } else {
                transparentView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * The delegate chooses the starting label: deselect-all when it reports a selected user for
     * this group, otherwise select-all. Without a delegate the text is left unchanged.
     */
    protected void configureGroupMessageHeaderText(final int groupPosition, final TextView tv) {
        if((delegate != null)){
            if(delegate.isSingleUserSelected(groupPosition, getGroup(groupPosition))){
                    tv.setText(deselectAllText);
            }else{
                tv.setText(selectAllText);
            }
        }
        // For example, after setVisibleGroupActionIndex(2) only group 2 shows a clickable label,
        // and all other groups hide it and drop its click listener.
        if(visibleGroupMessageActions.contains(groupPosition)){
            tv.setVisibility(View.VISIBLE);
            tv.setTag(groupPosition);
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    log.info("onClick for " + tv.getText().toString());

                    // A deselect-all label always reverts to select-all after notifying the
                    // listener. A select-all label flips only when the listener returns true, or
                    // always when there is no listener.
                    if (tv.getText().equals(deselectAllText)) {
                        if (listener != null) {
                            listener.groupMessageDeselectAll(groupPosition, getGroup(groupPosition));
                        }
                        tv.setText(selectAllText);
                    } else {
                        if (listener != null) {
                            if(listener.groupMessageSelectAll(groupPosition, getGroup(groupPosition))){
                                tv.setText(deselectAllText);
                            }
                        } else {
                            tv.setText(deselectAllText);
                        }
                    }
                }
            });
        }else{
            tv.setVisibility(View.GONE);
            tv.setOnClickListener(null);
        }
    }

    @Override
    public DirectoryNode getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this does not guard against a header with no list in the map.
        return headerToUserListMap.get(headers.get(groupPosition))
                .get(childPosition);
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Once search results exist they take priority over viewType for every child row.
        if(searchAction.hasSearchResults()){
            return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }
        View v = null;
        switch (viewType) {
            case NAME:
                v = getNameRowView(groupPosition, childPosition, convertView);
                break;
            case ROLE:
                v = getRoleRowView(groupPosition, childPosition, convertView);
                break;
            case ROOM:
                v = getRoomRowView(groupPosition, childPosition, convertView);
                break;
            default:
                v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                break;
        }
        return v;
    }

    /**
     * The misc option follows the right flag and the call option follows the left flag. For
     * example, with swipeLeftOptEnabled true and isCallable false, the call option is disabled.
     */
    protected void setupSwipeOptions(View v, boolean isCallable, boolean isMiscAvailable) {
        setupSwipeOption(v, R.id.directory_swipe_option_misc, swipeRightOptEnabled, isMiscAvailable);
        setupSwipeOption(v, R.id.directory_swipe_option_call, swipeLeftOptEnabled, isCallable);
    }


    private void setupSwipeOption(View v, int id, boolean defaultEnabledValue, boolean additionalCheck) {
        SwipeOptionImage optImage = (SwipeOptionImage) v.findViewById(id);
        optImage.setSelectedOption(swipeOptIndex);
        optImage.setOptionEnabled(defaultEnabledValue && additionalCheck);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View getNameRowView(int groupPosition, int childPosition, View convertView, boolean isDragging) {
        View v = super.getNameRowView(groupPosition, childPosition, convertView,isDragging);
        ViewUserHolder holder = (ViewUserHolder) v.getTag();
        DirectoryNode userNode = holder.node;

        // A missing node or a load-more row disables both options; a real user enables misc and
        // enables call only when CallInfoUtil reports it callable.
        if (userNode == null || userNode.isLoadMoreNode()) {
            setupSwipeOptions(v, false, false);
        } else {
            setupSwipeOptions(v, CallInfoUtil.getCallableInfoForUser(userNode).isCallable(), true);
        }
        // With dimming off, the overlay is hidden for every name row, so this layout must contain
        // transparent_layout.
        if(!shouldDimOfflineUsers){
            View transparentView = v.findViewById(R.id.transparent_layout);
            transparentView.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    protected View getRoleRowView(int groupPosition, int childPosition, View convertView) {
        View v = super.getRoleRowView(groupPosition, childPosition, convertView);
        DirectoryNode roleNode = getChild(groupPosition, childPosition);
        // Load-more role rows skip swipe setup entirely and keep the row exactly as the superclass
        // built it.
        if (!roleNode.isLoadMoreNode()) {
            // Only a role held by a single user gets callable and misc options; any other role has
            // both disabled.
            if (roleNode.isSingleUserNode()) {
                setupSwipeOptions(v, CallInfoUtil.getCallableInfoForUser(roleNode).isCallable(), true);
            } else {
                setupSwipeOptions(v, false, false);
            }
        }
        return v;
    }

    @SuppressLint("InflateParams")
    @Override
    public int getChildPositionForView(View view) {
        // The holder type in the tag decides the source of the position. Location holders count
        // only while search results exist, and any other view, such as a header, returns -1.
        if (view.getTag() instanceof ViewUserHolder) {
            return ((ViewUserHolder) view.getTag()).getChildPosition();
        } else if (view.getTag() instanceof ViewRoleHolder) {
            return ((ViewRoleHolder) view.getTag()).getChildPosition();
        } else if(searchAction.hasSearchResults()){
            if(view.getTag() instanceof ViewLocationHolder){
                return ((ViewLocationHolder) view.getTag()).getChildPosition();
            }
        }
        return -1;
    }

    @Override
    public int getGroupPositionForView(View view) {
        if (view.getTag() instanceof ViewUserHolder ) {
            return ((ViewUserHolder) view.getTag()).getGroupPosition();
        } else if (view.getTag() instanceof ViewRoleHolder) {
            return ((ViewRoleHolder) view.getTag()).getGroupPosition();
        } else if(searchAction.hasSearchResults()){
            if(view.getTag() instanceof ViewLocationHolder){
                return ((ViewLocationHolder) view.getTag()).getGroupPosition();
            }
        }
        return -1;
    }

    @Override
    public boolean isViewSwipeable(View view) {
        // Swiping is turned off for every row while group-message mode is active.
        if ( groupMessageAction.isGroupMessageMode()) {
            return false;
        }
        return true;
    }

    /**************************
     * UPDATE LIST
     ****************************/

    public List<DirectoryNode> getUsersWithHeader(String header) {
        // Returns the list stored in the map, or null for a header with no entry.
        return headerToUserListMap.get(header);
    }


    public void clear() {
        // Keeps only the first header, which getGroupView treats as the hidden or group-message
        // row. subList(0, 1) throws if headers is empty.
        headers = headers.subList(0, 1);
        headerToUserListMap.clear();
        userRoles.clear();
        // Both notifications are sent, so observers see a change and also an invalidation.
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }


    /**
     * Subclasses can override this to supply a different layout, which must still contain a view
     * with id background.
     */
    protected int getGroupHeaderLayout(){
        return R.layout.directory_group_row_two;
    }

    /***************************
     * Group message actions
     **************************/

    public void setVisibleGroupActionIndexes(List<Integer> visibleActionItems) {
        this.visibleGroupMessageActions = visibleActionItems;
    }

    /**
     * Replaces whatever indexes were visible with this single one, reusing the existing list when
     * there is one.
     */
    public void setVisibleGroupActionIndex(int groupIndex) {
        if(visibleGroupMessageActions == null){
            visibleGroupMessageActions = new ArrayList<Integer>();
        }else{
            visibleGroupMessageActions.clear();
        }
        visibleGroupMessageActions.add(groupIndex);
    }

    public void setDelegate(UsersListDelegate delegate) {
        this.delegate = delegate;
    }

    public void setListener(UsersListEvents listener) {
        this.listener = listener;
    }

    /**
     * Tells the adapter whether a group's label should start as deselect-all.
     */
    public interface UsersListDelegate {

        boolean isSingleUserSelected(int groupPosition, String header);
    }

    public interface UsersListEvents {

        void groupMessageDeselectAll(int groupPosition, String header);

        /**
         * The return value decides whether the label switches to deselect-all after a select-all
         * click.
         */
        boolean groupMessageSelectAll(int groupPosition, String header);
    }

}
