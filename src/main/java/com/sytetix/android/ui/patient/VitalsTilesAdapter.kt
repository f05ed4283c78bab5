/*
 * RecyclerView adapter that shows each VitalTileData entry as a tile inflated from vitals_tile,
 * copying its title, value, time and uom strings into four text views. The data list is read on
 * every count and bind, so edits to it reach the screen only after the RecyclerView is told of the
 * change.
 */
package com.sytetix.android.ui.patient

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.sytetix.android.R

class VitalsTilesAdapter(val context: Context, var data: MutableList<VitalTileData>) :
            RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class ViewHolder(view: View): RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.vitals_tile, parent, false))

    /**
     * All four views are looked up on each bind, and position indexes data directly, so the list
     * size must match what getItemCount last reported.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.vitalTitle).text = data[position].title
        holder.itemView.findViewById<TextView>(R.id.vitalValue).text = data[position].value
        holder.itemView.findViewById<TextView>(R.id.vitalTime).text = data[position].time
        holder.itemView.findViewById<TextView>(R.id.vitalUOM).text = data[position].uom
    }
}
