/*
 * Shows one patient's scores for a directory room in a single-column list and keeps that list and
 * the action bar in step with server updates. On view creation, initializeData reads the room node
 * and score id from the payload and builds a DirectoryRoomUtil that activates the room and its
 * patients. It then binds an adapter to the view model's patientScoresData and registers with the
 * view model. The directory callbacks all lead to refreshUiOnServerUpdate, which reloads the view
 * model data, redraws the list and rebuilds the title and subtitle. onDestroyView undoes the
 * registration.
 */
package com.sytetix.android.ui.patient

import android.app.Activity
import android.app.Application
import android.arch.lifecycle.ViewModelProvider
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView

import com.sytetix.android.R
import com.sytetix.android.lib.storage.directory.DirectoryListener
import com.sytetix.android.lib.storage.directory.DirectoryNode
import com.sytetix.android.ui.app.AbstractSytetixActivity
import com.sytetix.android.ui.directory.fragment.AbstractRoomWithPatientFragment
import com.sytetix.android.ui.directory.fragment.RoomUpdateListener
import com.sytetix.android.ui.navigation.AbstractNavigationFragment
import com.sytetix.android.ui.navigation.BaseNavigationActivity
import com.sytetix.android.ui.search.AbstractSearchAdapter
import com.sytetix.android.ui.util.DirectoryRoomUtil

class PatientScoresFragment : AbstractRoomWithPatientFragment(true), DirectoryListener, RoomUpdateListener, PatientScoresViewModel.Listener {

    /**
     * Stays empty until initializeData reads "key.scores.id". The title getter passes it to
     * roomUtil to find the score's name.
     */
    var scoreId: String = ""
    /**
     * The factory's create builds a new instance each call, so this view model lives and dies with
     * this fragment object.
     */
    private val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(sytetixApp as Application)
            .create(PatientScoresViewModel::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity

        // While the host activity is finishing, no layout is inflated and null is returned instead
        // of a view.
        if (activity.isFinishing) {
            return null
        }

        return inflater.inflate(R.layout.patient_scores_layout, container, false)
    }

    override fun initializeData(): Boolean {

        if (payload != null) {

            // If the payload has no room, roomUtil keeps its current value, which may be null, and
            // that value is passed to viewModel.register.
            room = payload!!.get("key.four.payload") as DirectoryNode?
            if (room != null) {
                roomUtil = DirectoryRoomUtil(room, this, activity, this)
                roomUtil!!.activateRoomAndPatientsWithChildren()
            }

            // scoreId is used later to look up the title.
            scoreId = payload!!.getString("key.scores.id")
        }

        val patientEventsList = view.findViewById<RecyclerView>(R.id.patientScoresList)
        patientEventsList.layoutManager = GridLayoutManager(view?.context, 1)
        // The adapter shares the view model's patientScoresData, so a later refresh only needs
        // notifyDataSetChanged to show the new data.
        patientEventsList.adapter = PatientScoresAdapter(view?.context, viewModel.patientScoresData)
        patientEventsList.isNestedScrollingEnabled = false

        // Registration comes after roomUtil and the adapter exist so the view model sees both;
        // onDestroyView unregisters.
        viewModel.register(this, view, roomUtil, room, scoreId)

        return true
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the action bar setup because title and subtitle read the roomUtil and
        // scoreId set here.
        initializeData()

        updateActionBarUserPresence()

        // The back label is shown only when the "Directory" stack holds two or more entries.
        setupActionbar(navigationActivity.actionBar, title, subtitle, getString(R.string.actionbar_back),
                navigationActivity.getStackSize("Directory") >= 2)

        updateActionBarUserPresence()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.unregister()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // Both casts throw if the host activity is not a BaseNavigationActivity that also
        // implements NavigationListener.
        navigationActivity = activity as BaseNavigationActivity
        navigationListener = activity as AbstractNavigationFragment.NavigationListener

        if (navigationActivity.actionBar != null) {
            navigationActivity.actionBar!!.setDisplayShowHomeEnabled(false)
        }

        if (canTrackDirectoryViewed()) {
            navigationListener.analyticsTrackDirectoryViewed(analyticsDirectoryName, true)
        }
    }

