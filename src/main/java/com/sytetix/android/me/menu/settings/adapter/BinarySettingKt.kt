/*
 * Builds the two BinarySetting holders by inflating their layouts without attaching them to
 * parent, since RecyclerView attaches rows itself. Each holder is configured before it is
 * returned, so its view fields are set before binding.
 */
@file:JvmName("BinarySettingKt")

package com.sytetix.android.me.menu.settings.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.sytetix.android.R

fun createToggleSettingViewHolder(from: LayoutInflater, parent: ViewGroup): BinarySetting.ToggleSettingViewHolder{
    return BinarySetting.ToggleSettingViewHolder(from.inflate(R.layout.setting_toggle_type, parent, false)).apply {
        configure()
    }
}

fun createCheckBinarySettingViewHolder(from: LayoutInflater, parent: ViewGroup): BinarySetting.CheckSettingViewHolder {
    return BinarySetting.CheckSettingViewHolder(from.inflate(R.layout.setting_check_type, parent, false)).apply {
        configure()
    }
}
