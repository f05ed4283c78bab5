/*
 * Shows a delegate's options in a vertical RecyclerView and, when asked, passes the selected
 * positions back to that delegate. The host must set delegate before the view is created, because
 * onCreateView builds the adapter from it.
 */
package com.sytetix.android.me.menu.settings.selection

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sytetix.android.R

open class SytetixMeSelectionFragment : Fragment() {
    lateinit var delegate : SelectionDelegate
    var selected:  List<Any> = ArrayList()
    private lateinit var recyclerView: RecyclerView
    private lateinit var selectableAdapter: SelectableAdapter

    /**
     * Works only after onCreateView has built the adapter; positions arrive in ascending order.
     */
    fun onSelectionComplete() {
        delegate.onCompleted(selectableAdapter.getSelected())
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context: Context = activity

        selectableAdapter = SelectableAdapter(context, delegate)
        val view = inflater!!.inflate(getLayout(), container, false)

        recyclerView = view.findViewById<RecyclerView>(getRecyclerViewId())
        val linearLayout = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayout
        recyclerView.adapter = selectableAdapter

        return view
    }

    /**
     * Subclasses may swap the layout, but the id from getRecyclerViewId must name a RecyclerView
     * inside it.
     */
    open fun getLayout() = R.layout.fragment_selection

    open fun getRecyclerViewId() = R.id.recycler_view
}
