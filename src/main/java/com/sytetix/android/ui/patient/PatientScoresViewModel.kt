/*
 * Builds the ordered rows of a patient's score detail screen from the one score whose id matches
 * the registered id. register stores the listener, view, room utility, room and id, finds the
 * RecyclerView, then clears and rebuilds patientScoresData through updateData.
 * updateDataFromServerUpdate swaps in new room data and rebuilds the same way. updateData picks
 * sections by display style: numeric scores get a dial, tasks and components, while criteria
 * scores get tasks, criteria and risk context. Every matched score then ends with an optional
 * source link and a trailing blank header.
 */
package com.sytetix.android.ui.patient

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.support.v7.widget.RecyclerView
import android.view.View
import com.sytetix.android.lib.storage.directory.DirectoryNode
import com.sytetix.android.ui.util.DirectoryRoomUtil
import com.sytetix.android.ui.widgets.MewsDial
import com.sytetix.platform.android.me.R

class PatientScoresViewModel(application : Application) : AndroidViewModel(application) {

    /**
     * Receives the score URL when the source link row is clicked.
     */
    interface Listener {
        fun displayScoresLink(linkURL: String)
    }

    var view : View? = null

    var listener : PatientScoresViewModel.Listener? = null
    var room : DirectoryNode? = null
    var id: String = ""
    var roomUtil : DirectoryRoomUtil? = null
    private var patientScoresList : RecyclerView? = null

    /**
     * Rows in display order; updateData only appends, so callers clear the list before rebuilding
     * it.
     */
    var patientScoresData : MutableList<PatientScoresData> = mutableListOf()

    val context : Context

    init {
        // The application context is kept, so string lookups never hold a reference to an
        // activity.
        context = application.applicationContext
    }

    fun register(listener : PatientScoresViewModel.Listener, view : View?, roomUtil : DirectoryRoomUtil?, room : DirectoryNode?, id : String ) {
        this.listener = listener
        this.view = view
        this.roomUtil = roomUtil
        this.room = room
        this.id = id
        patientScoresList = view?.findViewById<RecyclerView>(R.id.patientScoresList)

        // Without this clear, each register call would append a second copy of every row.
        patientScoresData.clear()
        updateData()
    }

    fun unregister() {
        listener = null
        view = null
        patientScoresList = null
    }

    /**
     * Listener, view and id are left as they are, so the same score id is looked up again in the
     * new data.
     */
    fun updateDataFromServerUpdate(roomUtil: DirectoryRoomUtil?, room: DirectoryNode?) {
        this.room = room
        this.roomUtil = roomUtil
        patientScoresData.clear()
        updateData()
    }

