/*
 * A plain text row built from a display string. Binding puts displayKey into a
 * DisclaimerTextViewHolder, and other holder types are ignored. The class does not implement
 * AdapterDivider, so configureDividers skips it and neighbouring rows count it as a non-divider.
 */
package com.sytetix.android.me.menu.settings.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.sytetix.android.R

class DisclaimerText(displayString: String)
    : Setting(displayString),
        RecyclerViewAdapterBinder {
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as? DisclaimerTextViewHolder)?.onBindViewHolder(this)
    }

    class DisclaimerTextViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var textView: TextView? = null

        fun onBindViewHolder(setting: Setting) {
            textView?.text = setting.displayKey
        }

        /**
         * This must run before binding, or textView stays null and nothing is shown.
         */
        fun configure() {
            textView = itemView.findViewById(R.id.text)
        }
    }
}
