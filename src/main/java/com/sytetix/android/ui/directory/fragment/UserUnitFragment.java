/*
 * Shows the users, roles and rooms of one directory location in an expandable list with Name, Role
 * and Room tabs, along with search, swipe-to-chat, swipe-to-call and group message selection.
 * onResume takes the location from the payload or from the user's landing spot, activates it
 * through DirectoryViewUtil and rebuilds the adapter. Later server callbacks (nodesAdded,
 * nodesUpdated, nodeRemoved) update DirectoryViewUtil and schedule throttled refreshes through a
 * Handler. The timing is shared state: refreshStartTimeMillis is stamped when a refresh is
 * scheduled, refreshEndTimeMillis when the list layout completes, and layoutIsChanging blocks
 * swipes in between. A too-many-users error for this location replaces the list with a warning
 * view and offers a separate bulk group message path.
 */
package com.sytetix.android.ui.directory.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.UnavailablePromptActionListener;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter.ViewType;
import com.sytetix.android.ui.search.AbstractSearchAdapter;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.DelayedWeakRefRunnable;
import com.sytetix.android.ui.util.DialogUtil;
import com.sytetix.android.ui.util.DirectoryNodeUtil;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.ui.widgets.BaseDialogFragment;
import com.sytetix.android.ui.widgets.LargeGroupMessageDialog;
import com.sytetix.android.ui.widgets.LargeGroupMessageDialog.LargeGroupMessageDialogListener;
import com.sytetix.android.ui.widgets.OneButtonDialogFragment;
import com.sytetix.android.ui.widgets.OneButtonDialogFragment.OneButtonMessageDialogListener;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;
import com.sytetix.android.ui.widgets.SwipeTouchDetector.OnOptionClickListener;
import com.sytetix.android.ui.widgets.SwipeTouchDetector.SwipeListener;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.Pair;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.GroupInfo;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.message.DirectoryCancel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class represents the fragment that is presented to the user when they
 * wish to view a unit in the directory.
 */

