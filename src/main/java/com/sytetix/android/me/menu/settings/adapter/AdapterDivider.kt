package com.sytetix.android.me.menu.settings.adapter

/**
 * Each default returns 0, meaning there is no such divider; AdapterUtil skips any id equal to 0.
 */
interface AdapterDivider {

    /**
     * The R.id associated with the top divider of the view from the RecyclerView.ViewHolder
     */
    fun firstDividerViewId(): Int
        = 0

    /**
     * The R.id associated with the middle divider of the the view from the RecyclerView.ViewHolder
     */
    fun middleDividerViewId(): Int
            = 0

    /**
     * The R.id associated with the bottom divider of the the view from the RecyclerView.ViewHolder
     */
    fun lastDividerViewId(): Int
            = 0
}
