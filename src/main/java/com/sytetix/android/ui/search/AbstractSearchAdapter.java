/*
 * Base adapter for an expandable list that shows directory search results in groups: users, roles,
 * units, departments and teams, each paired with a header string and a list of DirectoryNode
 * children. The roles group reads its children from userRoles; every other group looks up its list
 * in headerToUserListMap by the header at that position. getChildView sends each group index to a
 * row builder, or sends every group to patient rows when the search action reports patient
 * results. Each builder reuses convertView only when its tag is the matching holder type, and
 * otherwise inflates a new row and holder. Holders bind node data and group-messaging checkbox
 * state taken from the GroupMessageAction singleton, and handleItemCheck decides whether a tap
 * toggles that checkbox or should open the node instead.
 */
package com.sytetix.android.ui.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.SearchAction;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.android.ui.util.DirectoryNodeUtil;
import com.sytetix.android.ui.util.SwipeOptionImage;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.ui.widgets.CustomTreeStateCheckBox;
import com.sytetix.android.util.ImageCacheManager;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Subclasses must supply getChildrenCount. Group positions are matched against the *_GROUP_INDEX
 * constants, so the header list must be ordered to match them: the header at position 1 is the one
 * shown above the userRoles list.
 */
public abstract class AbstractSearchAdapter extends BaseExpandableListAdapter {
    protected static Logger log = Logger.getLogger(AbstractSearchAdapter.class.getName());
    /**
     * Group positions used by getChild, getGroupView and getChildView. ROLES_GROUP_INDEX is the
     * only index whose children come from userRoles instead of the header map. Any position
     * outside these five makes getChildView return convertView unchanged.
     */
    public static final int USERS_GROUP_INDEX = 0x0;
    public static final int ROLES_GROUP_INDEX = 0x1;
    public static final int UNITS_GROUP_INDEX = 0x2;
    public static final int DEPARTMENTS_GROUP_INDEX = 0x3;
    public static final int TEAMS_GROUP_INDEX = 0x4;

    /**
     * Backs the overridden register, unregister and notify methods below, so every data-set
     * notification from this adapter passes through this one observable.
     */
    private final DataSetObservable dataSetObservable = new DataSetObservable();

    /**
     * Children of the roles group. The constructor sets it to an empty list, so role lookups made
     * before setUserRoles fall into getChild's out-of-range handling and yield null.
     */
    protected List<DirectoryNode> userRoles;
    /**
     * Filled into role nodes that have no location, just before their selection state is read in
     * getRoleRowView. This happens only with bulk group-messaging permission and outside search
     * mode.
     */
    private DirectoryObjectId roleLocation;

    /**
     * Attached to each row's select checkbox by the holders' init methods. When it is null the
     * checkbox still toggles, but no callback runs.
     */
    private CompoundButton.OnCheckedChangeListener userSelectListener = null;

    /**
     * Layout resource id inflated into each newly created row that is a ViewGroup, where 0 means
     * no divider. It is applied only at inflation, so rows that were already created and are
     * recycled keep whatever they got then.
     */
    private int customChildDivider;

    protected final LayoutInflater layoutInflater;
    /**
     * Passed to user rows. A non-empty value, together with the EHR-role preference, switches the
     * role line to the external description. hasPatient only checks that it is non-null.
     */
    private String patientID;
    /**
     * Forwarded to each thumbnail load as its last argument. enableAvatarDownload and
     * disableAvatarDownload toggle it, and the change affects only rows bound after the call.
     */
    private boolean canRequestAvatarImages = true;
    private boolean showRoleInUserRow = true;
    private boolean hasPatientPermissions;
    /**
     * Must stay non-null, because the room and patient row builders unbox it inside a condition.
     */
    private Boolean showDeteriorationIcon = false;
    /**
     * When true, a single-user role with more than one assignment shows counts instead of the
     * user, and the role name gains its location. Search mode has the same effect even when this
     * is false.
     */
    private boolean showMultipleUserViewForSingleUser;
    /**
     * Subclass-visible. When true and not searching, multi-user role rows show a tri-state select
     * box driven by groupMessageAction.
     */
    protected boolean hasGroupMessagingBulkPermissions;
    protected GroupMessageAction groupMessageAction;
    protected SearchAction searchAction;
    /**
     * Group titles in display order. The size of this list is the group count, and each entry is
     * the key used for that group's list in headerToUserListMap.
     */
    protected List<String> headers;
    protected Map<String, List<DirectoryNode>> headerToUserListMap;
    protected Context context;

    /**
     * The header list and map are stored by reference, so the caller's later changes to them show
     * up on the next redraw. The caller must also notify the adapter afterwards.
     */
    public AbstractSearchAdapter(Context context, final List<String> directoryHeaders,
            final Map<String, List<DirectoryNode>> directoryToEmployeeMap,
            CompoundButton.OnCheckedChangeListener userSelectListener) {
        this.context = context;
        this.headers = directoryHeaders;
        this.headerToUserListMap = directoryToEmployeeMap;
        this.groupMessageAction = GroupMessageAction.getInstance();
        this.userRoles = new ArrayList<>();
        // One inflater is shared by all row builders for both row and divider inflation.
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.userSelectListener = userSelectListener;
        // Runs once for each adapter that is constructed, before any row is built.
        CallInfoUtil.resetUncallableLogging();
    }

    public Boolean getShowDeteriorationIcon() {
        return showDeteriorationIcon;
    }

    public void setShowDeteriorationIcon(Boolean showDeteriorationIcon) {
        this.showDeteriorationIcon = showDeteriorationIcon;
    }

    public void setSearchAction(SearchAction sa) {
        this.searchAction = sa;
    }

    public void setUserRoles(List<DirectoryNode> userRoles) {
        this.userRoles = userRoles;
    }

    public void setRoleLocation(DirectoryObjectId roleLocation) {
        this.roleLocation = roleLocation;
    }

    public void setGroupMessagingBulkPermissions(boolean hasGroupMessagingBulkPermissions) {
        this.hasGroupMessagingBulkPermissions = hasGroupMessagingBulkPermissions;
    }

    public void setPatientPermissions(boolean hasPatientPermissions) {
        this.hasPatientPermissions = hasPatientPermissions;
    }

    public void setShowMultipleUserViewForSingleUser(boolean showMultipleUserViewForSingleUser) {
        this.showMultipleUserViewForSingleUser = showMultipleUserViewForSingleUser;
    }

    /**
     * Registers an observer to receive notifications of changes in the dataset
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    /**
     * Unregisters an observer from receiving notifications of changes in the dataset
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    /**
     * The list view's observer reaches this adapter through registerDataSetObserver, so routing
     * notifications through dataSetObservable keeps the list view refreshed.
     */
    @Override
    public void notifyDataSetChanged() {
        dataSetObservable.notifyChanged();
    }

    /**
     * Drops every observer at once, including the list view's. After this call,
     * notifyDataSetChanged no longer refreshes anything until an observer registers again.
     */
    public void unregisterAllDataSetObservers() {
        dataSetObservable.unregisterAll();
    }

    @Override
    public void notifyDataSetInvalidated() {
        dataSetObservable.notifyInvalidated();
    }

    /**
     * Returning false makes the list ask isChildSelectable for each row, which is how empty rooms
     * are disabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Roles come from userRoles, and other groups come from the list mapped to that group's
     * header. Only IndexOutOfBoundsException is caught: for example, child 5 of a 3-item list, or
     * a group position past the headers, gives null. Every row builder treats null as a row to
     * hide with GONE.
     */
    @Override
    public DirectoryNode getChild(int groupPosition, int childPosition) {
        DirectoryNode result = null;

        try {
            // The roles group ignores headerToUserListMap entirely, even if the map holds an entry
            // under the roles header.
            if (groupPosition == ROLES_GROUP_INDEX) {
                result = userRoles.get(childPosition);
            }
            else {
                result = headerToUserListMap.get(headers.get(groupPosition)).get(childPosition);
            }
        } catch(IndexOutOfBoundsException iobe) {
            result = null;
        }
        return result;
    }

