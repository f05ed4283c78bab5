/*
 * Declares one callback, onSettingsUpdated, that takes no arguments and returns nothing.
 */
package com.sytetix.android.me.menu.settings

interface SettingsEvents {
    fun onSettingsUpdated()
}
