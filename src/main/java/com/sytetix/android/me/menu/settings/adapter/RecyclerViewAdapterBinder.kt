/*
 * Lets each list item bind its own data into the adapter's view holder.
 */
package com.sytetix.android.me.menu.settings.adapter

import android.support.v7.widget.RecyclerView

interface  RecyclerViewAdapterBinder {
    fun onBindViewHolder(viewHolder : RecyclerView.ViewHolder, position: Int)
}
