/*
 * Holds the state behind a patient details screen: five vital tiles, score rows and code-list
 * rows, plus references to the views that show them. A caller passes its inflated view, the room
 * helper, the room and the logged-in user to register. That clears old data, looks up the views,
 * wires the assignment menu and runs updateData, which fills the header text, vitals and scores,
 * records the shown patient and notifies the adapters. Server pushes go through
 * updateDataFromServerUpdate, which toggles the assignment elements and wipes the lists when the
 * room empties or the patient changes. unregister drops the view references but keeps the lists.
 */
package com.sytetix.android.ui.patient

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.content.Context
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView

import com.sytetix.android.R
import com.sytetix.android.lib.service.SytetixSharedPreferences
import com.sytetix.android.lib.storage.directory.DirectoryNode
import com.sytetix.android.ui.TestUtil
import com.sytetix.android.ui.util.DirectoryNodeUtil
import com.sytetix.android.ui.util.DirectoryRoomUtil
import com.sytetix.android.ui.widgets.MewsDial
import com.sytetix.protocol.util.DateUtil
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId

import java.text.SimpleDateFormat
import java.util.Date
import java.util.logging.Logger

class PatientDetailsViewModel(application: Application) : AndroidViewModel(application) {

    protected val log = Logger.getLogger(PatientDetailsViewModel::class.java.name)

    /**
     * The three lists are cleared and refilled in place, never reassigned here, and refreshViews
     * only calls notifyDataSetChanged. An adapter bound to one of these list instances therefore
     * sees every rebuild.
     */
    var vitalData: MutableList<VitalTileData> = mutableListOf()
    var scoresData: MutableList<ScoresData> = mutableListOf()
    var patientCodeListData: MutableList<PatientCodeListData> = mutableListOf()

    /**
     * These view references are set in register and nulled in unregister. Every use is null-safe,
     * so updates that arrive with no registered view only change the lists.
     */
    private var patientName: TextView? = null
    private var patientIdAge: TextView? = null
    private var roomInfo: TextView? = null
    private var vitalsTiles: RecyclerView? = null
    private var scoresList: RecyclerView? = null
    private var patientCodeList: RecyclerView? = null
    private var assignmentState: TextView? = null
    private var assignmentMenu: View? = null
    private var firstDivider: ConstraintLayout? = null
    private var secondDivider: ConstraintLayout? = null

    /**
     * room feeds getLocationDisplay, and roomUtil supplies the patient for every update. Both are
     * replaced by register and by each server update.
     */
    var room: DirectoryNode? = null
    var roomUtil: DirectoryRoomUtil? = null
    // Patient whose data the lists hold. roomUtil is shared with the fragment and changes its
    // patient in place, so the old id cannot be read from it.
    private var shownPatientId: DirectoryObjectId? = null

    var loggedInUser: DirectoryNode? = null
    var view: View? = null
    var listener: Listener? = null

    /**
     * This is the application context, so it stays valid after a view is dropped. It is used for
     * strings, the 24-hour setting and vital tile creation.
     */
    val context: Context = application.applicationContext

    interface Listener {
        fun displayAssignmentMenu(isAssigned: Boolean)

        fun displayScoresFragment(id: String)
    }

