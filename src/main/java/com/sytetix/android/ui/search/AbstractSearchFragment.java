/*
 * Base fragment for directory search that sends queries, merges the answers into one shared
 * SearchResults holder, and routes taps on results to profile, room or group screens. searchFocus
 * turns search mode on and registers for directory updates. searchQuery stores the lowercased
 * query, posts a delayed spinner and records how many per-type responses to expect.
 * handleSearchResponse drops answers for any other query and merges each type's list, appending a
 * load-more node when the server reports a further page; the spinner is hidden when the expected
 * count is reached. Later directory updates arrive through nodesUpdated and
 * onLoadMoreSearchReceived and patch role and patient entries in place. The inner SearchGroup
 * dialog lists a role's or group's members and listens for more of them while it is open.
 */
package com.sytetix.android.ui.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.lib.storage.directory.SearchListener;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.SearchAction;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.NavigationConstants;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.DirectoryNodeUtil;
import com.sytetix.android.ui.util.DirectoryRoleUtil;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.SearchResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Subclasses supply getCurrentLocation and onChildGroupClick. The fragment registers itself as a
 * directory listener only while search mode is on, and also serves as the SearchListener for
 * member fetches that updateSearchSingleUserInRoleList issues.
 */
public abstract class AbstractSearchFragment extends AbstractNavigationFragment implements DirectoryListener,
        SearchListener, SearchAction.CancelSearchListener {

    /**
     * Number of main responses expected when a query names one object type;
     * handleMainSearchResponse compares searchResponseCounter against it.
     */
    private static final int SINGLE_SEARCH_RESULT_TYPE_COUNT = 1;
    /**
     * Number of main responses expected for an untyped ("none") query. The search counts as
     * complete only when the counter reaches exactly this value.
     */
    private static final int MAX_SEARCH_RESULT_TYPE_COUNT = 6;

    protected static Logger log = Logger.getLogger(AbstractSearchFragment.class.getName());
    /**
     * The spinner is revealed only if no completion arrives within this many milliseconds after a
     * query is sent, so fast answers never flash it.
     */
    public static final long PROGRESS_SPINNER_DELAY_MILLIS = 2000;
    /**
     * Queries shorter than this are refused by both query methods: "a" returns false and sends
     * nothing, while "ab" is sent.
     */
    public static final int MIN_CHARS_FOR_SEARCH_REQUEST = 2;

    /**
     * Pending task that reveals the spinner. A non-null value means one is already posted, which
     * keeps scheduleSearchProgress from posting a second.
     */
    private Runnable searchProgressStarter;

    /**
     * Main-search responses counted for the current query. It is reset on attach, on every
     * searchQuery call, and when it reaches maxSearchResponseCount.
     */
    private int searchResponseCounter;
    private int maxSearchResponseCount;
    /**
     * setReferences can replace searchAction and searchResults with the parent fragment's
     * instances, so several fragments may read and change the same objects.
     */
    protected SearchAction searchAction;
    protected SearchResults searchResults;
    /**
     * Used only to post and remove the delayed spinner task.
     */
    protected Handler handler = new Handler();
    /**
     * When true, incoming responses start new lists. When false, as for load-more pages, they are
     * appended to the lists already held.
     */
    protected boolean isNewSearch = true;
    private RelativeLayout searchProgressLayout;
    private ProgressBar searchProgressBar;
    /**
     * At most one group dialog is tracked. setupGroupModalView dismisses the previous one before
     * creating another, and onDestroyView dismisses it with the view.
     */
    protected Dialog searchGroupResultDialog;
    protected boolean layoutIsChanging;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarded so that any instances already assigned are kept rather than replaced.
        if (searchAction == null) {
            searchAction = new SearchAction();
        }
        if (searchResults == null) {
            searchResults = new SearchResults();
        }
    }

    public SearchAction getSearchAction() {
        return searchAction;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Resetting here keeps responses counted before a detach from adding to the next query's
        // total.
        searchResponseCounter = 0;
    }

    @Override
    protected boolean canTrackDirectoryViewed() {
        // Directory-view analytics are suppressed while search mode is on, so search browsing is
        // not recorded as directory viewing.
        if (searchAction != null && searchAction.isSearchMode()) {
            return false;
        } else {
            return super.canTrackDirectoryViewed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-announces the current mode so the navigation host matches searchAction, which may be
        // shared with a parent and changed while this fragment was paused.
        navigationListener.handleSearchMode(searchAction.isSearchMode());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Updates must stop once the view is gone, and an open group dialog is dismissed so it
        // does not outlive the view.
        DirectoryNotificationManager.getInstance().unregisterDirectoryUpdateListener(this);
        if (searchGroupResultDialog != null && searchGroupResultDialog.isShowing()) {
            searchGroupResultDialog.dismiss();
        }
    }

    /**
     * Because searchResults may be shared through setReferences, this empties it for every
     * fragment holding the same instance.
     */
    protected void clearSearchResults() {
        searchResults.clear();
    }

    @Override
    public boolean hasSearch() {
        return searchAction.isSearchMode();
    }

    /**
     * Entering search shows the loading layout each time. Registration and setSearchModeOn happen
     * only on the first call, so repeated focus events do not register twice, while the host is
     * told search mode is on every time.
     */
    public void searchFocus() {
        showSearchProgress();
        if (!searchAction.isSearchMode()) {
            DirectoryNotificationManager.getInstance().registerDirectoryUpdateListener(this);
            searchAction.setSearchModeOn();
        }

        navigationListener.handleSearchMode(true);
    }

    /**
     * Teardown order: stop directory updates, turn the mode off, tell the host, drop any pending
     * spinner, then empty the shared results.
     */
    protected void cancelSearch() {
        log.info("Cancel Search");
        DirectoryNotificationManager.getInstance().unregisterDirectoryUpdateListener(this);
        searchAction.setSearchModeOff();
        navigationListener.handleSearchMode(false);
        cancelScheduledSearchProgress();
        clearSearchResults();
    }

    /**
     * Looks the views up on each call, and this lookup is what lets setSearchProgressVisibility
     * act. The loading layout is shown only while no query is stored, for example on first focus
     * before anything is typed.
     */
    protected void showSearchProgress() {
        try {
            searchProgressBar  = (ProgressBar)getView().findViewById(R.id.search_progress_bar);
            searchProgressLayout = (RelativeLayout)getView().findViewById(R.id.search_loading);
            if (StringUtil.isNullOrEmpty(searchResults.searchQuery)) {
                searchProgressLayout.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            // A NullPointerException from a null root view or a missing view is rethrown with a
            // message naming the layout that must be included.
            throw new RuntimeException("Your layout must include 'layout_search_loading.xml'");
        }
    }

    private void setSearchProgressVisibility(boolean visible) {
        // Stays a no-op until showSearchProgress has looked up the bar, for layouts that never
        // call it.
        if (searchProgressBar == null) {
            //This layout doesn't support the progress layout
            return;
        }
        final boolean progressCurrentlyVisible =
                (searchProgressBar.getVisibility() == View.VISIBLE);

        // Logs only real transitions; the bar and its layout are always switched together.
        if (progressCurrentlyVisible != visible) {
            log.info("Set search progress to " + visible);
        }
        if (visible) {
            searchProgressBar.setVisibility(View.VISIBLE);
            searchProgressLayout.setVisibility(View.VISIBLE);
        } else {
            searchProgressBar.setVisibility(View.GONE);
            searchProgressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setReferences(AbstractNavigationFragment parent) {
        super.setReferences(parent);

        // Only a search parent shares its state: this fragment adopts the parent's results and
        // action objects, so queries and mode changes made here are visible to the parent.
        if (parent instanceof AbstractSearchFragment) {
            AbstractSearchFragment parentSearch = (AbstractSearchFragment) parent;

            searchResults = parentSearch.searchResults;
            searchAction = parentSearch.searchAction;
        }
    }

    private void scheduleSearchProgress() {
        // Posts at most one pending task. The task clears the field when it runs, so a later query
        // can schedule a new one.
        if (searchProgressStarter == null) {
            searchProgressStarter = new Runnable() {
                @Override
                public void run() {
                    setSearchProgressVisibility(true);
                    searchProgressStarter = null;
                }
            };
            handler.postDelayed(searchProgressStarter, PROGRESS_SPINNER_DELAY_MILLIS);
        }
    }

    private void cancelScheduledSearchProgress() {
        // Removes the pending task before hiding, so a spinner that has not appeared yet never
        // appears after the search completes.
        if (searchProgressStarter != null) {
            handler.removeCallbacks(searchProgressStarter);
            searchProgressStarter = null;
        }
        setSearchProgressVisibility(false);
    }

    /**
     * Maps a server object-type string to the live list in searchResults. "person" maps to
     * patients, and any other unknown string throws. The returned reference is the stored list
     * itself, not a copy.
     */
    private List<DirectoryNode> getSearchResultListForObjectType(String objectType) {
        List<DirectoryNode> directoryNodeList = null;
        if (objectType.equals("location")) {
            directoryNodeList = searchResults.locations;
        } else if (objectType.equals("department")) {
            directoryNodeList = searchResults.departments;
        } else if (objectType.equals("role")) {
            directoryNodeList = searchResults.roles;
        } else if (objectType.equals("user")) {
            directoryNodeList = searchResults.users;
        } else if (objectType.equals("team")) {
            directoryNodeList = searchResults.teams;
        } else if (objectType.equals("person")) {
            directoryNodeList = searchResults.patients;
        } else {
            throw new RuntimeException("Requesting result list for unknown object type.");
        }
        return directoryNodeList;
    }

    /**
     * Patient search goes straight to the proxy, skipping the delayed spinner and the response
     * counter. handlePatientSearchResponse hides progress on every patient answer. Returns true
     * only when a request was sent.
     */
    public boolean searchPatientQuery(String query, boolean newSearch, boolean isLoadNextPage) {
        if (!isAdded()) {
            return false;
        } else if (query.length() > MIN_CHARS_FOR_SEARCH_REQUEST - 1) {
            searchResults.searchQuery = query.toLowerCase();
            isNewSearch = newSearch;
            int limit = navigationActivity.getSharedPrefs().getPatientSearchLimit();
            if (!isLoadNextPage) {
                navigationActivity.getProxy().sendSearchRequest(searchResults.searchQuery, "person", 0, limit);
            } else {
                navigationActivity.getProxy().sendSearchRequest(searchResults.searchQuery,
                        "person", getSearchResultListForObjectType("person").size() - 1, limit);
            }
            AnalyticsUtil.trackSearch(getAnalyticsDirectoryView());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends a main search and returns true, or returns false when detached or the query is too
     * short. newSearch=false makes responses append, which load-more taps use.
     */
    public boolean searchQuery(String query, String type, boolean newSearch) {
        if (!isAdded()) {
            return false;
        } else if (query.length() >= MIN_CHARS_FOR_SEARCH_REQUEST) {
            searchResults.searchQuery = query.toLowerCase();
            isNewSearch = newSearch;
            log.fine("Send new search request with query " + searchResults.searchQuery);
            // The info log records only the query's length and type, while the raw query goes to
            // the fine level.
            log.info("Send new search request with query [redacted], of length "
                         + searchResults.searchQuery.length() + " objType = " + type);
            scheduleSearchProgress();

            // Counting restarts here, so responses to an earlier query that arrive later are
            // already filtered by query text in handleSearchResponse.
            searchResponseCounter = 0;
            int limit;
            // Patient queries use the patient page size, and every other type uses the general
            // search limit.
            if ("person".equals(type)) {
                limit = navigationActivity.getSharedPrefs().getPatientSearchLimit();
            } else {
                limit = navigationActivity.getSharedPrefs().getSearchLimit();
            }

            // An empty or "none" type asks for all categories from offset 0 and waits for six
            // responses.
            if (StringUtil.isNullOrEmpty(type) || "none".equals(type)) {
                maxSearchResponseCount = MAX_SEARCH_RESULT_TYPE_COUNT;
                navigationActivity.sendSearchQuery(searchResults.searchQuery,
                        "none", 0, limit);
            } else {
                // A single type waits for one response and continues from the current list size
                // minus one, skipping the trailing load-more node. For example, 25 role entries
                // ending in load-more gives offset 24.
                maxSearchResponseCount = SINGLE_SEARCH_RESULT_TYPE_COUNT;
                navigationActivity
                        .sendSearchQuery(searchResults.searchQuery, type,
                                getSearchResultListForObjectType(type).size() - 1, limit);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * A load-more row fetches the next page of its own object type, appending to the list.
     * Otherwise the tap transfers an active call to the user, or opens a profile, using the
     * own-profile screen for the logged-in user.
     */
    protected void processUser(DirectoryNode node) {
        if (node.isLoadMoreNode()) {
            searchQuery(searchResults.searchQuery, node.getObjId().getObjType(), false);
        } else {
            if (getVoiceInfo().transferringCall()) {
                log.info("Process user transfer call");
                // The search is closed only when the host reports the transfer was accepted.
                if (navigationListener.transferCallToUser(node)) {
                    cancelSearch();
                }
            } else {
                log.info("Process user open profile");
                if (node.getUserId().equals(super.getSytetixApp().getLoggedInUserId())) {
                    navigationListener.showMyProfileScreen();
                } else {
                    navigationListener.showOtherUserProfile(node);
                }
            }
        }
    }

    /**
     * A load-more row requests the next patient page from the stored query; any other row opens
     * the patient's room.
     */
    protected void processPatient(DirectoryNode node) {
        if (node.isLoadMoreNode()) {
            searchPatientQuery(searchResults.searchQuery, false, true);
        } else {
            openPatientRoom(node);
        }
    }

    /**
     * Builds a separate DirectoryNode from node for the profile screen. When an assignment matches
     * both role name and location, it becomes the node's only assignment; otherwise the
     * assignments are left as constructed. The role name is set as the node's tag.
     */
    protected void openRoleProfile(String name, DirectoryNode node, String location) {
        DirectoryNode singleUserNode = new DirectoryNode(node);

        List<Assignment> assignments = new ArrayList<>(1);
        Assignment chosenAssignment =
                node.getAssignmentByRoleAndLocationNames(name, location);
        if (chosenAssignment != null) {
            assignments.add(chosenAssignment);
            singleUserNode.setAssignments(assignments);
        }

        singleUserNode.setTagInfo(name);
        navigationListener.showOtherRoleProfile(singleUserNode);
    }

    /**
     * Order of checks: load-more first, then single-user nodes split into plain roles, users
     * holding several role assignments, and single-assignment users. Nodes with several users open
     * as a group.
     */
    protected void processRole(DirectoryNode node) {
        if (node.isLoadMoreNode()) {
            log.info("Process role load more ");
            searchQuery(searchResults.searchQuery, node.getObjId().getObjType(), false);
        }  else if (node.isSingleUserNode()) {
            // A plain role node can only be a call-transfer target; outside a transfer it just
            // shows a short "not available" message.
            if (node.isRole()) {
                if (getVoiceInfo().transferringCall()) {
                    log.info("Process role to transfer call");
                    if (navigationListener.transferCallToRole(node)) {
                        cancelSearch();
                    }
                } else {
                    log.info("Process role information not yet available");
                    navigationActivity.toastShort(
                            getString(R.string.user_info_not_available));
                }
            } else if (node.hasNonPersonAssignments()
                        && SearchUtil.fetchRoleAssignments(node) > 1) {
                //Multiple assignments
                log.info("Process role show group multiple assignments for "
                         + node.getDisplayName());
                showGroupUsers(node, node.getTag(), true);
            } else {
                if (getVoiceInfo().transferringCall()) {
                    log.info("Process role to transfer call");
                    if (navigationListener.transferCallToRole(node)) {
                        cancelSearch();
                    }
                } else {
                    log.info("Process role open profile");
                    openRoleProfile(node.getTag(), node, node.getUserLocation());
                }
            }
        } else {
            log.info("Process role show group of users");
            // In search mode the group opens in the search container fragment, and subclasses are
            // notified through onShowGroupFragment; outside search it opens in the dialog.
            if (searchAction.isSearchMode()) {
                navigationActivity.showSearchContainerFragment(node, node.getDisplayName(), true);
                onShowGroupFragment();
            } else {
                showGroupUsers(node, node.getDisplayName(), true);
            }
        }
    }

    /**
     * Building the SearchGroup fills its member list and may start a member fetch;
     * setupGroupModalView then creates and shows the dialog.
     */
    protected void showGroupUsers(DirectoryNode node, String groupName, boolean isRole) {
        SearchGroup dialog = new SearchGroup(groupName, node, isRole);
        dialog.setupGroupModalView();
    }

    protected boolean isSelf(DirectoryObject object) {
        return isSelf(object.getObjId());
    }

    /**
     * A null id is never treated as the logged-in user.
     */
    protected boolean isSelf(DirectoryObjectId objId) {
        DirectoryObjectId selfId = getDir().getLoggedInUserId();
        return objId != null && objId.equals(selfId);
    }

    /**
     * Returns a new list without the logged-in user and leaves the input untouched; null input
     * gives an empty list.
     */
    protected <T extends DirectoryObject> List<T> removeSelf(Collection<T> users) {
        List<T> result = new ArrayList<>();
        if (users == null) {
            return result;
        }

        for (T item : users) {
            if (!isSelf(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Routes by the node's object type: departments, units, patients and teams. Other types, such
     * as "role" or "user", do nothing. Load-more rows fetch the next page of their type.
     */
    protected void openLocationDialog(DirectoryNode node) {
        if (node.isLoadMoreNode()) {
            searchQuery(searchResults.searchQuery, node.getObjId().getObjType(), false);
        } else {
            switch (node.getObjId().getObjType()) {
                case "department": {
                    openDepartmentProfile(node);
                    break;
                }
                case "location": {
                    openUnitProfile(node);
                    break;
                }
                case "person": {
                    openPatientRoom(node);
                    break;
                }
                case "team": {
                    openTeamProfile(node);
                    break;
                }
                default: {
                    // Do nothing
                }
            }
        }
    }

    /**
     * A patient with a "location" child uses the first one as its room and is added to that room
     * as a child. The bundle carries the name and id of the room's parent, plus the room itself.
     */
    protected void openPatientRoom(DirectoryNode node) {
        if (!CollectionUtil.isNullOrEmpty(node.getChildrenOfType("location"))) {
            User child = node.getChildrenOfType("location").get(0);
            child.addChild(node);
            Bundle args = new Bundle();
            args.putString("key.one.payload",
                    child.getParent().getDisplayName());
            args.putSerializable("key.two.payload",
                    child.getParent().getObjId());
            args.putSerializable("key.four.payload", child);
            // The enhanced patient screen needs both the enhanced-view preference and the
            // logged-in user's viewing permission; otherwise the room-with-patients screen is
            // used.
            if (getSytetixApp().getSharedPrefs().getPatientsEnhancedView()
                    && getDir().getLoggedInUser().hasPatientViewingPermission()) {
                navigationActivity
                        .pushDirectoryFragment(NavigationConstants.PATIENT_DETAILS_FRAGMENT_ID,
                                args, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
            } else {
                navigationActivity
                        .pushDirectoryFragment(NavigationConstants.ROOM_USERS_WITH_PATIENTS_FRAGMENT_ID,
                                args, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
            }
        } else {
            // A patient with no room is placed in a virtual room built on the spot, and openRoom
            // is passed a null id for it.
            DirectoryNode virtualRoomNode =
                    DirectoryNodeUtil.createVirtualRoom(getString(R.string.virtual_room_display_name));
            virtualRoomNode.addChild(node);
            openRoom(null, virtualRoomNode.getDisplayName(), virtualRoomNode);
        }
    }

    /**
     * Same bundle convention as the other open methods: display name under key one and object id
     * under key two.
     */
    protected void openDepartmentProfile(User node) {
        Bundle args = new Bundle();
        args.putString("key.one.payload", node.getDisplayName());
        args.putSerializable("key.two.payload", node.getObjId());
        navigationListener.pushDirectoryFragment(NavigationConstants.USER_DEPARTMENT_FRAGMENT_ID, args,
                AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
    }

    protected void openTeamProfile(User node) {
        Bundle args = new Bundle();
        args.putString("key.one.payload", node.getDisplayName());
        args.putSerializable("key.two.payload", node.getObjId());
        navigationListener
                .pushDirectoryFragment(NavigationConstants.USER_TEAM_FRAGMENT_ID, args,
                        AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
    }

    /**
     * Adds the caller's previous location as a string so the units screen can show it.
     */
    protected void openBuildingProfile(User node, String previousLocation) {
        Bundle args = new Bundle();
        args.putString("key.one.payload", node.getDisplayName());
        args.putSerializable("key.two.payload", node.getObjId());
        args.putString("key.previous_location.payload", previousLocation);
        navigationListener
                .pushDirectoryFragment(NavigationConstants.UNITS_FRAGMENT_ID, args,
                        AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
    }

    protected void openUnitProfile(User node) {
        // The building name comes from getBuilding and may be null, which selects the boolean form
        // of the previous-location argument.
        openUnitProfile(node, getBuilding(node));
    }

    /* Get the name of a unit's parent building, from the node itself or from the cache. */
    private String getBuilding(User node) {
        if (node.getParent() != null) {
            return node.getParent().getDisplayName();
        } else {
            //No parent, so look in the cache instead
            DirectoryNode unit = getDir().getCachedNode(node.getObjId());
            // Null is returned when neither the node nor its cached copy has a parent.
            if (unit != null && unit.getParent() != null) {
                return unit.getParent().getDisplayName();
            }
            return null;
        }
    }

    protected void openUnitProfile(User node, String previousLocation) {
        Bundle args = new Bundle();
        args.putString("key.one.payload", node.getDisplayName());
        args.putSerializable("key.two.payload", node.getObjId());
        // With no previous location, a boolean true is stored under the same key instead of a
        // string, so the receiving screen must handle both value types.
        if(previousLocation != null) {
            args.putString("key.previous_location.payload", previousLocation);
        } else {
            args.putBoolean("key.previous_location.payload", true);
        }
        navigationActivity
                .pushDirectoryFragment(NavigationConstants.USER_UNIT_FRAGMENT_ID, args,
                        AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
    }

    protected void openRoleUsers(DirectoryObjectId objId, String displayName, String tag) {
        Bundle args = createRoleUsersBundle(objId, displayName, tag);
        navigationActivity.pushDirectoryFragment(NavigationConstants.ROLE_USERS_FRAGMENT_ID, args, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
    }

    protected Bundle createRoleUsersBundle(DirectoryObjectId objId, String displayName, String tag) {
        Bundle args = new Bundle();
        args.putString("key.one.payload", displayName);
        args.putSerializable("key.two.payload", objId);
        // The tag is stored as a Serializable under key four, not as a string entry.
        args.putSerializable("key.four.payload", tag);
        return args;
    }

    /**
     * Without the patient feature the choice is always ROOM_USERS_FRAGMENT_ID. With it,
     * PATIENT_DETAILS_FRAGMENT_ID is used only when enhanced view is on, the node has "person"
     * children and the user has viewing permission; otherwise ROOM_USERS_WITH_PATIENTS_FRAGMENT_ID
     * is used.
     */
    protected void openRoom(DirectoryObjectId objId, String displayName, DirectoryNode directoryNode) {
        Bundle args = new Bundle();
        args.putString("key.one.payload", displayName);
        args.putSerializable("key.two.payload", objId);
        args.putSerializable("key.four.payload", directoryNode);

        if (getSytetixApp().isPatientFeatureSupported()) {
            if (getSytetixApp().getSharedPrefs().getPatientsEnhancedView()
                    && (directoryNode.getChildrenOfType("person").size() > 0)
                    && getSytetixApp().getLoggedInUser().hasPatientViewingPermission()) {
                navigationActivity.pushDirectoryFragment(NavigationConstants.PATIENT_DETAILS_FRAGMENT_ID, args,
                        AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
            } else {
                navigationActivity.pushDirectoryFragment(NavigationConstants.ROOM_USERS_WITH_PATIENTS_FRAGMENT_ID, args,
                        AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
            }
        } else {
            navigationActivity.pushDirectoryFragment(NavigationConstants.ROOM_USERS_FRAGMENT_ID, args,
                    AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
        }
    }

    /**
     * Builds one type's result list. New searches, or a missing list, start fresh, while load-more
     * pages append to the current list. Contacts already in the list and the logged-in user are
     * skipped. Each new node gets the session token and its favorite flag from preference storage.
     */
    private List<DirectoryNode> populateSearchResultList(SearchResponse response,
                                                   List<DirectoryNode> currentSearchResultList,
                                                   String objType) {
        List<User> contacts = response.getSearchResults();
        List<DirectoryNode> searchResultList;
        if((currentSearchResultList == null) || isNewSearch) {
            searchResultList = new ArrayList<>();
        } else {
            searchResultList = currentSearchResultList;
        }

        final String token = navigationActivity.getSytetixApp().getSessionToken();
        for (User contact : contacts) {
            if (!searchResultList.contains(contact)) {
                if (!isSelf(contact.getObjId())) {
                    DirectoryNode node = new DirectoryNode(contact, token);
                    node.setFavorite(getSytetixApp().getPreferenceStorage().isFavorite(node.getObjId()));
                    searchResultList.add(node);
                }
            }
        }

        // The old load-more node is removed after appending, so it does not end up in the middle.
        // For example, 10 entries plus load-more, then a page of 10 with a next cursor, gives 20
        // entries with one new load-more at the end.
        removeStaleLoadMoreNode(searchResultList);

        if (response.getNext() != null) {
            includeLoadMoreNode(searchResultList, objType);
        }

        return searchResultList;
    }

    /**
     * Wraps each user in a DirectoryNode carrying the current session token, keeping the
     * collection's order.
     */
    protected List<DirectoryNode> getDirectoryNodeList(Collection<User> usersList) {
        final String token = navigationActivity.getSytetixApp().getSessionToken();
        List<DirectoryNode> directoryNodeList = new ArrayList<>();
        for (User user : usersList) {
            directoryNodeList.add(new DirectoryNode(user, token));
        }
        return directoryNodeList;
    }

    /**
     * Two modes. With an objId, each entry with that id is replaced in place, using remove then
     * add on the iterator to keep its position. With a null objId, every single-user role entry
     * asks the directory for more members, starting after the children it already has, with this
     * fragment as listener.
     */
    protected void updateSearchSingleUserInRoleList(List<DirectoryNode> roleList,
                                                    DirectoryObjectId objId, DirectoryNode node) {
        ListIterator<DirectoryNode> iter = roleList.listIterator();
        DirectoryNode currentNode;
        while (iter.hasNext()) {
            currentNode = iter.next();
            DirectoryNode newNode = null;
            if (objId != null) {
                if (currentNode.getObjId().equals(objId)) {
                    newNode = node;
                }
            } else {
                if (currentNode.isRole() && currentNode.isSingleUserNode()) {
                    getDir().requestMoreUsersWithinNode(currentNode.getObjId(),
                            currentNode.getChildren() == null ?
                                    0 : currentNode.getChildren().size(),
                            getDirectorySortOrder(), this);
                }
            }
            if (newNode != null) {
                iter.remove();
                iter.add(newNode);
            }
        }

    }

    /**
     * Synchronized with the other response handlers so merges into searchResults and the counter
     * do not interleave.
     */
    public synchronized void handleSearchResponse(Object response) {
        SearchResponse searchResponse = (SearchResponse) response;

        //Ignore search results for old queries
        if (!searchResponse.getSearchValue().equalsIgnoreCase(searchResults.searchQuery)) {
            return;
        }
        // resultsQuery records which query the displayed results belong to.
        searchResults.resultsQuery = searchResults.searchQuery;
        if (searchResponse.getObjectType().equals("person")) {
            handlePatientSearchResponse(searchResponse);
        } else {
            handleMainSearchResponse(searchResponse);
        }
    }

    /**
     * Merges one per-type response into its list. Unknown types and null result lists are not
     * merged, but they still count toward completion.
     */
    public synchronized void handleMainSearchResponse(SearchResponse searchResponse) {
        if (searchResponse.getSearchResults() != null) {
            String objectType = searchResponse.getObjectType();
            switch (objectType) {
                case "location":
                    searchResults.locations =
                            populateSearchResultList(searchResponse,
                                    searchResults.locations, "location");
                    break;
                case "department":
                    searchResults.departments =
                            populateSearchResultList(searchResponse,
                                    searchResults.departments, "department");
                    break;
                case "role":
                    searchResults.roles =
                            populateSearchResultList(searchResponse, searchResults.roles,
                                    "role");
                    // After roles are merged, member fetches start for single-user role entries;
                    // their answers come back through onLoadMoreSearchReceived and nodeUpdated.
                    updateSearchSingleUserInRoleList(searchResults.roles, null, null);
                    break;
                case "user":
                    searchResults.users =
                            populateSearchResultList(searchResponse, searchResults.users,
                                    "user");
                    break;
                case "team":
                    searchResults.teams =
                            populateSearchResultList(searchResponse, searchResults.teams,
                                    "team");
                    break;
            }
        }

        searchResponseCounter++;

        log.info("Handle Search response : type = " + searchResponse.getObjectType()
                 + " counter = " + searchResponseCounter + " Max = " + maxSearchResponseCount);
        // Completion needs an exact match: six responses for an untyped query and one for a typed
        // query. Then the counter is reset, the spinner hidden and counts sent to analytics.
        if (searchResponseCounter == maxSearchResponseCount) {
            log.info("Search completed, hiding search loading layouts");
            searchResponseCounter = 0;
            searchResultCompleted();
            searchResults.trackReceivedEvent();
        }
    }

    /**
     * Each patient's first child id names its room. When the room is not cached, it is fetched.
     * When it is cached without a parent, it is fetched again with its "person" children. When it
     * is cached with a parent, it is attached directly. Fetched rooms are attached later by
     * nodeUpdated.
     */
    public synchronized void handlePatientSearchResponse(SearchResponse searchResponse) {
        if (searchResponse.getSearchResults() != null) {

            List<DirectoryNode> patientNodes =
                    new ArrayList<>(searchResponse.getSearchResults().size());

            for (User patient: searchResponse.getSearchResults()) {
                if (!CollectionUtil.isNullOrEmpty(patient.getChildrenIds())) {
                    DirectoryNode roomNode =
                            getDir().getCachedNode(patient.getChildrenIds().get(0));
                    if (roomNode == null && patient.getChildrenIds().get(0).getId() != null) {
                        getDir().getUpdatedNode(patient.getChildrenIds().get(0), null, this);
                    } else if ((roomNode != null) && (roomNode.getParent() == null)
                            && patient.getChildrenIds().get(0).getId() != null) {
                        getDir().getUpdatedNode(roomNode, Collections.singleton("person"),
                                this);
                    } else if ((roomNode != null) && (roomNode.getParent() != null)) {
                        patient.addChild(roomNode);
                    }
                }

                patientNodes.add(new DirectoryNode(patient));
            }

            // New searches replace the patient list and later pages append, with the load-more
            // node kept only at the end.
            if (searchResults.patients == null || isNewSearch) {
                searchResults.patients = new ArrayList<>();
            }

            searchResults.patients.addAll(patientNodes);

            removeStaleLoadMoreNode(searchResults.patients);

            if (searchResponse.getNext() != null) {
                includeLoadMoreNode(searchResults.patients, "person");
            }
        }
        // Unlike main searches, every patient response ends the progress display, even when it
        // carries no results.
        searchResultCompleted();

        searchResults.trackPatientsReceivedEvent();
    }

    @Override
    public void onSearchCanceled() {
        cancelSearch();
    }

    @Override
    public void onSearchReceived(Object responseObject) {
        handleSearchResponse(responseObject);
    }

    @Override
    public void onLoadMoreSearchReceived(Object responseObject) {
        // The response is taken to be a list of DirectoryNodes. Each node that nodeUpdated merges
        // also hides the progress display.
        for (DirectoryNode child : (List<DirectoryNode>) responseObject) {
            if (nodeUpdated(child)) {
                searchResultCompleted();
            }
        }
    }

    /**
     * Removes only the first load-more node found; the list is expected to hold at most one.
     */
    private void removeStaleLoadMoreNode(List<DirectoryNode> directoryNodeList) {
        DirectoryNode directoryNode = null;
        for (DirectoryNode node : directoryNodeList) {
            if (node.isLoadMoreNode()) {
                directoryNode = node;
                break;
            }
        }
        if (directoryNode != null) {
            directoryNodeList.remove(directoryNode);
        }
    }

    /**
     * The placeholder's id is "0" with the real object type, so a tap on it can reissue a page
     * request for that type through getObjId().getObjType().
     */
    protected void includeLoadMoreNode(List<DirectoryNode> userList, String objType) {
        DirectoryNode directoryNode = new DirectoryNode(
                navigationActivity.getString(R.string.load_more_string), DirectoryNode.DirectoryNodeType.LOAD_MORE);
        directoryNode.setObjId(DirectoryObjectId.createObjectId("0", objType));
        userList.add(directoryNode);
    }

    /**
     * Merges a directory update into the search results and returns true when it changed
     * something. Role updates apply only to a matching single-user role entry. Its children are
     * extended, and each child with presence that is not offline causes the entry with the role's
     * id to be replaced by a single-user-in-role node.
     */
    public boolean nodeUpdated(DirectoryNode node) {
        boolean nodeUpdated = false;
        if (node.isRole()) {
            DirectoryNode singleUserNode = null;
            for (DirectoryNode role : CollectionUtil.safeList(searchResults.roles)) {
                if (role.getObjId().equals(node.getObjId())) {
                    singleUserNode = role;
                    break;
                }
            }

            // No matching role entry means this update belongs to some other screen.
            if (singleUserNode == null) { return false; }

            if (singleUserNode.isSingleUserNode()) {
                singleUserNode.addChildren(node.getChildren());

                for (User user : CollectionUtil.safeSet(singleUserNode.getChildren())) {
                    DirectoryNode userNode =
                            new DirectoryNode(user, getSytetixApp().getSessionToken());
                    if (userNode.getPresence() != null && !userNode.isPresenceStyleOffline()) {
                        DirectoryNode newSingleUserNode = DirectoryRoleUtil.createSingleUserInRoleNode(
                                singleUserNode, userNode);
                        updateSearchSingleUserInRoleList(searchResults.roles,
                                singleUserNode.getObjId(), newSingleUserNode);

                        searchResultCompleted();
                    }
                }

                // Reported as updated even when no child qualified for a replacement.
                nodeUpdated = true;
            }
        }

        // A room update attaches to the first patient whose first child id equals the room's id,
        // and then stops.
        if (node.isRoom()) {
            for (DirectoryNode patientNode : CollectionUtil.safeList(searchResults.patients)) {
                if (!CollectionUtil.isNullOrEmpty(patientNode.getChildrenIds())
                        && patientNode.getChildrenIds().get(0).equals(node.getObjId())) {
                    patientNode.addChild(node);
                    searchResultCompleted();
                    nodeUpdated = true;
                    break;
                }
            }
        }
        return nodeUpdated;
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        // Do nothing
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        log.fine("Updating " + nodes.size() + " nodes");
        for (DirectoryNode node : nodes) {
            nodeUpdated(node);
        }
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
        // Do nothing
    }

    public abstract String getCurrentLocation();

    /**
     * Hides the spinner and cancels any pending reveal. It is called after every completed
     * response and after each in-place merge.
     */
    public void searchResultCompleted() {
        cancelScheduledSearchProgress();
        setSearchProgressVisibility(false);
    }

    /**
     * Sort order passed to member requests; subclasses can override it.
     */
    protected String getDirectorySortOrder() {
        return "standard";
    }

    /**
     * Comparator used by SearchGroup; returning null leaves its member lists in the order
     * received.
     */
    protected Comparator<DirectoryNode> getSortComparator() {
        return DirectoryViewUtil.userNameComparator;
    }

    /**
     * Hook called after a multi-user role opens in the search container.
     */
    protected void onShowGroupFragment() { 
        //To be overriden by child search fragments
    }

    /**
     * Routes a tapped result row by its group index. The users group holds patients when patient
     * results exist. Returns false only for an unknown group; a tap outside search results is
     * logged and still returns true.
     */
    protected boolean onSearchChildClick(int groupPosition, int childPosition, AbstractSearchAdapter searchAdapter) {

        if (searchAction.hasSearchResults()) {
            boolean loadMoreNode = searchAdapter.getChild(groupPosition, childPosition).isLoadMoreNode();
            String analyticsType = "";
            switch (groupPosition) {
                case AbstractSearchAdapter.USERS_GROUP_INDEX: {
                    if (searchAction.hasPatientSearchResults()) {
                        analyticsType = "Patient";
                        processPatient(searchAdapter.getChild(groupPosition, childPosition));
                    } else {
                        analyticsType = "User";
                        processUser(searchAdapter.getChild(groupPosition, childPosition));
                    }
                    break;
                }
                case AbstractSearchAdapter.ROLES_GROUP_INDEX:
                    analyticsType = "Role";
                    processRole(searchAdapter.getChild(groupPosition, childPosition));
                    break;
                case AbstractSearchAdapter.UNITS_GROUP_INDEX:
                    analyticsType = "Unit";
                    openLocationDialog(searchAdapter.getChild(groupPosition, childPosition));
                    break;
                case AbstractSearchAdapter.DEPARTMENTS_GROUP_INDEX:
                    analyticsType = "Department";
                    openLocationDialog(searchAdapter.getChild(groupPosition, childPosition));
                    break;
                case AbstractSearchAdapter.TEAMS_GROUP_INDEX:
                    analyticsType = "Team";
                    openLocationDialog(searchAdapter.getChild(groupPosition, childPosition));
                    break;
                default:
                    log.warning("Unknown selection");
                    return false;
            }

            // Load-more taps are not tracked. The position is counted from 1 across all groups:
            // for groupPosition 2, with groups 0 and 1 holding 3 and 4 rows and childPosition 1,
            // the count is 1 + 4 + 3 + 1 = 9.
            if (!loadMoreNode) {
                int searchLocationCount = 1;
                for (int i = groupPosition - 1; i >= 0; i--) {
                    searchLocationCount += searchAdapter.getChildrenCount(i);
                }
                searchLocationCount = searchLocationCount + childPosition;

                Properties info = new Properties();
                info.put("searchLocationCount", String.valueOf(searchLocationCount));
                info.put("searchCategorySelected", analyticsType);
                AnalyticsUtil.trackEvent("Search Result Selected", info);
            }
        } else {
            log.severe("onSearchChildClick should not be called when not in Search Mode");
        }
        return true;
    }

    /**
     * True only when the list has at least one entry that is not the logged-in user.
     */
    protected boolean hasUsersBesidesSelf(List<DirectoryNode> users) {
        List<DirectoryNode> otherUsers = removeSelf(users);
        return otherUsers != null && !otherUsers.isEmpty();
    }

    /**
     * Expandable adapter for result and member lists, using the search header row and name-only
     * child rows.
     */
    public class SearchUsersListAdapter extends UsersListAdapter {
        private boolean showDirectoryAction;

        public SearchUsersListAdapter(Context context, List<String> listDataHeader,
                                      Map<String, List<DirectoryNode>> listDataChild) {
            super(context, listDataHeader, listDataChild);
        }

        public SearchUsersListAdapter(Context context, List<String> listDataHeader,
                                      Map<String, List<DirectoryNode>> listDataChild,
                                      CompoundButton.OnCheckedChangeListener checkedChangeListener, boolean showDirectoryAction) {
            super(context, listDataHeader, listDataChild, 0, false, false, checkedChangeListener);
            this.showDirectoryAction = showDirectoryAction;
        }

        /**
         * Inflates a fresh header on every call, ignoring convertView. It expands its group each
         * time it is drawn, so groups cannot stay collapsed.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View headerView = layoutInflater.inflate(R.layout.row_directory_header_search, null);

            TextView header = (TextView) headerView.findViewById(R.id.directory_group_name);

            // In group-message mode, when this adapter was built with showDirectoryAction, the
            // header uses the taller group-action height and shows the action text.
            if (showDirectoryAction && GroupMessageAction.getInstance().isGroupMessageMode()) {
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        (int) context.getResources().getDimension(R.dimen.group_action_header_height));

                headerView.setLayoutParams(layoutParams);

                TextView groupActionText = (TextView) headerView.findViewById(R.id.directory_group_action);

                configureGroupMessageHeaderText(groupPosition, groupActionText);
            }
            String title = getGroup(groupPosition);
            header.setText(title);
            ((ExpandableListView) parent).expandGroup(groupPosition);
            return headerView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Every child row is drawn as a name row, whatever its type.
            return getNameRowView(groupPosition, childPosition, convertView);
        }
    }

    /**
     * A dialog listing the members of a role or group. It listens for directory updates from
     * setupGroupModalView() until the dialog is dismissed. When there are no members, or only the
     * logged-in user, it requests
     * more from the directory and fills the list when they arrive.
     */
    public class SearchGroup implements DirectoryListener, ExpandableListView.OnChildClickListener, SearchListener {
        private ExpandableListView groupUserList;
        protected UsersListAdapter groupAdapter;

        protected String groupName;

        protected DirectoryNode group;

        protected boolean isRole;

        /**
         * Rows shown in the dialog, possibly ending with a load-more node. It is rebuilt wholesale
         * by updateIfParentNode.
         */
        private List<DirectoryNode> users = new ArrayList<>();

        /**
         * Role groups get a "/ name" header in the roles format and one row per location, taken
         * from the node itself when it is a single user, or from each child otherwise. Other
         * groups list their "user" children.
         */
        public SearchGroup(final String name, final DirectoryObject node, final boolean isRole) {
            this.group = (DirectoryNode) node;
            this.isRole = isRole;
            if (isRole) {
                groupName = String.format(getString(R.string.roles_result), "/ " + name);
                if (group.isSingleUserNode()) {
                    users = SearchUtil.fetchNodesForEachLocation(group, name);
                } else {
                    users = SearchUtil
                            .fetchNodesForEachLocationInEachChildren(group);
                }
            } else {
                groupName = name;
                users = getDirectoryNodeList(group.getChildrenOfType("user"));
            }
            // An empty list, or one holding only the logged-in user, triggers a member fetch
            // before anything is shown; the answer arrives through onLoadMoreSearchReceived.
            if (CollectionUtil.isNullOrEmpty(users)
                    || CollectionUtil.containsOnlyElement(users, getDir().getLoggedInUser())) {
                loadMore(getDirectorySortOrder());
            } else {
                if (getSortComparator() != null) {
                    Collections.sort(users,
                            getSortComparator());
                }
                if (group.getNext() != null) {
                    includeLoadMoreNode(users, "user");
                }
            }
        }

        @Override
        public void onSearchReceived(Object responseObject) { }

        /**
         * Merges each returned node that matches this group, then refreshes the adapter once for
         * the whole batch.
         */
        @Override
        public void onLoadMoreSearchReceived(Object responseObject) {
            for (DirectoryNode child : (List<DirectoryNode>) responseObject) {
                updateIfParentNode(child);
            }

            updateAdapter();
        }

        /**
         * Acts only on the node with this group's id that has a current value. It appends the new
         * children, keeps the next-page cursor and rebuilds users from all children, falling back
         * to plain "user" children when the per-location expansion is empty.
         */
        public void updateIfParentNode(DirectoryNode child) {
            if (child.getObjId().equals(group.getObjId()) && (child.getCurrent() != null)) {
                group.addChildren(child.getChildren());
                group.setNext(child.getNext());
                users =
                        SearchUtil.fetchNodesForEachLocationInEachChildren(group);
                if (CollectionUtil.isNullOrEmpty(users)) {
                    users = getDirectoryNodeList(
                            CollectionUtil.safeList(
                                    group.getChildrenOfType("user")));
                }
                if (getSortComparator() != null) {
                    Collections.sort(users, getSortComparator());
                }
                // The load-more row follows the update's cursor, so it disappears once the last
                // page arrives.
                if (child.getNext() != null) {
                    includeLoadMoreNode(users, "user");
                }
            }
        }

        @Override
        public void nodesAdded(List<DirectoryNode> nodes) { }

        @Override
        public void nodesUpdated(List<DirectoryNode> nodes) {
            for (DirectoryNode child : nodes) {
                updateIfParentNode(child);
            }

            updateAdapter();
        }

        @Override
        public void nodeRemoved(DirectoryNode node) { }

        /**
         * Order matters: the dialog must exist before getListView and configureHeader read views
         * from it. Registration happens after the first adapter fill, and show comes last. The
         * dismiss listener undoes the registration however the dialog closes.
         */
        @SuppressLint("InflateParams")
        public void setupGroupModalView() {
            if (isDialogMode()) {
                if (searchGroupResultDialog != null && searchGroupResultDialog.isShowing()) {
                    searchGroupResultDialog.dismiss();
                }
                searchGroupResultDialog = new Dialog(navigationActivity, R.style.FullScreenDialog);
                searchGroupResultDialog.setContentView(R.layout.dialog_search_roles);
                searchGroupResultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        DirectoryNotificationManager.getInstance()
                                .unregisterDirectoryUpdateListener(SearchGroup.this);
                    }
                });
            }

            groupUserList = getListView();
            groupAdapter = getAdapter();
            groupAdapter.setViewType(UsersListAdapter.ViewType.NAME);
            groupUserList.setAdapter(groupAdapter);
            groupUserList.setOnChildClickListener(this);

            configureHeader();

            updateAdapter();

            DirectoryNotificationManager.getInstance().registerDirectoryUpdateListener(this);

            if (isDialogMode()) {
                searchGroupResultDialog.show();
            }
        }

        public List<DirectoryNode> getUsers() {
            return users;
        }

        /**
         * The back button re-registers the outer fragment for updates before closing the dialog.
         * The cancel button closes the dialog and then leaves search through cancelSearch, which
         * empties the results.
         */
        protected void configureHeader() {
            TextView backButton = (TextView) searchGroupResultDialog.findViewById(R.id.back_to_results);
            TextView cancelButton = (TextView) searchGroupResultDialog.findViewById(R.id.cancel_search);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DirectoryNotificationManager.getInstance()
                            .registerDirectoryUpdateListener(AbstractSearchFragment.this);
                    searchGroupResultDialog.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchGroupResultDialog.dismiss();
                    cancelSearch();
                }
            });
        }

        protected ExpandableListView getListView() {
            return (ExpandableListView) searchGroupResultDialog.findViewById(R.id.search_result_users);
        }

        /**
         * One header named groupName with an empty map; updateAdapter fills the map.
         */
        protected UsersListAdapter getAdapter() {
            return new SearchUsersListAdapter(navigationActivity, Arrays.asList(
                            groupName), new HashMap<String, List<DirectoryNode>>());
        }

        /**
         * A load-more row fetches the next member page. In a role group the tap goes through
         * processRole, which may open another dialog that replaces this one; other groups delegate
         * to onChildGroupClick. Returns true to consume the click.
         */
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
            DirectoryNode child = groupAdapter.getChild(groupPosition, childPosition);
            if (child.isLoadMoreNode()) {
                loadMore(getDirectorySortOrder());
            } else {
                if (group.isRole()) {
                    processRole(child);
                } else {
                    onChildGroupClick(child);
                }
            }
            return true;
        }

        /**
         * The offset is the number of children already held, or 0 when there are none, and results
         * return to this SearchGroup as listener.
         */
        protected void loadMore(String loadType) {
            getDir().requestMoreUsersWithinNode(group .getObjId(), group.getChildren() == null
                    ? 0 : group.getChildren().size(), getDirectorySortOrder(), this);
        }

        /**
         * Returning false skips creating and showing the dialog, though getListView,
         * configureHeader and isShowing as written still read searchGroupResultDialog.
         */
        protected boolean isDialogMode() {
            return true;
        }

        /**
         * Reads the outer fragment's shared dialog field, which may by then belong to a newer
         * SearchGroup.
         */
        public boolean isShowing() {
            return searchGroupResultDialog.isShowing();
        }

        /**
         * Passes a new list so the adapter does not hold the users field, which updateIfParentNode
         * reassigns.
         */
        private void updateAdapter() {
            updateAdapterUsersList(new ArrayList<>(this.users));
        }

        /**
         * Maps a single "Roles / tag" header to the role-location rows picked for tag, re-adding a
         * load-more row when one was present. The group action is shown at header 0 only in
         * group-message mode and when someone other than the logged-in user is listed.
         */
        protected void refreshRoleUsers(String tag, List<DirectoryNode> userList,
                                        boolean hasLoadMore) {
            final Map<String, List<DirectoryNode>> mappedUsers = new LinkedHashMap<>();
            List<DirectoryNode> tempUserNodes = DirectoryViewUtil
                    .selectRoleLocationNodesList(tag, userList);

            if (hasLoadMore) {
                includeLoadMoreNode(tempUserNodes, "user");
            }

            mappedUsers.put(getString(R.string.roles) + " / " + tag, tempUserNodes);
            final List<String> headers = new ArrayList<>(mappedUsers.keySet());

            List<Integer> visibleGroupActionIndexes = new ArrayList<>();
            if (GroupMessageAction.getInstance().isGroupMessageMode()) {
                if (hasUsersBesidesSelf(tempUserNodes)) {
                    visibleGroupActionIndexes.add(0);
                }
            }
            groupAdapter.setVisibleGroupActionIndexes(visibleGroupActionIndexes);
            groupAdapter.setHeaderToUserListMap(mappedUsers);
            groupAdapter.setListHeaders(headers);
            groupAdapter.notifyDataSetChanged();
        }

        /**
         * For role groups, every real member row gets an available count of 1 and the role's
         * display name as its tag, changing the shared node objects, before refreshRoleUsers
         * rebuilds headers. Other groups map their single header to the rows as given.
         */
        private void updateAdapterUsersList (List<DirectoryNode> validUsers) {
            // Build Adapter header-child relationship
            if (group.isRole()) {
                boolean hasLoadMore = false;

                for (DirectoryNode userNode : validUsers) {
                    if (!userNode.isLoadMoreNode()) {
                        userNode.setAvailableCount(1);
                        userNode.setTagInfo(group.getDisplayName());
                    } else {
                        hasLoadMore = true;
                    }
                }
                refreshRoleUsers(group.getDisplayName(), validUsers, hasLoadMore);
            } else {
                final Map<String, List<DirectoryNode>> mappedUsers = new HashMap<>();

                mappedUsers.put(groupName, validUsers);

                groupAdapter.setHeaderToUserListMap(mappedUsers);
            }

            // Both notifications are sent so the expandable list rebuilds its rows as well as
            // refreshing them.
            groupAdapter.notifyDataSetChanged();
            groupAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Handles taps on members of a group that is not a role.
     */
    public abstract void onChildGroupClick(DirectoryNode user);

    /**
     * Holds the query and per-type result lists, possibly shared between a parent and child
     * fragments. searchQuery is the last query sent, and resultsQuery is the one whose response
     * was last accepted. Lists stay null until a response or clear() assigns them.
     */
    public static class SearchResults {
        protected String searchQuery;
        protected String resultsQuery;

        protected List<DirectoryNode> users;
        protected List<DirectoryNode> roles;
        protected List<DirectoryNode> locations;
        protected List<DirectoryNode> departments;
        protected List<DirectoryNode> teams;
        protected List<DirectoryNode> patients;

        public String getSearchQuery() {
            return searchQuery;
        }

        public String getResultsQuery() {
            return resultsQuery;
        }

        public List<DirectoryNode> getUsers() {
            return users;
        }

        public List<DirectoryNode> getRoles() {
            return roles;
        }

        public List<DirectoryNode> getLocations() {
            return locations;
        }

        public List<DirectoryNode> getDepartments() {
            return departments;
        }

        public List<DirectoryNode> getTeams() {
            return teams;
        }

        public List<DirectoryNode> getPatients() {
            return patients;
        }

        /**
         * Counts include any load-more rows, and every list except patients must be non-null.
         */
        public int getCountExcludingPatients() {
            return users.size() + roles.size() + locations.size() + departments.size() + teams.size();
        }

        /**
         * Assigns new empty lists instead of emptying the old ones, so anything still holding an
         * old list keeps its contents.
         */
        public void clear() {
            searchQuery = "";
            resultsQuery = "";
            users = new ArrayList<>();
            roles = new ArrayList<>();
            departments = new ArrayList<>();
            locations = new ArrayList<>();
            teams = new ArrayList<>();
            patients = new ArrayList<>();
        }

        /**
         * A trailing load-more row is not counted when the list has more than one entry: [a, b,
         * load-more] gives "2", while a list holding only a load-more row gives "1".
         */
        public String getAnalyticsCount(List<DirectoryNode> currentList) {
            if (currentList.size() > 1 && currentList.get(currentList.size() - 1).isLoadMoreNode()) {
                return String.valueOf(currentList.size() - 1);
            } else {
                return String.valueOf(currentList.size());
            }
        }

        /**
         * Sends one analytics event with the counts for each main category, leaving patients out.
         */
        public void trackReceivedEvent() {
            Properties info = new Properties();

            info.put("userCount", getAnalyticsCount(users));
            info.put("roleCount", getAnalyticsCount(roles));
            info.put("unitCount", getAnalyticsCount(locations));
            info.put("departmentCount", getAnalyticsCount(departments));
            info.put("teamCount", getAnalyticsCount(teams));

            AnalyticsUtil.trackEvent("Search Result Received", info);
        }

        public void trackPatientsReceivedEvent() {
            // Patient results use the same event name, with only a patient count.
            AnalyticsUtil.trackEvent("Search Result Received", "patientCount", getAnalyticsCount(patients));
        }
    }
}
