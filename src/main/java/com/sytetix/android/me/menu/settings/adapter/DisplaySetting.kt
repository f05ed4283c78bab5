/*
 * Models a text-only settings row, either a header or a description, and copies its displayKey
 * into the row's text view when bound.
 */
package com.sytetix.android.me.menu.settings.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.sytetix.android.R

class DisplaySetting(val type : DisplaySetting.Companion.Type, displayString: String) : Setting(displayString), RecyclerViewAdapterBinder {
    companion object {
        enum class Type {
            HEADER,
            DESCRIPTION
        }
    }

    class DisplaySettingViewHolder(itemView: View)  : RecyclerView.ViewHolder(itemView) {
        fun configure() {
            textView = itemView.findViewById(R.id.text)
        }

        fun onBindViewHolder(setting: Setting) {
            textView?.text = setting.displayKey
        }

        var textView : TextView? = null
    }

    /**
     * A holder of any other class makes the safe cast yield null, so a view-type mismatch leaves
     * the row unbound rather than crashing.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as? DisplaySettingViewHolder)?.onBindViewHolder(this)
    }
}
