/*
 * Login screen that, after a successful login, picks the next screen from the login response's
 * shift options and starts the shift selection workflow when one is needed. It also offers two
 * hidden gestures: holding the logo for LONG_PRESS_TIME opens the configuration screen, and
 * long-pressing the build version label uploads logs. The logo's touch listener schedules
 * longPressRunnable on ACTION_DOWN and cancels it on ACTION_UP or ACTION_CANCEL, so the runnable
 * fires only if the finger stays down for the whole delay. getNextActivity maps the trigger
 * strings "login successful" and "settings" to activity classes.
 */
package com.sytetix.android.ui.session;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.ConfigurationActivity;
import com.sytetix.android.ui.selfselection.SelfSelectionActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.ApplicationUtil;

import java.util.logging.Logger;

/**
 * Login activity that continues to shift selection after a successful login.
 */
public class LoginWithShiftSelectionActivity extends AbstractLoginActivity {
    /**
     * Delay in milliseconds before a held logo opens settings; 4000L means the finger must stay
     * down for four seconds.
     */
    public static long LONG_PRESS_TIME = 4000L;

    private static Logger log = Logger.getLogger(LoginWithShiftSelectionActivity.class.getName());

    protected TextView buildVersionName;
    /**
     * Created with no arguments, so it is bound to the looper of the thread that constructs the
     * activity, and longPressRunnable runs on that thread.
     */
    final Handler checkForLongClick = new Handler();
    /**
     * Runs only if no up or cancel event arrived within LONG_PRESS_TIME. It detaches the logo's
     * touch listener so further presses cannot request settings again until onResume attaches a
     * new listener.
     */
    final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // This happens if the user presses the logo for LONG_PRESS_TIME
            // Remove the listener so that the runnable doesn't get triggered
            // again
            findViewById(R.id.sytetix_logo).setOnTouchListener(null);
            // Remove the actions in the handler
            checkForLongClick.removeCallbacks(longPressRunnable);
            // Create settings window
            startNextActivity("settings");
            autoConfigured = false;
        }
    };

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // On every successful login, the pin override and the device-level lock state are saved
        // before the shift options are examined, so both branches below see them stored.
        if (trigger.equals("login successful")) {
            getSytetixApp().getSharedPrefs().savePinOverrideAtLogin();
            getSytetixApp().getSharedPrefs().setDevicePinSet(ApplicationUtil.isDeviceLevelLockEnabled(this));
            // A response without shift options, or with option type "none" (compared ignoring
            // case), skips self-selection and goes to the app's navigation screen. Any other type
            // starts the self-selection workflow.
            if (loginResponse.getShiftOptions() != null) {
                if (loginResponse.getShiftOptions().getOptionType().equalsIgnoreCase("none")) {
                    return getSytetixApp().getNavigationActivityClass();
                }
                // Before choosing the screen for the option type, this clears previously selected
                // roles, marks the app as being in the self-selection process and passes the login
                // response to the shift data.
                AnalyticsUtil.trackEvent("Assignment Workflow Started", "workflowSource", "Login");
                SelfSelectionActivity.clearSelectedRoles();
                getSytetixApp().setInSelfSelectionProcess(true);
                getSytetixApp().getShiftData().processLoginResponse(loginResponse);
                return SelfSelectionActivity.getClassForShiftOptionType(loginResponse
                        .getShiftOptions().getOptionType());
            } else {
                log.warning("Shift Options are missing from login response");
                return getSytetixApp().getNavigationActivityClass();
            }
        } else if (trigger.equals("settings")) {
            return ConfigurationActivity.class;
        } else {
            // Any trigger other than the two handled strings fails loudly. A null trigger throws
            // NullPointerException at the first equals call instead.
            throw new RuntimeException("Unsupported activity change trigger: " + trigger);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildVersionName = (TextView) findViewById(R.id.build_version_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        // Navigation history is reset each time the login screen comes back to the foreground.
        AbstractSytetixApplication.getInstance().resetNavigationHistory();
        // A new listener is attached on every resume, because longPressRunnable removes it after
        // opening settings.
        findViewById(R.id.sytetix_logo).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each press schedules the runnable, and release or cancel removes it, so
                    // short taps never open settings. Returning true below consumes every event,
                    // so the logo never produces ordinary clicks.
                    checkForLongClick.postDelayed(longPressRunnable,
                            LONG_PRESS_TIME);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    checkForLongClick.removeCallbacks(longPressRunnable);
                    break;
                }
                // Consume all events to prevent clicks
                return true;
            }
        });

        // Returning false leaves the long click unconsumed. The log upload is started through the
        // application object after a short toast.
        buildVersionName.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                toastShort("Uploading logs");
                getSytetixApp().uploadLogs();
                return false;
            }
        });
    }

}
