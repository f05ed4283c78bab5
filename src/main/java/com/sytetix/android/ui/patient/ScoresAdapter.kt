package com.sytetix.android.ui.patient

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Reassigning data does not notify the RecyclerView, so the caller must trigger a refresh.
 */
class ScoresAdapter(val context : Context, var data: List<ScoresData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * RecyclerView Adapter class file for generating display items to the scores section based on layouts defined in the ScoresData class
     */

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflate a specific item for the data item in question
        val itemView = LayoutInflater.from(context).inflate(viewType, parent, false)

        // return a ViewHolder
        return ViewHolder(itemView)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    // Initial view holder that extends off of the view itself and will manipulate all views based on calls to
        // bindView

    }

    /**
     * The view type is the item's layout resource id, which onCreateViewHolder inflates directly.
     */
    override fun getItemViewType(position: Int): Int {
        return data[position].layoutResource()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Populate data into an inflated view based on Data type sent to ScoresData

        // Get the item at this position
        val item = data[position]

        // Populate the data into view
        // Views are recycled and the holder caches nothing, so bindView must set every field it
        // uses on each call.
        item.bindView(holder.itemView)

    }
}