    /**
     * The id is the child position within its group, so two groups share ids 0, 1, 2 and so on.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public abstract int getChildrenCount(int i);

    @Override
    public String getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    /**
     * Counts every header, including those whose list is empty or absent. getGroupView then draws
     * an invisible placeholder for such groups instead of removing them.
     */
    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Only rooms can be unselectable. A room whose counts are available 0 and busy 0 is disabled
     * unless the user has patient permissions and the room has at least one "person" child. For
     * example, counts (0,0) with permissions and one patient gives selectable; the same room
     * without permissions gives not selectable. Rooms with any users, and all non-room nodes, stay
     * selectable.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        boolean result = true;

        final DirectoryNode child = getChild(groupPosition, childPosition);
        if ((child != null) && child.isRoom()) {
            // getRoomCounts returns the available count as first and the busy count as second.
            final Pair<Integer, Integer> roomCountsPair = DirectoryNodeUtil.getRoomCounts(child);

            final int available = roomCountsPair.first;
            final int busy = roomCountsPair.second;
            // Both counts must be zero, so a room with 0 available but 1 busy still counts as
            // having users.
            boolean hasNoUsers = (0 == busy) && (0 == available);
            if (hasNoUsers && ( (! hasPatientPermissions) || CollectionUtil.isNullOrEmpty(child.getChildrenOfType("person")) ) ) {
                result = false;
            }
        }
        return result;
    }

    /**
     * @param showRoleInUserRow the showRoleInUserRow to set
     */
    public void setShowRoleInUserRow(boolean showRoleInUserRow) {
          this.showRoleInUserRow = showRoleInUserRow;
    }

    public void setHeaderToUserListMap(Map<String, List<DirectoryNode>> headerToUserListMap) {
        this.headerToUserListMap = headerToUserListMap;
    }

    public void setListHeaders(List<String> listHeaders) {
        this.headers = listHeaders;
    }

    public List<String> getListHeaders() {
        return headers;
    }

    public List<String> getHeaders() {
        return headers;
    }

    /**
     * True only when a child exists at this position and is the placeholder that loads further
     * results. An out-of-range position gives false because getChild returns null.
     */
    public boolean isLoadMoreRow(int groupPosition, int childPosition) {
        final DirectoryNode dn = getChild(groupPosition, childPosition);
        return ((dn != null) && dn.isLoadMoreNode());
    }
    /**
     * searchAction must be set before the first child view is built, because it is dereferenced
     * here without a check. Rooms are not dispatched here: getRoomRowView is left for subclasses
     * to call.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        // Patient results take over every group, so units, roles and the rest all render as
        // patient rows while the search action reports patients.
        if (this.searchAction.hasPatientSearchResults()) {

            return getPatientRowView(groupPosition, childPosition, convertView, R.drawable.vcom_dir_patient_patient_icon_a);
        } else {
            switch (groupPosition) {
                case AbstractSearchAdapter.ROLES_GROUP_INDEX:
                    return getRoleRowView(groupPosition, childPosition, convertView);
                case AbstractSearchAdapter.DEPARTMENTS_GROUP_INDEX:
                    return getLocationRowView(groupPosition, childPosition, convertView, R.drawable.vcom_dir_cellicon_buildings_a);
                case AbstractSearchAdapter.UNITS_GROUP_INDEX:
                    return getLocationRowView(groupPosition, childPosition, convertView, R.drawable.vcom_dir_cellicon_units_a);
                case AbstractSearchAdapter.TEAMS_GROUP_INDEX:
                    return getLocationRowView(groupPosition, childPosition, convertView, R.drawable.von_dir_cellicon_teams_i_2x);
                case AbstractSearchAdapter.USERS_GROUP_INDEX:
                    return getNameRowView(groupPosition, childPosition, convertView);
                // Unknown group positions get back whatever recycled view the list passed in,
                // which may be null.
                default:
                    return convertView;
            }
        }
    }

    /**
     * convertView is never reused, and a fresh header or placeholder is inflated on every call.
     * parent must be an ExpandableListView, because a group with children is forced open through
     * that cast, so such a group cannot stay collapsed after it redraws.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {


        int emptyLayoutId = R.layout.row_empty_invisible;
        int inflateLayoutId = R.layout.row_directory_header_search;
        int inflateContainerId = R.id.directory_group_name;
        View inflatedListView;

        List<DirectoryNode> directoryNodeList = null;
        // Chooses the child list the same way getChild does, so a group's header visibility
        // matches whether it has rows.
        if (groupPosition == AbstractSearchAdapter.ROLES_GROUP_INDEX) {
            directoryNodeList = this.userRoles;
        }
        else {
            directoryNodeList = this.headerToUserListMap.get(headers.get(groupPosition));
        }

        // A null or empty list inflates an invisible row, so the group keeps its position but
        // shows no title.
        if (CollectionUtil.isNullOrEmpty(directoryNodeList)) {
            inflatedListView = layoutInflater.inflate(emptyLayoutId, null);
        } else {
            // Inflating with a null root means the row gets its layout params from the list view
            // when attached, which is why InflateParams is suppressed.
            inflatedListView = layoutInflater.inflate(inflateLayoutId, null);
            ((TextView) inflatedListView.findViewById(inflateContainerId)).setText(getGroup(groupPosition));
            ((ExpandableListView) parent).expandGroup(groupPosition);
        }

        return inflatedListView;
    }

    /**
     * Centers a row's text, which is used for load-more rows. It does nothing unless the view sits
     * directly in a RelativeLayout, since only then are the params RelativeLayout.LayoutParams.
     */
    private static void centerInRelativeLayout(View view) {
        if (view.getParent() instanceof RelativeLayout) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            view.setLayoutParams(rlp);
        }
    }

    /**
     * Undoes centerInRelativeLayout on rows that are recycled from a load-more row and later bound
     * to a real node.
     */
    private static void removeCenterInRelativeLayout(View view) {
        if (view.getParent() instanceof RelativeLayout) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            // Passing 0 as the subject clears the CENTER_IN_PARENT rule instead of adding it.
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            view.setLayoutParams(rlp);
        }
    }

    /**
     * Affects only rows inflated after this call, and 0 turns the extra divider off for new rows.
     */
    public void setCustomChildDivider(int customChildDivider) {
        this.customChildDivider = customChildDivider;
    }

    public int getCustomChildDivider() {
        return this.customChildDivider;
    }

    /**
     * Reuses convertView only when its tag is a ViewUserHolder; otherwise it inflates a row whose
     * holder constructor tags the row itself. A null child hides the row. A load-more node gets
     * placeholder text. Any other node is bound through init and then setUser, with the star shown
     * only when the node is stored as a favorite and showFavorite is true.
     */
    @SuppressLint("InflateParams")
    protected View getNameRowView(final int groupPosition, final int childPosition, View convertView, final boolean showFavorite) {
        View rowView = convertView;
        ViewUserHolder rowHolder;

        if ((convertView != null) && (convertView.getTag() instanceof ViewUserHolder)) {
            rowHolder = (ViewUserHolder) convertView.getTag();
            // A recycled load-more row had its role, status, presence and checkbox hidden, so they
            // are made visible before binding. init may still hide the checkbox afterwards.
            if (rowHolder.isLoadMore) {
                rowHolder.restoreViewFieldsVisibility();
            }
        } else {
            rowView = layoutInflater.inflate(getNameRowLayout(), null);
            // The divider is added as an extra child of the row's root, which is why the root must
            // be a ViewGroup.
            if (customChildDivider != 0 && rowView instanceof ViewGroup) {
                layoutInflater.inflate(customChildDivider, (ViewGroup) rowView, true);
            }
            rowHolder = new ViewUserHolder(rowView);
        }

        final DirectoryNode dirNode = getChild(groupPosition, childPosition);

        // A hidden row is still returned, since the list needs a view for every position. It is
        // made VISIBLE again on the next real bind.
        if (dirNode == null) {
            rowView.setVisibility(View.GONE);
            return rowView;
        } else {
            rowView.setVisibility(View.VISIBLE);
        }

        if (dirNode.isLoadMoreNode()) {
            rowHolder.setLoadMoreNode(dirNode.getDisplayName(), childPosition, groupPosition);
        } else {
            // User favorites are read from preference storage by object id, unlike location rows,
            // which ask the node itself.
            final boolean favoriteStatus = AbstractSytetixApplication.getInstance().getPreferenceStorage()
                    .isFavorite(dirNode.getObjId());
            // init runs before setUser so the checkbox tag, visibility and state are in place
            // first. init also clears any centering left over from a load-more bind.
            rowHolder.init(dirNode, this.userSelectListener);
            rowHolder.setUser(dirNode,
                    UserDisplayUtil.getUserStatus(context, dirNode),
                    context.getResources().getColorStateList(R.color.selector_chat_preview_row_status),
                    childPosition,
                    groupPosition,
                    this.searchAction.isSearchMode(),
                    this.canRequestAvatarImages,
                    this.showRoleInUserRow,
                    favoriteStatus && showFavorite,
                    patientID);
        }

        return rowView;
    }

    /**
     * Default path used by getChildView, which shows the favorite star.
     */
    @SuppressLint("InflateParams")
    protected View getNameRowView(int groupPosition, int childPosition, View convertView) {
        return getNameRowView(groupPosition, childPosition, convertView, true);
    }

    private int getNameRowLayout() {
        return R.layout.directory_user_row;
    }

    /**
     * Location holders are built by hand here and tagged on the row, because ViewLocationHolder
     * has no constructor that reads the views. Load-more nodes get the load-more icon and centered
     * text, and the favorite icon is hidden. Real nodes get the group's icon, a name and favorite
     * layout, and the swipe option state.
     */
    @SuppressLint("InflateParams")
    protected View getLocationRowView(int groupPosition, int childPosition, View convertView, int locationInfoIconRes,
            final boolean showFavorite) {
        View rowView = convertView;
        ViewLocationHolder rowHolder;

        // The instanceof check also rejects user or role rows, so a row of another kind is never
        // rebound as a location.
        if ((convertView != null) && (convertView.getTag() instanceof ViewLocationHolder)) {
            rowHolder = (ViewLocationHolder) convertView.getTag();
        } else {
            rowHolder = new ViewLocationHolder();
            rowView = layoutInflater.inflate(R.layout.directory_location_row, null);
            rowHolder.viewToSwipe = rowView.findViewById(R.id.view_to_swipe);
            rowHolder.favoriteImage = (ImageView) rowView.findViewById(R.id.location_favorite);
            rowHolder.locationAvatar = (ImageView) rowView.findViewById(R.id.location_avatar);
            rowHolder.locationName = (TextView) rowView.findViewById(R.id.location_name);
            rowHolder.rsoi = ((SwipeOptionImage) rowView.findViewById(R.id.location_swipe_option_fav_r));
            rowHolder.lsoi = ((SwipeOptionImage) rowView.findViewById(R.id.location_swipe_option_fav_l));
            if (customChildDivider != 0 && rowView instanceof ViewGroup) {
                layoutInflater.inflate(customChildDivider, (ViewGroup) rowView, true);
            }
            // Stores the holder so later calls can reuse this row without repeating the
            // findViewById lookups.
            rowView.setTag(rowHolder);
        }

        final DirectoryNode dn = getChild(groupPosition, childPosition);

        if (dn == null) {
            rowView.setVisibility(View.GONE);
            return rowView;
        } else {
            rowView.setVisibility(View.VISIBLE);
        }

        // The placeholder records its positions so a tap on it can be traced back to its group and
        // child.
        if (dn.isLoadMoreNode()) {
            rowHolder.locationAvatar.setBackgroundResource(R.drawable.vcom_dir_cellicon_loadmore_a);
            rowHolder.locationName.setText(dn.getDisplayName());
            centerInRelativeLayout(rowHolder.locationName);
            rowHolder.childPosition = childPosition;
            rowHolder.groupPosition = groupPosition;
            rowHolder.favoriteImage.setVisibility(View.GONE);
        } else {
            // Location favorites come from the node itself, not from preference storage.
            final boolean isFavorite = dn.isFavorite();
            rowHolder.locationAvatar.setBackgroundResource(locationInfoIconRes);

            // The name falls back from display name to plain name to "". For example, a display
            // name of "" and a name of "4 West" shows "4 West", and both empty shows a blank name.
            String locationName = "";

            if (StringUtil.isNullOrEmpty(dn.getDisplayName())) {
                if (!StringUtil.isNullOrEmpty(dn.getName())) {
                    locationName = dn.getName();
                }
            } else {
                locationName = dn.getDisplayName();
            }

            // addRule replaces any earlier RIGHT_OF anchor. A recycled row therefore switches
            // cleanly between text placed after the star and text placed after the avatar.
            if (isFavorite && showFavorite) {
                rowHolder.favoriteImage.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) rowHolder.locationName.getLayoutParams()).addRule(
                        RelativeLayout.RIGHT_OF, rowHolder.favoriteImage.getId());
            } else {
                rowHolder.favoriteImage.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) rowHolder.locationName.getLayoutParams()).addRule(
                        RelativeLayout.RIGHT_OF, rowHolder.locationAvatar.getId());
            }

            rowHolder.locationName.setText(locationName);
            // Clears any centering left from when this row showed a load-more node.
            removeCenterInRelativeLayout(rowHolder.locationName);

            rowHolder.childPosition = childPosition;
            rowHolder.groupPosition = groupPosition;

            // Both swipe options get the same state. The selected index is 1 when the feature flag
            // is off and 0 when it is on, and the options are enabled only for favorites.
            boolean favoriteTeamsAndUnitsSupported = AbstractSytetixApplication.getInstance().isFavoriteTeamsAndUnitsFeatureSupported();
            rowHolder.lsoi.setSelectedOption(!favoriteTeamsAndUnitsSupported ? 1 : 0);
            rowHolder.lsoi.setOptionEnabled(isFavorite);
            rowHolder.rsoi.setSelectedOption(!favoriteTeamsAndUnitsSupported ? 1 : 0);
            rowHolder.rsoi.setOptionEnabled(isFavorite);
        }
        return rowView;
    }

    @SuppressLint("InflateParams")
    protected View getLocationRowView(int groupPosition, int childPosition, View convertView, int locationInfoIconRes) {
        return getLocationRowView(groupPosition, childPosition, convertView, locationInfoIconRes, true);
    }

    /**
     * The role name prefers the node's tag and falls back to its display name. Single-user roles
     * show either the user or a count summary. Multi-user roles show counts, and with bulk
     * group-messaging permission outside search mode they also show a tri-state checkbox set from
     * groupMessageAction.
     */
    @SuppressLint("InflateParams")
    protected View getRoleRowView(int groupPosition, int childPosition, View convertView) {
        View rowView = convertView;
        ViewRoleHolder rowHolder;

        // Role rows reuse only views whose tag is a ViewRoleHolder; the holder constructor tags
        // newly inflated rows.
        if ((convertView != null) && (convertView.getTag() instanceof ViewRoleHolder)) {
            rowHolder = (ViewRoleHolder) convertView.getTag();
            if (rowHolder.isLoadMore) {
                rowHolder.restoreViewFieldsVisibility();
            }
        } else {
            // The holder is created before the divider is inflated, so its view lookups cannot
            // pick up views inside the divider layout.
            rowView = layoutInflater.inflate(R.layout.directory_user_role_row, null);
            rowHolder = new ViewRoleHolder(rowView);
            if (customChildDivider != 0 && rowView instanceof ViewGroup) {
                layoutInflater.inflate(customChildDivider, (ViewGroup) rowView, true);
            }
        }

        // Null means an out-of-range position, so the row is hidden and returned as is.
        final DirectoryNode dn = getChild(groupPosition, childPosition);

        if (dn == null) {
            rowView.setVisibility(View.GONE);
            return rowView;
        } else {
            rowView.setVisibility(View.VISIBLE);
        }

        if (dn.isLoadMoreNode()) {
            rowHolder.setLoadMoreNode(dn.getDisplayName());
        } else {
            final boolean isSearchMode = searchAction.isSearchMode();
            String roleName;

            // For example, tag "Charge Nurse" with display name "Nurse" shows "Charge Nurse",
            // while an empty tag shows "Nurse".
            if (!StringUtil.isNullOrEmpty(dn.getTag())) {
                roleName = dn.getTag();
            } else {
                roleName = dn.getDisplayName();
            }
            rowHolder.init(dn, this.userSelectListener);

            // For single-user roles, init alone decides the checkbox, and the selection-state
            // switch below is skipped.
            if (dn.isSingleUserNode()) {
                // Assignments are looked up by the raw tag, so a node with an empty tag looks up
                // by that empty value even though roleName fell back to the display name.
                final List<Assignment> assignments = dn.getLocationAssignmentsByRoleName(dn.getTag());
                // Counts replace the single user only outside group-message mode, with two or more
                // assignments, and when the multiple-user view or search mode is on. With exactly
                // 1 assignment the user is always shown.
                if (!GroupMessageAction.getInstance().isGroupMessageMode() && 
                        (assignments != null) && (assignments.size() > 1) && 
                        (showMultipleUserViewForSingleUser || isSearchMode)) {

                    // Null counts are shown as 0, so a role with no count data reads as 0
                    // available and 0 busy.
                    String available = context.getString(R.string.directory_users_available, dn.getAvailableCount() == null ? 0 : dn.getAvailableCount());
                    String busy = context.getString(R.string.directory_users_busy, dn.getBusyCount() == null ? 0 : dn.getBusyCount());
                    rowHolder.setMultipleUsers(available, busy, roleName);
                } else {
                    // The location is the first assignment's target name when any assignment
                    // exists, and the node's own user location otherwise.
                    String userLocationInfo = assignments != null && !assignments.isEmpty() ? 
                            assignments.get(0).getTarget().getDisplayName() : dn.getUserLocation();
                    rowHolder.setSingleUser(dn, 
                            UserDisplayUtil.getUserStatus(context, dn), 
                            context.getResources().getColor(R.color.selector_chat_preview_row_status), 
                            roleName, 
                            userLocationInfo, 
                            groupPosition, 
                            childPosition, 
                            isSearchMode,
                            this.showMultipleUserViewForSingleUser, 
                            this.canRequestAvatarImages);
                }
            } else {
                // Runs after init, so these states override the checked value init set. PARTIAL
                // needs the cast to CustomTreeStateCheckBox, and the ViewRoleHolder constructor
                // stores the box as that type. ONLY_SELF uses INVISIBLE, which keeps the box's
                // space so the text does not shift.
                if (this.hasGroupMessagingBulkPermissions && !isSearchMode) {
                    // This writes the adapter's role location into the shared node itself, and
                    // only when the node has none of its own.
                    if (this.roleLocation != null && dn.getLocation() == null) {
                        dn.setLocation(this.roleLocation);
                    }
                    int roleSelectionState = this.groupMessageAction.getRoleSelectionState(dn);
                    switch (roleSelectionState) {
                    case GroupMessageAction.NO_SELECTION_ROLE_STATE:
                        rowHolder.selectBox.setChecked(false);
                        break;
                    case GroupMessageAction.PARTIAL_SELECTION_ROLE_STATE:
                        ((CustomTreeStateCheckBox) rowHolder.selectBox).setPartialSelectionState();
                        break;
                    case GroupMessageAction.FULL_SELECTION_ROLE_STATE:
                        rowHolder.selectBox.setChecked(true);
                        break;
                    // States not listed in the switch leave the checkbox exactly as init set it.
                    case GroupMessageAction.ONLY_SELF_STATE:
                        if (rowHolder.selectBox.getVisibility() == View.VISIBLE) {
                            rowHolder.selectBox.setVisibility(View.INVISIBLE);
                        }
                        break;
                    }
                } else {
                    // Without permission, or while searching, the box is removed from layout even
                    // if init had shown it.
                    rowHolder.selectBox.setVisibility(View.GONE);
                }
                
                // Multi-user roles always show both counts, whatever the selection branch above
                // did.
                String available = context.getString(R.string.directory_users_available, dn.getAvailableCount() == null ? 0 : dn.getAvailableCount());
                String busy = context.getString(R.string.directory_users_busy, dn.getBusyCount() == null ? 0 : dn.getBusyCount());
                rowHolder.setMultipleUsers(available, busy, roleName);
            }
        }
        return rowView;
    }

    /**
     * Not reached from getChildView and meant for subclass dispatch. canDisplayPatients and the
     * selection state are stored on the holder before init, because ViewRoomHolder.init reads
     * both. After init, the switch refines the checkbox, and the counts choose between the
     * name-only and count layouts.
     */
    @SuppressLint("InflateParams")
    protected View getRoomRowView(int groupPosition, int childPosition, View convertView) {
        View rowView = convertView;
        ViewRoomHolder rowHolder;

        if ((convertView != null) && (convertView.getTag() instanceof ViewRoomHolder)) {
            rowHolder = (ViewRoomHolder) convertView.getTag();
        } else {
            rowView = layoutInflater.inflate(R.layout.directory_user_room_row, null);
            rowHolder = new ViewRoomHolder(rowView);
            if (customChildDivider != 0 && rowView instanceof ViewGroup) {
                layoutInflater.inflate(customChildDivider, (ViewGroup) rowView, true);
            }
        }
        // Only when the deterioration flag is on and not searching; otherwise setMewsLevel is not
        // called for this bind.
        if (this.showDeteriorationIcon && !this.searchAction.isSearchMode()) {
        	rowHolder.setMewsLevel(DirectoryNodeUtil.getPatientScoreStatusInRoom(getChild(groupPosition, childPosition)));
        }
        final DirectoryNode dn = getChild(groupPosition, childPosition);

        if (dn == null) {
            rowView.setVisibility(View.GONE);
            return rowView;
        } else {
            rowView.setVisibility(View.VISIBLE);
        }

        // Patients are shown only with patient permission and at least one "person" child.
        final boolean canDisplayPatients = this.hasPatientPermissions && (! CollectionUtil.isNullOrEmpty(dn.getChildrenOfType("person")));
        rowHolder.setCanDisplayPatients(canDisplayPatients);

        // The state has to be on the holder before init, which computes the checkbox's checked
        // value from it.
        final int roomSelectionState = this.groupMessageAction.getRoomSelectionState(dn);
        rowHolder.setRoomSelectionState(roomSelectionState);

        // init decides checkbox visibility and wires the listener. The switch below then refines
        // the state, for example showing the partial mark that init reports only as checked.
        rowHolder.init(dn, this.userSelectListener);
        switch (roomSelectionState) {
        case GroupMessageAction.NO_SELECTION_ROLE_STATE:
            rowHolder.selectBox.setChecked(false);
            break;
        case GroupMessageAction.PARTIAL_SELECTION_ROLE_STATE:
            ((CustomTreeStateCheckBox) rowHolder.selectBox).setPartialSelectionState();
            break;
        case GroupMessageAction.FULL_SELECTION_ROLE_STATE:
            rowHolder.selectBox.setChecked(true);
            break;
        case GroupMessageAction.ONLY_SELF_STATE:
            if (rowHolder.selectBox.getVisibility() == View.VISIBLE) {
                rowHolder.selectBox.setVisibility(View.INVISIBLE);
            }
            break;
        }

        // For example, counts (0,0) use the name-only layout with the no-users label, while counts
        // (2,1) format 2 and 1 into the available and busy strings.
        final Pair<Integer, Integer> roomCountsPair = DirectoryNodeUtil.getRoomCounts(dn);

        final int available = roomCountsPair.first;
        final int busy = roomCountsPair.second;
        if (available == 0 && busy == 0) {
            rowHolder.setRoomDetails(dn.getDisplayName(),
                    canDisplayPatients  ? DirectoryNodeUtil.getPatientNameInRoom(context, dn) : null);
        } else {
            final String usersAvailable = context.getString(R.string.directory_users_available, 
                    roomCountsPair.first);
            final String usersBusy = context.getString(R.string.directory_users_busy, 
                    roomCountsPair.second);
            rowHolder.setRoomDetails(usersAvailable, usersBusy, dn.getDisplayName(),
                    canDisplayPatients  ? DirectoryNodeUtil.getPatientNameInRoom(context, dn) : null);
        }
        return rowView;
    }
    

    /**
     * Recycled views are used only when their tag is a PatientRowHolder. A null child hides the
     * row but does not return early, so the deterioration check below still runs. Load-more nodes
     * get placeholder text, and other nodes get the patient name and room.
     */
    protected View getPatientRowView(int groupPosition, int childPosition, View convertView, int locationInfoIconRes) {
        View rowView = convertView;
        PatientRowHolder rowHolder;

        if ((convertView != null) && (convertView.getTag() instanceof PatientRowHolder)) {
            rowHolder = (PatientRowHolder) convertView.getTag();
        } else {
            rowView = layoutInflater.inflate(R.layout.directory_patient_row, null);
            rowHolder = new PatientRowHolder(rowView);
            if (customChildDivider != 0 && rowView instanceof ViewGroup) {
                layoutInflater.inflate(customChildDivider, (ViewGroup) rowView, true);
            }
        }

        final DirectoryNode dn = getChild(groupPosition, childPosition);

        // Unlike the other builders, the hidden row still flows on to the deterioration check
        // instead of returning here.
        if (dn == null) {
            rowView.setVisibility(View.GONE);
        } else {
            rowView.setVisibility(View.VISIBLE);

            if (dn.isLoadMoreNode()) {
                rowHolder.setLoadMoreNode(dn.getDisplayName());
            } else {
                rowHolder.setPatientDetails(dn);
            }
        }
        // Scores come from the patient node itself here, while room rows use the score of the
        // patient in the room.
        if (this.showDeteriorationIcon && !this.searchAction.isSearchMode()) {
        	rowHolder.setMewsLevel(DirectoryNodeUtil.getPatientScore(dn));
        }
        return rowView;
    }

    /**
     * Rows bound after this call pass true to the thumbnail loader again.
     */
    public void enableAvatarDownload() {
        this.canRequestAvatarImages = true;
    }

    /**
     * Rows bound after this call pass false to the thumbnail loader. Rows already on screen are
     * not rebound.
     */
    public void disableAvatarDownload() {
        this.canRequestAvatarImages = false;
    }

    /**
     * Returns false when the view is not a ViewBaseHolder row (for example a location row), or
     * when the node should be opened instead of checked. It returns true after handling the tap as
     * a check. Toggling goes through setChecked, so any listener init attached reacts to the
     * change.
     */
    public boolean handleItemCheck(View view) {

        // The tag set by each holder's constructor is what identifies a checkable row here.
        if (view.getTag() instanceof ViewBaseHolder) {
            final ViewBaseHolder holder = (ViewBaseHolder) view.getTag();
            // The node comes from the checkbox tag written by init, not from the holder's node
            // field.
            final DirectoryNode n = (DirectoryNode) holder.selectBox.getTag();

            if (n == null) {
                // This should never happen
                log.severe("User selected a node that is null.  This should never happen");
            } else {
                // Rooms with users or patients are opened instead of being checked
                final Pair<Integer, Integer> roomCountsPair = DirectoryNodeUtil.getRoomCounts(n);
                // Rooms with any users, or with any "person" child, open instead of toggling. For
                // example, counts (0,1) or one patient gives false.
                if ((n.isRoom()
                        && ((roomCountsPair.first + roomCountsPair.second) > 0 ||
                                 !CollectionUtil.isNullOrEmpty(n.getChildrenOfType("person"))))  ) {
                    return false;
                }
                // Multi-user roles with any count, such as 2 available and 0 busy, open instead of
                // toggling. Single-user roles open only under the same mode conditions the role
                // row uses for its count view, with more than one role assignment counted by
                // SearchUtil.
                if (n.isRole()) {
                    if (!n.isSingleUserNode()) {
                        if ((n.getAvailableCount() == null ? 0 : n.getAvailableCount()) 
                                + (n.getBusyCount() == null ? 0 : n.getBusyCount()) > 0) {
                            return false;
                        }
                    } else if (!GroupMessageAction.getInstance().isGroupMessageMode() && 
                            (this.showMultipleUserViewForSingleUser || this.searchAction.isSearchMode()) && 
                            (SearchUtil.fetchRoleAssignments(n) > 1)) {
                        return false;
                    }
                }
                // The signed-in user's own node is never toggled, but the tap still counts as
                // handled and returns true.
                if (! groupMessageAction.isNodeSelf(n) ) {
                    holder.selectBox.setChecked(! holder.selectBox.isChecked());
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Holds one user row's views and records which group and child it shows, for touch handling
     * through the getters. The constructor tags the row with the holder, so getNameRowView can
     * reuse it later.
     */
    public static class ViewUserHolder extends ViewBaseHolder {
        ImageView favoriteImage;
        TextView userRole;
        View userPresenceIcon;
        TextView userStatusText;
        View transparentLayout;

        /**
         * Set by both setLoadMoreNode and setUser, so a tap can be mapped back to the list
         * position.
         */
        protected int childPosition, groupPosition;

        public int getChildPosition() {
            return childPosition;
        }

        public int getGroupPosition() {
            return groupPosition;
        }

        ViewUserHolder(View convertView) {
            this.favoriteImage = (ImageView) convertView.findViewById(R.id.iv_favorite);
            this.avatar = (ImageView) convertView.findViewById(R.id.directory_user_avatar);
            this.nameView = (TextView) convertView.findViewById(R.id.directory_user_full_name);
            this.userRole = (TextView) convertView.findViewById(R.id.directory_user_title);
            userPresenceIcon = convertView.findViewById(R.id.directory_user_presence_icon);
            userStatusText = (TextView) convertView.findViewById(R.id.directory_user_status_text);
            transparentLayout = convertView.findViewById(R.id.transparent_layout);
            this.selectBox = (CheckBox) convertView.findViewById(R.id.directory_user_select_checkbox);

            convertView.setTag(this);
        }

        /**
         * Clears the avatar's photo URL tag and swaps in the load-more icon, then hides every
         * field except the name.
         */
        void setLoadMoreNode(String loadMoreText, int atChildPosition, int atGroupPosition) {
            this.avatar.setTag(R.id.TAG_URL_PHOTO, null);
            this.avatar.setImageResource(R.drawable.vcom_dir_cellicon_loadmore_a);
            this.nameView.setText(loadMoreText);
            centerInRelativeLayout(this.nameView);
            this.userRole.setVisibility(View.GONE);
            this.userStatusText.setVisibility(View.GONE);
            this.userPresenceIcon.setVisibility(View.GONE);
            this.selectBox.setVisibility(View.GONE);
            this.childPosition = atChildPosition;
            this.groupPosition = atGroupPosition;
            // Marks the holder so the next reuse restores the hidden fields before binding a real
            // user.
            isLoadMore = true;
        }

        public void hideRoleNameView() {
            this.userRole.setVisibility(View.GONE);
        }

        public void showRoleNameView() {
            this.userRole.setVisibility(View.VISIBLE);
        }

        /**
         * The favorite star and offline overlay are not touched here, because setUser sets both on
         * every bind.
         */
        void restoreViewFieldsVisibility() {
            this.userRole.setVisibility(View.VISIBLE);
            this.userStatusText.setVisibility(View.VISIBLE);
            this.userPresenceIcon.setVisibility(View.VISIBLE);
            this.selectBox.setVisibility(View.VISIBLE);
        }

        /**
         * When the node has an avatar, starts a 240 by 240 thumbnail load with the default user
         * image. The role line depends on mode: in search mode it shows roles plus location, or
         * the first role assignment's data. Outside search it shows role names, optionally with
         * the EHR description. Status text, colour and presence icon follow, then positions and
         * the offline overlay.
         */
        void setUser(DirectoryNode directoryNode, String userStatus, ColorStateList userStatusColor,
                int atChildPosition, int atGroupPosition, boolean isSearchMode, boolean canRequestAvatarImages,
                boolean showRoleInUserRow, boolean showFavoriteStar, String patientId) {
            // start async image download
            if (directoryNode.getAvatar() != null) {
                // The application context is passed so the load is not tied to this row's context.
                ImageCacheManager.getInstance().loadThumbBitmap(this.avatar.getContext().getApplicationContext(),
                        directoryNode.getAvatar().getUrl(), this.avatar, 240, 240, R.drawable.default_user,
                        canRequestAvatarImages);
            }

            this.nameView.setText(directoryNode.getDisplayName());
            if (showFavoriteStar) {
                this.favoriteImage.setVisibility(View.VISIBLE);
            } else {
                this.favoriteImage.setVisibility(View.GONE);
            }
            removeCenterInRelativeLayout(this.nameView);

            //
            // ROLE TITLE is displayed in small View
            //
            if (isSearchMode) {
                // With showRoleInUserRow the role line combines all role names with the user's
                // location.
                if (showRoleInUserRow) {
                    userRole.setText(UserDisplayUtil.concatenateRoleAndLocation(
                            directoryNode.getUserRolesNamesAsString(), directoryNode.getUserLocation())
                    );
                } else {
                    // Compares the node's tag with the first role assignment's role name, so this
                    // path needs at least one assignment with a role.
                    final String title = directoryNode.getTag();
                    // Only the first assignment is consulted, even when the user holds several
                    // roles.
                    final String roleName = directoryNode.getAssignmentsWithRole().get(0).getRole().getDisplayName();
                    // Checks for name match with title
                    if (title != null && title.equals(roleName)) {
                        nameView.setText(directoryNode.getAssignmentsWithRole().get(0).getTarget().getDisplayName());
                        userRole.setText(directoryNode.getDisplayName());
                    } else {
                        userRole.setText(directoryNode.getUserLocation());
                    }
                }
            } else {
                // The external description is used only with a non-empty patient id and the
                // EHR-role preference enabled. Otherwise plain role names are shown.
                if (!TextUtils.isEmpty(patientId) && SytetixSharedPreferences.getInstance().displayEhrRole()) {
                    this.userRole.setText(directoryNode.getUserExternalDescriptionAndUserRolesNamesAsString(patientId));
                } else {
                    this.userRole.setText(directoryNode.getUserRolesNamesAsString());
                }
            }

            //
            // STATUS
            //
            userStatusText.setText(userStatus);
            // The colour selector lets the status colour follow the row's pressed and selected
            // states.
            userStatusText.setTextColor(userStatusColor);
            final int resIdForPresence = UserDisplayUtil.getPresenceResource(directoryNode);
            userPresenceIcon.setBackgroundResource(resIdForPresence);

            // TOUCH AREA
            this.childPosition = atChildPosition;
            this.groupPosition = atGroupPosition;

            // dim the row when the user is offline
            if (LangUtil.safeEquals(directoryNode.getPresence(), "offline") && !isSearchMode) {
                // Offline users get the overlay only outside search mode, and search results
                // always clear it. The presence string is compared null-safely against "offline".
                transparentLayout.setVisibility(View.VISIBLE);
            } else {
                transparentLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds a role row with two layouts: a single assigned user, or available and busy counts. A
     * position of -1 means the row does not point at one user.
     */
    public static class ViewRoleHolder extends ViewBaseHolder {
        LinearLayout multipleUsersLayout;
        LinearLayout singleUserLayout;
        TextView singleUserName;
        View userPresenceIcon;
        TextView userStatus;
        TextView usersAvailableStatus;
        TextView usersBusyStatus;
        View availableIcon;
        View busyIcon;
        ImageView rightArrow;

        /**
         * Stays -1 for count rows and for rows not yet bound, since only setSingleUser records
         * real positions.
         */
        protected int childPosition = -1;
        protected int groupPosition = -1;

        public int getChildPosition() {
            return childPosition;
        }

        public int getGroupPosition() {
            return groupPosition;
        }

        /**
         * The select box is cast to CustomTreeStateCheckBox, which the adapter relies on for the
         * partial selection state.
         */
        ViewRoleHolder(View convertView) {
            multipleUsersLayout = (LinearLayout) convertView.findViewById(R.id.directory_role_multiple_user_layout);
            singleUserLayout = (LinearLayout) convertView.findViewById(R.id.directory_role_single_user_layout);
            singleUserName = (TextView) convertView.findViewById(R.id.directory_single_user_name);
            this.avatar = (ImageView) convertView.findViewById(R.id.directory_user_role_avatar);
            this.nameView = (TextView) convertView.findViewById(R.id.directory_user_role_name);
            userPresenceIcon = convertView.findViewById(R.id.directory_user_presence_icon);
            userStatus = (TextView) convertView.findViewById(R.id.directory_user_status_text);
            usersAvailableStatus = (TextView) convertView.findViewById(R.id.directory_role_available_users_text);
            usersBusyStatus = (TextView) convertView.findViewById(R.id.directory_role_busy_users_text);
            availableIcon = convertView.findViewById(R.id.directory_role_available_users_icon);
            busyIcon = convertView.findViewById(R.id.directory_role_busy_users_icon);
            // Stored through the base CheckBox field, and it must be the tri-state subclass for
            // the partial cast in getRoleRowView.
            this.selectBox = (CustomTreeStateCheckBox) convertView.findViewById(R.id.directory_role_select_checkbox);
            this.rightArrow = (ImageView) convertView.findViewById(R.id.user_dir_cell_right_arrow);
            convertView.setTag(this);
        }

        /**
         * Hides the counts, user name, presence, status and checkbox, clears the avatar's photo
         * URL tag, and centers the text. It does not switch between the single and multiple
         * layouts.
         */
        void setLoadMoreNode(String loadMoreText) {
            this.avatar.setTag(R.id.TAG_URL_PHOTO, null);
            this.avatar.setImageResource(R.drawable.vcom_dir_cellicon_loadmore_a);
            this.nameView.setText(loadMoreText);
            centerInRelativeLayout(this.nameView);
            this.singleUserName.setVisibility(View.GONE);
            this.usersAvailableStatus.setVisibility(View.GONE);
            this.usersBusyStatus.setVisibility(View.GONE);
            this.availableIcon.setVisibility(View.GONE);
            this.busyIcon.setVisibility(View.GONE);
            this.selectBox.setVisibility(View.GONE);
            this.userPresenceIcon.setVisibility(View.GONE);
            this.userStatus.setVisibility(View.GONE);
            this.isLoadMore = true;
        }

        /**
         * The checkbox and right arrow are not restored here, because init, setSingleUser or
         * setMultipleUsers set them on the next bind.
         */
        void restoreViewFieldsVisibility() {
            this.singleUserName.setVisibility(View.VISIBLE);
            this.usersAvailableStatus.setVisibility(View.VISIBLE);
            this.usersBusyStatus.setVisibility(View.VISIBLE);
            this.availableIcon.setVisibility(View.VISIBLE);
            this.busyIcon.setVisibility(View.VISIBLE);
            this.userPresenceIcon.setVisibility(View.VISIBLE);
            this.userStatus.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the single-user layout with the user's name, status, presence and avatar. The role
         * line carries the location only in search mode or multiple-user view. The arrow is
         * hidden, and positions are recorded so a tap can reach this user.
         */
        void setSingleUser(final DirectoryNode directoryNode, final String userStatusText,
                final int userStatusColor, final String role, final String location, final int atGroupPosition,
                final int atChildPosition, final boolean isSearchMode, boolean showMultipleUserViewForSingleUser,
                final boolean canRequestAvatarImages) {
            multipleUsersLayout.setVisibility(View.GONE);
            singleUserLayout.setVisibility(View.VISIBLE);
            singleUserName.setVisibility(View.VISIBLE);
            singleUserName.setText(directoryNode.getDisplayName());
            userStatus.setText(userStatusText);
            userPresenceIcon.setBackgroundResource(UserDisplayUtil.getPresenceResource(directoryNode));
            userStatus.setTextColor(userStatusColor);

            // start async image download
            if (directoryNode.getAvatar() != null) {
                ImageCacheManager.getInstance().loadThumbBitmap(this.avatar.getContext().getApplicationContext(),
                        directoryNode.getAvatar().getUrl(), this.avatar, 240, 240, R.drawable.default_user,
                        canRequestAvatarImages);
            }

            // Same condition that getRoleRowView and handleItemCheck use for single-user roles, so
            // the label matches the tap behaviour.
            if (showMultipleUserViewForSingleUser || isSearchMode) {
                setSingleUserNameView(role, location, true);
            } else {
                setSingleUserNameView(role, location, false);
            }
            rightArrow.setVisibility(View.GONE);

            this.childPosition = atChildPosition;
            this.groupPosition = atGroupPosition;
        }
        
        /**
         * For example, role "Charge Nurse" with location "4 West" becomes their combination from
         * UserDisplayUtil when showLocation is true, and "Charge Nurse" alone otherwise.
         */
        private void setSingleUserNameView(String role, String location, boolean showLocation) {
            if (showLocation) {
                nameView.setText(UserDisplayUtil.concatenateRoleAndLocation(role,location));
            } else {
                nameView.setText(role);
            }
        }

        /**
         * Shows the count layout with fixed presence icons and the role icon, clears the photo URL
         * tag so a reused row shows the fixed icon, and shows the forward arrow.
         */
        void setMultipleUsers(String availableUsers, String busyUsers, String role) {
            multipleUsersLayout.setVisibility(View.VISIBLE);
            singleUserLayout.setVisibility(View.GONE);
            singleUserName.setVisibility(View.GONE);
            usersAvailableStatus.setText(availableUsers);
            usersBusyStatus.setText(busyUsers);
            availableIcon.setBackgroundResource(R.drawable.vcom_dir_cellicon_ind_presence_av_a);
            busyIcon.setBackgroundResource(R.drawable.vcom_dir_cellicon_ind_presence_bs_a);
            rightArrow.setVisibility(View.VISIBLE);
            this.nameView.setText(role);
            this.avatar.setTag(R.id.TAG_URL_PHOTO, null);
            this.avatar.setImageResource(R.drawable.vcom_dir_cellicon_roles_a);
            // Resetting to -1 marks that the row no longer stands for one user.
            this.childPosition = -1;
            this.groupPosition = -1;
        }
    }

    /**
     * Location rows do not extend ViewBaseHolder, so they have no select box and handleItemCheck
     * returns false for them. getLocationRowView fills every field by hand.
     */
    public static class ViewLocationHolder {
        SwipeOptionImage rsoi;
        SwipeOptionImage lsoi;
        View viewToSwipe;
        ImageView favoriteImage;
        ImageView locationAvatar;
        protected TextView locationName;
        
        protected int childPosition;
        protected int groupPosition;

        public int getChildPosition() {
            return childPosition;
        }

        public int getGroupPosition() {
            return groupPosition;
        }

        public SwipeOptionImage getLsoi() {
            return lsoi;
        }
        
        public SwipeOptionImage getRsoi() {
            return rsoi;
        }
    }

    /**
     * Holds a room row. Its init override depends on canDisplayPatients and roomSelectionState, so
     * both must be set before init on every bind.
     */
    public static class ViewRoomHolder extends ViewBaseHolder {
        boolean canDisplayPatients;
        TextView usersAvailableStatus;
        TextView usersBusyStatus;
        TextView noUsers;
        TextView patientName;
        ImageView rightArrow;
        View availableIcon;
        View busyIcon;
        LinearLayout multipleUsersStatus;
        ImageView mewsLevel;

        /**
         * One of the GroupMessageAction selection constants, read by init to decide the checkbox's
         * initial checked value.
         */
        int roomSelectionState;
        protected int childPosition = -1;
        protected int groupPosition = -1;

        public int getChildPosition() {
            return childPosition;
        }

        public int getGroupPosition() {
            return groupPosition;
        }

        /**
         * Like the other holders, it tags the row with itself so getRoomRowView can reuse it.
         */
        ViewRoomHolder(View convertView) {
            this.nameView = (TextView) convertView.findViewById(R.id.tv_room_name);
            this.avatar = (ImageView) convertView.findViewById(R.id.iv_room_avatar);
            this.noUsers = (TextView) convertView.findViewById(R.id.tv_no_users);
            this.patientName = (TextView) convertView.findViewById(R.id.tv_patient_name);
            this.rightArrow = (ImageView) convertView.findViewById(R.id.iv_forward_arrow);
            this.usersAvailableStatus = (TextView) convertView.findViewById(R.id.tv_room_available_users);
            this.usersBusyStatus = (TextView) convertView.findViewById(R.id.tv_room_busy_users);
            this.availableIcon = convertView.findViewById(R.id.iv_room_available_users);
            this.busyIcon = convertView.findViewById(R.id.iv_room_busy_users);
            // Stored as the tri-state subclass so getRoomRowView can apply the partial state.
            this.selectBox = (CustomTreeStateCheckBox) convertView.findViewById(R.id.room_select_checkbox);
            this.multipleUsersStatus = (LinearLayout) convertView.findViewById(R.id.room_multiple_user_layout);
            this.mewsLevel = (ImageView) convertView.findViewById(R.id.mewsLevel);
            convertView.setTag(this);
        }

        /**
         * Read by init. It decides whether a room without users still shows its forward arrow.
         */
        void setCanDisplayPatients(boolean canDisplayPatients) {
            this.canDisplayPatients = canDisplayPatients;
        }

        /**
         * @param roomSelectionState the roomSelectionState to set
         */
        void setRoomSelectionState(int roomSelectionState) {
            this.roomSelectionState = roomSelectionState;
        }

        public void hideGroupMessageIcon() {
            this.selectBox.setVisibility(View.GONE);
        }

        /**
         * "high" and "medium" show their icons. Any other value hides the icon with INVISIBLE,
         * which keeps its space. The argument must be non-null, since a switch on a null String
         * throws NullPointerException.
         */
        public void setMewsLevel(String mewsLevel) {
            switch(mewsLevel) {
            case "high":
                this.mewsLevel.setImageResource(R.drawable.ic_vitals_high);
                this.mewsLevel.setVisibility(View.VISIBLE);
                break;
            case "medium":
                this.mewsLevel.setImageResource(R.drawable.ic_vitals_medium);
                this.mewsLevel.setVisibility(View.VISIBLE);
                break;
            default:
                this.mewsLevel.setVisibility(View.INVISIBLE);
                break;
            }
        }
        /**
         * Overrides the base init for rooms. The checkbox is shown only in group-message mode when
         * the room has users, and the arrow is shown when there are users or patients to open. A
         * room with neither loses both, so it has no checkbox or arrow and cannot be opened.
         */
        @Override
        public void init(DirectoryNode dn, CompoundButton.OnCheckedChangeListener userSelectListener) {
            this.node = dn;
            this.selectBox.setTag(dn);
            final GroupMessageAction groupMessageAction = GroupMessageAction.getInstance();

            // Total users is the sum of the available and busy counts. For example, (2,1) gives 3,
            // and (0,0) gives 0.
            final Pair<Integer, Integer> roomCountsPair = DirectoryNodeUtil.getRoomCounts(dn);
            final int totalUsers = roomCountsPair.first + roomCountsPair.second;
            if ((totalUsers > 0) || this.canDisplayPatients) {
                // Patients alone never show a checkbox: with counts (0,0) the room gets only the
                // arrow, even in group-message mode.
                if (groupMessageAction.isGroupMessageMode() && totalUsers > 0) {
                    this.selectBox.setVisibility(View.VISIBLE);
                    // The listener is detached first so setting the initial state below does not
                    // fire the selection callback.
                    this.selectBox.setOnCheckedChangeListener(null);

                    // selected unless nothing is selected (0) or the room has no users (3)
                    final boolean nodeSelected = (this.roomSelectionState != GroupMessageAction.NO_SELECTION_ROLE_STATE)
                            && (this.roomSelectionState != GroupMessageAction.ONLY_SELF_STATE);

                    // Partial selection counts as checked here; getRoomRowView later swaps in the
                    // partial mark.
                    this.selectBox.setChecked(nodeSelected);
                    // setPaddingRelative takes pixels, so this padding does not scale with screen
                    // density.
                    this.selectBox.setPaddingRelative(10, 4, 8, 4);

                    // The listener is attached only after the initial state is set, so only
                    // changes made after binding reach it.
                    if (userSelectListener != null) {
                        this.selectBox.setOnCheckedChangeListener(userSelectListener);
                    }
                } else {
                    this.selectBox.setVisibility(View.GONE);
                }

                // The arrow signals that tapping opens the room, matching handleItemCheck's false
                // result for rooms with users or patients.
                this.rightArrow.setVisibility(View.VISIBLE);
            } else {
                this.selectBox.setVisibility(View.GONE);
                this.rightArrow.setVisibility(View.GONE);
            }
        }

        /**
         * Layout for rooms with no users: the counts are hidden, the no-users label is shown, and
         * the patient line is shown only for a non-empty name. Positions become -1 because the row
         * does not stand for one user.
         */
        void setRoomDetails(String roomName, String patient) {
            multipleUsersStatus.setVisibility(View.GONE);
            noUsers.setVisibility(View.VISIBLE);
            if (!StringUtil.isNullOrEmpty(patient)) {
                patientName.setVisibility(View.VISIBLE);
            }else{
                patientName.setVisibility(View.GONE);
            }
            this.nameView.setText(roomName);
            // The text is set even when the line is hidden, so a null patient clears stale text.
            this.patientName.setText(patient);
            this.avatar.setImageResource(R.drawable.vcom_dir_cellicon_rooms_a);
            this.childPosition = -1;
            this.groupPosition = -1;
        }

        /**
         * Layout for rooms with users: the counts replace the no-users label. Unlike the other
         * overload, the patient text is updated only when it is non-empty and is otherwise just
         * hidden.
         */
        void setRoomDetails(String availableUsers, String busyUsers, String roomName, String patient) {
            multipleUsersStatus.setVisibility(View.VISIBLE);
            noUsers.setVisibility(View.GONE);
            if (!StringUtil.isNullOrEmpty(patient)) {
                patientName.setVisibility(View.VISIBLE);
                patientName.setText(patient);
            }else{
                patientName.setVisibility(View.GONE);
            }

            usersAvailableStatus.setText(availableUsers);
            usersBusyStatus.setText(busyUsers);
            this.nameView.setText(roomName);
            this.avatar.setImageResource(R.drawable.vcom_dir_cellicon_rooms_a);

            this.childPosition = -1;
            this.groupPosition = -1;
        }
    }

    /**
     * Shared by user, role, room and patient holders. init stores the node in the checkbox tag,
     * where handleItemCheck reads it back, and shows the box only in group-message mode for user
     * or role nodes.
     */
    protected static class ViewBaseHolder {
        ImageView avatar;
        TextView nameView;
        /**
         * The node most recently passed to init; handleItemCheck uses the checkbox tag instead.
         */
        public DirectoryNode node;
        CheckBox selectBox;
        /**
         * Set by the load-more binders so the next reuse restores hidden fields first. Only
         * PatientRowHolder clears it again.
         */
        public boolean isLoadMore = false;

        /**
         * The listener is detached while the checked state is set and then reattached, so the
         * callback does not fire for the initial state. The signed-in user's own node keeps an
         * INVISIBLE box. Every call also clears the name's centering.
         */
        public void init(DirectoryNode dn, CompoundButton.OnCheckedChangeListener userSelectListener) {
            this.node = dn;
            this.selectBox.setTag(dn);
            final GroupMessageAction groupMessageAction = GroupMessageAction.getInstance();

            // Only users and roles can be checked; other node kinds lose the box entirely.
            if (groupMessageAction.isGroupMessageMode() &&
                    ((dn.isUser() || dn.isRole()))) {
                this.selectBox.setVisibility(View.VISIBLE);
                this.selectBox.setOnCheckedChangeListener(null);

                // A user already in the selection counts as checked whatever the role state says.
                int roleSelectionState = groupMessageAction.getRoleSelectionState(dn);
                // selected unless nothing is selected (0) or the role has no users (3)
                final boolean nodeSelected = groupMessageAction.containsUser(dn.getUserId())
                        || ((roleSelectionState != GroupMessageAction.NO_SELECTION_ROLE_STATE)
                        && (roleSelectionState != GroupMessageAction.ONLY_SELF_STATE));

                // Set while no listener is attached, so the selection model is not changed just by
                // binding.
                this.selectBox.setChecked(nodeSelected);

                if (userSelectListener != null) {
                    this.selectBox.setOnCheckedChangeListener(userSelectListener);
                }

                // Applied after the listener is attached, so the box still exists but cannot be
                // seen or tapped.
                if (groupMessageAction.isNodeSelf(dn) ) {
                    selectBox.setVisibility(View.INVISIBLE);
                }
            } else {
                this.selectBox.setVisibility(View.GONE);
            }

            // Rows recycled from a load-more bind would otherwise keep their text centered.
            removeCenterInRelativeLayout(this.nameView);
        }
    }

    /**
     * Holds a patient row with the patient's name, room, forward arrow and deterioration icon.
     */
    protected static class PatientRowHolder extends ViewBaseHolder {
        TextView roomName;
        ImageView rightArrow;
        ImageView mewsLevel;

        PatientRowHolder(View convertView) {
            this.nameView = (TextView) convertView.findViewById(R.id.tv_patient_name);
            this.avatar = (ImageView) convertView.findViewById(R.id.iv_patient_avatar);
            this.roomName = (TextView) convertView.findViewById(R.id.tv_room_name);
            this.rightArrow = (ImageView) convertView.findViewById(R.id.iv_forward_arrow);
            this.mewsLevel = (ImageView) convertView.findViewById(R.id.mewsLevel);
        }

        /**
         * "low" hides the icon, while "medium" and "high" show it. Unlike the room holder, any
         * other value leaves the icon as it already was.
         */
        public void setMewsLevel(String mewsLevel) {
            switch(mewsLevel) {
            case "low":
                this.mewsLevel.setVisibility(View.INVISIBLE);
                break;
            case "medium":
                this.mewsLevel.setImageResource(R.drawable.ic_vitals_medium);
                this.mewsLevel.setVisibility(View.VISIBLE);
                break;
            case "high":
                this.mewsLevel.setImageResource(R.drawable.ic_vitals_high);
                this.mewsLevel.setVisibility(View.VISIBLE);
                break;
            // Unknown levels fall through without changing visibility.
            default:
                break;
            }
        }
        /**
         * Sets the name and a fixed patient icon. The room name comes from the first "location"
         * child, or is blank when there is none. Room and arrow visibility are restored, because a
         * load-more bind hides them.
         */
        void setPatientDetails(DirectoryNode dn) {
            this.nameView.setText(dn.getDisplayName());
            this.avatar.setImageResource(R.drawable.vcom_dir_cellicon_patient_a);

            // Children of type "location" come back as User objects; only their display name is
            // used.
            final List<User> rooms = dn.getChildrenOfType("location");
            this.roomName.setVisibility(View.VISIBLE);
            this.rightArrow.setVisibility(View.VISIBLE);
            if (!CollectionUtil.isNullOrEmpty(rooms)) {
                this.roomName.setText(rooms.get(0).getDisplayName());
            } else {
                this.roomName.setText("");
            }
            // Clears the load-more mark so this holder is treated as a real patient row.
            this.isLoadMore = false;
        }

        /**
         * Hides the room and arrow, clears the avatar's photo URL tag, and centers the placeholder
         * text.
         */
        void setLoadMoreNode(String loadMoreText) {
            this.avatar.setTag(R.id.TAG_URL_PHOTO, null);
            this.avatar.setImageResource(R.drawable.vcom_dir_cellicon_loadmore_a);
            this.nameView.setText(loadMoreText);
            centerInRelativeLayout(this.nameView);
            this.roomName.setVisibility(View.GONE);
            this.rightArrow.setVisibility(View.GONE);
            this.isLoadMore = true;
        }
    }

    /**
     * Stored for user rows, and read again only when a user row is next bound.
     */
    public void setPatientID(String ID) {
        patientID = ID;
    }

    /**
     * Any non-null id counts, including an empty one, even though user rows ignore an empty id
     * when choosing the role text.
     */
    public boolean hasPatient() {
        return patientID != null;
    }

}
