/*
 * Connects the shared application framework to this app's own screens and to an app state machine
 * that decides when the server connection is suspended, resumed, reset or continued. Framework
 * hooks return this app's activity classes and its fixed feature choices. Screen broadcasts, a
 * suspension alarm, lifecycle callbacks and incoming IPC control messages are turned into state
 * machine events. The machine calls back through the inner actions handler, which schedules or
 * cancels the alarm and drives the service proxy. The config manager listener and
 * updateServerConnection start or reset the connection, and they defer the work until the service
 * is bound.
 */
package com.sytetix.android.me.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.type.ClientGeneratedErrorType;
import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.me.alarms.SytetixMeActiveEventsActivity;
import com.sytetix.android.me.alarms.SytetixMeActiveEventsNotificationManager;
import com.sytetix.android.me.chat.camera.CameraActivity;
import com.sytetix.android.me.configuration.SytetixMeConfigManager;
import com.sytetix.android.me.menu.settings.SelectCustomNotificationsActivity;
import com.sytetix.android.me.menu.settings.SettingsModel;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.notification.SytetixMeDndManager;
import com.sytetix.android.me.session.SytetixMeApplicationLifecycleMonitor;
import com.sytetix.android.me.session.SytetixMeLoginActivity;
import com.sytetix.android.me.session.SytetixMeMDMRetry;
import com.sytetix.android.me.session.SytetixMePinLockActivity;
import com.sytetix.android.me.session.SytetixMeSplashScreenActivity;
import com.sytetix.android.ui.alarms.ActiveEventsNotificationManager;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.app.ApplicationLifecycleMonitor;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.configuration.SytetixAppConfiguration;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.ui.directory.profile.OtherUserProfileActivity;
import com.sytetix.android.ui.directory.profile.RoleProfileActivity;
import com.sytetix.android.ui.interapp.InterappLogout;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.menu.settings.PinLockSetActivity;
import com.sytetix.android.ui.notification.AbstractDndManager;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.notification.reminder.ReminderManager;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AndroidAlarmUtil;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.android.ui.util.EncodingUtil;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.NtpSyncScheduler;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.PushData;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.WctpStatus;

import io.branch.referral.Branch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Sytetix Me application. It maps framework hooks to Sytetix Me activities and drives
 * SytetixMeAppStateMachine from connection, screen and lifecycle events.
 */
public class SytetixMeApplication extends AbstractSytetixApplication {
    private static final Logger log = Logger.getLogger(SytetixMeApplication.class.getName());
    /**
     * Broadcast action of the suspension alarm; the receiver registered in
     * registerSuspensionReceiver listens for this same action.
     */
    private static final String ON_SUSPEND_ACTION = "com.sytetix.android.me.suspension.OnSuspendAction";
    /**
     * Request code of the suspension PendingIntent; scheduling and cancelling both build it with
     * this code, so a cancel matches the alarm that was scheduled.
     */
    private static final int SUSPEND_REQUEST_CODE = 142041;
    private SytetixMeAppStateMachine stateMachine;
    private SytetixMeStateMachineActionsHandler actionsHandler;
    /**
     * Set when updateServerConnection runs before the service is bound, so that needsServerUpdate
     * can report that the update is still owed.
     */
    private boolean shouldUpdateServerConnection;
    /**
     * When true, onConfigured reconnects even though the connection settings did not change; it is
     * cleared after one use.
     */
    private boolean forceSameServerConnectionUpdate;
    /**
     * Reason shown instead of the generic session-not-found message; loggedIn clears it and
     * getReconnectErrorReason clears it once read.
     */
    private String reconnectErrorReason;
    // SharedPreferences holds its change listeners only weakly: this field keeps the FCM token listener
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

    @Override
    public void initializeComponents() {
        // The handler comes first because the state machine is built around it and calls it for
        // every timer and connection action.
        actionsHandler = new SytetixMeStateMachineActionsHandler();
        // Cancels any suspension alarm still pending with the same action and request code, before
        // a new state machine exists to receive its broadcast.
        actionsHandler.cancelSuspensionTimer();
        stateMachine = new SytetixMeAppStateMachine(actionsHandler);
        // The messenger listens for state changes; it is attached before the receivers below can
        // feed events into the machine.
        stateMachine.setStateListener(SytetixMeMessenger.INSTANCE);
        SytetixMeMessenger.INSTANCE.initialize(this);
        registerScreenActionReceiver();
        registerSuspensionReceiver();
        registerSharedPrefenceChangeListener();
        Branch.getAutoInstance(this);
        activeEventsNotificationManager.registerUserActionBroadcastReceivers(this);
    }

