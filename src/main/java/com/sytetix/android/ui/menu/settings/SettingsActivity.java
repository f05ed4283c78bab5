/*
 * Shows the settings menu, with password and PIN change, chat text size, and optional notification
 * and in-call notification entries. onClick either opens the text-size dialog or passes a trigger
 * string to startNextActivity. getNextActivity then maps that string to the activity class to
 * start. The text-size dialog tracks its value in startFontSize and newFontSize and saves the new
 * size only when the dialog is dismissed with a changed value.
 */
package com.sytetix.android.ui.menu.settings;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.ChangePasswordActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.protocol.vap.ProtocolUtil;

/**
 * Settings screen activity
 *
 */
public class SettingsActivity extends AbstractSytetixActivity implements View.OnClickListener {
	/**
	 * These trigger strings are the only ones getNextActivity accepts.
	 */
	public static final String PASSWORD_TRIGGER = "password.trigger";
	public static final String PIN_TRIGGER = "pin.trigger";
	public static final String NOTIFICATIONS_AND_SOUNDS_TRIGGER = "notifications_and_sounds.trigger";
	public static final String INCALL_NOTIFICATION_TRIGGER = "incall.notification";

	private SeekBar chatTextFontSizeBar;
	private TextView sampleTextSize;
	private int originalTextFontSize;

