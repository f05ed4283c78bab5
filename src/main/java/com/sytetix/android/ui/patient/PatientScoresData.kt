/*
 * Holds the row models for a patient scores list, one subclass per row type, each able to fill in
 * its own row view. Each subclass reports a layout through layoutResource and fills a view
 * inflated from that layout in bindView. The base class supplies shared helpers for text colors
 * and per-score icons. The two score rows call resetColorsToDefault first, then set value colors,
 * and apply setStaleState last. That order matters because the stale helper only ever applies the
 * grey stale color and never restores it.
 */
package com.sytetix.android.ui.patient

import android.support.v4.content.ContextCompat
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sytetix.android.R
import com.sytetix.android.ui.widgets.MewsDial
import com.sytetix.protocol.vap.datamodel.DerivedFrom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.logging.Logger

sealed class PatientScoresData {
    /**
     * Used by PatientMewsData to record when an interpretation is not recognized and the low color
     * is used instead.
     */
    val log = Logger.getLogger(PatientScoresData::class.java.name)

    /**
     * Does nothing when stale is false, so the previous colors stay unless the caller resets them
     * first. The slash and mewsValue2 lookups use safe calls so this also works on layouts that
     * lack those views.
     */
    fun setStaleState(view: View, stale: Boolean) {
        if (stale) {
            val staleColor = ContextCompat.getColor(view.context, R.color.mews_stale)
            view.findViewById<TextView>(R.id.mewsTitle).setTextColor(staleColor)
            view.findViewById<TextView>(R.id.mewsTime).setTextColor(staleColor)
            view.findViewById<TextView>(R.id.mewsValue).setTextColor(staleColor)
            view.findViewById<TextView>(R.id.slash)?.setTextColor(staleColor)
            view.findViewById<TextView>(R.id.mewsValue2)?.setTextColor(staleColor)
            view.findViewById<TextView>(R.id.mewsUOM).setTextColor(staleColor)
        }
    }

    /**
     * Sets title, both values and slash to black, and time and unit to the prompt text color. The
     * score rows then overwrite the mewsValue color from the interpretation.
     */
    fun resetColorsToDefault(view: View) {
        view.findViewById<TextView>(R.id.mewsTitle).setTextColor(ContextCompat.getColor(view.context, R.color.black))
        view.findViewById<TextView>(R.id.mewsTime).setTextColor(ContextCompat.getColor(view.context, R.color.room_vitals_prompt_text))
        view.findViewById<TextView>(R.id.mewsValue).setTextColor(ContextCompat.getColor(view.context, R.color.black))
        view.findViewById<TextView>(R.id.mewsValue2)?.setTextColor(ContextCompat.getColor(view.context, R.color.black))
        view.findViewById<TextView>(R.id.slash)?.setTextColor(ContextCompat.getColor(view.context, R.color.black))
        view.findViewById<TextView>(R.id.mewsUOM).setTextColor(ContextCompat.getColor(view.context, R.color.room_vitals_prompt_text))
    }

    /**
     * Returns a drawable id for the normal state of a score. White blood cell and bands share one
     * icon; respiration rate and PATIENT_SCORE_PACO2 share another. Any other name gets the
     * generic ic_sepsis.
     */
    fun setAcceptableIcon(scoreName: String): Int {
        return when (scoreName) {
            PatientConstants.PATIENT_SCORE_WHITE_BLOOD_CELL -> R.drawable.ic_sepsis_wbc
            PatientConstants.PATIENT_SCORE_BANDS -> R.drawable.ic_sepsis_wbc
            PatientConstants.PATIENT_SCORE_TEMPERATURE -> R.drawable.ic_sepsis_temp
            PatientConstants.PATIENT_SCORE_RESPIRATION_RATE -> R.drawable.ic_sepsis_rr
            PatientConstants.PATIENT_SCORE_PACO2 -> R.drawable.ic_sepsis_rr
            PatientConstants.PATIENT_SCORE_HEART_RATE -> R.drawable.ic_sepsis_hr
            else -> R.drawable.ic_sepsis
        }
    }

