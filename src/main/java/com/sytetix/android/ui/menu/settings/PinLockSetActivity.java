/*
 * Lets the user choose a new four-digit PIN, confirmed either with the account password or, when
 * an SSO provider is stored, by refreshing the SSO session in a browser tab. On the password path,
 * Done on the password field validates both PIN fields, and updatePin hashes the PIN with SHA-256
 * and sends it with the password through the proxy. On the SSO path, a matching confirm PIN calls
 * confirmSso, which keeps the raw PIN in newPin and opens the refresh URL; onResume later hands
 * the returned inter-app LOGIN action to a LoginActionStrategy, whose callback
 * onLoginStrategyAction hashes and sends the PIN. Either way, handleVapMessage commits the PIN
 * when a profile update arrives, shows the success view, and then either offers fingerprint unlock
 * or schedules dismissPinSetSuccessfulDisplay. encodedPin and pinSuccessfullyChanged are shared
 * across these steps and cleared by resetFields.
 */
package com.sytetix.android.ui.menu.settings;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.ActionSettings;
import com.sytetix.android.ui.interapp.actions.LoginActionInfo;
import com.sytetix.android.ui.interapp.actions.actionhandler.DefaultActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.LoginActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionlisteners.LoginStrategyListener;
import com.sytetix.android.ui.util.EncodingUtil;
import com.sytetix.android.ui.util.FingerprintKeyStoreUtil;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.android.ui.widgets.OneButtonDialogFragment;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.SsoProviderType;

import java.io.IOException;

/**
 * Activity class to handle the PIN set when this set through the Settings.
 */
