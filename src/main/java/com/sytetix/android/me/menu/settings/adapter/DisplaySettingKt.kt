/*
 * Builds a DisplaySetting row holder, picking the header or description layout by type and caching
 * the text view through configure before returning it.
 */
@file:JvmName("DisplaySettingKt")

package com.sytetix.android.me.menu.settings.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import com.sytetix.android.R

fun createDisplaySettingViewHolder(from : LayoutInflater, parent : ViewGroup, type : DisplaySetting.Companion.Type) : DisplaySetting.DisplaySettingViewHolder {
    val layoutId = when(type) {
        DisplaySetting.Companion.Type.HEADER -> R.layout.setting_header_text
        DisplaySetting.Companion.Type.DESCRIPTION -> R.layout.setting_display_text
    }
    // False leaves attaching to the RecyclerView; parent only supplies layout params.
    val rowView = from.inflate(layoutId, parent, false)
    val viewHolder = DisplaySetting.DisplaySettingViewHolder(rowView)
    viewHolder.configure()
    return viewHolder

}
