/*
 * Holds one patient's score summary row and writes it onto a row view. A caller inflates the
 * layout from layoutResource and then passes that view to bindView. bindView shows either the
 * small dial or a no-data icon, then sets the texts, the click handler and the background, and
 * finally shows or hides four sepsis icons. Each bind sets the visibility of every view it
 * touches, so binding the same view again leaves nothing behind from an earlier row.
 */
package com.sytetix.android.ui.patient

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sytetix.android.R
import com.sytetix.android.ui.widgets.MewsDial

/**
 * Each nullable Boolean flag has three states: null hides its icon, true shows the "high" drawable
 * and false shows the normal one. A mewsValue of -1 means there is no score.
 */
data class ScoresData(var mewsValue: Int,
                      var maxMewsValue: Int,
                      var riskValue: MewsDial.Risk,
                      var heading: String = "",
                      var scoreText: String = "",
                      var heart: Boolean? = null,
                      var lungs: Boolean? = null,
                      var temp: Boolean? = null,
                      var wbc: Boolean? = null,
                      var stale: Boolean = false,
                      val separator: Boolean = false,
                      val onClick: View.OnClickListener) {

    fun bindView(view: View) {
        // The dial is made INVISIBLE rather than GONE, so it keeps its layout space while
        // noDataIcon is shown.
        if (this.mewsValue == -1) {
            view.findViewById<MewsDial>(R.id.smallMewsDial).visibility = View.INVISIBLE
            view.findViewById<ImageView>(R.id.noDataIcon).visibility = View.VISIBLE
        } else {
            view.findViewById<MewsDial>(R.id.smallMewsDial).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.noDataIcon).visibility = View.INVISIBLE

            // The dial is looked up by id again for each setter, and its settings are written only
            // when a score exists.
            view.findViewById<MewsDial>(R.id.smallMewsDial).setMaxMewsNumber(this.maxMewsValue)
            view.findViewById<MewsDial>(R.id.smallMewsDial).setMewsNumber(this.mewsValue)
            view.findViewById<MewsDial>(R.id.smallMewsDial).setMewsCriticality(this.riskValue)
            view.findViewById<MewsDial>(R.id.smallMewsDial).setFullVersion(false)
            view.findViewById<MewsDial>(R.id.smallMewsDial).setStale(this.stale)
        }
        view.setOnClickListener(this.onClick)
        view.findViewById<TextView>(R.id.heading).text = this.heading
        view.findViewById<TextView>(R.id.scoreText).text = this.scoreText
        // When separator is false the row gets the plain background colour, and when it is true it
        // gets the top separator drawable.
        if (!this.separator) {
            view.setBackgroundResource(R.color.list_bottom_separator_background)
        } else {
            view.setBackgroundResource(R.drawable.list_top_separator)
        }
        val heartIcon = view.findViewById<ImageView>(R.id.sepsisHeart);
        // GONE removes the icon's space, unlike INVISIBLE for the dial. For example, heart = true
        // and lungs = null shows ic_sepsis_hr_high and lets the lungs slot collapse.
        when (this.heart) {
            null -> heartIcon.visibility = View.GONE
            true -> {
                heartIcon.setImageResource(R.drawable.ic_sepsis_hr_high)
                heartIcon.visibility = View.VISIBLE
            }
            false -> {
                heartIcon.setImageResource(R.drawable.ic_sepsis_hr)
                heartIcon.visibility = View.VISIBLE
            }
        }
        val lungsIcon = view.findViewById<ImageView>(R.id.sepsisLungs);
        when (this.lungs) {
            null -> lungsIcon.visibility = View.GONE
            true -> {
                lungsIcon.setImageResource(R.drawable.ic_sepsis_rr_high)
                lungsIcon.visibility = View.VISIBLE
            }
            false -> {
                lungsIcon.setImageResource(R.drawable.ic_sepsis_rr)
                lungsIcon.visibility = View.VISIBLE
            }
        }
        val tempIcon = view.findViewById<ImageView>(R.id.sepsisTemp);
        when (this.temp) {
            null -> tempIcon.visibility = View.GONE
            true -> {
                tempIcon.setImageResource(R.drawable.ic_sepsis_temp_high)
                tempIcon.visibility = View.VISIBLE
            }
            false -> {
                tempIcon.setImageResource(R.drawable.ic_sepsis_temp)
                tempIcon.visibility = View.VISIBLE
            }
        }
        val wbcIcon = view.findViewById<ImageView>(R.id.sepsisWbc);
        when (this.wbc) {
            null -> wbcIcon.visibility = View.GONE
            true -> {
                wbcIcon.setImageResource(R.drawable.ic_sepsis_wbc_high)
                wbcIcon.visibility = View.VISIBLE
            }
            false -> {
                wbcIcon.setImageResource(R.drawable.ic_sepsis_wbc)
                wbcIcon.visibility = View.VISIBLE
            }
        }
    }
    /**
     * The inflated layout must contain every id that bindView looks up. If one is missing,
     * findViewById returns null and the property access on it throws.
     */
    fun layoutResource(): Int {
        return R.layout.patient_score_summary
    }
}