    /**
     * High-state counterpart of setAcceptableIcon with the same pairings. Unknown names fall back
     * to the same generic ic_sepsis, so they look the same in both states.
     */
    fun setUnacceptableIcon(scoreName: String): Int {
        return when (scoreName) {
            PatientConstants.PATIENT_SCORE_WHITE_BLOOD_CELL -> R.drawable.ic_sepsis_wbc_high
            PatientConstants.PATIENT_SCORE_BANDS -> R.drawable.ic_sepsis_wbc_high
            PatientConstants.PATIENT_SCORE_TEMPERATURE -> R.drawable.ic_sepsis_temp_high
            PatientConstants.PATIENT_SCORE_RESPIRATION_RATE -> R.drawable.ic_sepsis_rr_high
            PatientConstants.PATIENT_SCORE_PACO2 -> R.drawable.ic_sepsis_rr_high
            PatientConstants.PATIENT_SCORE_HEART_RATE -> R.drawable.ic_sepsis_hr_high
            else -> R.drawable.ic_sepsis
        }
    }

    /**
     * bindView expects a view inflated from the layout that layoutResource returns, because its
     * non-null view lookups must find those ids.
     */
    abstract fun layoutResource(): Int
    abstract fun bindView(view: View)

    /**
     * The date patterns use SimpleDateFormat syntax: two-digit month/day/year, a dash, then the
     * time. "h" gives a 12-hour hour with no leading zero plus an AM/PM marker, and "H" gives a
     * 24-hour hour with no leading zero.
     */
    companion object Constants {
        val DATE_FORMAT_DASH_12HOUR = "MM/dd/yy - h:mm a"
        val DATE_FORMAT_DASH_24HOUR = "MM/dd/yy - H:mm"
        // Compared against DerivedFrom.status to decide whether a score row is drawn in the stale
        // color.
        val SCORE_STALE_STATE = "stale"
    }

    /**
     * Section heading row. Unlike the other rows, separator defaults to true here.
     */
    data class PatientScoresHeaderData(
            var heading: String,
            var separator: Boolean = true) : PatientScoresData() {
        override fun layoutResource() = R.layout.patient_scores_header

        override fun bindView(view: View) {
            val headerText = view.findViewById<TextView>(R.id.patientScoresHeadingText)
            headerText.text = heading

            // When separator is false the row gets a flat color background. When it is true it
            // gets the header_top_separator drawable.
            if (!separator) {
                view.setBackgroundResource(R.color.header_bottom_separator_background)
            } else if (separator) {
                view.setBackgroundResource(R.drawable.header_top_separator)
            }

        }

    }

    /**
     * Pushes the score, maximum and risk into the MewsDial widget. isStale is always set to false
     * here, and staleTimeValue is shown as a time of day only.
     */
    data class MewsDialData(
            var score: Int,
            var maxValue: Int,
            var risk: MewsDial.Risk,
            var staleTimeValue: Date) : PatientScoresData() {
        override fun layoutResource() = R.layout.patient_scores_dial

        override fun bindView(view: View) {
            with(view.findViewById<MewsDial>(R.id.largeMewsDial)) {
                maxMewsNumber = maxValue
                mewsNumber = score
                mewsCriticality = risk
                isFullVersion = true
                isStale = false
                // Follows the device 24-hour setting. For example, "HH:mm" gives 07:05, while
                // "hh:mm aa" gives 07:05 AM.
                val pattern = if (DateFormat.is24HourFormat(view.context)) "HH:mm" else "hh:mm aa"
                val formatter = SimpleDateFormat(pattern)
                staleTime = formatter.format(staleTimeValue).toString()
            }
        }

    }

    /**
     * Plain task row holding only a title. Its background follows the same separator rule as the
     * other list rows.
     */
    data class TasksListData(
            var title: String,
            var separator: Boolean = false) : PatientScoresData() {
        override fun layoutResource() = R.layout.tasks_list_item

        override fun bindView(view: View) {
            val headerText = view.findViewById<TextView>(R.id.tasksListItemHeader)
            headerText.text = title

            if (!separator) {
                view.setBackgroundResource(R.color.list_bottom_separator_background)
            } else if (separator) {
                view.setBackgroundResource(R.drawable.list_top_separator)
            }
        }
    }

