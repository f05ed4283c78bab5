/*
 * PIN lock screen that keeps the user here until the stored PIN is entered. The entry is checked
 * as soon as exactly four characters are typed, or when the keyboard's Done action fires. A match
 * clears the app's show-pin-lock flag, finishes any pin change screen still on the monitored
 * activity stack and navigates up; a mismatch shows the incorrect-PIN label. Back presses are
 * ignored, and the screen opts out of its own pin lock, in-app messaging and active-event display.
 * Forgot PIN starts the pin change screen and finishes this one.
 */
package com.sytetix.android.ui.session;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.EncodingUtil;
import com.sytetix.android.ui.widgets.LogoutDialogHelper;
import com.sytetix.protocol.util.StringUtil;

public class PinLockActivity extends AbstractSytetixActivity implements View.OnClickListener,
        TextView.OnEditorActionListener {

    private TextView errorLabel;

    private EditText pinEditText;
    private TextView forgotPinButton;
    protected LogoutDialogHelper logoutDialogHelper;

    /**
     * Overridable so a subclass can supply another layout. initUi needs that layout to contain
     * views with the ids pin, label_incorrect_pin and label_forgot_pin.
     */
    protected int getLayout() {
        return R.layout.activity_pin_lock;
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // No trigger leads anywhere from this screen; it leaves through navigateUp or through the
        // pin change screen instead.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() does not stop this method. The layout and listeners are still set up on an
        // activity that is already finishing.
        if (!getSytetixApp().shouldShowPinLockScreen())
            finish();
        super.onCreate(savedInstanceState);

        setContentView(getLayout());
        initUi();
    }

    @Override
    public boolean canDisplayActiveEventsOnResume() {
        return false;
    }

    protected void initUi() {
        pinEditText = (EditText) findViewById(R.id.pin);
        errorLabel = (TextView) findViewById(R.id.label_incorrect_pin);
        forgotPinButton = (TextView) findViewById(R.id.label_forgot_pin);
        forgotPinButton.setOnClickListener(this);
        pinEditText.setOnEditorActionListener(this);
        pinEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No-op
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pinEntered = pinEditText.getText().toString();
                // Validation fires on each edit once the text is exactly four characters long.
                // Longer input is checked only through the Done action.
                if (!StringUtil.isNullOrEmpty(pinEntered) && (pinEntered.length() == 4)) {
                    validatePinAndClose();
                }

            }
        });

        logoutDialogHelper = new LogoutDialogHelper(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.label_forgot_pin) {
            startPinLockChangeScreen();
            finish();
        }
    }

    /**
     * Finishes the pin change activity only if the app's lifecycle monitor still holds one on its
     * stack, so a correct PIN also closes a change screen left open behind this one.
     */
    private void finishPinChangeScreen() {
        Class<? extends AbstractSytetixActivity> pinLockChangeScreenActivityClass = getSytetixApp()
                .getPinLockChangeScreenActivityClass();
        AbstractSytetixActivity pinChangeActivity = getSytetixApp().getAppLifecycleMonitor()
                .getActivityFromStack(pinLockChangeScreenActivityClass);
        if (pinChangeActivity != null) {
            pinChangeActivity.finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is handled. Returning false for other actions leaves them to the
        // default editor handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            validatePinAndClose();
            return true;
        } else {
            return false;
        }
    }

    private void validatePinAndClose() {
        if (validatePin()) {
            navigateUp();
        } else {
            showError(true);
        }
    }

    @Override
    public boolean canDisplayPinLock() {
        return false;
    }

    @Override
    protected boolean doesPermitInAppMessaging() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        pinEditText.requestFocus();
        logoutDialogHelper.onResume();
    }

    @Override
    protected void navigateUp() {
        // The app's flag is cleared and any pending pin change screen is closed before the parent
        // class performs the actual navigation.
        getSytetixApp().setShowPinLockScreen(false);
        finishPinChangeScreen();
        super.navigateUp();
    }

    @Override
    public void onBackPressed() {
        // Ignoring back keeps the user on this screen until a correct PIN is entered or Forgot PIN
        // is used.
        return;
    }

    @Override
    public boolean shouldDisableReminders() {
        return false;
    }

    private boolean validatePin() {
        return validatePin(pinEditText.getText().toString());
    }

    /**
     * A null or empty PIN fails without asking the app. Otherwise the SHA-256 encoding of the
     * entered text, not the plain text, is passed to the app's isPinValid.
     */
    protected boolean validatePin(String pin) {
        return ((!StringUtil.isNullOrEmpty(pin)) && (getSytetixApp().isPinValid(EncodingUtil
                .encodeStringSHA256(pin))));
    }

    private void showError(boolean isShowing) {
        if (isShowing) {
            errorLabel.setVisibility(View.VISIBLE);
        } else {
            errorLabel.setVisibility(View.GONE);
        }
    }

}
