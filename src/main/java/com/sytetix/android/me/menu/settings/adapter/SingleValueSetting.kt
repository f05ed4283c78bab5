/*
 * A label-and-value settings row whose whole-row click goes to an optional listener; it also
 * supplies the ids of its top, middle and bottom divider views.
 */
package com.sytetix.android.me.menu.settings.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.sytetix.android.R

class SingleValueSetting() : Setting(), RecyclerViewAdapterBinder, AdapterDivider {

    interface SingleValueSettingEvents {
        fun onClicked()
    }

    class SingleValueSettingViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        fun configure() {
            textView = itemView.findViewById(R.id.text)
            value = itemView.findViewById(R.id.value)
        }

        fun onBindViewHolder(setting: SingleValueSetting, position: Int) {
            textView?.text = setting.displayKey
            value?.text = setting.displayValue
            // The listener is read at click time, so a listener set after binding still takes
            // effect. The lambda is replaced on each bind, so a recycled row calls the setting it
            // was last bound to.
            itemView.setOnClickListener { _ : View? -> setting.listener?.onClicked() }
        }

        var rootView: View? = null
        var textView: TextView? = null
        var value : TextView? = null
    }

    var listener : SingleValueSettingEvents? = null

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as? SingleValueSettingViewHolder)?.onBindViewHolder(this, position)
    }

    override fun firstDividerViewId(): Int {
        return R.id.top_divider
    }

    override fun middleDividerViewId(): Int {
        return R.id.middle_divider
    }

    override fun lastDividerViewId(): Int {
        return R.id.bottom_divider
    }
}