public class UserUnitFragment extends DirectoryFragment
    implements OnGroupClickListener, SwipeListener, OnOptionClickListener, OnLayoutChangeListener, LargeGroupMessageDialogListener,
               OneButtonMessageDialogListener, OnScrollListener, UsersListAdapter.UsersListEvents,
               UsersListAdapter.UsersListDelegate {

    /**
     * Tag under which the too-large warning dialog is shown through the fragment manager.
     */
    private static final String        WARNING_DIALOG_TAG                 = "WARNING_DIALOG_TAG";
    
    /**
     * Node batches larger than this are logged with their size in nodesAdded and nodesUpdated;
     * smaller batches are not logged.
     */
    private static final int           MIN_NODES_COUNT_FOR_LOGGING        = 25;

    /**
     * Bundle key that createDepartmentArgs sets to true when a department is opened in place of a
     * non-unit landing spot.
     */
    protected static final String      KEY_LANDING_SPOT_AUTO_SELECTED     = "key.landing.spot.auto.selected";

    /**
     * Pixel offset of the first visible row from the list top; saved in onPause and restored
     * together with index in setupUi.
     */
    protected int top;
    
    /**
     * The location whose children this fragment lists. initializeData sets it from the payload or
     * the landing spot, and setActiveParent throws if it is still null.
     */
    protected DirectoryObjectId nodeId;

    /**
     * Display name of the location, used as the action bar title and as the header key of the main
     * (online) list group.
     */
    protected String locationName;

    private boolean loadUnitBuilding; // Denotes whether we should load the
                                      // building this unit belongs to

    private boolean locationTooLarge;
    /**
     * Layout shown instead of the list once the server reports too many users for this location.
     */
    protected LinearLayout              locationTooLargeView;
    /**
     * Records whether the too-large warning has been shown; onEnterGroupMessageModeClicked clears
     * it before deciding which dialog to show.
     */
    private boolean                     displayedTooLargeDialog;
    /**
     * The too-large warning currently shown, kept so that showWarningDialog can dismiss it before
     * showing another one.
     */
    private BaseDialogFragment          ltlPopupWarning;
    /**
     * Subject dialog for bulk messages to a too-large location. It is created by the positive
     * dialog action, then dismissed and cleared once its continue button sends.
     */
    private LargeGroupMessageDialog     ltlGroupMessageComposeDialog;
    /**
     * Set when the warning is shown and cleared in onDismissDialog, so that dismissWarningDialog
     * also acts while the dialog's isVisible still returns false.
     */
    private boolean                     warningIsVisible;

    /**
     * Created once in setupUsersAdapter and reused when the view is recreated, so it lives longer
     * than a single onCreateView.
     */
    protected UsersListAdapter     usersListAdapter;
    
    /**
     * Swipe handler rebuilt in each setupUiListeners call; refreshListAdapter cancels its swipe
     * after every rebuild.
     */
    protected SwipeTouchDetector touchListener;
                                                       
    /**
     * Set only together with hiding the loading layout in refreshListAdapter. After that,
     * onLayoutChange decides whether to show the empty screen, so the empty screen is never chosen
     * while the first load is pending.
     */
    protected boolean                   checkConfigForEmptyScreen;
    /**
     * Holds the location's users, rooms and presence split. It is created in setActiveParent and
     * fed by the node callbacks, and every list rebuild reads from it.
     */
    protected DirectoryViewUtil         directoryUtil;

    protected static Logger            log                                = Logger.getLogger(UserUnitFragment.class.getName());

    /**
     * Adapter position of the first visible row, saved in onPause; -1 means there is no position
     * to restore.
     */
    protected int index = -1; // Adapter list pos to keep on screen

    /**
     * Last scroll state reported by the list; avatar downloads run only while it is idle.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    /**
     * Posts the delayed refresh. The no-argument constructor binds it to the looper of the thread
     * that creates the fragment.
     */
    private Handler delayedHandler = new Handler();
    /**
     * A single runnable instance is reused so that removeCallbacks can cancel a pending refresh
     * before the next one is posted.
     */
    private final DelayedUserUnitWeakRefRunnable delayedRunnable = new DelayedUserUnitWeakRefRunnable(this);
    /**
     * Delay of the first refresh after refreshStartTimeMillis has been reset to 0.
     */
    private static final int INITIAL_REFRESH_DELAY_MILLIS = 100;
    /**
     * Minimum spacing between the end of one list layout and the next scheduled refresh.
     */
    private static final int UPDATE_REFRESH_DELAY_MILLIS = 550;
    /**
     * Time at which the pending or last refresh was scheduled. A value of 0 means none has been
     * scheduled, which sends the next server update down the 100 ms initial path.
     */
    private long refreshStartTimeMillis;
    /**
     * Time at which the last refresh finished laying out, stamped from onLayoutChange or from a
     * dropped refresh. While it is below refreshStartTimeMillis a refresh is in flight, and new
     * updates are folded into that refresh.
     */
    private long refreshEndTimeMillis;

    // Scroll listener of the swipe detector, fed from this fragment's scroll callbacks
    private AbsListView.OnScrollListener swipeTouchScrollListener;

    /**
     * Position of the last swiped row, used to place the call once the
     * needed permission is granted.
     */
    protected int                   globalGroupPosition                   = 0;
    /**
     * Row within globalGroupPosition. Both positions are saved in the instance state, so a
     * permission result that arrives after recreation still finds the swiped row.
     */
    protected int                   globalRowPosition                   = 0;
    /**
     * Set when a refresh is requested while the fragment is hidden. The global layout listener or
     * onResume consumes it and runs a data-changed refresh.
     */
    private boolean refreshWhenVisible;


    @Override
    public UserUnitFragment newInstance() {
        return new UserUnitFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the swiped row so that callWithPermissionGranted still targets it when the
        // fragment was recreated during the permission dialog.
        if (savedInstanceState != null) {
            this.globalGroupPosition = savedInstanceState.getInt("groupPos", 0);
            this.globalRowPosition = savedInstanceState.getInt("rowPos", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onActivityCreated.
        outState.putInt("groupPos", globalGroupPosition);
        outState.putInt("rowPos", globalRowPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.info("onCreateView");
        final View fragmentView = inflater.inflate(R.layout.fragment_user_directory, container, false);
        // Run a deferred refresh once the view is laid out and visible.
        fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The flag is cleared before refreshing so that later layout passes do not refresh
                // again; refreshListAdapter sets it back only if the fragment is still not
                // visible.
                if(refreshWhenVisible && fragmentView.getVisibility() == View.VISIBLE) {
                    refreshWhenVisible = false;
                    refreshListAdapter(true);
                }
            }
        });
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset first so that, when the unit has nothing to show, the next server update takes the
        // short initial delay in scheduleRefreshUiForNewServerData.
        this.refreshStartTimeMillis = 0;
        // initializeData returns false after it has replaced this fragment with a department or
        // building root; in that case none of the list setup runs.
        if (initializeData()) {
            if (locationName != null) {
                log.info("On resume " + nodeId.getId() + ":" + locationName);
            }

            // The flag returned by super.setupUi is passed on to handlePreviousSearchState once
            // the list is built.
            boolean comeBackAfterPush = setupUi(getView());

            // Must run after setupUi, which creates the adapter, and before the refresh, which
            // reads the directoryUtil created here on the first resume.
            setActiveParent();

            refreshActionBar();
            setupUiListeners();
            // Show the loading layout if and only if there aren't any users in the list
            this.refreshStartTimeMillis = shouldDisplayUnit() ? System.currentTimeMillis() : 0;
            // Passing shouldDisplayUnit hides the loading layout at once only when the current tab
            // has users or rooms to show.
            refreshListAdapter(shouldDisplayUnit());

            updateActionBarUserPresence();
            handlePreviousSearchState(comeBackAfterPush);
            // Registered so that onLayoutChange can stamp the refresh end time and clear
            // layoutIsChanging after each adapter rebuild.
            if (itemsListView != null) {
                itemsListView.addOnLayoutChangeListener(this); // To track
                                                               // when the list
                                                               // layout is done
            }
        }
        // A refresh requested while the fragment was hidden also runs here, even when
        // initializeData failed.
        if(refreshWhenVisible) {
            refreshWhenVisible = false;
            refreshListAdapter(true);
        }
    }

    @Override
    protected boolean canSendBulkGroupMessages() {
        // The outcome gates the bulk group message dialog in onEnterGroupMessageModeClicked and
        // the group header actions in refreshListAdapter.
        boolean hasPermission = GroupMessageAction.hasGroupBulkPermissions(getDir(), this.nodeId);
        log.info("User has bulk group messaging privileges in this directory " + hasPermission);
        return hasPermission;
    }

    protected boolean isUserUnit() {
        // True only for location nodes. Department or team ids make it false, which switches the
        // adapter to multi-user rows and lets role profiles use the assignment's own location
        // name.
        return nodeId != null && nodeId.isLocation();
    }

    @SuppressLint("InflateParams")
    protected void setupActionBar(ActionBar mActionBar, String backTitle) {
        // The title is the location name and the subtitle is the previous screen's title, or the
        // building name once handleUnitBuilding has resolved it.
        super.setupActionbar(mActionBar, getActionBarTitle(), getActionBarSubtitle(), backTitle, navigationActivity.isParentTabEmpty());
    }

    protected String getActionBarTitle() {
        return locationName;
    }

    protected String getActionBarSubtitle() {
        return previousViewTitle;
    }

    @Override
    public void onPause() {
        try {
            if (itemsListView != null) {
                // Saved so that setupUi can put the list back at the same row and offset with
                // setSelectionFromTop.
                index = itemsListView.getFirstVisiblePosition();
                View v = itemsListView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop());
            }
        } catch (Throwable e) {
            log.severe(ExceptionUtil.toString(e));
        }

        super.onPause();
    }

    /**
     * Shows the appropriate fragment for a landing spot that is not a unit.
     *
     * @param landingSpot
     *            - The landing spot information
     */
    protected void showNonUnitLandingSpot(DirectoryObject landingSpot) {
        // Departments open in UserDepartmentFragment and buildings in BuildingDirectoryFragment,
        // each as a new stack root; any other landing spot type throws.
        if (landingSpot.isDepartment()) {
            showDepartment(landingSpot.getDisplayName(), landingSpot.getObjId());
        } else if (landingSpot.isLocation() && ((Location) landingSpot).isBuilding()) {
            BuildingDirectoryFragment fragment = new BuildingDirectoryFragment();
            showDirectoryFragment(fragment);
        } else {
            throw new RuntimeException("Non-unit landing spot is neither department nor building ");
        }
    }

    /**
     * Sets up the data required for this fragment based on the payload and
     * whether this is the top spot.
     *
     * @return True if successful, false if not.
     */
    protected boolean initializeData() {
        boolean success = true;
        if (getPayload() != null) {
            // Payload key one holds the location name and key two its DirectoryObjectId.
            this.locationName = getPayload().getString("key.one.payload");
            this.nodeId = (DirectoryObjectId) getPayload().getSerializable("key.two.payload");
            Object previousLocation = getPayload().get("key.previous_location.payload");
            // The previous-location key carries either the previous screen's title or a boolean
            // that asks this fragment to resolve the unit's building; handleUnitBuilding later
            // rewrites it as a String.
            if (previousLocation instanceof String) {
                this.previousViewTitle = getPayload().getString("key.previous_location.payload");
            } else {
                loadUnitBuilding = getPayload().getBoolean("key.previous_location.payload", false);
            }
        } else {
            // no payload passed for fragment, launch landing spot
            DirectoryObject landingSpot = getDir().getLoggedInUser().getDirectoryLandingSpot();
            if (landingSpot.isLocation() && ((Location) landingSpot).isUnit()) {
                this.locationName = landingSpot.getDisplayName();
                this.nodeId = landingSpot.getObjId();
            } else {
                success = false;
                showNonUnitLandingSpot(landingSpot);
            }
        }

        return success;
    }

    protected Bundle createDepartmentArgs(String departmentName, DirectoryObjectId departmentId) {
        Bundle args = new Bundle();
        args.putString("key.one.payload", departmentName);
        args.putSerializable("key.two.payload", departmentId);
        // Flags the department as chosen from the landing spot rather than by the user's
        // navigation.
        args.putBoolean(KEY_LANDING_SPOT_AUTO_SELECTED, true);
        return args;
    }

    /**
     * Show the department and pass the needed information
     *
     * @param departmentName
     * @param department
     */
    protected void showDepartment(String departmentName, DirectoryObjectId department) {
        DirectoryFragment departmentFragment = new UserDepartmentFragment();
        Bundle args = createDepartmentArgs(departmentName, department);
        showDirectoryFragment(departmentFragment, args);
    }

    /**
     * Show a new directory fragment/view, clearing the stack and displaying a
     * new "root" view.
     *
     * @param fragment
     *            The fragment to show as the "root" view of the directory
     */
    protected void showDirectoryFragment(DirectoryFragment fragment) {
        this.showDirectoryFragment(fragment, null);
    }

    /**
     * Show a new directory fragment/view, clearing the stack and displaying a
     * new "root" view.
     *
     * @param fragment
     *            The fragment to show as the "root" view of the directory
     * @param args
     *            The arguments, or payload required for the fragment.
     */
    protected void showDirectoryFragment(DirectoryFragment fragment, Bundle args) {
        // Clearing the stack first makes the new fragment the only one on the Directory stack.
        navigationActivity.clearStack("Directory");
        this.navigationActivity.pushFragment("Directory", fragment, AnimationHelper.AnimationDirection.NO_ANIMATION, true, args);
    }

    /**
     * Activates the current node in the directory and requests its children.
     */
    public void setActiveParent() {
        if (this.nodeId == null) {
            throw new RuntimeException("nodeId is null");
        }

        // The first call builds DirectoryViewUtil for this location and the logged-in user. Later
        // calls, for example after a search is cancelled, only point its parent back at nodeId.
        if (this.directoryUtil == null) {
            directoryUtil = new DirectoryViewUtil(this.nodeId, this.getDir().getLoggedInUserId(), true);
        } else {
            this.directoryUtil.setParent(nodeId, false);
        }

        // Asks for the location's children, passing this fragment as the receiver of the resulting
        // node callbacks.
        this.directoryUtil.activateParentNodeAndGetChildren(nodeId, this, true);
    }

    protected boolean setupUi(View mRootView) {
        log.fine("setupUi");
        // Must run before super.setupUi, which is handed the adapter.
        setupUsersAdapter();

        boolean comeBackAfterPush = super.setupUi(mRootView, R.id.user_list, usersListAdapter);

        this.locationTooLargeView = (LinearLayout) mRootView.findViewById(R.id.location_too_large_layout);

        refreshHeader();

        // Only a position saved by onPause is restored; the default -1 leaves the list at the top.
        if (index != -1) {
            this.itemsListView.setSelectionFromTop(index, top);
        }
        // For department or team nodes, a single user still gets the multi-user row layout.
        usersListAdapter.setShowMultipleUserViewForSingleUser(!isUserUnit());

        return comeBackAfterPush;
    }

    @Override
    public void onGroupMessageInSearchClicked() {
        super.onGroupMessageInSearchClicked();
        // The header is refreshed after super so that it reflects the mode super has just switched
        // to.
        refreshHeader();
    }

    @Override
    public void onSearchCancelClicked() {
        super.onSearchCancelClicked();
        // The header's search state is reset before the refresh so the header no longer shows the
        // cancelled query.
        header.resetSearch();
        refreshHeader();
    }

    protected void setupUsersAdapter() {
        if (usersListAdapter == null) {
            // Starts with an empty map; refreshListAdapter fills it on each rebuild.
            Map<String, List<DirectoryNode>> map = new HashMap<String, List<DirectoryNode>>();
            usersListAdapter = new UsersListAdapter(this.navigationActivity, getDefaultHeaders(), map, 0, true,true,  this);
            usersListAdapter.setCustomChildDivider(R.layout.row_divider);
            usersListAdapter.setDelegate(this);
            usersListAdapter.setListener(this);
        }
    }

    protected List<String> getDefaultHeaders() {
        // The online group is keyed by the location name and the offline group by the offline
        // header string; the group message getters look groups up by the same strings.
        return Arrays.asList(locationName, getString(R.string.header_offline_users));
    }

    @Override
    protected void setupUiListeners() {
        super.setupUiListeners();
        this.itemsListView.setOnChildClickListener(this);

        // The detector watches rows with the view_to_swipe id and calls back into this fragment's
        // SwipeListener methods.
        touchListener = new SwipeTouchDetector(itemsListView, usersListAdapter, R.id.view_to_swipe, this);
        // When favorites are supported, swipes also expose favorite options on both sides and the
        // detector's wrapped touch listener is installed; otherwise the detector itself is the
        // touch listener.
        if (getSytetixApp().isFavoriteTeamsAndUnitsFeatureSupported()) {
            touchListener.setOptionClickListener(R.id.location_swipe_option_fav_r, R.id.location_swipe_option_fav_l, this);
            itemsListView.setOnTouchListener(touchListener.makeTouchListener());
        } else {
            itemsListView.setOnTouchListener(touchListener);
        }

        this.itemsListView.setOnScrollListener(this);

        // Pass through the touch scroll listener since OnScrollListener can only be set once per list view
        this.swipeTouchScrollListener = touchListener.makeScrollListener();
    }

    @Override
    public void onGroupMessageContinueBtnClicked(String subject, boolean sendToOnlineUsers, boolean sendToAllRecipients) {
        // Reached from the subject dialog that onDialogPositiveAction opens for too-large
        // locations.
        processLocationTooLargeGroupMessageSend(subject, sendToOnlineUsers, sendToAllRecipients);
    }

    protected boolean canRefreshUi() {
        // No rebuild happens while search results are shown, or while the location is too large
        // and the list has been cleared.
        return isAdded() && !searchAction.isSearchMode() && !locationTooLarge;
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        if (nodes.size() > MIN_NODES_COUNT_FOR_LOGGING) {
            log.info("Nodes added count > " + MIN_NODES_COUNT_FOR_LOGGING + " is " + nodes.size());
        }
        // In search mode the nodes go to super; otherwise they are added to directoryUtil.
        if (!searchAction.isSearchMode()) {

            for (DirectoryNode addedNode : nodes) {
                this.directoryUtil.nodeAdded(addedNode);
            }

            // When the list cannot be rebuilt, the adapter is still notified so that rows it
            // already holds redraw.
            if (!canRefreshUi()) {
                notifyAdapterDataChanged();
            }
            else {
                // Goes through the throttled scheduler, so a burst of additions leads to at most
                // one pending refresh.
                refreshUiForServerData();
            }
        } else {
            super.nodesAdded(nodes);
        }
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
        // Nodes other than users, roles and persons are ignored, so removing such a node causes no
        // refresh.
        if( !node.isUser() && !node.isRole() && !node.isPerson() ) {
            // Only users, roles and persons are shown in this view.
            return;
        }

        log.info("Node removed: " + node.getObjId().getPrintableIdTag());
        // A removal refreshes immediately instead of going through the scheduler, so the row
        // disappears without delay.
        if( canRefreshUi() ) {
            this.directoryUtil.nodeRemoved(node);
            refreshListAdapter(true);
        }
        else {
            super.nodeRemoved(node);
        }
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        super.nodesUpdated(nodes);
        if (this.nodeId == null) {
            // Nothing is tracked before initializeData has set the location, so updates are
            // dropped here.
            return;
        }

        // Resolve the building name of this unit if it is still pending
        handleUnitBuilding(nodes);

        // Only keep the nodes relevant to this view
        List<DirectoryNode> nodesToUpdate = getNodesToUpdate(nodes);

        // maxNodesUpdatedCount keeps the largest relevant batch seen so far.
        if (nodesToUpdate.size() > maxNodesUpdatedCount) {
            maxNodesUpdatedCount = nodesToUpdate.size();
        }

        // Update the user's/role's existing/non-existing statuses.
        if (nodesToUpdate.size() > 0 && this.directoryUtil != null) {
            if (nodesToUpdate.size() > MIN_NODES_COUNT_FOR_LOGGING) {
                log.info("Nodes to update count > " + MIN_NODES_COUNT_FOR_LOGGING + " is " + nodesToUpdate.size());
            }
            this.directoryUtil.nodesUpdated(nodesToUpdate);

            // In group message mode, selections made through roles and rooms are updated with the
            // changed nodes.
            if (this.groupMessageAction.isGroupMessageMode()) {
                this.groupMessageAction.updateUsersFromRoleSelection(nodesToUpdate);
                this.groupMessageAction.updateUsersFromRoomSelection(nodesToUpdate);
            }

            // Update the adapter.
            if (canRefreshUi()) {
                refreshUiForServerData();
            }
        }
    }

    /**
     * Runs only while loadUnitBuilding is set. When this unit is among the updated nodes and has a
     * parent, the parent's name becomes the subtitle and the payload entry is replaced by a
     * String, so a later initializeData reads it as a title. Without a parent the flag stays set,
     * and the loop still stops at the unit.
     */
    private void handleUnitBuilding(List<DirectoryNode> updatedNodes) {
        if (loadUnitBuilding) {
            for (DirectoryNode n : updatedNodes) {
                if (n.getObjId().equals(this.nodeId)) {
                    if (n.getParent() != null) {
                        this.previousViewTitle = n.getParent().getDisplayName();
                        getPayload().remove("key.previous_location.payload");
                        getPayload().putString("key.previous_location.payload", this.previousViewTitle);
                        loadUnitBuilding = false;
                        if (canRefreshUi()) {
                            // Only update the title if the UI can be refreshed.
                            this.refreshActionBar();
                        }
                    }
                    break;
                }
            }
        }
    }

    protected void refreshUiForServerData() {
        // All server-driven refreshes funnel through the throttled scheduler.
        scheduleRefreshUiForNewServerData();
    }

    /**
     * Given a list of updated nodes, this function will collect the direct
     * children of the current location if it is among the changed nodes, plus
     * the changed nodes that are children of the current location or are shown
     * in the list.
     *
     * @param changedNodes
     *            A collection of directory nodes that have been updated.
     * @return A collection of directory nodes relevant to the UI.
     */
    protected List<DirectoryNode> getNodesToUpdate(List<DirectoryNode> changedNodes) {
        // Example: if the changed nodes are this unit, cached child A and an unrelated node B, the
        // result is the unit's full child list plus A. An empty input list is returned as it is.
        List<DirectoryNode> candidates = changedNodes;
        if (!candidates.isEmpty() ) {
            // The set holds the children cached for this location across its child node types;
            // when none are cached nothing counts as relevant and an empty list is returned.
            Set<DirectoryNode> visibleNodes = new HashSet<DirectoryNode>(getDir().getCachedChildren(nodeId, nodeId.getChildNodeTypes()));
            candidates = new ArrayList<DirectoryNode>();
            if (CollectionUtil.isNullOrEmpty(visibleNodes)) {
                return candidates;
            }

            for (DirectoryNode n : changedNodes) {
                if (this.nodeId.equals(n.getObjId())) {
                    // When the location itself changed, all of its children are taken, because any
                    // of them may be new to the list.
                    candidates.addAll(getDirectoryNodeList(n.getChildren()));
                } else {
                    // Other nodes are kept only if they are cached children of the location or are
                    // already rows of the adapter.
                    if (visibleNodes.contains(n) || this.usersListAdapter.containsNode(n)) {
                        // Only update users we have stored, or directory
                        // objects.
                        candidates.add(n);
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Schedules a delayed operation to refresh the adapter to keep the UI from
     * having stuttering. Note that there will always be a single update that
     * refreshes no matter what, and that update period can be changed by
     * UPDATE_REFRESH_DELAY_MILLIS.
     */
    protected void scheduleRefreshUiForNewServerData() {
        // Three cases follow. With no refresh yet, one is posted after 100 ms. If a refresh is
        // still in flight (end time below start time) nothing happens, and the update is picked up
        // by that refresh. Otherwise a new refresh is scheduled relative to the last end time.
        if (this.refreshStartTimeMillis == 0) {
            // First refresh, fire it after a short delay
            this.refreshEndTimeMillis = 0;
            this.delayedHandler.postDelayed(this.delayedRunnable, INITIAL_REFRESH_DELAY_MILLIS);
            this.refreshStartTimeMillis = System.currentTimeMillis();
        }
        else if (this.refreshEndTimeMillis >= this.refreshStartTimeMillis) {
            // Need to wait until the end timestamp of the last refresh to schedule next refresh.
            this.delayedHandler.removeCallbacks(this.delayedRunnable);
            // Example: the last layout ended at t=1000 and data arrives at t=1200, giving 550 +
            // 1000 - 1200 = 350 ms of delay. Data arriving at t=1600 gives -50, which takes the
            // immediate path.
            long refreshDelay = UPDATE_REFRESH_DELAY_MILLIS + this.refreshEndTimeMillis - System.currentTimeMillis();
            // Stamping the start puts the end time below it, so further updates are dropped until
            // onLayoutChange stamps the end again.
            this.refreshStartTimeMillis = System.currentTimeMillis();
            // Delays of 50 ms or less are not posted; the list is refreshed on the spot instead.
            if (refreshDelay > 50) {
                this.delayedHandler.postDelayed(this.delayedRunnable, refreshDelay);
            }
            else {
                // Too much time has elapsed since the last refresh,
                // do refresh immediately
                refreshListAdapter(true);
            }
        }
    }

    private int getRoleCount() {
        // The Role tab's empty check counts the nodes from getOnlineUsers, the same list that
        // refreshListAdapter groups into roles.
        return this.directoryUtil.getOnlineUsers().size();
    }

    private int getRoomCount() {
        return this.directoryUtil.getRoomsCount();
    }

    private int getUserCount() {
        return this.directoryUtil.getUsers().size();
    }

    /** Should update list empty screen & show right empty screen for the current view */
    protected void configureEmptyScreenByType() {
        // The view is looked up through getView, so this must only run while the fragment has a
        // view, as it does from onLayoutChange.
        RelativeLayout emptyView = (RelativeLayout) getView().findViewById(R.id.rl_empty_location);

        ImageView contentImage = (ImageView) emptyView.findViewById(R.id.iv_no_items);
        TextView contentText = (TextView) emptyView.findViewById(R.id.tv_no_items);

        ViewType currentViewType = getCurrentViewType();

        // Only ROLE, ROOM and NAME can show the empty view, each when its own count is zero;
        // SEARCH and any other type fall through to hiding it.
        switch (currentViewType) {
            case ROLE:
                if (getRoleCount() == 0) {
                    contentImage.setImageResource(R.drawable.vcom_dir_blank_no_role_a);
                    contentText.setText(R.string.no_roles_in_location);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            case ROOM:
                if (getRoomCount() == 0) {
                    contentImage.setImageResource(R.drawable.vcom_dir_location_no_room_a);
                    contentText.setText(R.string.no_rooms_in_location);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            case NAME:
                if (getUserCount() == 0) {
                    contentImage.setImageResource(R.drawable.vcom_dir_blank_no_user_a);
                    contentText.setText(R.string.no_users_in_location);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                break;
        }

        emptyView.setVisibility(View.GONE); // Hide empty screen in all other cases
    }

    /**
     * Refreshes the adapter with the specified data set. Also will show/hide
     * the loading views based on the data.
     *
     * @param bDataChanged
     *            True if the refresh follows a data change, which hides the
     *            loading layout.
     */
    protected void refreshListAdapter(boolean bDataChanged) {
        // The guard needs the fragment to be added, refreshable and visible. A hidden fragment
        // defers the refresh to the layout listener or onResume.
        if (!(isAdded() && canRefreshUi() && isVisible())) {
            // Delay this refresh, as fragment is not visible.
            if (!isVisible()) {
                this.refreshWhenVisible = true;
            }
            else {
                // Visible but in search mode or too large: the refresh is dropped and the end time
                // is stamped, so the scheduler is not left waiting for a layout that will not
                // come.
                this.refreshEndTimeMillis = System.currentTimeMillis();
            }
            return;
        }
        
        ViewType viewType = this.getCurrentViewType();
        // The adapter's view type is set before the maps so that its rows render for the tab being
        // built.
        this.usersListAdapter.setViewType(viewType);
        
        log.info("Refreshing list " + viewType + " for data update " + bDataChanged);

        // Setup the right view
        List<String> headers = new ArrayList<String>();
        Map<String, List<DirectoryNode>> headerToUserListMap = new HashMap<String, List<DirectoryNode>>();

        switch (this.getCurrentViewType()) {
            case ROLE:
                List<DirectoryNode> roles = directoryUtil.getOnlineUsers();
                // The Role tab shows one group under the location name, holding the users grouped
                // by role.
                List<DirectoryNode> groupedRoles = groupRoles(roles);

                log.info("Grouped roles count " + groupedRoles.size());
                
                headers = Arrays.asList(locationName);

                // Loading is hidden when the refresh is forced, when there are grouped roles, or
                // when only offline users exist.
                if (bDataChanged || !groupedRoles.isEmpty() || groupedRoles.isEmpty() && directoryUtil.getOfflineUsers().size() > 0) {
                    this.checkConfigForEmptyScreen = true; // Check if it's needed to show empty screen
                    displayLoadingLayout(false); // Hide loading screen after first set
                }

                headerToUserListMap = new HashMap<String, List<DirectoryNode>>();
                headerToUserListMap.put(locationName, groupedRoles);
                break;
                
            case ROOM:
                // The rooms map is empty when there are no rooms, but the location header is still
                // set.
                headerToUserListMap = getSortedRoomsMap();
                headers = Arrays.asList(locationName);
                break;
                
            case NAME:
                headerToUserListMap = getSortedUsersMap();
                // A second, offline group header is added only when offline users exist, matching
                // the map built by getSortedUsersMap.
                if (!directoryUtil.getOfflineUsers().isEmpty()) {
                    headers = Arrays.asList(locationName, getString(R.string.header_offline_users));
                } else{
                    headers = Arrays.asList(locationName);
                }
                break;
            default:
                break;
        }
        // The Name and Room tabs hide loading when the refresh is forced or the unit has any
        // users; the Role tab was handled above.
        if (!(this.getCurrentViewType() == ViewType.ROLE) && (bDataChanged || directoryUtil.getUsers().size() > 0)) {
            this.checkConfigForEmptyScreen = true; // Check if it's needed to show empty screen
            displayLoadingLayout(false); // Hide loading screen after first set
        }

        this.usersListAdapter.setRoleLocation(nodeId);
        this.usersListAdapter.setHeaderToUserListMap(headerToUserListMap);
        this.usersListAdapter.setListHeaders(headers);
        this.usersListAdapter.setDelegate(this);
        this.usersListAdapter.setListener(this);

        // update which headers have actions
        List<Integer> headersWithAction = new ArrayList<Integer>();
        // Group header actions are computed only in group message mode; otherwise the empty list
        // hides them all.
        if (this.groupMessageAction.isGroupMessageMode()) {
            // Online action header
            if (this.hasUsersBesidesSelf()) {
                // Index 0 is the location (online) group, the only header that gets a select-all
                // action here.
                headersWithAction.add(0);

                // In the rooms view, hide the group select if every row is a room assigned
                // to the logged in user with exactly one available user.
                if (this.getCurrentViewType() == ViewType.ROOM) {
                    boolean availableSpaceInAll = true;
                    for (DirectoryNode n : getOnlineUsersForGroupMessage()) {
                        availableSpaceInAll = n.isRoom()
                                && DirectoryNodeUtil.isAssignedToRoom(getDir().getLoggedInUser(), n.getUserId())
                                && n.getAvailableCount() == 1;
                        if (!availableSpaceInAll) {
                            break;
                        }
                    }
                    if (availableSpaceInAll) {
                        headersWithAction.clear();
                    }
                }
            }

            // If the user cannot send bulk group message, hide all actions around the header.
            if (!directoryUtil.areThereUsersInUnitView(viewType, this.getSytetixApp().isPatientFeatureSupported())) {
                headersWithAction.clear();
            }
            else if (!this.canSendBulkGroupMessages()) {
                headersWithAction.clear();
            }
        }
        this.usersListAdapter.setVisibleGroupActionIndexes(headersWithAction);
        // Groups are expanded for the new headers before the notify, so the rows appear without
        // the user having to open each group.
        this.itemsListView.expandGroupsForHeaders();

        // Marks the layout as changing, which blocks swipes until onLayoutChange runs.
        notifyAdapterDataChanged();
        log.info("Notify adapter");

        // Any swipe in progress is cancelled, since its row may have moved in the rebuilt list.
        this.touchListener.cancelSwipe();
    }

    protected void setRefreshEndTimestamp() {
        this.refreshEndTimeMillis = System.currentTimeMillis();
    }

    protected boolean hasUsersBesidesSelf() {
        // Both lists exclude the logged-in user, so true means someone other than self can be
        // messaged.
        List<DirectoryNode> onlineusers = getOnlineUsersForGroupMessage();
        List<DirectoryNode> offlineusers = getOfflineUsersForGroupMessage();

        boolean hasOnlineUsers = (onlineusers != null && !onlineusers.isEmpty());
        boolean hasOfflineUsers = (offlineusers != null && !offlineusers.isEmpty());

        return hasOnlineUsers || hasOfflineUsers;
    }

    /**
     * Groups the given users by role, named after this location when it is a unit.
     */
    protected List<DirectoryNode> groupRoles(List<DirectoryNode> users) {
        String locationName = "";
        // A null node or a location passes the location name to the grouping; department and team
        // nodes pass an empty name instead.
        if (this.nodeId == null || isUserUnit()) {
            locationName = this.locationName;
        }
        return this.directoryRoleUtil.groupRoles(users, locationName);
    }

    /**
     * Get the sorted list of users based on online status and location
     *
     * @return List of users
     */
    protected Map<String, List<DirectoryNode>> getSortedUsersMap() {
        Map<String, List<DirectoryNode>> headerToUserListMap = new HashMap<String, List<DirectoryNode>>();

        // Without directoryUtil the map stays empty and the adapter shows no rows.
        if (directoryUtil == null) {
            log.info("DirectoryViewUtil has not yet been instantiated.");
        }
        else {
            // Get presence groupings for users.
            Pair<List<DirectoryNode>, List<DirectoryNode>> userPresenceGroups = directoryUtil.getUsersByPresence();
            List<DirectoryNode> onlineUsers = userPresenceGroups.first();
            List<DirectoryNode> offlineUsers = userPresenceGroups.second();
            // Both groups are ordered with DirectoryViewUtil.userNameComparator.
            Collections.sort(onlineUsers, DirectoryViewUtil.userNameComparator);
            headerToUserListMap.put(locationName, onlineUsers);
            // The offline entry is added only when an offline user exists, matching the two-header
            // case in refreshListAdapter.
            if (offlineUsers.size() > 0) {
                Collections.sort(offlineUsers, DirectoryViewUtil.userNameComparator);
                headerToUserListMap.put(getString(R.string.header_offline_users), offlineUsers);
            }
        }

        return headerToUserListMap;
    }
    
    private Map<String, List<DirectoryNode>> getSortedRoomsMap() {
        Map<String, List<DirectoryNode>> headerToUserListMap = new HashMap<String, List<DirectoryNode>>();
        // The rooms are copied into a new list before sorting, so the collection held by
        // directoryUtil keeps its own order.
        List<DirectoryNode> rooms = new ArrayList<DirectoryNode>(this.directoryUtil.getRooms(getSytetixApp().isPatientFeatureSupported()));
        if (rooms.size() > 0) {
            Collections.sort(rooms, DirectoryViewUtil.userNameComparator);
            headerToUserListMap.put(locationName, rooms);
        }
        return headerToUserListMap;
    }
    
    private void processLocationTooLargeGroupMessageSend(String subject, boolean sendToOnlineUsers, boolean sendToAllUsers) {
        String emailSubject;
        // An empty subject is replaced by a default built from the user's first name and today's
        // date in the device format.
        if (StringUtil.isNullOrEmpty(subject)) {
            emailSubject = getString(R.string.compose_group_message_default_subject, getSytetixApp().getLoggedInUser().getFirstName(),
                    DateUtil.getSimplifiedDateStringUsingDeviceFormat(DateUtil.now(), getActivity()));
        }
        else {
            emailSubject = subject;
        }

        // Determine type of group message sent.
        String groupType = "offline";
        if (sendToOnlineUsers) {
            if (sendToAllUsers) {
                groupType = "all";
            } else {
                groupType = "online";
            }
        }

        GroupInfo groupInfo = new GroupInfo(nodeId, groupType);
        // The whole location is addressed through GroupInfo rather than through individual
        // recipients.
        navigationListener.startNewMessageActivity(emailSubject, null, groupInfo, true );

        // The dialog is closed and dropped so that the next positive action builds a fresh one.
        ltlGroupMessageComposeDialog.dismiss();
        ltlGroupMessageComposeDialog = null;
    }

    /**
     * Called by the sort by listeners
     *
     * @param currentViewType
     *            the view of the adapter, i.e. by name
     */
    protected void displayView(ViewType currentViewType) {

        // The previous tab is captured before the filter changes so that analytics can report both
        // tabs.
        ViewType previousViewType = this.getCurrentViewType();
        // SEARCH is never stored as a sort filter, but the list is still refreshed in every case.
        if (currentViewType != null && !currentViewType.equals(ViewType.SEARCH)) {
            setCurrentSortByFilter(currentViewType, isSortByRoomsAvailable());
            analyticsDirectoryLenseChange(previousViewType, currentViewType);
        }

        refreshListAdapter(true);
    }

    private void analyticsDirectoryLenseChange(ViewType previousViewType, ViewType currentViewType) {
        Properties properties = new Properties();
        // The container name comes from getAnalyticsDirectoryName, so departments and teams are
        // told apart from units.
        properties.put("containerType", getAnalyticsDirectoryName());
        properties.put("oldDirectoryLense", previousViewType.getTitle());
        properties.put("newDirectoryLense", currentViewType.getTitle());
        AnalyticsUtil.trackEvent("Directory Lense Changed", properties);
    }

    @Override
    public void searchResultCompleted() {
        super.searchResultCompleted();
        // The adapter's view type switches to SEARCH after super has handled the completed search.
        usersListAdapter.setViewType(ViewType.SEARCH);
    }
    
    @Override
    public void cancelSearch() {
        super.cancelSearch();

        // Ensure the parent of the landing spot is set so that we can see the
        // list properly here
        this.setActiveParent();
        this.usersListAdapter.setViewType(this.getCurrentViewType());
        // The users adapter is set back on the list, since the search results were shown through
        // the same list view.
        this.itemsListView.setAdapter(this.usersListAdapter);
        
        // A too-large location keeps only its header and the warning layout instead of rebuilding
        // rows.
        if (locationTooLarge) {
            usersListAdapter.setListHeaders(Arrays.asList(locationName));
            notifyAdapterDataChanged();
            showLocationTooLargeViews();
        }
        else {
            // Refresh the adapter
            this.refreshListAdapter(false);
        }

        refreshHeader();
    }
    
    @Override
    public void onChildGroupClick(DirectoryNode dirNode) {
        // The search group dialog is closed before the user is processed.
        this.searchGroupResultDialog.dismiss();
        processUser(dirNode);
    }

    protected void openRoleProfile(DirectoryNode role) {
        int onlineCount = role.getOnlineCount();
        // The role name is taken from the node's tag, or from its main role name when the tag is
        // null.
        String mainRoleNameTag = (role.getTag() != null) ? role.getTag() : role.getUserMainRoleName();

        // One online user with several assignments for that role in a non-unit view opens the
        // role's users list, as do two or more online users. Exactly one in other cases opens the
        // profile, and zero does nothing.
        if (onlineCount == 1 && !isUserUnit() && role.getLocationAssignmentsByRoleName(mainRoleNameTag).size() > 1) {
            // Have at least one user in the view and multiple assignments 
            displayActionbarBackBtn(true);
            openRoleUsers(nodeId, locationName, mainRoleNameTag);
        }
        else if (onlineCount > 1) {
            // Navigate to a view with the users
            displayActionbarBackBtn(true);
            openRoleUsers(nodeId, locationName, mainRoleNameTag);
        }
        else if (onlineCount == 1) {
            // While a call is being transferred, tapping a single-user role transfers the call to
            // it instead of opening a profile.
            if (getVoiceInfo().transferringCall()) {
                this.navigationListener.transferCallToRole(role);
            }
            else {
                // Proceed to default functionality
                List<Assignment> assignments = role.getLocationAssignmentsByRoleName(role.getTag());
                String location;
                
                // Handle alternate location names.
                if ( !isUserUnit() && assignments != null && !assignments.isEmpty() ) {
                    location = assignments.get(0).getTarget().getDisplayName();
                }
                else {
                    location = locationName;
                }
                
                super.openRoleProfile(role.getTag(), role, location);
            }
        }
    }

    protected void addRoomToGroupMsg(DirectoryObjectId directoryObjId, boolean isChecked) {

        if (isChecked) {
            // The room itself is recorded in the group message selection, along with its assigned
            // users below.
            this.navigationListener.addRoomToGroupMessage(directoryObjId);
        } else
            this.navigationListener.removeRoomFromGroupMessage(directoryObjId);

        // The logged-in user is removed before the room's assigned users are added or removed.
        List<DirectoryNode> addedUsers = this.removeSelf(directoryUtil.getRoomAssignedUsers(directoryObjId.getId()));
        this.addUsersToGroupMsg(addedUsers, isChecked);

        // With patient support, a room's patient also controls the users assigned to that patient.
        if (getSytetixApp().isPatientFeatureSupported()) {
            Person patient = directoryUtil.getRoomPatient(directoryObjId.getId());
            if (patient != null) {
                if (isChecked) {
                    // If there are assigned staff, check tracking
                    int availableCount = patient.getAvailableCount() != null ? patient.getAvailableCount() : 0;
                    int busyCount = patient.getBusyCount() != null ? patient.getBusyCount() : 0;
                    if (availableCount + busyCount > 0) {
                        groupMessageAction.addRefreshedUsersAssignedToPatient(patient.getObjId(), getDir().getDirectory());
                    }
                }
                else {
                    // Unchecking removes the patient's assigned users and the patient's selection
                    // entries.
                    this.addUsersToGroupMsg(DirectoryNodeUtil.getUsersAssignedToPatient(patient), isChecked);
                    this.groupMessageAction.removePatientUsers(getDir().getCachedNode(patient.getObjId()));
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The row's DirectoryNode is carried in the checkbox tag; rooms are handled here and all
        // other nodes by super.
        DirectoryNode btnTag = (DirectoryNode) buttonView.getTag();
        if (btnTag != null) {
            if (btnTag.isRoom()) {
                addRoomToGroupMsg(btnTag.getObjId(), isChecked);
                // The adapter is notified so that rows of users added through the room show their
                // new check state.
                notifyAdapterDataChanged();
            } else {
                super.onCheckedChanged(buttonView, isChecked);
            }
        } else {
            log.info("Received a checkbox user select even but no user is associated in the button tag");
        }
    }

    @Override
    protected void refreshActionBar() {
        this.setupActionBar(navigationActivity.getActionBar(), getString(R.string.actionbar_back));
        updateActionBarUserPresence();
    }

    protected boolean processSearchOnlyChildClick(final int groupPosition, final int childPosition) {
        // Search-only taps follow the search adapter's handling for that position.
        return onSearchChildClick(groupPosition, childPosition, this.usersListAdapter);
    }

    protected boolean processDirectoryChildClick(View parent, final int groupPosition, final int childPosition, DirectoryNode child) {
        // In search with group messaging, a checkable row toggles its check; if the adapter did
        // not handle the toggle, the tap is treated as a search click.
        if (isCheckableForGroupMessaging(child)) {
            boolean handled = usersListAdapter.handleItemCheck(parent);
            if (!handled) {

                return onSearchChildClick(groupPosition, childPosition, this.usersListAdapter);
            }
            return true;
        } else {
            return onSearchChildClick(groupPosition, childPosition, this.usersListAdapter);
        }
    }

    protected boolean processGroupMessageModeOnlyChildClick(View parent, ViewType viewType, DirectoryNode child) {
        // A checkable row toggles its check. If the adapter did not handle it, rooms open and
        // roles show their profile. The tap counts as handled either way, and non-checkable rows
        // return false.
        if (isCheckableForGroupMessaging(child)) {

            boolean handled = this.usersListAdapter.handleItemCheck(parent);
            if (!handled) {

                if (viewType == ViewType.ROOM) {
                    this.openRoom(nodeId, locationName, child);
                } else if (viewType == ViewType.ROLE) {
                    openRoleProfile(child);
                }
            }
            return true;
        } else
            return false;
    }

    protected boolean processNonSearchOrGroupMessageChildClick(ViewType viewType, DirectoryNode child) {
        // With neither mode active, the tab decides what a tap opens; tabs other than Name, Role
        // and Room leave the tap unhandled.
        if (viewType == ViewType.NAME) {
            processUser(child);
            return true;
        } else if (viewType == ViewType.ROLE) {
            openRoleProfile(child);
            return true;
        } else if (viewType == ViewType.ROOM) {
            this.openRoom(this.nodeId, locationName, child);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * User that is clicked on, navigate to the user's page
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // The child and view type are read from the adapter, so they match what the row currently
        // shows.
        DirectoryNode child = this.usersListAdapter.getChild(groupPosition, childPosition);
        ViewType viewType = this.usersListAdapter.getAdapterViewType();

        // forks the list selectability depending on if we are searching or not
        if (searchAction.isSearchMode() && !groupMessageAction.isGroupMessageMode()) {
            return processSearchOnlyChildClick(groupPosition, childPosition);
        }
        else if (searchAction.isSearchMode() && groupMessageAction.isGroupMessageMode()) {
            return processDirectoryChildClick(v, groupPosition, childPosition, child);
        }
        else if ( !searchAction.isSearchMode() && groupMessageAction.isGroupMessageMode()) {
            return processGroupMessageModeOnlyChildClick(v, viewType, child);
        }
        else {
            return processNonSearchOrGroupMessageChildClick(viewType, child);
        }
    }

    @Override
    protected boolean onSearchChildClick(int groupPosition, int childPosition, AbstractSearchAdapter adapter) {
        boolean handled = super.onSearchChildClick(groupPosition, childPosition, adapter);

        // Taps in the first five result groups clear the search field's focus once results exist.
        if (this.searchAction.hasSearchResults()) {
            switch (groupPosition) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.header.clearSearchFocus();
                break;
            }
        }

        return handled;
    }

    @Override
    public boolean canSwipeLeft(int groupPosition, int childPosition) {
        // Swipes are refused while the layout is changing and on the logged-in user's own row.
        if (this.notRefreshingOrSelf(groupPosition, childPosition)) {
            DirectoryNode child = this.usersListAdapter.getChild(groupPosition, childPosition);
            // Left swipes are only allowed in search mode, and only for rows that can be set as
            // favorites.
            return this.inSearchMode() ? this.canSetToFavorite(child) : false;
        } else {
            return false;
        }
    }

    @Override
    public boolean canSwipeRight(int groupPosition, int childPosition) {
        if (this.notRefreshingOrSelf(groupPosition, childPosition)) {
            // Right swipes are allowed on every row except the load-more row.
            return !usersListAdapter.isLoadMoreRow(groupPosition, childPosition);
        } else {
            return false;
        }
    }

    /**
     * This method denotes whether it's self OR the adapter is refreshing
     *
     * @param groupPosition
     * @param childPosition
     * @return
     */
    protected boolean notRefreshingOrSelf(int groupPosition, int childPosition) {
        // Despite its name, this returns true only when the layout is not changing and the row is
        // not the logged-in user.
        return !this.layoutIsChanging && !this.isSelf(groupPosition, childPosition);
    }

    @Override
    public boolean canResetViewsAfterSwipe() {
        // Swiped rows are reset after the swipe only outside search mode; in search mode the
        // handlers reset them themselves.
        return !inSearchMode();
    }

    @Override
    public void onOptionClick(int optionId, int groupPosition, int childPosition) {
        // The favorite option is only acted on in search mode.
        if (this.inSearchMode()) {
            this.favoriteNodeFromSearch(groupPosition, childPosition);
            this.touchListener.resetView();
        }

    }

    protected boolean isSelf(int groupPosition, int childPosition) {
        DirectoryNode n = this.usersListAdapter.getChild(groupPosition, childPosition);
        return isSelf(n);
    }

    /**
     * Swipe Implementation for swiping
     */
    @Override
    public void onSwipeRight(int groupPosition, int childPosition) {
        // The node is captured before any prompt, so the callback uses the row that was swiped.
        final DirectoryNode node = this.usersListAdapter.getChild(groupPosition, childPosition);

        // Outside search every row may be chatted with; in search only user nodes may.
        if (!inSearchMode() || node.isUser()) {
            // An unavailable logged-in user is first asked to become available, and the chat opens
            // only if they do.
            if (this.getSytetixApp().getPresenceManager().isUserUnavailable()) {
                this.navigationActivity.displayUnavailablePrompt(new UnavailablePromptActionListener() {
                    public void loggedInUserMadeAvailable() {
                        startConversationFromSwipe(node);
                    }

                    public void unavailablePromptDialogCanceled() {
                        // Do nothing
                    }
                });

            } else {
                startConversationFromSwipe(this.usersListAdapter.getChild(groupPosition, childPosition));
            }
        }
    }

    private void startConversationFromSwipe(DirectoryNode node) {
        // Opening a chat from search also resets the swiped row and leaves search mode.
        this.navigationActivity.openChatScreen(node);
        if(searchAction.isSearchMode()) {
            touchListener.resetView();
            cancelSearch();
        }
        analyticsSwipeEvent("Text");
    }

    @Override
    public void onSwipeLeft(int groupPosition, int childPosition) {
        // The row is stored first, because the call may only be placed later from
        // onRequestPermissionsResult.
        this.globalGroupPosition = groupPosition;
        this.globalRowPosition = childPosition;

        // When PermissionRequestManager reports the microphone permission as present, the call
        // needs microphone access; otherwise it needs phone access. Either way, a granted
        // permission places the call at once.
        if (PermissionRequestManager.isMicrophonePermissionPresent(getActivity())) {
            if (PermissionRequestManager.hasMicrophonePermission(getActivity())) {
                callWithPermissionGranted();
            } else {
                PermissionRequestManager.askMicrophonePermissionInFragment(this);
            }
        }
        else {
            if (PermissionRequestManager.hasPhonePermission(getActivity())) {
                callWithPermissionGranted();
            } else {
                PermissionRequestManager.askPhonePermissionInFragment(this);
            }
        }
    }

    protected void analyticsSwipeEvent(String action) {
        Properties properties = new Properties();
        properties.put("swipeIntent", action);
        // The swiped object type is derived from the current tab by getSwipeObjectName.
        properties.put("directoryObject", getSwipeObjectName(getCurrentViewType()));
        AnalyticsUtil.trackEvent("Directory Swipe", properties);
    }

    private String getSwipeObjectName(ViewType viewType) {
        // Name and User tabs report "User", Role reports "Role", and any other tab reports its own
        // title.
        if (viewType == ViewType.USER || viewType == ViewType.NAME) {
            return "User";
        }
        else if (viewType == ViewType.ROLE) {
            return "Role";
        }
        else {
            return viewType.getTitle();
        }
    }

    @Override
    public void cancelGroupMessageMode() {
        super.cancelGroupMessageMode();
        // The adapter is notified so that checkboxes disappear, and the header is then refreshed
        // for normal mode.
        notifyAdapterDataChanged();
        refreshHeader();
    }

    @Override
    public boolean onEnterGroupMessageModeClicked() {
        // Special treatment for large group messages
        if (this.locationTooLarge && !this.searchAction.isSearchMode()) {
            displayedTooLargeDialog = false;
            if (canSendBulkGroupMessages()) {
                // Users with bulk permission get a two-button dialog whose positive action opens
                // the subject dialog; group message mode is not entered and false is returned.
                this.showTwoButtonMessageDialog(getString(R.string.group_message_too_large_warning), getString(R.string.list_group_message),
                        getString(R.string.cancel));
                return false; // Done handling
            }

            // Show regular warning dialog
            if (!displayedTooLargeDialog) {
                displayedTooLargeDialog = true;
                showWarningDialog(getString(R.string.composing_group_message_location_too_large_warning, locationName));
            }
        }
        boolean result = super.onEnterGroupMessageModeClicked();
        
        // Just refresh, do a refresh even if no data has changed
        this.notifyAdapterDataChanged();
        refreshListAdapter(false);
        
        return result;
    }

    protected List<DirectoryNode> getOnlineUsersForGroupMessage() {
        // Reads the rows under the location header from the adapter, minus the logged-in user.
        return this.removeSelf(this.usersListAdapter.getUsersWithHeader(locationName));
    }

    protected List<DirectoryNode> getOfflineUsersForGroupMessage() {
        // Reads the rows under the offline header from the adapter, minus the logged-in user; this
        // is empty outside the Name tab.
        return this.removeSelf(this.usersListAdapter.getUsersWithHeader(getString(R.string.header_offline_users)));
    }

    public void onClickedGroupMessageOnlineRecipients(boolean checkAll) {
        List<DirectoryNode> users = getOnlineUsersForGroupMessage();
        ViewType viewType = this.usersListAdapter.getAdapterViewType();
        // In the Room tab every room is checked or unchecked through addRoomToGroupMsg, which also
        // handles its users and patient.
        if (viewType == ViewType.ROOM) {
            List<DirectoryNode> rooms = new ArrayList<DirectoryNode>(directoryUtil.getRooms(getSytetixApp().isPatientFeatureSupported()));
            for (DirectoryNode room : rooms) {
                this.addRoomToGroupMsg(room.getObjId(), checkAll);
            }
        } else if (viewType == ViewType.ROLE) {
            // In the Role tab every role from the role map is added or removed; other tabs use the
            // online users directly.
            Map<DirectoryObjectId, ArrayList<DirectoryNode>> roles = this.directoryRoleUtil.getRolesMap();
            for (Map.Entry<DirectoryObjectId, ArrayList<DirectoryNode>> roleEntry : roles.entrySet()) {
                super.addRoleToGroupMsg(roleEntry.getKey(), checkAll);
            }
        } else if (users != null)
            super.addUsersToGroupMsg(users, checkAll);

        notifyAdapterDataChanged();
    }

    public void onClickedGroupMessageOfflineRecipients(boolean checkAll) {
        List<DirectoryNode> users = this.getOfflineUsersForGroupMessage();
        // Offline users are added or removed as a whole list through the navigation listener.
        if (users != null) {
            if (checkAll)
                this.navigationListener.addUsersToGroupMessage(users);
            else
                this.navigationListener.removeUsersFromGroupMessage(users);

            notifyAdapterDataChanged();
        }
    }

    private void showTooLargeScreenIfNeeded(List<DirectoryObjectId> objIds) {
        // Only a report that names this location switches to the too-large screen; other locations
        // in the same report are ignored.
        if (CollectionUtil.safeList(objIds).contains(this.nodeId)) {
            displayLoadingLayout(false);
            showLocationTooLargeViews();
            // If group message mode is already on, the too-large warning is shown at once.
            if (groupMessageAction.isGroupMessageMode()) {
                displayedTooLargeDialog = true;
                showWarningDialog(getString(R.string.composing_group_message_location_too_large_warning, locationName));
            }

            // Setting the flag makes canRefreshUi false, which stops later rebuilds from refilling
            // the cleared list.
            this.locationTooLarge = true;
        }
    }

    private void showLocationTooLargeViews() {
        locationTooLargeView.setVisibility(View.VISIBLE);
        // The adapter is cleared only outside search, so search results stay on screen.
        if (!searchAction.isSearchMode()) {
            this.usersListAdapter.clear();
        }
    }

    private void dismissWarningDialog() {
        // Either check is enough to dismiss, which covers a dialog that has been shown but does
        // not yet report itself visible.
        if (this.ltlPopupWarning != null && (this.ltlPopupWarning.isVisible() || warningIsVisible)) {
            this.ltlPopupWarning.dismiss();
        }
    }

    /**
     * Show warning of too many users
     *
     * @param text
     *            The text in the dialog.
     */
    private void showWarningDialog(String text) {
        // Any earlier warning is closed first, so only one is on screen at a time.
        dismissWarningDialog();
        this.ltlPopupWarning = OneButtonDialogFragment.newInstance(text, getString(R.string.group_message_too_large_no_users_dismiss), this);
        this.ltlPopupWarning.show(getFragmentManager(), WARNING_DIALOG_TAG);
        notifyAdapterDataChanged();
        warningIsVisible = true;
    }

    @Override
    public void onDismissDialog(String tag) {
        // Lets dismissWarningDialog skip a dialog that has already closed.
        warningIsVisible = false;
    }

    /**
     * Handles the selection from the dialog.
     */
    @Override
    public void onDialogPositiveAction(String tag, Object arg) {
        // This runs for the two-button bulk message dialog; its continue button calls
        // onGroupMessageContinueBtnClicked.
        ltlGroupMessageComposeDialog = new LargeGroupMessageDialog(this.navigationActivity, this, null);
        ltlGroupMessageComposeDialog.show();
    }

    @Override
    public String getCurrentLocation() {
        return locationName;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        String analyticsDirectoryName;
        // A null node and plain locations both report "Unit"; departments and teams report their
        // own names.
        if (this.nodeId == null) {
            analyticsDirectoryName = "Unit";
        }
        else if (nodeId.isDepartment()) {
            analyticsDirectoryName = "Department";
        }
        else if (nodeId.isTeam()) {
            analyticsDirectoryName = "Team";
        }
        else {
            analyticsDirectoryName = "Unit";
        }

        return analyticsDirectoryName;
    }
    
    @Override
    public synchronized void handleVapMessage(int messageType, Object message) {
        // Too-many-users errors can arrive either as a directory cancel or as a control error
        // report; any other error code only hides the loading layout.
        switch (messageType) {
            case SytetixIpcDirectoryMessageType.DIRECTORY_CANCEL_MSG_TYPE:
                DirectoryCancel cancel = (DirectoryCancel) message;
                int code = cancel.getErrorCode();
                if (code == ServerErrorCodes.ERROR_60801_TOO_MANY_USERS) {
                    showTooLargeScreenIfNeeded(cancel.getObjIds());
                }
                else {
                    displayLoadingLayout(false);
                }
                break;
            case SytetixIpcControlMessageType.ERROR_MSG_TYPE:
                ErrorReport report = (ErrorReport) message;
                if (report.getErrorCode() == ServerErrorCodes.ERROR_60801_TOO_MANY_USERS) {
                    // The report's extra info is cast to the list of affected ids;
                    // showTooLargeScreenIfNeeded accepts a null list through safeList.
                    showTooLargeScreenIfNeeded((List<DirectoryObjectId>) report.getExtraInfo());
                }
                else {
                    displayLoadingLayout(false);
                }
                break;
            default:
                super.handleVapMessage(messageType, message);
                break;
        }
    }

    protected boolean canSelectOfflineUsers() {
        // Only do this if we can have an online and offline section, names only view
        return this.getCurrentViewType() == ViewType.NAME;
    }

    @Override
    public boolean groupMessageSelectAll(int groupId, String groupTitle) {


        if (canSelectOfflineUsers()) {
            // If both online and offline users exist
            final List<DirectoryNode> offlineUsers = getOfflineUsersForGroupMessage();
            final List<DirectoryNode> onlineUsers = getOnlineUsersForGroupMessage();

            // When both groups have users, a bottom sheet asks which to select. Items 1, 2 and 3
            // map to online, offline and both, and false is returned because the selection happens
            // later.
            if (offlineUsers != null && offlineUsers.size() > 0 && onlineUsers != null && onlineUsers.size() > 0) {
                new BottomSheet.Builder(getActivity()).title(getString(R.string.select_all_users))
                                                      .sheet(1, getString(R.string.online))
                                                      .sheet(2, getString(R.string.offline))
                                                      .sheet(3, getString(R.string.online_and_offline))
                                                      .listener(new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which) {
                                                              // Item 3 simply runs the online and offline
                                                              // selections one after the other.
                                                              if (which == 1) {
                                                                  onClickedGroupMessageOnlineRecipients(true);
                                                              } else if (which == 2) {
                                                                  onClickedGroupMessageOfflineRecipients(true);
                                                              } else if (which == 3) {
                                                                  onClickedGroupMessageOnlineRecipients(true);
                                                                  onClickedGroupMessageOfflineRecipients(true);
                                                              }
                                                          } })
                                                      .show();
                return false; // Selection happens later in the sheet
            }
            else if (onlineUsers != null && onlineUsers.size() > 0) {
                // Only online users
                onClickedGroupMessageOnlineRecipients(true);
                return true;
            }
            else if (offlineUsers != null && offlineUsers.size() > 0) {
                // Only offline users
                onClickedGroupMessageOfflineRecipients(true);
                return true;
            }
        }

        // Other tabs, and a Name tab with neither group populated, fall back to selecting the
        // online recipients.
        onClickedGroupMessageOnlineRecipients(true);
        return true;
    }

    protected boolean shouldDisableSelectOffline() {
        return false;
    }

    @Override
    public void groupMessageDeselectAll(int groupId, String groupTitle) {
        // Offline users are deselected only in the Name tab, the only tab where they have a group.
        onClickedGroupMessageOnlineRecipients(false);

        if (canSelectOfflineUsers()) {
            onClickedGroupMessageOfflineRecipients(false);
        }
    }

    /**
     * Tells whether any user shown in the current view is selected for the group message
     */
    @Override
    public boolean isSingleUserSelected(int groupId, String groupTitle) {
        Set<String> users = this.groupMessageAction.getSelectedUsers();
        // With nothing selected the answer is false whatever the tab.
        if (users.size() == 0) {
            return false;
        }

        switch (this.getCurrentViewType()) {
            case ROLE: {
                List<DirectoryNode> nodes = this.directoryUtil.getOnlineUsers();

                for (DirectoryNode node : nodes) {
                    // In the Role tab a selected user counts only if it has at least one
                    // assignment.
                    if (users.contains(node.getObjId().getId()) && node.getSafeAssignments().size() > 0) {
                        return true;
                    }
                }
                break;
            }
            case ROOM: {
                List<DirectoryNode> rooms = new ArrayList<DirectoryNode>(this.directoryUtil.getRooms(getSytetixApp().isPatientFeatureSupported()));
                for (DirectoryNode room : rooms) {
                    // In the Room tab, users assigned to any room, or to a room's patient when
                    // patients are supported, are checked against the selection.
                    List<DirectoryNode> userList = this.directoryUtil.getRoomAssignedUsers(room.getUserId());
                    for (DirectoryNode user : userList) {
                        if (users.contains(user.getObjId().getId())) {
                            return true;
                        }
                    }

                    if (getSytetixApp().isPatientFeatureSupported()) {
                        Person patient = directoryUtil.getRoomPatient(room.getUserId());
                        if (patient != null) {
                            List<DirectoryNode> patientAssignments = DirectoryNodeUtil.getUsersAssignedToPatient(patient);
                            for (DirectoryNode usr : patientAssignments) {
                                if (users.contains(usr.getObjId().getId())) {
                                    return true;
                                }
                            }
                        }
                    }
                }

                break;
            }
            case NAME: {
                // In the Name tab any of the location's users that is selected makes the answer
                // true.
                Collection<DirectoryNode> userList = this.directoryUtil.getUsers();
                for (DirectoryNode user : userList) {
                    if (users.contains(user.getObjId().getId())) {
                        return true;
                    }
                }

                break;

            }
        }

        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // Avatar downloads pause while the list moves. On idle they resume and the adapter is
        // notified so that visible rows load their avatars.
        if (this.scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            // Pause avatar downloads while the user is scrolling
            this.usersListAdapter.disableAvatarDownload();

        }
        else {
            this.usersListAdapter.enableAvatarDownload();
            notifyAdapterDataChanged();
        }
        // The state is forwarded so that the swipe detector still sees scrolling.
        swipeTouchScrollListener.onScrollStateChanged(view, this.scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        swipeTouchScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onViewTypeSelected(ViewType view) {
        this.displayView(view);
    }

    @Override
    public List<ViewType> getTabsViews() {
        // Name and Role are always offered; Room is added when isSortByRoomsAvailable is true,
        // which this class always returns.
        List<ViewType> tabsViews = new ArrayList<ViewType>(Arrays.asList(ViewType.NAME, ViewType.ROLE));
        if (this.isSortByRoomsAvailable()) {
            tabsViews.add(ViewType.ROOM);
        }
        return tabsViews;
    }

    @Override
    public boolean showUserSelectorTabs() {
        return true;
    }

    @Override
    public ViewType getSelectedViewType() {
        return getCurrentViewType();
    }

    /**
     * @return boolean: true if the current view has users or rooms to show, false otherwise
     */
    public boolean shouldDisplayUnit() {
        boolean shouldDisplay = true;
        // Name and Role count the location's users and Room counts its rooms; any other tab,
        // including SEARCH, returns false.
        if (getCurrentViewType().equals(ViewType.NAME) || getCurrentViewType().equals(ViewType.ROLE)) {
            Collection<DirectoryNode> children = this.directoryUtil.getUsers();
            shouldDisplay  = children.size() > 0;
        } else if (getCurrentViewType().equals(ViewType.ROOM)){
            int roomCount = this.directoryUtil.getRoomsCount();
            shouldDisplay =  roomCount > 0;
        } else {
            shouldDisplay = false;
        }
        return shouldDisplay;
    }

    @Override
    public boolean canDeactivateUsers() {
        return false;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // This is the end of a rebuild: swipes are allowed again and the end time lets the
        // scheduler place the next refresh.
        layoutIsChanging = false;
        this.setRefreshEndTimestamp();
        log.info("Refresh adapter layout completed");
        // The empty screen is evaluated only after a refresh has hidden the loading layout.
        if (checkConfigForEmptyScreen) {
            configureEmptyScreenByType();
        }
    }

    /**
     * Places the call for the last swiped row, once the needed permission
     * is granted.
     */
    public void callWithPermissionGranted() {
        // Uses the row stored by onSwipeLeft or restored from the instance state.
        final DirectoryNode n = this.usersListAdapter.getChild(globalGroupPosition, globalRowPosition);
        if (!inSearchMode() || n.isUser()) {
            // Role rows, and rows in group 1 of search results, are called as roles; all other
            // rows are called as users.
            if (this.usersListAdapter.getAdapterViewType().equals(ViewType.ROLE) || (globalGroupPosition == 1 && this.usersListAdapter.getAdapterViewType().equals(ViewType.SEARCH) ) ) {
                // The call uses a copy of the node, tagged with its role and limited to the
                // assignment matching this location, when one exists.
                DirectoryNode roleNode = new DirectoryNode(n);
                ArrayList<Assignment> assignments = new ArrayList<Assignment>(1);
                Assignment roleAssignment = n.getAssignmentByRoleAndLocationNames(n.getTag(), locationName);
                roleNode.setTagInfo(n.getTag());
                if (roleAssignment != null) {
                    assignments.add(roleAssignment);
                    roleNode.setAssignments(assignments);
                }
                // Search is left only when the call was placed.
                if(this.navigationListener.callRole(roleNode)) {
                    cancelSearch();
                }
            }
            else {
                if(this.navigationListener.callUser(n)) {
                    cancelSearch();
                }
            }
            // A swiped search row is reset after the call attempt.
            if (inSearchMode()) {
                this.touchListener.resetView();
            }

            this.analyticsSwipeEvent("Call");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for this manager's request code are handled; both permission groups retry
        // the stored call when granted.
        if (requestCode == PermissionRequestManager.PERMISSIONS_REQUEST_CODE) {
            if (permissions[0].equalsIgnoreCase("android.permission.RECORD_AUDIO")) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callWithPermissionGranted();
                } else {
                    // Display warning that permission required
                    DialogUtil.showMicrophonePermissionWarning(getActivity());
                }
            }
            if (permissions[0].equalsIgnoreCase("android.permission.CALL_PHONE")
                || permissions[0].equalsIgnoreCase("android.permission.READ_PHONE_STATE")) {
                // Phone calling needs both requested phone permissions granted; otherwise a
                // warning explains the need.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    callWithPermissionGranted();
                } else {
                    // Display warning that permission required
                    DialogUtil.showPhonePermissionWarning(getActivity());
                }
            }
        }
    }

    protected void notifyAdapterDataChanged() {
        // Set before notifying, so swipes are refused until onLayoutChange clears it.
        layoutIsChanging = true;
        this.usersListAdapter.notifyDataSetChanged();
    }


    @Override
    protected boolean isSortByRoomsAvailable() {
        // Room sorting is always offered in this class, so getTabsViews always includes the Room
        // tab and displayView passes true.
        return true;
    }

    @Override
    public boolean canExecuteAfterSwipe() {
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes group header taps, so groups cannot be collapsed.
        return true;
    }

    @Override
    public void onViewsReset(boolean shouldExecuteAfterSwipe) {
    }

    /**
     * The runnable posted by scheduleRefreshUiForNewServerData; when it runs, it performs a forced
     * list refresh on the fragment it was built with.
     */
    private static class DelayedUserUnitWeakRefRunnable extends DelayedWeakRefRunnable<UserUnitFragment> {
        public DelayedUserUnitWeakRefRunnable(UserUnitFragment ref) {
            super(ref);
        }

        @Override
        public void weakRefRun(UserUnitFragment ref) {
            // The forced refresh also clears the loading layout once data arrives, and its layout
            // pass stamps the end time for the next schedule.
            ref.refreshListAdapter(true);
        }
    }
}
