/*
 * Dialog that asks the user for a site code, either on first setup or when changing site, and
 * passes the typed code to a listener. The Go key and the positive button both run handleCode,
 * which sets the application's forced same-server connection update flag before calling onCode.
 * The dialog stays open afterwards, so the listener can later call onError to show a message or
 * setSiteCode to refill the field. The mode flag picks the title, the message and whether Cancel
 * and back are allowed, and it is kept in the arguments so it survives recreation. Every dismissal
 * is reported through onDismissed.
 */
package com.sytetix.android.me.configuration;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.dns.ConfigurationFromDns;
import com.sytetix.android.me.app.SytetixMeApplication;
import com.sytetix.android.ui.app.AbstractSytetixApplication;

public class ConfigureCodeDialogFragment extends DialogFragment {
    private ConfigureCodeDialogListener listener;
    private EditText editText;
    private TextView errorOutput;
    private boolean isChangeSite;
    private static final String ARG_IS_CHANGE_SITE = "isChangeSite";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Reads the mode back from the arguments. A field set directly in newInstance is lost
            // when the framework recreates the fragment, but the arguments bundle is kept.
            isChangeSite = args.getBoolean(ARG_IS_CHANGE_SITE, isChangeSite);
        }
        // The listener field is also lost on recreation, so it falls back to the ConfigureWithCode
        // singleton.
        if (listener == null) {
            listener = ConfigureWithCode.getInstance();
        }
        LayoutInflater inflater = getActivity()
                .getLayoutInflater();
        View titleView = inflater.inflate(R.layout.configure_code, null);
        editText = (EditText) titleView.findViewById(R.id.edit_text);
        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    handleCode();
                    return true;
                }
                return false;
            }
        });
        errorOutput = (TextView) titleView.findViewById(R.id.error);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialDialog_Blue)
                .setView(titleView)
                .setTitle(getTitle())
                .setMessage(getContent())
                .setCancelable(false)
                .setPositiveButton(R.string.continue_text, null);
        // Cancel exists only when changing site; first-time setup cannot be backed out of this
        // way.
        if (isChangeSite) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog configureDialog = builder.create();
        // Back closes the dialog only in change-site mode. Outside taps never close it, so
        // first-time setup ends only through code calling dismiss.
        configureDialog.setCancelable(isChangeSite);
        configureDialog.setCanceledOnTouchOutside(false);
        configureDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only after the dialog is shown, which is why the
                // wiring is done inside onShow.
                Button b = configureDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleCode();
                    }
                });
            }
        });


        return configureDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, whether by Cancel, back or dismiss().
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Refills the field after a failed attempt. It is ignored in change-site mode and before the
     * view exists.
     */
    public void setSiteCode(String code) {
        if (!isChangeSite && editText != null) {
            editText.setText(code);
        }
    }

    private int getTitle() {
        if (isChangeSite) {
            return R.string.configure_code_change_site_title;
        }
        return R.string.configure_code_first_time_title;
    }

    private int getContent() {
        if (isChangeSite) {
            return R.string.configure_code_change_site_content;
        }
        return R.string.configure_code_first_time_content;
    }

    private void handleCode() {
        // The text is passed on as typed, without trimming, and an empty string is allowed
        // through.
        String code = editText.getText().toString();

        if (listener != null) {
            SytetixMeApplication app = (SytetixMeApplication) AbstractSytetixApplication.getInstance();
            // The flag is set before onCode so it is in place for the lookup that onCode may
            // start; ConfigureWithCode sets it back to false when the lookup fails.
            app.setForceSameServerConnectionUpdate(true);
            listener.onCode(code);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focuses the field and asks for the soft keyboard, so the user can type at once.
        editText.requestFocus();
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public static ConfigureCodeDialogFragment newInstance(ConfigureCodeDialogListener listener) {
        return newInstance(listener, false);
    }

    public static ConfigureCodeDialogFragment newInstance(ConfigureCodeDialogListener listener, boolean isChangeSite) {
        ConfigureCodeDialogFragment result = new ConfigureCodeDialogFragment();
        // Set on the fragment as well as on the dialog, so the fragment's own cancel handling
        // matches the mode.
        result.setCancelable(isChangeSite);
        result.isChangeSite = isChangeSite;
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_CHANGE_SITE, isChangeSite);
        result.setArguments(args);
        result.listener = listener;
        return result;
    }

    /**
     * TRY_AGAIN and HOST_NOT_FOUND each show their own message. Any other result leaves the error
     * line unchanged, and nothing happens if the view was never created.
     */
    public void onError(ConfigurationFromDns.Result result) {
        switch (result) {
            case TRY_AGAIN:
                if (errorOutput != null) {
                    errorOutput.setVisibility(View.VISIBLE);
                    errorOutput.setText(getActivity().getString(R.string.configure_code_error_connection));
                }
                break;
            case HOST_NOT_FOUND:
                if (errorOutput != null) {
                    errorOutput.setVisibility(View.VISIBLE);
                    errorOutput.setText(getActivity().getString(R.string.configure_code_error_site_does_not_exist));
                }
                break;
            default:
                //Ignore
        }
    }

    @Override
    public void dismiss() {
        // super.dismiss runs only while the fragment is visible. The dialog itself is then closed
        // directly if it is still showing, which covers a fragment that is not visible but still
        // holds a shown dialog.
        if (isVisible()) {
            super.dismiss();
        }
        Dialog dialog = getDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // Interfaces

    public interface ConfigureCodeDialogListener {
        /**
         * Called with the raw text on each submit.
         */
        void onCode(String code);

        /**
         * Called on each dismissal of the dialog.
         */
        void onDismissed();
    }


}
