/*
 * A spacer item for the settings list whose equality and hash follow a string id; the no-argument
 * constructor picks a random UUID, so two default spacers compare unequal.
 */
package com.sytetix.android.me.menu.settings.adapter

import android.support.v7.widget.RecyclerView
import android.view.View

import java.util.UUID

class EmptySpace (private val guid : String) {

    constructor() : this(UUID.randomUUID().toString())

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EmptySpace

        if (guid != other.guid) return false

        return true
    }

    override fun hashCode(): Int {
        return guid.hashCode()
    }

    class EmptySpaceViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

    }
}
