/*
 * Base activity for the navigation screens; it implements the fragments' NavigationListener. It
 * chooses the home directory screen from the user's favorites preference and assignments, builds
 * that screen's payload and pushes it. One static most-recently-chosen order of sort filters is
 * shared by every instance. The logout dialog helper is created on create and follows resume and
 * pause, and the app's navigation-activity flag is set on create and cleared on destroy.
 */
package com.sytetix.android.ui.navigation;

import static com.sytetix.android.ui.navigation.AbstractNavigationFragment.KEY_ONE_PAYLOAD;
import static com.sytetix.android.ui.navigation.AbstractNavigationFragment.KEY_PREVIOUS_LOCATION_PAYLOAD;
import static com.sytetix.android.ui.navigation.AbstractNavigationFragment.KEY_THREE_PAYLOAD;
import static com.sytetix.android.ui.navigation.AbstractNavigationFragment.KEY_TWO_PAYLOAD;
import static com.sytetix.android.ui.navigation.NavigationConstants.GROUP_SEARCH_SELECTOR_FRAGMENT_ID;
import static com.sytetix.android.ui.navigation.NavigationConstants.HOME_DEPARTMENT_FRAGMENT_ID;
import static com.sytetix.android.ui.navigation.NavigationConstants.HOME_USER_UNIT_FRAGMENT_ID;
import static com.sytetix.android.ui.navigation.NavigationConstants.MAIN_DIRECTORY_FRAGMENT_ID;
import static com.sytetix.android.ui.navigation.NavigationConstants.SUPER_HOME_FRAGMENT_ID;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.widgets.LogoutDialogHelper;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseNavigationActivity extends AbstractSytetixActivity implements AbstractNavigationFragment.NavigationListener {
    public static final String VOICE_TRIGGER = "voice.trigger";
    /**
     * Static, so the order survives activity recreation and is shared; it starts as NAME, ROLE,
     * ROOM, CARE_TEAM, DETAILS.
     */
    private static LinkedList<UsersListAdapter.ViewType> sortByFilterArray = new LinkedList(Arrays.asList(new UsersListAdapter.ViewType[]{UsersListAdapter.ViewType.NAME, UsersListAdapter.ViewType.ROLE, UsersListAdapter.ViewType.ROOM, UsersListAdapter.ViewType.CARE_TEAM, UsersListAdapter.ViewType.DETAILS}));
    protected LogoutDialogHelper logoutDialogHelper;

    public int getStackSize(String tag) {
        return 0;
    }

    public boolean isParentTabEmpty() {
        return true;
    }

    public boolean shouldShowPresenceIcon() {
        return true;
    }

    public void pushHomeFragment() {
        int homeFragmentId = getHomeFragmentId();
        DirectoryObject homeTarget = null;
        Bundle payload = null;
        // Super home and main directory are pushed with a null payload; only the department and
        // user-unit homes need a target.
        if (!(homeFragmentId == SUPER_HOME_FRAGMENT_ID || homeFragmentId == MAIN_DIRECTORY_FRAGMENT_ID)) {
            payload = new Bundle();
            if (homeFragmentId == HOME_USER_UNIT_FRAGMENT_ID) {
                // Takes the first assignment whose target has subtype "unit"; targets that are not
                // a Location are skipped.
                Iterator it = getDir().getLoggedInUser().getAllAssignments().iterator();
                while (it.hasNext()) {
                    Object target = ((Assignment) it.next()).getTarget();
                    if (!(target instanceof Location)) {
                        continue;
                    }
                    Location loc = (Location) target;
                    if (loc.getSubtype() != null && loc.getSubtype().equals("unit")) {
                        homeTarget = loc;
                        break;
                    }
                }
            } else {
                // Reached for HOME_DEPARTMENT_FRAGMENT_ID, which getHomeFragmentId returns only
                // when the department is non-null.
                homeTarget = getDir().getLoggedInUser().getDepartment();
            }
            // The target's display name goes under KEY_ONE, its object id under KEY_TWO, and the
            // main directory label under KEY_PREVIOUS_LOCATION.
            payload.putString(KEY_ONE_PAYLOAD, homeTarget.getDisplayName());
            payload.putSerializable(KEY_TWO_PAYLOAD, homeTarget.getObjId());
            payload.putString(KEY_PREVIOUS_LOCATION_PAYLOAD, getString(R.string.main_directory));
        }
        pushDirectoryFragment(homeFragmentId, payload, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
    }

    /**
     * Favorites, or any team, patient or room assignment, gives super home, as do two distinct
     * unit ids. Zero units with a department gives department home, one unit gives user-unit home,
     * and otherwise the main directory. Example: units A, A gives one id and user-unit home; units
     * A, B returns super home at B.
     */
    public int getHomeFragmentId() {
        if (getSytetixApp().getPreferenceStorage().hasFavoritesUnitsOrTeams()) {
            return SUPER_HOME_FRAGMENT_ID;
        }
        List<Assignment> assignments = getDir().getLoggedInUser().getAllAssignments();
        List<Object> assignedUnitIds = new ArrayList();
        for (Assignment assignment : assignments) {
            if (assignment.isTeamAssignment() || assignment.isPatientAssignment() || assignment.hasRoom()) {
                return SUPER_HOME_FRAGMENT_ID;
            }
            if (assignment.getTarget() instanceof Location) {
                Location location = (Location) assignment.getTarget();
                // A repeated unit id is counted once, so two assignments to the same unit still
                // count as one.
                if (location.isUnit() && !assignedUnitIds.contains(location.getObjId())) {
                    assignedUnitIds.add(location.getObjId());
                    if (assignedUnitIds.size() > 1) {
                        return SUPER_HOME_FRAGMENT_ID;
                    }
                }
            }
        }
        if (assignedUnitIds.size() == 0 && getDir().getLoggedInUser().getDepartment() != null) {
            return HOME_DEPARTMENT_FRAGMENT_ID;
        }
        if (assignedUnitIds.size() == 1) {
            return HOME_USER_UNIT_FRAGMENT_ID;
        }
        return MAIN_DIRECTORY_FRAGMENT_ID;
    }

    public void analyticsTrackDirectoryViewed(String type, boolean reset) {
    }

    protected abstract String getAnalyticsDirectoryView();

    public List<UsersListAdapter.ViewType> getSortByFilters() {
        return sortByFilterArray;
    }

    /**
     * Moves the filter to the front, unless putAtEnd is false and ROOM is first; then it goes to
     * index 1. Example: from ROOM, NAME, ROLE, CARE_TEAM, DETAILS, choosing ROLE gives ROOM, ROLE,
     * NAME, CARE_TEAM, DETAILS.
     */
    public void setCurrentSortByFilter(UsersListAdapter.ViewType filter, boolean putAtEnd) {
        if (putAtEnd || sortByFilterArray.getFirst() != UsersListAdapter.ViewType.ROOM) {
            // remove drops the earlier occurrence so the filter appears only once after being
            // re-added.
            sortByFilterArray.remove(filter);
            sortByFilterArray.addFirst(filter);
            return;
        }
        sortByFilterArray.remove(filter);
        sortByFilterArray.add(1, filter);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with onDestroy, which sets the flag back to false.
        getSytetixApp().setNavigationActivityExist(true);
        this.logoutDialogHelper = new LogoutDialogHelper(this);
        // The helper then dismisses its dialog itself when onPause forwards to it.
        this.logoutDialogHelper.setAutoDismissOnPause(true);
    }

    protected void onResume() {
        super.onResume();
        this.logoutDialogHelper.onResume();
    }

    protected void onPause() {
        super.onPause();
        this.logoutDialogHelper.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
        getSytetixApp().setNavigationActivityExist(false);
    }

    protected void setupActionBar(boolean hideActionBar) {
        // Group message mode keeps the action bar visible even when hiding is requested.
        if (hideActionBar && !GroupMessageAction.getInstance().isGroupMessageMode()) {
            hideActionBar();
        } else {
            showActionBar();
        }
    }

    public void showSearchContainerFragment(DirectoryNode parentDirectoryNode, String dynamicTabTag, boolean groupMessage) {
        log.info("showSearchContainerFragment for " + parentDirectoryNode.getDisplayName());
        Bundle bundle = new Bundle();
        // The parent node, tab tag and group-message flag go under KEY_ONE, KEY_TWO and KEY_THREE
        // for the selector screen.
        bundle.putSerializable(KEY_ONE_PAYLOAD, parentDirectoryNode);
        bundle.putString(KEY_TWO_PAYLOAD, dynamicTabTag);
        bundle.putBoolean(KEY_THREE_PAYLOAD, groupMessage);
        pushDirectoryFragment(GROUP_SEARCH_SELECTOR_FRAGMENT_ID, bundle);
    }

    public void sendSearchQuery(String searchString, String queryId, Integer pageIndex, Integer pageSize) {
        getProxy().sendSearchRequest(searchString, queryId, pageIndex, pageSize);
        // The search is tracked against the subclass's getAnalyticsDirectoryView after the request
        // is sent.
        AnalyticsUtil.trackSearch(getAnalyticsDirectoryView());
    }

    public void handleSearchMode(boolean active) {
        // Leaving search mode resets the search analytics; entering it does nothing here.
        if (!active) {
            AnalyticsUtil.resetSearch();
        }
    }

    public void showLogoutDialog() {
        this.logoutDialogHelper.show(true);
    }

    public boolean canDeactivateUsers() {
        return false;
    }
}
