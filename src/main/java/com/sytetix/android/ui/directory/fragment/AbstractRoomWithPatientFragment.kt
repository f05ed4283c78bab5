/*
 * Shows a room's staff and assigned patient and keeps that view in step with directory changes,
 * group-message selection, patient audits and links that carry patient IDs. The subclass builds a
 * DirectoryRoomUtil in setActiveParent and then passes directory callbacks (added, updated,
 * removed) to it. Each callback first saves the current patient so that
 * checkToShowEnhancedPatientChangeDialog can compare it with the patient after the update. The
 * care team and room team drive select-all, the message subject, the first message text and
 * getUsersInRoom. sendPatientAuditMessage runs after resume, reconnects, ended searches and
 * patient changes, but sends at most one audit per patient id.
 */
package com.sytetix.android.ui.directory.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import com.cocosw.bottomsheet.BottomSheet
import com.sytetix.android.R
import com.sytetix.android.lib.service.SytetixSharedPreferences
import com.sytetix.android.lib.storage.directory.DirectoryNode
import com.sytetix.android.ui.alarms.WebViewActivity
import com.sytetix.android.ui.util.ChatUiUtil
import com.sytetix.android.ui.util.DirectoryRoomUtil
import com.sytetix.android.ui.widgets.OneButtonDialogFragment
import com.sytetix.protocol.util.StringUtil
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId
import com.sytetix.protocol.vap.datamodel.Location

import java.util.HashSet
import java.util.logging.Logger
import java.util.regex.Pattern

/**
 * Room screen that has a patient; the constructor flag tells whether this instance is the enhanced
 * patient view, which changes how a patient change is detected.
 */
@SuppressLint("ValidFragment")
open class AbstractRoomWithPatientFragment(var isEnhancedPatientFragment: Boolean) : RoomUsersFragment(), RoomUpdateListener {

    private val log: Logger = Logger.getLogger(AbstractRoomWithPatientFragment::class.java.getName())

    /**
     * Open patient-change dialog; while it is non-null no second dialog is created, and the
     * dialog's dismiss listener sets it back to null.
     */
    var enhancedPatientChangeDialog : OneButtonDialogFragment? = null

    /**
     * Id of the last patient audited, so repeated triggers for the same patient send nothing more.
     */
    var auditSentPatientId : DirectoryObjectId? = null

    /**
     * Holds the room, patient and teams; it stays null until setActiveParent creates it, so every
     * use goes through a safe call.
     */
    open var roomUtil : DirectoryRoomUtil? = null

    /**
     * If this dialog is showing when the patient-change dialog appears, it is dismissed first.
     */
    private var patientAssignConfirmationDialog: Dialog? = null

    private val URI_SCHEMA_HTTPS = "https"

    private val URI_SCHEMA_HTTP = "http"

    var patientChanged = false

    /**
     * Returns without auditing when there is no patient, the activity is not in view, search mode
     * or the PIN lock is on, or this patient was already audited.
     */
    protected open fun sendPatientAuditMessage() {

        val objId = roomUtil?.patient?.objId ?: return

        if (!navigationActivity.isInView || searchAction.isSearchMode || navigationActivity.isShowingPinLock || (objId == auditSentPatientId)) {
            return
        }

        sytetixApp.serviceProxy.auditDirectoryDisplay(objId)
        // Recorded only after the call is made, so an audit skipped for visibility is sent again
        // on the next trigger.
        auditSentPatientId = objId
    }

    override fun patientChanged() {

        patientChanged = true
        sendPatientAuditMessage()
    }

    fun getGroupMessageCareTeam() : List<DirectoryNode> {
        return removeSelf(roomUtil?.careTeam)
    }

    fun getGroupMessageRoomTeam(): List<DirectoryNode> {
        return removeSelf(roomUtil?.roomTeam)
    }

