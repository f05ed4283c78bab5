/*
 * Drives the sign-in screen: it mirrors the server connection state onto the form, runs
 * auto-configuration until it succeeds, and starts either a username/password login or a
 * single-sign-on login through a browser tab and an inter-app login action. Connection callbacks
 * switch the sign-in button's clickability and the status texts. login sends credentials through
 * the proxy, and the LOGIN_MSG_TYPE reply reaches loggedIn, which starts the next activity or asks
 * the app to resync, after which nodesUpdated completes the flow. Error text goes through
 * showErrorMessage, which records every message but shows it only while canUpdateErrorMessage is
 * true.
 */
package com.sytetix.android.ui.session;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.type.ClientGeneratedErrorType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication.ServerConnectionState;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.ui.interapp.InterappLogout;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.ActionSettings;
import com.sytetix.android.ui.interapp.actions.LoginActionInfo;
import com.sytetix.android.ui.interapp.actions.actionhandler.DefaultActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.LoginActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionlisteners.LoginStrategyListener;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.DialogUtil;
import com.sytetix.android.ui.util.FontCache;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.android.ui.util.SSOUtil;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.ForceDisconnectErrors;
import com.sytetix.protocol.vap.datamodel.SSOConfiguration;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.SsoProviderType;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vcp.VcpController;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

/**
 * Subclasses inherit the whole form flow and may override initialLoginStatusMessage,
 * canDoConfiguration and handleInterApp. The activity is its own listener for directory updates,
 * provider button clicks, login strategy results and configuration results.
 */
