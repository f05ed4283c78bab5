/*
 * Shows one patient's room as two tabs: an expandable care-team list and a scrolling details view
 * of vitals tiles, scores and patient codes. The fragment registers itself with
 * PatientDetailsViewModel when its view is created and unregisters when the view is destroyed.
 * While registered, the view model supplies the detail lists and calls back to open the scores
 * screen or the assignment menu. Server updates run through refreshUiForServerData, which
 * refreshes the view model and then rebuilds the team list in refreshListAdapter. When
 * patientChanged is set, the node callbacks register again for the new patient.
 */
package com.sytetix.android.ui.patient

import android.app.Activity
import android.app.AlertDialog
import android.arch.lifecycle.ViewModelProvider
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cocosw.bottomsheet.BottomSheet
import com.sytetix.android.R
import com.sytetix.android.lib.service.SytetixSharedPreferences
import com.sytetix.android.lib.storage.directory.DirectoryNode
import com.sytetix.android.ui.directory.adapter.LocationListAdapter
import com.sytetix.android.ui.directory.adapter.UsersListAdapter.ViewType
import com.sytetix.android.ui.directory.fragment.AbstractRoomWithPatientFragment
import com.sytetix.android.ui.navigation.AbstractNavigationFragment
import com.sytetix.android.ui.navigation.BaseNavigationActivity
import com.sytetix.android.ui.navigation.NavigationConstants
import com.sytetix.android.ui.util.AnimationHelper
import com.sytetix.android.ui.widgets.DirectoryHeader
import com.sytetix.protocol.util.CollectionUtil

import java.util.logging.Logger

class PatientDetailsFragment : AbstractRoomWithPatientFragment(true), PatientDetailsViewModel.Listener {
    private var log: Logger = Logger.getLogger(PatientDetailsFragment::class.java.name)
    /**
     * Holds the most recently built action sheet; it is replaced each time showBottomSheet runs.
     */
    private var bottomSheet: BottomSheet? = null
    /**
     * Item id for the Cancel row. The sheet listener compares the clicked id against this and the
     * assign id before it tries the interapp entries.
     */
    private var BOTTOMSHEET_CANCEL_POS = -1
    /**
     * Item id for the assign/unassign row. The sheet listener checks this id before any interapp
     * entry, so an interapp entry with the same id would open the assign dialog instead of its
     * link.
     */
    private var BOTTOMSHEET_ASSIGN_POS = -2
    /**
     * Created straight from the factory, so each fragment instance gets its own view model rather
     * than one kept in a ViewModelStore.
     */
    private var viewModel: PatientDetailsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(sytetixApp)
            .create(PatientDetailsViewModel::class.java)

    /**
     * Name, type and package passed to getIdentifier to find the platform alert dialog's title
     * view, so the assignment dialog title can wrap to three lines.
     */
    val DIALOG_RES_NAME = "alertTitle"
    val DIALOG_RES_TYPE = "id"
    val DIALOG_RES_PACKAGE = "android"

    fun getLog(): Logger {
        return log
    }

    fun setLog(log: Logger) {
        this.log = log
    }

    /**
     * Fills room, locationName and nodeId from the payload only on first use, while nodeId is
     * still null. A room already set is kept. The cast throws if the payload entry is missing or
     * is not a DirectoryNode. It always returns true.
     */
    override fun initializeData(): Boolean {

        // take the room from the payload when no node is set yet
        if (payload != null && nodeId == null) {
            room = payload!!.get("key.four.payload") as DirectoryNode
            locationName = room?.displayName
            nodeId = room?.objId
        }

        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Returning null when the host is finishing means no view exists, so onViewCreated and the
        // view model registration below do not run.
        if (activity.isFinishing) {
            return null
        } else {
            return inflater.inflate(R.layout.patient_details_layout, container, false)
        }
    }

