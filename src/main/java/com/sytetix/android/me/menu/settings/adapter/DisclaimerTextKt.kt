/*
 * Inflates the disclaimer layout without attaching it to parent and configures the holder so
 * binding can set its text.
 */
@file:JvmName("DisclaimerTextKt")

package com.sytetix.android.me.menu.settings.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.sytetix.android.R

fun createDisclaimerTextViewHolder(from: LayoutInflater, parent: ViewGroup): DisclaimerText.DisclaimerTextViewHolder {
    return DisclaimerText.DisclaimerTextViewHolder(from.inflate(R.layout.setting_disclaimer_text, parent, false)).apply { configure() }
}