    override fun getGroupMessageSubject(): String? {

        val selectedUsers = groupMessageAction.selectedUsers

        if (selectedUsers.isNotEmpty()) {

            if (sytetixApp.sharedPrefs.getPatientConversationSubject()) {

                val patient = roomUtil?.patient

                if (patient != null) {

                    // Care team ids without the current user; the patient subject is used only
                    // when every selected user is in this set, for example selected {a,b} with
                    // care team {a,b,c}.
                    val userIds = getGroupMessageCareTeam().map { it.objId.id }.toSet()

                    if (sytetixApp.loggedInUser.hasPatientViewingPermission() && userIds.containsAll(selectedUsers)) {

                        return ChatUiUtil.computeAdvancedGroupMessagingSubject(navigationActivity, room, patient)
                    }
                }
            }
        }

        // Reached when nobody is selected, the preference is off, there is no patient, the user
        // lacks patient permission, or someone outside the care team is selected.
        return super.getGroupMessageSubject()
    }

    override fun isSingleUserSelected(groupPosition: Int, group: String): Boolean {

        val selectedUsers = groupMessageAction.selectedUsers

        if (selectedUsers.isEmpty()) {
            return false
        }

        // Any header other than the care team header is treated as the room team.
        val nodes = if (group == getString(R.string.care_team_list_header)) getGroupMessageCareTeam() else getGroupMessageRoomTeam()

        return nodes.any { selectedUsers.contains(it.objId.id) }
    }

    override fun canRefreshUi(): Boolean {

        if (isAdded && !searchAction.isSearchMode) {
            return true
        }

        return false
    }

    /**
     * When roomUtil is null the map is empty; otherwise both keys are present even if a team list
     * is empty.
     */
    protected fun getTeamsMap(roomTeamKey: String, careTeamKey: String): Map<String, List<DirectoryNode>> {

        val groups = HashMap<String, List<DirectoryNode>>()

        roomUtil?.apply {

            groups.put(roomTeamKey, roomTeam)

            groups.put(careTeamKey, careTeam)
        }

        return groups
    }

    /**
     * A user on both teams appears once because the result is a set; the current user is left out
     * by removeSelf.
     */
    override fun getUsersInRoom(): Set<String>? {

        val usersInRoom = mutableSetOf<String>()

        for (care in getGroupMessageCareTeam()) {
            usersInRoom.add(care.objId.id)
        }

        for (roomTeamMember in getGroupMessageRoomTeam()) {
            usersInRoom.add(roomTeamMember.objId.id)
        }

        return usersInRoom
    }

    /**
     * if there are no users in the list, all of them will be marked as selected
     */
    fun areAllNodesSelected(nodes: List<DirectoryNode>): Boolean {

        val selectedUsers = groupMessageAction.selectedUsers

        return nodes.all { selectedUsers.contains(it.objId.id) }
    }

    override fun groupMessageSelectAll(groupPosition: Int, group: String?): Boolean {

        val roomTeam = getGroupMessageRoomTeam()
        val careTeam = getGroupMessageCareTeam()

        // Because all() is true on an empty list, an empty team counts as fully selected, so it
        // never triggers the chooser or a select branch.
        val areAllCareTeamMembersSelected = areAllNodesSelected(careTeam)
        val areAllRoomTeamMembersSelected = areAllNodesSelected(roomTeam)

        // The chooser is shown only when both teams have members and neither is fully selected;
        // otherwise the one team not yet fully selected is selected directly.
        if (roomTeam.isNotEmpty() && careTeam.isNotEmpty() && !areAllCareTeamMembersSelected && !areAllRoomTeamMembersSelected) {

            BottomSheet.Builder(activity)
                    .title(getString(R.string.select_all_users))
                    .sheet(1, getString(R.string.care_team_list_header))
                    .sheet(2, getString(R.string.room_team_list_header))
                    .sheet(3, getString(R.string.care_team_list_header).toString() + " & " + getString(R.string.room_team_list_header))
                    .listener(DialogInterface.OnClickListener { _, which ->
                        if (which == 1) {
                            addCareTeamToGroupMessage(true)
                        } else if (which == 2) {
                            addRoomTeamToGroupMessage(true)
                        } else if (which == 3) {
                            addCareTeamToGroupMessage(true)
                            addRoomTeamToGroupMessage(true)
                        }
                    })
                    .show()

            // False because the choice is made later in the sheet listener, not now.
            return false
        }
        else if (roomTeam.size > 0 && !areAllRoomTeamMembersSelected) {
            addRoomTeamToGroupMessage(true)
            return true
        }
        else if (careTeam.size > 0 && !areAllCareTeamMembersSelected) {
            addCareTeamToGroupMessage(true)
            return true
        }
        else {
            return true
        }
    }


