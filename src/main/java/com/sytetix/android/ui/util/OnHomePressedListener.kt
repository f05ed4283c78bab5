/*
 * Callback contract for short and long presses of the home key.
 */
package com.sytetix.android.ui.util

interface OnHomePressedListener {
    fun onHomeLongPressed()

    fun onHomePressed()
}
