package com.sytetix.android.me.session;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;

/**
 * Fingerprint authentication dialog fragment.
 */
public class FingerprintDialogFragment extends DialogFragment implements FingerprintHelper.Callback, View.OnClickListener {

	private static final long UPDATE_DELAY_MILLIS = 1500;

	/** The fingerprint authentication listener. */
	FingerprintAuthenticationListener listener;

	private ImageView fingerprintIcon;
	private TextView fingerprintStatus;

	/** Remove the error message after x second. */
	private Runnable mResetErrorTextRunnable = new Runnable() {
		@Override
		public void run() {
			fingerprintStatus.setTextColor(getResources().getColor(R.color.gray_light));
			fingerprintStatus.setText(getResources().getString(R.string.touch_sensor));
			fingerprintIcon.setImageResource(R.drawable.ic_fp_40px);
		}
	};

	/** Activity is required to interact with the fingerprint hardware. */
	private Activity activity;

	/** Monitor the fingerprint hardware. */
	private FingerprintHelper fingerprintHelper;

	/** Crypto object used when authentication is requested. */
	private FingerprintManager.CryptoObject cryptoObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(getString(R.string.fingerprint_unlock));
		View view = inflater.inflate(R.layout.fingerprint_pin_dialog, container, false);
		setCancelable(false);

		fingerprintHelper = new FingerprintHelper((FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE), this);
		fingerprintIcon = view.findViewById(R.id.fingerprint_icon);
		fingerprintStatus = view.findViewById(R.id.fingerprint_status);

		Button cancelButton = view.findViewById(R.id.use_pin_button);
		cancelButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Start listening for authentication events
		fingerprintHelper.startListening(cryptoObject);
	}

	@Override
	public void onPause() {
		fingerprintStatus.removeCallbacks(mResetErrorTextRunnable);
		super.onPause();
		// Stop listening for authentication events
		fingerprintHelper.stopListening();
	}

	@Override
	public void dismiss() {
		fingerprintStatus.removeCallbacks(mResetErrorTextRunnable);
		super.dismiss();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * Sets the crypto object.
	 * 
	 * @param cryptoObject the cryptoObject to set
	 */
	public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
		this.cryptoObject = cryptoObject;
	}

	/**
	 * Sets the fingerprint authentication listener.
	 * 
	 * @param listener the new fingerprint authentication listener
	 */
	public void setFingerprintAuthenticationListener(FingerprintAuthenticationListener listener) {
		this.listener = listener;
	}

	// Show error message and restore the message afterwards
	private void showError(CharSequence error) {
		fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_error);
		fingerprintStatus.setTextColor(getResources().getColor(R.color.warning_color));
		fingerprintStatus.setText(error);
		fingerprintStatus.removeCallbacks(mResetErrorTextRunnable);
		fingerprintStatus.postDelayed(mResetErrorTextRunnable, UPDATE_DELAY_MILLIS);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		fingerprintStatus.removeCallbacks(mResetErrorTextRunnable);
		super.onDismiss(dialog);
	}

	// Fingerprint authentication callbacks
	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {
		showError(errString);
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		showError(helpString);
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_success);
		fingerprintStatus.setTextColor(getResources().getColor(R.color.success_color));
		fingerprintStatus.setText(getResources().getString(R.string.fingerprint_success));
		fingerprintStatus.removeCallbacks(mResetErrorTextRunnable);

		// Wait before dismissing the dialog, this gives the user time to understand the authentication status.
		fingerprintIcon.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					// Dismiss dialog, notify to continue with authentication
					dismiss();
					listener.authenticationSucceeded();
				}
			}
		}, UPDATE_DELAY_MILLIS);
	}

	@Override
	public void onAuthenticationFailed() {
		showError(getResources().getString(R.string.fingerprint_not_recognized));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.use_pin_button) {
			// Callback to inform act to continue with pin authentication
			if (listener != null) {
				listener.usePinAuthentification();
			}
		}
		dismiss();
	}

	/**
	 * The listener interface for receiving fingerprintAuthentication events, registered with
	 * <code>setFingerprintAuthenticationListener</code>.
	 */
	public interface FingerprintAuthenticationListener {

		/**
		 * Callback for when fingerprint authentication succeeded.
		 */
		void authenticationSucceeded();

		/**
		 * Callback for when fingerprint authentication failed.
		 */
		void authenticationFailed();

		/**
		 * Callback for when the user wants to use pin authentication.
		 */
		void usePinAuthentification();
	}
}
