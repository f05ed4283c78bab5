/*
 * Shows a non-cancelable message dialog with a positive and a negative button, in one of three
 * layouts chosen by the Type enum. newInstance packs the texts and type into the fragment
 * arguments and keeps the listener in a field. onCreateView reads the arguments back, fills the
 * views and wires both buttons to onClick. onClick reports the choice with the fragment tag and
 * any attached extra object, then dismisses.
 */
package com.sytetix.android.ui.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytetix.android.R;

public class TwoButtonDialogFragment extends BaseDialogFragment {

	public interface TwoButtonMessageDialogListener {
		void onDialogPositiveAction(String tag, Object additionalInfo);
		void onDialogNegativeAction(String tag, Object additionalInfo);
	}
    /**
     * The listener is not stored in the arguments, so a fragment rebuilt from its arguments alone
     * has no listener until setListener is called again.
     */
    public static TwoButtonDialogFragment newInstance(Type type, String title, String message,
			String PositiveBtnText, String NegativeBtnText, TwoButtonMessageDialogListener listener) {
		TwoButtonDialogFragment fragment = new TwoButtonDialogFragment();
		Bundle b = new Bundle();
		b.putString("message_btn_key", message);
		b.putString(DIALOG_TITLE_KEY, title);
		b.putSerializable(DIALOG_TYPE_KEY, type);
		b.putString(POSITIVE_BTN_TEXT_KEY, PositiveBtnText);
		b.putString(NEGATIVE_BTN_TEXT_KEY, NegativeBtnText);
		fragment.setArguments(b);
        fragment.setListener(listener);
        return fragment;
	}
    
    public static TwoButtonDialogFragment newInstance(String message,
                                                      String PositiveBtnText, String NegativeBtnText, TwoButtonMessageDialogListener listener) {
        // Uses the Default type with no title; only MaterialStyle shows a title anyway.
        return newInstance(Type.Default, null, message, PositiveBtnText, NegativeBtnText, listener);
    }
    
	public static final String DIALOG_TYPE_KEY = "dialog_type_key";

	public enum Type {
		MaterialStyle,
		Default,
		Rounded
	}

    public static final String POSITIVE_BTN_TEXT_KEY = "positive_text_btn_key";
    public static final String NEGATIVE_BTN_TEXT_KEY = "negative_text_btn_key";
	public static final String DIALOG_TITLE_KEY = "dialog_title_key";
	private TwoButtonMessageDialogListener mListener;
	private Type type;

	/**
	 * Opaque to this class; it is only handed back, unchanged, in both listener calls.
	 */
	private Object additionalInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Bundle args = getArguments();
		// type is assigned before super.onCreateView, because getLayoutId reads it to choose the
		// layout.
		type = (Type) args.getSerializable(DIALOG_TYPE_KEY);
		String title = args.getString(DIALOG_TITLE_KEY);
		String subHeading = args.getString("message_btn_key");
		String positiveBtnText = args.getString(POSITIVE_BTN_TEXT_KEY);
		String negativeBtnText = args.getString(NEGATIVE_BTN_TEXT_KEY);

        View v = super.onCreateView(inflater, container , savedInstanceState);

		if(type.equals(Type.MaterialStyle)){
			TextView headingText = (TextView) v.findViewById(R.id.tv_dialog_message_title);
			headingText.setText(title);
		}

		TextView et_popup_Title = (TextView) v.findViewById(R.id.tv_dialog_message);
		et_popup_Title.setText(subHeading);
		// A null message hides the message view entirely instead of showing it empty.
		if(subHeading == null)
            et_popup_Title.setVisibility(View.GONE);

		TextView negativeAction = (TextView) v.findViewById(R.id.tv_dialog_negative_action);
		negativeAction.setOnClickListener(this);
		negativeAction.setText(negativeBtnText);

		TextView positiveAction = (TextView) v.findViewById(R.id.tv_dialog_positive_action);
		positiveAction.setOnClickListener(this);
		positiveAction.setText(positiveBtnText);

        // Back presses and outside touches do not close the dialog, so only the two buttons
        // dismiss it.
        setCancelable(false);

		return v;
	}

	public void setListener(TwoButtonMessageDialogListener mListener) {
		this.mListener = mListener;
	}

	@Override
	public int getLayoutId() {
		// Default, and also a null type, fall through to the plain two-button layout.
		if(type == Type.MaterialStyle)
			return R.layout.dialog_fragment_material_like_two_btns_popup;
		else if(type == Type.Rounded)
			return R.layout.dialog_fragment_two_btns_rounded_popup;
		return R.layout.dialog_fragment_two_btns_popup;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.tv_dialog_positive_action) {
			if(mListener != null)
				mListener.onDialogPositiveAction(getTag(), additionalInfo);
        }else if(v.getId() == R.id.tv_dialog_negative_action) {
            if(mListener != null)
                mListener.onDialogNegativeAction(getTag(),additionalInfo);
        }
		// Dismisses after either button, whether or not a listener is set.
		dismiss();
	}

	public Object getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(Object additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
}
