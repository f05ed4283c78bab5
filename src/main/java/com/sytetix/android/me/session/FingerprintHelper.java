package com.sytetix.android.me.session;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Helper class to manage the fingerprint hardware - listen for authentication events..
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

	/**
	 * Fingerprint authentication method callback.
	 */
	public interface Callback {

		/**
		 * Notify authentication error.
		 * 
		 * @param errorCode the error code
		 * @param error the error
		 */
		void onAuthenticationError(int errorCode, CharSequence error);

		/**
		 * Notify authentication help.
		 * 
		 * @param helpCode the help code
		 * @param help the help
		 */
		void onAuthenticationHelp(int helpCode, CharSequence help);

		/**
		 * Notify authentication succeeded.
		 * 
		 * @param result the result
		 */
		void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result);

		/**
		 * Notify authentication failed.
		 */
		void onAuthenticationFailed();
	}

	/** FingerprintManager instance to manage the fingerprint hardware. */
	private final FingerprintManager fingerprintManager;

	/** The callback. */
	private Callback callback;

	/** Controls fingerprint hardware. */
	private CancellationSignal cancellationSignal;

	/** Indicates if intentionally cancelled. */
	private boolean selfCancelled;

	/**
	 * Instantiates a new fingerprint helper.
	 * 
	 * @param fingerprintManager the fingerprint manager
	 * @param callback the callback
	 */
	public FingerprintHelper(FingerprintManager fingerprintManager, Callback callback) {
		this.fingerprintManager = fingerprintManager;
		this.callback = callback;
	}

	/**
	 * Monitor the fingerprint hardware.
	 * 
	 * @param cryptoObject the crypto object
	 */
	public void startListening(FingerprintManager.CryptoObject cryptoObject) {
		cancellationSignal = new CancellationSignal();
		selfCancelled = false;
		fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
	}

	/**
	 * Stop monitoring the fingerprint hardware.
	 */
	public void stopListening() {
		if (cancellationSignal != null) {
			selfCancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	/**
	 * Called when an unrecoverable error has been encountered and the operation is complete. No further callbacks will be made on this object.
	 * 
	 * @param errMsgId Integer A value from FINGERPRINT_ERROR_* indicating the error.
	 * @param errString CharSequence A human-readable error string that can be shown in UI
	 */
	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {
		if (!selfCancelled) {
			callback.onAuthenticationError(errMsgId, errString);
		}
	}

	/**
	 * Use to provide human-readable feedback for the authentication process.
	 * 
	 * @param helpMsgId Integer A value from FINGERPRINT_ACQUIRED_* indicating the error.
	 * @param helpString CharSequence A human-readable string that can be shown in UI.
	 */
	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		if (!selfCancelled) {
			callback.onAuthenticationHelp(helpMsgId, helpString);
		}
	}

	/**
	 * Called when a recognized fingerprint is detected. The operation is complete and no further callbacks will be made.
	 * 
	 * @param result the result
	 */
	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		if (!selfCancelled) {
			callback.onAuthenticationSucceeded(result);
		}
	}

	/**
	 * Called when a fingerprint is scanned, but did not match any of the enrolled fingerprints.
	 */
	@Override
	public void onAuthenticationFailed() {
		if (!selfCancelled) {
			callback.onAuthenticationFailed();
		}
	}
}
