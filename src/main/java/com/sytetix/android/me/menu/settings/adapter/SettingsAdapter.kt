/*
 * Drives a RecyclerView over a mixed list of settings objects. getItemViewType maps each object's
 * class, and a DisplaySetting's type, to an int code. onCreateViewHolder turns that code into a
 * holder from the matching factory. onBindViewHolder lets the item fill the holder if it
 * implements RecyclerViewAdapterBinder, then sets dividers for that position. displayObjects and
 * emptySpaceHeight are public and mutable, and the RecyclerView only picks up changes through the
 * adapter's notify calls.
 */
package com.sytetix.android.me.menu.settings.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class SettingsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Items may be of any type, but an object whose class getItemViewType does not match throws
     * when it is laid out.
     */
    var displayObjects = mutableListOf<Any>()

    /**
     * Passed to each spacer holder when it is created, where -1 keeps the layout height. Changing
     * it does not resize spacers that already exist.
     */
    var emptySpaceHeight = -1

    private companion object {
        const val HEADER_VIEW_TYPE = 1
        const val DISPLAY_TEXT_TYPE = 2
        const val TOGGLE_VIEW_TYPE = 3
        const val SINGLE_VALUE_VIEW_TYPE = 4
        const val EMPTY_VIEW_TYPE = 5
        const val DISCLAIMER_VIEW_TYPE = 6
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val from = LayoutInflater.from(parent.context)
        return when(viewType) {
            HEADER_VIEW_TYPE -> createDisplaySettingViewHolder(from, parent, DisplaySetting.Companion.Type.HEADER)
            DISPLAY_TEXT_TYPE -> createDisplaySettingViewHolder(from, parent, DisplaySetting.Companion.Type.DESCRIPTION)
            TOGGLE_VIEW_TYPE-> createToggleSettingViewHolder(from, parent)
            SINGLE_VALUE_VIEW_TYPE -> createSingleValueSettingViewHolder(from, parent)
            EMPTY_VIEW_TYPE -> createEmptySpaceViewHolder(from, parent, emptySpaceHeight)
            DISCLAIMER_VIEW_TYPE -> createDisclaimerTextViewHolder(from, parent)

            else ->  throw RuntimeException("Setting adapter encountered unexpected view type");
        }
    }

    override fun getItemViewType(position: Int): Int {
        when(displayObjects[position]) {
            is BinarySetting -> { return TOGGLE_VIEW_TYPE}
            is DisplaySetting -> {
                val item = displayObjects[position] as DisplaySetting
                when (item.type) {
                    DisplaySetting.Companion.Type.HEADER -> return HEADER_VIEW_TYPE
                    DisplaySetting.Companion.Type.DESCRIPTION -> return DISPLAY_TEXT_TYPE
                }
            }
            is SingleValueSetting -> { return SINGLE_VALUE_VIEW_TYPE}
            is EmptySpace -> { return EMPTY_VIEW_TYPE}
            is DisclaimerText -> {return DISCLAIMER_VIEW_TYPE}
                else -> { throw RuntimeException("Settings adapter encountered unexpected object") }
        }
    }

    override fun getItemCount(): Int {
        return displayObjects.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = displayObjects[position]
        // Items that do not implement the binder, such as EmptySpace, get no binding, but dividers
        // are still configured.
        if (item is RecyclerViewAdapterBinder) {
            item.onBindViewHolder(holder, position)
        }

        AdapterUtil.configureDividers(displayObjects, position, holder)
    }
}
