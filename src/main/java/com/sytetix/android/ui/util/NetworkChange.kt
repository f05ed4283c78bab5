/*
 * Callback invoked when a network connection is made, given an integer type.
 */
package com.sytetix.android.ui.util

interface NetworkChange {
    fun onConnected(type: Int)
}
