/*
 * A two-button alert dialog that cannot be cancelled. Its title, message and button labels travel
 * in its arguments bundle, and its clicks and dismissal are reported to a listener. Build it with
 * newInstance, because onCreateDialog reads all four strings from getArguments and calls the
 * listener set there.
 */
package com.sytetix.android.ui.menu.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.sytetix.android.R;

public class EnableFingerprintAlertDialog extends DialogFragment {

    /**
     * Set by newInstance or setListener and not stored in the arguments bundle. Every callback
     * below calls it directly, so it must be set before the dialog is shown or dismissed.
     */
    EnableFingerprintDialogListener listener;

    /**
     * Bundle keys that newInstance writes and onCreateDialog reads back.
     */
    private static final String DIALOG_TITLE = "dialog_title_key";
    private static final String DIALOG_MESSAGE = "dialog_message_key";
    private static final String POSITIVE_BTN_TEXT_KEY = "positive_text_btn_key";
    private static final String NEGATIVE_BTN_TEXT_KEY = "negative_text_btn_key";

    public EnableFingerprintAlertDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is created first and then configured through setTitle, setMessage and
        // setButton rather than through the builder.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.SytetixMaterialDesignAlertDialogStyle).create();
        Bundle bundle = getArguments();
        String dialogTitle = bundle.getString(DIALOG_TITLE);
        String dialogMessage = bundle.getString(DIALOG_MESSAGE);
        String positiveButtonText = bundle.getString(POSITIVE_BTN_TEXT_KEY);
        String negativeButtonText = bundle.getString(NEGATIVE_BTN_TEXT_KEY);
        alertDialog.setTitle(dialogTitle);
        alertDialog.setMessage(dialogMessage);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositiveButtonClick();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegativeButtonClick();
            }
        });

        // The back key and outside touches will not close it, so the buttons are the user's way
        // out.
        setCancelable(false);

        return alertDialog;
    }

    public static EnableFingerprintAlertDialog newInstance(String dialogTitle, String dialogMessage,
                                                           String positiveBtnText, String negativeBtnText,
                                                           EnableFingerprintDialogListener listener) {
        EnableFingerprintAlertDialog enableFingerprintAlertDialog = new EnableFingerprintAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_TITLE, dialogTitle);
        bundle.putString(DIALOG_MESSAGE, dialogMessage);
        bundle.putString(POSITIVE_BTN_TEXT_KEY, positiveBtnText);
        bundle.putString(NEGATIVE_BTN_TEXT_KEY, negativeBtnText);
        enableFingerprintAlertDialog.setArguments(bundle);
        enableFingerprintAlertDialog.setListener(listener);
        return enableFingerprintAlertDialog;
    }

    public void setListener(EnableFingerprintDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also runs after either button, because alert dialog buttons dismiss the dialog. The
        // listener therefore sees a click callback followed by onDismiss.
        super.onDismiss(dialog);
        listener.onDismiss();
    }

    /**
     * Callbacks to the host: one per button, plus onDismiss for each time the dialog closes.
     */
    public interface EnableFingerprintDialogListener {
        void onPositiveButtonClick();

        void onNegativeButtonClick();

        void onDismiss();
    }

}
