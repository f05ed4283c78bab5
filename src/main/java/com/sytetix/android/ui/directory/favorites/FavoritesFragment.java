/*
 * Shows the user's favorite users, units and teams as three tab groups, loaded from preference
 * storage into an ordered map keyed by each tab's title. In normal mode the inherited expandable
 * list shows that map through a FavoritesAdapter. In edit mode a DynamicListView holding the
 * current tab's list replaces it, and rows there can be swiped and deleted. Leaving edit mode with
 * the back/done button writes that list to storage and sends it to the server. Storage
 * subscription runs from onStart to onStop, and node callbacks, preference messages and search
 * exits rebuild the map and repoint the adapter. The selected tab sits in a static field, so every
 * instance shares it.
 */
package com.sytetix.android.ui.directory.favorites;

import android.app.ActionBar;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcPreferencesMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.preference.IPreferenceStorage.FavoriteType;
import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.directory.fragment.UserUnitFragment;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.android.ui.widgets.DynamicListView;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class FavoritesFragment extends UserUnitFragment implements SwipeTouchDetector.DeleteRowListener,
        SwipeTouchDetector.OnOptionClickListener {
    protected static Logger log = Logger.getLogger(FavoritesFragment.class.getName());
    /**
     * Built anew each time updateFavoriteUi enters edit mode and null before the first entry;
     * onDelete and removeNodeFromCurrentFavoritesList read rows from it.
     */
    private EditFavoriteAdapter editFavoriteAdapter;
    /**
     * The edit-mode list, looked up in onCreateView; its getObjects result is what onClick saves
     * for the current tab on leaving edit mode.
     */
    private DynamicListView<DirectoryNode> dynamicListView;
    private PreferenceStorage favoritesStorage;
    /**
     * True from the Edit tap in onClick until back/done is pressed or a deletion empties the
     * current tab's list; onCreateView resets it so a recreated view starts in normal mode.
     */
    protected boolean editMode;
    private SwipeTouchDetector swipeViewListener;

    /**
     * A LinkedHashMap, so groups keep the USER, UNIT, TEAM insertion order that matches tabs.
     * populateDisplayMapFromStorage replaces the instance, so each rebuild must be followed by
     * setHeaderToUserListMap before the adapter sees it.
     */
    protected Map<String, List<DirectoryNode>> favoritesDisplayMap;

    private Set<String> removedNodesIdList = new HashSet<String>();

    /**
     * Tab order; getTabsStrings turns it into the group header titles that also key
     * favoritesDisplayMap.
     */
    private List<UsersListAdapter.ViewType> tabs = new ArrayList<UsersListAdapter.ViewType>(Arrays.asList(UsersListAdapter.ViewType.USER, UsersListAdapter.ViewType.UNIT, UsersListAdapter.ViewType.TEAM));
    /**
     * Static, so every instance shares the selected tab and it survives fragment recreation;
     * getCurrentViewType reads it and setCurrentSortByFilter writes it.
     */
    private static UsersListAdapter.ViewType lastViewType = UsersListAdapter.ViewType.USER;

    @Override
    public FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // editMode is cleared here, so edit mode never survives a rebuild of the view.
        View root = inflater.inflate(R.layout.fragment_favorites_fragment, container, false);

        editMode = false;
        dynamicListView = (DynamicListView<DirectoryNode>) root.findViewById(R.id.favorite_list_editable);
        favoritesStorage = AbstractSytetixApplication.getInstance().getPreferenceStorage();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Maps the selected tab to its storage type. For an unmatched view type it logs and returns
     * null, and onClick would pass that null to setFavoriteObjs.
     */
    private FavoriteType getCurrentFavoriteType() {
        FavoriteType type = null;
        switch (getCurrentViewType()) {
            case USER:
                type = FavoriteType.USER;
                break;
            case UNIT:
                type = FavoriteType.UNIT;
                break;
            case TEAM:
                type = FavoriteType.TEAM;
                break;
            default:
                log.warning("Invalid view type getting current favorite type");
        }
        return type;
    }

    /**
     * Loads one type's favorites from storage and stores them under the matching tab title,
     * replacing any earlier list for that key. An unmatched type is logged and leaves the map
     * unchanged.
     */
    private void populateFavoriteType(FavoriteType favoriteType) {
        String favoriteTypeTitle;
        switch (favoriteType) {
            case USER:
                favoriteTypeTitle = UsersListAdapter.ViewType.USER.getTitle();
                break;
            case UNIT:
                favoriteTypeTitle = UsersListAdapter.ViewType.UNIT.getTitle();
                break;
            case TEAM:
                favoriteTypeTitle = UsersListAdapter.ViewType.TEAM.getTitle();
                break;
            default:
                log.severe("Trying to populate invalid favorite type: " + favoriteType);
                return;
        }
        List<DirectoryNode> favoriteNodes = favoritesStorage.getFavorites(favoriteType);
        // Only unit and team nodes get their favorite flag set here; user nodes keep whatever flag
        // storage returned.
        if (!favoriteType.equals(FavoriteType.USER)) {
            for(DirectoryNode node: favoriteNodes) {
                node.setFavorite(true);
            }
        }
        favoritesDisplayMap.put(favoriteTypeTitle, favoriteNodes);
    }

    /**
     * Always creates a fresh map and fills it in tab order, so callers holding the old map must be
     * handed the new one.
     */
    private void populateDisplayMapFromStorage() {
        favoritesDisplayMap = new LinkedHashMap<String, List<DirectoryNode>>();
        populateFavoriteType(FavoriteType.USER);
        populateFavoriteType(FavoriteType.UNIT);
        populateFavoriteType(FavoriteType.TEAM);
        // Rebuilt only once setActiveParent has created it, so from then on online and offline
        // lookups track the latest USER list.
        if (directoryUtil != null) {
            directoryUtil = new DirectoryViewUtil(getDir().getLoggedInUserId(), favoritesDisplayMap.get(UsersListAdapter.ViewType.USER.getTitle()));
        }
    }

    @Override
    protected void setupUiListeners() {
        super.setupUiListeners();
        // The edit list takes no action on taps; rows there are only swiped or deleted.
        dynamicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item clicks in edit mode are ignored
            }
        });

        // With the teams-and-units feature, the group list uses a listener made by touchListener,
        // and taps on the two favorite swipe options come back to onOptionClick. Without it,
        // touchListener handles touches directly.
        if (getSytetixApp().isFavoriteTeamsAndUnitsFeatureSupported()) {
            itemsListView.setOnTouchListener(touchListener.makeTouchListener());
            touchListener.setOptionClickListener(R.id.location_swipe_option_fav_r, R.id.location_swipe_option_fav_l, this);
        }
        else {
            itemsListView.setOnTouchListener(touchListener);
        }

    }

    /**
     * Returns the live list object held in the map for the selected tab, so removing from it
     * changes the map itself.
     */
    private List<DirectoryNode> getCurrentFavoriteList() {
        return favoritesDisplayMap.get(getCurrentViewType().getTitle());
    }

    /**
     * Switches the screen between edit and normal mode. It does nothing while detached or
     * searching. Edit mode hides the group list and header and builds a new adapter and swipe
     * detector each time. Normal mode restores the action bar and header and refreshes the group
     * adapter.
     */
    private void updateFavoriteUi() {
        if (!isAdded() || searchAction.isSearchMode()) return;
        if (editMode) {
            setActionBarForEditMode();
            itemsListView.setVisibility(View.GONE);
            itemsListView.invalidate();
            dynamicListView.setVisibility(View.VISIBLE);
            editFavoriteAdapter = new EditFavoriteAdapter(navigationActivity, getCurrentFavoriteList(), this, getCurrentViewType());
            // This fragment serves as both the delete listener and the option listener, so
            // confirmed deletes arrive at onDelete.
            swipeViewListener = new SwipeTouchDetector(dynamicListView, editFavoriteAdapter, R.id.view_to_swipe, R.id.icon_remove_favorite, R.id.delete_favorite_button, this, this);
            dynamicListView.setOnTouchListener(swipeViewListener);
            dynamicListView.setOnScrollListener(swipeViewListener.makeScrollListener());
            // The cast requires the stored list to be an ArrayList, or a ClassCastException
            // follows.
            dynamicListView.setObjects((ArrayList<DirectoryNode>) getCurrentFavoriteList());
            dynamicListView.setAdapter(editFavoriteAdapter);
            dynamicListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            header.setVisibility(View.GONE);
        } else {
            resetActionBar();
            header.setVisibility(View.VISIBLE);
            itemsListView.setVisibility(View.VISIBLE);
            dynamicListView.setVisibility(View.GONE);

            notifyAdapterDataChanged();
            dynamicListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
    }

    @Override
    protected void setupActionBar(ActionBar actionBar, String backTitle) {
        // Title is the favorites string and the subtitle comes from getActionBarSubtitle, which is
        // null here. resetActionBar then sets up the Edit button.
        super.setupActionbar(actionBar, getString(R.string.actionbar_favorites), getActionBarSubtitle(), backTitle, navigationActivity.isParentTabEmpty());
        resetActionBar();
    }

    /**
     * In edit mode the back button reads Done with no icon, and the right button is hidden so edit
     * mode cannot be entered twice.
     */
    private void setActionBarForEditMode() {
        actionBarBackButton.setText(getString(R.string.done));
        actionBarBackButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        actionBarRightButton.setVisibility(View.GONE);
        actionBarPresenceIcon.setVisibility(View.GONE);
    }

    /**
     * Shows the Edit button except in group message mode, where it stays hidden. It also restores
     * the back button's label and icon.
     */
    private void resetActionBar() {
        actionBarRightButton.setText(R.string.edit);
        actionBarRightButton.setTextColor(getResources().getColor(R.color.cyan));
        actionBarRightButton.setTypeface(null, Typeface.BOLD);
        if (GroupMessageAction.getInstance().isGroupMessageMode()) {
            actionBarRightButton.setVisibility(View.GONE);
        }
        else {
            actionBarRightButton.setVisibility(View.VISIBLE);
        }

        actionBarPresenceIcon.setVisibility(View.GONE);

        actionBarBackButton.setText(getString(R.string.actionbar_back));
        actionBarBackButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_actionbar_back, 0, 0, 0);
    }

    /**
     * The right button either passes the group message action to the base class or enters edit
     * mode. In edit mode the back button commits: it stores the edit list for the current tab,
     * sends favorites to the server, then redraws in normal mode.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_bar_right_button) {
            if (groupMessageAction.isGroupMessageMode()) {
                super.onClick(v);
                resetActionBar();
            } else {
                editMode = true;
                // Clears any leftover swiped row, so the first delete tap in edit mode can only
                // act on a row swiped after entering.
                indexToBeDeleted = -1;
                updateFavoriteUi();
            }
        } else if(v.getId() == R.id.actionbar_directory_back_button) {
            if (editMode) {
                editMode = false;
                favoritesStorage.setFavoriteObjs(getCurrentFavoriteType(), dynamicListView.getObjects());
                favoritesStorage.sendFavoritesToServer(getSytetixApp().getServiceProxy());
                updateFavoriteUi();
            } else {
                super.onClick(v);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!searchAction.isSearchMode()) {
            updateFavoriteUi();
        }
    }

    /**
     * Pairs with unsubscribe in onStop. The map is rebuilt on every start, so changes made to
     * storage while stopped are picked up.
     */
    @Override
    public void onStart() {
        super.onStart();
        favoritesStorage.subscribeToFavorites(this);
        populateDisplayMapFromStorage();
    }

    /**
     * True when any selected id matches a favorite user in directoryUtil's online or offline
     * lists. An empty selection returns false at once. groupPosition and header are not used.
     */
    @Override
    public boolean isSingleUserSelected(int groupPosition, String header) {
        Set<String> selectedUsers = groupMessageAction.getSelectedUsers();
        if (selectedUsers.size() == 0) return false;

        List<DirectoryNode> allActiveUsers = new ArrayList<DirectoryNode>(CollectionUtil.safeList(getOnlineUsersForGroupMessage()));
        allActiveUsers.addAll(CollectionUtil.safeList(getOfflineUsersForGroupMessage()));

        for(DirectoryNode user: allActiveUsers) {
            if (selectedUsers.contains(user.getObjId().getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Titles come out in tabs order, e.g. USER, UNIT, TEAM become the three group headers.
     */
    private List<String> getTabsStrings() {
        return CollectionUtil.transform(tabs, new CollectionUtil.Transformer<UsersListAdapter.ViewType, String>() {
            @Override
            public String transform(UsersListAdapter.ViewType type) {
                return type.getTitle();
            }
        });
    }

    /**
     * The adapter is made only once. Later map rebuilds reach it through setHeaderToUserListMap,
     * never by creating a new adapter.
     */
    @Override
    protected void setupUsersAdapter() {
        if (usersListAdapter == null) {
            usersListAdapter = new FavoritesAdapter(navigationActivity,getTabsStrings(),favoritesDisplayMap,getSwipeOptIndex(),isSwipeLeftOptEnabled(),true,this);
            usersListAdapter.setDelegate(this);
            usersListAdapter.setListener(this);
        }
    }

    /**
     * Pushes the current tab, headers, map and group action index into the adapter, expands every
     * group, and cancels any half-done swipe. onTabChange is not used.
     */
    @Override
    protected void refreshListAdapter(boolean onTabChange) {
        if (!isAdded() || !canRefreshUi()) return;
        displayLoadingLayout(false);
        usersListAdapter.setViewType(getCurrentViewType());
        usersListAdapter.setListHeaders(getTabsStrings());
        usersListAdapter.setHeaderToUserListMap(favoritesDisplayMap);
        usersListAdapter.setVisibleGroupActionIndex(getUserViewVisibleIndex());

        itemsListView.expandGroupsForHeaders();
        notifyAdapterDataChanged();
        itemsListView.setVisibility(View.VISIBLE);
        touchListener.cancelSwipe();
    }

    /**
     * The group action index is 0 on the USER tab and -1 on the others.
     */
    private int getUserViewVisibleIndex() {
         return getCurrentViewType() == UsersListAdapter.ViewType.USER ? 0 : -1;
    }

    @Override
    protected List<DirectoryNode> getOnlineUsersForGroupMessage() {
        return directoryUtil.getOnlineUsers();
    }

    @Override
    protected List<DirectoryNode> getOfflineUsersForGroupMessage() {
        return directoryUtil.getOfflineUsers();
    }

    /**
     * Returns false while in edit mode; the previous location is read from the payload either way.
     */
    @Override
    protected boolean initializeData() {
        retrievePreviousLocationFromPayload();
        return !editMode;
    }

    /**
     * Builds directoryUtil only once. Later rebuilds happen in populateDisplayMapFromStorage.
     */
    @Override
    public void setActiveParent()
    {
           if(directoryUtil == null) {
               // Built first from whatever USER list the map holds at this moment. Later
               // reloads rebuild it in populateDisplayMapFromStorage.
               directoryUtil = new DirectoryViewUtil(getDir().getLoggedInUserId(), favoritesDisplayMap.get(UsersListAdapter.ViewType.USER.getTitle()));
           }
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        refreshUi();
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
        refreshUi();
    }

    /**
     * The map is reloaded even when hidden, so it is current when the fragment is shown again. The
     * adapter is updated only while visible and not searching.
     */
    private void refreshUi() {
        populateDisplayMapFromStorage();
        if (!isVisible() || searchAction.isSearchMode()) return;
        updateDataSet();
    }

    /**
     * In search mode the base class handles updates. Otherwise disabled users are removed from
     * favorites, and the map is reloaded and the adapter updated.
     */
    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        if (searchAction.isSearchMode()) {
            super.nodesUpdated(nodes);
            return;
        }
        boolean isFavoritesUpdated = false;
        for (DirectoryNode node : nodes) {
            if (node.isUser()) {
                log.info("Node updated name: " + node.getDisplayName());
                // A disabled user is dropped from storage and from the user favorites list.
                // The server is told once, after the loop, and only if something was removed.
                if (!node.getEnabled()) {
                    isFavoritesUpdated = true;
                    favoritesStorage.removeFromFavorites(node.getObjId(), null);
                    favoritesDisplayMap.get(UsersListAdapter.ViewType.USER.getTitle()).remove(node);
                }
            }
        }
        // After removals the refresh runs on the calling thread. With no removals it is posted to
        // the UI thread, and only when visible; a hidden fragment with no removals keeps its map
        // unchanged.
        if (isFavoritesUpdated) {
            favoritesStorage.sendFavoritesToServer(getSytetixApp().getServiceProxy());
            populateDisplayMapFromStorage();
            updateDataSet();
        } else if (isVisible()) {
            populateDisplayMapFromStorage();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDataSet();
                }
            });
        }
    }

    /**
     * Repoints the adapter at the latest map before notifying, since the map may have been
     * replaced.
     */
    protected void updateDataSet() {
        if (!isAdded()) return;
        usersListAdapter.setHeaderToUserListMap(favoritesDisplayMap);
        notifyAdapterDataChanged();
    }


    /**
     * A preference response reloads the map. A preference update, or error 10504 from the server,
     * makes the proxy request favorites again. Other messages are left to the base class.
     */
    @Override
    public void handleVapMessage(int vapMsgType, Object param) {
        super.handleVapMessage(vapMsgType, param);
        switch (vapMsgType) {
            case SytetixIpcPreferencesMessageType.PREFERENCE_RESPONSE_MSG_TYPE:
                refreshUi();
                break;
            case SytetixIpcPreferencesMessageType.PREFERENCE_UPDATE_MSG_TYPE:
                navigationActivity.getProxy().requestFavorites();
                break;
            case SytetixIpcControlMessageType.ERROR_MSG_TYPE:
                ErrorReport error = (ErrorReport) param;
                if (error.getErrorCode() == ServerErrorCodes.ERROR_10504_OPERATION_FAILURE) {
                    navigationActivity.getProxy().requestFavorites();
                    log.info("Requested favorites again becuase of Operation Failure from server");
                }
                break;
        }
    }

    /**
     * Removes a node from the selected tab's list in the map. In edit mode it also removes it from
     * the edit list and adapter and sends favorites to the server. If that was the last row, for
     * example the only unit, edit mode ends and the normal view is shown.
     */
    private void removeNodeFromCurrentFavoritesList(DirectoryNode node) {
        List<DirectoryNode> currentFavorites = getCurrentFavoriteList();
        currentFavorites.remove(node);
        if (editMode) {
            dynamicListView.remove(node);
            editFavoriteAdapter.remove(node);
            editFavoriteAdapter.notifyDataSetChanged();
            if (currentFavorites.size() == 0) {
                editMode = false;
                updateFavoriteUi();
            }
            favoritesStorage.sendFavoritesToServer(getSytetixApp().getServiceProxy());
        }
        usersListAdapter.setHeaderToUserListMap(favoritesDisplayMap);
        notifyAdapterDataChanged();
    }

    /**
     * The base class's toggle comes first, then the node is dropped from the displayed lists.
     */
    private void removeNodeFromFavorites(DirectoryNode node) {
        toggleFavoriteNode(node);
        removeNodeFromCurrentFavoritesList(node);
    }

    /**
     * Row whose delete control a left swipe revealed in edit mode, or -1 when there is none.
     * onSwipeLeft sets it; onClick and onViewsReset clear it.
     */
    private int indexToBeDeleted = -1;

    /**
     * Deletes only when a delete is revealed on the same row that was swiped. For example, a swipe
     * on row 2 sets the index to 2, so a delete tap on row 2 removes it, while a tap on row 3 only
     * resets the view.
     */
    @Override
    public void onDelete(int groupPosition, int childPosition) {
        if (swipeViewListener.isDeleteRevealed() && childPosition == indexToBeDeleted) {
            DirectoryNode nodeToBeEliminated = editFavoriteAdapter.getItem(childPosition);
            log.info("Deleting node " + nodeToBeEliminated.backupDisplayName());
            removeNodeFromFavorites(nodeToBeEliminated);
            swipeViewListener.resetView();
        } else if (swipeViewListener.isDeleteRevealed()){
            swipeViewListener.resetView();
        }
    }

    /**
     * Left swipes are always allowed in edit mode and on the unit and team tabs. On the user tab
     * the base class decides.
     */
    @Override
    public boolean canSwipeLeft(int groupPosition, int childPosition) {
        UsersListAdapter.ViewType type = getSelectedViewType();
        return editMode ||
                type.equals(UsersListAdapter.ViewType.UNIT) ||
                type.equals(UsersListAdapter.ViewType.TEAM) ||
                ( getSelectedViewType().equals(UsersListAdapter.ViewType.USER) &&
                super.canSwipeLeft(groupPosition, childPosition));
    }

    /**
     * Right swipes are never allowed in edit mode. The unit and team tabs allow them, and on the
     * user tab the base class decides.
     */
    @Override
    public boolean canSwipeRight(int groupPosition, int childPosition) {
        return !editMode &&
                (!getSelectedViewType().equals(UsersListAdapter.ViewType.USER) || super.canSwipeRight(groupPosition, childPosition));
    }

    /**
     * Runs the base swipe action, then closes the swiped row.
     */
    private void processOnSwipeRight(int groupPosition, int childPosition) {
        super.onSwipeRight(groupPosition, childPosition);
        touchListener.resetView();
    }

    private void processOnSwipeLeft(int groupPosition, int childPosition) {
        super.onSwipeLeft(groupPosition, childPosition);
        touchListener.resetView();
    }

    /**
     * In search, only user rows get the base right-swipe action. Outside search, only the USER tab
     * does, and not in edit mode.
     */
    @Override
    public void onSwipeRight(int groupPosition, int childPosition) {
        if (inSearchMode()) {
            DirectoryNode child = usersListAdapter.getChild(groupPosition, childPosition);
            if (child.isUser()) {
                processOnSwipeRight(groupPosition, childPosition);
            }
        } else if (!editMode && getCurrentViewType().equals(UsersListAdapter.ViewType.USER)) {
            processOnSwipeRight(groupPosition, childPosition);
        }
    }

    /**
     * Same routing as onSwipeRight, except that in edit mode a left swipe only records the row for
     * onDelete to confirm.
     */
    @Override
    public void onSwipeLeft(int groupPosition, int childPosition) {
        if (inSearchMode()) {
            DirectoryNode child = usersListAdapter.getChild(groupPosition, childPosition);
            if (child.isUser()) {
                processOnSwipeLeft(groupPosition, childPosition);
            }
        } else if (!editMode && getCurrentViewType().equals(UsersListAdapter.ViewType.USER)) {
            processOnSwipeLeft(groupPosition, childPosition);
        } else if (editMode){
            indexToBeDeleted = childPosition;
        }
    }

    /**
     * Tab picked while a row was swiped open; it is shown once onViewsReset reports the reset.
     */
    private UsersListAdapter.ViewType selectedViewWhileSwiping;

    /**
     * The pending tab is applied only if the reset followed a swipe. Any recorded delete row is
     * always cleared.
     */
    @Override
    public void onViewsReset(boolean wasSwiping) {
        if (wasSwiping && selectedViewWhileSwiping != null){
            displayView(selectedViewWhileSwiping);
            selectedViewWhileSwiping = null;
        }
        indexToBeDeleted = -1;
    }

    /**
     * Switching tabs while a row is open is deferred: the row is reset first and the tab is shown
     * later from onViewsReset.
     */
    @Override
    public void onViewTypeSelected(UsersListAdapter.ViewType type) {
        if (touchListener.isDownViewRevealed()) {
            touchListener.resetView();
            selectedViewWhileSwiping = type;
        } else {
            displayView(type);
        }
    }

    @Override
    public List<UsersListAdapter.ViewType> getTabsViews() {
        return tabs;
    }

    /**
     * Clears both flags, then checks 100 ms later on a Handler of the calling thread. It returns
     * early if the view is gone by then. A null or empty list shows the empty layout with text for
     * that tab; otherwise the list is shown.
     */
    @Override
    protected void configureEmptyScreenByType() {
        layoutIsChanging = false;
        checkConfigForEmptyScreen = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                final RelativeLayout emptyLayout = (RelativeLayout) getView().findViewById(R.id.rl_empty_location);
                ImageView imageView = (ImageView) emptyLayout.findViewById(R.id.iv_no_items);
                TextView howTo = (TextView) emptyLayout.findViewById(R.id.tv_no_items);
                TextView howToDesc = (TextView) emptyLayout.findViewById(R.id.tv_no_items_description);
                List<DirectoryNode> nodeList = getCurrentFavoriteList();
                if (CollectionUtil.isNullOrEmpty(nodeList)) {
                    imageView.setImageResource(R.drawable.vcom_nofavorites_icon_a);
                    // The tab title is lowercased and placed into the no_favorites string.
                    howTo.setText(getString(R.string.no_favorites, getCurrentViewType().getTitle().toLowerCase()));
                    howTo.setTextColor(getResources().getColor(R.color.background_grey));
                    howTo.setAllCaps(false);
                    emptyLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    String howToDescription = "";
                    switch (getCurrentViewType()) {
                        case USER:
                            howToDescription = getString(R.string.no_user_favorites_description);
                            break;
                        case UNIT:
                            howToDescription = getString(R.string.no_unit_favorites_description);
                            break;
                        case TEAM:
                            howToDescription = getString(R.string.no_team_favorites_description);
                            break;
                    }
                    howToDesc.setText(howToDescription);
                    howToDesc.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    itemsListView.setVisibility(View.GONE);

                } else {
                    emptyLayout.setVisibility(View.GONE);
                    itemsListView.setVisibility(View.VISIBLE);
                }
            }
        }, 100);

    }

    protected int getSwipeOptIndex() {
        return UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_0.ordinal();
    }

    /**
     * The map is reloaded and handed to the adapter before the UI is restored, since search
     * replaced what the adapter showed.
     */
    @Override
    public void cancelSearch() {
        super.cancelSearch();
        populateDisplayMapFromStorage();
        usersListAdapter.setHeaderToUserListMap(favoritesDisplayMap);
        updateFavoriteUi();
    }

    /**
     * Ignored in edit mode, and id is not used. In search, unit and team results have their
     * favorite toggled in place. Outside search, the option removes the row only on the UNIT and
     * TEAM tabs.
     */
    @Override
    public void onOptionClick(int id, int groupPosition, int childPosition) {
        DirectoryNode child = usersListAdapter.getChild(groupPosition, childPosition);
        if (!editMode) {
                if (hasSearch()) {
                    if (child.isUnit() || child.isTeam()) {
                        toggleFavoriteNode(child);
                        updateNodeFromSearchAdapter(groupPosition, childPosition, child);
                    }
                } else {
                    switch (getSelectedViewType()) {
                        case UNIT:
                        case TEAM:
                            removeNodeFromFavorites(child);
                    }
                }
            touchListener.resetView();
        }
    }

    /**
     * Unit and team rows open their profile even in group message mode; only user rows use the
     * base group-message handling.
     */
    @Override
    protected boolean processGroupMessageModeOnlyChildClick(View v, UsersListAdapter.ViewType type, DirectoryNode user) {
        if (!type.equals(UsersListAdapter.ViewType.USER)) {
            return processNonSearchOrGroupMessageChildClick(type, user);
        }
        return super.processGroupMessageModeOnlyChildClick(v, type, user);
    }

    /**
     * User rows go to processUser, unit and team rows open their profiles, and any other type
     * falls back to the base class.
     */
    @Override
    protected boolean processNonSearchOrGroupMessageChildClick(UsersListAdapter.ViewType type, DirectoryNode user) {
        if (type == UsersListAdapter.ViewType.USER){
            processUser(user);
            return true;
        }
        if  (type == UsersListAdapter.ViewType.UNIT){
            openUnitProfile(user);
            return true;
        }
        if  (type == UsersListAdapter.ViewType.TEAM){
            openTeamProfile(user);
            return true;
        }
        return super.processNonSearchOrGroupMessageChildClick(type, user);
    }

    @Override
    public boolean shouldDisplayUnit() {
        return false;
    }

    @Override
    public boolean showUserSelectorTabs() {
        return getSytetixApp().isFavoriteTeamsAndUnitsFeatureSupported();
    }

    protected boolean isSwipeLeftOptEnabled() {
        return true;
    }

    /**
     * Offline entries can be selected only on the USER tab.
     */
    @Override
    protected boolean canSelectOfflineUsers() {
        return getCurrentViewType() == UsersListAdapter.ViewType.USER;
    }

    @Override
    protected UsersListAdapter.ViewType getCurrentViewType() {
        return lastViewType;
    }

    /**
     * Only the tab is recorded; isSortByRooms is not used, matching isSortByRoomsAvailable
     * returning false.
     */
    @Override
    protected void setCurrentSortByFilter(UsersListAdapter.ViewType viewType, boolean isSortByRooms) {
        lastViewType = viewType;
    }

    /**
     * Notifying here runs the override below, which turns off the empty-screen check while
     * searching.
     */
    @Override
    public void onEnterSearchModeClicked() {
        super.onEnterSearchModeClicked();
        notifyAdapterDataChanged();
    }

    /**
     * Unsubscribes before the base onStop, pairing with the subscribe in onStart.
     */
    @Override
    public void onStop() {
        favoritesStorage.unsubscribe();
        super.onStop();
    }

    /**
     * Compares the code with the error_code_10504 string resource, the same failure
     * handleVapMessage answers by requesting favorites again.
     */
    @Override
    public boolean isHandlingError(String errorCode) {
        return errorCode.equals(getString(R.string.error_code_10504));
    }

    /**
     * The empty-screen check is turned on only outside search mode, so search results never
     * trigger the no-favorites layout.
     */
    @Override
    protected void notifyAdapterDataChanged() {
        checkConfigForEmptyScreen = !searchAction.isSearchMode();
        super.notifyAdapterDataChanged();
    }

    /**
     * Clearing passes to the base class only when there are results or a non-empty query.
     */
    @Override
    public void onSearchClearClicked() {
        if (searchAction.hasSearchResults() || !StringUtil.isNullOrEmpty(searchResults.getSearchQuery())){
            super.onSearchClearClicked();
        }
    }

    @Override
    public boolean canResetViewsAfterSwipe() {
        return false;
    }

    @Override
    protected boolean canSendBulkGroupMessages() {
        return true;
    }

    @Override
    protected String getActionBarSubtitle() {
        return null;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Favorites";
    }

    @Override
    public boolean isSortByRoomsAvailable() {
        return false;
    }
}
