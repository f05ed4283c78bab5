/*
 * Sets the top, middle and bottom divider views of a RecyclerView row from the AdapterDivider
 * status of its neighbours. Items that are not AdapterDivider are left untouched, and a divider id
 * of 0 skips that divider. For example, with [X, A, B] where only A and B are dividers: A at 1
 * shows its top (X precedes it) and middle (B follows) but hides its bottom. B at 2 hides its top
 * (A precedes it) and middle, and shows its bottom because it is last.
 */
package com.sytetix.android.me.menu.settings.adapter

import android.support.v7.widget.RecyclerView
import android.view.View

object AdapterUtil {

    /**
     * position must be a valid index, since displayObjects[position] is read without a bounds
     * check.
     */
    fun configureDividers(displayObjects: List<*>, position: Int, holder: RecyclerView.ViewHolder) {
        (displayObjects[position] as? AdapterDivider)?.let { divider ->
            divider.firstDividerViewId().takeIf { it != 0 }?.let {
                // This is the fallback when the previous item is a divider or absent: the top
                // shows only at position 0.
                val isFirst = if (position == 0) View.VISIBLE else View.INVISIBLE
                val priorPosition = position - 1
                /**
                 * If the previous item is not an AdapterDivider, this one shows its top divider.
                 */
                val isFirstFlag = if (priorPosition >= 0 && displayObjects.size > priorPosition && displayObjects[priorPosition] !is AdapterDivider) {
                    View.VISIBLE
                } else {
                    isFirst
                }

                holder.itemView.findViewById<View>(divider.firstDividerViewId())?.visibility = isFirstFlag
            }

            // The middle divider shows only when the next item is also a divider, joining
            // consecutive rows.
            divider.middleDividerViewId().takeIf { it != 0 }?.let {
                val nextPosition = position + 1
                val isMiddle = if (nextPosition >= 0 && displayObjects.size > nextPosition && displayObjects[nextPosition] is AdapterDivider) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
                holder.itemView.findViewById<View>(divider.middleDividerViewId())?.visibility = isMiddle
            }

            divider.lastDividerViewId().takeIf { it != 0 }?.let {
                val nextPosition = position + 1
                // The bottom divider shows on the last row or when the next item is not a divider,
                // closing the group.
                val isLast = if (position == displayObjects.lastIndex
                    || nextPosition >= 0 && displayObjects.size > nextPosition && displayObjects[nextPosition] !is AdapterDivider
                ) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
                holder.itemView.findViewById<View>(divider.lastDividerViewId())?.visibility = isLast
            }
        }
    }

}