    fun register(listener: Listener, view: View?, roomUtil: DirectoryRoomUtil?, room: DirectoryNode?, loggedInUser: DirectoryNode?) {
        // This runs before the new views are looked up, so its refresh reaches only the views of
        // any earlier registration.
        clearPatientData()
        patientName = view?.findViewById<TextView>(R.id.patientName)
        patientIdAge = view?.findViewById<TextView>(R.id.patientIdAge)
        roomInfo = view?.findViewById<TextView>(R.id.roomInfo)
        vitalsTiles = view?.findViewById<RecyclerView>(com.sytetix.platform.android.me.R.id.vitalsTiles)
        scoresList = view?.findViewById<RecyclerView>(com.sytetix.platform.android.me.R.id.scoresList)
        patientCodeList = view?.findViewById<RecyclerView>(com.sytetix.platform.android.me.R.id.patientCodeList)
        assignmentState = view?.findViewById<TextView>(R.id.assigned_text)
        assignmentMenu = view?.findViewById<View>(R.id.assign_menu)
        firstDivider = view?.findViewById<ConstraintLayout>(R.id.first_divider)
        secondDivider = view?.findViewById<ConstraintLayout>(R.id.second_divider)
        this.listener = listener
        this.view = view
        this.room = room
        this.roomUtil = roomUtil
        this.loggedInUser = loggedInUser

        // A click handler is installed only when the user may assign this patient or interapp
        // links exist. Otherwise the menu is hidden, and updateDataFromServerUpdate later keeps it
        // hidden by checking for this handler.
        if (isAssignButtonVisibleInMenu(roomUtil?.patient) || patientHasInterappLinks()) {
            assignmentMenu?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The assignment is read at click time for the patient roomUtil holds then.
                    // true is passed when the user is not yet assigned.
                    val assignAction = !DirectoryNodeUtil.isAssignedToPatient(loggedInUser, roomUtil?.getPatient()?.objId)
                    listener.displayAssignmentMenu(assignAction)
                }
            })
        } else {
            assignmentMenu?.visibility = View.INVISIBLE
        }
        if (vitalData.isEmpty()) {
            clearVitalData()
        }
        // This fills the views for the patient in roomUtil and sets shownPatientId.
        updateData()
    }

    /**
     * The listener and all view references are dropped. Score click handlers use listener?., so clicks after this do
     * nothing.
     */
    fun unregister() {
        listener = null
        view = null
        patientName = null
        patientIdAge = null
        roomInfo = null
        vitalsTiles = null
        scoresList = null
        patientCodeList = null
        assignmentState = null
        assignmentMenu = null
        firstDivider = null
        secondDivider = null
    }


    // Applies updated room and patient data and refreshes the views
    fun updateDataFromServerUpdate(roomUtil: DirectoryRoomUtil?, room: DirectoryNode?) {
        // The patient shown last, so the check below compares the previous patient with the
        // incoming one.
        val patientObjId = shownPatientId
        // The fields are replaced only after the previous patient id has been captured above.
        this.room = room
        this.roomUtil = roomUtil

        // With no patient, the menu, the assignment label and both dividers are hidden, and all
        // lists are reset.
        if (roomUtil == null || roomUtil.patient == null) {
            showViewElements(View.INVISIBLE)
            clearPatientData()
        } else {
            showViewElements(View.VISIBLE)
            // A patient is present, so the elements are shown again. The menu is re-hidden when
            // register installed no click handler, which matches register's own rule.
            if (assignmentMenu?.hasOnClickListeners() == false) {
                assignmentMenu?.visibility = View.INVISIBLE
            }
            // The lists are cleared only when a patient was shown before and the incoming one
            // differs. For example, if A was shown and B arrives, A's data is cleared and
            // updateData fills B. When shownPatientId is null, the lists are kept.
            if (patientObjId != null && (patientObjId != roomUtil.patient?.objId)) {
                log.info("Patient " + patientObjId.id + " was replaced with new patient " + roomUtil.patient.objId?.id)
                clearPatientData()
            }
        }
        updateData()
    }

    /**
     * Vitals are reset to five placeholder tiles rather than emptied, while scores and codes
     * become empty and their lists are hidden by refreshViews.
     */
    private fun clearPatientData() {
        log.info("Clear patient data")
        clearVitalData()
        scoresData.clear()
        patientCodeListData.clear()
        refreshViews()
    }

    private fun showViewElements(visibility: Int) {
        assignmentMenu?.visibility = visibility
        assignmentState?.visibility = visibility
        firstDivider?.visibility = visibility
        secondDivider?.visibility = visibility
    }

    /**
     * Demographics are written even when there is no patient, and then they show "-" placeholders.
     * Vitals, codes and scores are rebuilt only when a patient exists.
     */
    private fun updateData() {
        updateDemographics()
        roomUtil?.patient?.let {
            updateVitals(context, it)
            // This only empties patientCodeListData, so the code list always ends up hidden.
            updateCodeAndDx(it)
            // Scores are rebuilt only when the patient has some. With none, scoresData is emptied.
            val patientScores = roomUtil?.patient?.scores ?: emptyList()
            if (patientScores.isNotEmpty()) {
                updateScoresFragment()
            } else {
                scoresData.clear()
            }
        }
        // The id is recorded after filling, so the next server update compares against the patient
        // shown now. With no patient it becomes null.
        shownPatientId = roomUtil?.patient?.objId
        refreshViews()
    }

    fun refreshViews() {
        vitalsTiles?.adapter?.notifyDataSetChanged()
        scoresList?.adapter?.notifyDataSetChanged()
        // Empty lists are set to GONE so they take no layout space, and they are shown again once
        // data arrives.
        scoresList?.visibility = if (scoresData.isEmpty()) View.GONE else View.VISIBLE
        patientCodeList?.adapter?.notifyDataSetChanged()
        patientCodeList?.visibility = if (patientCodeListData.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateDemographics() {
        // Each field defaults to "-" so that the header line keeps its shape when data is missing.
        var patientDOB = "-"
        var patientAge = "-"
        // Only the first external id is shown. With no ids, or none carrying an id, "-" is used.
        val patientId: String = roomUtil?.patient?.externalIds?.firstOrNull()?.id ?: "-"
        val patientDateOfBirth: Date? = roomUtil?.patient?.dob
        if (patientDateOfBirth != null) {
            patientDOB = DateUtil.getMonthDayYear4(patientDateOfBirth)
            patientAge = getPatientAge(patientDateOfBirth)
        }

        val patientGender = roomUtil?.patient?.gender ?: "-"
        // The fields are joined with bullet separators, for example "123 • F • 40 … • DOB", or "-
        // • - • - • -" when there is no patient.
        patientIdAge?.text = "$patientId \u2022 $patientGender \u2022 $patientAge \u2022 $patientDOB"

        // The name and location are filled only when the patient has an objId. Otherwise they show
        // "-" and "-, -".
        roomUtil?.patient?.objId?.let {
            roomInfo?.text = getLocationDisplay()
            patientName?.text = getPatientName()
        } ?: run {
            roomInfo?.text = "-"
            patientName?.text = "-, -"
        }
        // The label is refreshed on every update, so a change in assignment shows without
        // registering again.
        val assignedState = DirectoryNodeUtil.isAssignedToPatient(loggedInUser, roomUtil?.patient?.objId)
        setAssignedIndicatorState(assignedState)
    }

    private fun updateCodeAndDx(patient: DirectoryNode) {
        patientCodeListData.clear()
    }

    /**
     * Under 3 years the age is shown in months, and under 3 months it is shown in days. For
     * example, 2 years and 2 months gives "26" plus the months string, 40 days gives "40" plus
     * days, and 5 years gives "5" plus the short years string. The unit string comes from the
     * registered view's context.
     */
    private fun getPatientAge(dateOfBirth: Date): String {
        val yearsSince = DateUtil.getYearsSince(dateOfBirth)
        return if (yearsSince < 3) {
            val monthsSince = DateUtil.getMonthsSince(dateOfBirth)
            if (monthsSince < 3) {
                val daysSince = DateUtil.getDaysSince(dateOfBirth)
                "$daysSince "+ view?.getContext()?.getString(R.string.days)
            } else {
                "$monthsSince " + view?.getContext()?.getString(R.string.months)
            }
        } else {
            "$yearsSince " + view?.getContext()?.getString(R.string.short_years)
        }
    }

    /**
     * With a null family name, the result is "". When both names are non-empty, it is "Family,
     * Given". Otherwise the names are joined with no separator, so a missing given name yields the
     * family name alone.
     */
    fun getPatientName(): String {
        val patient = roomUtil?.patient ?: return ""
        if (patient.familyName == null) {
            return ""
        }
        if (patient.familyName.isNotEmpty() && !patient.givenName.isNullOrEmpty()) {
            return "${patient.familyName}, ${patient.givenName}"
        }
        return "${patient.familyName ?: ""}${patient.givenName ?: ""}"
    }

    /**
     * For example, parent "Ward 3" and room "12" give "Ward 3 - 12". When only one name is
     * present, that name alone is returned. A room named like the localized virtual room string
     * yields "".
     */
    fun getLocationDisplay(): String {
        val room = room
        var roomDisplayName = ""
        var parentRoomDisplayName = ""
        // if we are in a virtual room, display nothing
        if (room?.displayName != null) {
            if(room.displayName == context.getString(R.string.virtual_room_display_name)) {
                return ""
            }
            roomDisplayName = room.displayName
        }
        if (this.room?.parent?.displayName != null) {
            parentRoomDisplayName = this.room?.parent?.displayName!!
        }
        return if (roomDisplayName.isNotEmpty() && parentRoomDisplayName.isNotEmpty()) {
            "$parentRoomDisplayName - $roomDisplayName"
        } else {
            "$parentRoomDisplayName$roomDisplayName"
        }
    }


    /**
     * scoresData is rebuilt from scratch on each call. Only numeric and criteria styles produce
     * rows, and any other displayStyle is skipped.
     */
    private fun updateScoresFragment() {
        scoresData.clear()
        log.info("Patient has ${roomUtil?.patient?.scores?.size} scores")
        // The 24-hour setting is read once per rebuild and chooses the timestamp pattern for every
        // row.
        val patientScoresWithCorrect24hrTime: Boolean = DateFormat.is24HourFormat(context)
        roomUtil?.patient?.scores?.forEach { score ->
            if (score.displayStyle == PatientConstants.SCORE_STYLE_NUMERIC) {
                // Values are truncated to Int, so 4.7 becomes 4. A missing value or max becomes 1.
                val intParticipation = score.value?.toInt() ?: 1
                val intMax = score.max_value?.toInt() ?: 1
                // An unrecognized or missing interpretation shows as Low, both on the dial and in
                // the text label below.
                val riskLevel =
                        when (score.interpretation) {
                            PatientConstants.PATIENT_MEWS_RISK_LOW -> MewsDial.Risk.Low
                            PatientConstants.PATIENT_MEWS_RISK_MEDIUM -> MewsDial.Risk.Medium
                            PatientConstants.PATIENT_MEWS_RISK_HIGH -> MewsDial.Risk.High
                            else -> MewsDial.Risk.Low
                        }

                val scoreName: String = score.name ?: context.getString(R.string.mews)

                // The label ends with " - " so that the timestamp appended at row creation reads,
                // for example, "Low - <time>".
                val scoreRiskLevel = (when (score.interpretation) {
                    PatientConstants.PATIENT_MEWS_RISK_LOW -> TestUtil.getStringResource(context, R.string.risk_low)
                    PatientConstants.PATIENT_MEWS_RISK_MEDIUM -> TestUtil.getStringResource(context, R.string.risk_medium)
                    PatientConstants.PATIENT_MEWS_RISK_HIGH -> TestUtil.getStringResource(context, R.string.risk_high)
                    else -> TestUtil.getStringResource(context, R.string.risk_low)
                }).toString() + " - "

                val time = if (score.effective_timestamp != null) {
                    val simpleDate =
                        SimpleDateFormat(
                            if (patientScoresWithCorrect24hrTime)
                                PatientScoresData.Constants.DATE_FORMAT_DASH_24HOUR
                            else
                                PatientScoresData.Constants.DATE_FORMAT_DASH_12HOUR
                        )

                    simpleDate.format(score.effective_timestamp).toString() ?: "-"
                } else {
                    "-"
                }
                // A row is marked stale when any input it was derived from has status "stale".
                // With no inputs, it is not stale.
                val derivedFromStale = score.derived_from?.any { it.status == "stale" } ?: false

                // The flag scoresData.isEmpty() is true only for the first row added in this
                // rebuild.
                scoresData.add(ScoresData(
                    intParticipation,
                    intMax,
                    riskLevel,
                    scoreName,
                    scoreRiskLevel + time,
                    null,
                    null,
                    null,
                    null,
                    derivedFromStale,
                    scoresData.isEmpty(),
                        object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // The listener is looked up when the click happens, and the score
                                // id is passed on so the caller can open that score.
                                listener?.displayScoresFragment(score.id)
                            }
                        }
                ))
            } else if(score.displayStyle == PatientConstants.SCORE_STYLE_CRITERIA) {
                // Criteria scores map acceptable to Low and unacceptable to High. Any other value
                // shows as Low.
                val result =
                        when (score.interpretation) {
                            PatientConstants.PATIENT_SCORE_INTERPRETATION_ACCEPTABLE  -> MewsDial.Risk.Low
                            PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE -> MewsDial.Risk.High
                            else -> MewsDial.Risk.Low
                        }

                val scoreName: String = score.name ?: context.getString(R.string.sirs)
                val time = if (score.effective_timestamp != null) {
                    val simpleDate =
                        SimpleDateFormat(
                            if (patientScoresWithCorrect24hrTime)
                                PatientScoresData.Constants.DATE_FORMAT_DASH_24HOUR
                            else
                                PatientScoresData.Constants.DATE_FORMAT_DASH_12HOUR
                        )

                    simpleDate.format(score.effective_timestamp).toString() ?: "-"
                } else {
                    "-"
                }

                // check all the evidence keys and see if they are unacceptable
                val unacceptedHeartRate = score.derived_from?.find { it.name == PatientConstants.PATIENT_SCORE_HEART_RATE}?.interpretation == PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE
                // Each flag is true only when a matching input exists and is marked unacceptable,
                // because a missing input compares null and gives false. Respiration also counts
                // PaCO2, and WBC also counts bands.
                val unacceptedRespirationRate = (score.derived_from?.find { it.name == PatientConstants.PATIENT_SCORE_RESPIRATION_RATE}?.interpretation == PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE)
                        || (score.derived_from?.find { it.name == PatientConstants.PATIENT_SCORE_PACO2}?.interpretation == PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE)
                val unacceptedTemperature = score.derived_from?.find { it.name == PatientConstants.PATIENT_SCORE_TEMPERATURE}?.interpretation == PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE
                val unacceptedWBC = (score.derived_from?.find { it.name == PatientConstants.PATIENT_SCORE_WHITE_BLOOD_CELL}?.interpretation == PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE)
                        || (score.derived_from?.find { it.name == PatientConstants.PATIENT_SCORE_BANDS}?.interpretation == PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE)

                // Criteria rows pass -1 and 0 for value and max, show the time with no risk label,
                // and are never marked stale.
                scoresData.add(ScoresData(
                        -1,
                        0,
                        result,
                        scoreName,
                    time,
                    unacceptedHeartRate,
                    unacceptedRespirationRate,
                    unacceptedTemperature,
                    unacceptedWBC,
                    false,
                    scoresData.isEmpty(),
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            listener?.displayScoresFragment(score.id)
                        }
                    }
                ))


            }
        }
    }

    /**
     * This creates five tiles with index 0..4 at list positions 0..4. updateVitals relies on index
     * equalling position when it replaces tiles.
     */
    private fun clearVitalData() {
        log.info("Show empty vitals data")
        vitalData.clear()
        for (i in 0..4) {
            vitalData.add(
                VitalTileData(
                    TestUtil.getStringResource(context, R.string.no_data_indicator),
                    TestUtil.getStringResource(context, R.string.no_data_indicator),
                    TestUtil.getStringResource(context, R.string.no_data_indicator),
                    TestUtil.getStringResource(context, R.string.no_data_indicator),
                    i
                )
            )
        }
    }

    /**
     * Each incoming vital replaces the tile with the same index, and vitals not in the update keep
     * their previous tile. Each vital index must be one of the existing tile indexes, since the !!
     * throws when no tile matches.
     */
    private fun updateVitals(context: Context, patient: DirectoryNode) {
        patient.vitals?.let {
            for (newVital in it) {
                vitalData.find { tile ->
                    tile.index == newVital.index
                }!!.let { tile ->
                    vitalData.set(tile.index, VitalTileData.createNewVitalTileData(context, newVital))
                }
            }
        }
    }

    /**
     * Nothing happens without a registered label view. Below API 23 the color comes from the
     * resources' getColor.
     */
    private fun setAssignedIndicatorState(isAssigned: Boolean) {
        val assignedIndicatorView: TextView = assignmentState ?: return
        if (isAssigned) {
            assignedIndicatorView.text = assignedIndicatorView.context.resources.getString(R.string.assigned_label)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                assignedIndicatorView.setTextColor(assignedIndicatorView.context.getColor(R.color.white))
            } else {
                assignedIndicatorView.setTextColor(assignedIndicatorView.context.resources.getColor(R.color.white))
            }
            assignedIndicatorView.background = assignedIndicatorView.context.getDrawable(R.drawable.assigned_bkg_rounded)
        } else {
            assignedIndicatorView.text = assignedIndicatorView.context.resources.getString(R.string.unassigned_label)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                assignedIndicatorView.setTextColor(assignedIndicatorView.context.getColor(R.color.unassigned_text_grey))
            } else {
                assignedIndicatorView.setTextColor(assignedIndicatorView.context.resources.getColor(R.color.unassigned_text_grey))
            }
            assignedIndicatorView.background = assignedIndicatorView.context.getDrawable(R.drawable.unassigned_bkg_rounded)
        }
    }

    /**
     * Without assign permission the result is false. With permission it is true for a patient not
     * assigned to this user. For an assigned patient it is true only when the assignment is
     * self-assigned.
     */
    private fun isAssignButtonVisibleInMenu(patientNode: DirectoryNode?): Boolean {
        val patientIsAssignedToThisUser = DirectoryNodeUtil.isAssignedToPatient(loggedInUser, patientNode?.objId)
        return if (loggedInUser?.hasPatientAssignPermission() == true) {
            if (patientIsAssignedToThisUser) {
                val patientAssignment = DirectoryNodeUtil.getPatientAssignment(loggedInUser, patientNode?.objId)
                patientAssignment.isSelfAssigned
            } else {
                true
            }
        } else {
            false
        }
    }

    /**
     * This reads a list from the shared preferences singleton, so the result is the same for every
     * patient.
     */
    private fun patientHasInterappLinks() :Boolean{
        return SytetixSharedPreferences.getInstance().ehrInterapp.interapp.isNotEmpty()
    }


    /**
     * This applies the menu rule to the patient currently held by roomUtil.
     */
    fun showAssignButton(): Boolean {
        return isAssignButtonVisibleInMenu(roomUtil?.patient)
    }
}