    override fun groupMessageDeselectAll(groupPosition: Int, group: String) {
        if (group == getString(R.string.care_team_list_header)) {
            addCareTeamToGroupMessage(false)
        }
        else {
            addRoomTeamToGroupMessage(false)
        }
    }

    /**
     * Passing false removes the team from the selection; the adapter is refreshed even when
     * roomUtil or its team is null.
     */
    fun addCareTeamToGroupMessage(isSelectAll: Boolean) {
        roomUtil?.careTeam?.apply { addUsersToGroupMsg(this, isSelectAll) }
        usersListAdapter.notifyDataSetChanged()
    }

    fun addRoomTeamToGroupMessage(isSelectAll: Boolean) {
        roomUtil?.roomTeam?.apply { addUsersToGroupMsg(this, isSelectAll) }
        usersListAdapter.notifyDataSetChanged()
    }

    override fun sessionReestablished() {
        sendPatientAuditMessage()
    }

    override fun onSearchCanceled() {
        super.onSearchCanceled()
        sendPatientAuditMessage()
    }

    /**
     * The result starts from super's list, then adds each incoming node that is the room's patient
     * or one of its cached children. If the patient's children are not cached, super's result is
     * returned unchanged.
     */
    override fun getNodesToUpdate(nodesList: MutableList<DirectoryNode>): List<DirectoryNode>? {

        if (nodesList.isEmpty()) {
            return nodesList
        }

        // This list is added to below, so super must return a mutable list.
        val nodesToUpdate = super.getNodesToUpdate(nodesList)

        val patient = roomUtil?.patient

        if (patient != null) {

            val cachedPatientChildren = dir.getCachedChildren(patient.objId, patient.childNodeTypes)

            if (cachedPatientChildren == null) {
                return nodesToUpdate
            }

            for (node in nodesList) {

                if (node.objId == patient.objId) {
                    nodesToUpdate.add(node)
                }

                for (child in cachedPatientChildren) {
                    if (child.objId == node.objId) {
                        nodesToUpdate.add(node)
                    }
                }
            }
        }

        return nodesToUpdate
    }

    /**
     * Ignored while the activity is out of view; in search mode the update goes to the superclass
     * and roomUtil is not updated.
     */
    override fun nodesUpdated(nodesList: MutableList<DirectoryNode>?) {

        if (!navigationActivity.isInView) {
            return
        }

        // Saved before roomUtil changes so that the dialog check below can compare the old patient
        // with the new one.
        val patient = roomUtil?.patient

        if (searchAction.isSearchMode) {
            super.nodesUpdated(nodesList)
        }
        else if (nodesList != null) {

            val nodesToUpdate = getNodesToUpdate(nodesList)

            if (nodesToUpdate != null && nodesToUpdate.size > 0) {

                roomUtil?.nodesUpdated(nodesToUpdate)

                if (groupMessageAction.isGroupMessageMode) {
                    // Group-message selections are updated with the changed nodes too, so selected
                    // users stay in step with role and room changes.
                    groupMessageAction.updateUsersFromRoleSelection(nodesToUpdate)
                    groupMessageAction.updateUsersFromRoomSelection(nodesToUpdate)
                }

                if (canRefreshUi()) {
                    refreshUiForServerData()
                }
            }
        }

        refreshActionBar()
        checkToShowEnhancedPatientChangeDialog(patient)
    }

    /**
     * Throws when no room is set. The room's id becomes nodeId, which nodeRemoved later checks
     * against.
     */
    override fun setActiveParent() {

        val activeParent = room ?: throw RuntimeException("room is null")

        nodeId = activeParent.objId

        // An existing util just gets the new room; a new util is created only when the expression
        // on the left gives null, as when none exists yet.
        roomUtil?.setRoom(activeParent, false) ?: kotlin.run {
            roomUtil = DirectoryRoomUtil(activeParent, this, activity, this)
        }

        roomUtil?.activateRoomAndPatientsWithChildren() ?: throw RuntimeException("room is null")
    }

