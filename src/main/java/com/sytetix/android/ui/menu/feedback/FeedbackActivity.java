/*
 * Collects a subject chosen from a spinner and a free-text description, then submits them as
 * feedback through the app proxy. Back and send buttons live in a custom action bar view, and both
 * route their clicks to onClick. Send calls sendFeedback, which disables the send button, shows a
 * non-cancelable progress dialog and starts the request. The answer arrives later in
 * handleVapMessage, which re-enables sending and closes the dialog, then either leaves the screen
 * on success or shows an error toast.
 */
package com.sytetix.android.ui.menu.feedback;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcRestMessageType;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.android.ui.util.LimitedProgressDialog;

public class FeedbackActivity extends AbstractSytetixActivity implements View.OnClickListener {

    /**
     * The text of its selected item becomes the feedback subject.
     */
    private Spinner subjectField;
    private EditText descriptionField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        subjectField = (Spinner) findViewById(R.id.feedback_title);
        descriptionField = (EditText) findViewById(R.id.feedback_message);
        getSytetixApp().makeHipaaCompliant(descriptionField);
        KeyboardUtil.enableAutocorrect(descriptionField);
        setupActionBar(getActionBar());
    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissProgress();
    }

    private void setupActionBar(ActionBar actionBar) {
        LayoutInflater activityLayout = getLayoutInflater();
        View actionBarView;
        // Inflated with no parent, so no root supplies its layout params; it is attached only
        // through setCustomView below.
        actionBarView = activityLayout.inflate(R.layout.action_bar_feedback, null);
        // Without an action bar the inflated view is discarded and no click listeners are
        // attached.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(actionBarView);
        TextView backButton = (TextView) actionBarView.findViewById(R.id.ab_feedback_left_button);
        TextView sendButton = (TextView) actionBarView.findViewById(R.id.ab_feedback_right_button);
        // Both buttons share this activity as their listener, and onClick tells them apart by view
        // id.
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    /**
     * Toggles whether the send button accepts clicks. If the custom action bar view was never
     * installed, it returns without doing anything.
     */
    public void setupSendFeedbackButton(boolean flag) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null || actionBar.getCustomView() == null) {
            return;
        }
        View sendButton = actionBar.getCustomView().findViewById(R.id.ab_feedback_right_button);
        sendButton.setClickable(flag);
    }

    @Override
    public void handleVapMessage(int message, Object data) {
        super.handleVapMessage(message, data);
        switch (message) {
            // feedback result
            case SytetixIpcRestMessageType.FEEDBACK_RESPONSE:
                // Runs for both outcomes, so the user can send again after a failure.
                setupSendFeedbackButton(true);
                dismissProgress();
                // A non-null payload is treated as success. A null payload means the request
                // failed, and the user stays on the form to retry.
                if (data != null) {
                    super.toastShort(getString(R.string.feedback_success));
                    navigateUp();
                    setEndActivityTransaction();
                } else {
                    super.toastShort(getString(R.string.feedback_error));
                }
                break;
        }
    }

    private void sendFeedback() {
        String subject = subjectField.getSelectedItem().toString();
        String description = descriptionField.getText().toString();
        // A null progressDialog is the guard that no request is in flight. Failing any of the
        // three checks falls into the else branch, which flags only the description field.
        if (!subject.isEmpty() && !description.isEmpty() && progressDialog == null) {
            // Disabled before the request so repeated taps cannot start more sends;
            // handleVapMessage re-enables it.
            setupSendFeedbackButton(false);
            getProxy().sendFeedback(subject, description);
            progressDialog = LimitedProgressDialog.showDialog(FeedbackActivity.this, R.string
                    .feedback_progress_title, 2131755441L);
            progressDialog.setCancelable(false);
            // Analytics
            AnalyticsUtil.trackEvent("Feedback Sent");
        } else {
            descriptionField.setError(getString(R.string.error_field_required));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ab_feedback_left_button:
                navigateUp();
                setEndActivityTransaction();
                break;
            case R.id.ab_feedback_right_button:
                sendFeedback();
                break;
        }
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // No trigger leads onward from this screen.
        return null;
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then the closing animation is applied.
        super.onBackPressed();
        setEndActivityTransaction();
    }

    /**
     * The pull-up on entry pairs with the pull-out on exit in setEndActivityTransaction.
     */
    @Override
    protected void setActivityTransaction() {
        AnimationHelper.animatePullUp(this);
    }

    @Override
    protected void setEndActivityTransaction() {
        AnimationHelper.animatePullOut(this);
    }
}
