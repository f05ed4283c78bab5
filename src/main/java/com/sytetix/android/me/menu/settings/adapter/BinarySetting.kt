/*
 * Models an on/off setting and binds it into one of two row styles. The switch row writes the
 * switch state back into on. The check row shows a checkmark and flips on when clicked.
 * onBindViewHolder hands this setting to whichever BinarySettingViewHolder it receives, and
 * ignores other holder types. All three divider ids are supplied, so AdapterUtil.configureDividers
 * can control every divider of these rows.
 */
package com.sytetix.android.me.menu.settings.adapter

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sytetix.android.R

class BinarySetting : Setting(),
    RecyclerViewAdapterBinder,
    AdapterDivider {

    /**
     * The two objects that bind to a [ToggleSettingViewHolder], [setting_toggle_type.xml], and
     * [CheckSettingViewHolder], [setting_check_type.xml], respectively.
     */

    var on: Boolean = false

    /**
     * When this is null, the switch row still updates on, but the check row never flips because
     * canChange cannot return true.
     */
    var listener: BinarySettingEvents? = null

    /**
     * Only onChanged must be implemented: canChange defaults to true and onClicked to a no-op.
     */
    interface BinarySettingEvents {
        fun onChanged(binarySetting: BinarySetting, position: Int, newState: Boolean)
        fun canChange(binarySetting: BinarySetting, position: Int): Boolean {
            return true
        }

        fun onClicked(binarySetting: BinarySetting, position: Int) {}
    }

    class ToggleSettingViewHolder(itemView: View) : BinarySettingViewHolder(itemView) {
        var switch: SwitchCompat? = null
        var textView: TextView? = null

        override fun configure() {
            switch = itemView.findViewById(R.id.toggle_switch)
            textView = itemView.findViewById(R.id.text)
        }

        override fun onBindViewHolder(binarySetting: BinarySetting, position: Int) {
            // Both listeners are cleared before the state is restored, so setting isChecked on a
            // recycled holder fires neither a previous setting's callback nor this one's.
            switch?.setOnCheckedChangeListener(null)
            itemView.setOnClickListener(null)
            textView?.text = binarySetting.displayKey
            switch?.isChecked = binarySetting.on
            // on is updated before the listener hears of the change, and the captured bind
            // position is reported.
            switch?.setOnCheckedChangeListener { _, isChecked ->
                binarySetting.on = isChecked
                binarySetting.listener?.onChanged(binarySetting, position, isChecked)
            }
            itemView.setOnClickListener {
                binarySetting.listener?.onClicked(binarySetting, position)
            }
        }
    }

    class CheckSettingViewHolder(itemView: View) : BinarySettingViewHolder(itemView) {
        var textView: TextView? = null
        private var reminderCheck: ImageView? = null

        override fun configure() {
            textView = itemView.findViewById(R.id.text)
            reminderCheck = itemView.findViewById(R.id.reminder_check)
        }

        override fun onBindViewHolder(binarySetting: BinarySetting, position: Int) {
            itemView.setOnClickListener(null)
            textView?.text = binarySetting.displayKey
            reminderCheck?.visibility = if (binarySetting.on) View.VISIBLE else View.INVISIBLE

            // When canChange is true, on flips and then onClicked runs before onChanged. Otherwise
            // only onClicked runs.
            itemView.setOnClickListener {
                if (binarySetting.listener?.canChange(binarySetting, position) == true) {
                    binarySetting.on = !binarySetting.on
                    binarySetting.listener?.onClicked(binarySetting, position)
                    binarySetting.listener?.onChanged(binarySetting, position, binarySetting.on)
                } else {
                    binarySetting.listener?.onClicked(binarySetting, position)
                }
            }
        }
    }

    /**
     * configure must run before binding, or the view fields stay null and binding changes nothing
     * visible.
     */
    abstract class BinarySettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun configure()
        abstract fun onBindViewHolder(binarySetting: BinarySetting, position: Int)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as? BinarySettingViewHolder)?.onBindViewHolder(this, position)
    }

    override fun firstDividerViewId(): Int {
        return R.id.top_divider
    }

    override fun lastDividerViewId(): Int {
        return R.id.bottom_divider
    }

    override fun middleDividerViewId(): Int {
        return R.id.middle_divider
    }

}