    /**
     * Out of search mode, additions go to roomUtil; if the UI can't do a full refresh, the adapter
     * is still notified.
     */
    override fun nodesAdded(nodes: MutableList<DirectoryNode>?) {

        if (!navigationActivity.isInView) {
            return
        }

        val patient = roomUtil?.patient

        if (!searchAction.isSearchMode) {

            roomUtil?.nodesAdded(nodes)

            if (!canRefreshUi()) {
                usersListAdapter.notifyDataSetChanged()
            }
            else {
                refreshUiForServerData()
            }
        }
        else {
            super.nodesAdded(nodes)
        }

        checkToShowEnhancedPatientChangeDialog(patient)
        refreshActionBar()
    }

    /**
     * Needs both the enhanced-view preference and patient-viewing permission. Example: an enhanced
     * fragment that showed patient A and now has B or none reports "removed"; a non-enhanced
     * fragment that had no patient and now has one reports "added".
     */
    private fun checkToShowEnhancedPatientChangeDialog(patientBeforeRoomUtilUpdated: DirectoryNode?) {

        if (!sytetixApp.sharedPrefs.getPatientsEnhancedView() ||
                !sytetixApp.loggedInUser.hasPatientViewingPermission()) {
            return
        }

        //If the dialog was already created, don't create it again
        if (enhancedPatientChangeDialog != null) {
            return
        }

        val patient = roomUtil?.patient

        //If we were viewing a patient and it is now gone or a different one, then it means the patient was removed
        val patientRemoved = isEnhancedPatientFragment && patientBeforeRoomUtilUpdated != null && (patient == null || patientBeforeRoomUtilUpdated.objId != patient.objId )

        val noPatientBeforeRoomUtilUpdated = !isEnhancedPatientFragment && (patientBeforeRoomUtilUpdated == null)
        val patientAdded = noPatientBeforeRoomUtilUpdated && roomUtil?.patient != null

        if (patientAdded || patientRemoved) {

            patientAssignConfirmationDialog?.run {
                if (isShowing) {
                    dismiss()
                }
            }

            val dialogListener = object : OneButtonDialogFragment.OneButtonMessageDialogListener {
                override fun onDismissDialog(tag: String?) {
                    enhancedPatientChangeDialog = null
                }
            }

            enhancedPatientChangeDialog = OneButtonDialogFragment.newInstance(
                    if (patientRemoved) getString(R.string.patient_removed_info) else getString(R.string.patient_added_info),
                    getString(R.string.Ok), dialogListener) as OneButtonDialogFragment

            log.info("Showing dialog for patient " + if (patientRemoved) "removed " else "added")

            enhancedPatientChangeDialog?.show(fragmentManager, "PATIENT_CHANGE")
        }
    }

    /**
     * Only user and person nodes are handled; other node types leave the view unchanged.
     */
    override fun nodeRemoved(node: DirectoryNode) {

        if (!navigationActivity.isInView) {
            return
        }

        if (node.isUser() || node.isPerson()) {

            val patient = roomUtil?.patient

            if (node.isPatient && node.removedFrom != null && node.removedFrom is Location) {

                val removedFromRoom = node.removedFrom as Location

                // A patient removed from another room does not affect this room, so this stops
                // before roomUtil is updated.
                if (removedFromRoom.isRoom && (removedFromRoom.objId != nodeId)) {

                    log.info("A patient was removed from a room that is different from what this UI is showing, skipping update.\nRemoved patient: " + node.userId + "\nRemoved from:    " + removedFromRoom.objId.id + "\nUI room:         " + nodeId.id)
                    return
                }
            }

            roomUtil?.nodeRemoved(node)

            if (canRefreshUi()) {
                refreshUiForServerData()
            }

            checkToShowEnhancedPatientChangeDialog(patient)
        }
    }

