/*
 * Shows a platform AlertDialog with a title, message and two buttons, configured by setting the
 * public properties before the fragment is shown. Button taps forward the fragment tag and
 * additionalInfo to the optional listener. Width, height and style change the window size and
 * theme only when set, and the theme falls back to MaterialDialog_Blue. These are plain fields,
 * not arguments, so they are not restored when the system re-creates the fragment.
 */
package com.sytetix.android.ui.widgets

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sytetix.android.R

class TwoButtonNativeDialogFragment : DialogFragment() {

    var title: String? = null
    var message: String? = null
    var positiveButton: String? = null
    var negativeButton: String? = null
    var listener: TwoButtonDialogFragment.TwoButtonMessageDialogListener? = null
    var additionalInfo: Any? = null
    var height: Int? = null
    var width: Int? = null
    var style: Int? = null
    var canceledOnTouchOutside: Boolean = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(this.activity, style ?: R.style.MaterialDialog_Blue)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(this.positiveButton) { _, _ ->
                    this.listener?.onDialogPositiveAction(tag, additionalInfo)
                }
                .setNegativeButton(this.negativeButton) { _, _ ->
                    this.listener?.onDialogNegativeAction(tag, additionalInfo)
                }
                .create()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // In a DialogFragment the dialog is built before onCreateView, so it can be configured
        // here.
        this.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        return view
    }

    override fun onResume() {
        super.onResume()
        val currentDialog = this.dialog
        if (currentDialog != null) {
            val window = currentDialog.window
            // A null width or height leaves that dimension of the window's current layout
            // unchanged.
            val layoutParams = window.attributes
            if (width != null) {
                layoutParams.width = width!!
            }
            if (height != null) {
                layoutParams.height = height!!
            }
            window.attributes = layoutParams
        }
    }

}
