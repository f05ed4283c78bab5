/*
 * Provides the base activity that every screen of the app extends. It turns lifecycle callbacks,
 * server connection messages and voice events into shared UI: the disconnect dialog, PIN and lock
 * screens, error dialogs, a progress dialog and a return-to-call banner. Navigation goes through
 * the startNextActivity overloads. They ask the subclass's getNextActivity for the class bound to
 * a trigger string, and all of them end in startActivity(Intent, boolean, boolean, boolean), which
 * adds extras, flags and request codes. handleVapMessage sends each incoming message code to a
 * connection, error, shift or voice handler. Fields such as disconnectedDialog and
 * instanceStateSaved, and the progress and disconnect timers, are shared between the lifecycle
 * methods and these handlers, and subclasses override the boolean hook methods to opt out of
 * shared behaviour.
 */
package com.sytetix.android.ui.app;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixServiceProxy;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcVoiceMessageType;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.lib.storage.preference.PrefUpdateUtil;
import com.sytetix.android.lib.storage.text.ChatStorage;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.lib.voice.VoiceInfoListener;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.android.ui.alarms.AbstractActiveEventsActivity;
import com.sytetix.android.ui.alarms.WebViewActivity;
import com.sytetix.android.ui.error.ErrorUiUtil;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.VoiceActionInfo;
import com.sytetix.android.ui.menu.announcements.IntercomManager;
import com.sytetix.android.ui.notification.BackgroundDialog;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.selfselection.AssignmentLimitDialogFragment;
import com.sytetix.android.ui.selfselection.SelfSelectionActivity;
import com.sytetix.android.ui.selfselection.bump.ConfirmBumpDialogFragment;
import com.sytetix.android.ui.selfselection.bump.ConfirmBumpListener;
import com.sytetix.android.ui.session.AbstractLoginActivity;
import com.sytetix.android.ui.session.AbstractSplashScreenActivity;
import com.sytetix.android.ui.session.DisconnectedDisplayListener;
import com.sytetix.android.ui.session.DisconnectedFragment;
import com.sytetix.android.ui.session.PresenceManager;
import com.sytetix.android.ui.session.SplashScreenWithShiftSelectionActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.ui.util.DialogUtil;
import com.sytetix.android.ui.util.LimitedProgressDialog;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.ui.voice.VoiceConsts;
import com.sytetix.android.ui.widgets.OneButtonDialogFragment;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.ForceDisconnectErrors;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.ShiftSelection;
import com.sytetix.sip.SIPCallId;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * SYTETIX_INTENT_EXTRA - data passed in the intent. An activity should call clearExtraSerializableData() once it is
 * done with it.
 */
public abstract class AbstractSytetixActivity extends Activity implements VoiceInfoListener, ProgressBarManager, UnavailablePresenceManager, DialogInterface.OnDismissListener {

    /**
     * Key for the main payload passed between activities. getExtraStringData, getExtraIntData and
     * getExtraSerializableData all read this one key, so the receiver must know which type the
     * sender stored. startLauncherActivity and displayLoginActivity also put their reason string
     * here.
     */
    public static final String SYTETIX_INTENT_EXTRA = "com.sytetix.android.ui.SytetixIntentExtra";
    public static final String SYTETIX_INTENT_EXTRA_NOTIFICATION_FLAG = "com.sytetix.android.ui.SytetixIntentExtraNotificationFlag";
    /**
     * Key for a Parcelable payload, kept apart from SYTETIX_INTENT_EXTRA. getRequestCode also
     * reads a Bundle under this key to look for a request code.
     */
    public static final String SYTETIX_INTENT_EXTRA_PARCELABLE = "com.sytetix.android.ui.SytetixIntentExtraParcelable";
    /**
     * Carries the int flags given to displayLoginActivity; performLogout passes a server error
     * code through it, or 0 by default.
     */
    public static final String SYTETIX_INTENT_FLAG_EXTRA = "com.sytetix.android.ui.SytetixIntentFlagExtra";
    public static final String SYTETIX_LANDING_SPOT_EXTRA = "com.sytetix.android.ui.SytetixLandingSpotExtra";
    /**
     * Moves an error across a screen change. startActivity stores the text of a visible error
     * dialog here, and the next activity's onResume shows it through error() and then removes the
     * extra, so it is shown only once.
     */
    public static final String SYTETIX_ERROR_EXTRA = "com.sytetix.android.ui.SytetixErrorExtra";

    /**
     * Holds an ActionInfo for an inter-app action. startActivity and bringToFrontOrStartActivity
     * copy it forward while shouldPropagateInterAppAction is true.
     */
    public static final String INTER_APP_INTENT_ACTION = "com.sytetix.android.ui.InterAppIntentAction";
    public static final String CONVERSATION_OPEN_TRIGGER = "conversation.open.trigger";
    public static final String KEY_USER = "key.user";
    public static final String KEY_CONVERSATION_ID = "key.conversation.id";
    public static final String INITIAL_TEXT_ARG_KEY = "INITIAL_TEXT_ARG_KEY";
    /**
     * getRequestCode reads this key; a non-zero value makes startActivity launch with
     * startActivityForResult.
     */
    public static final String REQUEST_CODE_KEY = "com.sytetix.android.ui.StartActivityForResultRequestCode";

    /**
     * The same tag is used to show the disconnect fragment and, in onStart, to check whether it is
     * already attached.
     */
    private static final String DISCONNECT_DIALOG_TAG = "disconnected";
    protected static final String CONTINUE_ACTION_DIALOG_TAG = "CONTINUE_ACTION_DIALOG_TAG";

    public static final int MAX_PIN_TRIES = 3;

    protected static final Logger log = Logger.getLogger(AbstractSytetixActivity.class.getName());
    protected static final int PROGRESS_DIALOG_MAXIMUM_DISPLAY = 5000;
    /**
     * These are static, so they are shared by every instance of every subclass.
     * manageStorageDenial and managePhoneDenial assign them, and their button handlers set them
     * back to null.
     */
    protected static Dialog manageStorageDialog;
    protected static Dialog managePhoneDialog;

    /**
     * Non-null while a foreground disconnect dialog is shown or waiting to be shown.
     * showForegroundDisconnectDialog creates one only when this is null, and
     * dismissForegroundDisconnectedDialogIfShowing clears it.
     */
    protected DisconnectedFragment disconnectedDialog;
    /**
     * Set when the server reports too many shift selections. onDismiss treats a non-null value as
     * the sign that this dialog is the one being dismissed.
     */
    protected AssignmentLimitDialogFragment tooManyAssignmentsInfoDialog;
    protected LimitedProgressDialog progressDialog;

    /**
     * Created lazily by displayUnavailablePrompt on the first call and reused on later calls.
     */
    TwoButtonDialogFragment unavailablePrompt;
    TwoButtonDialogFragment preferredNumberVisibleWarningDialog;

    /**
     * Text of the last dialog opened by error(); startActivity forwards it if that dialog is still
     * showing.
     */
    private String errorString;
    private AlertDialog errorDialog;
    private AlertDialog infoDialog;
    private AlertDialog dictationDialog;

    private ConfirmBumpDialogFragment confirmBumpDialog;
    private DisconnectedDisplayListener disconnectedDisplayListener;
    private SytetixActionBar sytetixActionBar;
    /**
     * Set together with the assignment-limit dialog; onDismiss reads it to decide whether to log
     * the user out.
     */
    protected boolean shouldLogOutOnDialogDismissed;
    /**
     * True after onStart or onResume and false after onPause; isInView exposes it.
     */
    private boolean isActivityStarted;
    /**
     * Wall-clock millis when the no-argument showProgress began, or 0 when no load is being timed;
     * dismissProgress uses it to log long loads.
     */
    private long progressStartTime;

    /**
     * Wall-clock millis of the first disconnect in the current episode, or 0. It is set in
     * disconnectedFromServer and reset when the disconnect dialog is dismissed.
     */
    private long disconnectedStartTime;
    public static final int ERROR_REPORT_SENT_REQUEST_CODE = 10000;

    /**
     * Holds onResume's result from displayPinLockIfAvailable and is cleared in onPause;
     * disconnectedFromServer uses it to skip connection-lost analytics under a PIN screen.
     */
    protected boolean isShowingPinLock;
    /**
     * Makes isFinishing report true during the delay before toastShortAndFinish actually finishes.
     */
    private boolean finishingAfterToast;

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.info("onActivityResult for request: " + requestCode + " result: " + resultCode);

