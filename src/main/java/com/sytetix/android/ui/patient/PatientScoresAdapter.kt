/*
 * Shows a list of PatientScoresData whose items may use different layouts, with each item naming
 * its layout and binding its own view.
 */
package com.sytetix.android.ui.patient

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class PatientScoresAdapter(val context: Context?, var data: List<PatientScoresData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return data.size

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(viewType, parent, false)
        return ViewHolder(view)
    }

    /**
     * The view type is the item's layout resource id. onCreateViewHolder can inflate it directly,
     * and only items with the same layout share recycled holders.
     */
    override fun getItemViewType(position: Int): Int {
        return data[position].layoutResource()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        data[position].bindView(holder.itemView)
    }
}