    @Override
    protected SytetixConfigManager createSytetixConfigManager() {
        return new SytetixMeConfigManager(getApplicationContext(), getConfigManagerListener(), alm);
    }

    @Override
    protected ActiveEventsNotificationManager createActiveEventsNotificationManager() {
        return new SytetixMeActiveEventsNotificationManager();
    }

    @Override
    protected SytetixConfigManager.Listener getConfigManagerListener() {
        return new SytetixMeConfigManagerListener();
    }

    private void registerSharedPrefenceChangeListener() {
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only a change to the push token triggers a client update; any other key is
                // ignored here.
                if (key.equals(getString(R.string.setting_key_fcm_token))) {
                    try {
                        // A RuntimeException from the update is swallowed, so a failure cannot
                        // escape into the preferences change callback.
                        sendClientUpdate();
                    } catch (RuntimeException runtimeException) {
                        // A failed client update is ignored
                    }
                } else if (key.equals(getString(R.string.setting_key_mdm_validation_key))) {
                }
            }
        };
        sharedPreferenceChangeListener = listener;
        getSharedPrefs().registerSharedPrefsListener(listener);
    }

    @Override
    protected ApplicationLifecycleMonitor.Listener getApplicationLifecycleMonitorListener() {
        return new SytetixMeApplicationLifecycleMonitorListener();
    }

    @Override
    protected void initApplicationLifecycleMonitor() {
        // Replaces the base monitor with this app's monitor, so foreground and background events
        // reach the listener defined below.
        alm = new SytetixMeApplicationLifecycleMonitor(getApplicationLifecycleMonitorListener());
        super.registerActivityLifecycleCallbacks(alm);
    }

    @Override
    public void handleActivityMessage(int what, Object obj) {
        // VAP messages are dropped when no activity is current.
        AbstractSytetixActivity activity = getCurrentActivity();
        if (activity != null) {
            activity.handleVapMessage(what, obj);
        }
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getChatActivityClass() {
        return ChatActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getActiveEventsActivityClass() {
        return SytetixMeActiveEventsActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getNavigationActivityClass() {
        return SytetixMeNavigationActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getActiveVoiceActivityClass() {
        // A null return here and in the other getters means this app has no screen of that kind;
        // the app has no voice support.
        return null;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getIncallNotificationActivityClass() {
        return null;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getUserProfileActivityClass() {
        return OtherUserProfileActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getRoleProfileActivityClass() {
        return RoleProfileActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getLoginActivityClass() {
        return SytetixMeLoginActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getHomeScreenActivityClass() {
        return SytetixMeNavigationActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getSplashScreenActivityClass() {
        return SytetixMeSplashScreenActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getPinLockScreenActivityClass() {
        return SytetixMePinLockActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getLockScreenActivityClass() {
        return null;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getSelectCustomNotificationsActivityClass() {
        // Returns null when the server's minor protocol version is below the minimum for reminder
        // settings, so the screen is offered only to servers that support it.
        return getServerVersion().get(ProtocolUtil.MINOR_INDEX) >= ProtocolUtil.REMINDERS_CONFIG_MINIMUM_MINOR_INDEX ? SelectCustomNotificationsActivity.class : null;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getPinLockChangeScreenActivityClass() {
        return PinLockSetActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getCameraActivityClass() {
        return CameraActivity.class;
    }

    @Override
    public boolean hasVoiceSupport() {
        return false;
    }

    @Override
    public int getInCallAudioStream() {
        // The alarm stream is used as the in-call audio stream.
        return AudioManager.STREAM_ALARM;
    }

    @Override
    public String getAppName() {
        return getString(R.string.sytetix_me);
    }

    @Override
    public boolean openUri(Uri uri,
                           boolean broughtToFront) {
        boolean success = false;
        /* Create the action info */
        ActionInfo actionInfo = ActionInfo.createFromUri(uri);
        // Only voice actions in the SytetixMe scheme are handled here, using the logged-in user's
        // domain. Everything else goes to the base class.
        if ((actionInfo != null) && actionInfo.isSytetixMeScheme() && (actionInfo.getAction() == Action.VOICE)) {
            // The call is placed within the logged-in user's domain, so this path needs a
            // logged-in user.
            CallInfoUtil.handleVoiceAction(actionInfo, getLoggedInUser().getDomain(), getDirectory(), getApplicationContext());
            success = true;
        } else {
            success = super.openUri(uri, broughtToFront);
        }
        // Analytics records a deep link only when one of the two paths reports it handled.
        if (success) {
            AnalyticsUtil.trackExternalDeepLinkOpened(uri.toString());
        }
        return success;
    }

    @Override
    public boolean relaunchActivityOnServiceRestart() {
        return false;
    }

    @Override
    public boolean handleOutgoingMessage(Message outgoingMsg) {
        boolean filterOutMessage = super.handleOutgoingMessage(outgoingMsg);
        // When the base returns true for an alarm status message, the active events manager makes
        // the final choice for that status; any other result passes through unchanged.
        if (filterOutMessage && outgoingMsg.what == SytetixIpcAlarmMessageType.ALARM_STATUS) {
            // This cast holds because createActiveEventsNotificationManager always returns this
            // manager type.
            SytetixMeActiveEventsNotificationManager manager = (SytetixMeActiveEventsNotificationManager) activeEventsNotificationManager;
            return manager.shouldSendAlarmStatus((WctpStatus) outgoingMsg.obj);
        }
        return filterOutMessage;
    }

    @Override
    protected boolean processIncomingMessage(Message message) {
        // The base class handles the message first; the switch below only adds state machine
        // events and may override the result.
        boolean processed = super.processIncomingMessage(message);

        switch (message.what) {
            // Connecting, disconnected and suspended all count as not connected for the state
            // machine.
            case SytetixIpcControlMessageType.CONNECTING_TO_SERVER_MSG_TYPE:
            case SytetixIpcControlMessageType.DISCONNECTED_FROM_SERVER_MSG_TYPE:
            case SytetixIpcControlMessageType.SUSPENDED_CONNECTION_MSG_TYPE:
                stateMachine.disconnectedFromServer();
                break;
            case SytetixIpcControlMessageType.SERVER_CONNECTION_READY_MSG_TYPE:
                // A protocol below 3.6.0 cannot use the preferences added in 3.6.0, so they are
                // cleared before the state machine is told the connection is ready.
                if (ProtocolUtil.isVersionSmaller(SytetixClient.getClient().getSessionManager().getNegotiatedProtocol(), "3.6.0")) {
                    getSharedPrefs().clearNewPreferencesIn360();
                }
                stateMachine.connectedToServer(isLoggedIn());
                // Queued outgoing messages are resent only after the state machine has seen the
                // ready connection.
                sytetixMessageQueueResender.sendPendingMessagesAndRemoveFromQueue();
                break;
            case SytetixIpcControlMessageType.ERROR_MSG_TYPE:
                // Error report
                ErrorReport errorReport = (ErrorReport) message.obj;
                // Error 300 resets the server connection and reports the message as not processed,
                // overriding what the base returned.
                if (ClientGeneratedErrorType.ERROR_300_CONTINUE_SESSION == errorReport.getErrorCode()) {
                    getProxy().resetServerConnection();
                    processed = false;
                }

                // An MDM key verification failure sends the user to the launcher activity with the
                // error text, unless the current activity already handles MDM retry events.
                if (ServerErrorCodes.ERROR_10510_MDM_KEY_VERIFICATION_FAILED == errorReport.getErrorCode()
                        && currentActivity != null && !(currentActivity instanceof SytetixMeMDMRetry.MDMRetryEvents)) {
                    currentActivity.startLauncherActivity(errorReport.getErrorMessage());
                }
                break;
            default:
                break;
        }
        // The messenger sees every incoming message, whatever the switch did.
        SytetixMeMessenger.INSTANCE.processIncomingMessage(message);
        return processed;
    }

    private void registerSuspensionReceiver() {
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context,
                                  Intent intent) {
                log.info("Suspend background timer expired");
                // Broadcast by the alarm that startSuspensionTimer schedules, once the background
                // connectivity duration has passed.
                stateMachine.suspensionTimerExpired();
            }
        }, new IntentFilter(ON_SUSPEND_ACTION));
    }

    private void registerScreenActionReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context,
                                  Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    log.info("Screen turned off");
                    // The state machine is told whether power saving is on, so it can treat screen
                    // off differently in that mode.
                    stateMachine.screenTurnedOff(isPowerSavingMode());
                    // A backgrounded app already started the pin lock timer in onAppBackgrounded,
                    // so here the timer starts only when the app is in the foreground.
                    if (!isBackgrounded()) {
                        startPinLockTimer();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    log.info("Screen turned on");
                    // Screen on is ignored while backgrounded; returning to the foreground is
                    // reported by the lifecycle listener instead.
                    if (!isBackgrounded()) {
                        log.info("App is not backgrounded, try to go to ready state or goToReconnecting");
                        stateMachine.screenTurnedOn();
                        stopPinLockTimer();
                    } else {
                        log.info("App is backgrounded, ignoring screen on action");
                    }
                }
            }
        }, filter);
    }

    @Override
    protected void loggedIn(LoginResponse loginResponse) {
        super.loggedIn(loginResponse);
        // The session token is stored for push payload encryption, which loggedOut clears.
        EncodingUtil.saveFcmEncryptKeySessionToken(this, loginResponse.getSessionToken());
        // Any old reconnect reason is dropped so it cannot be shown for the new session.
        reconnectErrorReason = null;
    }

    @Override
    protected void loggedOut() {
        super.loggedOut();
        EncodingUtil.clearFcmEncryptionData(this);
        // The messenger is cleared after the base logout and after the push encryption data is
        // removed.
        SytetixMeMessenger.INSTANCE.clear();
    }

    private boolean isPowerSavingMode() {
        // isPowerSaveMode exists from Lollipop on; older systems always report false.
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return ((PowerManager) getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
        } else {
            return false;
        }
    }

    public boolean needsServerUpdate() {
        return shouldUpdateServerConnection;
    }

    private long getSuspendFutureTime() {
        long deltaFromNow = AbstractSytetixApplication.getInstance().getSharedPrefs().getBackgroundConnectivityDurationMillis();
        // Wall-clock deadline of the suspension alarm; for example, a duration of 300000 ms
        // schedules it five minutes from now.
        return System.currentTimeMillis() + deltaFromNow;
    }

    private PendingIntent createSuspendIntent() {
        Intent onSuspendIntent = new Intent(ON_SUSPEND_ACTION);
        // Flags 0 with the same action and request code yield a PendingIntent that matches the
        // scheduled one, which is what lets cancelSuspensionTimer find it.
        return PendingIntent.getBroadcast(AbstractSytetixApplication.getInstance(), SUSPEND_REQUEST_CODE, onSuspendIntent, 0);
    }

    @Override
    protected void updateSipAccount(User localUser,
                                    List<User> users) {

    }

    @Override
    public void exceptionHandler(String stackTrace) {

    }

    @Override
    public PushData getPushData() {
        String pushKey = null;
        // A client random key is sent only when the negotiated protocol is 3.7.0 or later; with
        // 3.6.2 the push key stays null.
        if (!ProtocolUtil.isVersionSmaller(SytetixClient.getClient().getSessionManager().getNegotiatedProtocol(), "3.7.0")) {
            pushKey = EncodingUtil.generateOrGetClientRandomKey(this);
        }
        return new PushData(getSharedPrefs().getFcmToken(), getPackageName(), pushKey);
    }

    @Override
    public boolean hasCallInProgress() {
        TelephonyManager tmg = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK covers a dialing, active or held call, which is why establishingOutgoingCall
        // reuses this check.
        boolean callInProgress = tmg.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
        log.info("Checking call in progress: " + callInProgress);
        return callInProgress;
    }

    @Override
    public boolean establishingOutgoingCall() {
        return hasCallInProgress();
    }

    @Override
    public boolean hasIncomingCall() {
        TelephonyManager tmg = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean ringMode = tmg.getCallState() == TelephonyManager.CALL_STATE_RINGING;
        log.info("Checking for incoming call: " + ringMode);
        return ringMode;
    }

    @Override
    public boolean isNotificationReminders() {
        return getSharedPrefs().isRemindersAllowed();
    }

    @Override
    public String getReminderToneFile() {
        return getSharedPrefs().getReminderToneFile();
    }

    @Override
    public int getReminderToneInterval() {
        // With reminders turned off the interval is 0 whatever is stored.
        return isNotificationReminders() ? getSharedPrefs().getReminderToneInterval()
                : 0;
    }

    @Override
    public int getReminderToneMaxPlays() {
        return getSharedPrefs().getReminderToneMaxPlays();
    }

    @Override
    public int getReminderToneDelay() {
        return 0;
    }

    @Override
    public Bitmap getNotificationBigIcon() {
        // From Android O on, the launcher icon resource is decoded as the big icon; older versions
        // keep the base icon.
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O)) {
            return BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.launcher_icon_a);
        } else {
            return super.getNotificationBigIcon();
        }
    }

    @Override
    public void processUserPreferences(Pref pref) {
        log.info("processUserPreferences");
        SytetixSharedPreferences sharedPrefs = getSharedPrefs();

        // Only the fields present in the update are written; a null field keeps the stored value.
        if (pref.getNotificationReminders() != null) {
            sharedPrefs.setRemindersAllowed(pref.getNotificationReminders());
        }
        if (pref.getRingtoneReminder() != null) {
            sharedPrefs.setReminderToneFile(pref.getRingtoneReminder());
        }
        if (pref.getNotificationReminderInterval() != null) {
            sharedPrefs.setReminderToneInterval(pref.getNotificationReminderInterval());
        }
        if (pref.getNotificationReminderMaxPlays() != null) {
            sharedPrefs.setReminderToneMaxPlays(pref.getNotificationReminderMaxPlays());
        }
        if (pref.getRingtoneText() != null) {
            SytetixAppConfiguration.setUserTextNotificationTone(pref.getRingtoneText());
        }
        if (pref.getRingtonePriorityText() != null) {
            SytetixAppConfiguration.setUserPriorityTextNotificationTone(pref.getRingtonePriorityText());
        }
        // The mute override settings form a group: when the master switch is present, every
        // missing sub-setting is reset to false and the volume modifier to 1.0, while a missing
        // master switch leaves the whole group as stored.
        if (pref.getOverrideMuteSwitch() != null) {
            sharedPrefs.setOverrideMute(pref.getOverrideMuteSwitch());

            if (pref.getOverrideMuteAlarm() != null) {
                sharedPrefs.setOverrideMuteAlarm(pref.getOverrideMuteAlarm());
            } else {
                sharedPrefs.setOverrideMuteAlarm(false);
            }

            if (pref.getOverrideMuteText() != null) {
                sharedPrefs.setOverrideMuteStandardText(pref.getOverrideMuteText());
            } else {
                sharedPrefs.setOverrideMuteStandardText(false);
            }

            if (pref.getOverrideMutePriorityText() != null) {
                sharedPrefs.setOverrideMutePriorityText(pref.getOverrideMutePriorityText());
            } else {
                sharedPrefs.setOverrideMutePriorityText(false);
            }

            if (pref.getOverrideMuteVolumeModifier() != null) {
                sharedPrefs.setOverrideMuteVolume(pref.getOverrideMuteVolumeModifier());
            } else {
                sharedPrefs.setOverrideMuteVolume(1.0F);
            }

        }

        // Always runs, even if no field changed, so that the settings screen reloads its values.
        SettingsModel.INSTANCE.onPreferencesUpdated();
    }

    public void updateServerConnection() {
        // Without a bound service the update is only noted in the flag; needsServerUpdate lets the
        // update be retried once the service connects.
        if (serviceProxy.isConnectedToService()) {
            shouldUpdateServerConnection = false;
            SytetixSharedPreferences sharedPrefs = SytetixSharedPreferences.getInstance(this);
            // A connection already started is reset with the launch activity name; one not yet
            // started is simply started.
            if (serviceProxy.isServerConnectionStarted()) {
                resetServerConnection(sharedPrefs,
                        getLaunchActivityClassName());
            } else {
                serviceProxy.startServerConnection(sharedPrefs);
            }
        } else {
            shouldUpdateServerConnection = true;
        }
    }

    public void setForceSameServerConnectionUpdate(boolean forceSameServerConnectionUpdate) {
        this.forceSameServerConnectionUpdate = forceSameServerConnectionUpdate;
    }

    public boolean isReady() {
        return stateMachine.isReady();
    }

    public SytetixMeAppStateMachine.SytetixMeAppState getState() {
        return stateMachine.getCurrentState();
    }

    public void goToReady() {
        stateMachine.activityForegrounded();
    }

    public void goToBackground() {
        // During an interapp logout the app is not moved to background, so the connection stays up
        // until the logout completes.
        if (!InterappLogout.INSTANCE.isInProgress()) {
            stateMachine.activityBackgrounded();
        } else {
            log.info("Preventing connection suspension for interapp logout");
        }
    }

    @Override
    protected boolean canNotifyUISessionReestablished() {
        // A session restored while backgrounded is not announced to the UI.
        if (isBackgrounded()) {
            log.info("Session reestablished in background, will not notify UI");
            return false;
        }
        return super.canNotifyUISessionReestablished();
    }

    @Override
    public boolean canAddImagesFromGallery() {
        return true;
    }

    @Override
    protected AbstractDndManager createDoNotDisturbManager() {
        return new SytetixMeDndManager(this, new Handler());
    }

    public void setReconnectErrorReason(String reconnectErrorReason) {
        this.reconnectErrorReason = reconnectErrorReason;
    }

    @Override
    public String getReconnectErrorReason(String errorMessage) {
        try {
            // The stored reason is used only when the incoming text equals the session-not-found
            // message; any other message is returned unchanged.
            if (reconnectErrorReason != null && ErrorUtil.getErrorMessage(this, ServerErrorCodes.ERROR_11401_SESSION_NOT_FOUND).equals(errorMessage)) {
                return reconnectErrorReason;
            }
            return errorMessage;
        } finally {
            // The stored reason is used at most once
            reconnectErrorReason = null;
        }
    }

    @Override
    public boolean isServerConnectionReady() {
        // Ready only if the base connection is ready and the state machine is also in its ready
        // state.
        return super.isServerConnectionReady() && stateMachine.isReady();
    }

    /**
     * Runs the side effects the state machine asks for; every method works on this application's
     * alarm, preferences or service proxy.
     */
    protected class SytetixMeStateMachineActionsHandler implements SytetixMeAppStateMachine.ActionHandler {
        @Override
        public void startSuspensionTimer() {
            // The alarm fires ON_SUSPEND_ACTION at the deadline from getSuspendFutureTime, which
            // leads to suspensionTimerExpired.
            AndroidAlarmUtil.INSTANCE.scheduleAlarm(getSuspendFutureTime(), createSuspendIntent(), 0);
        }

        @Override
        public void cancelSuspensionTimer() {
            // Builds a PendingIntent equal to the scheduled one so the cancel matches it.
            AndroidAlarmUtil.INSTANCE.cancelAlarm(createSuspendIntent());
        }

        @Override
        public void resetServerConnection() {
            SytetixMeApplication.this.resetServerConnection(getSharedPrefs(), getLaunchActivityClassName());
        }

        @Override
        public void suspendServiceConnection() {
            // A null proxy makes the suspend a no-op.
            if (serviceProxy != null) {
                serviceProxy.suspendServerConnection();
            }
        }

        @Override
        public void resumeServiceConnection() {
            serviceProxy.resumeServerConnection();
        }

        @Override
        public void continueSession() {
            try {
                // The stored credentials supply the pin, user name, domain and session token used
                // to continue the previous session.
                ReconnectionCredentials credentials = ReconnectionCredentials.retrieveCredentials(SytetixMeApplication.this);
                setPin(credentials.pin);
                log.info("Sending continue request for " + credentials.userName + "@" + credentials.domain);
                serviceProxy.sendContinueRequest(new SytetixCaseInsensitiveString(credentials.userName), credentials.domain, credentials.sessionToken);
            } catch (IOException e) {
                // On an IOException the failure is logged and no continue request is sent.
                log.severe(ExceptionUtil.toString(e));
            }
        }
    }

    /**
     * Translates lifecycle monitor callbacks into state machine events and pin lock and reminder
     * handling.
     */
    private class SytetixMeApplicationLifecycleMonitorListener implements ApplicationLifecycleMonitor.Listener {

        @Override
        public void onNewActivityInForeground(AbstractSytetixActivity activity) {
            log.info("App foregrounded : current stateMachine - " + stateMachine.getCurrentState());
            // The current activity is updated before the state machine is told, so any actions it
            // triggers see the new activity.
            SytetixMeApplication.this.updateCurrentActivity(activity);
            stateMachine.activityForegrounded();
            // Coming back to the foreground cancels the pin lock countdown that background or
            // screen off started.
            stopPinLockTimer();
            ReminderManager.setRemindersStateForForegroundActivity(activity);
        }

        @Override
        public void onActivityCreated(AbstractSytetixActivity activity) {
        }

        @Override
        public void onAppBackgrounded() {
            log.info("App backgrounded : current stateMachine - " + stateMachine.getCurrentState());
            // Directory nodes are deactivated only when a directory exists.
            if (SytetixMeApplication.this.getDirectory() != null) {
                SytetixMeApplication.this.getDirectory().deactivateActiveNodes();
            }
            // This flag is set even when the interapp logout below skips the background
            // transition.
            appWasBackgrounded = true;
            if (!InterappLogout.INSTANCE.isInProgress()) {
                stateMachine.activityBackgrounded();
            } else {
                log.info("Preventing connection suspension for interapp logout");
            }

            // The pin lock timer and reminders start on every background, including during an
            // interapp logout.
            startPinLockTimer();
            ReminderManager.enableRemindersForNewNotifications();
        }
    }

    @Override
    public boolean shouldShowBackgroundDialog() {
        return false;
    }

    @Override
    public boolean startSytetixServiceSticky() {
        return false;
    }

    /**
     * Decides, each time configuration is applied, whether the server connection must be started
     * or reset.
     */
    public class SytetixMeConfigManagerListener implements SytetixConfigManager.Listener {
        @Override
        public void onConfigured(SytetixSharedPreferences prefs,
                                 boolean isConfigChanged) {

            // Short-circuits in order: waiting for autoconfiguration stops everything, then a true
            // result from initialize stops it, and only then is a change or the force flag needed
            // to reconnect.
            if (!waitForAutoconfigure(prefs)
                    && !initialize(prefs)
                    && (isConfigChanged || forceSameServerConnectionUpdate)) {
                log.info("Reconnecting, to server URL: " + prefs.getVcpUrl() + " " + getReasonLogMessage(isConfigChanged, forceSameServerConnectionUpdate));
                // The force flag is single use, so later unchanged configurations do not reconnect
                // again.
                setForceSameServerConnectionUpdate(false);
                NtpSyncScheduler.updateNtpServer(prefs.getNtpHosts());
                // The connection state is set to CONNECTING before updateServerConnection, which
                // may only record the update for later.
                serverConnectionState = ServerConnectionState.CONNECTING;
                updateServerConnection();
            }
        }

        private String getReasonLogMessage(boolean isConfigChanged,
                                           boolean forceSameServerConnectionUpdate) {
            // With both flags true the result is "Reason(s): Server connection params changed.
            // Force reconnect set to true."; with neither it is just "Reason(s):".
            List<String> reasons = new ArrayList<>();
            reasons.add("Reason(s):");
            if (isConfigChanged) {
                reasons.add("Server connection params changed.");
            }
            if (forceSameServerConnectionUpdate) {
                reasons.add("Force reconnect set to true.");
            }
            return StringUtil.join(" ", reasons);
        }

        private boolean waitForAutoconfigure(SytetixSharedPreferences prefs) {
            // Waiting applies only when an autoconfig host is set and a service proxy exists whose
            // connection has not started.
            if (prefs.getAutoconfigHostName() != null) {
                if (serviceProxy != null && !serviceProxy.isServerConnectionStarted()) {
                    try {
                        // A RuntimeException from the required parameter check is printed and
                        // means the parameters are incomplete, so the caller waits for
                        // autoconfiguration.
                        prefs.checkRequiredParams();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onAutoConfigError(String message) {
            // Reports the error on the current activity, if there is one.
            AbstractSytetixActivity activity = AbstractSytetixApplication.getInstance().getCurrentActivity();
            if (activity != null) {
                activity.error(message);
            }
        }
    }

    @Override
    public boolean canPlayReminder(int msgType) {
        // Reminders play only for chat message notifications; every other notification type
        // returns false.
        return msgType == SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID;
    }

    @Override
    public boolean canRepostAlarmBanner() {
        return false;
    }

}
