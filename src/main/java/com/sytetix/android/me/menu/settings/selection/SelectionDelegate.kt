/*
 * Supplies the labels, initial states and selection rules for one settings list, and receives the
 * chosen positions on completion; the default minimum of -1 imposes no limit.
 */
package com.sytetix.android.me.menu.settings.selection

import android.content.Context

interface SelectionDelegate {
    fun getDisplayString(position: Int): String
    fun initiallySelected(position: Int):Boolean
    fun minimumSelections():Int = -1
    fun onClicked(context: Context, position: Int) {}
    fun onCompleted(selected: MutableList<Int>)
    val count: Int
    fun isExclusive(): Boolean
}
