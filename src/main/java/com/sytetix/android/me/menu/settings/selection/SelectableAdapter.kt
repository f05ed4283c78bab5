/*
 * Turns a SelectionDelegate into a checkable list, with one BinarySetting per delegate position
 * seeded with that position's label and initial state. The adapter listens to every entry. Changes
 * come back through canChange and onChanged, where the delegate's minimum count and single-choice
 * rules are enforced, while plain clicks go straight to the delegate. getSelected reads which
 * positions are currently on so the fragment can report them.
 */
package com.sytetix.android.me.menu.settings.selection

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.sytetix.android.me.menu.settings.adapter.AdapterUtil
import com.sytetix.android.me.menu.settings.adapter.BinarySetting
import com.sytetix.android.me.menu.settings.adapter.RecyclerViewAdapterBinder
import com.sytetix.android.me.menu.settings.adapter.createCheckBinarySettingViewHolder

open class SelectableAdapter(val context: Context, val delegate: SelectionDelegate) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    BinarySetting.BinarySettingEvents {

    /**
     * An entry's index here equals its delegate position, and both getSelected and the delegate
     * callbacks rely on that.
     */
    private val displayObjects = ArrayList<BinarySetting>()

    init {
        if (delegate.count > 0) {
            for (i in 0 until delegate.count) {
                val entry = BinarySetting()
                entry.listener = this
                entry.on = delegate.initiallySelected(i)
                entry.displayKey = delegate.getDisplayString(i)
                displayObjects.add(entry)
            }
        }
    }

    override fun getItemCount(): Int {
        return displayObjects.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val displayObject = displayObjects[position]

        // Only entries that implement RecyclerViewAdapterBinder bind themselves; dividers are
        // configured for every position either way.
        if (displayObject is RecyclerViewAdapterBinder) {
            displayObject.onBindViewHolder(holder, position)
        }

        AdapterUtil.configureDividers(displayObjects, position, holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return createCheckBinarySettingViewHolder(inflater, parent)
    }

    override fun onClicked(binarySetting: BinarySetting, position: Int) {
        delegate.onClicked(context, position)
    }

    override fun onChanged(binarySetting: BinarySetting, position: Int, newState: Boolean) {
        // In exclusive mode an entry that is on clears every other entry that is on and refreshes
        // those rows; for example, selecting position 2 while 0 is on leaves only 2 selected.
        if (delegate.isExclusive() && binarySetting.on) {
            displayObjects.forEachIndexed { index, setting ->
                if (index != position && setting.on) {
                    setting.on = false
                    notifyItemChanged(index)
                }
            }
        }
        notifyItemChanged(position)
    }

    override fun canChange(binarySetting: BinarySetting, position: Int): Boolean {
        // Count the selections that would remain after toggling the item at position
        var onCount = 0
        displayObjects.forEachIndexed { index, displayObject ->
            if ((position == index && (!displayObject.on)) || (position != index && displayObject.on)) {
                onCount++
            }
        }
        return onCount >= delegate.minimumSelections()
    }

    /**
     * A single view type matches onCreateViewHolder, which always builds the check-style holder.
     */
    override fun getItemViewType(position: Int): Int = 0

    fun getSelected(): MutableList<Int> {
        val selected = ArrayList<Int>()
        displayObjects.forEachIndexed { index, setting ->
            if (setting.on) {
                selected.add(index)
            }
        }
        return selected
    }
}
