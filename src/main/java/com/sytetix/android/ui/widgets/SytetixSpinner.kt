package com.sytetix.android.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.Spinner

/**
 * Spinner that also reports reselecting the current position to its OnItemSelectedListener.
 */
class SytetixSpinner : Spinner {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun setSelection(position: Int, animate: Boolean) {
        // Compared before super, because super changes selectedItemPosition.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            if (onItemSelectedListener != null) {
                // Runs after super, so the listener sees the current selected view and id.
                onItemSelectedListener.onItemSelected(this, selectedView, position, selectedItemId)
            }
        }
    }

    override fun setSelection(position: Int) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(this, selectedView, position, selectedItemId)
            }
        }
    }
}