    override fun onResume() {

        // Read before super.onResume so that a patient change during resume is detected by the
        // check below.
        val patient = roomUtil?.patient

        super.onResume()

        checkToShowEnhancedPatientChangeDialog(patient)

        sendPatientAuditMessage()
    }

    /**
     * Adds patient info to the first message only when the preference is on, the user may view
     * patients, a patient exists and every recipient is in the care team; otherwise super decides.
     */
    override fun getInitialText(userIds: Set<String>?): String? {

        //If there are users and auto add patient info to conversation is on, then we will prepend the message with patient info

        if (userIds != null && sytetixApp.sharedPrefs.getAutoFillPatientInfoConversation()) {

            if (dir.loggedInUser.hasPatientViewingPermission() && roomUtil?.patient != null) {

                val userIdsCopy = HashSet(userIds)

                val careTeam = roomUtil?.careTeam
                val careTeamIds = careTeam?.map { it.objId.id}?.toSet()

                if (careTeamIds != null && careTeamIds.containsAll(userIdsCopy)) {

                    return ChatUiUtil.computeAutoAddPatientInfo(navigationActivity, room, roomUtil?.patient)
                }
            }
        }

        return super.getInitialText(userIds)
    }

    /**
     * Placeholders are filled in first. With the in-app browser preference on, http and https
     * links open in WebViewActivity; all other links go to openUri.
     */
    fun startInterapp(link: String) {

        if (StringUtil.isNullOrEmpty(link)) {
            return
        }

        val localUrl = replaceEHRInfo(link)

        val url = Uri.parse(localUrl)

        val pref = SytetixSharedPreferences.getInstance()

        if (pref.getAlarmUseInappBrowser() && url.scheme != null && (url.scheme == URI_SCHEMA_HTTP || url.scheme == URI_SCHEMA_HTTPS)) {

            val webViewIntent = Intent(activity, WebViewActivity::class.java)
            webViewIntent.putExtra("key.one.payload", localUrl)

            // An existing WebViewActivity is reused and brought to the front with the new URL
            // instead of starting a second one.
            val webView = sytetixApp.webViewActivity

            if (webView != null) {

                (webView as WebViewActivity).overrideIgnoreLoad()
                webView.bringMeToFront(webViewIntent)
            }
            else {
                startActivity(webViewIntent)
            }
        }
        else {
            sytetixApp.openUri(url, false)
        }
    }

    /**
     * Each {key} placeholder is replaced with the patient's external id whose type matches the
     * key, ignoring case. Example: "x?id={abc}" with an id of type "ABC" and value 42 gives
     * "x?id=42". Keys with no match, and all keys when there is no patient, stay unchanged.
     */
    fun replaceEHRInfo(link: String): String {

        val externalIds = roomUtil?.patient?.externalIds

        val regex = Pattern.compile("\\{.*?\\}").matcher(link)

        var updatedUri = link

        while (regex.find()) {

            // Removes the braces: "{abc}" becomes "abc".
            val key = regex.group().substring(1, regex.group().length - 1)

            if (externalIds != null) {
                for (id in externalIds) {
                    if (key.equals(id.type, ignoreCase = true)) {
                        // Matching runs on the original link, while each replace changes every
                        // copy of the placeholder in the running result.
                        updatedUri = updatedUri.replace (regex.group(), id.id)
                    }
                }
            }
        }

        return updatedUri
    }

    override fun enableVideoCallIcon(): Boolean {

        val isVideoEnable = sytetixApp.sharedPrefs.isVideoCallEnabled

        // The video icon is shown only when video calls are enabled and the room has a video URL.
        return isVideoEnable && roomUtil?.videoInterappUrl != null
    }

    override fun startVideoCall() {

        log.info("User requested video call on url: " + roomUtil?.videoInterappUrl + ".")

        // openUri returning false is only logged; the user gets no message here.
        if (!sytetixApp.openUri(roomUtil?.videoInterappUrl, false)) {
            log.info("Error on video url request: " + roomUtil?.videoInterappUrl + ".")
        }
    }

    override fun virtualRoomUpdated(newRoom: DirectoryNode?) {
        //Do nothing
    }
}
