/*
 * Inflates the spacer row; a positive height overrides the layout's height, while zero or the
 * adapter's default of -1 keeps it.
 */
@file:JvmName("EmptySpaceKt")

package com.sytetix.android.me.menu.settings.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import com.sytetix.android.R

fun createEmptySpaceViewHolder(from : LayoutInflater, parent : ViewGroup, height : Int) : EmptySpace.EmptySpaceViewHolder{
    val view = from.inflate(R.layout.empty_view, parent, false)
    if (height > 0) {
        view.layoutParams.height = height
    }
    return  EmptySpace.EmptySpaceViewHolder(view)
}
