/*
 * Shows a search drill-down screen for one directory group or role, built from a payload that
 * carries the directory object, the group name and a role flag. The inner SearchGroupContainer
 * ties the inherited search-group behaviour to the inflated header view and builds its users
 * adapter once, with this fragment as the adapter's listener and delegate. The screen has two
 * modes, chosen by the shared GroupMessageAction singleton. In normal mode, tapping a row opens
 * that user or role, and a header button can switch into group-message mode. In group-message
 * mode, rows toggle checkboxes and a select-all toggle adds or removes every loaded user through
 * navigationListener. onResume registers this fragment as the singleton's selection listener and
 * onPause clears it, so selection changes refresh the action bar only while the screen is active.
 */
package com.sytetix.android.ui.directory.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.ui.app.UnavailablePromptActionListener;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.SearchAction;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.search.AbstractSearchFragment;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.android.ui.widgets.DirectoryActionBar;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Serves as the listener for several things at once: row checkboxes, whose view tag holds the
 * node; clicks on header buttons and the action bar; changes to the shared group-message
 * selection; and the adapter's delegate and event callbacks.
 */
public class GroupDrillDownSelectorFragment extends AbstractSearchFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        GroupMessageAction.SelectionChangedListener, UsersListAdapter.UsersListDelegate,
        UsersListAdapter.UsersListEvents  {

    /**
     * Keeps the directory object alongside the inherited group state, so that group-action
     * permissions can be checked when the adapter is first built.
     */
    private class SearchGroupContainer extends SearchGroup {
        @NonNull
        private View root;
        private UsersListAdapter adapter;
        private DirectoryObject object;

        public SearchGroupContainer(String groupName, DirectoryObject object, boolean isRole, View view) {
            super(groupName, object, isRole);
            root = view;
            this.object = object;
        }

        @Override
        protected ExpandableListView getListView() {
            // The list is looked up inside the root view passed to the constructor, so it belongs
            // to this fragment's header layout.
            return (ExpandableListView) root.findViewById(R.id.search_result_users);
        }

        @Override
        protected boolean isDialogMode() {
            return false;
        }

        @Override
        protected void configureHeader() {
            // noop
        }

        @Override
        protected UsersListAdapter getAdapter()
        {
            // The adapter is built on the first call and cached, so its listener and delegate are
            // set once. It starts with a single header, the group name, and an empty children map.
            if(adapter == null)
            {
                // object can be null, in which case no group actions are offered
                boolean hasGroupUserPerms = false;
                if(object != null) {
                    // A team always allows group actions, and the bulk-permission lookup on the
                    // object's id is skipped. A null object leaves the flag false.
                    hasGroupUserPerms = object.isTeam() || GroupMessageAction
                            .hasGroupBulkPermissions(GroupDrillDownSelectorFragment.this.getDir(), object.getObjId());
                }

                adapter = new SearchUsersListAdapter(GroupDrillDownSelectorFragment.this.navigationActivity,
                        Arrays.asList(groupName), new HashMap<String, List<DirectoryNode>>(),
                        GroupDrillDownSelectorFragment.this, hasGroupUserPerms);

                adapter.setListener(GroupDrillDownSelectorFragment.this);
                adapter.setDelegate(GroupDrillDownSelectorFragment.this);
            }

            return adapter;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The clicked node is read from the inherited groupAdapter, not from the clicked view.
            DirectoryNode node = (DirectoryNode) groupAdapter.getChild(groupPosition, childPosition);

            // Outside group-message mode, a user row goes to processRole when this drill-down
            // shows a role and to processUser otherwise. A load-more row fetches the next page in
            // the current sort order, and any other node is ignored.
            if (!GroupMessageAction.getInstance().isGroupMessageMode()) {
                if(isRole && node.isUser() && !node.isLoadMoreNode()) {
                    GroupDrillDownSelectorFragment.this.processRole(node);
                } else if(node.isUser() && !node.isLoadMoreNode()) {
                    GroupDrillDownSelectorFragment.this.processUser(node);
                } else if(node.isLoadMoreNode()) {
                    loadMore(GroupDrillDownSelectorFragment.this.getDirectorySortOrder());
                }
            } else {
                if(node.isLoadMoreNode())
                {
                    loadMore(GroupDrillDownSelectorFragment.this.getDirectorySortOrder());
                    // Newly loaded users start unselected, so select-all is cleared. Its listener
                    // is detached first, because setChecked(false) would otherwise run
                    // selectAllListener and remove every loaded user from the group message.
                    selectAllButton.setOnCheckedChangeListener(null);
                    selectAllButton.setChecked(false);
                    selectAllButton.setOnCheckedChangeListener(selectAllListener);
                }
                else {
                    // Tapping anywhere on a row flips its checkbox, so the selection follows the
                    // same path as tapping the checkbox itself.
                    CheckBox selectBox = (CheckBox) v.findViewById(R.id.directory_user_select_checkbox);
                    selectBox.setChecked(!selectBox.isChecked());
                }
            }

            // Returning true marks the child click as handled for ExpandableListView.
            return true;
        }
    }

    private DirectoryActionBar directoryActionBar;
    private SearchAction.CancelSearchListener cancelSearchListener;
    /**
     * Read from the payload in onCreateView. It switches the sort order, the comparator, the
     * analytics name and whether rows show a role.
     */
    private boolean isRole = false;
    private TextView cancelSearchButton;
    private TextView backButton;
    private ImageView groupMessageInSearchButton;
    private View header;
    /**
     * Null until onCreateView creates it, which is why the select-all listener and
     * displayGroupMessageMode check it.
     */
    @Nullable
    private SearchGroupContainer searchGroupContainer;
    /**
     * Visible only in group-message mode. It is hidden again when leaving through the cancel or
     * back-to-results buttons.
     */
    private ToggleButton selectAllButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Search mode is switched on before any view is built.
        searchAction.setSearchModeOn();
    }

    /**
     * Registers a listener that is notified when the user hits the "cancel" button.
     */
    public void setCancelSearchListener(SearchAction.CancelSearchListener listener) {
        cancelSearchListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        header = inflater.inflate(R.layout.search_drill_down_header, container, false);

        Bundle bundle = getPayload();
        // The payload keys are "key.one.payload" for the object, which may be null,
        // "key.two.payload" for the name (default empty), and "key.three.payload" for the role
        // flag (default false).
        isRole = bundle.getBoolean("key.three.payload", false);
        DirectoryObject object = (DirectoryObject) bundle.getSerializable("key.one.payload");
        String groupName = bundle.getString("key.two.payload", "");

        /**
         * We need to transform the incoming object into the adapter format so that the results
         * can be presented
         */
        searchGroupContainer = new SearchGroupContainer(groupName, object, isRole, header);
        // The next lines read the adapter field directly rather than through getAdapter, so they
        // rely on it having been created by this point.
        searchGroupContainer.setupGroupModalView();
        searchGroupContainer.adapter.setSearchAction(searchAction);
        // The role column in user rows is turned off when drilling into a role.
        searchGroupContainer.adapter.setShowRoleInUserRow(!isRole);

        KeyboardUtil.hideSoftInput(header);

        cancelSearchButton = (TextView) header.findViewById(R.id.search_cancel_button);
        selectAllButton = (ToggleButton) header.findViewById(R.id.select_all);
        groupMessageInSearchButton = (ImageView) header.findViewById(R.id.group_message_in_search_button);

        backButton = (TextView) header.findViewById(R.id.back_to_results);
        backButton.setOnClickListener(this);
        tintDrawableWhite(backButton);

        // Normal mode shows the exit-search button and the cyan top bar, and offers the
        // group-message button only when no call transfer is in progress. Otherwise the screen
        // goes straight to group-message mode, possibly after the availability prompt.
        if (!GroupMessageAction.getInstance().isGroupMessageMode()) {
            cancelSearchButton.setVisibility(View.VISIBLE);
            cancelSearchButton.setText(R.string.exit_search);
            cancelSearchButton.setOnClickListener(this);

            boolean transferringCall = VoiceInfoManager.getInstance().transferringCall();
            if(!transferringCall) {
                groupMessageInSearchButton.setVisibility(View.VISIBLE);
                groupMessageInSearchButton.setOnClickListener(this);
            } else {
                groupMessageInSearchButton.setVisibility(View.GONE);
            }
            selectAllButton.setVisibility(View.GONE);
            header.findViewById(R.id.dialog_top_bar).setBackgroundResource(R.color.cyan);
        } else {
            attemptDisplayGroupMessageMode();
        }

        // Runs last, so the action bar matches the mode chosen above.
        setupActionBar();
        return header;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before setupActionBar, so that showing or hiding the bar on return is not animated.
        navigationActivity.ignoreNextActionBarVisibilityAnimation();
        setupActionBar();

        navigationActivity.showTabs(false);
        // Paired with onPause, which clears the listener so a paused fragment gets no selection
        // callbacks.
        GroupMessageAction.getInstance().setListener(this);
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return isRole ? "Role" : "User";
    }

    @Override
    public void onPause() {
        super.onPause();
        GroupMessageAction.getInstance().setListener(null);
    }

    @Override
    protected String getDirectorySortOrder()
    {
        // Role drill-downs sort by location: the "location_order" key here, and location then
        // display name in getSortComparator. Groups use the inherited order and the user-name
        // comparator.
        if(isRole) {
            return "location_order";
        }
        return super.getDirectorySortOrder();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops directory update notifications from reaching the container once its views are
        // gone.
        DirectoryNotificationManager.getInstance().unregisterDirectoryUpdateListener(searchGroupContainer);
    }

    @Override
    protected Comparator getSortComparator()
    {
        if(isRole) {
            return DirectoryViewUtil.locationAndDisplayNameComparator;
        }
        return DirectoryViewUtil.userNameComparator;
    }

    public void setupActionBar() {
        // The action bar is created once and reused. It is shown with a back control only in
        // group-message mode and hidden otherwise.
        if(directoryActionBar == null) {
            directoryActionBar = new DirectoryActionBar(navigationActivity, navigationListener);
            directoryActionBar.setOnClickListener(this);
            directoryActionBar.setBackText(getString(R.string
                    .actionbar_back));
        }

        if(GroupMessageAction.getInstance().isGroupMessageMode()) {
            navigationActivity.showActionBar();
            directoryActionBar.refreshActionBar();
            directoryActionBar.displayActionbarBack(true);
        } else {
            navigationActivity.hideActionBar();
        }
    }

    /**
     * Puts a white source-in filter on each compound drawable. Sides with no drawable are null and
     * are skipped.
     */
    private void tintDrawableWhite(TextView t) {
        for(Drawable d : t.getCompoundDrawables()) {
            if(d != null) {
                d.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
            }
        }
    }
    /**
     * If presence reports the user unavailable, the user is asked to become available, and
     * group-message mode is entered only if they do. Cancelling the prompt only logs, leaving the
     * screen in normal mode.
     */
    private void attemptDisplayGroupMessageMode() {
        if(getSytetixApp().getPresenceManager().isUserUnavailable()) {
            navigationActivity.displayUnavailablePrompt(new UnavailablePromptActionListener() {
                @Override
                public void loggedInUserMadeAvailable() {
                    displayGroupMessageMode();
                }

                @Override
                public void unavailablePromptDialogCanceled() {
                    log.info("User chose not to become available, cancel group message mode");
                }
            });
        } else {
            displayGroupMessageMode();
        }
    }

    private void displayGroupMessageMode() {
        // The select-all listener is attached before the toggle becomes visible, so its first use
        // already adds or removes users.
        selectAllButton.setOnCheckedChangeListener(selectAllListener);
        selectAllButton.setVisibility(View.VISIBLE);
        navigationListener.handleGroupMessageMode(true);
        cancelSearchButton.setVisibility(View.GONE);
        groupMessageInSearchButton.setVisibility(View.GONE);
        header.findViewById(R.id.dialog_top_bar).setVisibility(View.GONE);
        if (null != searchGroupContainer) {
            // Shows the adapter's first group action, at index 0, now that selection is active.
            searchGroupContainer.adapter.setVisibleGroupActionIndex(0);
        }
        setupActionBar();
    }

    @NonNull
    @SuppressWarnings("unchecked")
    private List<DirectoryNode> usersOnly(final List users) {
        List<DirectoryNode> onlyUsers = new ArrayList<DirectoryNode>();
        if(users != null)
        {
            for(Iterator iter = users.iterator(); iter.hasNext(); ) {
                DirectoryNode child = (DirectoryNode) iter.next();
                if(child != null && child.isUser() && !child.isLoadMoreNode()) {
                    onlyUsers.add(child);
                }
            }
        }
        return onlyUsers;
    }

    @Override
    public AbstractNavigationFragment newInstance() {
        return new GroupDrillDownSelectorFragment();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The row checkbox carries its node in the view tag. Checked adds the node to the group
        // message and unchecked removes it, then the adapter redraws the rows. A missing or
        // non-user tag is only logged.
        DirectoryNode child = (DirectoryNode) buttonView.getTag();
        if(child != null && child.isUser()) {
            if (isChecked) {
                navigationListener.addUserToGroupMessage(child);
            } else {
                navigationListener.removeUserFromGroupMessage(child);
            }

            searchGroupContainer.adapter.notifyDataSetChanged();
        } else {
            log.info("Received a checkbox user select even but no user is associated in the button tag");
        }
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on the clicked view's id. Cancel ends the search, hides select-all and pops
        // the screen, then tells the cancel listener if one is set. Back-to-results and the
        // action-bar back button only pop the screen.
        int viewId = v.getId();
        if(viewId == R.id.group_message_in_search_button) {
            attemptDisplayGroupMessageMode();
        } else if (viewId == R.id.search_cancel_button) {
            cancelSearch();
            selectAllButton.setVisibility(View.GONE);
            navigationActivity.onBackPressed();
            if (null != cancelSearchListener) {
                cancelSearchListener.onSearchCanceled();
            }
        } else if(viewId == R.id.back_to_results) {
            selectAllButton.setVisibility(View.GONE);
            navigationActivity.onBackPressed();
        } else if(viewId == R.id.actionbar_directory_back_button)
        {
            navigationActivity.onBackPressed();
        }
    }

    @Override
    public void onChildGroupClick(DirectoryNode child) {
        // noop
    }

    @Override
    public void onSelectedUsersChanged() {
        // Called through the GroupMessageAction listener set in onResume; the action bar is
        // rebuilt each time the shared selection changes.
        setupActionBar();
    }

    /**
     * Applies to every user currently loaded in the container. An empty list does nothing, and
     * here the whole list is invalidated rather than just notified of a change.
     */
    private CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(searchGroupContainer != null) {
                List<DirectoryNode> children = usersOnly(searchGroupContainer.getUsers());
                if(!children.isEmpty()) {
                    if(isChecked) {
                        navigationListener.addUsersToGroupMessage(children);
                    } else {
                        navigationListener.removeUsersFromGroupMessage(children);
                    }
                    searchGroupContainer.adapter.notifyDataSetInvalidated();
                }
            }
        }
    };

    @Override
    protected boolean canTrackDirectoryViewed() {
        return false;
    }

    @Override
    public String getCurrentLocation() {
        return "";
    }

    @Override
    public boolean isSingleUserSelected(int section, String groupName) {
        // Returns true as soon as any loaded user's id is in the shared selected-user set, and
        // false when no loaded user is selected.
        List<DirectoryNode> children = usersOnly(searchGroupContainer.getUsers());
        Set selectedUsers = GroupMessageAction.getInstance().getSelectedUsers();
        for(DirectoryNode child : children) {
            if(selectedUsers.contains(child.getObjId().getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean groupMessageSelectAll(int section, String groupName) {
        List<DirectoryNode> children = usersOnly(searchGroupContainer.getUsers());
        // Goes through the activity, not navigationListener, adds every loaded user and always
        // reports true.
        navigationActivity.addUsersToGroupMessage(children);
        searchGroupContainer.adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void groupMessageDeselectAll(int section, String groupName) {
        List<DirectoryNode> children = usersOnly(searchGroupContainer.getUsers());
        // Mirrors groupMessageSelectAll, removing every loaded user through the activity.
        navigationActivity.removeUsersFromGroupMessage(children);
        searchGroupContainer.adapter.notifyDataSetChanged();
    }
}
