/*
 * Builds the holder for a SingleValueSetting row by inflating its layout without attaching it and
 * caching the label and value views through configure before returning.
 */
@file:JvmName("SingleValueSettingKt")

package com.sytetix.android.me.menu.settings.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import com.sytetix.android.R

fun createSingleValueSettingViewHolder(from : LayoutInflater, parent : ViewGroup) : SingleValueSetting.SingleValueSettingViewHolder {
    val rowView = from.inflate(R.layout.setting_value_type, parent, false)
    val viewHolder = SingleValueSetting.SingleValueSettingViewHolder(rowView)
    viewHolder.configure()
    return viewHolder
}
