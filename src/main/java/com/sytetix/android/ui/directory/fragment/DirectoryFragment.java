package com.sytetix.android.ui.directory.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.lib.storage.preference.IPreferenceStorage;
import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.app.UnavailablePromptActionListener;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter.ViewType;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.SearchActionInfo;
import com.sytetix.android.ui.search.AbstractSearchAdapter;
import com.sytetix.android.ui.search.AbstractSearchFragment;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.DirectoryRoleUtil;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.ui.widgets.DirectoryActionBar;
import com.sytetix.android.ui.widgets.DirectoryHeader;
import com.sytetix.android.ui.widgets.DirectoryListView;
import com.sytetix.android.ui.widgets.SearchPatientsHeader;
import com.sytetix.android.ui.widgets.SytetixDialog;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The base class for all the different types of directory fragment used within
 * the app.
 */
public abstract class DirectoryFragment extends AbstractSearchFragment implements View.OnClickListener,
        ExpandableListView.OnChildClickListener, CompoundButton.OnCheckedChangeListener,
        DirectoryHeader.DirectoryHeaderEvents, DirectoryHeader.DirectoryHeaderContainer,
        GroupMessageAction.SelectionChangedListener, SearchPatientsHeader.OnSearchPatientsHeaderSelectedListener {
    protected static Logger log = Logger.getLogger(DirectoryFragment.class.getName());
    protected TextView actionBarBackButton;
    protected ImageView actionBarPresenceIcon;
    protected View actionBarView;
    protected DirectoryActionBar directoryActionBar;
    protected AbstractSearchAdapter adapter;
    protected TextView actionBarRightButton;
    protected DirectoryListView itemsListView;
    protected DirectoryHeader header;
    protected RelativeLayout emptyLocation;
    protected RelativeLayout emptySearchView;
    protected RelativeLayout loadingLayout;
    protected GroupMessageAction groupMessageAction = GroupMessageAction.getInstance();
    protected SytetixDialog groupMessageDialog;
    protected List<String> searchHeaders;
    protected Map<String, List<DirectoryNode>> unifiedSearchMap;
    protected String previousViewTitle;
    protected DirectoryRoleUtil directoryRoleUtil;
    protected static int INVALID_RESOURCE_ID = -1;
    private long displayLoadingLayoutStartMillis = 0;
    private final Runnable presenceUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateActionBarUserPresence();
        }
    };
    protected int maxNodesUpdatedCount = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        directoryRoleUtil = new DirectoryRoleUtil();
    }

    /**
     * Setup the FragmentUi for this item.
     *
     * @param view
     *            the root view provided by onCreate
     * @param listViewId
     *            the resource id of the ListView
     * @return true if this is a new adapter, false if it already existed
     */
    protected boolean setupUi(View view, int listViewId, AbstractSearchAdapter listAdapter) {
        // Evaluated before the assignment below, so a caller passing a fresh adapter on a second
        // call still gets false.
        boolean newAdapter = adapter == null;
        itemsListView = (DirectoryListView) view.findViewById(listViewId);
        // The list view can be set up more than once; the count check keeps it to a single footer
        // instead of stacking another one on each call.
        if (itemsListView.getFooterViewsCount() == 0) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inflater.inflate(R.layout.footer_directory_unit_list, null, false);
            itemsListView.addFooterView(footerView);
        }
        adapter = listAdapter;
        adapter.setSearchAction(searchAction);
        adapter.setGroupMessagingBulkPermissions(canSendBulkGroupMessages());
        adapter.setPatientPermissions(getDir().getLoggedInUser().hasPatientViewingPermission());
        itemsListView.setAdapter(adapter);
        // Adapters that draw their own child divider get the list's built-in divider removed so
        // the two do not show together.
        if (adapter.getCustomChildDivider() != 0) {
            itemsListView.setDivider(null);
        }

        loadingLayout = ((RelativeLayout) view.findViewById(R.id.directory_loading_layout));
        emptySearchView = ((RelativeLayout) view.findViewById(R.id.empty_layout_search));
        emptyLocation = ((RelativeLayout) view.findViewById(R.id.rl_empty_location));

        // Update the presence icon and the loading layout
        updateActionBarUserPresence();
        // Outside search mode the list starts hidden behind the loading layout; in search mode
        // results drive visibility instead.
        displayLoadingLayout(!searchAction.isSearchMode());

        // Make sure we are on a valid tab, if not default to being on the first valid tab
        List<ViewType> tabsViews = getTabsViews();
        // If the remembered view type is not one of this fragment's tabs, fall back to the first
        // tab. A null or empty tab list skips the check.
        if (!CollectionUtil.isNullOrEmpty(tabsViews) && !tabsViews.contains(getCurrentViewType())) {
            setCurrentSortByFilter(getTabsViews().get(0), false);
        }
        // Setup the header
        DirectoryHeader viewHeader = header;
        header = (DirectoryHeader) view.findViewById(R.id.directory_header);
        if (header != null) {
            header.setListener(this);
            if (viewHeader != null) {
                header.setShowKeyboard(viewHeader.shouldShowKeyboard());
                header.setSearchQuery(viewHeader.getSearchQuery());
            }
            refreshHeader();
            // Always show the keyboard on the directory screen
            header.setShowKeyboard(true);
        }
        return newAdapter;
    }

    protected void handlePreviousSearchState(boolean searchModeInLastFragment) {
        // Restores search state after returning to this fragment. The query is restored before
        // entering search mode so the search starts from the saved text.
        if (searchModeInLastFragment) {
            // Handle the search if we're still in search mode.
            if (searchAction.isSearchMode()) {
                // Set the previous query to the search bar and enter search mode
                header.setSearchQuery(searchResults.getSearchQuery(), true);
                onEnterSearchModeClicked();
                // If we had search results, then retrieve the previous results, or
                // it will do a new search.
                if (searchAction.hasSearchResults()) {
                    searchResultCompleted();
                }
            }
        } else {
            // When not restored from search mode, a pending search without results shows progress.
            // Existing results show the empty view only if the active tab, patients or general,
            // has zero entries.
            if (searchAction.isSearchingNoResults()) {
                showSearchProgress();
            } else if (searchAction.hasSearchResults()) {
                header.setSearchQuery(searchResults.getResultsQuery(), true);
                if (searchAction.hasPatientSearchResults() && searchResults.getPatients().size() == 0) {
                    emptySearchView.setVisibility(View.VISIBLE);
                } else if (searchAction.hasGeneralSearchResults() && searchResults.getCountExcludingPatients() == 0) {
                    emptySearchView.setVisibility(View.VISIBLE);
                }
                searchResultCompleted();
            }
        }
        emptySearchView.invalidate();
    }

    /**
     * Retrieves the previous location that was viewed before viewing the search results.
     */
    protected void retrievePreviousLocationFromPayload() {
        if (getPayload() != null) {
            previousViewTitle = getPayload().getString("key.previous_location.payload");
        }
    }

    protected void setupUiListeners() {
        getView().findViewById(R.id.search_loading).setOnClickListener(this);
    }

    /**
     * Displays or hides the Empty view portion of the screen.
     *
     * @param showEmpty
     */
    protected void configureEmptyScreen(boolean showEmpty) {
        if (showEmpty) {
            int imageResource = getNoItemsImageResource();
            int textResource = getNoItemsTextResource();
            if (imageResource != INVALID_RESOURCE_ID) {
                ImageView mainImage = (ImageView) emptyLocation.findViewById(R.id.iv_no_items);
                mainImage.setImageResource(imageResource);
            }
            if (textResource != INVALID_RESOURCE_ID) {
                TextView subImage = (TextView) emptyLocation.findViewById(R.id.tv_no_items);
                subImage.setText(textResource);
            }

            emptyLocation.setVisibility(View.VISIBLE);
        } else {
            emptyLocation.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectedUsersChanged() {
        refreshActionBar();
    }

    /**
     * Displays the "are you sure you want to leave group message mode"-dialog to the user before
     * exiting group message mode.
     */
    protected void exitGroupMessageWarning() {
        // With nothing selected there is nothing to lose, so the mode is left without asking.
        if (groupMessageAction.getSelectedUserCount() > 0) {
            // The dialog is built once and reused; its buttons refer back to this field to dismiss
            // it.
            if (groupMessageDialog == null) {
                SytetixDialog.DialogInterface dialogInterface = new SytetixDialog.DialogInterface() {
                    @Override
                    public void onLeftButtonClicked() {
                        groupMessageDialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        cancelGroupMessageMode();
                        groupMessageDialog.dismiss();
                    }
                };
                groupMessageDialog = new SytetixDialog(getActivity(), dialogInterface, true,
                        getResources().getDimension(R.dimen.popup_vertical_padding));
                groupMessageDialog.setTitle(getString(R.string.exit_group_message_warning));
                groupMessageDialog.setContent(getString(R.string.exit_group_message_content));
                groupMessageDialog.setLeftAction(getString(R.string.advance_message_options_cancel));
                groupMessageDialog.setRightAction(getString(R.string.Ok));
            }
            groupMessageDialog.show();
        } else {
            cancelGroupMessageMode();
        }
    }

    /**
     * Updates the directory action bar depending on the content of the current fragment.
     *
     * @param ab
     * @param mainTitle
     * @param rightBtnTxt
     */
    @SuppressLint("InflateParams")
    protected void setupActionbar(ActionBar ab, String mainTitle, String subTitle, String rightBtnTxt, boolean isSubTab) {
        directoryActionBar.setOnClickListener(this);
        directoryActionBar.setupActionbar(ab, mainTitle, subTitle, rightBtnTxt, isSubTab, enableVideoCallIcon());
        // The action bar can replace its views during setup, so the cached references are re-read
        // afterwards.
        updateActionBarVariables();
        directoryActionBar.setListener(new DirectoryActionBar.DirectoryActionBarEvents() {

            @Override
            public void onCancelSearch() {
                DirectoryFragment.this.cancelSearch();
            }

            @Override
            public void onCancelGroupMessageMode() {
                cancelGroupMessageMode();
            }
        });
    }

    /**
     * Unifies all the UI elements updated by the DirectoryActionBar object onto class variables.
     */
    private void updateActionBarVariables() {
        actionBarPresenceIcon = directoryActionBar.getPresenceIcon();
        actionBarView = directoryActionBar.getActionBarView();
        actionBarRightButton = directoryActionBar.getRightButton();
        actionBarBackButton = directoryActionBar.getBackButton();
    }

    /**
     * Update the presence icon in the actionbar, called from onResume as well to make sure it gets
     * updated when returning from MyProfile.
     */
    protected void updateActionBarUserPresence() {
        // Does nothing until logged in and until the action bar has supplied the presence icon.
        if (!getSytetixApp().isLoggedIn() || actionBarPresenceIcon == null) {
            return;
        }
        AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        final String currentPresence = app.getLoggedInUser().getPresence().getPresenceStyle();
        actionBarPresenceIcon.setImageResource(UserDisplayUtil.getPresenceResourceActionbar(currentPresence));
        // The tag keeps the shown presence style so conditionalActionBarUpdate can tell whether it
        // changed.
        actionBarPresenceIcon.setTag(currentPresence);
        actionBarPresenceIcon.setOnClickListener(this);

        // While the user is offline this re-checks every 2500 ms until the state changes or the
        // login check fails.
        handler.removeCallbacks(presenceUpdateRunnable);
        if (getSytetixApp().getPresenceManager().isUserOffline()) {
            handler.postDelayed(presenceUpdateRunnable, 2500);
        }
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> directoryNodes) {
        super.nodesUpdated(directoryNodes);
        // Keeps the largest batch seen since the loading clock started, for the disruption warning
        // in displayLoadingLayout.
        if (directoryNodes.size() > maxNodesUpdatedCount) {
            maxNodesUpdatedCount = directoryNodes.size();
        }
        // If the directory node belongs to the logged in user, make sure the
        // Actionbar is updated when the local profile changes
        for (DirectoryNode n : directoryNodes) {
            if (getDir().getLoggedInUserId().equals(n.getObjId())) {
                updateActionBarUserPresence();
                break;
            }
        }
    }

    /**
     * Shows or hides the Back button (arrow) in the actionbar, depending on param.
     *
     * @param shouldShow
     */
    public void displayActionbarBackBtn(boolean shouldShow) {
        directoryActionBar.displayActionbarBack(shouldShow);
    }

    /**
     * Conditionally updates the action bar if the presence state of the user changed.
     *
     * @param n
     * @return True if it updated the presence icon, otherwise false
     */
    protected boolean conditionalActionBarUpdate(DirectoryNode n) {
        // Expects the presence icon to exist and to have been tagged by
        // updateActionBarUserPresence.
        if (getDir().isLoggedInUser(n) && !actionBarPresenceIcon.getTag().equals(n.getPresence())) {
            updateActionBarUserPresence();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created on attach, before any view exists, so setupActionbar and the click handlers can
        // rely on it.
        directoryActionBar = new DirectoryActionBar(navigationActivity, navigationListener);
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        DirectoryFragment.log.info("Search mode closed");
        emptySearchView.setVisibility(View.GONE);
        displayLoadingLayout(true);
        refreshHeader();
        refreshActionBar();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_bar_right_button) {
            cancelGroupMessageMode();
        } else if (v.getId() == R.id.search_loading) {
            cancelSearch();
        } else if (v.getId() == R.id.action_bar_directory_presence_icon && actionBarPresenceIcon.getVisibility() == View.VISIBLE) {
            navigationActivity.showMyProfileScreen();
        } else if (v.getId() == R.id.actionbar_directory_back_button) {
            navigationActivity.onBackPressed();
        } else if (v.getId() == R.id.actionbar_video_call) {
            startVideoCall();
        }
    }

    protected void startVideoCall() {

    }

    protected void unifySearchResults() {
        // searchHeaders fixes the group order (users, roles, units, departments, teams); group
        // positions from the adapter index into this list.
        unifiedSearchMap = new HashMap<>();
        searchHeaders = new ArrayList<>();

        unifiedSearchMap.put(getString(R.string.header_users), searchResults.getUsers());
        searchHeaders.add(getString(R.string.header_users));

        unifiedSearchMap.put(getString(R.string.header_roles), searchResults.getRoles());
        searchHeaders.add(getString(R.string.header_roles));

        unifiedSearchMap.put(getString(R.string.header_units), searchResults.getLocations());
        searchHeaders.add(getString(R.string.header_units));

        unifiedSearchMap.put(getString(R.string.header_departments), searchResults.getDepartments());
        searchHeaders.add(getString(R.string.header_departments));

        unifiedSearchMap.put(getString(R.string.header_teams), searchResults.getTeams());
        searchHeaders.add(getString(R.string.header_teams));
    }

    protected void displayLoadingLayout(boolean show) {
        // Does nothing until setupUi has found both views.
        if (itemsListView != null && loadingLayout != null) {
            if (show) {
                // A zero start time means no load is being timed. Repeated show calls keep the
                // first start time and reset the node count only once.
                if (displayLoadingLayoutStartMillis == 0) {
                    // Start clock for this loading
                    maxNodesUpdatedCount = 0;
                    displayLoadingLayoutStartMillis = System.currentTimeMillis();
                }
            } else {
                // Only a timed load is measured. For example, a 12500 ms load logs "12 seconds"
                // because the division is on longs, and only if it exceeds the app's disruption
                // threshold.
                if (displayLoadingLayoutStartMillis > 0) {
                    // Hiding the loading message, that means the user has finished and see the new content
                    long timeTaken = System.currentTimeMillis() - displayLoadingLayoutStartMillis;
                    if (timeTaken > AbstractSytetixApplication.minimumUserDisruptionTimeMillis) {
                        // This means the user got disrupted by a loading screen for at least this amount of time
                        log.warning("UserDisruptionLoading: loading duration " + timeTaken / 1000 + " seconds for "
                                + maxNodesUpdatedCount + " nodes in " + getCurrentLocation());
                    }
                }
                // Mark that we're not tracking anything since this has been displayed now
                displayLoadingLayoutStartMillis = 0;
            }

            loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            itemsListView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void searchResultCompleted() {
        // Marked as displaying results before the superclass handles completion.
        searchAction.setSearchDisplayingResults();
        super.searchResultCompleted();

        if (!searchAction.hasPatientSearchResults()) {
            unifySearchResults();
            adapter.setHeaderToUserListMap(unifiedSearchMap);
            adapter.setListHeaders(searchHeaders);
            adapter.setUserRoles(searchResults.getRoles());
            adapter.notifyDataSetChanged();// force the view refresh

            if (searchResults.getCountExcludingPatients() == 0) {// show the empty search
                // layout
                emptySearchView.setVisibility(View.VISIBLE);
            } else {
                emptySearchView.setVisibility(View.GONE);
            }
        } else {
            // For patients, we'll redo the search headers with all the patients
            unifiedSearchMap = new HashMap<>();
            searchHeaders = new ArrayList<>();
            searchHeaders.add((navigationActivity.getString(R.string.patients)));
            unifiedSearchMap.put(navigationActivity.getString(R.string.patients), searchResults.getPatients());
            adapter.setHeaderToUserListMap(unifiedSearchMap);
            adapter.setListHeaders(searchHeaders);
            adapter.setUserRoles(new ArrayList<DirectoryNode>());
            adapter.notifyDataSetChanged();// force the view refresh

            if (searchResults.getPatients().size() == 0) {// show the empty search layout
                emptySearchView.setVisibility(View.VISIBLE);
            } else {
                emptySearchView.setVisibility(View.GONE);
            }
        }// end else if no patients

        // Hides the loading layout and closes any timed load.
        displayLoadingLayout(false);
        // Only a new search jumps back to the top; a redisplay keeps the scroll position.
        if (isNewSearch) {
            itemsListView.setSelection(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        groupMessageAction.setListener(this);
        updateActionBarUserPresence();
        if (searchAction.isSearchMode()) {
            // Directory updates are only listened for while searching; onPause unregisters
            // unconditionally.
            DirectoryNotificationManager.getInstance().registerDirectoryUpdateListener(this);
            if (searchResults.getRoles() != null) {
                updateSearchSingleUserInRoleList(searchResults.getRoles(), null, null);
            }

            // Resend the search if there are no results yet
            if (!searchAction.hasSearchResults()) {
                searchQuery(searchResults.getSearchQuery(), null, true);
            }
        } else {
            // Leaving search mode while away drops any stale results.
            clearSearchResults();
        }
    }

    public void triggerSearch(final String query) {
        log.info("Trigger search " + query);
        // Posted to the handler so the header is touched later on the handler's thread; if there
        // is no header by then, the search is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (header != null) {
                    header.triggerSearch(query);
                }
            }
        });
    }

    @Override
    public void handleInterAppAction(ActionInfo actionInfo) {
        super.handleInterAppAction(actionInfo);
        switch (actionInfo.getAction()) {
            case SEARCH:
                SearchActionInfo searchActionInfo = (SearchActionInfo) actionInfo;
                triggerSearch(searchActionInfo.getQuery());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean b;
        // In search mode Back only closes the search and returns false; otherwise the superclass
        // decides.
        if (searchAction.isSearchMode()) {
            cancelSearch();
            b = false;
        } else {
            b = super.onBackPressed();
        }
        refreshActionBar();
        refreshHeader();
        return b;
    }

    /**
     * When a group message mode is ended either on the button's click or in the search mode we
     * forward these actions here to switch the group message mode if needed or to switch if a user
     * cancelled it from the search mode.
     */
    public void cancelGroupMessageMode() {
        navigationListener.handleGroupMessageMode(false);
        refreshActionBar();
        refreshHeader();
    }

    @Override
    public void onPause() {
        super.onPause();
        groupMessageAction.setListener(null);
        handler.removeCallbacks(presenceUpdateRunnable);
        DirectoryNotificationManager.getInstance().unregisterDirectoryUpdateListener(this);
        // A load still timing at pause is discarded, so time spent paused is never reported as
        // disruption.
        displayLoadingLayoutStartMillis = 0;
    }

    /**
     * Returns the current type of view that will be displayed based on the starting point of the
     * fragment.
     *
     * @return The type of the first ViewType for the current fragment.
     */
    protected ViewType getCurrentViewType() {
        // Uses the first sort filter unless it is ROOM and rooms are unavailable here; in that
        // case a second filter must exist.
        ViewType currViewType = navigationActivity.getSortByFilters().get(0);
        if (currViewType == ViewType.ROOM && !isSortByRoomsAvailable()) {
            currViewType = navigationActivity.getSortByFilters().get(1);
        }
        return currViewType;
    }

    /**
     * Sets the current filter.
     */
    protected void setCurrentSortByFilter(ViewType type, boolean putAtEnd) {
        navigationListener.setCurrentSortByFilter(type, putAtEnd);
    }

    /**
     * Return the list of views is scope for this type of directory view.
     *
     * @return
     */
    public List<ViewType> getTabsViews() {
        return null;
    }

    @Override
    public boolean showUserSelectorTabs() {
        return false;
    }

    /**
     * Return the tab view during the onCreate.
     *
     * @return
     */
    public ViewType getSelectedViewType() {
        return null;
    }

    @Override
    public void onViewTypeSelected(ViewType viewType) {
    }

    /**
     * The onCheckedChanged implementation is for handling users/roles getting added to group
     * messages while clicking on their corresponding checkboxes.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DirectoryNode tag = (DirectoryNode) buttonView.getTag();
        // Checkbox tags must hold a DirectoryNode; a checkbox without one is logged and ignored.
        if (tag == null) {
            log.info("Received a checkbox user select even but no user is associated in the button tag");
            return;
        }

        if (tag.isUser()) {
            if (isChecked) {
                navigationListener.addUserToGroupMessage(tag);
            } else {
                navigationListener.removeUserFromGroupMessage(tag);
            }
        } else if (tag.isRole()) {
            addRoleToGroupMsg(tag.getObjId(), isChecked);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds/removes a list of users to/from group message selected list of users.
     *
     * @param users
     * @param doAdd
     *            if true, add the users, if false remove the users.
     */
    protected void addUsersToGroupMsg(List<DirectoryNode> users, boolean doAdd) {
        // The logged-in user is removed first; if nobody is left, nothing is sent.
        List<DirectoryNode> filteredUserList = removeSelf(users);

        if (CollectionUtil.isNullOrEmpty(filteredUserList)) {
            return;
        }
        if (doAdd) {
            navigationListener.addUsersToGroupMessage(filteredUserList);
        } else {
            navigationListener.removeUsersFromGroupMessage(filteredUserList);
        }
    }

    /**
     * Adds a role to the selected list of users and roles for group message delivery.
     *
     * @param roleId
     *            The role to be added.
     */
    protected void addRoleToGroupMsg(DirectoryObjectId roleId, boolean doAdd) {
        // A role is added or removed only when it has at least one user other than the logged-in
        // user. The role changes first, then its users.
        List<DirectoryNode> roleUsers = directoryRoleUtil.getUsersForRole(roleId);
        roleUsers = removeSelf(roleUsers);

        if (CollectionUtil.isNullOrEmpty(roleUsers)) {
            return;
        }

        if (doAdd) {
            navigationListener.addRoleToGroupMessage(roleId);
        } else {
            navigationListener.removeRoleFromGroupMessage(roleId);
        }

        addUsersToGroupMsg(roleUsers, doAdd);
    }

    /**
     * Return whether we should display a radio button for group messaging for a given node. Single
     * user role rows will be treated as a user.
     * @param n
     * @return true if this node should be displayed as selectable for group messaging.
     */
    protected boolean isCheckableForGroupMessaging(DirectoryNode n) {
        // "Load more" rows are never checkable. In search mode, roles with more than one user are
        // excluded too.
        boolean checkableNode = !n.isLoadMoreNode() && (n.isUser() || n.isRole() || n.isRoom());
        if (searchAction.isSearchMode() && n.isRole() && !n.isSingleUserNode()) {
            // For search mode don't allow group messages on multi user roles
            checkableNode = false;
        }
        log.fine("node " + n.getDisplayName() + " is checkable " + checkableNode);
        return checkableNode;
    }

    @Override
    protected void showGroupUsers(DirectoryNode node, String searchQuery, boolean isSearchMode) {
        navigationListener.showSearchContainerFragment(node, searchQuery, isSearchMode);
        onShowGroupFragment();
    }

    @Override
    protected void onShowGroupFragment() {
        super.onShowGroupFragment();
        // The keyboard is dismissed and its flag turned off so it does not reappear over the group
        // screen.
        header.dismissKeyboard();
        header.setShowKeyboard(false);
    }

    protected void refreshHeader() {
        if (header != null) {
            header.setup(this);
        }
        setSearchPatientsHeader();
    }

    protected void setSearchPatientsHeader() {
        boolean showHeader = searchAction.isSearchMode() && !groupMessageAction.isGroupMessageMode()
                && getSytetixApp().getLoggedInUser().hasPatientViewingPermission();
        SearchPatientsHeader patientSearchHeader = (SearchPatientsHeader) getView().findViewById(
                R.id.directory_patient_search);
        if (patientSearchHeader != null) {
            if (showHeader) {
                patientSearchHeader.setListener(this);
                // Tab 1 is patients and tab 0 is the directory search.
                int index = searchAction.isSearchingPatients() ? 1 : 0;
                patientSearchHeader.getTabAt(index).select();
            } else {
                // When the patient header is hidden because of group message mode, an active
                // patient search is switched back to a general search.
                if (groupMessageAction.isGroupMessageMode() && searchAction.isSearchingPatients()) {
                    // Patients are not supported for group messaging, so switch back to the
                    // directory search type
                    onDirectoryHeaderSelected();
                }
            }
            patientSearchHeader.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPatientsHeaderSelected() {
        if (header != null) {
            header.setSearchGroupMessagingButton(false);
        }
        searchAction.setSearchTypePatients();
        // Switching tabs reuses results already held for that tab. Otherwise, a non-empty query is
        // searched again for the new type.
        if (searchAction.hasPatientSearchResults()) {
            searchResultCompleted();
        } else if (!StringUtil.isNullOrEmpty(header.getSearchQuery())) {
            clearSearchResults();
            searchPatientQuery(header.getSearchQuery(), false, false);
            configureNewSearchType();
        }
    }

    @Override
    public void onDirectoryHeaderSelected() {
        if (header != null) {
            header.setSearchGroupMessagingButton(true);
        }
        searchAction.setSearchTypeGeneral();
        if (searchAction.hasGeneralSearchResults()) {
            searchResultCompleted();
        } else if (!StringUtil.isNullOrEmpty(header.getSearchQuery())) {
            clearSearchResults();
            configureNewSearchType();
            searchQuery(header.getSearchQuery(), null, false);
        }
    }

    private void configureNewSearchType() {
        // The adapter is detached, its observers dropped and its data emptied before reattaching,
        // so the list restarts empty; the empty view shows until new results arrive.
        emptySearchView.setVisibility(View.VISIBLE);

        itemsListView.setAdapter((ExpandableListAdapter)null);
        adapter.unregisterAllDataSetObservers();
        adapter.setHeaderToUserListMap(new HashMap<String, List<DirectoryNode>>());
        adapter.setListHeaders(new ArrayList<String>());
        adapter.setUserRoles(new ArrayList<DirectoryNode>());
        itemsListView.setAdapter(adapter);
    }

    /**
     * Sets the node passed as a parameter to favorite or not, depending on original state, and
     * updates the expandable list view.
     *
     * @param groupPosition
     * @param childPosition
     */
    protected void favoriteNodeFromSearch(int groupPosition, int childPosition) {
        // The node is toggled in place and written back at the same position in the unified map.
        DirectoryNode node = adapter.getChild(groupPosition, childPosition);
        toggleFavoriteNode(node);
        updateNodeFromSearchAdapter(groupPosition, childPosition, node);
    }

    protected void toggleFavoriteNode(DirectoryNode node) {
        PreferenceStorage preferenceStorage = getSytetixApp().getPreferenceStorage();
        IPreferenceStorage.FavoriteType favoriteType = PreferenceStorage.getFavoriteType(
                node.getObjId().getObjType(), node.getSubtype());
        // Local storage and the node's own flag are changed together; each toggle then sends
        // favorites to the server.
        if (preferenceStorage.isFavorite(node.getObjId())) {
            preferenceStorage.removeFromFavorites(node.getObjId(), favoriteType);
            node.setFavorite(false);
        } else {
            preferenceStorage.addFavorite(node.getObjId(), favoriteType);
            node.setFavorite(true);
        }
        preferenceStorage.sendFavoritesToServer(getSytetixApp().getServiceProxy());
    }

    protected void updateNodeFromSearchAdapter(int groupPosition, int childPosition, DirectoryNode node) {
        // groupPosition indexes searchHeaders, so this needs the map and headers from the last
        // search result display.
        String searchHeader = searchHeaders.get(groupPosition);
        unifiedSearchMap.get(searchHeader).set(childPosition, node);
        adapter.notifyDataSetChanged();
    }

    protected boolean canSetToFavorite(DirectoryNode node) {
        return node.isTeam() || node.isUnit();
    }

    @Override
    public void onSearchEdited(String term, String prevLocation, boolean newQuery) {
        if (searchAction.isSearchingPatients()) {
            navigationListener.handleSearchMode(true);
            searchPatientQuery(term, newQuery, false);
        } else {
            navigationListener.handleSearchMode(true);
            searchQuery(term, prevLocation, newQuery);
        }
    }

    @Override
    public void onEnterSearchModeClicked() {
        // The analytics event fires only on the first entry into search mode, not on refocus.
        if (!searchAction.isSearchMode()) { // only first time
            AnalyticsUtil.trackEvent("Search Activated", "searchLocation",
                    getAnalyticsDirectoryName());
        }
        super.searchFocus();
        refreshHeader();
        refreshActionBar();
    }

    @Override
    public boolean onEnterGroupMessageModeClicked() {
        // An unavailable user is asked to become available first and false is returned. If they
        // agree, the same method runs again and then updates the header.
        if (getSytetixApp().getPresenceManager().isUserUnavailable()) {
            navigationActivity.displayUnavailablePrompt(new UnavailablePromptActionListener() {

                @Override
                public void loggedInUserMadeAvailable() {
                    onEnterGroupMessageModeClicked();
                    header.updateVisibilityWithGroupMessageMode(true);
                    refreshHeader();
                }

                @Override
                public void unavailablePromptDialogCanceled() {
                    log.info("User chose not to become available, cancel group message mode");
                }
            });
            return false;
        } else {
            navigationListener.handleGroupMessageMode(true);
            directoryActionBar.displayGroupMessageCancelButton();
            refreshActionBar();
            return true;
        }
    }

    @Override
    public void onExitGroupMessageModeClicked() {
        exitGroupMessageWarning();
    }

    @Override
    public void onGroupMessageInSearchClicked() {
        onEnterGroupMessageModeClicked();
        refreshHeader();
    }

    @Override
    public void onSearchClearClicked() {
        // The patient tab choice is read before cancelSearch and reapplied after searchFocus, so
        // clearing the query keeps the user on the patients tab.
        boolean onPatientTabSearch = searchAction.isSearchingPatients();
        cancelSearch();
        searchFocus();
        if (onPatientTabSearch) {
            searchAction.setSearchTypePatients();
        }
        refreshHeader();
        refreshActionBar();
    }

    @Override
    public void onSearchCancelClicked() {
        cancelSearch();
    }

    protected void refreshActionBar() {
        // The bar may rebuild its views, so references are re-read before the presence icon is
        // updated.
        directoryActionBar.refreshActionBar();
        updateActionBarVariables();
        updateActionBarUserPresence();
    }

    // Default values, overridden in some directory fragments.

    public int getLayoutId() {
        return R.layout.fragment_unit_directory;
    }

    @Override
    public String getCurrentLocation() {
        return "";
    }

    protected int getNoItemsImageResource() {
        // return INVALID_RESOURCE_ID to not change the default set in xml
        return R.drawable.vcom_dir_blank_no_user_a;
    }

    protected int getNoItemsTextResource() {
        // return INVALID_RESOURCE_ID to not change the default set in xml
        return R.string.no_users_in_location;
    }

    public String getInitialText(Set<String> selectedRecipients) {
        return null;
    }

    public String getGroupMessageSubject() {
        return null;
    }

    protected boolean isSortByRoomsAvailable() {
        return false;
    }

    @Override
    public boolean inGroupMessageMode() {
        return groupMessageAction.isGroupMessageMode();
    }

    @Override
    public boolean inSearchMode() {
        return searchAction.isSearchMode();
    }

    @Override
    public String getAnalyticsDirectoryView() {
        return searchAction.getSearchTypeString();
    }

    @Override
    protected void openLocationDialog(DirectoryNode searchResultNode) {
        // Any running search is stopped before the location dialog opens.
        header.cancelOngoingSearch();
        super.openLocationDialog(searchResultNode);
    }

    protected boolean canSendBulkGroupMessages() {
        return false;
    }

    protected boolean enableVideoCallIcon() {
        return false;
    }
}
