/*
 * Splash screen that, when its wait ends, picks the next screen from a trigger string: login, main
 * navigation, or a shift self-selection screen. getSplashCompletedTrigger works out that trigger
 * from the inter-app logout state, any pending shift options and the login and presence state.
 * startNextActivity, shouldBypassMinDuration and isShiftSelectionTriggered recompute it on every
 * call, and getNextActivity maps it to an activity class. When the login response carries shift
 * options, handleVapMessage asks the server for them and stores the reply in shiftOption before
 * completing the splash, so the recomputed trigger turns to shift selection. Holding a finger on
 * the logo routes to the next activity with "settings" as the payload instead.
 */
package com.sytetix.android.ui.session;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.configuration.ConfigurationActivity;
import com.sytetix.android.ui.interapp.InterappLogout;
import com.sytetix.android.ui.selfselection.SelfSelectionActivity;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.ShiftOptions;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Implementation of the AbstractSplashScreenActivity which will, if appropriate, take the user to shift option selection screens.
 */
public class SplashScreenWithShiftSelectionActivity extends AbstractSplashScreenActivity {

    /**
     * Trigger values returned by getSplashCompletedTrigger and matched by getNextActivity to
     * choose the next activity.
     */
    protected static final String LOGGED_IN_OFFLINE_TRIGGER = "LOGGED_IN_OFFLINE_TRIGGER";
    protected static final String LOGGED_IN_ONLINE_TRIGGER = "LOGGED_IN_ONLINE_TRIGGER";
    protected static final String NEEDS_TO_LOGIN_TRIGGER = "NEEDS_TO_LOGIN_TRIGGER";
    protected static final String SHIFT_OPTION_TRIGGER = "SHIFT_OPTION_TRIGGER";
    private static final Logger log = Logger.getLogger(SplashScreenWithShiftSelectionActivity.class.getName());

    /**
     * Shift options received in a SHIFT_OPTIONS message; getShiftOptions prefers them over the
     * app's stored options, and an inter-app logout clears them.
     */
    private ShiftOptions shiftOption;
    private ImageView splashLogo;
    /**
     * Set only by the long press, after which getNextActivityPayload returns "settings" ahead of
     * any error message or shift options.
     */
    private boolean showConfigSettings;

    /**
     * Schedules longPressRunnable; the no-argument constructor binds it to the looper of the
     * thread that builds the activity.
     */
    private Handler checkForLongClick = new Handler();
    protected boolean showPermissionOnResume = false;

