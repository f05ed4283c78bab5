/*
 * Shows PatientCodeListData rows in a RecyclerView, one inflated item layout per row.
 * onCreateViewHolder only inflates the layout and wraps it in a plain holder. onBindViewHolder
 * then looks up the icon, header and value views by id on each bind and fills them from the row at
 * that position.
 */
package com.sytetix.android.ui.patient

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sytetix.android.R

class PatientCodeListAdapter(val context: Context, var data: List<PatientCodeListData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.patient_code_list_item, parent, false)
        return PatientCodeListAdapter.ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView.findViewById(R.id.contentImage) as ImageView).setImageResource(data[position].icon)
        (holder.itemView.findViewById(R.id.patientListItemHeader) as TextView).setText(context.resources.getString(data[position].title))
        (holder.itemView.findViewById(R.id.patientListItemValue) as TextView).setText(data[position].value)

        // Only the final row, at index data.size - 1, gets the separator background.
        if (position == data.size - 1) {
            holder.itemView.setBackgroundResource(R.drawable.list_top_separator)
        }
    }
}