    /**
     * The order matters. initializeData fills room before register receives it, and
     * setActiveParent sets roomUtil first. initializeAdapters reads the view model's data lists,
     * so it runs only after register.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any tab other than the two this fragment offers falls back to the care team list.
        if (currentViewType != ViewType.DETAILS && currentViewType != ViewType.CARE_TEAM) {
            setCurrentSortByFilter(ViewType.CARE_TEAM, false)
        }
        emptySearchView = view.findViewById(R.id.empty_layout_search)
        header = view.findViewById<View>(R.id.directory_header) as DirectoryHeader
        setupUsersAdapter()
        setupUi(view, R.id.user_list, usersListAdapter)

        itemsListView.setOnChildClickListener(this)
        itemsListView.setAdapter(usersListAdapter)
        itemsListView.setVisibility(View.GONE)
        initializeData()
        setActiveParent()
        viewModel.register(this, view, roomUtil, room, dir.getLoggedInUser())
        initializeAdapters()
        updateActionBarUserPresence()
        setupActionbar()
    }

    /**
     * Binds the three detail RecyclerViews to the view model's current lists. It runs again from
     * registerNewPatient, so the adapters point at the new patient's data. Nested scrolling is
     * turned off so the lists move with the enclosing NestedScrollView instead of scrolling on
     * their own.
     */
    fun initializeAdapters() {

        val vitalsTiles = view!!.findViewById<RecyclerView>(R.id.vitalsTiles)

        vitalsTiles.setLayoutManager(GridLayoutManager(view!!.context, 3));

        vitalsTiles.setAdapter(VitalsTilesAdapter(view!!.context, viewModel!!.vitalData));
        vitalsTiles.setNestedScrollingEnabled(false);

        val scoresList = view!!.findViewById<RecyclerView>(R.id.scoresList)
        scoresList.setLayoutManager(LinearLayoutManager(view!!.context));
        scoresList.setAdapter(ScoresAdapter(view!!.context, viewModel!!.scoresData));
        scoresList.setNestedScrollingEnabled(false);

        val patientCodeList = view!!.findViewById<RecyclerView>(R.id.patientCodeList)
        patientCodeList.setLayoutManager(LinearLayoutManager(view!!.context));
        patientCodeList.setAdapter(PatientCodeListAdapter(view!!.context, viewModel!!.patientCodeListData));
        patientCodeList.setNestedScrollingEnabled(false);

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so the view model stops calling back into
        // a fragment whose view is gone.
        viewModel.unregister()
    }

    override fun onResume() {
        super.onResume()
        setUpLayout()
        setupActionbar()
        updateActionBarUserPresence()
    }