    /**
     * Row for a score whose value and interpretation may each hold two parts split by "/". For
     * example, value "120/80" with interpretation "acceptable/unacceptable" style parts fills
     * mewsValue with "120" and mewsValue2 with "80". Each half is then colored from its matching
     * interpretation part.
     */
    data class PatientMewsData(
            var score: DerivedFrom,
            var separator: Boolean = false) : PatientScoresData() {
        override fun layoutResource() = R.layout.patient_mews_list_item

        override fun bindView(view: View) {
            resetColorsToDefault(view)
            val pattern = if (DateFormat.is24HourFormat(view.context)) Constants.DATE_FORMAT_DASH_24HOUR else Constants.DATE_FORMAT_DASH_12HOUR
            // A null or blank name shows the no-data indicator.
            view.findViewById<TextView>(R.id.mewsTitle).text = score.name.takeIf { !it.isNullOrBlank() }
                    ?: view.context.resources.getString(R.string.no_data_indicator)
            // A null timestamp shows the no-data indicator instead of a formatted date.
            view.findViewById<TextView>(R.id.mewsTime).text = score.effective_timestamp?.let { SimpleDateFormat(pattern).format(it).toString() }
                    ?: view.context.resources.getString(R.string.no_data_indicator)
            // A null value becomes a one-element list holding the no-data string, so index 0
            // always exists. A value without "/" also yields one element.
            val valuesArray = score.value?.split("/") ?: listOf(view.context.resources.getString(R.string.no_data_indicator))
            view.findViewById<TextView>(R.id.mewsValue).text = valuesArray[0]
            // Visibility is set in both branches, so a view that earlier showed two values hides
            // the second value and the slash again.
            if (valuesArray.size > 1) {
                view.findViewById<TextView>(R.id.mewsValue2).text = valuesArray[1]
                view.findViewById<TextView>(R.id.mewsValue2).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.slash).visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.mewsValue2).visibility = View.GONE
                view.findViewById<TextView>(R.id.slash).visibility = View.GONE
            }
            // An unrecognized first part is logged and colored as low, and so is the no-data
            // fallback unless it equals one of the constants.
            val interpretationArray = score.interpretation?.split("/") ?: listOf(view.context.resources.getString(R.string.no_data_indicator))
            view.findViewById<TextView>(R.id.mewsValue).setTextColor(
                when (interpretationArray[0]) {
                    PatientConstants.PATIENT_SCORE_INTERPRETATION_ACCEPTABLE -> ContextCompat.getColor(view.context, R.color.mews_data_text_low)
                    PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE -> ContextCompat.getColor(view.context, R.color.mews_data_text_high)
                    else -> {
                        log.info("No valid interpretation for scores so we default to low")
                        ContextCompat.getColor(view.context, R.color.mews_data_text_low)
                    }
                }
            )
            // With only one interpretation part, mewsValue2 keeps the black color from
            // resetColorsToDefault.
            if (interpretationArray.size > 1) {
                view.findViewById<TextView>(R.id.mewsValue2).setTextColor(
                        when (interpretationArray[1]) {
                            PatientConstants.PATIENT_SCORE_INTERPRETATION_ACCEPTABLE -> ContextCompat.getColor(view.context, R.color.mews_data_text_low)
                            PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE -> ContextCompat.getColor(view.context, R.color.mews_data_text_high)
                            else -> {
                                log.info("No valid interpretation for scores so we default to low")
                                ContextCompat.getColor(view.context, R.color.mews_data_text_low)
                            }
                        }
                )
            }
            view.findViewById<TextView>(R.id.mewsTitle).text = score.name.takeIf { !it.isNullOrBlank() }
                    ?: view.context.resources.getString(R.string.no_data_indicator)
            view.findViewById<TextView>(R.id.mewsUOM).text = score.unit ?: view.context.resources.getString(R.string.no_data_indicator)
            if (!separator) {
                view.setBackgroundResource(R.color.list_bottom_separator_background)
            } else if (separator) {
                view.setBackgroundResource(R.drawable.list_top_separator)
            }
            // Runs last so that, for a stale score, the grey overrides the interpretation colors
            // set above.
            setStaleState(view, score.status == Constants.SCORE_STALE_STATE)
        }
    }

    /**
     * Row for a single-value score. The value is not split, and an icon is chosen from the
     * interpretation and the score name.
     */
    data class PatientSirsData(
            var score: DerivedFrom,
            var separator: Boolean = false) : PatientScoresData() {
        override fun layoutResource() = R.layout.patient_sirs_list_item

        override fun bindView(view: View) {
            resetColorsToDefault(view)
            val pattern = if (DateFormat.is24HourFormat(view.context)) Constants.DATE_FORMAT_DASH_24HOUR else Constants.DATE_FORMAT_DASH_12HOUR
            // An interpretation that is neither constant uses the normal icon. For example, the
            // temperature score marked unacceptable shows ic_sepsis_temp_high.
            view.findViewById<ImageView>(R.id.sepsisIcon).setImageResource(
                    when (score.interpretation) {
                        PatientConstants.PATIENT_SCORE_INTERPRETATION_ACCEPTABLE -> setAcceptableIcon(score.name)
                        PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE -> setUnacceptableIcon(score.name)
                        else -> setAcceptableIcon(score.name)
                    }
            )
            // Only a null name falls back to the no-data indicator here. A blank name is shown as
            // it is, unlike in PatientMewsData.
            view.findViewById<TextView>(R.id.mewsTitle).text = score.name ?: view.context.resources.getString(R.string.no_data_indicator)
            view.findViewById<TextView>(R.id.mewsTime).text = score?.effective_timestamp?.let { SimpleDateFormat(pattern).format(score.effective_timestamp).toString() }
                    ?: view.context.resources.getString(R.string.no_data_indicator)
            view.findViewById<TextView>(R.id.mewsValue).text = score.value ?: view.context.resources.getString(R.string.no_data_indicator)
            // Uses the same color mapping as the first MEWS value, but an unrecognized
            // interpretation is not logged.
            view.findViewById<TextView>(R.id.mewsValue).setTextColor(
                    when (score.interpretation) {
                        PatientConstants.PATIENT_SCORE_INTERPRETATION_ACCEPTABLE -> ContextCompat.getColor(view.context, R.color.mews_data_text_low)
                        PatientConstants.PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE -> ContextCompat.getColor(view.context, R.color.mews_data_text_high)
                        else -> {
                            ContextCompat.getColor(view.context, R.color.mews_data_text_low)
                        }
                    }
            )
            view.findViewById<TextView>(R.id.mewsUOM).text = score.unit ?: view.context.resources.getString(R.string.no_data_indicator)
            if (!separator) {
                view.setBackgroundResource(R.color.list_bottom_separator_background)
            } else if (separator) {
                view.setBackgroundResource(R.drawable.list_top_separator)
            }
            // Applied after the value color so a stale score is fully greyed.
            setStaleState(view, score.status == Constants.SCORE_STALE_STATE)
        }
    }

    /**
     * Free-text risk row using the list background rule for its separator.
     */
    data class RiskContextData(
            var riskText: String,
            var separator: Boolean = false) : PatientScoresData() {
        override fun layoutResource() = R.layout.patient_risk_list_item

        override fun bindView(view: View) {
            val headerText = view.findViewById<TextView>(R.id.riskText)
            headerText.text = riskText

            if (!separator) {
                view.setBackgroundResource(R.color.list_bottom_separator_background)
            } else if (separator) {
                view.setBackgroundResource(R.drawable.list_top_separator)
            }
        }
    }

    /**
     * Attaches one listener to both the text and the link icon, so tapping either runs the same
     * action. Being a data class, its equality depends only on the listener instance.
     */
    data class SourceLinkData(val onClick: View.OnClickListener) : PatientScoresData() {
        override fun layoutResource() = R.layout.patient_mews_score_link

        override fun bindView(view: View) {
            view.findViewById<TextView>(R.id.riskText).setOnClickListener(onClick)
            view.findViewById<ImageView>(R.id.riskLink).setOnClickListener(onClick)
        }
    }
}
