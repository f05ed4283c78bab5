/*
 * Base for settings rows: holds a key shown as the label and an optional value, both defaulting to
 * empty strings, plus an optional refresh callback.
 */
package com.sytetix.android.me.menu.settings.adapter

import android.content.Context

abstract class Setting {
    constructor() {
        displayKey = ""
        displayValue = ""
    }

    constructor(displayKey : String) {
        this.displayKey = displayKey
        this.displayValue = ""
    }

    constructor(displayKey: String, displayValue: String) {
        this.displayKey = displayKey
        this.displayValue = displayValue
    }

    var displayKey: String
    var displayValue: String

    var functionUpdate: ((context: Context) -> Boolean)? = null;

    /**
     * Does nothing when no functionUpdate has been set.
     */
    fun updateFromModel(context: Context) {
        functionUpdate?.invoke(context)
    }
}