    /**
     * Runs only if the logo is still held when LONG_PRESS_TIME elapses; it cancels outstanding
     * callbacks and sets the flag before startNextActivity so the payload becomes "settings".
     */
    final Runnable longPressRunnable = new Runnable() {
        public void run() {
            log.info("Starting configuration activity from splash screen");
            cancelOutstandingCallbacks();
            showConfigSettings = true;
            startNextActivity();
            checkForLongClick.removeCallbacks(longPressRunnable);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableNavigationButtons(true);
    }

    @Override
    protected void setupUI() {
        super.setupUI();
        splashLogo = (ImageView) findViewById(R.id.splash_screen_logo);
        // Returning true for every event consumes the touch, so the view keeps receiving the later
        // UP and CANCEL events of the same gesture.
        splashLogo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A press arms the runnable; an UP or CANCEL before the delay removes it,
                        // so a short tap does nothing.
                        checkForLongClick.postDelayed(longPressRunnable, LoginWithShiftSelectionActivity.LONG_PRESS_TIME);
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        checkForLongClick.removeCallbacks(longPressRunnable);
                        break;

                    default:
                        break;
                }

                return true;
            }
        });
    }

    /**
     * Prefers options from the server reply, then the app's options while logged in; returns null
     * when neither applies.
     */
    private ShiftOptions getShiftOptions() {
        ShiftOptions options = null;
        if (shiftOption != null) {
            options = shiftOption;
        } else if (getSytetixApp().isLoggedIn()) {
            options = getSytetixApp().getShiftOptions();
        }
        return options;
    }

    /**
     * Returns a value that specifies the state of the application when splashScreen completes.
     *
     * @return trigger
     */
    @Override
    protected String getSplashCompletedTrigger() {
        // Result when no later rule matches, and the only result during an inter-app logout.
        String trigger = NEEDS_TO_LOGIN_TRIGGER;

        // An inter-app logout discards shift state and returns straight to login; stored
        // reconnection credentials are cleared only when the logout request was sent to the
        // server.
        if (InterappLogout.INSTANCE.isInProgress()) {
            shiftOption = null;
            getSytetixApp().resetShiftData();
            if (InterappLogout.INSTANCE.sentLogoutRequestToServer()) {
                ReconnectionCredentials.clearCredentials(this);
            }
            return trigger;

        }

        ShiftOptions options = getShiftOptions();

        // Shift options win over login state: an option type of "role" gives SHIFT_OPTION_TRIGGER
        // even when logged in, while "none" or "NONE" falls through to the presence check.
        if (options != null && !options.getOptionType().equalsIgnoreCase("none")) {
            trigger = SHIFT_OPTION_TRIGGER;
        } else if (super.getSytetixApp().isLoggedIn()) {
            trigger = getPresenceManager().isUserOffline() ? LOGGED_IN_OFFLINE_TRIGGER : LOGGED_IN_ONLINE_TRIGGER;
        }

        return trigger;
    }

    @Override
    public void startNextActivity() {
        // The trigger is recomputed for each comparison. The pin lock is requested only for an
        // online or shift-selection route, and then only if the splash has not completed or no
        // navigation activity is on the stack.
        if (getSplashCompletedTrigger().equals(LOGGED_IN_ONLINE_TRIGGER)
                || getSplashCompletedTrigger().equals(SHIFT_OPTION_TRIGGER)) {
            boolean hasNoNavigationActivity = getSytetixApp().getNavigationActivityFromStack() == null;
            if (!isCompleted() || hasNoNavigationActivity) {
                getSytetixApp().setShowPinLockScreen(true);
            }
        }

        super.startNextActivity();
    }

    @Override
    protected boolean shouldBypassMinDuration() {
        // Only a logged-in online route or a pending shift selection may skip the minimum splash
        // time.
        String trigger = getSplashCompletedTrigger();
        return trigger.equals(LOGGED_IN_ONLINE_TRIGGER) || trigger.equals(SHIFT_OPTION_TRIGGER);
    }

    @Override
    protected boolean isShiftSelectionTriggered() {
        return getSplashCompletedTrigger().equals(SHIFT_OPTION_TRIGGER);
    }

    @Override
    protected boolean shouldWaitMore() {
        // Keeps the splash up while a logged-in user is still offline or an inter-app logout is
        // under way.
        return (super.getSytetixApp().isLoggedIn() && getPresenceManager().isUserOffline()) || InterappLogout.INSTANCE.isInProgress();
    }

    @Override
    protected Serializable getNextActivityPayload() {
        // Precedence: the long-press settings request, then a login error message, then the shift
        // options, which may be null.
        Serializable payload;
        if (showConfigSettings) {
            payload = "settings";
        } else if (loginErrorMessage != null) {
            payload = loginErrorMessage;
        } else {
            payload = getShiftOptions();
        }
        return payload;
    }

    @Override
    protected int getNotificationType() {
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // Yields 0 when the intent has no extras or no "notification_type" value.
        if (data != null) {
            return intent.getIntExtra("notification_type", 0);
        }
        return 0;
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        Class<? extends AbstractSytetixActivity> nextActivityClass;
        // Each known trigger maps to one activity class; any other string throws a
        // RuntimeException.
        if (trigger.equals(NEEDS_TO_LOGIN_TRIGGER)) {
            getSytetixApp().setShouldTriggerLateLockScreen(false);
            nextActivityClass = getSytetixApp().getLoginActivityClass();
        } else if (trigger.equals(LOGGED_IN_ONLINE_TRIGGER)) {
            nextActivityClass = getSytetixApp().getNavigationActivityClass();
        } else if (trigger.equals(LOGGED_IN_OFFLINE_TRIGGER)) {
            /*
             * This should never happen. If we are automatically logged in, but presence is offline, then the app should have
             * logged out.
             */
            log.severe("Moving off splash screen while logged in, but with offline presence: logging out to prevent error from the inconsistency.");
            // Logging out first brings the app state in line with sending the user to login.
            super.getSytetixApp().logOut();
            getSytetixApp().setShouldTriggerLateLockScreen(false);
            nextActivityClass = getSytetixApp().getLoginActivityClass();
        } else if (trigger.equals(SHIFT_OPTION_TRIGGER)) {
            getSytetixApp().setShouldTriggerLateLockScreen(false);
            // Returns at once with the self-selection class chosen by the option type.
            return SelfSelectionActivity.getClassForShiftOptionType(getShiftOptions().getOptionType());
        } else if (trigger.equals("CONFIGURATION_TRIGGER")) {
            nextActivityClass = ConfigurationActivity.class;
        } else {
            throw new RuntimeException("Unsupported activity change trigger: " + trigger);
        }

        return nextActivityClass;
    }

    @Override
    public void handleVapMessage(int messageId, Object message) {
        if (messageId == SytetixIpcControlMessageType.LOGIN_MSG_TYPE) {
            /*
             * After user established session, check for shift selection options...
             */
            LoginResponse loginMsg = (LoginResponse) message;
            // A reply without shift options, or with type "none", keeps the parent's login
            // handling.
            if (loginMsg.getShiftOptions() == null || loginMsg.getShiftOptions().getOptionType().equalsIgnoreCase("none")) {
                /*
                 * Default to the parent implementation...
                 */
                super.handleVapMessage(messageId, message);
            } else {
                // Stops waiting for login and requests the options; the reply arrives as a
                // SHIFT_OPTIONS message handled below.
                cancelWaitForLogin();
                log.info("Session re-established. Requesting required shift selections.");
                super.getProxy().requestShiftOptions("role");
            }
        } else if (messageId == SytetixIpcDirectoryMessageType.SHIFT_OPTIONS) {
            /*
             * On receiving a shift options message either:
             *     Shift selection is needed so save the first EACH shift option.
             *     No shift selection is needed, so use the default implementation to continue the splash screen flow.
             */
            ShiftOptions shiftOptions = (ShiftOptions) message;
            // Storing the options before splashComplete lets the recomputed trigger become
            // SHIFT_OPTION_TRIGGER; with "none" the logged-in user's directory presence is applied
            // instead.
            if (!shiftOptions.getOptionType().equalsIgnoreCase("none")) {
                log.info("Next shift option to select: " + shiftOptions.getOptionType());
                shiftOption = shiftOptions;
            } else {
                log.info("No shift selections to make");
                setPresenceAndWait(getDir().getLoggedInUser().getPresence());
            }
            super.splashComplete();
        } else {
            super.handleVapMessage(messageId, message);
        }
    }

    /**
     * Accessors for showPermissionOnResume, which starts false.
     */
    public boolean hasShowPermissionOnResume() {
        return showPermissionOnResume;
    }

    public void setShowPermissionOnResume(boolean showPermissionOnResume) {
        this.showPermissionOnResume = showPermissionOnResume;
    }
}
