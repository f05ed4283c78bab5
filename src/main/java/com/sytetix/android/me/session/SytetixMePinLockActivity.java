package com.sytetix.android.me.session;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.session.PinLockActivity;
import com.sytetix.android.ui.util.FingerprintKeyStoreUtil;

import java.security.GeneralSecurityException;
import java.util.logging.Logger;

/**
 * The PIN lock screen of the me app. When the user turned fingerprint unlock on (PinLockSetActivity),
 * a fingerprint dialog is offered over the PIN entry. If a fingerprint was enrolled since the key was
 * made, the current PIN is asked for once and a new key is made. MAX_PIN_TRIES wrong PINs log the
 * user out.
 */
public class SytetixMePinLockActivity extends PinLockActivity implements FingerprintDialogFragment.FingerprintAuthenticationListener,
		ConfirmPinDialogFragment.ConfirmPinDialogListener {
	private static Logger log = Logger.getLogger(SytetixMePinLockActivity.class.getName());

	private static final String FINGERPRINT_KEY_NAME = "pin_default_key";
	private static final String FINGERPRINT_DIALOG_FRAGMENT_TAG = "fingerprintDialogFragment";
	private static final String CONFIRM_PIN_DIALOG_FRAGMENT_TAG = "confirmPinDialogFragment";
	private static final String WRONG_PIN_TRIES_STATE_KEY = "wrongPinTries";

	/** Set once the user chose the PIN over the fingerprint, so the dialog is not offered again. */
	private boolean usePin;
	/** Wrong PINs entered on this screen; at MAX_PIN_TRIES the user is logged out. */
	private int wrongPinTries;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(WRONG_PIN_TRIES_STATE_KEY, wrongPinTries);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		wrongPinTries = savedInstanceState.getInt(WRONG_PIN_TRIES_STATE_KEY, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing() && !usePin && isFingerprintUnlockEnabled()
				&& getFragmentManager().findFragmentByTag(FINGERPRINT_DIALOG_FRAGMENT_TAG) == null
				&& getFragmentManager().findFragmentByTag(CONFIRM_PIN_DIALOG_FRAGMENT_TAG) == null) {
			showFingerprintDialog();
		}
	}

	/**
	 * On from the preference PinLockSetActivity writes, and only while the device can still read an
	 * enrolled fingerprint.
	 */
	private boolean isFingerprintUnlockEnabled() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !SytetixSharedPreferences.getInstance().getSharedPrefs()
				.getBoolean(AbstractSytetixApplication.AUTHENTICATE_USING_FINGERPRINT, false)) {
			return false;
		}
		FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
		return fingerprintManager != null && fingerprintManager.isHardwareDetected()
				&& fingerprintManager.hasEnrolledFingerprints();
	}

	private void showFingerprintDialog() {
		try {
			FingerprintDialogFragment fingerprintDialog = new FingerprintDialogFragment();
			fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(FingerprintKeyStoreUtil.initCipher(FINGERPRINT_KEY_NAME)));
			fingerprintDialog.setFingerprintAuthenticationListener(this);
			fingerprintDialog.show(getFragmentManager(), FINGERPRINT_DIALOG_FRAGMENT_TAG);
		} catch (KeyPermanentlyInvalidatedException e) {
			log.info("Fingerprint key invalidated by a new enrollment, confirming the PIN");
			ConfirmPinDialogFragment confirmPinDialog = new ConfirmPinDialogFragment();
			confirmPinDialog.setConfirmPinDialogListener(this);
			confirmPinDialog.show(getFragmentManager(), CONFIRM_PIN_DIALOG_FRAGMENT_TAG);
		} catch (GeneralSecurityException e) {
			log.severe("Unable to use the fingerprint key, falling back to the PIN e: " + e.getMessage());
			usePin = true;
		}
	}

	@Override
	public void authenticationSucceeded() {
		navigateUp();
	}

	@Override
	public void authenticationFailed() {
		// The dialog shows the failure and keeps listening.
	}

	@Override
	public void usePinAuthentification() {
		usePin = true;
	}

	@Override
	public void onDialogCancelAction() {
		usePin = true;
	}

	@Override
	protected boolean validatePin(String pin) {
		if (super.validatePin(pin)) {
			return true;
		}
		if (++wrongPinTries >= MAX_PIN_TRIES) {
			log.info("Wrong PIN entered " + wrongPinTries + " times, logging out");
			performLogout(null);
		}
		return false;
	}

	/**
	 * The dialog checks the PIN again and stays open while it is wrong.
	 */
	@Override
	public void onDialogContinueAction(String enteredText) {
		if (validatePin(enteredText)) {
			FingerprintKeyStoreUtil.createKey(FINGERPRINT_KEY_NAME);
			navigateUp();
		}
	}
}