public class PinLockSetActivity extends AbstractSytetixActivity implements View.OnClickListener,
		View.OnFocusChangeListener, TextView.OnEditorActionListener,
		EnableFingerprintAlertDialog.EnableFingerprintDialogListener,
		LoginStrategyListener {
	/**
	 * Filled with the provider host, an optional ":port" part and the stored session token;
	 * confirmSso passes an empty string for the port part when the provider URL has none.
	 */
	private static final String REFRESH_SSO_TOKEN_URL = "https://%s%s/rest/v2/sso/refresh?sytetixSessionToken=%s";
	private static final String ENABLE_FINGERPRINT_DIALOG_FRAGMENT_TAG = "enableFingerprintDialogFragment";

	private EditText enterPinEditText;
	private EditText confirmPinEditText;
	private EditText enterPasswordEditText;
	private TextView enterPinTextView;
	private TextView enterPasswordTextView;
	private TextView cancelButton;
	private TextView successMessageTextView;
	private ScrollView container;
	private ImageView successImageView;
	private int errorColor;
	/**
	 * Set true only after the server confirms a profile update for a PIN this screen sent; while
	 * true, onPause keeps the fields and onResume reschedules the dismissal. resetFields sets it
	 * back to false.
	 */
	private boolean pinSuccessfullyChanged;
	/**
	 * Holds the encoded value of PIN set by user.  
	 */
	private String encodedPin;

	/**
	 * Both validatePinMatch and the confirm-field watcher require exactly this many characters.
	 */
	private static final int PIN_LENGTH = 4;
	/**
	 * Delay in milliseconds before dismissPinSetSuccessfulDisplay runs, whether scheduled from
	 * handleVapMessage or onResume.
	 */
	private static final int PIN_SUCCUSSFUL_DISPLAY_MILLIS = 3000;
	
	/*
	 * TODO: 	Rework, could be application logic to show the screen for a certain amount of time,
	 *       	 then move on the next activity
	 */
	private Runnable dismissPinSetSuccessfulDisplay = new Runnable() {
		@Override
		public void run() {
			// In the foreground with something other than Settings on top, it navigates up only if
			// the screen is unlocked, this activity is not finishing and the PIN change screen is
			// current; otherwise it does nothing. When backgrounded or when Settings is already on
			// top, it only clears the fields and finishes, without the lock-screen cleanup done in
			// navigateUp.
			if ((!getSytetixApp().isBackgrounded())
					&& !(getSytetixApp().getCurrentActivity().getClass().equals(SettingsActivity.class))) {
				if (!getSytetixApp().isScreenLocked() && !isFinishing()
						&& getSytetixApp().getCurrentActivity().getClass().equals(getSytetixApp().getPinLockChangeScreenActivityClass())) {
					resetFields();
					navigateUp();
				}
			} else {
				resetFields();
				finish();
			}
		}
	};

	/**
	 * Holds the SSO Provider from the SSO setting.
	 * null means the Shared password is used.
	 */
	private SsoProviderType selectedProvider;

	private static final String SSO_ERROR_DIALOG_TAG = "SSO_ERROR_DIALOG_TAG";
	
	/**
	 * Holds the PIN set by user when SSO
	 */
	private String newPin;

	/**
	 * Non-null while an inter-app login is running; handleInterApp refuses a second one, and
	 * onLoginStrategyAction sets it back to null.
	 */
	protected DefaultActionStrategy actionStrategy;
	
	/**
	 * This override and the next three return false, so in-app messages, active events, the PIN
	 * lock and the return-to-call banner are not shown over this screen.
	 */
	@Override
	protected boolean doesPermitInAppMessaging() {
		return false;
	}
	
	@Override
	public boolean canDisplayActiveEventsOnResume() {
		return false;
	}
	
	@Override
	public boolean canDisplayPinLock() {
		return false;
	}
	
	@Override
	public boolean shouldShowReturnToCallBanner() {
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Start over with empty fields when the set PIN screen is requested again
	    if (getSytetixApp().shouldShowSetPinScreen()) {
	    	resetFields();
	    }
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read once per creation; null selects the password path for the rest of this activity's
		// life.
		selectedProvider = getSharedPrefs().getSelectedSsoProvider();
		
		setContentView(R.layout.activity_pinlock_change);

		enterPinEditText = (EditText) findViewById(R.id.first_pin);
		confirmPinEditText = (EditText) findViewById(R.id.second_pin);
		enterPasswordEditText = (EditText) findViewById(R.id.password);
		enterPinTextView = (TextView) findViewById(R.id.label_reenter_pin);
		enterPasswordTextView = (TextView) findViewById(R.id.label_reenter_password);
		cancelButton = (TextView) findViewById(R.id.btn_cancel);
		successMessageTextView = (TextView) findViewById(R.id.success_text);
		// With no PIN yet and a PIN required, the cancel button is hidden; onBackPressed applies
		// the same condition, so the user cannot leave without setting a PIN.
		if (!getSytetixApp().isPinSet() && getSytetixApp().getSharedPrefs().isPinRequired()) {
			cancelButton.setVisibility(View.INVISIBLE);
		}
		successImageView = (ImageView) findViewById(R.id.success_icon);
		container = (ScrollView) findViewById(R.id.fields_container);
		cancelButton.setOnClickListener(this);

		// Only one field gets the editor-action listener: the password field in password mode, or
		// the confirm-PIN field in SSO mode. onEditorAction tells the two apart by view id.
		if (null  == selectedProvider) {
			enterPasswordEditText.setOnEditorActionListener(this);
			findViewById(R.id.reenter_password_group).setVisibility(View.VISIBLE);
			enterPasswordEditText.setVisibility(View.VISIBLE);
		} else {
			confirmPinEditText.setOnEditorActionListener(this);
			findViewById(R.id.reenter_password_group).setVisibility(View.GONE);
		}
		
		enterPinEditText.setOnFocusChangeListener(this);
		confirmPinEditText.setOnFocusChangeListener(this);

		confirmPinEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				final String newPinField = confirmPinEditText.getText().toString();
				// Runs on every edit of the confirm field. For example, "12" shows pin_too_small,
				// and "1234" against a first PIN of "1235" shows pin_does_not_match. A match in
				// SSO mode clears the error and starts confirmSso at once, without waiting for
				// Done.
				if (StringUtil.isNullOrEmpty(newPinField) || newPinField.length() != PIN_LENGTH) {
					showPinError(true, R.string.pin_too_small);
					
				} 
				else if (!validatePinMatch()) {
					showPinError(true, R.string.pin_does_not_match);
				}
				else if (null != selectedProvider) {
					showPinError(false, 0);
					confirmSso();
				}
			}
		});

		// Resolved once here and reused by both error displays.
		errorColor = getResources().getColor(R.color.pin_lock_error);

		pinSuccessfullyChanged = false;
	}

	/**
	 * Opens the URL in a Custom Tab built with default options, so this activity loses the
	 * foreground and onPause runs.
	 */
	private void openUrlInBrowser(String ssoUrl) {
		final CustomTabsIntent.Builder builder =
				new CustomTabsIntent.Builder();

		final CustomTabsIntent customTabsIntent = builder.build();
		customTabsIntent.launchUrl(this, Uri.parse(ssoUrl));
	}
	
	/**
	 * The PIN is copied into newPin before the browser opens because onPause clears the fields
	 * when this screen loses the foreground. The set-PIN flag lets onNewIntent know the screen was
	 * asked for again. An IOException from reading the stored credentials is logged and shown
	 * as an error.
	 */
	private void confirmSso() {
		try {
			newPin = enterPinEditText.getText().toString();
			final ReconnectionCredentials currentCredentials = ReconnectionCredentials.retrieveCredentials(this);
			final String url = selectedProvider.getUrl();
			final String host = Uri.parse(url).getHost();
			final int port = Uri.parse(url).getPort();
			// Uri.getPort() returns -1 when the URL has no explicit port, which becomes an empty
			// port part; a port of 8443 becomes ":8443".
			final String refreshUrl = String.format(REFRESH_SSO_TOKEN_URL, Uri.parse(selectedProvider.getUrl()).getHost(), (port == -1) ? "" : (":" + port), currentCredentials.sessionToken);
			getSytetixApp().setShowSetPinScreen(true);
			openUrlInBrowser(refreshUrl);
			
		} catch (IOException e) {
			log.severe("error while reading reconnection credentials: " + e);
			error(e.getMessage());
		}

	}
	@Override
	public void onClick(View view) {
		final int id = view.getId();

		// Clears the set-PIN flag and calls the superclass navigateUp directly, so this class's
		// navigateUp, which also clears the lock-screen flag and finishes a stacked lock screen,
		// does not run.
		if (id == R.id.btn_cancel) {
			getSytetixApp().setShowSetPinScreen(false);
			super.navigateUp();
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		final int id = view.getId();

		// Leaving the first field reports a mismatch only when the confirm field already has text.
		// Leaving the confirm field always checks, so an empty confirm field shows
		// pin_does_not_match.
		if (id == R.id.first_pin && !hasFocus) {
			final String newPinTwoField = confirmPinEditText.getText().toString();
			if(!StringUtil.isNullOrEmpty(newPinTwoField)) {
				showPinError(!validatePinMatch(), R.string.pin_does_not_match);
			}
		}
		else if (id == R.id.second_pin && !hasFocus) {
			showPinError(!validatePinMatch(), R.string.pin_does_not_match);
		}
	}

	/**
	 * Keeps the hash in encodedPin so handleVapMessage can store it once the server confirms. If
	 * the hash is empty, nothing is sent and only a log entry is written.
	 */
	private void updatePin() {
		final String enteredPin = enterPinEditText.getText().toString();
		encodedPin = EncodingUtil.encodeStringSHA256(enteredPin);
		if (!StringUtil.isNullOrEmpty(encodedPin)) {
			super.getProxy().changePin(encodedPin, enterPasswordEditText.getText().toString());
		} else {
			log.severe("error while updating Pin");
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		final int id = view.getId();
		
		// second_pin only has this listener in SSO mode. That branch returns false, so the default
		// Done handling still runs, while the password branch consumes Done by returning true.
		// Actions other than Done return false in both cases.
		if (id == R.id.second_pin) {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				if(validatePinMatch()) {
					confirmSso();
				}
			}
		} else {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				if(validatePinMatch()) {
					final String pinPasswordField = enterPasswordEditText.getText().toString();
					if(!StringUtil.isNullOrEmpty(pinPasswordField)) {
						updatePin();
					}
					else {
						showPasswordError(true, R.string.pin_password_empty);
					}
				}
				else {
					showPinError(true, R.string.pin_does_not_match);
				}
			return true;
			}
		}
		return false;
	}



	@Override
	protected void onPause() {
		super.onPause();
		// Any unfinished entry is wiped whenever the screen leaves the foreground, including when
		// confirmSso opens the browser; that is why the SSO PIN survives separately in newPin.
		if (!pinSuccessfullyChanged) {
			resetFields();
		}

	}

	@Override
    protected void onResume() {
        super.onResume();
        
        // A pending inter-app action, such as the SSO login coming back from the browser, is
        // handed to handleInterApp; otherwise the set-PIN flag is cleared.
        if (null != getInterAppActionInfo()) {
        	handleInterApp(getInterAppActionInfo());
        } else {
	    	getSytetixApp().setShowSetPinScreen(false);
        }
        // While the success view is showing, every resume posts another delayed dismissal.
        if(pinSuccessfullyChanged) {
            new Handler().postDelayed(dismissPinSetSuccessfulDisplay, PIN_SUCCUSSFUL_DISPLAY_MILLIS);
        }
        return;
    }

	/**
	 * True only when the first field is non-empty, equals the confirm field and is exactly
	 * PIN_LENGTH long. "1234"/"1234" passes; "123"/"123" and "1234"/"1243" fail.
	 */
	private boolean validatePinMatch( ) {
		final String newPinOneField = enterPinEditText.getText().toString();
		final String newPinTwoField = confirmPinEditText.getText().toString();
		return (!StringUtil.isNullOrEmpty(newPinOneField)
				&& newPinOneField.equals(newPinTwoField)
				&& (newPinOneField.length() == PIN_LENGTH));
	}
	
	/**
	 * Also nulls encodedPin, so handleVapMessage ignores any later profile update until a new PIN
	 * is sent.
	 */
	private void resetFields() {
		pinSuccessfullyChanged = false;
		enterPinEditText.setText("");
		confirmPinEditText.setText("");
		enterPasswordEditText.setText("");
		enterPinEditText.requestFocus();
		showPasswordError(false, 0);
		showPinError(false, 0);
		encodedPin = null;
	}
	
	/**
	 * When show is false, the message argument is ignored and the default label and colours are
	 * restored.
	 */
	private void showPasswordError(boolean show, int message) {
		if(show) {
			enterPasswordTextView.setText(message);
			enterPasswordTextView.setTextColor(errorColor);
			enterPasswordEditText.setTextColor(errorColor);
		} else {
			enterPasswordTextView.setText(R.string.pin_reenter_password);
			enterPasswordTextView.setTextColor(Color.WHITE);
			enterPasswordEditText.setTextColor(Color.BLACK);
		}
	}
	
	/**
	 * Colours only the confirm field, because the message label sits above it; show false restores
	 * the default label text.
	 */
	private void showPinError(boolean show, int message) {
		if(show) {
			enterPinTextView.setText(message);
			enterPinTextView.setTextColor(errorColor);
			confirmPinEditText.setTextColor(errorColor);
		} else {
			enterPinTextView.setText(R.string.pin_reenter_pin);
			enterPinTextView.setTextColor(Color.WHITE);
			confirmPinEditText.setTextColor(Color.BLACK);
		}
	}
	
	/**
	 * Hides the form and the cancel button, and closes the soft keyboard through the password
	 * field.
	 */
	private void showSuccessMessage() {
		successImageView.setVisibility(View.VISIBLE);
		successMessageTextView.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		container.setVisibility(View.GONE);
		KeyboardUtil.hideSoftInput(enterPasswordEditText);
	}
	
	/**
	 * Overriding Back button of Android device
	 */
	@Override
	public void onBackPressed() {
		// Back is ignored entirely while a PIN is required but not set. After a successful change,
		// navigateUp is used so that any stacked lock screen is finished as well.
		if (getSytetixApp().isPinSet() || !getSytetixApp().getSharedPrefs().isPinRequired()) {
			if (pinSuccessfullyChanged) {
				navigateUp();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
		// Returns null because this screen never starts another activity through a trigger.
		return null;
	}
	
	@Override
	protected void navigateUp() {
		// The lock-screen flag is cleared and any lock screen activity still on the stack is
		// finished before the default up navigation.
		getSytetixApp().setShowPinLockScreen(false);
		finishPinScreen();
		super.navigateUp();
	}

	/**
	 * Finish the PinLockScreen (in case this gets opened from an
	 * AppLifecycleMonitor event)
	 */
	private void finishPinScreen() {

		final Class<? extends AbstractSytetixActivity> lockScreen = getSytetixApp()
				.getPinLockScreenActivityClass();

		final AbstractSytetixActivity lockScreenActivity = getSytetixApp()
				.getAppLifecycleMonitor().getActivityFromStack(lockScreen);

		if (lockScreenActivity != null) {
			lockScreenActivity.finish();
		}
	}

	@Override
	public void handleVapMessage(int messageType, Object message) {
        super.handleVapMessage(messageType, message);
		log.info("Message type received: " + messageType);
		// A profile update counts as success only while encodedPin is non-empty, meaning a change
		// this screen sent is pending.
		if (messageType == SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE && !StringUtil.isNullOrEmpty(encodedPin)) {
			ReconnectionCredentials.storePin(this, encodedPin);
			pinSuccessfullyChanged = true;
			getSytetixApp().setPin(encodedPin);
			showSuccessMessage();
			// When the fingerprint dialog is shown, no timer is posted; closing the dialog calls
			// onDismiss, which navigates up.
			if (shouldShowFingerprintAlertDialog()) {
				showEnableFingerprintAlertDialog();
			} else {
				getSytetixApp().setShowPinLockScreen(false);
				new Handler().postDelayed(dismissPinSetSuccessfulDisplay, PIN_SUCCUSSFUL_DISPLAY_MILLIS);
			}
			
		} else if (messageType == SytetixIpcControlMessageType.ERROR_MSG_TYPE) {
			final ErrorReport error = (ErrorReport) message;

			// Both wrong-password codes mark the password label. The too-many-users code is
			// silently dropped, and every other error goes to error() with the server message.
			if (error.getErrorCode() == ServerErrorCodes.ERROR_11413_WRONG_PASSWORD
					|| error.getErrorCode() == ServerErrorCodes.ERROR_60026_WRONG_PASSWORD) {
				showPasswordError(true, R.string.pin_wrong_password);
			} else if(error.getErrorCode() == ServerErrorCodes.ERROR_60801_TOO_MANY_USERS) {
				// Not reported to the user
			} else {
				error(error.getErrorMessage());
			}
		}
	}

	private boolean shouldShowFingerprintAlertDialog() {
		// Below API 23 this always returns false. Otherwise it needs fingerprint hardware,
		// enrolled fingerprints and a secure keyguard, and the preference key must be absent.
		// Either dialog button writes that key, so the offer is not repeated once the user has
		// chosen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			final FingerprintManager fingerprintManager = (FingerprintManager)getSystemService(Context.FINGERPRINT_SERVICE);
			if(fingerprintManager == null) {
				// no sdk compatible device
				return false;
			}
			final SharedPreferences sharedPreferences = SytetixSharedPreferences.getInstance().getSharedPrefs();
			if (fingerprintManager.isHardwareDetected()
					&& fingerprintManager.hasEnrolledFingerprints()
					&& keyguardManager.isKeyguardSecure()
					&& !sharedPreferences.contains("authenticate_using_fingerprint")) {
				// Fingerprint is usable and the user has not decided about it yet
				return true;
			}
		}
		return false;
	}

	private void showEnableFingerprintAlertDialog() {
		final EnableFingerprintAlertDialog enableFingerprintAlertDialog = EnableFingerprintAlertDialog.newInstance(
				getString(R.string.fingerprint_unlock_set_message_title),
				getString(R.string.fingerprint_unlock_set_message),
				getString(R.string.use_fingerprint_button_message),
				getString(R.string.not_now_button_message),
				this);
		enableFingerprintAlertDialog.show(getFragmentManager(), ENABLE_FINGERPRINT_DIALOG_FRAGMENT_TAG);
	}

	/**
	 * Turn ON Fingerprint Security mechanism
	 */
	@Override
	public void onPositiveButtonClick() {
		// Stores true and creates the keystore key under the default PIN alias, then commits the
		// preference.
		SharedPreferences.Editor editor = SytetixSharedPreferences.getInstance().getSharedPrefs().edit();
		editor.putBoolean("authenticate_using_fingerprint", true);
		FingerprintKeyStoreUtil.createKey("pin_default_key");
		editor.commit();
	}

	@Override
	public void onNegativeButtonClick() {
		// Stores false; the preference key is still written, so shouldShowFingerprintAlertDialog
		// will not offer the dialog again.
		final SharedPreferences.Editor editor = SytetixSharedPreferences.getInstance().getSharedPrefs().edit();
		editor.putBoolean("authenticate_using_fingerprint", false);
		editor.commit();
	}
	
	@Override
	public void onDismiss() {
		// Any close of the fingerprint dialog leaves the screen, taking the place of the dismissal
		// timer.
		navigateUp();
	}
	
	private boolean hasLoginInterAppAction() {
		return ((null != getInterAppActionInfo() && getInterAppActionInfo().getAction().equals(Action.LOGIN)) || (null != actionStrategy && actionStrategy instanceof LoginActionStrategy));
	}

	/**
	 * Handle the action Intent for interapp
	 * 
	 * @param actionInfo
	 *            interapp intent info
	 */
	protected void handleInterApp(ActionInfo actionInfo) {
		// Only LOGIN is accepted, and only one strategy runs at a time; any other action is logged
		// and ignored.
		switch (actionInfo.getAction()) {
		case LOGIN:
			if (null == actionStrategy) {
				actionStrategy = new LoginActionStrategy(this);
				actionStrategy.executeAction(actionInfo);
			} else {
				log.warning("Received new login action strategy while already executing a previous one.");
			}
			break;
		default:
			log.warning("Got invalid action in login activity: "
					+ actionInfo.getAction());
			break;
		}
	}
	
	@Override
	public void onLoginStrategyAction(LoginActionInfo action) {
		// Drop out if there isn't a login action we are listening for any more

		if (null == getInterAppActionInfo()) {
			return;
		}

		// An error code shows a one-button dialog and returns focus to the first PIN field.
		// Otherwise the saved newPin is hashed and sent with a null password, since SSO replaces
		// the password check.
		if (action.getErrorCode() != null) {
			final OneButtonDialogFragment dialogFragment = (OneButtonDialogFragment) OneButtonDialogFragment
					.newInstance(ErrorUtil.getErrorMessage(this, action.getErrorCode().intValue()), getString(R.string.Ok));
			dialogFragment.show(getFragmentManager(), SSO_ERROR_DIALOG_TAG);
			enterPinEditText.requestFocus();
		} else {
			encodedPin = EncodingUtil.encodeStringSHA256(newPin);
			clearInterAppActionInfo();
			getSytetixApp().setShowSetPinScreen(false);
			super.getProxy().changePin(encodedPin, null);
		}
		
		// Runs after both branches, so the action info, the set-PIN flag, newPin and
		// actionStrategy are reset whatever the outcome.
		clearInterAppActionInfo();
		getSytetixApp().setShowSetPinScreen(false);
		newPin = "";
		actionStrategy = null;
	}

	@Override
	public void onActionStrategySettings(ActionSettings settings) {
	}

	@Override
	public void onActionStrategyError(Uri error) {
	}
	
}
