/*
 * Runs the login screen and adds three ways to configure the server on top of the shift-selection
 * login: a site code, MDM, and an overlay that retries after an MDM key failure. onCreate reads
 * the intent extras to decide whether to show the retry overlay, mark a branch failure or start
 * configuring with a site code, and onResume then picks code or MDM configuration. Service
 * messages reach handleVapMessage, which passes them to the ConfigureWithCode helper and the MDM
 * retry helper. The fields siteCode, branchFailed and autoconfigError are shared by these paths
 * and decide which error appears and what the "Try again" button does. The code helper is obtained
 * in onCreate or onStart and released in onStop when it is not active.
 */
package com.sytetix.android.me.session;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.dns.ConfigurationFromDns;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.me.configuration.ConfigureWithCode;
import com.sytetix.android.me.configuration.SytetixMeConfigManager;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.ui.session.LoginWithShiftSelectionActivity;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;

import java.util.logging.Logger;

public class SytetixMeLoginActivity extends LoginWithShiftSelectionActivity implements SytetixMeMDMRetry.MDMRetryEvents, SytetixConfigManager.Listener, ConfigureWithCode.ConfigureWithCodeListener
{
	private static Logger log = Logger.getLogger(SytetixMeLoginActivity.class.getSimpleName());
	/**
	 * Tag placed on the login button by showAutoConfigError(false); login() checks it to treat a
	 * tap as a configuration retry instead of a login.
	 */
	private static final String RETRY_TAG = "retry";
	/**
	 * Set from the intent's string extra when the flag extra is 0, and cleared by clearLoginError;
	 * while it is non-null, a retry reconfigures with this code.
	 */
	private String siteCode;
	/**
	 * Set by onAutoConfigError when code configuration is expected, and cleared just before a
	 * retry so that a repeated failure sets it again.
	 */
	private boolean autoconfigError;

	private View locationAndChangeSiteView; // View used to show site name and "change site" button.
	/**
	 * Initialised when the field is set up, before onCreate; the cast throws ClassCastException if
	 * the app's config manager is not a SytetixMeConfigManager.
	 */
	private SytetixMeConfigManager meConfigManager = (SytetixMeConfigManager) getSytetixApp().getConfigManager();
	private ConfigureWithCode configureWithCodeHelper;
	/**
	 * Non-null only while the MDM retry overlay is shown; showMdmRetry uses it to avoid adding a
	 * second overlay.
	 */
	private SytetixMeMDMRetry mdmRetryHelper;
	private View mdmRetryView;
	private boolean branchFailed;

	/**
	 * Guards against attaching the layout listener twice, and ensures onDestroy removes it only if
	 * it was attached.
	 */
	private boolean keyboardListenersAttached = false;
	private ViewGroup rootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// An instance of the login activity class already on the app's stack is finished, so stale
		// copies of the login screen do not pile up.
		Activity savedActivity = getSytetixApp().getAppLifecycleMonitor().getActivityFromStack(getSytetixApp().getLoginActivityClass());

		if (savedActivity != null)
		{
			savedActivity.finish();
		}

		super.onCreate(savedInstanceState);

		// Called after super.onCreate because it looks up R.id.login_root, which findViewById can
		// only find once the layout is set.
		attachKeyboardListeners();

		// A flag extra equal to the MDM key verification failure code opens the retry overlay
		// straight away.
		if (getIntent() != null && getIntent().getIntExtra("com.sytetix.android.ui.SytetixIntentFlagExtra", 0) == ServerErrorCodes.ERROR_10510_MDM_KEY_VERIFICATION_FAILED)
		{
			showMdmRetry();
		}

		initializeConfigWithCode();

