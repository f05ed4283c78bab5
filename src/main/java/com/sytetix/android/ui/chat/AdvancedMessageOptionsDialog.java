package com.sytetix.android.ui.chat;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.protocol.util.StringUtil;

import java.util.logging.Logger;

/**
 * Dialog for selecting the Subject and other options of a new message and associated broadcast.
 */
public class AdvancedMessageOptionsDialog extends DialogFragment implements View.OnClickListener {
    /**
     * These are argument keys. Their values go through setArguments so they come back when the
     * framework re-creates the fragment.
     */
    private static final String SUBJECT_ARG_KEY = "SUBJECT_ARG_KEY";
    private static final String IS_BROADCAST_KEY = "IS_BROADCAST_KEY";
    private static final String BROADCAST_SETUP_IS_ENABLED_KEY = "BROADCAST_SETUP_IS_ENABLED_KEY";
    private static Logger log = Logger.getLogger(AdvancedMessageOptionsDialog.class
            .getName());

    private EditText mSubjectText;
    private Switch mReplyAllSwitch;

    /**
     * Creates a new dialog with the given arguments.
     *
     * @param subject the String to display in the subject
     * @param isBroadcast if this message is a broadcast or not
     * @param brodacastSetupIsEnabled if the reply-all option can be changed
     */
    public static AdvancedMessageOptionsDialog newInstance(String subject, boolean isBroadcast, boolean brodacastSetupIsEnabled) {
        // Use this factory rather than setters, because re-creation calls only the no-arg
        // constructor and restores just the arguments bundle.
        AdvancedMessageOptionsDialog fragment = new AdvancedMessageOptionsDialog();
        Bundle args = new Bundle();
        args.putString(SUBJECT_ARG_KEY, subject);
        args.putBoolean(IS_BROADCAST_KEY, isBroadcast);
        args.putBoolean(BROADCAST_SETUP_IS_ENABLED_KEY, brodacastSetupIsEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_dialog_advance_message_options, container);

        mSubjectText = (EditText) rootView.findViewById(R.id.new_message_subject_text);
        mSubjectText.setFocusableInTouchMode(true);
        AbstractSytetixApplication.getInstance().makeHipaaCompliant(mSubjectText);

        mReplyAllSwitch = (Switch) rootView.findViewById(R.id.reply_all_selection_switch);

        rootView.findViewById(R.id.new_message_options_continue_button).setOnClickListener(this);
        rootView.findViewById(R.id.new_message_options_cancel_button).setOnClickListener(this);

        Bundle args = getArguments();
        if (args != null) {
            String subject = args.getString(SUBJECT_ARG_KEY);
            // A null or empty subject leaves the field untouched.
            if (!StringUtil.isNullOrEmpty(subject)) {
                mSubjectText.setText(subject);
            }

            boolean isBroadcastMessage = args.getBoolean(IS_BROADCAST_KEY);
            mReplyAllSwitch.setChecked(!isBroadcastMessage);

            // Reply-all is only on and clickable if the option is enabled.
            boolean replyAllOptionEnabled = args.getBoolean(BROADCAST_SETUP_IS_ENABLED_KEY);
            // The switch is checked only when the option is enabled and the message is not a
            // broadcast. Enabled with isBroadcast false gives on, and any broadcast gives off.
            mReplyAllSwitch.setChecked(replyAllOptionEnabled && !isBroadcastMessage);
            // When disabled, the switch cannot be tapped and its label gets no listener, so the
            // user cannot change it.
            mReplyAllSwitch.setClickable(replyAllOptionEnabled);

            if (replyAllOptionEnabled) {
                // Set onClick so user can simply click on the text to toggle it, rather than the actual switch button.
                rootView.findViewById(R.id.replies_permitted_text).setOnClickListener(this);
            }

        }

        // This drops the dialog title and makes the window background transparent so only the
        // layout's own background shows.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // This focuses the subject and asks for the soft keyboard as soon as the dialog opens.
        mSubjectText.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return rootView;
    }

    /**
     * Pass along the information in the dialog to be processed and dismiss the dialog.
     */
    private void continueAction() {
        // Results go only to a hosting activity that implements the listener. Otherwise the dialog
        // stays open and nothing is delivered.
        if (getActivity() instanceof AdvancedMessageOptionsDialogListener) {
            ((AdvancedMessageOptionsDialogListener) getActivity()).onFinishedAdvancedMessageDialog(mSubjectText
                    .getText().toString(), mReplyAllSwitch.isChecked());
            dismiss();
        } else {
            log.info("Advanced message dialog was opened from an activity that does not implement the listener, so cannot do much here!");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The label listener is attached only when the option is enabled, so this branch never
        // runs otherwise.
        if (id == R.id.replies_permitted_text) {
            // Toggle the switch when its label is clicked
            mReplyAllSwitch.toggle();
        } else if (id == R.id.new_message_options_cancel_button) {
            dismiss();
        } else if (id == R.id.new_message_options_continue_button) {
            continueAction();
        }

    }
}