	/**
	 * Shared between the dialog's seek-bar listener and its dismiss listener, which compares the
	 * two to decide whether to save.
	 */
	int startFontSize;
	int newFontSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);

		findViewById(R.id.settings_password).setOnClickListener(this);
		
		final TextView settings_pin = (TextView) findViewById(R.id.settings_pin);
		// The PIN entry is clickable only when a PIN is required; otherwise it is removed from the
		// layout.
		if(getSytetixApp().getSharedPrefs().isPinRequired()) {
			settings_pin.setOnClickListener(this);
		} else {
			settings_pin.setVisibility(View.GONE);
		}
		
		findViewById(R.id.settings_text_size).setOnClickListener(this);
		
		// The entry appears only when the app supplies an activity class for it. Servers older
		// than 3.7.0 get the reminders label instead.
		if(getSytetixApp().getSelectCustomNotificationsActivityClass() != null) {
			TextView settingsNotificationsAndSounds = (TextView) findViewById(R.id.settings_notifications_and_sounds);
			settingsNotificationsAndSounds.setVisibility(View.VISIBLE);
			settingsNotificationsAndSounds.setOnClickListener(this);
			
			if (ProtocolUtil.isVersionSmaller(AbstractSytetixApplication.getServerVersion(), "3.7.0")) {
				settingsNotificationsAndSounds.setText(getString(R.string.settings_reminders));
			}
		}
		// Without voice support the in-call entry is removed; with it, the entry is wired to
		// onClick.
		if(!getSytetixApp().hasVoiceSupport()) {
			findViewById(R.id.settings_incall_notification).setVisibility(View.GONE);
		} else {
			findViewById(R.id.settings_incall_notification).setOnClickListener(this);
		}		
		setupActionbar(getActionBar());
		originalTextFontSize = getSytetixApp().getPreferenceStorage().getConversationFontSize();
	}

	/**
	 * Configures the action bar for this Activity
	 * 
	 * @param actionBar
	 *            this Activity's action bar
	 */
	@SuppressLint("InflateParams")
	private void setupActionbar(ActionBar actionBar) {
		// Without an action bar, no custom bar or back button is installed.
		if (actionBar == null) {
			return;
		}


		actionBar.setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_menu, null));

		// These lookups find the title and back button inside the custom view that setCustomView
		// has just attached.
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(getString(R.string.action_settings));

		TextView backButton = (TextView) findViewById(R.id.actionbar_menu_back_button);
		backButton.setText(getString(R.string.actionbar_back));
		backButton.setOnClickListener(this);
	}

	@Override
	protected Class<? extends AbstractSytetixActivity> getNextActivity(
			String trigger) {
		// Any other trigger throws a RuntimeException.
		if (trigger.equals(PASSWORD_TRIGGER)) {
			return ChangePasswordActivity.class;
		} else if (trigger.equals(PIN_TRIGGER)) {
			return getSytetixApp().getPinLockChangeScreenActivityClass();
		} else if (trigger.equals(NOTIFICATIONS_AND_SOUNDS_TRIGGER)) {
			return getSytetixApp().getSelectCustomNotificationsActivityClass();
		} else if (trigger.equals(INCALL_NOTIFICATION_TRIGGER)) {
			return getSytetixApp().getIncallNotificationActivityClass();
		} else {
			throw new RuntimeException("Unsupported activity change trigger: "
					+ trigger);
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		if (id == R.id.settings_pin) {
			startPinLockChangeScreen();
		} else if (id == R.id.settings_password) {
			// The password screen opens only if the logged-in user may change the password;
			// otherwise a short toast explains why.
			if (DirectoryCache.getDirectory().getLoggedInUser().getAllowPasswordChange()) {
				startNextActivity(PASSWORD_TRIGGER);
			} else {
				super.toastShort(getString(R.string.ad_user_not_allow_to_change_psswd));
			}
		} else if (id == R.id.settings_text_size) {
			showTextSizeDialog();
		} else if (id == R.id.actionbar_menu_back_button) {
			// The action-bar back button behaves exactly like onBackPressed.
			navigateUp();
			setEndActivityTransaction();
		} else if (id == R.id.settings_notifications_and_sounds) {
			// Passes the current status bar colour along with the trigger.
			startNextActivity(NOTIFICATIONS_AND_SOUNDS_TRIGGER, getWindow().getStatusBarColor());
		} else if (id == R.id.settings_incall_notification) {
			startNextActivity(INCALL_NOTIFICATION_TRIGGER);
		}
	}

	/**
	 * Shows the dialog which would be used to change the text size in chat
	 * history
	 */
	private void showTextSizeDialog() {

		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_change_text_size);
		dialog.setTitle(R.string.settings_text_size);

		// Snapshot of the stored size when the dialog opens; newFontSize starts equal to it, so an
		// untouched dialog saves nothing.
		startFontSize = getSytetixApp().getPreferenceStorage().getConversationFontSize();
		newFontSize = startFontSize;

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Saves and sends only a changed size. For example, moving from 16 to 20 records
				// an analytics event with 16 and 20 and sends 20 through the proxy.
				if (startFontSize != newFontSize) {
					AnalyticsUtil.trackTextSizeChangedEvent("Settings",
							startFontSize, newFontSize);

					getSytetixApp().getPreferenceStorage()
							.setAndSendConversationFontSize(getProxy(), newFontSize);
				}
			}
		});

		chatTextFontSizeBar = (SeekBar) dialog.findViewById(R.id.chat_font_size);
		// With a progress range of 0 to 22 and the offset of 12 used below, sizes run from 12 to
		// 34 sp.
		chatTextFontSizeBar
				.setMax(22);

		chatTextFontSizeBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Each new drag first resets newFontSize to the starting size;
						// onProgressChanged then overwrites it with the dragged value.
						newFontSize = startFontSize;
					}

					// Maps progress to sp and previews it on the sample text; progress 6 gives 18
					// sp.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// progress 0 is the smallest font size, 12
						newFontSize = 12
								+ progress;
						sampleTextSize
								.setTextSize(TypedValue.COMPLEX_UNIT_SP, newFontSize);
					}
				});

		sampleTextSize = (TextView) dialog.findViewById(R.id.text_size_sample);
		final int conversationFontSize = getSytetixApp().getPreferenceStorage().getConversationFontSize();
		log.info("Chat text size in settings = " + conversationFontSize);
		// The stored size is converted back to progress, so 16 becomes 4. Because the listener is
		// already attached, this call can fire onProgressChanged, which sets newFontSize to 12
		// plus the progress.
		chatTextFontSizeBar
				.setProgress(conversationFontSize - 12);
		sampleTextSize
				.setTextSize(TypedValue.COMPLEX_UNIT_SP, conversationFontSize);
		dialog.show();
	}

	/**
	 * Navigates up instead of leaving the back navigation to the system.
	 */
	@Override
	public void onBackPressed() {
			// Back always goes up with the end transition instead of using the default system
			// behaviour.
			navigateUp();
			setEndActivityTransaction();
	}
}