		// "branch_failed" marks a branch failure and "User Logged Out" is ignored. Any other text
		// is taken as a site code, but only when the flag extra is 0, and configuring with it
		// starts at once only when the network is up. Otherwise onResume or toggleWifiConnection
		// shows the error with a Try again button.
		if (getIntent() != null && getIntent().getStringExtra("com.sytetix.android.ui.SytetixIntentExtra") != null)
		{
			String extra = getIntent().getStringExtra("com.sytetix.android.ui.SytetixIntentExtra");
			if (extra.equals("branch_failed"))
			{
				branchFailed = true;
			}
			else if (!extra.equals("User Logged Out"))
			{
				if (getIntent().getIntExtra("com.sytetix.android.ui.SytetixIntentFlagExtra", 0) == 0)
				{
					siteCode = extra;

					if (ApplicationUtil.isNetworkConnected(this))
					{
						configureWithSiteCode();
					}
				}
			}
		}

		// The site name row is shown only once a host name has been configured.
		if (getSharedPrefs().getAutoconfigHostName() != null)
		{
			updateHospitalAndChangeSite();
		}

		if (getActionBar() != null)
		{
			getActionBar().setTitle(R.string.app_name);
		}

		buildVersionName.setText(ApplicationUtil.getVersionForDisplay(this, getSharedPrefs().isReleaseBuild()));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// onStop may release the helper, so it is created again on return; onResume and onPause
		// depend on it being non-null.
		if (configureWithCodeHelper == null)
		{
			initializeConfigWithCode();
		}

	}

	private void initializeConfigWithCode()
	{
		configureWithCodeHelper = ConfigureWithCode.getInstance(getSytetixApp(), this, meConfigManager);
		configureWithCodeHelper.addListener(this);
	}

	private void showMdmRetry()
	{
		View focusedView = getCurrentFocus();
		if (focusedView != null)
		{
			KeyboardUtil.hideSoftInput(focusedView);
		}

		// The overlay is built only once, so a second call while it is shown only hides the
		// keyboard.
		if (mdmRetryHelper == null)
		{
			avoidInitialKeyboard();
			mdmRetryView = addMdmUI();
			mdmRetryHelper = new SytetixMeMDMRetry(this, mdmRetryView, getProxy(), this);
		}
	}

	@Override
	protected void onResume()
	{
		// Cleared before super.onResume so that the superclass's resume logic sees it as false.
		autoConfigured = false;
		super.onResume();

		// A pending site code or branch failure shows the error with a retry path instead of
		// opening the code entry fragment. When code configuration is not needed, MDM
		// configuration is tried if possible.
		if (meConfigManager.shouldStartConfigureWithCode())
		{
			if (siteCode != null || branchFailed)
			{
				showAutoConfigError(branchFailed);
			}
			else
			{
				configureWithCodeHelper.setShouldUseConfigFragment(true);
			}
		}
		else if (meConfigManager.canConfigureWithMdm())
		{
			configureWithMdmServer();
		}

		configureWithCodeHelper.onActivityResume();
		meConfigManager.onLifeCycleResume(this);
	}

	/**
	 * Only allows configuration when MDM configuration is not possible and autoconfig is allowed.
	 */
	@Override
	protected boolean canDoConfiguration()
	{
		return super.canDoConfiguration() && !meConfigManager.canConfigureWithMdm() && canAutoconfig();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		configureWithCodeHelper.onActivityPause();
		meConfigManager.onLifeCyclePause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The listener is removed only if attachKeyboardListeners actually registered it.
		if (keyboardListenersAttached)
		{
			rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
		}
	}

	/**
	 * Requests configuration using the site code.
	 */
	private void configureWithSiteCode()
	{
		// Resets the helper and turns off its fragment so the stored code is submitted directly,
		// with no prompt to the user.
		configureWithCodeHelper.reset();
		configureWithCodeHelper.setShouldUseConfigFragment(false);
		configureWithCodeHelper.onCode(siteCode);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Only stores the intent; onCreate does not run again, so its extras are read only by
		// later getIntent calls.
		setIntent(intent);
	}

	@Override
	protected void clearLoginError()
	{
		super.clearLoginError();
		// Clearing the pending code and the branch flag makes the next login tap a normal login
		// again.
		siteCode = null;
		branchFailed = false;
		loginButton.setText(R.string.login_button_text);
		loginButton.setTag(null);
		errorMessageView.setText(null);
		errorMessageView.setVisibility(View.GONE);
		// When third-party login is always used, the credential form and button stay hidden even
		// after the error is cleared.
		if (useAlwaysThirdPartyLogin())
		{
			loginButton.setVisibility(View.GONE);
			findViewById(R.id.form_login).setVisibility(View.GONE);
		}
		else
		{
			loginButton.setVisibility(View.VISIBLE);
			findViewById(R.id.form_login).setVisibility(View.VISIBLE);
		}
		// Undoes avoidInitialKeyboard, which the error and overlay paths set.
		restoreKeyboard();
	}

	/**
	 * Shows the branch autoconfig error and hides the login form.
	 */
	private void showBranchAutoConfigError()
	{
		errorMessageView.setText(getString(R.string.branch_autoconfig_error_msg));
		errorMessageView.setVisibility(View.VISIBLE);
		loginStatusMessageView.setText(null);
		loginStatusMessageView.setError(null);
		showProgress(false);
		// Unlike the generic error, no Try again button is offered for a branch failure; the login
		// button is simply hidden.
		loginButton.setVisibility(View.GONE);
		findViewById(R.id.form_login).setVisibility(View.GONE);
		updateHospitalAndChangeSite();
	}

	/**
	 * Shows the autoconfig error to the user.
	 * Changes the login button to Try again.
	 */
	private void showAutoConfigError(boolean branch)
	{
		avoidInitialKeyboard();
		if (branch)
		{
			showBranchAutoConfigError();
		}
		else
		{
			errorMessageView.setText(getString(R.string.autoconfig_error_msg));
			errorMessageView.setVisibility(View.VISIBLE);
			loginStatusMessageView.setText(null);
			loginStatusMessageView.setError(null);
			showProgress(false);
			loginButton.setClickable(true);
			// The tag makes login() route the next tap to the retry branch.
			loginButton.setTag(RETRY_TAG);
			loginButton.setText(R.string.try_again);
			findViewById(R.id.form_login).setVisibility(View.GONE);
			updateHospitalAndChangeSite();
		}
	}

	@Override
	public void login(View view)
	{
		// A retry does nothing while offline. Otherwise MDM is preferred, then the stored site
		// code, then the generic autoconfig, and that last only when autoconfigError is set.
		if (view.getTag() != null && view.getTag().equals(RETRY_TAG))
		{
			if (ApplicationUtil.isNetworkConnected(this))
			{
				if (meConfigManager.canConfigureWithMdm())
				{
					configureWithMdmServer();
				}
				else
				{
					if (siteCode != null)
					{
						configureWithSiteCode();
					}
					else if (autoconfigError)
					{
						autoconfigError = false;
						getSytetixApp().getConfigManager().configure(null, false);
					}
				}
			}
		}
		else
		{
			super.login(view);
		}
	}

	/**
	 * Requests configuration from MDM.
	 */
	private void configureWithMdmServer()
	{
		// Registers this activity for the manager's callbacks before starting, so onConfigured and
		// onAutoConfigError can reach it.
		meConfigManager.addListener(this);
		meConfigManager.configure(null, true);
	}

	@Override
	public void toggleWifiConnection(boolean connected)
	{
		super.toggleWifiConnection(connected);

		if (connected)
		{
			// When Wi-Fi comes back with a code or branch failure pending, or after an autoconfig
			// error, the error is shown again so the user gets the retry path.
			if (((branchFailed || siteCode != null) && meConfigManager.shouldStartConfigureWithCode()) || autoconfigError)
			{
				showAutoConfigError(branchFailed);
			}
		}
	}

	/**
	 * Updates site name and change site button.
	 */
	private void updateHospitalAndChangeSite()
	{
		// Inflated once and inserted at index 0 of the site info layout; later calls only refresh
		// the location name.
		if (locationAndChangeSiteView == null)
		{
			locationAndChangeSiteView = getLayoutInflater().inflate(R.layout.hospital_name_and_change_site, null);
			LinearLayout loginSiteInfoLayout = (LinearLayout) findViewById(R.id.login_site_info_layout);
			android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			loginSiteInfoLayout.addView(locationAndChangeSiteView, 0, layoutParams);

			locationAndChangeSiteView.findViewById(R.id.change_site).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					configureWithCodeHelper.setShouldUseConfigFragment(true);
					configureWithCodeHelper.startChangeSite(SytetixMeLoginActivity.this);
				}
			});
		}

		((TextView) locationAndChangeSiteView.findViewById(R.id.name)).setText(getSharedPrefs().getLocationName());
	}

	/**
	 * Adds MDM retry UI.
	 * @return the root view
	 */
	private View addMdmUI()
	{
		ViewGroup loginLayout = (ViewGroup) findViewById(R.id.login_root);
		// Reuses the splash screen layout as a full-size overlay on login_root, which
		// onMdmRetrySuccess removes again.
		View mdnView = getLayoutInflater().inflate(R.layout.activity_splash_screen, null);
		loginLayout.addView(mdnView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		return mdnView;
	}

	private void avoidInitialKeyboard()
	{
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void restoreKeyboard()
	{
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	protected String initialLoginStatusMessage()
	{
		// No initial status message while autoconfig is on but no host has been found yet.
		if (getSharedPrefs().shouldUseAutoConfig() && getSharedPrefs().getAutoconfigHostName() == null)
		{
			return null;
		}

		return super.initialLoginStatusMessage();
	}

	@Override
	public void connectedToServer()
	{
		super.connectedToServer();
		meConfigManager.connectedToServer(this);
	}

	@Override
	public void error(String message)
	{
		// Errors are ignored while the code helper is active. Otherwise the config manager's
		// onError decides whether the message is shown as is or handled by the superclass.
		if (!configureWithCodeHelper.isActive())
		{
			if (meConfigManager.onError(message))
			{
				showErrorMessage(message);
			}
			else
			{
				super.error(message);
			}
		}
	}

	@Override
	public void handleVapMessage(int msg, Object messageContent)
	{
		super.handleVapMessage(msg, messageContent);

		ErrorReport errorReport;

		// The retry helper gets every message, so it can react to a ready or dropped connection.
		if (mdmRetryHelper != null)
		{
			mdmRetryHelper.handleVapMessage(msg);
		}

		if (configureWithCodeHelper != null)
		{
			switch (msg)
			{
				case SytetixIpcControlMessageType.DNS_DISCOVERY: // configuration result

					ConfigurationFromDns conf = (ConfigurationFromDns) messageContent;
					configureWithCodeHelper.onConfigurationResult(conf);
					break;
				case SytetixIpcControlMessageType.SERVER_CONNECTION_READY_MSG_TYPE:
					configureWithCodeHelper.onAutoConfigureResult(true);
					break;
				case SytetixIpcControlMessageType.ERROR_MSG_TYPE: // error report
					errorReport = (ErrorReport) messageContent;
					// A key verification failure ends the helper's autoconfigure step with a true
					// result and then opens the retry overlay.
					if (errorReport != null && errorReport.getErrorCode() == ServerErrorCodes.ERROR_10510_MDM_KEY_VERIFICATION_FAILED)
					{
						configureWithCodeHelper.onAutoConfigureResult(true);
						showMdmRetry();
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onMdmRetrySuccess()
	{
		((ViewGroup) findViewById(R.id.login_root)).removeView(mdmRetryView);
		restoreKeyboard();
		if (usernameView != null)
		{
			usernameView.requestFocus();
			KeyboardUtil.showSoftInput(usernameView);
		}
		// Cleared so that a later key failure builds a fresh overlay.
		mdmRetryHelper = null;

	}


	@Override
	public void onRequestChangeSite()
	{
		if (configureWithCodeHelper == null)
		{
			initializeConfigWithCode();
		}

		configureWithCodeHelper.startChangeSite(this);
	}

	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{

		@Override
		public void onGlobalLayout()
		{
			Rect r = new Rect();
			// The visible frame's bottom is compared with the root view's height. With a height of
			// 2000, a bottom of 1200 gives 800, which is more than 300 (15%), so the keyboard
			// counts as shown; a bottom of 1950 gives 50, so it counts as hidden.
			rootLayout.getWindowVisibleDisplayFrame(r);
			int screenHeight = rootLayout.getRootView().getHeight();

			int keypadHeight = screenHeight - r.bottom;

			if (keypadHeight <= screenHeight * 0.15)
			{
				onHideKeyboard();
			}
			else
			{
				onShowKeyboard();
			}
		}
	};

	private void attachKeyboardListeners()
	{
		if (keyboardListenersAttached)
		{
			return;
		}
		rootLayout = (ViewGroup) findViewById(R.id.login_root);
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
		keyboardListenersAttached = true;
	}

	@Override
	protected void showProgress(final boolean show)
	{
		super.showProgress(show);
		if (locationAndChangeSiteView != null)
		{
			// While progress is shown, the site row is dimmed to half alpha and the change site
			// control stops responding to taps.
			locationAndChangeSiteView.findViewById(R.id.name).setAlpha(show ? 0.5F : 1.0F);
			locationAndChangeSiteView.findViewById(R.id.change_site).setAlpha(show ? 0.5F : 1.0F);
			locationAndChangeSiteView.findViewById(R.id.change_site).setClickable(!show);
		}
	}

	private void onShowKeyboard()
	{
		buildVersionName.setVisibility(View.GONE);
	}

	private void onHideKeyboard()
	{
		buildVersionName.setVisibility(View.VISIBLE);
	}

	/**
	 * @see com.sytetix.android.ui.configuration.SytetixConfigManager.Listener
	 */
	@Override
	public void onConfigured(SytetixSharedPreferences newSharedPrefs, boolean changed)
	{
		super.onConfigured(newSharedPrefs, changed);
		updateHospitalAndChangeSite();
		// clear any error message shown
		if (!autoconfigError && canUpdateErrorMessage)
		{
			clearLoginError();
		}
		if (changed)
		{
			// If MDM configuration arrives while the user is being asked for a code, the code
			// dialog is dismissed.
			if (configureWithCodeHelper.isRequestingCodeFromUser() && meConfigManager.isConfigurationTypeMdm())
			{
				configureWithCodeHelper.dismissConfigureCodeDialogFragment();
			}
		}
	}

	@Override
	public void onAutoConfigError(String msg)
	{
		super.onAutoConfigError(msg);
		if (meConfigManager.shouldStartConfigureWithCode())
		{
			autoconfigError = true;
			showAutoConfigError(false);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Leaving the last activity on the app's stack ends the whole process.
		if (getSytetixApp().getAppLifecycleMonitor().getPrevStackedActivity(null) == null)
		{
			AndroidOsUtil.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The helper is kept while it is active so an ongoing configuration survives; onStart
		// creates it again otherwise.
		if (!configureWithCodeHelper.isActive())
		{
			configureWithCodeHelper.clearReference();
			configureWithCodeHelper = null;
		}
	}

	@Override
	public void onCheckingNewConfigurationCode()
	{
		// Do Nothing
	}

	@Override
	public void onConfigureWithCodeError()
	{
		// Do Nothing
	}

	@Override
	public void onConfiguredWithCodeCancelled()
	{
		// Do Nothing
	}

	@Override
	public void onConfigurationCompleted(boolean configurationSuccess, String siteNameToSet)
	{
		// On success the error is cleared and the site name refreshed; on failure only a code the
		// user typed gets a Try again button.
		if (configurationSuccess)
		{
			clearLoginError();
			updateHospitalAndChangeSite();
		}
		else
		{
			// if autoconnect failed and we entered manually the code
			// we show a Try again button
			if (siteCode != null && canUpdateErrorMessage)
			{
				showAutoConfigError(false);
			}
		}
	}

	/**
	 * Called from ConfigureWithCodeHelper.
	 */
	@Override
	public void onAutoconfiguringWithNewCode()
	{
		// Reset so that the new code's configuration is not treated as already done.
		autoConfigured = false;
	}

	@Override
	public void disconnectedFromServer(String reason)
	{
		super.disconnectedFromServer(reason);
		// After a disconnect, autoconfiguration counts as not done.
		autoConfigured = false;
	}
}