    override fun getAnalyticsDirectoryName() = "NOT YET IMPLEMENTED"

    override fun setupUi(inflate: View?) = false

    override fun configureEmptyScreen(boolean: Boolean) {

    }

    override fun setupUiListeners() {

    }

    override fun setupUi(inflate: View?, LIST: Int, mAdapter: AbstractSearchAdapter?) = false

    override fun handlePreviousSearchState(didFinishInitialConfiguration: Boolean) {

    }

    override fun refreshListAdapter(isDisconnectedTakingTooLongToReconnect: Boolean) {

    }

    override fun onChildGroupClick(parent: DirectoryNode?) {
        TODO("not implemented")
    }

    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        TODO("not implemented")
    }

    override fun newInstance(): PatientScoresFragment {
        return PatientScoresFragment()
    }

    /**
     * New nodes go to roomUtil first, so the refresh below reads data that already includes them.
     */
    override fun nodesAdded(directoryNodes: MutableList<DirectoryNode>?) {
        val roomUtil = roomUtil
        if (roomUtil != null) {
            roomUtil.nodesAdded(directoryNodes)
        }

        if (canRefreshUi()) {
            refreshUiOnServerUpdate(roomUtil, room)
        }
    }

    override fun virtualRoomUpdated(newRoom: DirectoryNode?) {
        if (canRefreshUi()) {
            refreshUiOnServerUpdate(roomUtil, room)
        }
    }

    override fun patientChanged() {
        if (canRefreshUi()) {
            refreshUiOnServerUpdate(roomUtil, room)
        }
    }

    override fun nodesUpdated(directoryNodes: MutableList<DirectoryNode>?) {
        if (directoryNodes == null) {
            return
        }
        // Only patient nodes reach roomUtil, one at a time. The refresh runs once for each node,
        // so a list of three nodes triggers three refreshes. An empty list triggers none.
        for (node in directoryNodes) {
            if (node.isPatient) {
                val roomUtil = roomUtil
                if (roomUtil != null) {
                    roomUtil.nodesUpdated(listOf(node))
                }
            }
            if (canRefreshUi()) {
                refreshUiOnServerUpdate(roomUtil, room)
            }
        }
    }

    /**
     * isAdded keeps server callbacks from touching the view or action bar after the fragment is
     * detached.
     */
    override fun canRefreshUi() = isAdded

    val title: String
        get() = roomUtil?.getSelectedScoreTitle(scoreId) ?: ""

    val subtitle: String
        get() = roomUtil?.getPatientName() ?: ""

    /**
     * The view model is updated before the adapter is notified, so the redraw shows the new data.
     * The action bar is rebuilt afterwards because the title and patient name may have changed.
     */
    private fun refreshUiOnServerUpdate(roomUtil: DirectoryRoomUtil?, room: DirectoryNode?) {
        viewModel.updateDataFromServerUpdate(roomUtil, room)

        view.findViewById<RecyclerView>(R.id.patientScoresList).adapter?.notifyDataSetChanged()

        setupActionbar(navigationActivity.actionBar, title, subtitle, getString(R.string.actionbar_back),
                navigationActivity.getStackSize("Directory") >= 2)
        updateActionBarUserPresence()
    }

    override fun setActiveParent() {
        super.setActiveParent()

        // Keeps the view model's roomUtil the same object the fragment now uses.
        viewModel.roomUtil = roomUtil
    }

    /**
     * The link opens in the host activity's web view, which requires the host to be an
     * AbstractSytetixActivity.
     */
    override fun displayScoresLink(linkURL: String) {
        (activity as AbstractSytetixActivity).openActiveEventsWebView(linkURL)
    }
}
