/*
 * Lists two reminder data kinds, Interval and MaxPlays, with no extra state.
 */
package com.sytetix.android.me.menu.settings

enum class ReminderDataType {
    Interval,
    MaxPlays
}