        // When the error-report screen returns, the report file is deleted one second later
        // through a Handler on the calling thread's looper. If the delete fails, the posted
        // Runnable throws a RuntimeException.
        if (requestCode == ERROR_REPORT_SENT_REQUEST_CODE) {
            final File errorReport = ErrorUiUtil.getErrorReportFile(this);
            log.info("errorReport " + errorReport + " exists? " + errorReport.exists());
            if (errorReport.exists()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!errorReport.delete()) {
                            throw new RuntimeException("Could not delete error report " + errorReport.getAbsolutePath());
                        }
                    }
                }, 1000);
            }
        }
    }


    /**
     * The wrapper and its containers are built in setContentView and stay null until it runs,
     * which is why the banner and transition methods check them for null.
     */
    protected LinearLayout wrapperLayout = null;
    private FrameLayout actionBarLayout = null;
    private FrameLayout contentLayout = null;
    private View actionBarView = null;
    /**
     * The return-to-call banner. It is inflated in setContentView and inserted at index 0 of
     * wrapperLayout while a call is active.
     */
    private LinearLayout returnCallLayout = null;
    /**
     * True from onCallEstablished until the last call finishes; showActionBar re-adds the banner
     * while this is set.
     */
    private boolean notificationShown = false;

    /**
     * Subclasses can set this to false so that onResume does not start the lock screen.
     */
    protected boolean canDisplayLockScreen = true;

    /**
     * This handles the case where the logged in user's presence was set to Unavailable and
     * the Unavailable Prompt was presented to him if he interacted with text/calls.
     * An example is: Unavailable user attempts a conversation while the prompt is shown
     * and changes to available. 1.Prompt should disappear 2. User wants to continue the
     * conversation he started. Seamlessly transition from the previous screen to the text
     * screen.
     */
    private UnavailablePromptActionListener currentUnavailablePromptActionListener;

    /**
     * Stops the unavailable prompt from being shown twice. It is set when the prompt is shown and
     * cleared by either of its buttons.
     */
    boolean isUnavailablePromptInProgress = false;


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissed dialog that has this activity as its listener lands here, but the method
        // acts only while the assignment-limit dialog is tracked. The reference is cleared first,
        // so a second dismissal does nothing; then the user is logged out with the 60903 message
        // if that was requested.
        if (tooManyAssignmentsInfoDialog != null) {
            tooManyAssignmentsInfoDialog = null;
            if (shouldLogOutOnDialogDismissed) {
                performLogout(getString(R.string.error_code_60903));
            }
        }
    }


    public boolean canDisplayLockScreen() {
        return canDisplayLockScreen;
    }

    /**
     * Enter animation, applied in onCreate before super.onCreate; onBackPressed applies the
     * matching exit animation.
     */
    protected void setActivityTransaction() {
        AnimationHelper.animateEnterActivity(this);
    }

    protected void setEndActivityTransaction() {
        AnimationHelper.animateExitActivity(this);
    }

    protected PresenceManager getPresenceManager() {
        return getSytetixApp().getPresenceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restart from the launcher if the splash screen hasn't completed or the app state is missing
        if (!AbstractSplashScreenActivity.isCompleted() && !this.getClass().equals(getSytetixApp().getSplashScreenActivityClass())) {
            startActivity(this.getPackageManager().getLaunchIntentForPackage(getPackageName()));
            finish();
        }
        // Second guard: any activity other than splash, login, configuration or lock screen
        // relaunches the app from the launcher when the directory cache or the preference storage
        // is missing. Both guards call finish() and let the rest of onCreate run.
        if (!this.getClass().equals(getSytetixApp().getSplashScreenActivityClass()) &&
                !this.getClass().equals(getSytetixApp().getLoginActivityClass()) &&
                !this.getClass().equals(getSytetixApp().getConfigurationActivity()) &&
                !this.getClass().equals(getSytetixApp().getLockScreenActivityClass()) &&
                (getDir() == null || getSytetixApp().getPreferenceStorage() == null)) {
            startActivity(this.getPackageManager().getLaunchIntentForPackage(getPackageName()));
            finish();
        }
        setActivityTransaction();
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and screen capture of this window unless the shared
        // preference enables screenshots.
        if (!getSytetixApp().getSharedPrefs().getEnableScreenShots()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // getActionBar is overridden to return sytetixActionBar, so super is needed here to reach
        // the platform bar. The wrapper stays null when the theme has no action bar, and
        // setContentView then hides the action bar container.
        ActionBar actionBar = super.getActionBar();
        sytetixActionBar = actionBar != null ? new SytetixActionBar(this, actionBar) : null;

        // Registered here and removed in onDestroy, so voice callbacks such as onCallEstablished
        // reach this activity for its whole lifetime.
        VoiceInfoManager.getInstance().registerListener(this);
    }

    /**
     * True between onSaveInstanceState and the next onStart. While it is set, the framework
     * rejects fragment commits, so showForegroundDisconnectDialog creates the dialog without
     * showing it and onStart shows it later.
     */
    private boolean instanceStateSaved = false;

    @Override
    protected void onStart() {
        super.onStart();
        isActivityStarted = true;
        if (instanceStateSaved) {
            // Shows a disconnect dialog that was deferred while state was saved, unless a fragment
            // with that tag is already attached.
            if (disconnectedDialog != null && getFragmentManager().findFragmentByTag(DISCONNECT_DIALOG_TAG) == null) {
                this.disconnectedDialog.show(super.getFragmentManager(), DISCONNECT_DIALOG_TAG);
            }
        }
        instanceStateSaved = false;
    }

    protected boolean displayPinLockIfAvailable() {

        // Returns true only when a PIN change screen or PIN lock screen was started.
        return handlePinAction(getPinAction());
    }

    private boolean handlePinAction(EnumSet<PinAction> pinAction) {
        // Actions are checked in a fixed priority: change screen, then lock screen, then clearing
        // the show flag, and only the first match runs. Clearing the flag returns false because no
        // screen is shown.
        if (pinAction.contains(PinAction.START_PIN_LOCK_CHANGE_SCREEN)) {
            startPinLockChangeScreen();
            return true;
        }
        if (pinAction.contains(PinAction.START_PIN_LOCK_SCREEN)) {
            startPinLockScreen();
            return true;
        }
        if (pinAction.contains(PinAction.SET_SHOW_PIN_FALSE)) {
            getSytetixApp().setShowPinLockScreen(false);
            return false;
        }

        return false;
    }

    public boolean willDisplayPinLock() {
        // Makes the same decision as displayPinLockIfAvailable without starting a screen, although
        // getPinAction may still update the device-PIN preference through isPinLockScreenEnabled.
        EnumSet<PinAction> pinAction = getPinAction();

        return pinAction.contains(PinAction.START_PIN_LOCK_CHANGE_SCREEN) || pinAction.contains(PinAction.START_PIN_LOCK_SCREEN);
    }

    public enum PinAction {
        /**
         * DO_NOT_SHOW_ANY_PIN_SCREEN is the default result and may be returned together with
         * SET_SHOW_PIN_FALSE.
         */
        START_PIN_LOCK_CHANGE_SCREEN, START_PIN_LOCK_SCREEN, SET_SHOW_PIN_FALSE, DO_NOT_SHOW_ANY_PIN_SCREEN
    }

    /**
     * @return the PIN screen actions to perform for the current state
     */
    protected EnumSet<PinAction> getPinAction() {
        // A pending set-PIN request wins when this activity allows PIN screens, and an activity
        // that opts out gets the default. When logged in with PIN required, no PIN set gives the
        // change screen and a set PIN that is due gives the lock screen. When logged out, the
        // default plus SET_SHOW_PIN_FALSE is returned. Example: logged in, required, PIN set, not
        // due gives only the default, so handlePinAction returns false.
        EnumSet<PinAction> returnValues = EnumSet.of(PinAction.DO_NOT_SHOW_ANY_PIN_SCREEN);
        if (getSytetixApp().shouldShowSetPinScreen() && canDisplayPinLock())
            return EnumSet.of(PinAction.START_PIN_LOCK_CHANGE_SCREEN);

        if (!canDisplayPinLock()) return returnValues;

        // PIN lock step
        if (getSytetixApp().isLoggedIn()) {

            if (isPinLockScreenEnabled()) {

                if (!getSytetixApp().isPinSet()) {
                    return EnumSet.of(PinAction.START_PIN_LOCK_CHANGE_SCREEN);
                } else if (getSytetixApp().shouldShowPinLockScreen()) {
                    return EnumSet.of(PinAction.START_PIN_LOCK_SCREEN);
                }
            }
        } else {
            returnValues.add(PinAction.SET_SHOW_PIN_FALSE);
        }
        return returnValues;
    }

    protected boolean displayingActiveEventsScreen() {
        // True when the lifecycle monitor holds an active events activity that is not finishing.
        AbstractSytetixActivity visibleNotificationActivity = getSytetixApp().getAppLifecycleMonitor().getActivityFromStack(getSytetixApp().getActiveEventsActivityClass());
        return (visibleNotificationActivity != null && !visibleNotificationActivity.isFinishing());
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityStarted = true;
        // The directory's active nodes are deactivated on every resume unless the directory is
        // missing or the subclass opts out.
        if (getDir() != null && canDeactivateUsers()) {
            getDir().deactivateActiveNodes();
        }

        if (canDisplayActiveEventsOnResume()) {
            // An active events screen already in the stack is brought forward. Otherwise it is
            // started only if an unread alarm exists and it is not already showing that alarm. In
            // that else branch a non-null instance is one that is finishing, and the cast assumes
            // it is an AbstractActiveEventsActivity.
            AbstractSytetixActivity activeEventsActivity = getSytetixApp().getAppLifecycleMonitor().getActivityFromStack(getSytetixApp().getActiveEventsActivityClass());
            // Make sure the active events activity class is the active activity
            if (activeEventsActivity != null && !activeEventsActivity.isFinishing()) {
                // active events activity is in stack, so bring it to front unless it's finishing
                activeEventsActivity.bringMeToFront();

            } else {
                // it's not or it was, so start it if there are unacked alarms
                Alarm topAlarm = AlarmStorage.getInstance().getNewestUnreadAlarm();
                if (topAlarm != null && (activeEventsActivity == null || !((AbstractActiveEventsActivity) activeEventsActivity).alreadyShowingAlarm(topAlarm))) {
                    displayActiveEvents();
                }
            }
        }
        // The incoming call screen is shown unless the subclass places the PIN screen over it.
        if (!isPinOverIncomingCallScreen())
            getSytetixApp().handleShowIncomingCall();

        // The PIN check runs after incoming-call handling; its result is kept for onPause and
        // disconnectedFromServer.
        isShowingPinLock = displayPinLockIfAvailable();

        // Connection state is re-applied on each resume because onPause dismisses the disconnect
        // dialog.
        updateConnectionState();

        // The banner is shown while an outgoing call is being set up or any call is ongoing.
        if (getVoiceInfo().establishingOutgoingCall() || getVoiceInfo().callOngoing()) {
            showReturnCallNotification();
        }

        if (canDisplayLockScreen && getSytetixApp().isScreenLocked()) {
            log.info("Screen is locked upon activity restart: starting lock screen");
            // The lock screen is started without finishing this activity, so this activity stays
            // beneath it.
            startLockScreen(false);
        }
        // An error forwarded by the previous activity is shown once and then removed from the
        // intent, so a later resume does not show it again.
        String error = (String) getIntent().getSerializableExtra(SYTETIX_ERROR_EXTRA);
        if (error != null) {
            error(error);
            getIntent().removeExtra(SYTETIX_ERROR_EXTRA);
        }

        if (doesPermitInAppMessaging()) {
            IntercomManager.setInAppMessageVisible();
        } else {
            IntercomManager.setInAppMessageGone();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the OS notification settings screen owned by the active events notification
        // manager whenever this activity stops.
        getSytetixApp().getActiveEventsNotificationManager().dismissOSNotificationSettings(this);
    }

    protected boolean isPinOverIncomingCallScreen() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityStarted = false;
        this.isShowingPinLock = false;
        // The disconnect dialog and progress are torn down on pause; onResume rebuilds the dialog
        // from the current connection state if the connection is still down.
        dismissForegroundDisconnectedDialogIfShowing();
        dismissProgress();
    }

    @Override
    protected void onDestroy() {
        // Balances the registration in onDestroy and cancels progress so the dialog does not
        // outlive the activity.
        VoiceInfoManager.getInstance().removeListener(this);
        dismissProgress();
        super.onDestroy();
    }

    public void startActivity(Class<? extends AbstractSytetixActivity> nextActivityClass, Serializable data, boolean finishCurrentActivity, boolean newTask, boolean takeFullControl) {
        // Class-based overloads each build an Intent and end in startActivity(Intent, boolean,
        // boolean, boolean).
        startActivity(nextActivityClass, data, null, null, finishCurrentActivity, newTask, takeFullControl);
    }

    protected void startActivity(Class<? extends AbstractSytetixActivity> nextActivityClass, Serializable notificationType, Serializable notificationData, boolean finishCurrentActivity, boolean newTask) {
        startActivity(nextActivityClass, null, notificationType, notificationData, finishCurrentActivity, newTask, false);
    }

    protected void startActivity(Class<? extends AbstractSytetixActivity> nextActivityClass, Serializable data, Serializable notificationType, Serializable notificationData, boolean finishCurrentActivity, boolean newTask, boolean takeFullControl) {
        // Notification extras use the literal keys notification_type and notification_data, which
        // getNotificationType and getNotificationData read back.
        Intent nextActivity = new Intent(this, nextActivityClass);
        if (data != null) {
            nextActivity.putExtra(SYTETIX_INTENT_EXTRA, data);
        }
        if (notificationType != null) {
            nextActivity.putExtra("notification_type", notificationType);
        }
        if (notificationData != null) {
            nextActivity.putExtra("notification_data", notificationData);
        }

        startActivity(nextActivity, finishCurrentActivity, newTask, takeFullControl);
    }

    protected void startActivity(Class<? extends AbstractSytetixActivity> nextActivityClass, Parcelable data, boolean finishCurrentActivity, boolean newTask, boolean takeFullControl) {
        Intent nextActivity = new Intent(this, nextActivityClass);
        if (data != null) {
            nextActivity.putExtra(SYTETIX_INTENT_EXTRA_PARCELABLE, data);
        }
        startActivity(nextActivity, finishCurrentActivity, newTask, takeFullControl);
    }

    /**
     * @param intent                 the intent to start
     * @param finishCurrentActivity whether this activity is finished after starting the intent
     * @param newTask                whether the intent should launch a new task, clearing the existing one
     * @param takeFullControl        whether the activity should be started from the application in a new task
     */
    protected void startActivity(Intent intent, boolean finishCurrentActivity, boolean newTask, boolean takeFullControl) {
        // getComponent() must be non-null; intents reaching here are normally built with an
        // explicit class.
        log.info("Starting new activity " + intent.getComponent().getClassName());
        // A visible error is forwarded to the next screen and dismissed here; the next screen's
        // onResume shows it again.
        if (isErrorDialogVisible() && errorDialog != null) {
            log.warning("Error visible while moving to new activity: " + errorString);
            intent.putExtra(SYTETIX_ERROR_EXTRA, errorString);
            errorDialog.dismiss();
        }
        // When the target is the home screen and an instance of it exists, that instance is
        // reordered to the front instead of creating another one.
        boolean shouldToFront = getSytetixApp().getHomeScreenActivity() != null && intent.getComponent().getClassName().equals(getSytetixApp().getHomeScreenActivityClass().getName());
        // newTask replaces the whole task. Otherwise takeFullControl adds NEW_TASK and
        // MULTIPLE_TASK. With both false no flags are added.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (takeFullControl) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        // The pending inter-app action travels with the intent so the next screen can carry on
        // with it.
        if (shouldPropagateInterAppAction()) {
            intent.putExtra(AbstractSytetixActivity.INTER_APP_INTENT_ACTION, getInterAppActionInfo());
        }

        // The subclass hook runs after the base extras and flags are set, so it can change or
        // override them.
        modifyStartActivityIntent(intent);

        if (shouldToFront) {
            getSytetixApp().getHomeScreenActivity().bringMeToFront(intent);
        } else {
            // takeFullControl launches through the application object, which needs NEW_TASK when
            // newTask is also true; that flag was added above. Otherwise a non-zero request code
            // selects startActivityForResult.
            if (takeFullControl) {
                getSytetixApp().startActivity(intent);
            } else {
                int requestCode = getRequestCode(intent);
                if (requestCode != 0) {
                    super.startActivityForResult(intent, requestCode);
                } else {
                    super.startActivity(intent);
                }
            }
        }
        // This activity finishes only after the launch has been issued.
        if (finishCurrentActivity) {
            log.info("Finishing current activity, " + getClass().getName() + " before moving on");
            finish();
        }
    }

    private int getRequestCode(Intent intent) {
        // The direct int extra is checked first, then a Bundle under the parcelable key; 0 means
        // no result is requested. Example: REQUEST_CODE_KEY=7 returns 7, and startActivity then
        // calls startActivityForResult(intent, 7).
        int requestCode = intent.getIntExtra(AbstractSytetixActivity.REQUEST_CODE_KEY, 0);
        if (requestCode == 0) {
            Bundle b = intent.getBundleExtra(SYTETIX_INTENT_EXTRA_PARCELABLE);
            if (b != null) {
                requestCode = b.getInt(AbstractSytetixActivity.REQUEST_CODE_KEY, 0);
            }
        }
        return requestCode;
    }


    /**
     * Empty hook that subclasses can override to adjust every outgoing intent.
     */
    protected void modifyStartActivityIntent(Intent intent) {

    }

    protected void startActivity(Class<? extends AbstractSytetixActivity> nextActivityClass, Serializable data) {
        startActivity(nextActivityClass, data, false, false, false);
    }

    protected void startActivity(Class<? extends AbstractSytetixActivity> nextActivityClass, Parcelable data, boolean finishCurrentActivity) {
        startActivity(nextActivityClass, data, finishCurrentActivity, false, false);
    }

    public void startNextNewTaskActivity(String stateChangeTrigger, Serializable data) {
        // Starts with takeFullControl set and does not finish this activity; an unknown trigger
        // only logs a warning.
        Class<? extends AbstractSytetixActivity> nextActivityClass = getNextActivity(stateChangeTrigger);
        if (nextActivityClass != null)
            startActivity(nextActivityClass, data, false, false, true);
        else
            log.warning("Next activity for class " + AbstractSytetixActivity.this.getClass().getCanonicalName() + " is null, for stateChangeTrigger '" + stateChangeTrigger + "'");
    }

    /**
     * finishCurrentActivity only decides whether this activity finishes. The launch itself always
     * uses full control.
     */
    public void startNextNewTaskActivity(String stateChangeTrigger, Serializable data, boolean finishCurrentActivity) {
        // startOutgoingCall passes its newTask argument here, so in that path it decides whether
        // the caller finishes rather than which task flags are used.
        Class<? extends AbstractSytetixActivity> nextActivityClass = getNextActivity(stateChangeTrigger);
        if (nextActivityClass != null) {
            startActivity(nextActivityClass, data, finishCurrentActivity, false, true);
        } else
            log.warning("Next activity for class " + AbstractSytetixActivity.this.getClass().getCanonicalName() + " is null, for stateChangeTrigger '" + stateChangeTrigger + "'");
    }

    public void startNextActivity(String stateChangeTrigger, Serializable data, boolean finishCurrentActivity, boolean newTask) {
        startNextActivity(stateChangeTrigger, data, null, null, finishCurrentActivity, newTask);
    }

    public void startNextActivity(String stateChangeTrigger, Serializable notificationType, Serializable notificationData, boolean finishCurrentActivity, boolean newTask) {
        startNextActivity(stateChangeTrigger, null, notificationType, notificationData, finishCurrentActivity, newTask);
    }

    public void startNextActivity(String stateChangeTrigger, Serializable data, Serializable notificationType, Serializable notificationData, boolean finishCurrentActivity, boolean newTask) {
        // Resolves the trigger through the subclass; a null class logs a warning and nothing is
        // launched.
        Class<? extends AbstractSytetixActivity> nextActivityClass = getNextActivity(stateChangeTrigger);
        if (nextActivityClass != null) {
            startActivity(nextActivityClass, data, notificationType, notificationData, finishCurrentActivity, newTask, false);
        } else {
            log.warning("Next activity for class " + AbstractSytetixActivity.this.getClass().getCanonicalName() + " is null, for stateChangeTrigger '" + stateChangeTrigger + "'");
        }
    }

    public void startNextActivity(String stateChangeTrigger, Serializable data, boolean finishCurrentActivity) {
        startNextActivity(stateChangeTrigger, data, finishCurrentActivity, false);
    }

    public void startNextActivity(String stateChangeTrigger, Serializable data) {
        // Goes through startActivity(Class, Serializable), so this activity does not finish and no
        // task flags are added.
        Class<? extends AbstractSytetixActivity> nextActivityClass = getNextActivity(stateChangeTrigger);
        if (nextActivityClass != null) {
            startActivity(nextActivityClass, data);
        } else {
            log.warning("Next activity for class " + AbstractSytetixActivity.this.getClass().getCanonicalName() + " is null, for stateChangeTrigger '" + stateChangeTrigger + "'");
        }
    }

    public void startNextActivity(String stateChangeTrigger, Parcelable data) {
        startNextActivity(stateChangeTrigger, data, false);
    }

    public void startNextActivity(String stateChangeTrigger, Parcelable data, boolean newTask) {
        // Parcelable path; the trigger is resolved the same way, and a null class only logs a
        // warning.
        Class<? extends AbstractSytetixActivity> nextActivityClass = getNextActivity(stateChangeTrigger);
        if (nextActivityClass != null) {
            startActivity(nextActivityClass, data, newTask);
        } else {
            log.warning("Next activity for class " + AbstractSytetixActivity.this.getClass().getCanonicalName() + " is null, for stateChangeTrigger '" + stateChangeTrigger + "'");
        }
    }

    public void startNextActivity(String stateChangeTrigger, String data) {
        // The cast selects the Serializable overload for String data.
        startNextActivity(stateChangeTrigger, (Serializable) data);
    }

    public void startNextActivity(String stateChangeTrigger, boolean finishCurrentActivity, boolean newTask) {
        startNextActivity(stateChangeTrigger, null, finishCurrentActivity, newTask);
    }

    public void startNextActivity(String stateChangeTrigger, boolean finishCurrentActivity) {
        startNextActivity(stateChangeTrigger, finishCurrentActivity, false);
    }

    public void startNextActivity(String stateChangeTrigger) {
        // Casting null to Serializable picks an overload; an uncast null would be ambiguous
        // between the Serializable, Parcelable and String versions.
        startNextActivity(stateChangeTrigger, (Serializable) null);
    }

    /**
     * Gets the next activity for an out going state change trigger
     */
    protected abstract Class<? extends AbstractSytetixActivity> getNextActivity(String stateChangeTrigger);

    /**
     * @return The data that the 'out-going' activity passed by using the startNextActivity method
     */
    protected String getExtraStringData() {
        // Returns null when the extra is missing or was not stored as a String.
        return getIntent().getStringExtra(SYTETIX_INTENT_EXTRA);
    }

    /**
     * @return The data that the 'out-going' activity passed by using the startNextActivity method
     */
    protected Integer getExtraIntData() {
        // Returns -1 when the extra is absent.
        return getIntent().getIntExtra(SYTETIX_INTENT_EXTRA, -1);
    }

    /**
     * @return The data that the 'out-going' activity passed by using the startNextActivity method
     */
    public Serializable getExtraSerializableData() {
        return getIntent().getSerializableExtra(SYTETIX_INTENT_EXTRA);
    }

    protected void clearExtraSerializableData() {
        getIntent().removeExtra(SYTETIX_INTENT_EXTRA);
    }

    protected int getNotificationType() {
        // Returns 0 when no notification type was passed.
        return getIntent().getIntExtra("notification_type", 0);
    }

    protected String getNotificationData() {
        return getIntent().getStringExtra("notification_data");
    }

    protected void clearNotificationData() {
        getIntent().removeExtra("notification_type");
        getIntent().removeExtra("notification_data");
    }

    protected void replaceExtraSerializableData(Serializable data) {
        // Later reads of the extra see the new value, because the activity keeps the same Intent
        // object.
        getIntent().putExtra(AbstractSytetixActivity.SYTETIX_INTENT_EXTRA, data);
    }

    protected Parcelable getExtraParcelableData() {
        return getIntent().getParcelableExtra(SYTETIX_INTENT_EXTRA_PARCELABLE);
    }

    protected void replaceExtraParcelableData(Parcelable data) {
        getIntent().putExtra(AbstractSytetixActivity.SYTETIX_INTENT_EXTRA_PARCELABLE, data);
    }

    protected void clearExtraParcelableData() {
        getIntent().removeExtra(SYTETIX_INTENT_EXTRA_PARCELABLE);
    }

    public AbstractSytetixApplication getSytetixApp() {
        // The application singleton; most accessors below delegate to it.
        return AbstractSytetixApplication.getInstance();
    }

    protected DirectoryCacheMessageHandler getDir() {
        // May return null; onCreate and onResume check for that before using the directory.
        return DirectoryCache.getDirectory();
    }

    public SytetixServiceProxy getProxy() {
        return getSytetixApp().getServiceProxy();
    }

    public VoiceInfoManager getVoiceInfo() {
        return getSytetixApp().getVoiceInfo();
    }

    public ChatStorage getChatStorage() {
        return getSytetixApp().getChatStorage();
    }

    public SytetixSharedPreferences getSharedPrefs() {
        return getSytetixApp().getSharedPrefs();
    }

    public void toastShort(String msg) {
        Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void toastShortAndFinish(String msg) {
        // The flag is set first so that isFinishing reports true at once and error() stops opening
        // dialogs. A background thread then sleeps 2000 ms and calls finish() from that thread.
        // Interruptions and other exceptions are wrapped and passed to ExceptionUtil.
        finishingAfterToast = true;
        toastShort(msg);
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    AbstractSytetixActivity.this.finish();
                } catch (Exception e) {
                    ExceptionUtil.handle(new RuntimeException("Exception in toast, sleep, then finish: " + e, e));
                }
            }
        }.start();
    }

    protected void updateConnectionState() {
        AbstractSytetixApplication.ServerConnectionState connectionState = getSytetixApp().getServerConnectionState();
        log.info("Resumed " + getLocalClassName() + " activity; connection state: " + connectionState);
        // The state is mapped to one handler: AUTHENTICATED reestablishes the session, BUSY calls
        // serverBusy(true), SESSION_ERROR shows the dialog with the last session error, and any
        // other state counts as a disconnect with an unknown reason.
        if (connectionState.equals(AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED)) {
            sessionReestablished();

        } else if (connectionState.equals(AbstractSytetixApplication.ServerConnectionState.BUSY)) {
            serverBusy(true);

        } else if (connectionState.equals(AbstractSytetixApplication.ServerConnectionState.SESSION_ERROR)) {
            showForegroundDisconnectDialog(getSytetixApp().getLastSessionErrorMessage());

        } else {
            disconnectedFromServer(super.getString(R.string.disconnection_reason_unknown));
        }
    }

    /**
     * @return true if this activity is the application's current activity
     */
    protected boolean amIInForeground() {
        // Relies on the application reporting a current activity; the check uses equals on that
        // reference.
        return getSytetixApp().getCurrentActivity().equals(this);
    }

    public void sessionReestablished() {
        // When the app is backgrounded, not screen-locked and wants the background dialog, that
        // dialog is told the session is back. Otherwise, if stopping the PIN timer returns true
        // and PINs are allowed, the PIN screen may be shown. The foreground disconnect dialog is
        // dismissed in both cases.
        if (getSytetixApp().isBackgrounded() && !getSytetixApp().isScreenLocked() && getSytetixApp().shouldShowBackgroundDialog()) {
            BackgroundDialog dialog = getSytetixApp().getBackgroundDialog();
            if (dialog != null) {
                dialog.sessionReestablished();
            }
        } else if (getSytetixApp().stopPinLockTimer() && canDisplayPinLock()) {
            displayPinLockIfAvailable();
        }
        dismissForegroundDisconnectedDialogIfShowing();
    }

    public void connectedToServer() {
        // Marks the diagnostic code connected and tells whichever dialog is listening.
        getSytetixApp().getDiagnosticCode().setServerConnected(true);
        if (disconnectedDisplayListener != null) {
            disconnectedDisplayListener.connected();
        }
        // The second analytics argument is true when the foreground disconnect dialog existed and
        // was not hidden, or when the background dialog's reconnection display start time is
        // greater than 200.
        AnalyticsUtil.trackConnectionLost(false,
                (disconnectedDialog != null && !disconnectedDialog.isHidden())
                        || (getSytetixApp().getBackgroundDialog() != null &&
                        getSytetixApp().getBackgroundDialog().getReconnectionScreenDisplayStartTime() > 200)
        );
    }

    public void connectingToServer() {
        if (disconnectedDisplayListener != null) {
            disconnectedDisplayListener.connecting();
        }
    }

    /**
     * If the server is busy while logged in and in the foreground, show the disconnect dialog.
     * If the server is no longer busy and the session is authenticated, dismiss the dialog.
     *
     * @param serverBusy whether the server is busy
     */
    public void serverBusy(boolean serverBusy) {
        if (serverBusy && getSytetixApp().isLoggedIn() && !getSytetixApp().isBackgrounded()) {
            showForegroundDisconnectDialog("busy");
        }

        if (serverBusy && getSytetixApp().isLoggedIn() && !getSytetixApp().isBackgrounded()) {
            showForegroundDisconnectDialog("busy");
        } else if (!serverBusy && disconnectedDialog != null && getSytetixApp().getServerConnectionState().equals(AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED)) {
            if (!getSytetixApp().isBackgrounded()) {
                if (getSytetixApp().stopPinLockTimer() && canDisplayPinLock()) {
                    displayPinLockIfAvailable();
                }
            }
            dismissForegroundDisconnectedDialogIfShowing();
        }
    }

    public void disconnectedByServer(String reason) {
        // A server-forced disconnect clears the task and restarts at the launcher with the reason.
        startLauncherActivity(reason);
    }

    /**
     * Decides what user interaction should be displayed when the connection to the server is lost.
     *
     * @param reason the disconnection reason
     */
    public void disconnectedFromServer(String reason) {

        log.warning("Disconnected from server with reason [" + reason + "]");
        // Only logged-in sessions get a dialog. The start time is recorded once per disconnect
        // episode, so repeated disconnect messages do not reset the disruption timer.
        if (getSytetixApp().isLoggedIn()) {
            if (disconnectedStartTime == 0) {
                disconnectedStartTime = System.currentTimeMillis();
            }
            boolean showingDisconnectedDialog = false;
            // In the background, the app-level dialog is used and becomes the listener only if it
            // is actually shown. In the foreground, the fragment becomes the listener only when it
            // exists and is not hidden.
            if (getSytetixApp().isBackgrounded() && canBeAddedToLifecycle()) {
                showingDisconnectedDialog = getSytetixApp().showBackgroundDisconnectDialog();
                if (showingDisconnectedDialog) {
                    disconnectedDisplayListener = getSytetixApp().getBackgroundDialog();
                }
            } else {
                showForegroundDisconnectDialog(reason);
                if (disconnectedDialog == null || disconnectedDialog.isHidden()) {
                    showingDisconnectedDialog = false;
                } else {
                    showingDisconnectedDialog = true;
                }
                if (showingDisconnectedDialog) {
                    disconnectedDisplayListener = disconnectedDialog;
                }
            }
            // reason must not be null here because equals is called on it. Analytics are skipped
            // under a PIN screen and when the user was logged in on another device.
            if (!isShowingPinLock()) { //Activity can be under PIN lock when it gets disconnected.
                if (!reason.equals(ForceDisconnectErrors.LOGGED_IN_ON_ANOTHER_DEVICE.getMsg())) { //Dont track analytics when user gets logged out because logged in from another device
                    AnalyticsUtil.trackConnectionLost(true, showingDisconnectedDialog);
                }
            }
        }
        // Reached on every call, so the diagnostic code is marked disconnected even when nobody is
        // logged in.
        getSytetixApp().getDiagnosticCode().setServerConnected(false);
    }

    protected void showForegroundDisconnectDialog(String reason) {
        // Only the first call in a disconnect episode creates the dialog and starts the PIN lock
        // timer. After onSaveInstanceState the dialog is kept but shown later by onStart.
        // sessionReestablished and serverBusy stop the timer.
        if (disconnectedDialog == null) {
            disconnectedDialog = DisconnectedFragment.newInstance(reason);
            if (!instanceStateSaved) {
                this.disconnectedDialog.show(super.getFragmentManager(), DISCONNECT_DIALOG_TAG);
            }
            getSytetixApp().startPinLockTimer();
        }
    }

    public void toggleWifiConnection(boolean isOnPresent) {
        // Acts only when a call is backgrounded and this activity is not the voice screen. It
        // sends a local broadcast asking that call to switch Wi-Fi on or off.
        if (getVoiceInfo().getBackgroundedCallId() == null || this.getClass().equals(getSytetixApp().getActiveVoiceActivityClass())) {
            return;
        }
        String srcCallID = getVoiceInfo().getBackgroundedCallId();
        int sytetixReq = VoiceConsts.VOICE_WIFI_OFF;
        if (isOnPresent)
            sytetixReq = VoiceConsts.VOICE_WIFI_ON;
        Intent broadcastIntent = new Intent("com.sytetix.library.VoiceReqs");
        broadcastIntent.putExtra("voiceDstId", srcCallID);
        broadcastIntent.putExtra(VoiceConsts.VOICE_MSG_TYPE, VoiceConsts.VOICE_TYPE_REQ);
        broadcastIntent.putExtra("voiceReq", sytetixReq);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    public void connectionError(String reason) {
        // Connection errors are only logged; no UI is shown.
        log.warning("Connection error: " + reason);
    }

    /**
     * Shows an error dialog, or the error inside the disconnect dialog when that one is visible.
     *
     * @param errorString what error message to display
     */
    public void error(String errorString) {
        // Nothing is shown from a finishing activity, which includes the delay after
        // toastShortAndFinish.
        if (isFinishing()) {
            log.info("Cannot display error " + errorString + " in a finishing activity");
            return;
        }
        log.info("got error: " + errorString);

        // A visible disconnect dialog takes the message inside it. Otherwise a new acknowledge
        // dialog opens only if no error dialog is showing, so an error that arrives while one is
        // already visible is dropped.
        if (!isErrorDialogVisible() &&
                !(disconnectedDialog != null && disconnectedDialog.isVisible())) {
            errorDialog = ErrorUiUtil.showErrorAckDialog(errorString);
            this.errorString = errorString;
        } else if (disconnectedDialog != null &&
                disconnectedDialog.isVisible()) {
            disconnectedDialog.showErrorMsg(errorString);
        }
    }

    protected void showGeneralErrorDialogue() {
        // Generic error dialog with one dismiss button, shown under the tag GENERAL_ERROR.
        OneButtonDialogFragment dialog = (OneButtonDialogFragment) OneButtonDialogFragment.newInstance
                (getString(R.string.general_error), getString(R.string.dismiss));
        dialog.show(getFragmentManager(), "GENERAL_ERROR");

    }

    protected boolean isErrorDialogVisible() {
        boolean visible = errorDialog != null && errorDialog.isShowing();
        log.fine("is error dialog visible? " + visible);
        return visible;
    }

    protected void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    /**
     * Updates the diagnostic code shown in the disconnect dialog, if visible.
     *
     * @param linkCode the new linkcode
     */
    public void onDiagnosticCodeChange(String linkCode) {
        // The link code is pushed only into a visible disconnect dialog; a hidden or absent dialog
        // ignores it.
        if (disconnectedDialog != null && disconnectedDialog.isVisible()) {
            disconnectedDialog.updateDiagnosticCode(linkCode);
        }
    }

    public void roleBump(List<Assignment> bumpedOutAssignments) {
        log.info("user got bumped!" + bumpedOutAssignments);
        // A plain alert whose OK button only closes it; the bumped assignments are logged and not
        // shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(super.getString(R.string.bump_notification)).setPositiveButton(super.getString(R.string.Ok), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public boolean startOutgoingCall(VoiceCallUser user, boolean newTask) {
        // An outgoing call is refused while an incoming call is on screen. Otherwise VoiceInfo is
        // marked as initiating before the voice screen starts, so that state is in place when the
        // screen opens.
        if (!getVoiceInfo().displayingIncomingCall()) {
            getVoiceInfo().initiatingOutgoingCall(true);
            startNextNewTaskActivity("voice.trigger", user, newTask);
            return true;
        } else {
            log.info("Outgoing call cancelled by incoming call");
            return false;
        }
    }

    protected void finishLockScreen() {
        if (getSytetixApp().getLockScreenActivity() != null) {
            getSytetixApp().getLockScreenActivity().finish();
        }
    }

    public void displayActiveEvents() {
        // The active events screen is shown only when the application enables it.
        if (getSytetixApp().useActiveEventScreen()) {
            displayActiveEventsOld();
        }
    }

    private void displayActiveEventsOld() {

        // The screen is shown when a lock screen class is configured, when this activity opts out
        // of PIN, or when the app is in the foreground on an interactive device; otherwise the
        // screen is only turned on. Any lock screen is finished first, then an existing active
        // events instance is reordered to the front or a new one is started with full control.
        if (getSytetixApp().getLockScreenActivityClass() != null || !canDisplayPinLock() ||
                (!getSytetixApp().isBackgrounded() && AndroidOsUtil.isInteractive(this))) {

            finishLockScreen();

            AbstractSytetixActivity visibleNotificationActivity = getSytetixApp().getAppLifecycleMonitor().
                    getActivityFromStack(getSytetixApp().getActiveEventsActivityClass());
            if (visibleNotificationActivity != null) {

                visibleNotificationActivity.bringMeToFront();
            } else {
                startActivity(getSytetixApp().getActiveEventsActivityClass(), (Serializable) null, false, false, true);
            }
        } else {
            ApplicationUtil.turnScreenOn(getApplicationContext(), this.getClass().getName());
        }
    }

    public void transferCall(String xferredTo) {
        // Transfers the call that VoiceInfo marks as being transferred, then ends transfer mode;
        // the SIPCallId overload below differs only in the type of the target.
        getProxy().voiceXferCall(getVoiceInfo().getTransferredCall(), xferredTo);
        toastShort(getString(R.string.voice_call_transferring));
        getVoiceInfo().endCallTransfer();
    }

    public void transferCall(SIPCallId xferredTo) {
        getProxy().voiceXferCall(getVoiceInfo().getTransferredCall(), xferredTo);
        toastShort(getString(R.string.voice_call_transferring));
        getVoiceInfo().endCallTransfer();
    }

    /**
     * @param finishCurrent whether this activity is finished once the lock screen is started
     */
    public void startLockScreen(boolean finishCurrent) {

        // Does nothing when no lock screen class is configured or when this activity already is
        // the lock screen.
        Class lockScreenActivityClass = getSytetixApp().getLockScreenActivityClass();

        if (lockScreenActivityClass != null) {
            //Do nothing if we're currently on the lock screen
            if (! (this.getClass().equals(lockScreenActivityClass))) {
                log.info("starting lock screen");
                startActivity(lockScreenActivityClass, (Serializable) null, finishCurrent, false, false);
            }
        }
    }

    public void startPinLockChangeScreen() {
        Class pinLockChangeScreenActivityClass = getSytetixApp().getPinLockChangeScreenActivityClass();

        // An existing change-PIN screen gets the current inter-app action written into its own
        // intent before being reordered, so the action reaches it; the value written may be null.
        // Otherwise a new instance starts with no data.
        AbstractSytetixActivity existingActivity = getSytetixApp().getAppLifecycleMonitor().
                getActivityFromStack(pinLockChangeScreenActivityClass);
        if (existingActivity != null) {
            Intent intent = existingActivity.getIntent();
            intent.putExtra(AbstractSytetixActivity.INTER_APP_INTENT_ACTION, getInterAppActionInfo());

            existingActivity.bringMeToFront(intent);

        } else {
            startActivity(pinLockChangeScreenActivityClass, (Serializable) null, false, false, false);
        }

    }

    public void startPinLockScreen() {
        log.info("Start PIN Lock Screen, class " + this.getClass().getName());
        // Reuses a PIN lock screen already in the stack, or starts one.
        bringToFrontOrStartActivity(getSytetixApp().getPinLockScreenActivityClass());
    }

    protected boolean isPinLockScreenEnabled() {

        // The stored preference is synced first: if the device lock is off now but was recorded at
        // login, the record is cleared.
        if (!ApplicationUtil.isDeviceLevelLockEnabled(this) && getSharedPrefs().wasDevicePinSetAtLoginTime()) {
            getSytetixApp().getSharedPrefs().setDevicePinSet(false); //Device pin deleted - set this pref to false
        }
        // The flag is true only when the device lock is on and was recorded at login. The result
        // is PIN required AND (flag false OR no override at login). Example: required, device lock
        // on and recorded, override set gives false; with the device lock removed, the record is
        // cleared and the result is true.
        boolean devicePinEnabledAtLoginTimeAndNowDeletedByUser = ApplicationUtil.isDeviceLevelLockEnabled(this) &&
                getSharedPrefs().wasDevicePinSetAtLoginTime();
        return getSytetixApp().getSharedPrefs().isPinRequired() &&
                (!devicePinEnabledAtLoginTimeAndNowDeletedByUser || !getSytetixApp().getSharedPrefs().isPinOverrideAtLogin());
    }

    private void bringToFrontOrStartActivity(Class<? extends AbstractSytetixActivity> activityClass) {
        // An existing instance gets a Bundle carrying the inter-app action only when propagation
        // applies; otherwise it is reordered with no extra data.
        AbstractSytetixActivity existingActivity = getSytetixApp().getAppLifecycleMonitor().
                getActivityFromStack(activityClass);
        if (existingActivity != null) {
            Bundle b = null;
            if ((shouldPropagateInterAppAction()) && getInterAppActionInfo() != null) {
                b = new Bundle();
                b.putSerializable(INTER_APP_INTENT_ACTION, getInterAppActionInfo());
            }
            existingActivity.bringMeToFront(b);
        } else {
            startActivity(activityClass, (Serializable) null, false, false, false);
        }

    }

    @SuppressWarnings("unchecked")
    public void startLauncherActivity(String reason) {
        log.info("Starting launcher activity");
        // The launcher class is looked up by the name the application configures. From any other
        // screen the task is cleared and this activity finishes; on the launcher itself the reason
        // is handled as a disconnect.
        Class<AbstractSytetixActivity> launcherActivity = (Class<AbstractSytetixActivity>) getLauncherActivityClass();
        if (!this.getClass().equals(launcherActivity)) {
            Intent intent = new Intent(this, launcherActivity);
            intent.putExtra(SYTETIX_INTENT_EXTRA, reason);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            super.startActivity(intent);
            finish();
        } else {
            disconnectedFromServer(reason);
        }
    }

    protected void navigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // The parent is reordered to the front only when a parent is declared and the app is
        // backgrounded; in every other case back-press behaviour is used.
        if (upIntent != null && getSytetixApp().isBackgrounded()) {
            log.info("Navigating up to: " + NavUtils.getParentActivityName(this));
            upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(upIntent);
            finish();
        } else {
            log.info("Nothing to navigate up to since parent activity is null; going back instead ");
            super.onBackPressed();
        }
    }

    private void handleVoiceResponse(VoiceResponse voiceResponse) {
        // Only hang-ups are handled: the call is recorded as finished and the banner is removed
        // once no calls remain.
        if (voiceResponse.getRespType() == VoiceResponse.RespType.VR_CALL_HANG_UP) {
            getVoiceInfo().callFinished(this, voiceResponse.getCallId());
            if (getVoiceInfo().getNumOngoingCalls() == 0) {
                hideReturnCallNotification();
            }
        }
    }

    public void handleVapMessage(int vapMessageCode, Object vapMessage) {
        // Dispatches on the message code; each branch casts vapMessage to the type its handler
        // expects.
        log.info("Incoming message type "+vapMessageCode);
        if (vapMessageCode == SytetixIpcControlMessageType.CONNECTING_TO_SERVER_MSG_TYPE) {
            connectingToServer();
        } else if (vapMessageCode == SytetixIpcControlMessageType.SERVER_CONNECTION_READY_MSG_TYPE) {
            connectedToServer();
        } else if (vapMessageCode == SytetixIpcControlMessageType.DISCONNECTED_FROM_SERVER_MSG_TYPE) {
            disconnectedFromServer((String) vapMessage);
        } else if (vapMessageCode == SytetixIpcControlMessageType.FORCED_DISCONNECT_MSG_TYPE) {
            disconnectedByServer(vapMessage.toString());
        } else if (vapMessageCode == SytetixIpcControlMessageType.LOGOUT_MSG_TYPE) {
            // Logout is ignored on the login and splash screens, which are already where a logout
            // leads.
            if (!(this instanceof AbstractLoginActivity) && !(this instanceof AbstractSplashScreenActivity)) {
                displayLoginActivity(null, -1);
            }
        } else if (vapMessageCode == SytetixIpcControlMessageType.SERVER_CONN_FAILED) {
            disconnectedByServer(super.getString(R.string.disconnection_reason_connection_failure));
        } else if (vapMessageCode == SytetixIpcControlMessageType.ERROR_MSG_TYPE) {
            ErrorReport errorReport = (ErrorReport) vapMessage;
            // Error handling order: a reconnect-fatal code while a disconnect dialog exists,
            // outside the login screen, logs out with the code as flag. Wrong presence cancels
            // progress and shows the generic dialog. Too many shift selections shows the limit
            // dialog and logs out when it is dismissed. These three return early.
            if (disconnectedDialog != null && !this.getClass().equals(getSytetixApp().getLoginActivityClass()) && ServerErrorCodes.isReconnectFatalErrorCode(errorReport.getErrorCode())) {
                performLogout(null, errorReport.getErrorCode());
                return;
            } else if (errorReport.getErrorCode() == ServerErrorCodes.ERROR_60018_WRONG_PRESENCE) {
                dismissProgress();
                showGeneralErrorDialogue();
                return;
            } else if (errorReport.getErrorCode() == ServerErrorCodes.ERROR_60903_TOO_MANY_SHIFT_SELECTIONS) {
                tooManyAssignmentsInfoDialog = new AssignmentLimitDialogFragment();
                tooManyAssignmentsInfoDialog.show(getFragmentManager(), "shift_selection_limit_info");
                shouldLogOutOnDialogDismissed = true;
                return;
            } else if (errorReport.getErrorCode() == ServerErrorCodes.ERROR_10404_DIR_OBJ_NOT_FOUND && getInterAppActionInfo() instanceof VoiceActionInfo && ((VoiceActionInfo) getInterAppActionInfo()).getUsername() != null) {
                DialogUtil.showUserNotFoundDialog(this);
                clearInterAppActionInfo();
            }

            // Remaining errors open a dialog unless the code is not-found or too-many-users, the
            // retry manager is already handling the error, or the activity is finishing.
            if (errorReport.getErrorCode() != ServerErrorCodes.ERROR_10404_DIR_OBJ_NOT_FOUND
                    && errorReport.getErrorCode() != ServerErrorCodes.ERROR_60801_TOO_MANY_USERS
                    && !RequestRetryManager.INSTANCE.isHandlingError(vapMessage)
                    && !isFinishing()) { // Do not display any dialog if we have already been finished
                error(vapMessage.toString());
            }
        } else if (vapMessageCode == SytetixIpcControlMessageType.CONNECTION_ERROR_MSG_TYPE) {
            connectionError(vapMessage.toString());
        } else if (vapMessageCode == SytetixIpcDirectoryMessageType.SHIFT_OPTIONS) {
            onShiftVapMessageReceived(vapMessage);
        } else if (vapMessageCode == SytetixIpcVoiceMessageType.VOICE_RESP_TYPE) {
            handleVoiceResponse((VoiceResponse) vapMessage);
        }
    }

    public void onShiftVapMessageReceived(Object vapMessage) {
        // Ignored while the self-selection flow is running. confirm_bump is matched ignoring case;
        // overview and none must match exactly.
        if (!getSytetixApp().isInSelfSelectionProcess()) {
            ShiftOptions shiftOptions = (ShiftOptions) vapMessage;
            if (shiftOptions.getOptionType().equalsIgnoreCase("confirm_bump")) {
                getSytetixApp().resetShiftData();
                displayConfirmBumpDialog(shiftOptions, false);
            } else if (shiftOptions.getOptionType().equals("overview")) {
                getSytetixApp().resetShiftData();
                // For overview, the roles already selected are sent back unchanged as the
                // selection.
                List<DirectoryObjectId> roles = new ArrayList<DirectoryObjectId>();
                for (DirectoryObject object : shiftOptions.getSelected()) {
                    roles.add(object.getObjId());
                }
                getProxy().sendShiftSelection(new ShiftSelection("overview", roles));
            } else if (shiftOptions.getOptionType().equals("none")) {
                // For none, presence becomes available with the current status kept, and the
                // listener waits for the user's node to confirm it.
                getSytetixApp().getPresenceManager().setPresenceAndStatus("available", getSytetixApp().getLoggedInUser().getStatus());
                DirectoryNotificationManager.getInstance().registerListener(getSytetixApp().getLoggedInUser().getObjId(), presenceUpdateListener);
            }
        }
    }

    /**
     * Waits for the logged in user's presence to become available, then notifies the pending
     * unavailable prompt listener.
     */
    final DirectoryListener presenceUpdateListener = new DirectoryListener() {

        @Override
        public void nodesUpdated(List<DirectoryNode> nodes) {
            // Only the logged-in user's node matters. Once its presence is available, progress is
            // dismissed and the pending prompt listener is notified once and cleared; otherwise
            // the listener registers itself again for the same user.
            for (DirectoryNode node : nodes) {
                if (getSytetixApp().getLoggedInUser().getObjId().equals(node.getObjId())) {
                    if (node.getPresence().isPresenceStyleAvailable()) {
                        dismissProgress();
                        if (currentUnavailablePromptActionListener != null) {
                            currentUnavailablePromptActionListener.loggedInUserMadeAvailable();
                            currentUnavailablePromptActionListener = null;
                        }
                    } else {
                        DirectoryNotificationManager.getInstance().registerListener(getSytetixApp().getLoggedInUser().getObjId(), presenceUpdateListener);
                    }
                }
            }
        }

        @Override
        public void nodesAdded(List<DirectoryNode> nodes) {

        }

        @Override
        public void nodeRemoved(DirectoryNode node) {

        }
    };

    /**
     * Callbacks from the confirm-bump dialog. Confirming sends confirm_bump with the chosen ids,
     * and a null or empty list only logs. proceedAs sends role with the ids, or an empty list.
     * Cancelling clears progress and the edit-shift flag. Each path records analytics.
     */
    final ConfirmBumpListener confirmBumpListener = new ConfirmBumpListener() {
        @Override
        public void confirmBump(List<DirectoryObjectId> shiftChoices) {
            if (shiftChoices != null && !shiftChoices.isEmpty()) {
                log.info("User confirmed bump");
                getProxy().sendShiftSelection(new ShiftSelection("confirm_bump", shiftChoices));
                sendBumpAnalytics(true);
            } else {
                log.warning("Confirm bump ids was null!");
            }
        }

        @Override
        public void proceedAs(List<DirectoryObject> shiftChoices) {
            List<DirectoryObjectId> roleIds = new ArrayList<>();
            if (!CollectionUtil.isNullOrEmpty(shiftChoices)) {
                for (DirectoryObject role : shiftChoices) {
                    roleIds.add(role.getObjId());
                }
            }
            log.info("User proceeds without bumping with roles : " + roleIds.toString());
            getProxy().sendShiftSelection(new ShiftSelection("role", roleIds));
            sendBumpAnalytics(false);
        }

        @Override
        public void cancelBump(int type) {
            AnalyticsUtil.trackEvent("Role Bumping", "bumpCompleted", "False");
            dismissProgress();
            getSytetixApp().setEditShiftStarted(false);
            sendBumpAnalytics(false);
        }

        @Override
        public void addToBumpRoleList(DirectoryObject object) {
            SelfSelectionActivity.getBumpedRoles().add(object);
        }
    };

    public Class<?> getLauncherActivityClass() {
        // Resolves the configured class name by reflection; an unknown name becomes a
        // RuntimeException.
        String className = getSytetixApp().getLaunchActivityClassName();
        Class<?> activityClass;
        try {
            activityClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Could not find Class object for launcher activity: " + className);
        }
        return activityClass;
    }

    public void bringMeToFront(Intent intent, Bundle b) {
        // With no intent, this activity's own intent is reused and setFlags replaces its flags
        // with REORDER_TO_FRONT. A given intent keeps its flags and gains that one. Bundle extras
        // are merged in.
        if (intent == null) {
            intent = this.getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        if (b != null) {
            intent.putExtras(b);
        }
        // The task is moved forward, then the one-argument startActivity reorders the activity
        // inside it, skipping the routing overload above.
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.moveTaskToFront(this.getTaskId(), 0);
            startActivity(intent);
        } else {
            throw new UnsupportedOperationException("Could not retrieve ActivityManager");
        }
    }

    // these are just convenience methods
    public void bringMeToFront() {
        bringMeToFront(null, null);
    }

    public void bringMeToFront(Intent intent) {
        bringMeToFront(intent, null);
    }

    public void bringMeToFront(Bundle b) {
        bringMeToFront(null, b);
    }

    private void showReturnCallNotification() {
        // The banner is added only if no child with its id is present and the subclass allows it.
        // Index 0 places it above the action bar and content.
        if (wrapperLayout != null && returnCallLayout != null) {
            View returnCallView = wrapperLayout.findViewById(returnCallLayout.getId());
            if (returnCallView == null && shouldShowReturnToCallBanner()) {
                wrapperLayout.addView(returnCallLayout, 0);
            }
        }
    }

    private void hideReturnCallNotification() {
        if (wrapperLayout != null && returnCallLayout != null) {
            // Safe to call when the banner is not attached; it does nothing if setContentView has
            // not run.
            wrapperLayout.removeView(returnCallLayout);
        }
    }

    @Override
    public ActionBar getActionBar() {
        // Returns the wrapper built in onCreate, which is null when the theme provides no action
        // bar.
        return sytetixActionBar;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Wraps every screen in one layout with an action bar container, a content container and
        // the banner; the subclass layout is inflated into the content container. showActionBar,
        // hideActionBar and setActionBarView use actionBarLayout, so this must run before them.
        wrapperLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.abstract_sytetix_activity_wrapper, null);
        actionBarLayout = (FrameLayout) wrapperLayout.findViewById(R.id.activity_action_bar);
        if (getActionBar() == null) {
            actionBarLayout.setVisibility(View.GONE);
        }
        contentLayout = (FrameLayout) wrapperLayout.findViewById(R.id.activity_content);

        returnCallLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.voice_return_call_layout, null);
        returnCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bringVoiceActivityToFront(getVoiceInfo().getBackgroundedCallId());
            }
        });

        getLayoutInflater().inflate(layoutResID, contentLayout, true);
        super.setContentView(wrapperLayout);
    }

    public void resetActionBar() {
        // Removes the current custom action bar view before a new one is added.
        actionBarLayout.removeView(actionBarView);
    }

    public void showActionBar() {
        actionBarLayout.setVisibility(View.VISIBLE);
        resetActionBarAnimateLayoutChanges();

        if (notificationShown) {
            showReturnCallNotification();
        }
    }

    public void ignoreNextActionBarVisibilityAnimation() {
        if (wrapperLayout != null) {
            // Clearing the transition lets the next show or hide happen without animation; both of
            // those then call resetActionBarAnimateLayoutChanges, which restores a transition
            // afterwards.
            wrapperLayout.setLayoutTransition(null);
        }
    }

    public void hideActionBar() {
        actionBarLayout.setVisibility(View.GONE);
        resetActionBarAnimateLayoutChanges();
    }

    @SuppressLint("NewApi")
    private void resetActionBarAnimateLayoutChanges() {
        if (wrapperLayout != null) {
            // A new default LayoutTransition is installed only when none is set, so each show or
            // hide restores animation after ignoreNextActionBarVisibilityAnimation.
            LayoutTransition layoutTransition = wrapperLayout.getLayoutTransition();
            if (layoutTransition == null) {
                LayoutTransition transition = new LayoutTransition();
                wrapperLayout.setLayoutTransition(transition);
            }
        }
    }

    public void setActionBarView(View view) {
        resetActionBar();
        actionBarView = view;
        actionBarLayout.addView(actionBarView);
    }

    public void setActionBarView(int layoutResID) {
        // attachToRoot is false so the container's layout params apply; setActionBarView adds the
        // view itself.
        setActionBarView(getLayoutInflater().inflate(layoutResID, actionBarLayout, false));
    }

    @Override
    public void onCallEstablished(String callId) {
        // The flag is set before showing so that showActionBar can later re-add the banner.
        notificationShown = true;
        showReturnCallNotification();
        getSytetixApp().getDiagnosticCode().setInCall(true);
    }

    @Override
    public void onCallFinished(String callId) {
        // Banner and in-call diagnostics are cleared only when the last ongoing call ends.
        if (getVoiceInfo().getNumOngoingCalls() == 0) {
            notificationShown = false;
            hideReturnCallNotification();
            getSytetixApp().getDiagnosticCode().setInCall(false);
        }
    }

    @Override
    public void onMissedCall() {
        SytetixNotification.notifyForMissedCalls();
    }

    @Override
    public void onMissedCallsReset() {

    }

    @Override
    public void onMediaActive(SIPCallId callId, boolean muted) {

    }

    @Override
    public void onHold(SIPCallId callId) {

    }

    @Override
    public void requestingHold(SIPCallId callId) {

    }

    @Override
    public void requestingResume(SIPCallId callId) {

    }

    @Override
    public void outgoingCallTimedOut(SIPCallId callId) {

    }

    protected void bringVoiceActivityToFront(String callId) {
        // Same local broadcast shape as toggleWifiConnection, asking the call's voice screen to
        // come to the front.
        Intent broadcastIntent = new Intent("com.sytetix.library.VoiceReqs");
        broadcastIntent.putExtra("voiceDstId", callId);
        broadcastIntent.putExtra(VoiceConsts.VOICE_MSG_TYPE, VoiceConsts.VOICE_TYPE_REQ);
        broadcastIntent.putExtra("voiceReq", VoiceConsts.VOICE_BRING_ACT_TO_FRONT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Full opacity for enabled views; disableView uses half opacity.
     */
    protected static final float ENABLED_ALPHA_VAL = 1f;

    protected void enableView(View v) {
        v.setEnabled(true);
        v.setAlpha(ENABLED_ALPHA_VAL);
    }

    protected static final float DISABLE_ALPHA_VAL = 0.5f;

    protected void disableView(View v) {
        v.setEnabled(false);
        v.setAlpha(DISABLE_ALPHA_VAL);
    }

    protected void enableButton(View v) {
        // Buttons also toggle clickability in addition to the enabled state and alpha.
        v.setClickable(true);
        enableView(v);
    }

    protected void disableButton(View v) {
        v.setClickable(false);
        disableView(v);
    }

    public boolean isInView() {
        return isActivityStarted;
    }

    @SuppressWarnings("deprecation")
    public void disableScreenLock() {
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    protected boolean shouldPropagateInterAppAction() {
        ActionInfo info = getInterAppActionInfo();

        // DEFAULT actions are not propagated, so only a specific pending action is carried to the
        // next screen.
        return info != null && info.getAction() != Action.DEFAULT;
    }

    public ActionInfo getInterAppActionInfo() {
        // Casts whatever is stored under the key; a value of another type would throw
        // ClassCastException.
        Serializable info = getIntent().getSerializableExtra(INTER_APP_INTENT_ACTION);
        return (ActionInfo) info;
    }

    public void clearInterAppActionInfo() {
        getIntent().removeExtra(INTER_APP_INTENT_ACTION);
    }

    /**
     * Opens the <code>uri</code> through the application.
     *
     * @param uri the uri to open
     * @return the application's result for opening the uri
     */
    public boolean openUri(Uri uri) {
        return openUri(uri, true);
    }

    /**
     * Opens the <code>uri</code> through the application.
     *
     * @param uri                 the uri to open
     * @param finishAfter - see {@link AbstractSytetixApplication#openUri(Uri, boolean)}
     * @return the application's result for opening the uri
     */
    public boolean openUri(Uri uri, boolean finishAfter) {
        return getSytetixApp().openUri(uri, finishAfter);
    }

    public void openActiveEventsWebView(String payload) {
        // An existing web view screen is told to override its ignore-load behaviour and is
        // reordered with the new payload; otherwise a new one starts.
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("key.one.payload", payload);
        AbstractSytetixActivity webViewActivity = getSytetixApp().getWebViewActivity();
        if (webViewActivity != null) {
            ((WebViewActivity) webViewActivity).overrideIgnoreLoad();
            webViewActivity.bringMeToFront(i);
        } else {
            startActivity(i);
        }
    }

    public void performLogout(String logoutReason) {
        performLogout(logoutReason, 0);
    }

    public void performLogout(String logoutReason, int flag) {
        // Logs out at the application level before showing login; flag reaches login through
        // SYTETIX_INTENT_FLAG_EXTRA.
        getSytetixApp().logOut();
        displayLoginActivity(logoutReason, flag);
    }

    public void displayLoginActivity(String data, int flags) {
        // The task is cleared so nothing from the session remains beneath login, and the reason is
        // attached only when non-null.
        Intent intent = new Intent(this, getSytetixApp().getLoginActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AbstractSytetixActivity.SYTETIX_INTENT_FLAG_EXTRA, flags);
        if(data != null){
            intent.putExtra(AbstractSytetixActivity.SYTETIX_INTENT_EXTRA, data);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The exit animation is applied after the default back handling.
        super.onBackPressed();
        setEndActivityTransaction();
    }

    public void displayConfirmBumpDialog(ShiftOptions selectionOptions, boolean attemptingOverview) {
        // The dialog is built from the logged-in user's assignment roles and the unselected shift
        // options; its choices come back through confirmBumpListener.
        User user = getSytetixApp().getLoggedInUser();
        List<User> currentAssignments = UserDisplayUtil.getAssignmentRoles(user);
        confirmBumpDialog = ConfirmBumpDialogFragment.newInstance(confirmBumpListener, attemptingOverview, getSytetixApp().isEditShiftStarted(), currentAssignments, selectionOptions.getUnselected(), 0);
        confirmBumpDialog.show(this.getFragmentManager(), "fragment_confirm_bump");
    }

    public ConfirmBumpListener getConfirmBumpListener() {
        return confirmBumpListener;
    }

    @Override
    public void displayUnavailablePrompt(UnavailablePromptActionListener actionListener) {
        // The listener is replaced on each call, even while the prompt is already showing. The
        // positive button requests resume_shift options and shows progress; the answer reaches
        // onShiftVapMessageReceived, and presenceUpdateListener later calls
        // loggedInUserMadeAvailable.
        this.currentUnavailablePromptActionListener = actionListener;
        if (unavailablePrompt == null) {
            unavailablePrompt = TwoButtonDialogFragment.newInstance(
                    TwoButtonDialogFragment.Type.MaterialStyle,
                    getString(R.string.text_when_unavailable_prompt_title),
                    getString(R.string.text_when_unavailable_prompt_message),
                    getString(R.string.text_when_available_prompt_positive_action),
                    getString(R.string.text_when_available_prompt_negative_action),
                    new TwoButtonDialogFragment.TwoButtonMessageDialogListener() {
                        @Override
                        public void onDialogPositiveAction(String action, Object dataId) {
                            getProxy().requestShiftOptions("resume_shift");
                            showProgress();
                            isUnavailablePromptInProgress = false;
                        }

                        @Override
                        public void onDialogNegativeAction(String action, Object dataId) {
                            if (currentUnavailablePromptActionListener != null) {
                                currentUnavailablePromptActionListener.unavailablePromptDialogCanceled();
                                currentUnavailablePromptActionListener = null;
                            }
                            isUnavailablePromptInProgress = false;
                        }
                    });
        }

        if (!isUnavailablePromptInProgress) {
            isUnavailablePromptInProgress = true;
            unavailablePrompt.show(getFragmentManager(), "");
        }
    }

    protected void displayPreferredNumberWarningDialog(TwoButtonDialogFragment.TwoButtonMessageDialogListener listener) {
        // A new dialog is created only when none exists or the previous one is not visible.
        if (preferredNumberVisibleWarningDialog == null || !preferredNumberVisibleWarningDialog.isVisible()) {
            preferredNumberVisibleWarningDialog = TwoButtonDialogFragment.newInstance(
                    TwoButtonDialogFragment.Type.MaterialStyle,
                    getString(R.string.mask_preferred_warning_dialog_title),
                    getString(R.string.mask_preferred_warning_dialog_description),
                    getString(R.string.user_profile_phone_button_text),
                    getString(R.string.cancel),
                    listener);
            preferredNumberVisibleWarningDialog.show(getFragmentManager(), "");
        }
    }

    protected void dismissPreferredNumberWarningDialog() {
        if (preferredNumberVisibleWarningDialog != null) {
            preferredNumberVisibleWarningDialog.dismiss();
            preferredNumberVisibleWarningDialog = null;
        }
    }

    public void sendBumpAnalytics(boolean isBumpCompleted) {
        // One event is sent per bumped role and the properties are cleared each time; the role
        // name is included only when the bump completed. Example: two roles, not completed, gives
        // two events with bumpCompleted false.
        Set<DirectoryObject> bumpedRoles = SelfSelectionActivity.getBumpedRoles();
        Properties props = new Properties();
        if (!bumpedRoles.isEmpty()) {
            for (DirectoryObject role : bumpedRoles) {
                props.clear();
                if (isBumpCompleted) {
                    props.put("bumpRole", role.getDisplayName());
                }
                props.put("bumpCompleted", String.valueOf(isBumpCompleted));
                AnalyticsUtil.trackEvent("Role Bumping", props);
            }
        } else {
            AnalyticsUtil.trackEvent("Role Bumping", "bumpCompleted", String.valueOf(isBumpCompleted));
        }
    }

    @Override
    public void showProgress() {
        // The start time is set only if no load is already being timed, so nested calls keep the
        // earliest time.
        showProgress(0);
        if (progressStartTime == 0) {
            progressStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void showProgress(int resourceIdMsg) {
        showProgress(R.string.loading_progress_string, resourceIdMsg);
    }

    @Override
    public void showProgress(int style, long maxTimeInMillis) {
        progressDialog = LimitedProgressDialog.showDialog(this, style, maxTimeInMillis);
    }

    @Override
    public boolean isProgressShowing() {
        return LimitedProgressDialog.isProgressShowing(progressDialog);
    }

    @Override
    public void dismissProgress() {
        // Loads longer than the application's threshold are logged; integer division truncates to
        // whole seconds, so 7500 ms logs as 7. Only the no-argument showProgress sets the start
        // time.
        LimitedProgressDialog.cancelDialog(progressDialog);
        if (progressStartTime > 0) {
            long duration = System.currentTimeMillis() - progressStartTime;
            if (duration > AbstractSytetixApplication.minimumUserDisruptionTimeMillis) {
                log.warning("UserDisruptionLoading: loading duration " + duration / 1000 + " seconds in " + getLocalClassName());
            }
        }
        progressStartTime = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks that fragment commits must wait until onStart clears the flag.
        instanceStateSaved = true;
        super.onSaveInstanceState(outState);
    }

    public void enableNavigationButtons(boolean isTransmitting) {
        // Delegates to ApplicationUtil, passing whether a transmission is in progress.
        ApplicationUtil.enableNavigationButtons(this, getWindow(), isTransmitting);
    }

    public boolean isModalActivity() {
        return false;
    }

    protected void showContinueGroupMessageDialog(Object object, TwoButtonDialogFragment.TwoButtonMessageDialogListener listener) {
        // The object is attached to the dialog so the listener can tell which action to continue.
        TwoButtonDialogFragment twoButtonDialogFragment = TwoButtonDialogFragment.newInstance(
                getString(R.string.cancel_group_message_dialog_text),
                getString(R.string.continue_text),
                getString(R.string.cancel),
                listener
        );
        twoButtonDialogFragment.setAdditionalInfo(object);
        twoButtonDialogFragment.show(getFragmentManager(), CONTINUE_ACTION_DIALOG_TAG);
    }

    /**
     * Hook defaults; subclasses override these to change reminder, config, PIN, lifecycle,
     * deactivation, active-events and banner behaviour.
     */
    public boolean shouldEnableReminders() {
        return false;
    }

    public boolean shouldDisableReminders() {
        return true;
    }

    public boolean canAutoconfig() {
        return true;
    }

    public boolean canDisplayPinLock() {
        return true;
    }

    public boolean canBeAddedToLifecycle() {
        return true;
    }

    public boolean canDeactivateUsers() {
        return true;
    }

    public boolean canDisplayActiveEventsOnResume() {
        return true;
    }

    public boolean shouldShowReturnToCallBanner() {
        return true;
    }

    public boolean isShowingConversation(String targetId) {
        return false;
    }

    protected boolean doesPermitInAppMessaging() {
        return true;
    }

    @Override
    public boolean isFinishing() {
        // Also true during the delay before a toast-driven finish.
        return super.isFinishing() || finishingAfterToast;
    }

    public boolean isShowingPinLock() {
        return isShowingPinLock;
    }

    private void dismissForegroundDisconnectedDialogIfShowing() {
        // The fragment is touched only when state is not saved, but the references are cleared in
        // every case, so a dialog deferred by onSaveInstanceState is dropped. The disruption time
        // is logged in whole seconds when it is over the threshold.
        if (this.disconnectedDialog != null && !instanceStateSaved) {
            this.disconnectedDialog.dismiss();
            if (disconnectedStartTime != 0) {
                long duration = System.currentTimeMillis() - disconnectedStartTime;
                if (duration > AbstractSytetixApplication.minimumUserDisruptionTimeMillis) {
                    log.warning("UserDisruptionDisconnected: disconnected " + duration / 1000 + " seconds in " + getLocalClassName());
                }
            }
        }
        this.disconnectedDisplayListener = null;
        this.disconnectedDialog = null;
        disconnectedStartTime = 0;
    }

    protected void displayDictationDisclaimerDialog(AbstractSytetixApplication.DictationDisclaimerListener listener) {
        // Built once, with no cancel option. Cancel reports false and dismisses. Confirm reports
        // true, stores the preference locally and sends it to the server.
        if (dictationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(getString(R.string.keyboard_dictation_dialog_title))
                    .setCancelable(false)
                    .setMessage(getString(R.string.keyboard_dictation_dialog_message))
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                        listener.disclaimerAccepted(false);
                        dictationDialog.dismiss();
                    })
                    .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                        listener.disclaimerAccepted(true);
                        getSytetixApp().getPreferenceStorage().setKeyboardDictationEnabled(true);
                        PrefUpdateUtil.sendKeyboardDictationPref(getProxy(), true);
                    });
            dictationDialog = builder.create();
        }
        if (!dictationDialog.isShowing()) {
            dictationDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are dispatched on the first permission. An empty permissions array, as when the
        // request is interrupted, goes to managePermissionRequestDismissal.
        if (requestCode == PermissionRequestManager.PERMISSIONS_REQUEST_CODE) {
            if (permissions.length > 0) {
                if (permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onStoragePermissionGranted();
                    } else {
                        onStoragePermissionDenied();
                    }
                } else if ((permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)
                                || permissions[0].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE))
                        && grantResults.length == 2) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        getSytetixApp().onDeviceIdAvailable();
                        onPhonePermissionGranted();
                    } else {
                        onPhonePermissionDenied();
                    }
                } else if (permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onCameraPermissionGranted();
                    } else {
                        onCameraPermissionDenied();
                    }
                } else if (permissions[0].equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onMicrophonePermissionGranted();
                    } else {
                        onMicrophonePermissionDenied();
                    }
                } else if (permissions[0].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onLocationPermissionGranted();
                    } else {
                        onLocationPermissionDenied();
                    }
                } else if (permissions[0].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        getSytetixApp().onDeviceIdAvailable();
                        onReadPhoneStatePermissionGranted();
                    } else {
                        onReadPhoneStatePermissionDenied();
                    }
                }
            } else {
                managePermissionRequestDismissal();
            }
        }
    }

    /**
     * Empty hooks that subclasses override to react to grants or to the dismissal of a permission
     * request.
     */
    public void managePermissionRequestDismissal() {

    }

    public void onStoragePermissionGranted() {

    }

    public void onStoragePermissionDenied() {
        manageStorageDenial(this);
    }

    public void onPhonePermissionGranted() {

    }

    public void onPhonePermissionDenied() {
        managePhoneDenial(this);
    }

    public void onCameraPermissionGranted() {

    }

    public void onCameraPermissionDenied() {
        DialogUtil.showCameraPermissionWarning(this);
    }

    public void onMicrophonePermissionGranted() {
        // Granting the microphone continues the pending call through
        // makeCallWithPermissionGranted.
        makeCallWithPermissionGranted();
    }

    public void makeCallWithPermissionGranted() {

    }

    public boolean makeCallWithPermissionGranted(final Enum type) {
        // Default result for typed call requests; subclasses override it.
        return true;
    }

    public void onMicrophonePermissionDenied() {
        DialogUtil.showMicrophonePermissionWarning(this);
    }

    public void onLocationPermissionGranted() {

    }

    public void onLocationPermissionDenied() {
        DialogUtil.showLocationPermissionWarning(this);
    }

    public void onReadPhoneStatePermissionGranted() {

    }

    public void onReadPhoneStatePermissionDenied() {

    }

    public void onIgnoreBatteryPermissionGranted() {

    }

    public void onIgnoreBatteryPermissionDenied() {

    }

    public void checkMicPermissionAndMakeCall() {
        // Makes the call directly when permission is already held; otherwise the result comes back
        // through onRequestPermissionsResult and onMicrophonePermissionGranted.
        if (PermissionRequestManager.hasMicrophonePermission(this)) {
            makeCallWithPermissionGranted();
        } else {
            PermissionRequestManager.askMicrophonePermission(this);
        }
    }

    public void manageStorageDenial(final Context context) {
        // Cannot be cancelled. OK requests the permission again, which needs an Activity context.
        // Settings opens this app's details page, and on the shift-selection splash screen it also
        // marks the permission check to repeat on resume.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.storage_permission_denied_warning)).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionRequestManager.askStoragePermission((Activity) context);
                dialog.dismiss();
                manageStorageDialog = null;
            }
        }).setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (context instanceof SplashScreenWithShiftSelectionActivity) {
                    ((SplashScreenWithShiftSelectionActivity) context).setShowPermissionOnResume(true);
                }
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
                manageStorageDialog = null;
            }
        });

        manageStorageDialog = builder.create();
        manageStorageDialog.show();

    }

    public void managePhoneDenial(final Context context) {
        // Same flow as manageStorageDenial, but for phone permission and the managePhoneDialog
        // field.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.phone_permission_denied_warning)).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionRequestManager.askPhonePermission((Activity) context);
                dialog.dismiss();
                managePhoneDialog = null;
            }
        }).setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (context instanceof SplashScreenWithShiftSelectionActivity) {
                    ((SplashScreenWithShiftSelectionActivity) context).setShowPermissionOnResume(true);
                }

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
                managePhoneDialog = null;
            }
        });

        managePhoneDialog = builder.create();
        managePhoneDialog.show();
    }
}
