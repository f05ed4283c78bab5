/*
 * Shows the logged-in user's name, checks the three password fields and sends a password change
 * request through the proxy. The outcome comes back later as a message. A profile update message
 * then shows a short success toast and navigates up. The button handler and the message handler
 * share no state, so nothing links a given response to the request that caused it.
 */
package com.sytetix.android.ui.directory;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.ui.app.AbstractSytetixActivity;

import java.util.logging.Logger;

public class ChangePasswordActivity extends AbstractSytetixActivity {
    public final static String CONTINUE_TRIGGER = "continue";

    private static Logger log = Logger.getLogger(ChangePasswordActivity.class.getName());

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // Only the "continue" trigger is accepted, and it yields null; any other trigger throws. A
        // null trigger fails at the equals call.
        if (trigger.equals(CONTINUE_TRIGGER)) {
            return null;
        } else {
            throw new RuntimeException("Unsupported activity change trigger: " + trigger);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        TextView changePasswordUserName = (TextView) super.findViewById(R.id.change_password_user_name);
        // The lookup is null-checked so a layout without the name view still opens; the username
        // comes from the logged-in user held by the base class.
        if (null != changePasswordUserName) {
            changePasswordUserName.setText(super.getDir().getLoggedInUser().getUsername().toString());
        }
    }

    /**
     * Called when the user taps the change password button
     *
     * @param view The button tapped
     */
    public void changePasswordButtonClicked(View view) {
        // Starts true and is cleared by each failing check, so every empty field gets its own
        // error in one tap instead of only the first.
        boolean passwordsValid = true;
        EditText currentPasswordField = (EditText) super.findViewById(R.id.current_password);
        EditText newPassword1Field = (EditText) super.findViewById(R.id.password1);
        EditText newPassword2Field = (EditText) super.findViewById(R.id.password2);

        String currentPassword = currentPasswordField.getText().toString();
        String newPassword1 = newPassword1Field.getText().toString();
        String newPassword2 = newPassword2Field.getText().toString();

        if (currentPassword.isEmpty()) {
            currentPasswordField.setError(super.getString(R.string.empty_password_error));
            passwordsValid = false;
        }

        if (newPassword1.isEmpty()) {
            newPassword1Field.setError(super.getString(R.string.empty_password_error));
            passwordsValid = false;
        }

        if (newPassword2.isEmpty()) {
            newPassword2Field.setError(super.getString(R.string.empty_password_error));
            passwordsValid = false;
        }

        // The match test runs only once all three fields are filled, so an empty field never also
        // shows the mismatch error.
        if (passwordsValid) {
            // The new passwords are compared only with each other; the current password is passed
            // to the server unchecked.
            if (newPassword1.equals(newPassword2)) {
                // Only update the password on the server if the new passwords match
                log.info("User entered valid password and tapped the button");
                // Nothing changes locally here; success is signalled only by the later profile
                // update message in handleVapMessage.
                super.getProxy().changePassword(currentPassword, newPassword1);
            } else {
                // The mismatch error goes on the first new password field only, and focus moves
                // there so the user can retype at once.
                String passwordDontMatchError = super.getString(R.string.password_match_error);
                newPassword1Field.setError(passwordDontMatchError);
                newPassword1Field.requestFocus();
            }
        }
    }

    @Override
    public void handleVapMessage(int vapMessage, Object vapContent) {
        // The base handler runs first for every message; this override only adds the reaction to
        // the password change response.
        super.handleVapMessage(vapMessage, vapContent);

        // Password change response
        if (vapMessage == SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE) {
            // The message type alone triggers the toast and navigation; vapContent is not
            // inspected.
            super.toastShort(super.getString(R.string.password_change_successful));
            super.navigateUp();
        }
    }
}
