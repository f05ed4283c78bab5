/*
 * Shows a two-button confirmation dialog that, on the positive button, builds a voice-action URI
 * from the stored phone number and opens it through the application instance. The fragment always
 * registers itself as the base class listener. Any other listener given to setListener is kept as
 * an optional delegate and is told about both buttons after the fragment's own handling.
 * newInstance stores the number and texts in the argument Bundle, and onCreate reads the number
 * back so it survives re-creation.
 */
package com.sytetix.android.ui.widgets

import android.content.Context
import android.os.Bundle
import com.sytetix.android.R
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.interapp.actions.VoiceActionInfo

class ConfirmCallDialogFragment : TwoButtonDialogFragment(), TwoButtonDialogFragment.TwoButtonMessageDialogListener {

    private lateinit var number: String
    private var optionalListener: TwoButtonDialogFragment.TwoButtonMessageDialogListener? = null

    override fun onDialogPositiveAction(tag: String?, additionalInfo: Any?) {
        val context = AbstractSytetixApplication.getInstance()
        val sytetixUri = VoiceActionInfo.createUri(context, number)
        AbstractSytetixApplication.getInstance().openUri(sytetixUri, false)
        if (optionalListener != null) {
            optionalListener!!.onDialogPositiveAction(tag, additionalInfo)
        }
    }

    override fun onDialogNegativeAction(tag: String?, additionalInfo: Any?) {
        if (optionalListener != null) {
            optionalListener!!.onDialogNegativeAction(tag, additionalInfo)
        }
    }

    /**
     * Passing this only re-registers the fragment; any other value, null included, replaces the
     * delegate.
     */
    override fun setListener(listener: TwoButtonDialogFragment.TwoButtonMessageDialogListener?) {
        if (listener != this) {
            optionalListener = listener
        }
        super.setListener(this)
    }

    override fun setCancelable(cancelable: Boolean) {
        // The argument is ignored, so the dialog stays cancelable whatever the caller passes.
        super.setCancelable(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the key is missing from the arguments, the number set earlier by newInstance is kept.
        arguments?.getString(NUMBER_KEY)?.let { number = it }
        setListener(this)
    }

    companion object {

        private const val NUMBER_KEY = "confirm_call_number_key"

        @JvmStatic
        fun newInstance(context: Context, number: String): ConfirmCallDialogFragment {
            val confirmCallDialogFragment = ConfirmCallDialogFragment()
            confirmCallDialogFragment.number = number
            confirmCallDialogFragment.setListener(confirmCallDialogFragment)

            val args = Bundle()
            args.putString(NUMBER_KEY, number)
            // The title text is built by formatting the confirmation string with the number.
            args.putString("dialog_title_key", context.getString(R.string.call_confirmation_text, number))
            args.putSerializable("dialog_type_key", TwoButtonDialogFragment.Type.MaterialStyle)
            args.putString("positive_text_btn_key", context.getString(R.string.call_confirmation_dialog_call_button))
            args.putString("negative_text_btn_key", context.getString(R.string.cancel))
            confirmCallDialogFragment.arguments = args
            return confirmCallDialogFragment
        }
    }
}
