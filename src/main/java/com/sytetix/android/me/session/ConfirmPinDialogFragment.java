package com.sytetix.android.me.session;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.EncodingUtil;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.protocol.util.StringUtil;

/**
 * Dialog fragment to confirm the current PIN.
 */
public class ConfirmPinDialogFragment extends DialogFragment implements View.OnClickListener {

	/** The pin edit text. */
	private EditText pinEditText;

	/** The confirm pin dialog listener. */
	private ConfirmPinDialogListener confirmPinDialogListener;

	/**
	 * Instantiates a new confirm pin dialog fragment.
	 */
	public ConfirmPinDialogFragment() {
		// required no-arg constructor for DialogFragment subclass
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.confirm_pin_dialog, container);
		setCancelable(false);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Button cancelButton = view.findViewById(R.id.dialog_negative_button);
		cancelButton.setOnClickListener(this);

		Button continueButton = view.findViewById(R.id.dialog_positive_button);
		continueButton.setOnClickListener(this);

		pinEditText = view.findViewById(R.id.pin_edit_text);

		return view;
	}

	/**
	 * Sets the confirm pin dialog listener.
	 * 
	 * @param confirmPinDialogListener the new confirm pin dialog listener
	 */
	public void setConfirmPinDialogListener(ConfirmPinDialogListener confirmPinDialogListener) {
		this.confirmPinDialogListener = confirmPinDialogListener;
	}

	@Override
	public void onResume() {
		super.onResume();
		pinEditText.requestFocus();
		KeyboardUtil.showSoftInput(pinEditText);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_positive_button) {
			// Callback to inform act how to continue.
			if (confirmPinDialogListener != null) {
				confirmPinDialogListener.onDialogContinueAction(pinEditText.getText().toString());
			}
			if (!validatePin(pinEditText.getText().toString())) {
				// Show error message
				pinEditText.setError(getString(R.string.pin_incorrect));
				pinEditText.setText("");
				return;
			}
		} else if (v.getId() == R.id.dialog_negative_button) {
			// Callback to inform act how to continue.
			if (confirmPinDialogListener != null) {
				confirmPinDialogListener.onDialogCancelAction();
			}
		}
		dismiss();
	}

	/**
	 * Validate pin.
	 * 
	 * @param enteredText the entered text
	 * @return true, if successful
	 */
	protected boolean validatePin(String enteredText) {
		if (StringUtil.isNullOrEmpty(enteredText)) {
			return false;
		}
		return ((AbstractSytetixActivity) getActivity()).getSytetixApp().isPinValid(EncodingUtil.encodeStringSHA256(pinEditText.getText().toString()));
	}

	/**
	 * The listener interface for receiving confirmPinDialog events, registered with
	 * <code>setConfirmPinDialogListener</code>.
	 */
	public interface ConfirmPinDialogListener {

		/**
		 * Callback for when the dialog is canceled.
		 */
		void onDialogCancelAction();

		/**
		 * Callback for when the dialog to continue.
		 * 
		 * @param enteredText the entered password.
		 */
		void onDialogContinueAction(String enteredText);
	}
}
