/*
 * Runs the app's launch screen as a polling state machine. It waits for the service proxy, then
 * the local service, then a ready server connection, sends a login with stored reconnection
 * credentials when one is due, and closes once permissions, timing and subclass checks allow,
 * starting the next activity. Each wait step is a Runnable posted with a delay on one Handler that
 * reposts itself until its condition holds, and all of them are removed together before closing.
 * The state field is static, so every instance shares it. Inter-app config, autoconfig and logout
 * actions from the launching intent are handled in onCreate and onStart.
 */
package com.sytetix.android.ui.session;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.ConfigurationActivity;
import com.sytetix.android.ui.interapp.InterappLogout;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.ActionSettings;
import com.sytetix.android.ui.interapp.actions.AutoConfigActionInfo;
import com.sytetix.android.ui.interapp.actions.ConfigActionInfo;
import com.sytetix.android.ui.interapp.actions.actionhandler.AutoconfigActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.DefaultActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ActionStrategyListener;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.LoginResponse;

import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Logger;

public abstract class AbstractSplashScreenActivity extends AbstractSytetixActivity
        implements ActionStrategyListener {
    /**
     * Steps of the launch flow in the order they are normally reached; isCompleted() and the
     * message handler treat COMPLETED as the end.
     */
    public enum SplashActivityState {
        START, WAITING_FOR_PROXY, WAITING_FOR_SERVICE, WAITING_FOR_SERVER,
        WAITING_FOR_PUSH_REGISTRATION, WAITING_FOR_PERMISSIONS, LOGIN_REQUEST_SENT, COMPLETED
    }

    private static Logger log = Logger.getLogger(AbstractSplashScreenActivity.class.getName());

    public static final String CONFIGURATION_TRIGGER = "CONFIGURATION_TRIGGER";

    public static final String NORMAL_COMPLETION_REASON = "normal completion";

    /**
     * Shortest time the screen stays up before a normal close in splashComplete, unless
     * shouldBypassMinDuration() allows it.
     */
    public static final long SPLASH_SCREEN_MIN_DURATION_MILLIS = 2000;

    /**
     * Limit measured from createdMillis; server waits and splashComplete retries past it end in a
     * timeout close.
     */
    public static final long SPLASH_SCREEN_MAX_DURATION_MILLIS = 30000;

    /**
     * Retry interval for the local service check and for splashComplete rechecks.
     */
    public static final long SPLASH_SCREEN_USER_WAIT_MILLIS = 500;

    /**
     * Interval between server connection checks while in WAITING_FOR_SERVER.
     */
    public static final long SPLASH_SCREEN_NETWORK_WAIT_MILLIS = 2000;

    /**
     * Static and volatile, so all instances share it and it outlives any one activity. A new
     * splash instance can therefore see the state an earlier one left, which onCreate and
     * checkForInterappLogout reset to START where needed.
     */
    private static volatile SplashActivityState state = SplashActivityState.START;

    /**
     * Start point for the min/max duration arithmetic; onStart resets it whenever the flow begins
     * from START.
     */
    protected long createdMillis;

    /**
     * True when the last onStart handled an AUTOCONFIG action; protected so subclasses can read
     * it.
     */
    protected boolean wasAutoconfigAction;

    /**
     * Set together with loginErrorMessage when the server reports a reconnect error, just before
     * stored credentials are cleared.
     */
    protected int loginErrorCode;

    protected String loginErrorMessage;

    /**
     * Created in onCreate, so its callbacks run on the thread that created the activity; every
     * wait Runnable is posted here.
     */
    private Handler handler;

    private Runnable waitForProxyRunnable;

    private Runnable waitForServiceRunnable;

    private Runnable flickerAvoidRunnable;

    private Runnable waitForConnectionRunnable;

    private Runnable waitForLoginRunnable;

    private Runnable splashCompleteRunnable;

    private Runnable interappLogoutRunnable;

    TextView errorField;

    TextView statusField;

    /**
     * Poll interval for the proxy wait and the logged-in wait.
     */
    public static final long SPLASH_SCREEN_STATE_WAIT_MILLIS = 50;

    /**
     * WAITING_ACK is set by setPresenceAndWait and ACK by a profile update message; splashComplete
     * keeps rescheduling while it is WAITING_ACK.
     */
    private ProfileUpdateStatus updateStatus = ProfileUpdateStatus.START;

    private enum ProfileUpdateStatus {
        START, WAITING_ACK, ACK
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.info("SplashScreenActivity created");
        // Close any previously opened splash screens
        Activity prevSplash = getSytetixApp().getAppLifecycleMonitor()
                .getActivityFromStack(getSytetixApp().getSplashScreenActivityClass());
        // An older splash in the stack is finished; if its flow had not completed, the state goes
        // back to START so onStart runs the whole flow again.
        if (prevSplash != null) {
            prevSplash.finish();
            if (!isCompleted()) {
                setState(SplashActivityState.START);
            }
        }

        super.onCreate(savedInstanceState);
        // Reading the action also moves any URI from the intent data into the action extra, so
        // later reads see the same action.
        ActionInfo actionInfo = getInterAppActionInfo();
        // Runnables and the handler must exist before checkForInterappLogout, which may post
        // interappLogoutRunnable.
        setupRunnablesAndHandlers();
        checkForInterappLogout();

        // Splash already completed with no inter-app action or notification to handle and
        // the pin lock screen further down the stack: nothing left to do here.
        if (isCompleted() && actionInfo == null && getNotificationType() == 0
                && getSytetixApp().getAppLifecycleMonitor().getPrevStackedActivity(
                                getSytetixApp().getPinLockScreenActivityClass()) != null) {
            log.info("Finishing splash screen as already completed");
            finish();
            return;
        }
        log.info("Reconnection credentials found "
                + ReconnectionCredentials.existCredentials(this) + " user logged in "
                + getSytetixApp().isLoggedIn());

        DefaultActionStrategy strategy = new DefaultActionStrategy(this);
        // When the strategy says not to continue and the intent has no push extra, onCreate stops
        // here without setting a layout.
        if (!strategy.executeAction(actionInfo) && !getIntent().hasExtra("intercom_push_key")) {
            return;
        }

        setContentView(R.layout.activity_splash_screen);
        setupUI();
        // A flow that already completed skips waiting and moves on after a short 100 ms delay;
        // otherwise the creation time starts the duration count.
        if (shouldCloseSplashScreen()) {
            log.info("Foregrounded: moving to next activity");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startNextActivity();
                }
            }, 100);
        } else {
            createdMillis = System.currentTimeMillis();
            log.info("App launched: waiting for Service Proxy to initialize");
        }
    }

    /**
     * Hook for subclasses; by default the screen closes straight away only when the flow is
     * already COMPLETED.
     */
    protected boolean shouldCloseSplashScreen() {
        return isCompleted();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        log.info("onNewIntent");
        // Replacing the stored intent makes the later getInterAppActionInfo calls in onStart read
        // the new intent's URI and extras.
        super.setIntent(intent);
    }

    @Override
    protected void onStart() {
        log.info("onStart");
        super.onStart();
        DefaultActionStrategy strategy = new DefaultActionStrategy(this);
        // Same gate as in onCreate: when the strategy does not allow continuing, nothing more is
        // done on start.
        if (!strategy.executeAction(getInterAppActionInfo())) {
            return;
        }
        wasAutoconfigAction = false;
        ActionInfo actionInfo = getInterAppActionInfo();

        if (actionInfo != null) {
            if (actionInfo.getAction().equals(Action.CONFIG)) {
                // The action is cleared before it is applied so it is neither handled again nor
                // passed on to later activities.
                clearInterAppActionInfo();
                getSytetixApp().getConfigManager().setSytetixSharedPrefs((ConfigActionInfo) actionInfo);
            } else if (actionInfo.getAction().equals(Action.AUTOCONFIG)) {
                wasAutoconfigAction = true;
                clearInterAppActionInfo();
                new AutoconfigActionStrategy(getSytetixApp())
                        .executeAction((AutoConfigActionInfo) actionInfo);
            }
        }
        // Only the START state begins the wait chain, so restarting the activity while the shared
        // state shows a flow already running does not start a second chain.
        if (state.equals(SplashActivityState.START)) {
            // This will reset the createdMillis if the activity is starting from the beginning.
            // Needed to ensure splash screen has correct minimum opening time.
            createdMillis = System.currentTimeMillis();
            waitForProxy();
        }
    }

    protected void setupUI() {
        errorField = (TextView) findViewById(R.id.splash_error_field);
        statusField = (TextView) findViewById(R.id.splash_status_field);
    }

    private void setupRunnablesAndHandlers() {
        handler = new Handler();

        // Reposted by waitForProxy every SPLASH_SCREEN_STATE_WAIT_MILLIS until the proxy exists or
        // the timeout applies.
        waitForProxyRunnable = new Runnable() {
            @Override
            public void run() {
                setStatus(getString(R.string.splash_screen_status_service_proxy_wait));
                waitForProxy();
            }
        };

        waitForServiceRunnable = new Runnable() {
            @Override
            public void run() {
                log.info("Service waiting thread running");
                setStatus(getString(R.string.splash_screen_status_sytetix_service_wait));
                waitForService();
            }
        };

        flickerAvoidRunnable = new Runnable() {
            @Override
            public void run() {
                log.info("Thread to prevent flickering is called");
                startNextActivity();
            }
        };

        // Does nothing once the state has left WAITING_FOR_SERVER. Otherwise it ends the wait
        // after the max duration or checks again. Example: createdMillis 0 and a check at 31000 ms
        // gives 31000 > 30000, so splashComplete runs.
        waitForConnectionRunnable = new Runnable() {
            @Override
            public void run() {
                if (state.equals(SplashActivityState.WAITING_FOR_SERVER)) {
                    if (System.currentTimeMillis() - createdMillis > SPLASH_SCREEN_MAX_DURATION_MILLIS) {
                        splashComplete();
                    } else {
                        waitForServerConnection();
                    }
                }
            }
        };

        waitForLoginRunnable = new Runnable() {
            @Override
            public void run() {
                setStatus(getString(R.string.splash_screen_status_login_wait));
                waitForLoggedIn();
            }
        };

        splashCompleteRunnable = new Runnable() {
            @Override
            public void run() {
                splashComplete();
            }
        };

        // Logs out through the current foreground activity if there is one, else through this one,
        // then closes the screen with 0 reported as elapsed time.
        interappLogoutRunnable = new Runnable() {
            @Override
            public void run() {
                log.info("Performing interapp logout");
                if (getSytetixApp().getCurrentActivity() != null) {
                    getSytetixApp().getCurrentActivity().performLogout(null);
                } else {
                    performLogout(null);
                }
                closeSplashScreen(0, "interapp logout when server connected");
            }
        };
    }

    /**
     * Removes every Runnable this class posts; used when closing, on destroy and on a protocol
     * error, so no wait step fires afterwards.
     */
    protected void cancelOutstandingCallbacks() {
        handler.removeCallbacks(waitForProxyRunnable);
        handler.removeCallbacks(waitForServiceRunnable);
        handler.removeCallbacks(flickerAvoidRunnable);
        handler.removeCallbacks(waitForConnectionRunnable);
        handler.removeCallbacks(splashCompleteRunnable);
        handler.removeCallbacks(interappLogoutRunnable);
        cancelWaitForLogin();
    }

    protected void cancelWaitForLogin() {
        handler.removeCallbacks(waitForLoginRunnable);
    }

    @Override
    protected void onDestroy() {
        cancelOutstandingCallbacks();
        super.onDestroy();
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // Only the configuration trigger maps to a class here; any other trigger gives null.
        if (trigger.equals(CONFIGURATION_TRIGGER)) {
            return ConfigurationActivity.class;
        }
        return null;
    }

    /**
     * The timeout needs both the max duration passed and no login due. Example: at 35000 ms with
     * stored credentials and the user not logged in, timeOut is false, so a missing proxy is still
     * polled. Past the timeout the screen completes even if the proxy is present.
     */
    private void waitForProxy() {
        setState(SplashActivityState.WAITING_FOR_PROXY);
        final long timeSinceActivityCreated = System.currentTimeMillis() - createdMillis;
        final boolean timeOut = timeSinceActivityCreated >= AbstractSplashScreenActivity.SPLASH_SCREEN_MAX_DURATION_MILLIS
                && !shouldLogin();

        if (super.getProxy() == null && !timeOut) {
            log.info("Waiting an additional " + SPLASH_SCREEN_STATE_WAIT_MILLIS
                    + "ms on splash screen because the service proxy has not initialized");
            // Removing first keeps at most one pending copy of the proxy poll.
            handler.removeCallbacks(waitForProxyRunnable);
            handler.postDelayed(waitForProxyRunnable, SPLASH_SCREEN_STATE_WAIT_MILLIS);
        } else if (timeOut) {
            log.warning("Proxy not connected after " + timeSinceActivityCreated
                    + "ms: completing splash screen");
            splashComplete();
        } else {
            log.info("Waiting for Sytetix Service to connect");
            setState(SplashActivityState.WAITING_FOR_SERVICE);
            waitForService();
        }
    }

    private void waitForService() {
        // Stops the service poll once anything else has moved the state on, such as the
        // server-ready message.
        if (!state.equals(SplashActivityState.WAITING_FOR_SERVICE)) {
            return;
        }

        // Until the proxy reports a service connection, this repeats every
        // SPLASH_SCREEN_USER_WAIT_MILLIS. After that, a READY server tries a login (completing if
        // none is due or it fails), AUTHENTICATED completes, an app that can autoconfigure waits
        // for the server, and anything else completes.
        if (!super.getProxy().isConnectedToService()) {
            log.info("Waiting an additional " + SPLASH_SCREEN_USER_WAIT_MILLIS
                    + "ms on splash screen for the app to connect to the local service");
            handler.postDelayed(waitForServiceRunnable, SPLASH_SCREEN_USER_WAIT_MILLIS);
        } else if (getSytetixApp().getServerConnectionState()
                .equals(AbstractSytetixApplication.ServerConnectionState.READY)) {
            if (!sendLoginRequest()) {
                log.info("Service connected. Splash functionality complete.");
                splashComplete();
            }
        } else if (getSytetixApp().getServerConnectionState()
                .equals(AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED)) {
            splashComplete();
        } else if (getSytetixApp().getConfigManager().readyToAutoConfigure()) {
            log.warning("Start waiting for server connection because can autoconfigure");
            waitForServerConnection();
        } else {
            splashComplete();
        }
    }

    protected void waitForServerConnection() {
        // Setting this state is what lets waitForConnectionRunnable act; it is also entered from
        // waitForLoggedIn when the connection drops after a login request.
        setState(SplashActivityState.WAITING_FOR_SERVER);
        log.info("Waiting " + (SPLASH_SCREEN_NETWORK_WAIT_MILLIS / 1000)
                + " more seconds for server connection Server connection");
        setStatus(getString(R.string.splash_screen_status_server_connection_wait));
        handler.postDelayed(waitForConnectionRunnable, SPLASH_SCREEN_NETWORK_WAIT_MILLIS);
    }

    /**
     * @return true if the app can autoconfigure but the server connection is not yet
     * ready, busy or authenticated
     */
    protected boolean isWaitingForServer() {
        // Example: when the app can autoconfigure and the state is neither READY, BUSY nor
        // AUTHENTICATED, this returns true and splashComplete keeps the screen open up to the max
        // duration.
        AbstractSytetixApplication.ServerConnectionState connectionState = getSytetixApp()
                .getServerConnectionState();

        if (getSytetixApp().getConfigManager().readyToAutoConfigure()) {
            return !(connectionState.equals(AbstractSytetixApplication.ServerConnectionState.READY)
                    || connectionState.equals(AbstractSytetixApplication.ServerConnectionState.BUSY)
                    || connectionState.equals(AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED));
        } else {
            return false;
        }
    }

    /**
     * Checks if all the conditions are met: permissions granted, min duration time elapsed etc.
     * and either closes the splash screen or schedules another check.
     */
    protected void splashComplete() {
        // Delayed retries can still arrive after finish(); this stops them from starting another
        // activity.
        if (isFinishing()) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        long timeSinceActivityCreated = currentTimeMillis - createdMillis;

        // Both storage and phone permissions are required. Until then the state is
        // WAITING_FOR_PERMISSIONS and this recheck repeats every SPLASH_SCREEN_USER_WAIT_MILLIS,
        // without any max duration check.
        if (PermissionRequestManager.hasStoragePermission(this)
                && isPhonePermissionsInOrder()) {
            // COMPLETED is set before the remaining checks, so isCompleted() is already true while
            // retries are scheduled, and handleVapMessage ignores messages from this point.
            setState(SplashActivityState.COMPLETED);

            // When the server is not being waited for and no configuration change is pending, the
            // screen closes at once, whatever the min duration.
            if (isWaitingForServer() || isWaitingForConfigurationChange()) {
                // always check for maximum wait time, regardless of how long error dialog is displayed
                if (timeSinceActivityCreated > SPLASH_SCREEN_MAX_DURATION_MILLIS) {
                    closeSplashScreen(timeSinceActivityCreated, "timeout");
                } else if (super.isErrorDialogVisible()) {
                    scheduleSplashComplete(timeSinceActivityCreated,
                            "because an error dialog is visible");
                } else {
                    if (shouldBypassMinDuration()) {
                        closeSplashScreen(timeSinceActivityCreated, "bypass");
                    } else if (updateStatus.equals(ProfileUpdateStatus.WAITING_ACK)) {
                        scheduleSplashComplete(timeSinceActivityCreated,
                                "for profile update confirmation");
                    } else if (timeSinceActivityCreated > SPLASH_SCREEN_MIN_DURATION_MILLIS) {
                        if (shouldWaitMore()) {
                            scheduleSplashComplete(timeSinceActivityCreated,
                                    "for further initialization");
                        } else {
                            closeSplashScreen(timeSinceActivityCreated, NORMAL_COMPLETION_REASON);
                        }
                    } else {
                        scheduleSplashComplete(timeSinceActivityCreated, "to meet the minimum required duration of "
                                + SPLASH_SCREEN_MIN_DURATION_MILLIS + "ms");
                    }
                }
            } else {
                closeSplashScreen(timeSinceActivityCreated, "server connected");
            }
        } else {
            setState(SplashActivityState.WAITING_FOR_PERMISSIONS);
            scheduleSplashComplete(timeSinceActivityCreated, "waiting for permissions");
            log.info("Cannot complete splash screen because permissions not granted");
        }
    }

    protected boolean isPhonePermissionsInOrder() {
        return PermissionRequestManager.hasPhonePermission(this);
    }

    protected boolean isWaitingForConfigurationChange() {
        return false;
    }

    @Override
    public void error(String errorMessage) {
        log.info("got error on splash screen: " + errorMessage);
        // A no-supported-protocol error stops all polling and shows a failed-connection status, so
        // the screen stays on the error.
        if (errorMessage.equals(ErrorUtil.getErrorMessage(this, ServerErrorCodes.ERROR_10508_NO_SUPPORTED_PROTOCOL))) {
            cancelOutstandingCallbacks();
            setStatus(getString(R.string.conn_status_server_connection_failed));
        }
        // Making the field visible also makes isErrorDialogVisible() true, which holds
        // splashComplete back until the max duration.
        errorField.setText(errorMessage);
        errorField.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isErrorDialogVisible() {
        // The inline error field stands for the error dialog on this screen.
        return errorField.getVisibility() == View.VISIBLE;
    }

    protected void setStatus(String status) {
        statusField.setText(status);
    }

    private void scheduleSplashComplete(long timeSinceActivityCreated, String extraInfo) {
        log.info("Waiting an additional " + SPLASH_SCREEN_USER_WAIT_MILLIS
                + "ms on splash screen " + extraInfo + ". So far, waited "
                + timeSinceActivityCreated + " of the max "
                + SPLASH_SCREEN_MAX_DURATION_MILLIS + "ms");

        // Removing first keeps at most one pending splashComplete retry.
        handler.removeCallbacks(splashCompleteRunnable);
        handler.postDelayed(splashCompleteRunnable, SPLASH_SCREEN_USER_WAIT_MILLIS);
    }

    protected void closeSplashScreen(long timeSinceActivityCreated, String reason) {
        log.info("Closing splash screen after " + timeSinceActivityCreated + "ms due to " + reason);
        // Callbacks are cancelled first so no pending wait step runs after the next activity has
        // been started.
        cancelOutstandingCallbacks();
        if (getSytetixApp().isLoggedIn()) {
            boolean userLoggedOut = null != getPresenceManager()
                    && getPresenceManager().isUserOffline();
            /*
             * Do not do server resync if the user is offline and the splash screen is launched
             * to trigger shift selection.
             */
            if (!isShiftSelectionTriggered() || !userLoggedOut) {
                getSytetixApp().loggedInServerResync();
            }
        }
        startNextActivity();
    }

    protected void startNextActivity() {
        setState(SplashActivityState.COMPLETED);
        log.info("Starting next activity with trigger " + getSplashCompletedTrigger());
        // A non-zero notification type takes the notification variant with both flags true;
        // otherwise the stack-clearing choice comes from
        // shouldClearStackForNonNotificationActivity().
        if (getNotificationType() != 0) {
            startNextActivity(getSplashCompletedTrigger(), getNextActivityPayload(),
                    Integer.valueOf(getNotificationType()), getNotificationData(), true, true);
        } else {
            startNextActivity(getSplashCompletedTrigger(), getNextActivityPayload(), true, shouldClearStackForNonNotificationActivity());
        }

    }

    /**
     * Hook for subclasses; by default the stack is not cleared when there is no notification.
     */
    protected boolean shouldClearStackForNonNotificationActivity() {
        return false;
    }

    /**
     * If reconnection credentials are found, the user is not logged in and a login request
     * has not been sent then a login request will be sent.
     *
     * @return True if a login is due with the stored reconnection credentials, false if not
     * or if sending the request failed.
     */
    private boolean sendLoginRequest() {
        // Returns true whenever a login is due, even when this call sends nothing because a
        // request was already sent or is in flight. It returns false only when no login is due or
        // an IOException is thrown.
        if (shouldLogin()) {
            try {
                // The state is set first, so a second call (from waitForService and the
                // server-ready message both seeing READY) skips this block.
                if (!state.equals(SplashActivityState.LOGIN_REQUEST_SENT)) {
                    setState(SplashActivityState.LOGIN_REQUEST_SENT);
                    // Polling for the logged-in state starts before the request is sent; if the
                    // server connection is not ready, it switches to the server wait instead.
                    waitForLoggedIn();
                    ReconnectionCredentials credentials = ReconnectionCredentials.retrieveCredentials(this);
                    getSytetixApp().setPin(credentials.pin);
                    setStatus(getString(R.string.splash_screen_status_request_session_continue));

                    // The shared tracker keeps a second token login from being sent while one is
                    // still outstanding.
                    if (!LoginRequestTracker.INSTANCE.isLoginRequestInFlight()) {
                        log.info("Reconnection credentials found.  Sending login request with token" + " for "
                                + credentials.userName + "@" + credentials.domain);
                        super.getProxy().logInWithSessionToken(
                                new SytetixCaseInsensitiveString(credentials.userName),
                                credentials.sessionToken,
                                new AppInfo(super.getString(R.string.fully_qualified_app_name),
                                        super.getString(R.string.fully_qualified_app_version)));
                    } else {
                        log.info("Reconnection credentials found, however a login request is already in " +
                                "progress, skipping login with token");
                    }
                }
                return true;
            } catch (IOException ioe) {
                log.severe(ExceptionUtil.toString(ioe));
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean shouldLogin() {
        // A login is due only when stored credentials exist and the app is not yet logged in.
        return ReconnectionCredentials.existCredentials(this) && !getSytetixApp().isLoggedIn();
    }

    private void waitForLoggedIn() {
        // Not logged in: a lost server connection resets the login tracker and goes back to the
        // server wait, a logout already sent to the server clears the credentials and closes, and
        // otherwise polling continues. Once logged in, the splashComplete checks run.
        if (!getSytetixApp().isLoggedIn()) {
            if (!getSytetixApp().isServerConnectionReady()) {
                log.info("Server connection lost after login request sent.  Returning to" +
                        " waiting for server connection.");
                // Resetting the tracker lets a later sendLoginRequest send the token login again.
                LoginRequestTracker.INSTANCE.reset();
                waitForServerConnection();
            } else if (InterappLogout.INSTANCE.sentLogoutRequestToServer()) {
                ReconnectionCredentials.clearCredentials(this);
                closeSplashScreen(System.currentTimeMillis() - createdMillis, "interapp logout upon auto login");
            } else {
                log.info("Waiting an additional " + SPLASH_SCREEN_STATE_WAIT_MILLIS
                        + "ms on splash screen while the app logs the user in");
                handler.postDelayed(waitForLoginRunnable, SPLASH_SCREEN_STATE_WAIT_MILLIS);
            }
        } else {
            log.info("User is logged in so completing splash screen");
            splashComplete();
        }
    }

    /**
     * Marking WAITING_ACK holds splashComplete until the profile update message arrives;
     * waitForLoggedIn then goes on to the completion checks once the user is logged in.
     */
    protected void setPresenceAndWait(Presence presence) {
        getPresenceManager().setNonOfflinePresence(presence);
        log.info("Updating presence to " + presence);
        updateStatus = ProfileUpdateStatus.WAITING_ACK;
        waitForLoggedIn();
    }

    protected abstract String getSplashCompletedTrigger();

    /**
     * When true, splashComplete closes without the min duration, profile ack or shouldWaitMore
     * checks; the max duration and error checks still come first.
     */
    protected abstract boolean shouldBypassMinDuration();

    protected abstract Serializable getNextActivityPayload();

    @Override
    protected abstract int getNotificationType();

    /**
     * Consulted only after the minimum duration has passed and no profile ack is pending; true
     * schedules another retry.
     */
    protected abstract boolean shouldWaitMore();

    /**
     * Together with an offline user, true makes closeSplashScreen skip the server resync.
     */
    protected abstract boolean isShiftSelectionTriggered();

    @Override
    public void handleVapMessage(int messageType, Object payload) {
        // Once COMPLETED, which splashComplete sets before its retries, all messages are ignored
        // here.
        if (isCompleted()) {
            return;
        }
        if (messageType == SytetixIpcControlMessageType.SERVER_CONNECTION_READY_MSG_TYPE) {
            // The server is ready, so the pending service poll is dropped; a login is sent if one
            // is due, otherwise the completion checks run.
            handler.removeCallbacks(waitForServiceRunnable);
            if (isCompleted() || !sendLoginRequest()) {
                splashComplete();
            }
        } else if (messageType == SytetixIpcControlMessageType.FORCED_DISCONNECT_MSG_TYPE) {
            log.warning("Error response to continue request: " + payload);
            splashComplete();
        } else if (messageType == SytetixIpcControlMessageType.ERROR_MSG_TYPE) {
            ErrorReport error = (ErrorReport) payload;
            // A protocol error goes to the base handling without completing the screen, so the
            // error stays visible.
            if (error.getErrorCode() == ServerErrorCodes.ERROR_10508_NO_SUPPORTED_PROTOCOL) {
                super.handleVapMessage(messageType, payload);
            } else {
                // Reconnect errors record the reason and code and clear the stored credentials, so
                // no token login is tried again; other errors go to the base handling. Both cases
                // then run the completion checks.
                if (ServerErrorCodes.isReconnectErrorCode(error.getErrorCode())) {
                    loginErrorMessage = AbstractSytetixApplication.getInstance()
                            .getReconnectErrorReason(error.getErrorMessage());
                    log.severe("Reconnection error " + loginErrorMessage + " occurred so clearing credentials for user to login again");
                    loginErrorCode = error.getErrorCode();
                    ReconnectionCredentials.clearCredentials(this);
                } else {
                    super.handleVapMessage(messageType, payload);
                }
                splashComplete();
            }
        } else if (messageType == SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE) {
            updateStatus = ProfileUpdateStatus.ACK;
        } else if (messageType == SytetixIpcControlMessageType.LOGIN_MSG_TYPE) {
            // Set the user's presence to a non-offline value from the login response.
            LoginResponse loginResponse = (LoginResponse) payload;
            setPresenceAndWait(loginResponse.getUser().getPresence());
        }
    }

    @Override
    public ActionInfo getInterAppActionInfo() {
        // A URI in the intent data becomes the action extra once; clearing the data stops the many
        // later calls from parsing it again.
        Uri uri = getIntent().getData();
        if (uri != null) {
            log.info("Received the following external uri " + uri.toString());
            getIntent().putExtra("com.sytetix.android.ui.InterAppIntentAction",
                    ActionInfo.createFromUri(uri));
            getIntent().setData(null);
        }
        return super.getInterAppActionInfo();
    }

    @Override
    protected boolean shouldPropagateInterAppAction() {
        ActionInfo actionInfo = getInterAppActionInfo();

        // Config and autoconfig actions, and forced logouts, have already been handled here, so
        // they are not passed on to later activities.
        return super.shouldPropagateInterAppAction()
                // Splash screen will not propagate previous processed actions to future activities
                && !actionInfo.getAction().equals(Action.CONFIG)
                && !actionInfo.getAction().equals(Action.AUTOCONFIG)
                && !(actionInfo.getAction().equals(Action.LOGOUT) && actionInfo.isForced());

    }

    @Override
    public void onActionStrategyError(Uri errorUri) {
        openUri(errorUri);
    }

    @Override
    public void onActionStrategySettings(ActionSettings settings) {

    }

    /**
     * Static, so other code can ask whether the shared launch flow has finished without an
     * instance.
     */
    public static boolean isCompleted() {
        return isInState(SplashActivityState.COMPLETED);
    }

    public static boolean isInState(SplashActivityState actionState) {
        return state.equals(actionState);
    }

    protected void setState(SplashActivityState actionState) {
        // Logs only real changes; setting the same state again does nothing.
        if (actionState != state) {
            log.info("Changing splash screen state to " + actionState);
            state = actionState;
        }
    }

    private void checkForInterappLogout() {
        // Nothing is done while an inter-app logout is already in progress.
        if (InterappLogout.INSTANCE.isInProgress()) {
            return;
        }

        ActionInfo actionInfo = getInterAppActionInfo();
        if (actionInfo != null && actionInfo.getAction().equals(Action.LOGOUT)) {
            log.info("Starting interapp logout");
            ActionSettings settings = actionInfo.getSettings();
            // With no stored credentials and no login in flight, the user is not logged in, so the
            // success URI opens straight away and the action is dropped. A logout that is not
            // forced, with credentials present, is left untouched here.
            if (!ReconnectionCredentials.existCredentials(this)
                    && !LoginRequestTracker.INSTANCE.isLoginRequestInFlight()) {
                if (settings.hasSuccessUri()) {
                    log.info("Opening interapp logout success uri as not logged in");
                    openUri(Uri.parse(settings.getXSuccess()), false);
                }
                clearInterAppActionInfo();
            } else {
                if (actionInfo.isForcedLogout()) {
                    // Clear interapp intent extra to prevent handling activity
                    clearInterAppActionInfo();
                    boolean fastForcedLogout = false;
                    // A fast forced logout opens the success URI at once and resets the action's
                    // callbacks before the action is handed on.
                    if (settings.isFastForceAction() && settings.hasSuccessUri()) {
                        log.info("Opening interapp fast forced logout success");
                        getSytetixApp().openUri(Uri.parse(actionInfo.getXSuccess()), false,
                                true);
                        actionInfo.resetXCallbacks();
                        fastForcedLogout = true;
                    }

                    InterappLogout.INSTANCE.setActionInfo(actionInfo);
                    // Resetting a completed flow to START makes onStart run the wait chain again
                    // after the logout.
                    if (isCompleted()) {
                        setState(SplashActivityState.START);
                    }
                    if (getSytetixApp().isServerConnectionReady()) {
                        // Example: after a fast forced success URI was opened the logout waits 50
                        // ms; otherwise it is posted with no delay.
                        long delay = fastForcedLogout ? 50 : 0;
                        handler.postDelayed(interappLogoutRunnable, delay);
                    } else {
                        log.info("Waiting to start interapp forced logout upon reconnection");
                        logoutOnReconnection();
                    }
                }
            }
        }
    }

    /**
     * Hook for subclasses; by default it only brings this activity to the front.
     */
    protected void logoutOnReconnection() {
        bringMeToFront();
    }

    /**
     * Active events, pin lock and in-app messaging are all turned off on the splash screen.
     */
    @Override
    public void displayActiveEvents() {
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
    protected boolean doesPermitInAppMessaging() {
        return false;
    }


}
