/*
 * Runs the start-up screen: it checks Google Play services, tracks whether a Firebase push token
 * exists, asks for storage and then phone permission, and on first run looks up the install
 * referrer. In onStart it opens a Branch session whose referring parameters may carry a
 * configuration code, which is then handed to ConfigureWithCode. The flag initConfigWithBranch is
 * shared by these paths: detectIsBranchLink sets it, and the Branch callback or a 30-second
 * timeout clears it. While it is set, shouldCloseSplashScreen and shouldWaitMore hold the screen
 * open. siteCode and branchFailed decide which payload getNextActivityPayload hands to the next
 * activity.
 */
package com.sytetix.android.me.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sytetix.android.R;
import com.sytetix.android.lib.dns.ConfigurationFromDns;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.me.app.SytetixMeAppStateMachine;
import com.sytetix.android.me.app.SytetixMeApplication;
import com.sytetix.android.me.configuration.ConfigureWithCode;
import com.sytetix.android.me.configuration.SytetixMeConfigManager;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.interapp.InterappLogout;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.session.AbstractSplashScreenActivity;
import com.sytetix.android.ui.session.SplashScreenWithShiftSelectionActivity;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.Serializable;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SytetixMeSplashScreenActivity extends SplashScreenWithShiftSelectionActivity implements SytetixMeMDMRetry.MDMRetryEvents,
    ConfigureWithCode.ConfigureWithCodeListener, SharedPreferences.OnSharedPreferenceChangeListener {
  private static Logger log = Logger.getLogger(SytetixMeSplashScreenActivity.class.getName());
  private ConfigureWithCode configureWithCodeHelper;
  private SytetixMeMDMRetry mdmRetryHelper;
  /**
   * Payload for the next activity when configure-with-code is needed but Branch supplied no code.
   */
  public final static String BRANCH_FAILED = "branch_failed";
  /**
   * Configuration code taken from the Branch referring parameters; it is cleared once a
   * server-ready message follows.
   */
  private String siteCode;
  /**
   * Becomes true once FirebaseInstanceId returns a non-empty token, either in onCreate or later
   * from onSharedPreferenceChanged; until then shouldWaitMore keeps the screen in
   * WAITING_FOR_PUSH_REGISTRATION.
   */
  private boolean isFcmTokenRegistered;
  private Context context;
  /**
   * Set when the launch message is the MDM key verification error; onResume consumes it once to
   * show the MDM retry view.
   */
  private boolean mdmFailed;
  private boolean branchFailed;
  /**
   * Static, so it outlives this activity instance; it is written asynchronously by the install
   * referrer callback and may still be false when the Branch session answers.
   */
  private static boolean wasInstalledFromBranch;
  /**
   * Limits the install referrer lookup to one per instance, although detectIsBranchLink runs from
   * onCreate, onNewIntent and isWaitingForConfigurationChange.
   */
  private boolean referrerLookupStarted;
  /**
   * Created during construction, so it posts to the looper of the thread that builds the activity.
   */
  private Handler initSessionFailedHandler = new Handler();
  /**
   * Fallback posted 30 s after onStart: if Branch has not answered, it clears the pending flag so
   * waiting can end, and reports failure with shouldStartNextActivity true.
   */
  Runnable initSessionFailed = new Runnable() {
    @Override
    public void run() {
      if (initConfigWithBranch) {
        initConfigWithBranch = false;
        branchFailed(true);
      }
    }
  };
  /**
   * Result of detectIsBranchLink in onCreate; once permissions are held it decides whether the
   * inter-app action URI replaces the intent data.
   */
  private boolean isBranchLink;
  /**
   * Only ever raised with |=, and lowered by the Branch callback or the timeout; while true the
   * splash screen neither closes nor stops waiting.
   */
  private boolean initConfigWithBranch;

  @Override
  public boolean shouldDisableReminders() {
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Play services are checked before anything else; on any result other than SUCCESS the check
    // activity gets the result code, and this activity finishes.
    int googlePlayServicesCheckResult = checkPlayServices();
    context = this;
    if (googlePlayServicesCheckResult != ConnectionResult.SUCCESS) {
      Intent playServicesCheck = new Intent(this, SytetixMePlayServicesCheckActivity.class);
      playServicesCheck.putExtra("result_code", googlePlayServicesCheckResult);
      startActivity(playServicesCheck);
      finish();
      // Android requires onCreate to call through to super even on this early-exit path.
      super.onCreate(savedInstanceState);
      return;
    }
    // If no token exists yet, a shared-preferences listener is registered so that
    // onSharedPreferenceChanged can pick the token up later.
    String firebaseToken = FirebaseInstanceId.getInstance().getToken();
    if (!TextUtils.isEmpty(firebaseToken)) {
      isFcmTokenRegistered = true;
    } else {
      AbstractSytetixApplication.getInstance().getSharedPrefs().registerSharedPrefsListener(this);
    }
    // Evaluated before super.onCreate, so initConfigWithBranch is already set when the base
    // class's onCreate runs.
    isBranchLink = detectIsBranchLink();
    String message = getExtraStringData();
    // The extra is compared with the localized MDM error text; on a match the state returns to
    // START and the extra is cleared so the error is handled only once.
    if (message != null && message.equals(ErrorUtil.getErrorMessage(this, ServerErrorCodes.ERROR_10510_MDM_KEY_VERIFICATION_FAILED))) {
      setState(AbstractSplashScreenActivity.SplashActivityState.START);
      mdmFailed = true;
      clearExtraSerializableData();
    }
    super.onCreate(savedInstanceState);
    // Permissions are requested one at a time, storage first, then phone; the Branch link handling
    // below runs only when both are held and the splash work is completed.
    if (!PermissionRequestManager.hasStoragePermission(this)) {
      PermissionRequestManager.askStoragePermission(this);
    } else if (!PermissionRequestManager.hasPhonePermission(this)) {
      PermissionRequestManager.askPhonePermission(this);
    } else if(isCompleted() && getIntent() != null){
      // For a Branch link, the intent data is replaced with the inter-app action URI, and onStart
      // later passes getIntent().getData() to initSession.
      Branch.getInstance().resetUserSession();
      ActionInfo interAppActionInfo = getInterAppActionInfo();
      if(isBranchLink && interAppActionInfo != null){
        log.info("branch uri: " + interAppActionInfo.getUri());
        getIntent().setData(Uri.parse(interAppActionInfo.getUri()));
      }
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // The method updates initConfigWithBranch itself, so the returned value is not needed here.
    detectIsBranchLink();
    super.onNewIntent(intent);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AbstractSytetixApplication.getInstance().getSharedPrefs().unregisterOnSharedPreferenceChangeListener(this);
  }

  /**
   * On first run it starts one asynchronous install referrer lookup. It then ORs the pending flag
   * with "action is BRANCH_CODE_CONFIG, or first run" and returns the accumulated flag. Example:
   * on first run with no action it returns true; after the flag is cleared and onStart has reset
   * first-run, it returns false unless a BRANCH_CODE_CONFIG action is present.
   */
  public boolean detectIsBranchLink(){
    log.info("branch: detectisBranchLink is first run " + getSharedPrefs().isFirstTimeRun());
    if (getSharedPrefs().isFirstTimeRun() && !referrerLookupStarted) {
      referrerLookupStarted = true;
      final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
      referrerClient.startConnection(new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
          log.info("branch: onInstallReferrerSetupFinished response: " + responseCode);
          switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
              try {
                // A referrer containing "link_click_id" marks the install as coming from Branch,
                // which later lets a Branch failure still start the next activity.
                String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                log.info("branch: Install referrer is " + referrer);
                if(referrer != null)
                  wasInstalledFromBranch = referrer.contains("link_click_id");
              } catch (RemoteException e) {
                log.severe(e.getMessage() + " requesting installation referrer");
              }
              break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
              log.severe("branch: Play Store does not support install referrer request");
              break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
              log.severe("branch: Play Store service unavailable for install referrer request");
              break;
          }
          // The connection is closed after every response code, including ones the switch does not
          // list.
          referrerClient.endConnection();
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
        }
      });
      log.info("branch: Install referrer connection started");
    }
    ActionInfo interAppActionInfo = getInterAppActionInfo();
    boolean proceed = interAppActionInfo != null && interAppActionInfo.getAction().equals(Action.BRANCH_CODE_CONFIG);
    initConfigWithBranch |= (proceed || getSharedPrefs().isFirstTimeRun());
    return initConfigWithBranch;
  }

  @Override
  protected boolean shouldCloseSplashScreen() {
    // Keeps the screen open while a Branch configuration is pending, whatever the base class
    // decides.
    return super.shouldCloseSplashScreen() && !initConfigWithBranch;
  }

  @Override
  protected void onStart() {
    super.onStart();
    Branch branch;
    // External builds use the live Branch key; other builds use the test key with debug mode on.
    if(getSharedPrefs().isExternalBuild()){
      branch = Branch.getInstance(this, getString(R.string.branch_key_live));
      log.info("branch: live key used");
    }else{
      branch = Branch.getInstance(this, getString(R.string.branch_key_test));
      branch.setDebug();
      log.info("branch: debug key used");
    }
    branch.initSession(new Branch.BranchReferralInitListener() {
      @Override
      public void onInitFinished(JSONObject referringParams, BranchError error) {
        log.info("branch: onInitFinished with referring params " + referringParams.toString());
        // A result is acted on only without error, while still pending, with the activity alive
        // and still on the lifecycle monitor's stack; otherwise the else path treats it as a
        // failure.
        AbstractSytetixActivity splashActivity = getSytetixApp().getAppLifecycleMonitor()
            .getActivityFromStack(SytetixMeSplashScreenActivity.class);
        if (error == null && initConfigWithBranch && !isDestroyed() && splashActivity != null) {
          boolean autoConfigureNewCode = false;
          try {
            // Read before "code", so a missing code is reported with whether a link was clicked;
            // getString throws JSONException for a missing key, which lands in the catch.
            autoConfigureNewCode = referringParams.getBoolean("+clicked_branch_link");
            String newConfigurationCode = referringParams.getString("code");
            if (newConfigurationCode != null) {
              siteCode = newConfigurationCode;
              SytetixMeSplashScreenActivity.this.branchFailed = false;
              // An existing ConfigureWithCode instance is reset only if it is inactive or waiting
              // for user input, so an automatic configuration in progress is left alone.
              if (ConfigureWithCode.getInstance() != null)
                if (!ConfigureWithCode.getInstance().isActive() || ConfigureWithCode.getInstance().isRequestingCodeFromUser()) {
                  ConfigureWithCode.getInstance().reset();
                }
              log.info("branch: Configuring with new code: " + newConfigurationCode);
              ((SytetixMeApplication) AbstractSytetixApplication.getInstance()).setForceSameServerConnectionUpdate(true);
              // The helper reports back through onConfigurationCompleted, and handleVapMessage
              // later clears siteCode when the server connection becomes ready.
              configureWithCodeHelper = ConfigureWithCode.getInstance(getSytetixApp(), SytetixMeSplashScreenActivity.this,
                  SytetixMeSplashScreenActivity.this);
              configureWithCodeHelper.setShouldUseConfigFragment(false);
              configureWithCodeHelper.onCode(newConfigurationCode);
              ((SytetixMeConfigManager) getSytetixApp().getConfigManager()).setConfigurationTypeOther();
            } else {
              branchFailed(autoConfigureNewCode);
            }
            log.info("branch: config code received: " + newConfigurationCode);
          } catch (JSONException e) {
            branchFailed(autoConfigureNewCode);
            log.info("branch: error received while parsing referringParams: " + e.getMessage());
          }
        } else {
          // The next activity is started only if the current action is a Branch configuration or
          // the install referrer marked a Branch install.
          boolean isBranchAction = getInterAppActionInfo() != null && getInterAppActionInfo().getAction().equals(Action.BRANCH_CODE_CONFIG);
          branchFailed(isBranchAction || wasInstalledFromBranch);
          if (error != null) {
            log.info("branch: received error: " + error.getMessage());
          } else {
            log.info(
                "branch: took longer than 30000 moved to LoginScreen already, result ignored");
          }
        }
        // Cleared on every path so that shouldWaitMore and shouldCloseSplashScreen stop holding
        // the screen.
        initConfigWithBranch = false;
      }
    }, getIntent().getData(), this);
    // The timeout is armed on each onStart and removed in onStop.
    initSessionFailedHandler.postDelayed(initSessionFailed, 30000L);
    // First-run is cleared only after onCreate's detectIsBranchLink has used it, so later calls no
    // longer count this launch as first run.
    getSharedPrefs().setFirstTimeRun(false);
  }

  @Override
  protected void onStop() {
    super.onStop();
    initSessionFailedHandler.removeCallbacks(initSessionFailed);
  }

  /**
   * Stores the flag for getNextActivityPayload, and advances at once only when the splash work is
   * completed, the activity is alive, the action is BRANCH_CODE_CONFIG and both permissions are
   * held; otherwise the normal splash flow reads the flag later.
   */
  private void branchFailed(boolean shouldStartNextActivity) {
    branchFailed = shouldStartNextActivity;
    if(isCompleted() && !isFinishing() && !isDestroyed() && getInterAppActionInfo() != null &&
        getInterAppActionInfo().getAction().equals(Action.BRANCH_CODE_CONFIG) &&
        PermissionRequestManager.hasStoragePermission(this) &&
        PermissionRequestManager.hasPhonePermission(this)) {
      startNextActivity();
    }
  }

  @Override
  protected Serializable getNextActivityPayload() {
    SytetixMeConfigManager configManager = (SytetixMeConfigManager) getSytetixApp().getConfigManager();
    if (!getSytetixApp().isLoggedIn() && configManager.shouldStartConfigureWithCode()) {
      if (siteCode != null) {
        return siteCode;
      } else if (branchFailed) {
        return BRANCH_FAILED;
      }
    }
    return super.getNextActivityPayload();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (configureWithCodeHelper != null) {
      // The helper is told about resume and pause so it can manage its own UI, including its
      // progress indicator.
      configureWithCodeHelper.onActivityResume();
    }
    // A permission prompt dismissed earlier (see managePermissionRequestDismissal) is asked again
    // on the next resume, storage before phone.
    if (hasShowPermissionOnResume()) {
      setShowPermissionOnResume(false);
      if (!PermissionRequestManager.hasStoragePermission(this)) {
        PermissionRequestManager.askStoragePermission(this);
      } else if (!PermissionRequestManager.hasPhonePermission(this)) {
        PermissionRequestManager.askPhonePermission(this);
      }
    }
    if (mdmFailed) {
      showMdmRetry();
      mdmFailed = false;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (configureWithCodeHelper != null) {
      configureWithCodeHelper.onActivityPause();
      configureWithCodeHelper.dismissProgress();
    }
  }

  @Override
  protected boolean shouldWaitMore() {
    // Returns false at once when there is a token, the user is logged out, there is no network,
    // and configure-with-code or an autoconfig action is pending. Otherwise it waits if any of
    // these holds: a Branch code is pending, the helper is active without asking the user, the
    // base class wants to wait, permissions are missing, or auto-configuration is possible but the
    // server is not READY.
    SytetixMeConfigManager configManager = (SytetixMeConfigManager) getSytetixApp().getConfigManager();
    boolean shouldStartConfigureWithCode = configManager.shouldStartConfigureWithCode();
    boolean shouldWaitMore;
    // No need to wait if we are sure there is no network connection
    // and if we don't need to wait for mdm settings (managed app, autoconfig)
    if (isFcmTokenRegistered && !getSytetixApp().isLoggedIn() && !ApplicationUtil.isNetworkConnected(this)
        && (configManager.shouldStartConfigureWithCode() || wasAutoconfigAction)) {
      shouldWaitMore = false;
    } else {
      // An active helper that is asking the user for a code does not count as waiting, since the
      // user drives that step.
      boolean waitingForSiteCode = initConfigWithBranch
          || (configureWithCodeHelper != null && configureWithCodeHelper.isActive() && !configureWithCodeHelper.isRequestingCodeFromUser());

      boolean permissionsMissing = !PermissionRequestManager.hasStoragePermission(this) || !PermissionRequestManager.hasPhonePermission(this);
      boolean serverConnectionNotReady =
          getSytetixApp().getServerConnectionState() != AbstractSytetixApplication.ServerConnectionState.READY && !shouldStartConfigureWithCode
              && getSytetixApp().getConfigManager().readyToAutoConfigure();

      shouldWaitMore = waitingForSiteCode || super.shouldWaitMore() || permissionsMissing || serverConnectionNotReady;

      log.info("Waiting for site code:" + waitingForSiteCode + " | received push token:" + !isFcmTokenRegistered + " | Permissions:" + permissionsMissing
          + " | Connection Ready:" + serverConnectionNotReady);

      // If nothing else blocks but no push token exists, waiting continues with a status that
      // depends on the network. Example: everything ready, token missing, network up gives status
      // waiting_for_push_registration and a return of true.
      if(!shouldWaitMore && !isFcmTokenRegistered) {
        setState(AbstractSplashScreenActivity.SplashActivityState.WAITING_FOR_PUSH_REGISTRATION);
        setStatus(getString(ApplicationUtil.isNetworkConnected(context) ? R.string.waiting_for_push_registration : R.string.failed_push_registration));
        shouldWaitMore = true;
      }
    }

    return shouldWaitMore;
  }

  private int checkPlayServices() {
    // Returns a ConnectionResult code; only SUCCESS lets onCreate continue.
    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    return apiAvailability.isGooglePlayServicesAvailable(this);
  }

  @Override
  public void handleVapMessage(int vapMsg, Object data) {
    if (vapMsg == SytetixIpcControlMessageType.SERVER_CONNECTION_READY_MSG_TYPE && getSytetixApp().isLoggedIn() && InterappLogout.INSTANCE.isInProgress()) {
      // Server ready while logged in during an inter-app logout closes the splash screen, passing
      // the time elapsed since createdMillis.
      long alreadyPassedTime = System.currentTimeMillis() - createdMillis;
      closeSplashScreen(alreadyPassedTime, "interapp logout on reconnection");
    } else if (vapMsg == SytetixIpcControlMessageType.DNS_DISCOVERY) {
      ConfigurationFromDns configFromDns = (ConfigurationFromDns) data;
      // The DNS discovery result is forwarded to the configure-with-code helper.
      configureWithCodeHelper.onConfigurationResult(configFromDns);
    } else if (vapMsg == SytetixIpcControlMessageType.ERROR_MSG_TYPE) {
      ErrorReport reportedError = (ErrorReport) data;
      if (reportedError != null) {
        if (reportedError.getErrorCode() == ServerErrorCodes.ERROR_10510_MDM_KEY_VERIFICATION_FAILED) {
          showMdmRetry();
        } else if (reportedError.getErrorCode() == ServerErrorCodes.ERROR_10508_NO_SUPPORTED_PROTOCOL) {
          // Error 10508 goes straight to the base error(), bypassing this class's override, which
          // drops errors while the helper is active.
          super.error(reportedError.getErrorMessage());
        } else {
          super.handleVapMessage(vapMsg, data);
        }
      } else {
        super.handleVapMessage(vapMsg, data);
      }

    } else {
      // Other messages are offered to the MDM retry helper. A server-ready message counts as
      // auto-configure success and clears siteCode and the inter-app action, so the code is not
      // handed to the next activity. The base class is always called.
      if (mdmRetryHelper != null) {
        mdmRetryHelper.handleVapMessage(vapMsg);
      }
      if (configureWithCodeHelper != null && vapMsg == SytetixIpcControlMessageType.SERVER_CONNECTION_READY_MSG_TYPE) {
        configureWithCodeHelper.onAutoConfigureResult(true);
        if (siteCode != null) {
          clearInterAppActionInfo();
          siteCode = null;
        }
      }
      super.handleVapMessage(vapMsg, data);
    }
  }

  private void showMdmRetry() {
    // Created at most once until onMdmRetrySuccess clears it; it attaches to the activity's
    // content view.
    if (mdmRetryHelper == null) {
      log.info("Displaying MDM retry");
      mdmRetryHelper = new SytetixMeMDMRetry(this, findViewById(android.R.id.content), getProxy(), this);
    }
  }

  @Override
  public void onMdmRetrySuccess() {
    mdmRetryHelper = null;
  }
  @Override
  public void onConfigureWithCodeError() {

  }

  @Override
  public void onConfiguredWithCodeCancelled() {

  }

  @Override
  public void onRequestChangeSite() {
    // A user-initiated site change uses the config fragment, unlike the Branch path, and resumes
    // the helper before starting the change.
    configureWithCodeHelper = ConfigureWithCode.getInstance(getSytetixApp(), this, this);
    configureWithCodeHelper.setShouldUseConfigFragment(true);
    configureWithCodeHelper.onActivityResume();
    configureWithCodeHelper.startChangeSite(this);
  }

  @Override
  public void onAutoconfiguringWithNewCode() {
  }

  @Override
  public void onCheckingNewConfigurationCode() {
  }

  @Override
  public void error(String error) {
    // Errors reach the base class unless a configure-with-code helper exists and is active;
    // otherwise they are dropped.
    if (configureWithCodeHelper == null || !configureWithCodeHelper.isActive()) {
      super.error(error);
    }
  }

  @Override
  protected boolean isWaitingForConfigurationChange() {
    // While logged out, a pending Branch configuration counts as waiting for a configuration
    // change; the call can also start the referrer lookup.
    if (!AbstractSytetixApplication.getInstance().isLoggedIn() && detectIsBranchLink()) {
      log.info("Branch link detected, waiting for Branch error or configure with code result");
      return true;
    }
    return false;
  }

  @Override
  protected void splashComplete() {
    super.splashComplete();
    SytetixMeApplication app = (SytetixMeApplication) AbstractSytetixApplication.getInstance();
    SytetixMeConfigManager configManager = (SytetixMeConfigManager) getSytetixApp().getConfigManager();
    // The server update is skipped when the app is heading to configure-with-code.
    if (app.needsServerUpdate() && !configManager.shouldStartConfigureWithCode()) {
      app.updateServerConnection();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // If the lifecycle monitor reports no earlier activity after going back, the process is
    // killed.
    if (getSytetixApp().getAppLifecycleMonitor().getPrevStackedActivity(null) == null) {
      // No other activity left on the stack: kill the process
      AndroidOsUtil.killProcess(android.os.Process.myPid());
    }
  }

  @Override
  public void onStoragePermissionGranted() {
    // Continues the storage-then-phone request chain.
    PermissionRequestManager.askPhonePermission(this);
  }

  @Override
  public void onPhonePermissionGranted() {
    // Repeats onCreate's Branch link handling for the case where phone permission arrives after
    // onCreate.
    if(isCompleted() && getIntent() != null){
      Branch.getInstance().resetUserSession();
      ActionInfo interAppActionInfo = getInterAppActionInfo();
      if(isBranchLink && interAppActionInfo != null){
        log.info("branch uri: " + interAppActionInfo.getUri());
        getIntent().setData(Uri.parse(interAppActionInfo.getUri()));
      }
    }
  }

  @Override
  public void managePermissionRequestDismissal() {
    // Read and reset in onResume, which asks for the permission again.
    setShowPermissionOnResume(true);
  }

  @Override
  public void onConfigurationCompleted(boolean success, String configurationSource) {
    // Progress is dismissed whether or not configuration succeeded; advancing needs the same
    // conditions as branchFailed except the action check.
    configureWithCodeHelper.dismissProgress();
    log.info("config with code finished successful: " + success);
    if (isCompleted() && !isFinishing() && PermissionRequestManager.hasStoragePermission(this) &&
        PermissionRequestManager.hasPhonePermission(this)) {
      startNextActivity();
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only a change to the FCM token key triggers a recheck; the listener stays registered until
    // onDestroy.
    if (!isFcmTokenRegistered && key.equals(getString(R.string.setting_key_fcm_token))) {
      String firebaseToken = FirebaseInstanceId.getInstance().getToken();
      if (!TextUtils.isEmpty(firebaseToken)) {
        isFcmTokenRegistered = true;
      }
    }
  }

  @Override
  protected void logoutOnReconnection() {
    super.logoutOnReconnection();

    SytetixMeApplication app = (SytetixMeApplication) getSytetixApp();
    // The state is captured before goToReady changes it: IDLE logs out and closes at once,
    // SUSPENDED waits for the server connection, and other states do nothing more.
    SytetixMeAppStateMachine.SytetixMeAppState oldState = app.getState();
    app.goToReady();
    if (oldState.equals(SytetixMeAppStateMachine.SytetixMeAppState.IDLE)) {
      getSytetixApp().logOut();
      closeSplashScreen(0, "interapp logout when connection to server is " + oldState);
    } else if (oldState.equals(SytetixMeAppStateMachine.SytetixMeAppState.SUSPENDED)) {
      waitForServerConnection();
    }
  }

  @Override
  protected void modifyStartActivityIntent(Intent start) {
    // Adds loginErrorCode as the flag extra only when the message equals loginErrorMessage, the
    // code is non-zero, and no flag is set yet (0 is read as absent).
    String message = start.getStringExtra("com.sytetix.android.ui.SytetixIntentExtra");
    if (message != null && message.equals(loginErrorMessage)
        && loginErrorCode != 0 && start.getIntExtra("com.sytetix.android.ui.SytetixIntentFlagExtra", 0) == 0) {
      start.putExtra("com.sytetix.android.ui.SytetixIntentFlagExtra", loginErrorCode);
    }
  }
}