    fun updateData() {
        // A null room utility, patient or score list, or no score with this id, leaves score null,
        // so no rows are added and the list stays empty.
        val score = roomUtil?.patient?.scores?.firstOrNull { it.id == id }

        // Make sure we are still talking about the same score
        if (score?.id == id) {
            // Passed to the trailing blank header; it becomes false only when a source link row is
            // added.
            var noHeader = true
            if (score.displayStyle == PatientConstants.SCORE_STYLE_NUMERIC ) {
                // MEWS Dial Details
                // Identify the risk value response from stored interpretation
                val risk = when(score.interpretation) {
                    // Any other interpretation, including null, falls through to the else branch
                    // and shows Medium.
                    PatientConstants.PATIENT_MEWS_RISK_LOW -> MewsDial.Risk.Low
                    PatientConstants.PATIENT_MEWS_RISK_MEDIUM -> MewsDial.Risk.Medium
                    PatientConstants.PATIENT_MEWS_RISK_HIGH -> MewsDial.Risk.High
                    else -> MewsDial.Risk.Medium
                }
                // Numeric scores need both value and max_value; a null here throws at the !!
                // before any dial row is added.
                val value = score.value!!
                val maxValue = score.max_value!!
                val timestamp = score.effective_timestamp
                patientScoresData.add(PatientScoresData.MewsDialData(value.toInt(), maxValue.toInt(), risk, timestamp))

                // Add portion for TASK MATCHING
                if(isNotNullOrEmpty(score.tasks)) {
                    // This header passes false explicitly, while the criteria-style headers use
                    // the single-argument form.
                    patientScoresData.add(PatientScoresData.PatientScoresHeaderData(context.getString(
                            com.sytetix.android.R.string.tasks
                    ), false))
                    // Only the first row of a section gets true, so it can be drawn differently
                    // from the rows after it; the same pattern repeats in each section.
                    var taskNoHeader = true
                    score.tasks.forEach { task ->
                        patientScoresData.add(PatientScoresData.TasksListData(task, taskNoHeader))
                        taskNoHeader = false
                    }
                }


                if(isNotNullOrEmpty(score.derived_from)) {
                    // The score name fills the format string, with "-" when the name is null.
                    val mewsNoHeaderTitle = String.format(context.getString(com.sytetix.android.R.string.mews_components), score.name
                            ?: "-")
                    patientScoresData.add(PatientScoresData.PatientScoresHeaderData(mewsNoHeaderTitle))
                    var mewsNoHeader = true
                    // Portion for MEWS is a list of the relevant details for PatientMewsData by based on DerivedFrom object
                    val sortedByIndex = score.derived_from.sortedWith(compareBy({it.index}))
                    sortedByIndex.forEach { component ->
                        patientScoresData.add(PatientScoresData.PatientMewsData(component, mewsNoHeader))
                        mewsNoHeader = false
                    }

                }
            } else if ( score.displayStyle == PatientConstants.SCORE_STYLE_CRITERIA) {
                // Display based on SIRS criteria

                // Add portion for TASK MATCHING
                if(isNotNullOrEmpty(score.tasks)) {
                    patientScoresData.add(PatientScoresData.PatientScoresHeaderData(context.getString(
                            com.sytetix.android.R.string.tasks
                    )))
                    var taskNoHeader = true
                    score.tasks.forEach { task ->
                        patientScoresData.add(PatientScoresData.TasksListData(task, taskNoHeader))
                        taskNoHeader = false
                    }
                }

                // Portion for SIRS Criteria
                //  -- Create a sorted copy before the loop
                if(isNotNullOrEmpty(score.derived_from)) {
                    // Count of unacceptable scores
                    val sortedByIndex = score.derived_from.sortedWith(compareBy({it.index}))
                    // For example, four components with two marked unacceptable put 2 into the
                    // criteria title; the count does not depend on the sort.
                    val criteriaCount = sortedByIndex.count { sirsComponent ->
                        sirsComponent.interpretation == PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE
                    }

                    val sirsNoHeaderTitle = String.format(context.getString(com.sytetix.android.R.string.sirs_criteria_met), criteriaCount)
                    patientScoresData.add(PatientScoresData.PatientScoresHeaderData(sirsNoHeaderTitle))
                    var sirsNoHeader = true
                    sortedByIndex.forEach { component ->
                        patientScoresData.add(PatientScoresData.PatientSirsData(component, sirsNoHeader))
                        sirsNoHeader = false
                    }
                }


                // Add portion for RISK CONTEXT
                if(isNotNullOrEmpty(score.risk_context)) {
                    patientScoresData.add(PatientScoresData.PatientScoresHeaderData(context.getString(
                            com.sytetix.android.R.string.risk_context
                    )))
                    var riskNoHeader = true
                    score.risk_context.forEach { riskString ->
                        patientScoresData.add(PatientScoresData.RiskContextData(riskString, riskNoHeader))
                        riskNoHeader = false
                    }
                }
            }



            // Add portion for Source Link if it exists
            val linkURL = score.score_url
            // The click listener reads listener when clicked, so after unregister the click does
            // nothing.
            if (linkURL != null) {
                val onClickListener = View.OnClickListener {
                    listener?.displayScoresLink(linkURL)
                }
                patientScoresData.add(PatientScoresData.SourceLinkData(onClickListener))
                noHeader = false
            }

            //Adding blank header at the end
            patientScoresData.add(PatientScoresData.PatientScoresHeaderData("", noHeader))
        }
    }

    fun isActivityForIntentAvailable(context: Context, intent: Intent?): Boolean {
        val packageManager = context.packageManager
        // True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
        val list: List<ResolveInfo?> = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }

    private fun isNotNullOrEmpty(list: List<*>?): Boolean {
        // A null list is treated as empty.
        return !(list ?: listOf<String>()).isEmpty()
    }
}
