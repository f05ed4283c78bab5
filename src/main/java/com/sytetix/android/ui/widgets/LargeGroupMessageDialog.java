/*
 * Shows a dialog pinned to the top of the screen that asks which users a large group message goes
 * to, using an online toggle, an offline toggle and an editable subject. Each toggle tap flips
 * that button's selected state. Continue passes the subject and both flags to the listener, or
 * shows a one-button warning fragment when neither toggle is on. Cancel resets the form and
 * dismisses the dialog. Both Cancel and Continue do nothing while the listener is null.
 */
package com.sytetix.android.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixApplication;

public class LargeGroupMessageDialog extends Dialog implements View.OnClickListener {

    public static interface LargeGroupMessageDialogListener {
        /**
         * Gets the raw subject text and each toggle's state; at least one of the two flags is true
         * whenever this is called.
         */
        public void onGroupMessageContinueBtnClicked(String subject, boolean onLine, boolean offLine);
    }

    private static final String WARNING_DIALOG_TAG = "WARNING_DIALOG_TAG";

    private Button mOnlineUsersButton;
    private Button mOfflineUsersButton;
    private EditText mSubject;

    /**
     * Last warning shown, kept so that a still-visible one is dismissed before a new one replaces
     * it.
     */
    private BaseDialogFragment mWarningDialogFragment;
    private LargeGroupMessageDialogListener mListener;

    public LargeGroupMessageDialog(Context context, LargeGroupMessageDialogListener listener, String subject) {
        super(context, R.style.TransparentDialogTheme);
        setContentView(R.layout.dialog_compose_group_message_too_large);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        // The edited window attributes are written back through setAttributes so the window picks
        // up the top gravity and the 0.8 dim amount.
        params.dimAmount = 0.8F;
        getWindow().setAttributes(params);

        TextView cancelButton = (TextView)findViewById(R.id.dialog_compose_group_message_too_large_cancel);
        TextView continueButton = (TextView)findViewById(R.id.dialog_compose_group_message_too_large_continue);

        mOnlineUsersButton = (Button)findViewById(R.id.dialog_compose_group_message_too_large_all_online);
        mOfflineUsersButton = (Button)findViewById(R.id.dialog_compose_group_message_too_large_all_offline);
        mSubject = (EditText)findViewById(R.id.dialog_compose_group_message_too_large_subject);

        cancelButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        mOnlineUsersButton.setOnClickListener(this);
        mOfflineUsersButton.setOnClickListener(this);

        //set initially selected state here
        mOnlineUsersButton.setSelected(true);

        // A null or empty subject leaves the field as the layout defines it.
        if (!TextUtils.isEmpty(subject)) {
            mSubject.setText(subject);
        }
        mListener = listener;
    }

    public void setOnlineUsersSelection(boolean selected) {
        mOnlineUsersButton.setSelected(selected);
    }

    public void setOfflineUsersSelection(boolean selected) {
        mOfflineUsersButton.setSelected(selected);
    }

    /**
     * Restores the constructor defaults: an empty subject, online selected and offline not
     * selected.
     */
    private void reset() {
        mSubject.setText("");
        mOnlineUsersButton.setSelected(true);
        mOfflineUsersButton.setSelected(false);
    }

    @Override
    public void onClick(View view) {
      if (view.getId() == R.id.dialog_compose_group_message_too_large_cancel) {
            if (mListener != null) {
                reset();
                dismiss();
            }
        } else if (view.getId() == R.id.dialog_compose_group_message_too_large_continue) {
            if (mListener != null) {
                //check if either one is selected
                if (!mOnlineUsersButton.isSelected() && !mOfflineUsersButton.isSelected()) {
                    // Nothing reaches the listener in this case, and the dialog stays open.
                    showWarningDialog();
                } else {
                    String subject = mSubject.getText().toString();
                    // The dialog is not dismissed here; closing it is left to the listener.
                    mListener.onGroupMessageContinueBtnClicked(subject, mOnlineUsersButton.isSelected(), mOfflineUsersButton.isSelected());
                }
            }
        } else if (view.getId() == R.id.dialog_compose_group_message_too_large_all_online) {
            // Selection is a plain toggle, so both buttons can be on at once, or both off.
            mOnlineUsersButton.setSelected(!mOnlineUsersButton.isSelected());
        } else if (view.getId() == R.id.dialog_compose_group_message_too_large_all_offline) {
            mOfflineUsersButton.setSelected(!mOfflineUsersButton.isSelected());
        }
    }

    private void showWarningDialog() {
        //need to display a dialog warning user to select at least one
        if (mWarningDialogFragment != null && mWarningDialogFragment.isVisible()) {
              mWarningDialogFragment.dismiss();
        }
        String message = getContext().getString(R.string.group_message_too_large_no_users_warning);
        String buttonTitle = getContext().getString(R.string.group_message_too_large_no_users_dismiss);
        mWarningDialogFragment = OneButtonDialogFragment.newInstance(message, buttonTitle);
        // Shown through the fragment manager of the application's current activity, because a
        // plain Dialog has no fragment manager of its own.
        mWarningDialogFragment.show(AbstractSytetixApplication.getInstance().getCurrentActivity().getFragmentManager(), WARNING_DIALOG_TAG);
    }

}
