/*
 * Base screen for a flat directory list, one header group of nodes, that also serves as a search
 * and group-messaging surface. On resume it builds the adapter once, wires the swipe and click
 * listeners, loads nodes from the subclass, sorts them by display name and pushes them to the
 * adapter under a single header. While not searching, live directory notifications add, replace or
 * drop nodes of the subclass's type; in search mode they go to the superclass instead. Scroll
 * position is saved in onPause and restored on the next onResume, and the notification listener is
 * unregistered when the view is destroyed.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.ui.directory.adapter.LocationListAdapter;
import com.sytetix.android.ui.search.AbstractSearchAdapter;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Subclasses supply the adapter, the item source, the node-type filter, the titles and the next
 * screen. Swipe and option callbacks arrive through SwipeTouchDetector, and swiping is allowed
 * only in search mode.
 */
public abstract class DirectoryItemsFragment extends DirectoryFragment implements SwipeTouchDetector.SwipeListener,
        SwipeTouchDetector.DeleteRowListener, SwipeTouchDetector.OnOptionClickListener {

    protected static Logger log = Logger.getLogger(DirectoryItemsFragment.class.getName());

    /**
     * Parent object and display name, read from the payload in onCreateView. When parentName is
     * set, it replaces the subclass title.
     */
    protected DirectoryObjectId parentId;
    protected String parentName;

    /**
     * Working list shown under the single header. setItemsList replaces it wholesale, while node
     * notifications and favorite toggles edit it in place.
     */
    protected List<DirectoryNode> itemsList;
    /**
     * Created in the first onResume and reused, so later resumes keep the same adapter instance.
     */
    protected LocationListAdapter itemsAdapter;
    protected SwipeTouchDetector swipeTouchDetector;

    /**
     * Scroll state captured in onPause. index is the first visible adapter position and top is the
     * pixel offset of that row's view; both are fed to setSelectionFromTop on resume.
     */
    private int index;
    private int top;

    /**
     * Orders nodes by lowercase display name using US locale rules, so "alpha" sorts before
     * "Beta". If either name is null, the pair is treated as equal.
     */
    protected static Comparator<DirectoryNode> directoryNodeDisplayNameComparator = new Comparator<DirectoryNode>() {
        @Override
        public int compare(DirectoryNode a, DirectoryNode b) {
            if (a.getDisplayName() != null && b.getDisplayName() != null) {
                return a.getDisplayName().toLowerCase(Locale.US).compareTo(b.getDisplayName().toLowerCase(Locale.US));
            } else {
                return 0;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Skips payload parsing and inflation when the host activity is finishing.
        if (getActivity().isFinishing()) {
            return null;
        }

        // When a payload is present, it carries the parent id under key.two.payload and its name
        // under key.one.payload. retrievePreviousLocationFromPayload then restores the previous
        // location.
        if (getPayload() != null) {
            parentId = (DirectoryObjectId) getPayload().getSerializable("key.two.payload");
            parentName = getPayload().getString("key.one.payload");
            retrievePreviousLocationFromPayload();
        }

        return inflater.inflate(getLayoutId(), container, false);
    }

    protected abstract LocationListAdapter getLocationListAdapter();

    protected abstract List<DirectoryNode> getListItems();

    protected abstract void openNextScreen(int groupPosition, int childPosition);

    protected abstract String getTitleName();

    protected abstract String getListHeader();

    protected abstract boolean isNodeTypeValid(DirectoryNode node);

    @Override
    protected void refreshActionBar() {
        // Back navigation is enabled only when the Directory stack holds at least two screens.
        setupActionbar(navigationActivity.getActionBar(), getTitle(), getSubtitle(), getString(R.string.actionbar_back),
                navigationActivity.getStackSize("Directory") >= 2);
        updateActionBarUserPresence();
    }

    protected String getTitle() {
        // Group-message mode overrides the title. Otherwise a parent name from the payload takes
        // precedence over the subclass's fixed title.
        if (groupMessageAction.isGroupMessageMode()) {
            return getString(R.string.action_bar_group_message_title);
        } else {
            return parentName == null ? getTitleName() : parentName;
        }
    }

    protected String getSubtitle() {
        // Outside group-message mode, the subtitle is the previous view's title.
        if (groupMessageAction.isGroupMessageMode()) {
            return directoryActionBar.getGroupMessageSubtitle();
        } else {
            return previousViewTitle;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (itemsAdapter == null) {
            itemsAdapter = getLocationListAdapter();
        }

        // setupUi binds the adapter to the unit_list view. Its return value tells
        // handlePreviousSearchState whether an earlier instance is being restored.
        boolean restorePreviousInstance = setupUi(getView(), R.id.unit_list, itemsAdapter);

        setupUiListeners();

        refreshActionBar();

        updateActionBarUserPresence();

        // While searching, the list shows search results, so cached items are neither reloaded nor
        // pushed to the adapter. Passing false here keeps an empty list from switching to the
        // empty screen yet.
        if (!searchAction.isSearchMode()) {
            setItemsList();
            updateItemsAdapter(false);

            itemsAdapter.notifyDataSetChanged();
        }
        // restore list scroll state
        if (index > 0) {
            // Uses the values captured in the last onPause. Both stay at zero before the first
            // pause.
            itemsListView.setSelectionFromTop(index, top);
        }

        handlePreviousSearchState(restorePreviousInstance);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any throwable during the capture is caught and only logged, so onPause still completes.
        try {

            if (itemsListView != null) {
                index = itemsListView.getFirstVisiblePosition();
                View v = itemsListView.getChildAt(0);
                // With no child views, the offset falls back to 0.
                top = (v == null) ? 0 : v.getTop();
            }
        } catch (Throwable e) {
            log.severe(ExceptionUtil.toString(e));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar home button behaves like the back button.
                navigationActivity.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void setupUiListeners() {
        super.setupUiListeners();

        // A new detector is built on each call. It is bound to the list, the adapter and the
        // view_to_swipe row child, with this fragment as the swipe listener.
        swipeTouchDetector = new SwipeTouchDetector(itemsListView, itemsAdapter, R.id.view_to_swipe, this);
        // With favorites supported, the detector's generated touch listener is used and the right
        // and left favorite option views report taps to onOptionClick. Otherwise the detector
        // itself handles touches and no option clicks are wired.
        if (getSytetixApp().isFavoriteTeamsAndUnitsFeatureSupported()) {
            itemsListView.setOnTouchListener(swipeTouchDetector.makeTouchListener());

            swipeTouchDetector.setOptionClickListener(R.id.location_swipe_option_fav_r, R.id.location_swipe_option_fav_l, this);
        } else {
            itemsListView.setOnTouchListener(swipeTouchDetector);
        }

        swipeTouchDetector.makeScrollListener();

        itemsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes header taps, so tapping the group header does not expand
                // or collapse it.
                return true;
            }
        });

        itemsListView.setOnChildClickListener(this);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Outside search, a tap opens the subclass's next screen. In search mode the row is a
        // search result, and the branch below decides how to handle it.
        if (!searchAction.isSearchMode()) {
            openNextScreen(groupPosition, childPosition);
            return true;
        } else {
            DirectoryNode node = (DirectoryNode) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
            Properties properties = new Properties();
            // In group-message mode, a checkable node whose check the adapter accepts is consumed
            // as a selection instead of being opened.
            if (groupMessageAction.isGroupMessageMode() && isCheckableForGroupMessaging(node) && itemsAdapter.handleItemCheck(v)) {
                return true;
            }

            // Patients are handled before the group switch, whichever group they sit in. The
            // logged count is 1-based, so the third row records 3.
            if (node.isPatient()) {
                processPatient(node);
                properties.put("searchLocationCount", String.valueOf(childPosition + 1));
                properties.put("searchCategorySelected", "Patient");

                AnalyticsUtil.trackEvent("Search Result Selected", properties);
                return true;
            }
            String category = "";

            // Search groups 0 and 1 hold users and roles. Any other group clears search focus and
            // goes to onSearchChildClick, which skips the analytics below.
            switch (groupPosition) {
                case 0:
                    processUser(node);
                    category = "User";
                    break;
                case 1:
                    processRole(node);
                    category = "Role";
                    break;
                default:
                    header.clearSearchFocus();
                    return onSearchChildClick(groupPosition, childPosition, itemsAdapter);
            }
            // Load-more rows are not reported as a selected result.
            if (!node.isLoadMoreNode()) {

                properties.put("searchLocationCount", String.valueOf(childPosition + 1));
                properties.put("searchCategorySelected", category);

                AnalyticsUtil.trackEvent("Search Result Selected", properties);
            }
            return true;
        }
    }

    @Override
    public void handleVapMessage(int messageType, Object message) {
        super.handleVapMessage(messageType, message);
        if (messageType == SytetixIpcControlMessageType.ERROR_MSG_TYPE) {
            // A service error message hides the loading layout.
            displayLoadingLayout(false);
        }
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        // In search mode itemsList is left untouched, and the superclass applies the notification
        // to the search results.
        if (searchAction.isSearchMode()) {
            super.nodesAdded(nodes);
            return;
        }
        boolean needUpdate = false;
        for (DirectoryNode node : nodes) {
            // Only nodes of the subclass's type that are not already in the list (by equals) are
            // appended, each with its favorite flag loaded from preference storage. For example,
            // two new buildings arriving on the building screen trigger one adapter update, which
            // re-sorts the list.
            if (isNodeTypeValid(node)) {
                if (!itemsList.contains(node)) {
                    node.setFavorite(getSytetixApp().getPreferenceStorage().isFavorite(node.getObjId()));
                    itemsList.add(node);
                    needUpdate = true;
                }
            }
        }
        if (needUpdate) {
            updateItemsAdapter(true);
        }
        updateActionBarUserPresence();
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        if (searchAction.isSearchMode()) {
            super.nodesUpdated(nodes);
            return;
        }
        boolean needUpdate = false;
        for (DirectoryNode node : nodes) {
            // Action-bar state is checked for every updated node, including nodes of other types.
            conditionalActionBarUpdate(node);
            if (isNodeTypeValid(node)) {
                // Matching is by object id. The stored entry is replaced with the cache's current
                // copy and its favorite flag is reapplied from preferences; updates for nodes not
                // in the list are only logged, not added.
                int index = getItemIndexToUpdate(node);
                if (index >= 0) {
                    DirectoryNode updatedNode = getDir().getCachedNode(itemsList.get(index));
                    updatedNode.setFavorite(getSytetixApp().getPreferenceStorage().isFavorite(node.getObjId()));
                    itemsList.set(index, updatedNode);
                    needUpdate = true;
                } else {
                    log.fine("Received update for a item not in the list but of valid node type");
                }
            }
        }

        if (needUpdate) {
            // Updated names can change the order, so the list is re-sorted before the adapter
            // refresh.
            Collections.sort(itemsList, directoryNodeDisplayNameComparator);
            updateItemsAdapter(true);
        }
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
        // Removals of other node types are ignored, even in search mode, because this check comes
        // before the search-mode check.
        if (!isNodeTypeValid(node)) {
            return;
        }
        if (searchAction.isSearchMode()) {
            super.nodeRemoved(node);
            return;
        }
        CollectionUtil.removeIf(itemsList, new CollectionUtil.Predicate<DirectoryNode>() {
            @Override
            public boolean apply(DirectoryNode t) {
                return t.getObjId().getId() == null;
            }
        });
        itemsAdapter.notifyDataSetChanged();
    }

    protected void removeItemFromList(DirectoryNode node) {
        // Finds the node by object id. Nothing happens when it is absent.
        int index = getItemIndexToUpdate(node);
        if (index >= 0) {
            itemsList.remove(index);
        }
    }

    /**
     * Linear scan comparing object ids. Returns the first match's position, or -1 when there is no
     * match.
     */
    protected int getItemIndexToUpdate(DirectoryNode node) {
        for (int i = 0 ; i < itemsList.size() ; i++) {
            if (itemsList.get(i).getObjId().equals(node.getObjId())) {
                return i;
            }
        }
        return -1;
    }

    protected void setItemsList() {
        // Replaces the list with the subclass's source, then lets the subclass activate its items.
        // The adapter is not refreshed here; callers follow up with updateItemsAdapter.
        itemsList = getListItems();
        activateListItems();
    }

    protected abstract void activateListItems();

    @Override
    public void onChildGroupClick(DirectoryNode node) {
        // Closes the grouped-result dialog before handling the chosen user.
        searchGroupResultDialog.dismiss();
        processUser(node);
    }

    protected void updateItemsAdapter(boolean shouldDisplay) {
        // Does nothing when the fragment is detached, when no list is loaded yet, or while search
        // results own the adapter.
        if(!isAdded()) {
            return;
        }

        if (itemsList == null) {
            return;
        }
        if (searchAction.isSearchMode()) {
            return;
        }

        // A fresh map is passed on each call. The header group is filled only when there are items
        // or the caller asks to display them. With an empty list and shouldDisplay true, the empty
        // screen is shown; with false, the adapter gets the header with no children and the
        // loading layout is left as it is.
        Map<String, List<DirectoryNode>> nodeMap = new HashMap<String, List<DirectoryNode>>();
        if (itemsList.size() > 0) {
            Collections.sort(itemsList, directoryNodeDisplayNameComparator);
        }
        if (itemsList.size() > 0 || shouldDisplay) {
            nodeMap.put(getListHeader(), itemsList);
            configureEmptyScreen(itemsList.size() == 0);
            displayLoadingLayout(false);
        }

        itemsAdapter.update(Arrays.asList(getListHeader()), nodeMap);
    }

    public boolean canSwipeLocationNode(int groupPosition, int childPosition) {
        // Swiping is allowed only on search results, only while no call transfer is in progress,
        // and only for nodes that can be favorited.
        return inSearchMode()
                && getVoiceInfo().transferringCall() == false
                && canSetToFavorite(groupPosition, childPosition);
    }

    public boolean canSetToFavorite(int groupPosition, int childPosition) {
        // Resolves the row to its node through the adapter before checking.
        return canSetToFavorite(itemsAdapter.getChild(groupPosition, childPosition));
    }
    
    @Override
    public void cancelSearch() {
        super.cancelSearch();
        // After leaving search, the cached items are reloaded and the list view gets the items
        // adapter back in place of the search adapter.
        setItemsList();
        updateItemsAdapter(false);
        itemsListView.setAdapter(itemsAdapter);
    }

    @Override
    protected boolean onSearchChildClick(int groupPosition, int childPosition, AbstractSearchAdapter adapter) {
        boolean result = super.onSearchChildClick(groupPosition, childPosition, adapter);
        // Search focus is cleared only when results exist.
        if (searchAction.hasSearchResults()) {
            header.clearSearchFocus();
        }
        return result;
    }

    @Override
    public boolean onEnterGroupMessageModeClicked() {
        boolean result = super.onEnterGroupMessageModeClicked() ;
        // Rows are redrawn after the mode change.
        itemsAdapter.notifyDataSetChanged();
        return result;
    }

    @Override
    public String getCurrentLocation() {
        return getTitleName();
    }

    @Override
    public boolean canResetViewsAfterSwipe() {
        return false;
    }

    /**
     * Swipes trigger no action here. The revealed favorite options do the work through
     * onOptionClick.
     */
    @Override
    public void onSwipeLeft(int groupPosition, int childPosition) {
    }

    @Override
    public void onSwipeRight(int groupPosition, int childPosition) {
    }
    
    @Override
    public void onDelete(int groupPosition, int childPosition) {
    }

    @Override
    public boolean canSwipeLeft(int groupPosition, int childPosition) {
        return canSwipeLocationNode(groupPosition, childPosition);
    }

    @Override
    public boolean canSwipeRight(int groupPosition, int childPosition) {
        return canSwipeLocationNode(groupPosition, childPosition);
    }

    @Override
    public boolean canExecuteAfterSwipe() {
        return inSearchMode();
    }

    @Override
    public void onViewsReset(boolean reset) {
    }

    @Override
    protected void toggleFavoriteNode(DirectoryNode node) {
        super.toggleFavoriteNode(node);
        // Redraws the rows so the changed favorite state appears.
        itemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onOptionClick(int option, int groupPosition, int childPosition) {
        // In search mode, favoriting goes through the search path. Otherwise the node is toggled,
        // written back at its index and the list is republished.
        if (searchAction.isSearchMode()) {
            favoriteNodeFromSearch(groupPosition, childPosition);
        } else {
            DirectoryNode itemToFavorite = itemsAdapter.getChild(groupPosition, childPosition);
            int index = getItemIndexToUpdate(itemToFavorite);
            toggleFavoriteNode(itemToFavorite);
            itemsList.set(index, itemToFavorite);

            updateItemsAdapter(false);
        }
        // The swiped row is reset in both paths.
        swipeTouchDetector.resetView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops directory notifications from reaching this fragment once its view is gone, since
        // the handlers above update the list and adapter.
        DirectoryNotificationManager.getInstance().unregisterListener(this);
    }

    public String getAnalyticsName() {
        return "";
    }
}