    /**
     * Reconnects the header to this fragment and refreshes it. It then redraws the current tab,
     * but only outside search mode, so active search results are not replaced by the tab contents.
     */
    protected fun setUpLayout() {
        if (header != null) {
            header.setListener(this)
            header?.let {
                header.setShowKeyboard(it.shouldShowKeyboard())
                header.searchQuery = it.searchQuery
            }
            refreshHeader()
            header.setShowKeyboard(true)
        }
        header.setup(this)
        emptyLocation.visibility = View.GONE

        if (!searchAction.isSearchMode) {
            displayView(currentViewType)
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // Both casts throw if the host activity is not a BaseNavigationActivity that also
        // implements NavigationListener.
        navigationActivity = activity as BaseNavigationActivity
        navigationListener = activity as AbstractNavigationFragment.NavigationListener
        if (navigationActivity.actionBar != null) {
            navigationActivity.actionBar?.setDisplayShowHomeEnabled(false)
        }

        if (canTrackDirectoryViewed())
            navigationListener.analyticsTrackDirectoryViewed(analyticsDirectoryName, true)
    }

    override fun newInstance(): PatientDetailsFragment {
        return PatientDetailsFragment()
    }

    /**
     * Title and subtitle come from the view model's patient name and location. The final flag is
     * true only when the "Directory" stack holds two or more entries. For example, a size of 1
     * gives false.
     */
    private fun setupActionbar() {

        setupActionbar(
                navigationActivity.actionBar,
                viewModel!!.getPatientName(),
                viewModel!!.getLocationDisplay(),
                getString(R.string.actionbar_back),
                navigationActivity.getStackSize("Directory") >= 2)

        updateActionBarUserPresence()
    }

    override fun onSearchReceived(payload: Any?) {
        super.onSearchReceived(payload)
        refreshUiForServerData()
    }

    /**
     * Puts the scores id into the same payload bundle that carries the room, then pushes the
     * scores screen with that bundle so it receives both. This throws if payload is null.
     */
    override fun displayScoresFragment(id: String) {
        payload!!.putString("key.scores.id", id)
        navigationActivity.pushDirectoryFragment(NavigationConstants.PATIENT_SCORES_FRAGMENT_ID, payload!!, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT)
    }

    override fun displayAssignmentMenu(isAssigned: Boolean) {
        showBottomSheet(isAssigned)
    }

    /**
     * Order: the action bar is refreshed first, then the view model re-reads roomUtil and room,
     * then the team list is rebuilt with the server-data flag set.
     */
    override fun refreshUiForServerData() {
        if (canRefreshUi()) {
            // refresh header
            setupActionbar()
            viewModel.updateDataFromServerUpdate(roomUtil, room)
            refreshListAdapter(true)
        }
    }

    /**
     * Builds an adapter over an empty location map and an empty node list.
     */
    protected fun getLocationListAdapter(): LocationListAdapter? {
        val locationsMap = LinkedHashMap<String, List<DirectoryNode?>?>()

        val directoryNodeList = ArrayList<Int>()

        return LocationListAdapter(navigationActivity, locationsMap, directoryNodeList, this)

    }

    override fun onGroupMessageInSearchClicked() {
        super.onGroupMessageInSearchClicked()
        refreshHeader()
    }

    /**
     * Search results are shown in the shared list view, so the details scroll view is hidden even
     * if the details tab was selected.
     */
    override fun searchResultCompleted() {
        super.searchResultCompleted()

        view!!.findViewById<NestedScrollView>(R.id.patient_view).setVisibility(View.GONE)
        itemsListView.setVisibility(View.VISIBLE)

        emptyLocation.visibility = View.GONE

    }

    /**
     * Restores the selected tab's layout, switches the adapter back to NAME ordering and drops
     * stale search rows. The list is then rebuilt with the server-data flag off.
     */
    override fun cancelSearch() {
        super.cancelSearch()
        setupActionbar()

        displayView(currentViewType)
        usersListAdapter.setViewType(ViewType.NAME)

        if (usersListAdapter != null && usersListAdapter.groupCount > 0) {
            usersListAdapter.clear()
        }
        if (canRefreshUi()) {
            refreshListAdapter(false)
        }
    }

    /**
     * Rebuilds the team list from getTeamsMap. The care team header always comes before the room
     * team header. A group action index is recorded only for a team that has members besides the
     * signed-in user. Example: a care team with only the user and a room team with two others
     * gives headers [care, room] and action indexes [1].
     */
    override fun refreshListAdapter(newDataArrivedFromServer: Boolean) {
        if (!canRefreshUi()) {
            return
        }

        val roomTeamKey = getString(R.string.room_team_list_header)
        val careTeamKey = getString(R.string.care_team_list_header)
        var listHeaders = ArrayList<String>()

        val patientTeamsMap: Map<String, List<DirectoryNode>> = getTeamsMap(roomTeamKey, careTeamKey)

        val roomTypeMembers = patientTeamsMap[roomTeamKey]

        val careTypeMembers = patientTeamsMap[careTeamKey]

        // This is true exactly when both team lists are null or empty. In that case the adapter
        // gets no headers and an empty map.
        val noTeamPopulated: Boolean
        if ((roomTypeMembers == null || roomTypeMembers.isEmpty()) && (careTypeMembers == null || careTypeMembers.isEmpty())) {
            noTeamPopulated = true
        } else {
            noTeamPopulated = false
        }
        if (noTeamPopulated) {
            usersListAdapter?.setListHeaders(ArrayList<String>())
            usersListAdapter?.setHeaderToUserListMap(ArrayMap<String, List<DirectoryNode>>())
        } else {
            val visibleActionIndexes = ArrayList<Int>()
            if (!CollectionUtil.isNullOrEmpty(careTypeMembers)) {
                listHeaders.add(careTeamKey)
                if (hasUsersBesidesSelf(careTypeMembers)) {
                    visibleActionIndexes.add(0)
                }
            }
            if (!CollectionUtil.isNullOrEmpty(roomTypeMembers)) {
                if (hasUsersBesidesSelf(roomTypeMembers)) {
                    // The index is taken before the room header is added, so it equals that
                    // header's position: 0 when there is no care team, 1 otherwise.
                    visibleActionIndexes.add(listHeaders.size)
                }
                listHeaders.add(roomTeamKey)
            }
            usersListAdapter?.setListHeaders(listHeaders)
            usersListAdapter?.setIgnoreHeaderFirstRow(false)
            usersListAdapter?.setHeaderToUserListMap(patientTeamsMap)
            usersListAdapter?.setVisibleGroupActionIndexes(visibleActionIndexes)
            usersListAdapter?.setCustomChildDivider(R.layout.row_divider)
        }

        // The loading and empty state changes only when data came from the server or some team has
        // members. A local refresh with no teams leaves the loading layout as it is. The empty
        // screen appears only when there are no teams and the details view is hidden.
        if (newDataArrivedFromServer || !noTeamPopulated) {
            displayLoadingLayout(false)
            var showEmptyLayout = noTeamPopulated && view!!.findViewById<NestedScrollView>(R.id.patient_view).visibility != View.VISIBLE
            configureEmptyScreen(showEmptyLayout)
        }

        // A refresh that did not come from the server always resets ordering to NAME.
        if (!newDataArrivedFromServer) {
            usersListAdapter?.setViewType(ViewType.NAME)
        }

        usersListAdapter?.notifyDataSetChanged()
        itemsListView.expandGroupsForHeaders()

        if (touchListener != null) {
            touchListener!!.cancelSwipe()
        }

        // Records the end time of this refresh; it runs on every completed rebuild but not when
        // canRefreshUi is false.
        setRefreshEndTimestamp()
    }

    override fun onViewTypeSelected(type: ViewType?) {
        super.onViewTypeSelected(type)
        displayView(type)
    }

    /**
     * CARE_TEAM shows the list and DETAILS shows the scroll view. Other types leave visibility
     * alone but still become the current filter. The list is always rebuilt with the server flag
     * true, which hides the loading layout whenever a team has members.
     */
    override fun displayView(newViewType: ViewType?) {
        if (newViewType != null) {
            when (newViewType) {
                ViewType.CARE_TEAM -> {
                    view!!.findViewById<NestedScrollView>(R.id.patient_view).setVisibility(View.GONE)
                    itemsListView.setVisibility(View.VISIBLE)
                    emptyLocation.visibility = View.GONE
                }
                ViewType.DETAILS -> {
                    view!!.findViewById<NestedScrollView>(R.id.patient_view).setVisibility(View.VISIBLE)
                    itemsListView.setVisibility(View.GONE)
                    emptyLocation.visibility = View.GONE
                }
                else -> {
                }
            }
        }

        if (newViewType != null) {
            setCurrentSortByFilter(newViewType, false)
        }

        refreshListAdapter(true)

    }

    /**
     * The returned order sets the tab order: care team first, then details.
     */
    override fun getTabsViews(): List<ViewType>? {
        return ArrayList<ViewType>(listOf<ViewType>(ViewType.CARE_TEAM, ViewType.DETAILS))
    }

    override fun getSelectedViewType(): ViewType {
        return currentViewType
    }

    override fun onExitGroupMessageModeClicked() {
        super.onExitGroupMessageModeClicked()
        setupActionbar()
    }

    /**
     * When the node update marks the patient as changed, the fragment registers again so the view
     * model and detail lists follow the new patient.
     */
    override fun nodesUpdated(nodesList: MutableList<DirectoryNode>?) {
        setupActionbar()
        super.nodesUpdated(nodesList)
        if (patientChanged) {
            registerNewPatient()
        }
    }

    override fun nodesAdded(nodes: MutableList<DirectoryNode>?) {
        super.nodesAdded(nodes)
        if (patientChanged) {
            registerNewPatient()
        }
    }

    override fun setActiveParent() {
        super.setActiveParent()
        viewModel.roomUtil = roomUtil
    }

    override fun refreshActionBar() {
        super.refreshActionBar()
        setupActionbar()
    }

    /**
     * Both branches show a confirmation dialog with the same title and message. The assign branch
     * renders the message as HTML and calls addPatientAssignment. The other branch calls
     * removePatientAssignment. With no patient id, only a warning is logged and no request is
     * sent. Either way the dialog is dismissed.
     */
    private fun showAssignDialog(isAssign: Boolean) {

        if(isAssign){
            val builder = AlertDialog.Builder(activity as Context, R.style.DefaultDialog)
            builder.setMessage(Html.fromHtml(resources.getString(R.string.enhanced_patient_assign_content)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.Ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // assign
                            val key = roomUtil?.patient?.objId

                            if (key != null) {
                                // Shows the loading layout before the request. refreshListAdapter
                                // hides it again when it runs with the server-data flag set and a
                                // team has members.
                                displayLoadingLayout(true)
                                sytetixApp.getServiceProxy().addPatientAssignment(key)
                            }
                            else{
                                log.warning("No patient was associated with the assign button");
                            }
                            // close dialog
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    })
            val alert = builder.create()
            alert.setTitle(R.string.enhanced_patient_assign_title);
            // The title view only exists once the dialog is shown, so the lookup runs in the show
            // listener rather than before show().
            alert.setOnShowListener {
                val id = resources.getIdentifier(DIALOG_RES_NAME, DIALOG_RES_TYPE, DIALOG_RES_PACKAGE)
                val title : TextView = alert.findViewById(id)
                title.maxLines = 3
            }
            alert.show()
        }
        else{
            val builder = AlertDialog.Builder(activity as Context, R.style.DefaultDialog)
            builder.setMessage(R.string.enhanced_patient_assign_content)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // unassign
                            val key = roomUtil?.patient?.objId

                            if (key != null) {
                                displayLoadingLayout(true)
                                sytetixApp.getServiceProxy().removePatientAssignment(key)
                            }
                            else{
                                log.warning("No patient was associated with the un-assign button");
                            }

                            // close dialog
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    })
            val alert = builder.create()
            alert.setTitle(R.string.enhanced_patient_assign_title);
            alert.setOnShowListener {
                val id = resources.getIdentifier(DIALOG_RES_NAME, DIALOG_RES_TYPE, DIALOG_RES_PACKAGE)
                val title : TextView = alert.findViewById(id)
                title.maxLines = 3
            }
            alert.show()
        }

    }

    /**
     * Builds the action sheet. It starts with one row per interapp entry stored in shared
     * preferences, each using its own id and an external-link icon. Then comes the assign/unassign
     * row, only when the view model allows it. Cancel is always last. isAssign picks the row's
     * icon and label and is passed through to the confirmation dialog.
     */
    private fun showBottomSheet(isAssign: Boolean) {

        val builder = BottomSheet.Builder(activity as Context, R.style.BottomSheet_PatientDetailsStyleDialog)

        val p = SytetixSharedPreferences.getInstance()
        val ehr = p.ehrInterapp

        for(ip in ehr.getInterapp()) {

            builder.sheet(ip.id.toInt(),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        this.getContext().getDrawable(R.drawable.ic_external_link)
                    } else {
                        resources.getDrawable(R.drawable.ic_external_link)
                    },
                    ip.label)
        }

        // Assignment
        if (viewModel!!.showAssignButton()) {
            builder.sheet(
                    BOTTOMSHEET_ASSIGN_POS,
                    if(isAssign) R.drawable.ic_patient_assign else R.drawable.ic_patient_unnasign,
                    if(isAssign) R.string.assign_text else R.string.unassign_text)
        }

        builder.sheet(BOTTOMSHEET_CANCEL_POS, getString(R.string.cancel))

        builder.listener(object: DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (which == BOTTOMSHEET_ASSIGN_POS) {
                    // open assign dialog
                    showAssignDialog(isAssign)
                } else {

                    // Launches the link of every interapp entry whose id matches the clicked row.
                    // Cancel matches no entry unless an interapp id equals it.
                    for(ip in ehr.getInterapp()) {
                        if(ip.id!= null && ip.id!!.toInt() == which)
                            startInterapp(ip.link!!)
                    }
                }
            }
        })
        bottomSheet = builder.build()
        if(bottomSheet != null){
            bottomSheet!!.show()
        }
    }

    /**
     * Registers the view model again for the new patient and lets the parent class handle the
     * change. It then rebinds the detail adapters and refreshes the views. Clearing patientChanged
     * last keeps the next node callback from repeating this.
     */
    private fun registerNewPatient() {
        log.info("Patient changed to " + roomUtil?.patient?.objId?.printableIdTag)
        viewModel.register(this, view, roomUtil, room, dir.getLoggedInUser())
        super.patientChanged()
        initializeAdapters()
        viewModel!!.refreshViews()
        patientChanged = false
    }

    /**
     * Always true, so the care team and details tabs from getTabsViews are shown.
     */
    override fun showUserSelectorTabs(): Boolean {
        return true
    }
}
