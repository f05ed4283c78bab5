/*
 * Declares a single callback that takes an Android Message and returns a Boolean.
 */
package com.sytetix.android.me.app

import android.os.Message

interface ResetWaitBehavior {
    fun onWaitForMessage(message: Message): Boolean
}