public abstract class AbstractLoginActivity extends AbstractSytetixActivity
    implements DirectoryListener, View.OnClickListener, LoginStrategyListener, SytetixConfigManager.Listener {

  /**
   * Tag under which the retry/cancel dialog for a failed single-sign-on is shown through the
   * fragment manager.
   */
  private static final String SSO_ERROR_DIALOG_TAG = "SSO_ERROR_DIALOG_TAG";

  /**
   * When onCreate receives this as its extra, it jumps straight to settings without running
   * auto-configuration. The settings menu item passes the same trigger to startNextActivity.
   */
  public static final String SETTINGS_TRIGGER = "settings";

  /**
   * Trigger passed to startNextActivity once login is complete: from loggedIn when shift options
   * need a choice, and from nodesUpdated otherwise.
   */
  protected static final String LOGIN_SUCCESSFUL = "login successful";

  /**
   * Set from the config manager's success result in onConfigured. While false, connection
   * callbacks retry configuration, canAutoconfig returns true and checkForProtocolErrorMessage
   * reports nothing.
   */
  protected boolean autoConfigured;

  /**
   * Set when onCreate passes through to settings, so canDoConfiguration blocks configuration until
   * onPause clears it again.
   */
  private boolean skipAutoconfigOnPassthroughToSettingsActivity;
  /**
   * While false, showErrorMessage stores messages in lastErrorMsg without showing them. onCreate
   * sets it false after handling a trigger, so connection messages cannot replace that reason
   * until the user tries to log in.
   */
  protected boolean canUpdateErrorMessage = true;

  /**
   * Response of the last verified login; nodesUpdated hands it to the shift data once the user's
   * own record updates.
   */
  protected LoginResponse loginResponse;

  private static Logger log = Logger.getLogger(AbstractLoginActivity.class.getName());

  protected Button loginButton;
  protected EditText usernameView;
  protected EditText passwordView;
  protected TextView loginStatusMessageView;
  protected TextView errorMessageView;
  protected ProgressBar progressBar;
  protected TextView revealPasswordButton;
  /**
   * Spinner shown while an inter-app login runs; dismissed in loggedIn or when the user cancels
   * the SSO error dialog.
   */
  private ProgressDialog interappProgressDialog;
  /**
   * Set when a username/password login is sent. It blocks auto-configuration, and it lets
   * showErrorMessage count the next error as one failed login, which clears it again.
   */
  private boolean loginInitiated;
  /**
   * Latest message given to showErrorMessage, whether shown or not. disconnectedFromServer keeps
   * it on screen instead of replacing it with an unknown reason.
   */
  private String lastErrorMsg;
  /**
   * Maps the generated view ID of each provider button to its provider, so onClick can tell which
   * provider was tapped.
   */
  private HashMap<Integer, SsoProviderType> buttonToProvider = new HashMap<>();
  /**
   * True from a provider tap until onResume or a null selection. While true, further provider taps
   * are only logged.
   */
  private boolean authenticatingWithProvider = false;
  /**
   * Strategy for a pending inter-app action. A LoginActionStrategy held here counts as a pending
   * login in hasLoginInterAppAction, even after the action info is cleared.
   */
  protected DefaultActionStrategy actionStrategy;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    log.info("LoginActivity created");

    super.onCreate(savedInstanceState);

    super.setContentView(R.layout.activity_login);

    // Reaching this screen with an active logged-in session is tolerated only during an inter-app
    // logout; otherwise it throws instead of showing a form.
    if (super.getProxy() != null && super.getSytetixApp().isLoggedIn() && !InterappLogout.INSTANCE.isInProgress()) {
      throw new RuntimeException("User logged in while viewing Login screen");
    }
    // Set up the login form
    usernameView = (EditText) super.findViewById(R.id.username);
    passwordView = (EditText) super.findViewById(R.id.password);
    loginButton = (Button) super.findViewById(R.id.sign_in_button);
    progressBar = (ProgressBar) super.findViewById(R.id.login_progress_bar);
    revealPasswordButton = (TextView) super.findViewById(R.id.reveal_password);
    // The reveal toggle appears once the password has text. Only login hides it again, when the
    // password is empty.
    passwordView.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (passwordView.getText().length() > 0) {
          revealPasswordButton.setVisibility(View.VISIBLE);
        }
      }
    });

    revealPasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Flipping the selected state turns the view into a two-state toggle; updateButton maps
        // selected to plain text and unselected to masked text.
        view.setSelected(!view.isSelected());
        updateButton(view.isSelected());
      }
    });

    // Disable the login button until we are connected.
    loginButton.setClickable(false);
    loginStatusMessageView = (TextView) super.findViewById(R.id.login_status_message);
    errorMessageView = (TextView) super.findViewById(R.id.login_error_message);

    // The serialized extra carries a trigger: the settings trigger, the logout error string, "User
    // Logged Out", or a disconnect reason.
    String triggerString = (String) getExtraSerializableData();
    // The settings pass-through returns before the status message, the editor action and the fonts
    // below are set up.
    if (triggerString != null && triggerString.equals(SETTINGS_TRIGGER)) {
      skipAutoconfigOnPassthroughToSettingsActivity = true;
      startNextActivity(SETTINGS_TRIGGER);
      clearExtraSerializableData();
      return;
    }

    // Leftover reconnection credentials are logged and cleared before the form is used.
    if (ReconnectionCredentials.existCredentials(this)) {
      log.severe("Clearing reconnection credentials which should not exist to reach login activity");
      ReconnectionCredentials.clearCredentials(this);
    }

    // A logout error is only shown. Any other reason except a plain logout is shown, tracked and
    // announced with the disconnect sound. For every non-null trigger, messages are then locked so
    // the shown reason stays put.
    if (triggerString != null) {
      if (triggerString.equals(getString(R.string.logout_error))) {
        showErrorMessage(triggerString);
      } else if (!triggerString.equals("User Logged Out")) {
        showErrorMessage(triggerString);
        analyticsTrackForcedDisconnect(triggerString);
        getSytetixApp().playDisconnected();
      }
      canUpdateErrorMessage = false;
    }

    loginStatusMessageView.setText(initialLoginStatusMessage());

    // Pressing Go in the password field logs in only while the button is clickable, so the
    // connection state gates it the same way as a tap. The event is consumed either way.
    passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_GO) {
          if (loginButton.isClickable()) {
            login(loginButton);
          }
          return true;
        } else {
          return false;
        }
      }
    });

    Typeface font = FontCache.getTypeface(this, "fonts/Roboto-Regular.ttf");
    usernameView.setTypeface(font);
    passwordView.setTypeface(font);
  }

  /**
   * Hook for subclasses; the default is the "connecting" status text.
   */
  protected String initialLoginStatusMessage() {
    return this.getString(R.string.conn_status_connecting);
  }

  /**
   * Only two reasons are tracked: a disconnect for logging in on another device, and the
   * inactivity timeout, which is sent along with the configured inactivity time.
   */
  private void analyticsTrackForcedDisconnect(String message) {
    if (message.equals(ForceDisconnectErrors.LOGGED_IN_ON_ANOTHER_DEVICE.getMsg())) {
      AnalyticsUtil.trackEvent("Last Login Wins");
    } else if (message.equalsIgnoreCase(getString(R.string.error_code_11406))) {
      AnalyticsUtil.trackEvent("Inactivity Timer", "inactivityTime", String.valueOf(getSharedPrefs().getSessionInactivityTime()));
    }
  }

  /**
   * Swapping the transformation method moves the cursor, so the selection is saved first and
   * restored afterwards. isPressed true shows the password and sets the toggle text to "hide".
   */
  private void updateButton(boolean isPressed) {
    int start = passwordView.getSelectionStart();
    int end = passwordView.getSelectionEnd();

    if (isPressed) {
      revealPasswordButton.setText(R.string.login_password_hide_text);
      passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    } else {
      revealPasswordButton.setText(R.string.login_password_show_text);
      passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
    passwordView.setSelection(start, end);

  }

  @Override
  protected void onPause() {
    // Leaving the screen always re-masks the password and allows configuration again on the next
    // resume.
    revealPasswordButton.setSelected(false);
    updateButton(false);
    skipAutoconfigOnPassthroughToSettingsActivity = false;
    super.onPause();
  }

  /**
   * Rebuilds the provider buttons from the stored SSO configuration. With a valid option, "always"
   * hides the form and the main button, any other value shows them, and one button per provider is
   * added. With no valid option, the buttons layout is emptied and hidden. Called on resume, after
   * configuration, after a cleared protocol error and when the SSO error dialog is cancelled.
   */
  private void setupLoginButtons(){
    final SSOConfiguration ssoConfig = getSharedPrefs().getSingleSignOn();
    // True when no inter-app login action is pending. When an action is pending,
    // the form fields, the main button and every provider button are disabled so the user cannot
    // start a second login while the inter-app one runs.
    boolean noInterAppLoginPending = !hasLoginInterAppAction();
    if (SSOUtil.haveValidSsoOption(ssoConfig)) {
      final String serverSsoOption = ssoConfig.getUse();
      final Set<SsoProviderType> ssoProviderTypes = ssoConfig.getProviders();
      // Provider buttons reuse the main button's layout params; a white background with black text
      // is the default style.
      ViewGroup.LayoutParams layoutParams = loginButton.getLayoutParams();
      int bgDrawable = R.drawable.selector_login_button_white_bg;
      int txtColor = getResources().getColor(R.color.black);
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.login_buttons_layout);
      // Clearing first lets repeated calls replace the buttons rather than append to them.
      linearLayout.removeAllViews();
      linearLayout.setVisibility(View.VISIBLE);

      if (!noInterAppLoginPending) {
        disableView(usernameView);
        disableView(passwordView);
        disableButton(loginButton);
      } else {
        enableView(usernameView);
        enableView(passwordView);
        enableButton(loginButton);
      }

      // In "always" mode with exactly one provider, that single button takes the main button's
      // style: selector_login_button with white text.
      if (serverSsoOption.equals("always")) {
        LinearLayout usernamePasswordEntryLayout = (LinearLayout) findViewById(R.id.sign_in_layout);
        if (ssoProviderTypes.size() == 1) {
          bgDrawable = R.drawable.selector_login_button;
          txtColor = getResources().getColor(R.color.white);
        }
        loginButton.setVisibility(View.GONE);
        findViewById(R.id.form_login).setVisibility(View.GONE);
      } else {
        loginButton.setVisibility(View.VISIBLE);
        findViewById(R.id.form_login).setVisibility(View.VISIBLE);
      }

      for (SsoProviderType ssoProviderType : ssoProviderTypes) {
        Button loginButton = new Button(this);
        Drawable buttonDrawable = getDrawable(bgDrawable);
        int id;
        // Draws random IDs in [0, 100000) until none matches a view in the hierarchy, so the ID
        // can key buttonToProvider and identify the button in onClick.
        do {
          id = ThreadLocalRandom.current().nextInt(0, 100000);
        } while (findViewById(id) != null);
        loginButton.setLayoutParams(layoutParams);
        loginButton.setBackground(buttonDrawable);
        loginButton.setId((id));
        loginButton.setText(getString(R.string.login_button_with_text, ssoProviderType.getName()));
        loginButton.setTextColor(txtColor);
        loginButton.setOnClickListener(this);
        buttonToProvider.put(id, ssoProviderType);
        linearLayout.addView(loginButton);
        // While an inter-app login is pending, each new provider button is disabled as well.
        if (!noInterAppLoginPending) {
          disableButton(loginButton);
        }
      }
      final ScrollView sv = (ScrollView) findViewById(R.id.login_form);
      // After the next layout pass, if the form can scroll in either direction, the bottom layout
      // is placed below the sign-in layout instead of pinned to the parent's bottom. The listener
      // removes itself, so this runs once per call.
      sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          if (sv.canScrollVertically(-1) || sv.canScrollVertically(1)) {
            LinearLayout llEula = (LinearLayout) findViewById(R.id.login_bottom_linear_layout);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llEula.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.sign_in_layout);
          }
          sv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
      });
      // While the map holds any provider, the keyboard is kept hidden and focus leaves the
      // username field.
      if (buttonToProvider.size() > 0) {
        // Prevent soft keyboard from showing up
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        usernameView.clearFocus();
        KeyboardUtil.hideSoftInput(usernameView);
      }
    } else {
      // Without a valid SSO option, only the plain username/password form is shown.
      loginButton.setVisibility(View.VISIBLE);
      findViewById(R.id.form_login).setVisibility(View.VISIBLE);
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.login_buttons_layout);
      linearLayout.removeAllViews();
      linearLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Same test as the "always" branch of setupLoginButtons; showProgress uses it to keep the main
   * button hidden.
   */
  protected boolean useAlwaysThirdPartyLogin() {
    final SSOConfiguration ssoConfig = getSharedPrefs().getSingleSignOn();
    if (SSOUtil.haveValidSsoOption(ssoConfig)) {
      final String serverSsoOption = ssoConfig.getUse();
      return serverSsoOption.equals("always");
    } else {
      return false;
    }
  }

  /**
   * A login is pending when the stored inter-app action is LOGIN, or when a LoginActionStrategy is
   * still held. The second case covers the time after onLoginStrategyAction clears the action
   * info.
   */
  private boolean hasLoginInterAppAction() {
    return (getInterAppActionInfo() != null && getInterAppActionInfo().getAction().equals(Action.LOGIN)) ||
            (actionStrategy != null && actionStrategy instanceof LoginActionStrategy);
  }

  @Override
  protected void onResume() {
    // Inter-app actions are handled before configuration is considered. hasLoginInterAppAction
    // then already sees the strategy, canDoConfiguration skips configuration, and the buttons are
    // rebuilt in the pending state.
    super.onResume();

    // If no longer authenticating, i.e. if return from a login failure
    authenticatingWithProvider = false;

    // Any inter-app action, login or not, is routed through handleInterApp.
    boolean shouldSkipConfiguration = (getInterAppActionInfo() != null);
    if (shouldSkipConfiguration) {

      // The spinner is shown only when the inherited progress dialog is not already showing, so
      // two spinners never stack.
      if (hasLoginInterAppAction()
              && (this.progressDialog == null || !this.progressDialog.isShowing())) {
        interappProgressDialog = DialogUtil.showSpinnerProgressDialog(this);
      }

      AbstractLoginActivity.this.handleInterApp(getInterAppActionInfo());
    }

    checkToPerformConfiguration();
    setupLoginButtons();
  }

  /**
   * Configuration is blocked while passing through to settings, after a login was sent, during an
   * inter-app login, or when logged in.
   */
  protected boolean canDoConfiguration() {
    return !(skipAutoconfigOnPassthroughToSettingsActivity || loginInitiated || hasLoginInterAppAction() || getSytetixApp().isLoggedIn());
  }

  private void checkToPerformConfiguration() {
    log.info("check to perform configuration");

    if (!canDoConfiguration()) {
      return;
    }

    // Resetting the flag before starting lets canAutoconfig allow the run, and later connection
    // callbacks retry until onConfigured reports success.
    autoConfigured = false;
    super.getSytetixApp().getConfigManager().configure(this, true);
  }

  /**
   * @return true if a protocol error occurred
   */
  private boolean checkForProtocolErrorMessage() {
    // Nothing is reported until configuration succeeded and the server connection has started and
    // left the connecting and unknown states.
    if (!autoConfigured || getProxy() == null ||
            !getProxy().isServerConnectionStarted() ||
            getSytetixApp().getServerConnectionState() == ServerConnectionState.CONNECTING ||
            getSytetixApp().getServerConnectionState() == ServerConnectionState.UNKNOWN) {
      return false;
    }

    // An empty server protocol list forces the 10508 error onto the screen even when messages are
    // locked. Messages are then locked again so connection callbacks cannot hide it, and login
    // stays disabled.
    if (getProxy().getServerProtocol().size() == 0) {
      canUpdateErrorMessage = true;
      showErrorMessage(getString(R.string.error_code_10508));
      canUpdateErrorMessage = false;
      loginButton.setClickable(false);
      return true;
    }

    // Handle a changing connection state after receiving an invalid protocol message error
    if (errorMessageView.getText().equals(getString(R.string.error_code_10508)) && getSytetixApp().getServerConnectionState() != ServerConnectionState.DISCONNECTED) {
      // Unlocks and clears the error and rebuilds the buttons, so login becomes possible again.
      canUpdateErrorMessage = true;
      showErrorMessage(null);
      setupLoginButtons();
    }

    return false;
  }

  @Override
  protected void updateConnectionState() {
      // Maps the app's connection state to the matching callback, first showing the in-progress
      // state when already logged in. DISCONNECTED passes the extra string as the reason.
      // toggleWifiConnection reuses this.
      if (getProxy() != null && super.getSytetixApp().isLoggedIn()) {
          showLoginInProgress();
      }

    ServerConnectionState connectionState = super.getSytetixApp().getServerConnectionState();
    log.info("Resumed login activity; connection state: " + connectionState);

    if (connectionState.equals(ServerConnectionState.READY)) {
      connectedToServer();
    } else if (connectionState.equals(ServerConnectionState.CONNECTING)) {
      connectingToServer();
    } else if (connectionState.equals(ServerConnectionState.DISCONNECTED)) {
      disconnectedFromServer(super.getExtraStringData());
    } else {
      log.warning("Unsupported connection state: " + connectionState);
      loginButton.setClickable(false);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.login, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_login_settings) {
      // The settings menu item opens the next activity with the settings trigger.
      startNextActivity(SETTINGS_TRIGGER, false);
      return true;
    }

    return super.onMenuItemSelected(featureId, item);
  }

  @Override
  public void sessionReestablished() {
    // A restored session while logged in keeps the progress view up instead of the form.
    if (super.getSytetixApp().isLoggedIn()) {
      this.showProgress(true);
    }
  }

  @Override
  public void connectingToServer() {
    // Marks the screen as connecting and disables login; configuration is retried here if it has
    // not yet succeeded.
    log.info("Connecting to server");
    setLoginInfoTexts(getString(R.string.conn_status_connecting), null);
    loginButton.setClickable(false);

    if (!autoConfigured) {
      checkToPerformConfiguration();
    }
  }

  @Override
  public void serverBusy(boolean isBusy) {
    // While busy, the server-busy text is shown as status and as status error, with progress. When
    // busy ends, the screen is treated as connected again and progress is hidden.
    if (isBusy) {
      loginButton.setClickable(false);
      String errorMessage = ErrorUtil.getErrorMessage(this, ServerErrorCodes.ERROR_10506_SERVER_BUSY);
      loginStatusMessageView.setText(errorMessage);
      loginStatusMessageView.setError(errorMessage);
      showProgress(true);
    } else {
      connectedToServer();
      showProgress(false);
    }
  }

  @Override
  public void connectedToServer() {
    // Retries configuration if needed, then enables login and clears the status texts unless a
    // protocol error is found.
    if (!autoConfigured) {
      checkToPerformConfiguration();
    }

    AnalyticsUtil.trackConnectionLost(false, disconnectedDialog != null);

    if (!checkForProtocolErrorMessage()) {
      loginButton.setClickable(true);
      setLoginInfoTexts("", null);
    }

    getSytetixApp().getActiveEventsNotificationManager().checkOSNotificationSettings(this);
  }

  @Override
  public void disconnectedFromServer(String reason) {
    AnalyticsUtil.trackConnectionLost(true, disconnectedDialog != null);

    // A null, empty or VCP error reason keeps any stored error text on screen and only disables
    // login. With no stored text, it is replaced by the generic unknown reason before the status
    // is updated.
    if (reason == null || reason.isEmpty() || reason.equals(VcpController.VcpClosingReason.ERROR.toString())) {
      if (!StringUtil.isNullOrEmpty(this.lastErrorMsg)) {
        loginButton.setClickable(false);
        return;
      }

      reason = getString(R.string.disconnection_reason_unknown);
    }

    checkForProtocolErrorMessage();
    log.info("Disconnected from server due to " + reason);
    setLoginInfoTexts(getString(R.string.conn_status_disconnected_from_server), reason);
    loginButton.setClickable(false);
    showProgress(super.getSytetixApp().isLoggedIn()); // TODO check that showing the progress in this case is the right thing to do...
  }

  /**
   * Stores the provider in shared preferences; authentication counts as active only for a non-null
   * provider.
   */
  private void selectSsoProvider(SsoProviderType provider) {
    getSharedPrefs().setSelectedSsoProvider(provider);
    authenticatingWithProvider = provider != null;
  }

  /**
   * Attempts to sign in with the account specified by the login form. If there are form
   * errors (missing fields), the errors are presented and no actual login
   * attempt is made.
   */
  public void login(View view) {
    log.info("User is attempting to log in");

    View focusView = null;
    // A username/password attempt drops any provider selection and any leftover inter-app logout
    // state.
    selectSsoProvider(null);
    InterappLogout.INSTANCE.reset();
    // Unlocks messages and re-shows the stored one, so a reason kept since onCreate is displayed
    // through the normal path.
    if (!canUpdateErrorMessage) {
      canUpdateErrorMessage = true;
      showErrorMessage(lastErrorMsg);
    }
    // Clears the trigger extra that onCreate read.
    clearExtraSerializableData();

    // Reset errors.
    usernameView.setError(null);
    passwordView.setError(null);

    // The username is trimmed, but the password is taken as typed, so its spaces count.
    String username = usernameView.getText().toString().trim();
    String password = passwordView.getText().toString();

    boolean cancel = false;

    // Check for a valid password.
    if (TextUtils.isEmpty(password)) {
      passwordView.setError(getString(R.string.error_field_required));
      focusView = passwordView;
      cancel = true;
      // An empty password also hides the reveal toggle.
      revealPasswordButton.setVisibility(View.GONE);
    }

    // Check for a username.
    if (TextUtils.isEmpty(username)) {
      // The username is checked after the password, so when both are empty the focus lands on the
      // username, the first field.
      usernameView.setError(getString(R.string.error_field_required));
      focusView = usernameView;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt login and focus the first form field with an error.
      focusView.requestFocus();
    } else {
      // The progress state and the flag are set, and the fingerprint preference is removed, before
      // the request is sent. The reply arrives later as LOGIN_MSG_TYPE in handleVapMessage.
      showLoginInProgress();
      loginInitiated = true;

      SharedPreferences sharedPreferences = SytetixSharedPreferences.getInstance().getSharedPrefs();
      SharedPreferences.Editor editor = sharedPreferences.edit();

      // If finger print was used to login, then remove  the preference
      editor.remove("authenticate_using_fingerprint");
      // commit writes synchronously, so the preference is gone before the login request goes out.
      editor.commit();
      super.getProxy().logIn(new SytetixCaseInsensitiveString(username), password, new AppInfo(
              super.getString(R.string.fully_qualified_app_name),
              super.getString(R.string.fully_qualified_app_version)), getSytetixApp().getPushData());
    }
  }

    private void showLoginInProgress() {
        // setLoginInfoTexts re-enables the button and hides progress, so the two lines that
        // disable and show must come after it.
        setLoginInfoTexts(getString(R.string.login_progress_sending_req), null);
        KeyboardUtil.hideSoftInput(passwordView);
        loginButton.setClickable(false);
        showProgress(true);
    }

  @Override
  public void toggleWifiConnection(boolean isOnline) {
    updateConnectionState();
  }

  public void loggedIn(LoginResponse loginResponse) {
    // Keeps the response for nodesUpdated, shows the "done" text while progress stays visible, and
    // dismisses any inter-app spinner.
    this.loginResponse = loginResponse;
    setLoginInfoTexts(getString(R.string.login_progress_done), null, true);

    if (interappProgressDialog != null) {
      interappProgressDialog.dismiss();
      interappProgressDialog = null;
    }

    // Shift options other than "none" go to the next activity at once. Otherwise the app resyncs,
    // and nodesUpdated completes the flow when the user's record updates.
    if (this.loginResponse.getShiftOptions() != null &&
        !this.loginResponse.getShiftOptions().getOptionType()
            .equalsIgnoreCase("none")) {
      startNextActivity(LOGIN_SUCCESSFUL, true);
    } else {
      getSytetixApp().loggedInServerResync();
    }

    AnalyticsUtil.trackEvent("User Logged In");
  }

  @Override
  public void handleVapMessage(int messageType, Object message) {
    super.handleVapMessage(messageType, message);

    switch (messageType) {
      // A connection-established message re-runs connectedToServer, and a profile update requests a
      // refresh of the current user.
      case SytetixIpcControlMessageType.LOGIN_MSG_TYPE:
        LoginResponse resp = (LoginResponse) message;
        // An unverified response shows the unverified error and clears loginInitiated, so
        // configuration may run again.
        if (resp.isVerified()) {
          loggedIn(resp);
        } else {
          setLoginInfoTexts(getString(R.string.login_progress_error),
              ClientGeneratedErrorType
                  .getMessage(AbstractLoginActivity.this, new RuntimeException("User is unverified")));
          loginInitiated = false;
          AnalyticsUtil.trackEvent("User Login Failed");
        }
        break;
      case SytetixIpcControlMessageType.SERVER_CONNECTION_ESTABLISHED_MSG_TYPE:
        connectedToServer();
        break;
      case SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE:
        requestCurrentUserUpdate();
        break;
    }
  }

  protected void showErrorMessage(String message) {
    // Records every message, but returns before changing the view while messages are locked.
    this.lastErrorMsg = message;

    if (!canUpdateErrorMessage) {
      return;
    }


    if (!StringUtil.isNullOrEmpty(this.lastErrorMsg)) {
      log.warning("Displayed error message: " + this.lastErrorMsg);
      errorMessageView.setVisibility(View.VISIBLE);
      errorMessageView.setText(this.lastErrorMsg);

      // A non-empty error after a sent login with a username counts as one failed login.
      if (!StringUtil.isNullOrEmpty(usernameView.getText().toString()) &&
          loginInitiated) {
        // User has attempted to sign in but was not successful; clear the login initiated flag
        //  so we don't report the next successful sign in attempt as an error
        loginInitiated = false;
        AnalyticsUtil.trackEvent("User Login Failed");
      }
    } else {
      if (StringUtil.isNullOrEmpty(errorMessageView.getText().toString())) {
        log.info("Clearing error message");
      }
      // A null or empty message empties and hides the error view.
      errorMessageView.setText("");
      errorMessageView.setVisibility(View.GONE);
    }
  }

  /**
   * @param showLoading - If set to true, the progress bar will be kept showing instead of continuing to the app
   */
  private void setLoginInfoTexts(String proceedingState, String errorMsg, boolean showLoading) {
    // The state text goes on the status line with the error as its error marker, and the error
    // also goes through showErrorMessage. Unless showLoading is set, progress hides and login
    // re-enables. The keyboard is shown for the password field in every case.
    loginStatusMessageView.setText(proceedingState);
    loginStatusMessageView.setError(errorMsg);

    showErrorMessage(errorMsg);

    if (!showLoading) {
      showProgress(false);
      loginButton.setClickable(true);
    }

    KeyboardUtil.showSoftInput(passwordView);
  }

  protected void clearLoginError() {
    // Clears only the status line and its error marker, not the separate error view.
    loginStatusMessageView.setText(null);
    loginStatusMessageView.setError(null);
  }

  protected void setLoginInfoTexts(String proceedingState, String errorMsg) {
    setLoginInfoTexts(proceedingState, errorMsg, false);
  }

  @Override
  public void error(String errorMsg) {
    setLoginInfoTexts(getString(R.string.login_progress_error), errorMsg);
  }

  /**
   * Shows the progress UI and hides the login button.
   */
  protected void showProgress(final boolean show) {
    // Visibility is set at once and set again when the fade ends. The main button stays hidden
    // during progress and in "always" SSO mode.
    int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    loginButton.setVisibility(show || useAlwaysThirdPartyLogin() ? View.GONE : View.VISIBLE);
    progressBar.animate().setDuration(shortAnimTime).alpha(
        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
      }
    });
  }

  @Override
  public void nodesUpdated(List<DirectoryNode> changedNodes) {
    // See if an update to our own record was received
    for (DirectoryNode node : changedNodes) {
      // An update to the logged-in user's own record, while the user is not offline, completes the
      // login using the stored loginResponse, once: a later update finds this screen finishing.
      if (getDir().getLoggedInUser().getObjId().equals(node.getObjId()) && !getPresenceManager().isUserOffline() && !isFinishing()) {
        // The shift data must receive the stored response before the next activity starts.
        getSytetixApp().getShiftData().processLoginResponse(this.loginResponse);
        startNextActivity(LOGIN_SUCCESSFUL, true);
        return;
      }
    }
  }

  @Override
  public void nodesAdded(List<DirectoryNode> addedNodes) {

  }

  @Override
  public void nodeRemoved(DirectoryNode rmNode) {

  }

  private void requestCurrentUserUpdate() {
    // Makes the logged-in user the active node for this listener and, if the user has a backup,
    // requests an updated node for it. Updates come back through nodesUpdated.
    DirectoryNode user = super.getSytetixApp().getLoggedInUser();
    getDir().setActiveNode(user, this);

    if (user.getBackup() != null) {
      getDir().getUpdatedNode(user.getBackup(), null, this, false, true);
    }
  }

  private void openUrlInBrowser(String url) {
    // Opens the provider URL in a Custom Tab via the support library.
    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
    customTabsIntent.launchUrl(this, Uri.parse(url));
  }

  @Override
  public void onClick(View v) {
    // The first provider tap opens that provider's URL and marks authentication active. Later
    // taps, before onResume or a null selection resets it, are only logged.
    SsoProviderType ssoProviderType = buttonToProvider.get(v.getId());
    if (!authenticatingWithProvider) {
      openUrlInBrowser(ssoProviderType.getUrl());
      selectSsoProvider(ssoProviderType);
    } else {
      log.warning("User selected IdP " + ssoProviderType.getName() + " while we're still trying with " + getSharedPrefs().getSelectedSsoProvider().getName());
    }
  }

  @Override
  public void onLoginStrategyAction(LoginActionInfo actionInfo) {
    // The action info is cleared first, but the strategy is kept, so hasLoginInterAppAction still
    // reports a pending login until the user cancels.
    clearInterAppActionInfo();

    // Need to keep the selected provider while doing apps switching, and also when showing the error dialog
    SsoProviderType selectedProvider = getSharedPrefs().getSelectedSsoProvider();

    // An error code shows a retry/cancel dialog that carries the selected provider. Without one, a
    // session-token login is sent, and a flagged previous session records the request id.
    if (actionInfo.getErrorCode() != null) {
      TwoButtonDialogFragment dialog = TwoButtonDialogFragment.newInstance(
              TwoButtonDialogFragment.Type.Rounded,
              getString(R.string.authentication_failed_title),
              ErrorUtil.getErrorMessage(this, actionInfo.getErrorCode().intValue()),
              getString(R.string.try_again),
              getString(R.string.cancel),
              new TwoButtonDialogFragment.TwoButtonMessageDialogListener() {
                @Override
                public void onDialogPositiveAction(String tagId, Object additionalParams) {
                  // Retry re-selects the provider carried by the dialog and reopens its URL.
                  SsoProviderType selectedProvider = (SsoProviderType) additionalParams;
                  selectSsoProvider(selectedProvider);
                  openUrlInBrowser(selectedProvider.getUrl());
                }

                @Override
                public void onDialogNegativeAction(String tagId, Object additionalParams) {
                  // Cancel drops the strategy so no login is pending, hides the spinner and
                  // rebuilds the buttons enabled.
                  AbstractLoginActivity.this.actionStrategy = null;
                  if (AbstractLoginActivity.this.interappProgressDialog != null) {
                    AbstractLoginActivity.this.interappProgressDialog.dismiss();
                  }
                  setupLoginButtons();
                }
              });
      // The selection is cleared while the dialog shows; the provider is stored in the dialog so
      // retry can restore it.
      selectSsoProvider(null);
      dialog.setAdditionalInfo(selectedProvider);
      dialog.show(getFragmentManager(), SSO_ERROR_DIALOG_TAG);
    } else {
      String id = getProxy().logInWithSessionToken(actionInfo.getUsername(), actionInfo.getSytetixSessionToken(), new AppInfo(
              super.getString(R.string.fully_qualified_app_name),
              super.getString(R.string.fully_qualified_app_version)), getSytetixApp().getPushData());

      // getPrevSession is a Boolean, so null is checked before unboxing.
      if (actionInfo.getPrevSession() != null && actionInfo.getPrevSession()) {
        LoginRequestTracker.INSTANCE.addLoginRequestHasPrevSession(id);
      }
    }
  }

  protected void handleInterApp(ActionInfo actionInfo) {
    // Only LOGIN is handled. A strategy is created once; a second action while one is held is
    // logged and ignored.
    switch (actionInfo.getAction()) {
      case LOGIN:
        if (actionStrategy == null) {
          actionStrategy = new LoginActionStrategy(this);
          actionStrategy.executeAction(actionInfo);
        } else {
          log.warning("Received new login action strategy while already executing a previous one.");
        }
        break;
      default:
        log.warning("Got invalid action in login activity: " + actionInfo.getAction());
        break;
    }
  }

  @Override
  public void onAutoConfigError(final String errorDesc) {
  }

  @Override
  public void onConfigured(SytetixSharedPreferences vsp, boolean isNewServer) {
    // autoConfigured follows the config manager's success result, and the buttons are rebuilt for
    // the newly stored SSO configuration.
    autoConfigured = SytetixConfigManager.autoconfigurationSucceeded();
    setupLoginButtons();
  }

  @Override
  public boolean canAutoconfig() {
    // Auto-configuration is offered until it has succeeded.
    return !autoConfigured;
  }

  @Override
  public boolean canDisplayActiveEventsOnResume() {
    // The login screen opts out of showing active events on resume.
    return false;
  }

  @Override
  protected boolean doesPermitInAppMessaging() {
    return false;
  }

  @Override
  public void onActionStrategyError(Uri errorCodePath) {

  }

  @Override
  public void onActionStrategySettings(ActionSettings settings) {

  }
}
