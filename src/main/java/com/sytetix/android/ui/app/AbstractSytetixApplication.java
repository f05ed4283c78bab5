package com.sytetix.android.ui.app;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.EditText;

import com.squareup.leakcanary.LeakCanary;
import com.sytetix.android.R;
import com.sytetix.android.lib.service.MessageTrafficHandler;
import com.sytetix.android.lib.service.SytetixServiceProxy;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.app.SytetixMessageQueueResender;
import com.sytetix.android.lib.service.server.SytetixServiceRunConfiguration;
import com.sytetix.android.lib.service.type.ClientGeneratedErrorType;
import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcChatMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcPreferencesMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcRestMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcVoiceMessageType;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.android.lib.storage.text.ChatStorage;
import com.sytetix.android.lib.storage.text.ChatStorageListener;
import com.sytetix.android.lib.system.AndroidUserAgent;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.lib.system.SytetixLogging;
import com.sytetix.android.lib.system.SytetixTime;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.ui.alarms.ActiveEventsNotificationManager;
import com.sytetix.android.ui.alarms.EventUtil;
import com.sytetix.android.ui.alarms.WebViewActivity;
import com.sytetix.android.ui.chat.history.HasMoreConversationsUtil;
import com.sytetix.android.ui.configuration.ConfigurationActivity;
import com.sytetix.android.ui.configuration.SytetixAppConfiguration;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.error.ErrorUiUtil;
import com.sytetix.android.ui.interapp.InterappLogout;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.ActionSettings;
import com.sytetix.android.ui.interapp.actions.AutoConfigActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.AutoConfigStrategyListener;
import com.sytetix.android.ui.menu.announcements.IntercomManager;
import com.sytetix.android.ui.navigation.AbstractNavigationActivity;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.notification.AbstractDndManager;
import com.sytetix.android.ui.notification.BackgroundDialog;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.notification.reminder.ReminderManager;
import com.sytetix.android.ui.selfselection.SelfSelectionActivity;
import com.sytetix.android.ui.selfselection.ShiftData;
import com.sytetix.android.ui.session.LoginRequestTracker;
import com.sytetix.android.ui.session.PresenceManager;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.android.ui.util.LocalResourceUtil;
import com.sytetix.android.ui.util.LogUploader;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.ui.util.SytetixAudioManager;
import com.sytetix.android.ui.voice.service.IncomingCallAudioListener;
import com.sytetix.android.ui.voice.service.IncomingCallNotificationService;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.android.util.DeviceFileUtil;
import com.sytetix.android.util.ImageCacheManager;
import com.sytetix.android.util.LogUtil;
import com.sytetix.android.util.SystemUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.NtpSyncScheduler;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.Conversation;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.PushData;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.AbstractWctpMessage;
import com.sytetix.protocol.vap.message.BumpNotification;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.ConversationInfoResponse;
import com.sytetix.protocol.vap.message.DirectoryCancel;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.ReadReceipt;
import com.sytetix.protocol.vap.message.SearchResponse;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Implements some basic global functionality that can be common to many VAP applications */
public abstract class AbstractSytetixApplication extends Application implements MessageTrafficHandler,
        ChatStorageListener, IncomingCallAudioListener,
        AutoConfigStrategyListener {
  public static final String AUTHENTICATE_USING_FINGERPRINT = "authenticate_using_fingerprint";
  private static final Logger log = Logger.getLogger(AbstractSytetixApplication.class.getName());
  private static final long USER_DISRUPTION_MIN_MILLIS_FOR_LOGGING = 1000;
  private static final String PRIOR_BUILD_PREFERENCES_KEY = "priorBuildInfo";
  /**
   * Null until loggedIn runs. The feature checks below read its second component, so they must
   * only be called after login.
   */
  private static List<Integer> serverVersion;
  public static long minimumUserDisruptionTimeMillis;
  private static AbstractSytetixApplication sytetixApplication;
  /** Whether to show the landing spot after the next login */
  private boolean showLandingSpot = false;
  protected DiagnosticCode diagnosticCode;
  protected AbstractSytetixActivity currentActivity;
  protected SytetixConfigManager configManager;
  /** Keep track of whether the application has been in the background since the last activity in the foreground */
  protected boolean appWasBackgrounded;
  private AbstractDndManager doNotDisturbManager;
  private List<String> doNotForwardMsgKeys;
  protected AbstractSytetixActivity homeScreenActivity = null;
  protected AbstractSytetixActivity webViewActivity = null;
  protected AbstractSytetixActivity lockScreenActivity = null;
  protected SytetixMessageQueueResender sytetixMessageQueueResender;
  private ChatStorage chatStorage;
  private AlarmStorage alarmStorage;
  private PreferenceStorage preferenceStorage;
  /** Indicates whether a crash has already been tracked in analytics */
  private boolean analyticsTrackedCrash;
  /** URI to open once the next activity is in view */
  protected Uri openUriOnNextActivity;
  private Set<String> nonCacheableRequests;
  protected LogUploader logUploader;
  protected VoiceInfoManager voiceInfoManager;
  private IncomingCallNotificationService mIncomingCallNotifSvc = null;
  /**
   * Holds the bindService result, so doUnbindService unbinds only after a successful bind.
   */
  private boolean mIsBoundToInCallNotService = false;
  private Vibrator inCallVibrator;
  protected ActiveEventsNotificationManager activeEventsNotificationManager;
  protected SytetixServiceProxy serviceProxy;
  protected ServerConnectionState serverConnectionState;
  protected boolean shouldTriggerLateLockScreen;
  private DirectoryCacheMessageHandler directoryCacheMessageHandler;
  private String sessionToken;
  private String userId;
  private String lastSessionErrorMessage;
  /** Indicates whether the navigation activity currently exists in ApplicationLifecycleMonitor. This is needed to
   * determine whether AbstractNavigationActivity currently exists while AbstractSytetixApplication is handling push
   * notification flows. */
  private boolean doesNavigationActivityExist;
  protected ApplicationLifecycleMonitor alm;

  /** For use in passing inter-tab state information to primary navigation fragments */
  protected HashMap<String, Stack<AbstractNavigationFragment>> mStacks;
  /** Used to track current tab */
  private String currentTab = "Directory";
  private int previousTabIndex;

  private BackgroundDialog mBackgroundDialog;
  /** Used to set application lock screen state */
  protected boolean screenLocked;

  private boolean inSelfSelectionProcess;
  private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
  private String pin;
  private PresenceManager presenceManager;
  private ShiftData shiftData;

  private SytetixAudioManager sytetixAudioManager;
  private boolean showPinLockScreen;
  private boolean showSetPinScreen;
  private long startPinTimerTime;
  private long stopPinTimerTime;
  private boolean editShiftStarted = false;

  public boolean doesNavigationActivityExist() {
    return doesNavigationActivityExist;
  }

  /**
   * Sets the flag indicating whether the main navigation activity exists in our ApplicationLifecycleMonitor class.
   *
   * Use this to signal that we have actual screen (the navigation activity, whether full-screen or not) where we can
   * have messages displayed.  It's important to keep this up to date, or else, like when a message is received from a
   * server when no activity is up, it might not be displayed because we think that there is a current activity when
   * there really isn't.
   *
   * @param doesExist - whether the navigation activity currently exists
   */
  public void setNavigationActivityExist(boolean doesExist) {
    doesNavigationActivityExist = doesExist;
  }

  /** @return the version of the server */
  public static List<Integer> getServerVersion() {
    return serverVersion;
  }

  /**
   * If API supports feature for Patients
   *
   * @return true or false
   */
  public boolean isPatientFeatureSupported() {
    // Compares the minor version component; a server reporting 3.5.0 gives 5, so this returns
    // true.
    return getServerVersion().get(ProtocolUtil.MINOR_INDEX) >= ProtocolUtil.PATIENTS_CONFIG_MINIMUM_MINOR_INDEX;
  }

  /**
   * If the server supports preferred numbers and the preferred number should not be displayed
   *
   * @return true or false
   */
  public boolean shouldDisplayPreferredNumberWarningDialog() {
    return getServerVersion().get(ProtocolUtil.MINOR_INDEX) >= ProtocolUtil.SHOW_VME_TO_VME_PREFERRED_NUMBER_WARNING_MINOR_INDEX && !getSharedPrefs().shouldDisplayPreferredNumber();
  }

  /**
   * If API supports feature for FavoriteTeamsAndUnits
   *
   * @return true or false
   */
  public boolean isFavoriteTeamsAndUnitsFeatureSupported() {
    return getServerVersion().get(ProtocolUtil.MINOR_INDEX) >= ProtocolUtil.FAVORITE_TEAMS_UNITS_CONFIG_MINIMUM_MINOR_INDEX;
  }

  /**
   * If API supports feature for KeepAssignments
   *
   * @return true or false
   */
  public boolean isKeepAssignmentsFeatureSupported() {
    // Needs a minor version of at least 6; 3.5.0 returns false and 3.6.0 returns true.
    return getServerVersion().get(ProtocolUtil.MINOR_INDEX) >= ProtocolUtil.KEEP_SHIFT_ASSIGNMENTS_MINIMUM_MINOR_INDEX;
  }

  // Unfortunately, we need to put all of our normal logic here in onCreate(), and make it final so child classes can't
  // overwrite it.  This is because sometimes this method is called when LeakCanary is analyzing our heap.  When that
  // happens, the analyzer runs in a subprocess, so we have to return before running any of our real logic.
  @Override
  public final void onCreate() {
    super.onCreate();
    // Everything inside this block is skipped in the LeakCanary analyzer process.
    // minimumUserDisruptionTimeMillis below is still set in both processes.
    if (!LeakCanary.isInAnalyzerProcess(this)) {
      // A second instance in the same process throws. onCreate is final so subclasses cannot skip
      // this check.
      if (getInstance() != null) {
        throw new RuntimeException("SytetixApplication created, but it already exists");
      }
      LeakCanary.install(this);
      new ImageCacheManager(this);
      // getInstance() returns null until this point, so nothing above may depend on it.
      setInstance(this);

      AndroidUserAgent.setIsExternalBuild(getResources().getBoolean(R.bool.external_build));
      SytetixNotification.configureNotificationChannels(this);
      activeEventsNotificationManager = createActiveEventsNotificationManager();
      activeEventsNotificationManager.createNotificationChannel(this);

      shiftData = new ShiftData();
      serverConnectionState = ServerConnectionState.UNKNOWN;
      ErrorUiUtil.setDefaultUncaughtExceptionHandler(this);
      // If external storage is not yet writable, logging setup is deferred to a single background
      // thread after 1000 ms. That thread then blocks in waitForWriteableStorage instead of the
      // main thread.
      boolean storageReady = Environment.getExternalStorageDirectory().canWrite();
      if (storageReady) {
        initializeSytetixLogging();
        LogUploader.updateOldestLog();
      } else { //sometimes storage needs time to get ready
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledThreadPoolExecutor.schedule(new Runnable() {
          @Override
          public void run() {
            AndroidOsUtil.waitForWriteableStorage(-1);
            initializeSytetixLogging();
            LogUploader.updateOldestLog();

            // The log uploader only exists once the app has been initialized
            if (logUploader != null) {
              // Schedule the upload on the main thread
              Handler handler = new Handler(getMainLooper());
              // The uploader is called from the main looper, not from the executor thread.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  logUploader.scheduleUploadOnOldestLogIntervalElapsed();
                }
              });
            }
          }
        }, 1000, TimeUnit.MILLISECONDS);
      }

      initApplicationLifecycleMonitor();

      log.info("Initializing " + super.getString(R.string.app_name) + " on Android SDK " + Build.VERSION.SDK_INT);
      log.info(new AndroidUserAgent(this).toString());
      configManager = createSytetixConfigManager();
      doNotDisturbManager = createDoNotDisturbManager();
      doNotForwardMsgKeys = new ArrayList<>();
      nonCacheableRequests = new HashSet<>();
      initNavigationHistory();
      voiceInfoManager = VoiceInfoManager.getInstance();
      sytetixAudioManager = new SytetixAudioManager();

      SytetixAppConfiguration.configure(getBaseContext());

      bindIncomingCallNotificationService();

      this.diagnosticCode = new DiagnosticCode(getApplicationContext());

      // Clear the webview cache before analytics is initialized.
      new WebView(this).clearCache(true);

      boolean isExternal = getSharedPrefs().isExternalBuild();
      AnalyticsUtil.initialize(this, isExternal);

      IntercomManager.initializate(this, isExternal);

      initializeComponents();
    }
    // On an MC40 the threshold is doubled: 2 × 1000 = 2000 ms; elsewhere it is 1000 ms.
    minimumUserDisruptionTimeMillis = SystemUtil.isMc40() ?  2 * USER_DISRUPTION_MIN_MILLIS_FOR_LOGGING :
        USER_DISRUPTION_MIN_MILLIS_FOR_LOGGING;

  }

  public ShiftData getShiftData() {
    return shiftData;
  }

  protected ApplicationLifecycleMonitor.Listener getApplicationLifecycleMonitorListener() {
    return new DefaultApplicationLifecycleMonitorListener();
  }

  protected SytetixConfigManager.Listener getConfigManagerListener() {
    return new DefaultSytetixConfigManagerListener();
  }

  public enum ServerConnectionState {
    UNKNOWN,
    DISCONNECTED,
    CONNECTING,
    READY,
    AUTHENTICATED,
    BUSY,
    SESSION_ERROR
  }

  void bindIncomingCallNotificationService() {
    if (hasVoiceSupport()) {
      mIsBoundToInCallNotService = bindService(new Intent(this, IncomingCallNotificationService.class),
          mInCallNotServiceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  protected abstract ActiveEventsNotificationManager createActiveEventsNotificationManager();

  protected abstract AbstractDndManager createDoNotDisturbManager();
  protected abstract SytetixConfigManager createSytetixConfigManager();
  protected abstract void initApplicationLifecycleMonitor();
  public abstract Class<? extends AbstractSytetixActivity> getSplashScreenActivityClass();
  public abstract Class<? extends AbstractSytetixActivity> getActiveEventsActivityClass();
  public abstract Class<? extends AbstractSytetixActivity> getLoginActivityClass();
  public abstract Class<? extends AbstractSytetixActivity> getRoleProfileActivityClass();
  public abstract Class<? extends AbstractSytetixActivity> getUserProfileActivityClass();
  public abstract Class<? extends AbstractSytetixActivity> getSelectCustomNotificationsActivityClass();
  public abstract Class<? extends AbstractSytetixActivity> getPinLockScreenActivityClass();
  public abstract Class<? extends AbstractSytetixActivity> getPinLockChangeScreenActivityClass();
  public abstract boolean relaunchActivityOnServiceRestart();
  public abstract boolean startSytetixServiceSticky();
  public abstract Class<? extends AbstractSytetixActivity> getNavigationActivityClass();
  public abstract boolean shouldShowBackgroundDialog();
  public abstract Class<? extends AbstractSytetixActivity> getChatActivityClass();
  public abstract Class<? extends AbstractSytetixActivity> getIncallNotificationActivityClass();
  public abstract boolean hasVoiceSupport();
  public abstract Class<? extends AbstractSytetixActivity> getActiveVoiceActivityClass();
  public abstract String getReminderToneFile();
  public abstract int getReminderToneInterval();
  public abstract int getReminderToneDelay();
  public abstract int getReminderToneMaxPlays();
  public abstract int getInCallAudioStream();
  public abstract boolean hasCallInProgress();
  public abstract boolean hasIncomingCall();
  public abstract boolean establishingOutgoingCall();
  public abstract boolean canAddImagesFromGallery();
  public abstract boolean isNotificationReminders();
  public abstract PushData getPushData();
  public abstract void initializeComponents();
  public abstract boolean canRepostAlarmBanner();
  public abstract boolean canPlayReminder(int reminderId);
  public abstract void handleActivityMessage(int msgType, Object payload);
  public abstract Class<? extends AbstractSytetixActivity> getLockScreenActivityClass();
  protected abstract void updateSipAccount(User currentUser, List<User> nodes);
  public abstract String getAppName();
  public abstract void exceptionHandler(final String tag);

  public void bringNextActivityToFront(Class<? extends Activity> cls) {
    Activity nextActivity = alm.getPrevStackedActivity(cls);
    if (nextActivity != null) {
      ((AbstractSytetixActivity) nextActivity).bringMeToFront();
    } else if (null != homeScreenActivity) {
      homeScreenActivity.bringMeToFront();
    }
  }

  public void bringNextActivityToFront() {
    bringNextActivityToFront(null);
  }

  void doUnbindService() {
    if (mIsBoundToInCallNotService) {
      unbindService(mInCallNotServiceConnection);
      mIsBoundToInCallNotService = false;
    }
  }

  /**
   * Initializes mStacks<>
   */
  public void initNavigationHistory() {
    mStacks = new HashMap<>();
    // These four keys are the tab names that resetNavigationHistory and getStacks callers expect.
    mStacks.put("Directory", new Stack<AbstractNavigationFragment>());
    mStacks.put("Alarms", new Stack<AbstractNavigationFragment>());
    mStacks.put("Chats", new Stack<AbstractNavigationFragment>());
    mStacks.put("Menu", new Stack<AbstractNavigationFragment>());
    currentTab = "Directory";
    previousTabIndex = 0;
  }

  /**
   * Resets all stacks to 'empty'.
   */
  public void resetNavigationHistory() {
    // Stacks are cleared in place, so references obtained from getStacks stay valid.
    // initNavigationHistory instead replaces the map. All four keys must already exist.
    mStacks.get("Directory").clear();
    mStacks.get("Alarms").clear();
    mStacks.get("Chats").clear();
    mStacks.get("Menu").clear();
    currentTab = "Directory";
    previousTabIndex = 0;
  }

  /**
   * Handles config change by re-creating the navigation history between configurations
   * For detailed explanation how this works, see AbstractNavigationActivity. mStacks is
   * only current in one activity at any given time, but it can be re-created if/when
   * config changes occur (eg. using and emulator and changing it to landscape mode)
   */
  public void recreateNavigationHistory() {
    // Only existing keys are reassigned while iterating, so the HashMap is not structurally
    // modified. Adding a key inside this loop would throw ConcurrentModificationException.
    for (Map.Entry pair : mStacks.entrySet()) {
      Stack<AbstractNavigationFragment> stack = (Stack<AbstractNavigationFragment>) pair.getValue();
      Stack<AbstractNavigationFragment> newStack = new Stack<>();
      for (AbstractNavigationFragment f : stack) {
        AbstractNavigationFragment newFragment = f.newInstance();
        newFragment.setPayload(f.getPayload());
        newFragment.setReferences(f);
        newStack.push(newFragment);
      }
      mStacks.put((String) pair.getKey(), newStack);
    }
  }

  /**
   * Starts a proxy for dns discovery, should only be called when the user is not logged in
   * use {@link #initialize(SytetixSharedPreferences)} or {@link #resetServerConnection(SytetixSharedPreferences,
   * String)} for logged in processing
   */
  public void startProxyForDnsDiscovery() {
    // Repeated calls keep the existing proxy.
    if (serviceProxy != null) {
      // we already have a proxy
      return;
    }
    log.info("Starting proxy for DNS discovery");
    serviceProxy = new SytetixServiceProxy(this, this,
        buildSytetixServiceRunConfiguration(null /* launchActivityClassName */));
  }

  protected SytetixServiceRunConfiguration buildSytetixServiceRunConfiguration(String launchActivityClassName) {
    // A null class name falls back to the launcher activity named in resources.
    if (launchActivityClassName == null) {
      launchActivityClassName = getLaunchActivityClassName();
    }
    return new SytetixServiceRunConfiguration(startSytetixServiceSticky(),
        relaunchActivityOnServiceRestart() ? SytetixServiceRunConfiguration.RelaunchMode.RELAUNCH_ACTIVITY_ON_START
            : SytetixServiceRunConfiguration.RelaunchMode.RELAUNCH_ACTIVITY_ON_MESSAGE_RECEPTION,
        launchActivityClassName, false,
        null,
        null, null,
        false,
        null);
  }

  /**
   * Check to see if settings are complete.
   *
   * @param sytetixSharedPreferences
   */
  public boolean isConfigured(SytetixSharedPreferences sytetixSharedPreferences) {
    // Only RuntimeException maps to false.
    try {
      sytetixSharedPreferences.checkRequiredParams();
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Initialize various aspects of the app so its ready to go.
   *
   * @param sytetixSharedPreferences
   *
   * @return true if initialized otherwise we were already initialized
   */
  protected boolean initialize(SytetixSharedPreferences sytetixSharedPreferences) {
    // Returns false when the server connection is already started. onConfigured uses this to
    // decide whether a reconnect is needed.
    if (serviceProxy != null && serviceProxy.isServerConnectionStarted()) {
      log.warning("Initialize app that was already initialized");
      return false;
    }
    // The result is not used here; initialization continues whether or not required settings are
    // present.
    isConfigured(sytetixSharedPreferences);
    log.info("Initializing app version " + sytetixSharedPreferences.getAppVersion());
    try {
      logUploader = new LogUploader(this, sytetixSharedPreferences, getString(R.string.setting_key_log_upload_period_mins),
          new AndroidUserAgent(getApplicationContext()).getDeviceId());
      NtpSyncScheduler.resetNtpSync(sytetixSharedPreferences.getNtpHosts());
      // A proxy created earlier for DNS discovery is reused and started with these preferences;
      // otherwise a new one is built.
      if (serviceProxy != null) {
        serviceProxy.startServerConnection(sytetixSharedPreferences);
      } else {
        serviceProxy = new SytetixServiceProxy(this, this, sytetixSharedPreferences,
            buildSytetixServiceRunConfiguration(null /* launchActivityClassName */));
      }
      // An error report file left behind means the previous process crashed. Logs are uploaded at
      // once and the file is deleted.
      File errorReport = ErrorUiUtil.getErrorReportFile(this);
      if (errorReport.exists()) {
        log.warning("Looks like we're recovering from a crash");
        logUploader.uploadAsync(false);
        if (!errorReport.delete()) {
          log.severe("Error deleting error report file at " + errorReport.getAbsolutePath());
        }
        // The crash is tracked in analytics at most once per process.
        if (!analyticsTrackedCrash) {
          AnalyticsUtil.trackEvent("Application Crash");
          analyticsTrackedCrash = true;
        }
      } else {
        logUploader.scheduleUploadOnOldestLogIntervalElapsed();
      }
      sytetixMessageQueueResender = new SytetixMessageQueueResender(serviceProxy);
      Level loggingLevel = getSharedPrefs().isFineLogging() ? Level.FINEST : Level.INFO;
      SytetixLogging.setLoggingLevel(loggingLevel);
      RequestRetryManager.INSTANCE.configure(sytetixSharedPreferences);
    } catch (Exception e) {
      // On any failure the state becomes UNKNOWN, but true is still returned, so onConfigured does
      // not attempt a reconnect.
      serverConnectionState = ServerConnectionState.UNKNOWN;
      log.severe(ExceptionUtil.toString(e));
      if (currentActivity != null) {
        currentActivity.error(
            ClientGeneratedErrorType.getMessage(this,
                ExceptionUtil.getOriginalCause(e)));
      }
    }
    return true;
  }

  /**
   * Resolves server call flow assignment requirements
   */
  public void loggedInServerResync() {
    DirectoryNode node = getDirectory().getLoggedInUser();
    presenceManager.setNonOfflinePresence(node.getPresence());
  }

  /**
   * Handles initializing state information after getting a login success response from the server
   *
   * @param loginResponse login response from the server
   */
  protected void loggedIn(LoginResponse loginResponse) {
    // isLoggedIn turns true from this assignment on. Later steps and any handler they trigger see
    // a logged-in user.
    userId = loginResponse.getUser().getUserId();

    // The PIN override marker is written only on the first login; loggedOut clears it, so each
    // session saves it once.
    if (!getSharedPrefs().pinOverrideAtLoginExists()) {
      getSharedPrefs().savePinOverrideAtLogin();
    }

    // The PIN comes from the response first, then from saved reconnection credentials. Otherwise
    // it is null, and a read failure counts the same as no saved credentials.
    if (loginResponse.getPin() != null) {
      pin = loginResponse.getPin();
    } else {
      ReconnectionCredentials existingCreds;
      try {
        existingCreds = ReconnectionCredentials.retrieveCredentials(this);
      } catch (IOException e) {
        log.info("Error retrieving existing credentials");
        existingCreds = null;
      }
      if (existingCreds != null) {
        pin = existingCreds.pin;
      } else {
        pin = null;
      }
    }

    getSharedPrefs().savePresence(loginResponse.getUser().getPresence());
    sessionToken = loginResponse.getSessionToken();
    // The previous state has to be read before it is overwritten with AUTHENTICATED on the next
    // line. This flag is the only record that the login is re-establishing a session after a
    // session error.
    boolean sessionError = serverConnectionState.equals(ServerConnectionState.SESSION_ERROR);
    serverConnectionState = ServerConnectionState.AUTHENTICATED;
    // Chat storage, directory cache and preference storage must exist before the message handlers
    // that use them run. They are created here, before any other message for this session is
    // handled.
    chatStorage = ChatStorage.getInstance(userId, sessionToken, this);
    // the login response's password change permission goes with the logged-in user (DirectoryCache keeps it)
    loginResponse.getUser().setAllowPasswordChange(loginResponse.getAllowPasswordChange());
    serviceProxy.initializeDirectoryCache(loginResponse.getUser(), sessionToken);
    directoryCacheMessageHandler = DirectoryCache.getDirectory();
    preferenceStorage = new PreferenceStorage(directoryCacheMessageHandler, DirectoryNotificationManager.getInstance());
    presenceManager = new PresenceManager(directoryCacheMessageHandler.getDirectory(), preferenceStorage,
        SytetixSharedPreferences.getInstance(), getProxy());
    // serverVersion is set here from the proxy. The log line below assumes at least three
    // components: major, minor, patch.
    serverVersion = serviceProxy.getServerProtocol();
    log.info("Server version " + serverVersion.get(0) + "." + serverVersion.get(1) + "." + serverVersion.get(2));
    SytetixAppConfiguration.clearUserSettings();
    getSharedPrefs().clearUserReminderPrefs();
    // Alarm storage is created, cleared and filled only when feature 2 is supported. Otherwise it
    // stays null.
    if (getSharedPrefs().isFeatureSupported(SytetixSharedPreferences.SUPPORT_ALARMS)) {
      alarmStorage = AlarmStorage.getInstance();
      alarmStorage.clearStorage();
      RequestRetryManager.INSTANCE.requestInitialAlarmHistory();
    }
    // loginResponse.getShiftOptions() must be non-null here; unlike case 101, loggedIn does not
    // check it.
    String optionType = loginResponse.getShiftOptions().getOptionType();
    // Shift handling here applies only when re-establishing after a session error. "none" resyncs
    // presence. Any other non-empty type opens the self-selection screen and suppresses the
    // landing spot, which needs a non-null currentActivity. An empty type is only logged.
    if (sessionError) {
      if ("none".equals(optionType)) {
        loggedInServerResync();
      } else if (!StringUtil.isNullOrEmpty(optionType)) {
        Class shiftOptionsActivityClass =
            SelfSelectionActivity.getClassForShiftOptionType(loginResponse.getShiftOptions().getOptionType());
        shiftData.processShiftOptionResponse(loginResponse.getShiftOptions(), getLoggedInUser());
        currentActivity.startActivity(shiftOptionsActivityClass, /* bundle */ null);
        showLandingSpot = false;
      } else {
        log.info("Shift requested, but no assignment type is set");
      }
    }
    // A pending landing spot takes precedence, so sessionReestablished is not called when both
    // apply.
    if (showLandingSpot) {
      showLandingSpot();
      showLandingSpot = false;
    } else if (sessionError) {
      sessionReestablished();
    }
    // This runs on every login whose option type is "none", whether or not it follows a session
    // error.
    if ("none".equals(optionType)) {
      sendshiftSelectionCompletedRequestsToServer(sessionError);
    }

    // Clipboard and external files are cleared at login as well as in cleanupStorages at logout.
    clearClipboard();
    DeviceFileUtil.clearExternalStorage(this, true);

    SytetixTime.setLoggedInTime();
    SytetixLogging.setLoggedInUsername(loginResponse.getUser().getFullyQualifiedUsername());

    // The analytics identity uses the GUID and falls back to the user ID when the GUID is null.
    String dependentValue =
        loginResponse.getUser().getGuid() != null ? loginResponse.getUser().getGuid() : loginResponse.getUser()
            .getUserId();
    AnalyticsUtil.identifyUser(loginResponse.getUser().getDisplayName(), loginResponse.getUser().getEmail(),
        getSharedPrefs().getVdsHostName(), dependentValue);

    IntercomManager.registerUser(loginResponse.getUser().getGuid());
    IntercomManager.updateUser(loginResponse.getUser().getDisplayName(), loginResponse.getUser().getEmail());

    log.info(loginResponse.getUser().getFullyQualifiedUsername() + " LOGIN");
  }

  /**
   * Logs the user out of the server and clears the local session.
   */
  public void logOut() {
    // All activities are finished first so none keeps showing user data. The server logout and
    // reminder cancel come next, and loggedOut clears the local session last.
    log.info("Logging out");
    // It's important to make sure that all activities have been finished, so that they
    // don't still show information after logout is finished.
    getAppLifecycleMonitor().finishAllActivitiesFromStack();
    GroupMessageAction.getInstance().reset();
    InterappLogout.INSTANCE.onLogout();
    RequestRetryManager.INSTANCE.clear();
    getProxy().logout();
    ReminderManager.disableAndCancelReminders();
    loggedOut();
  }

  /** Clean up any data related to the currently logged-in user. */
  protected void cleanupStorages() {
    clearClipboard();
    DeviceFileUtil.clearExternalStorage(this, true);
    ImageCacheManager.getInstance().clearThumbDiskCache();
    SytetixNotification.cancelExistingChatNotifications(getApplicationContext());
    SytetixNotification.cancelExistingMissedCallsNotifications(getApplicationContext());
    SytetixNotification.cancelExistingAlarmNotifications(getApplicationContext());
    if (getChatStorage() != null) {
      getChatStorage().clearStorage();
    }
    ChatStorage.clearInstance();
    chatStorage = null;
    if (alarmStorage != null) {
      alarmStorage.clearStorage();
      AlarmStorage.clearInstance();
      alarmStorage = null;
    }
  }

  protected void loggedOut() {
    // Logging out again is a no-op. It is expected after an interapp logout, whose server response
    // arrives here after the local state is already gone.
    if (!isLoggedIn()) {
      if (InterappLogout.INSTANCE.sentLogoutRequestToServer()) {
        // if we logged out via interapp, we sent a server request. The "logged out" response puts us here.
      } else {
        // Bug? call to log out when already logged out!
        log.warning("WARNING: call to log out when already logged out");
      }
      return;
    }

    IntercomManager.logout();
    DirectoryNotificationManager.getInstance().stopAndClear(true);
    directoryCacheMessageHandler.clearQueuedMessages();
    // The username must be read before userId is cleared, because getLoggedInUser returns null as
    // soon as isLoggedIn is false.
    String savedUsername = getLoggedInUser().getFullyQualifiedUsername();
    userId = null;
    pin = null;
    showSetPinScreen = false;
    sessionToken = null;
    // The directory handler is nulled, so getDirectory() returns null until the next login;
    // callers such as onAppBackgrounded check for that.
    directoryCacheMessageHandler.clear();
    directoryCacheMessageHandler = null;
    showPinLockScreen = false;
    shiftData.resetAll();
    sytetixMessageQueueResender.clear();
    // Storages are cleaned after userId is cleared, so isLoggedIn is already false during cleanup.
    cleanupStorages();
    SytetixLogging.setLoggedInUsername(null);
    // Logs are uploaded with do-not-disturb immunity.
    uploadLogs();
    SytetixNotification.cancelAllNotifications(getInstance());
    getSharedPrefs().setDevicePinSet(false);
    getSharedPrefs().clearUserReminderPrefs();
    getSharedPrefs().clearUserUnavailableSettings();
    getSharedPrefs().clearSavedShiftOptions();
    getSharedPrefs().clearPinOverrideAtLogin();
    activeEventsNotificationManager.reset(this);
    LoginRequestTracker.INSTANCE.reset();

    log.info(savedUsername + " LOGOUT");
  }

  /**
   * IOException propagates to the caller when saved credentials cannot be read. The saved PIN is
   * set before the request goes out.
   */
  public String loginWithCredentials() throws IOException {
    ReconnectionCredentials savedCreds = ReconnectionCredentials.retrieveCredentials(this);
    setPin(savedCreds.pin);
    log.info("Sending login request with token for " + savedCreds.userName + "@" + savedCreds.domain);
    return getProxy().logInWithSessionToken(new SytetixCaseInsensitiveString(savedCreds.userName),
        savedCreds.sessionToken, new AppInfo(super.getString(R.string.fully_qualified_app_name),
            super.getString(R.string.fully_qualified_app_version)));
  }

  /**
   * The state is set to SESSION_ERROR even when sending the request failed. The next LoginResponse
   * is then handled in loggedIn as a session re-establishment, not as a fresh login.
   */
  private void reconnect() {
    try {
      loginWithCredentials();
    } catch (IOException e) {
      log.severe(ExceptionUtil.toString(e));
    }
    serverConnectionState = ServerConnectionState.SESSION_ERROR;
  }

  /**
   * Brings the navigation activity to the front, or starts it, with the landing spot extra set.
   */
  public void showLandingSpot() {
    // CLEAR_TOP removes activities above an existing navigation activity. If none is on the stack,
    // the intent is started from currentActivity, which must then be non-null.
    Intent launchIntent = new Intent(getApplicationContext(), getNavigationActivityClass());
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    launchIntent.putExtra("com.sytetix.android.ui.SytetixLandingSpotExtra", true);
    AbstractSytetixActivity activity = getAppLifecycleMonitor().getActivityFromStack(getNavigationActivityClass());
    if (activity != null) {
      activity.bringMeToFront(launchIntent);
    } else {
      currentActivity.startActivity(launchIntent);
    }
  }

  /** Clear content from the system clipboard */
  protected void clearClipboard() {
    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    // Overwriting the clip with an empty text clip works on every API level; clearPrimaryClip
    // exists only from API 28.
    ClipData cd = ClipData.newPlainText("empty", "");
    cm.setPrimaryClip(cd);
  }

  /**
   * Flag the given message key, if a message of any type with this key is received the message will NOT be forwarded to
   * the current activity. The message WILL be forwarded to the SytetixApplication
   * {@link #processIncomingMessage(Message)} for processing
   *
   * @param msgKey
   */
  protected void doNotForwardMsgKey(String msgKey) {
    // Keys are held in a list, so duplicates are kept and each one suppresses one message.
    doNotForwardMsgKeys.add(msgKey);
  }

  private void cacheChatHistory(ChatHistoryResponse historyResponse) {
    // One-on-one conversations contribute their withUserIds; other conversations contribute each
    // sender. The logged-in user is removed, so only other users are cached. getChatType must be
    // non-null.
    Set<String> otherUserIds = new HashSet<>();
    for (Conversation conv : historyResponse.getConversations()) {
      if (conv.getChatType().equals("one_on_one")) {
        if (conv.getWithUserIds().size() > 0) {
          otherUserIds.addAll(conv.getWithUserIds());
        } else {
          log.severe("No with users for this one on one conversation: " + conv.toString());
        }
      } else {
        for (ChatMessage chat : conv.getChats()) {
          if (chat.getFromId() != null) {
            otherUserIds.add(chat.getFromId());
          }
        }
      }
    }
    otherUserIds.remove(getLoggedInUserId());
    Set<DirectoryObjectId> ids = new HashSet<>();
    for (String id : otherUserIds) {
      ids.add(DirectoryObjectId.createUserObjId(id));
    }
    // Directory nodes are requested before the history is stored.
    directoryCacheMessageHandler.cacheNodes(ids, null);
    chatStorage.addChatHistory(historyResponse);
  }

  private void cacheShiftOptions(ShiftOptions shiftOptions) {
    shiftData.processShiftOptionResponse(shiftOptions, getLoggedInUser());
  }

  /** To force shift options to request from server on edit shift click */
  public void resetShiftData() {
    shiftData.resetShiftOptions();
  }

  /**
   * Public interface for upload trigger
   *
   * @param makeImmuneToDndSettings if true then the upload takes precedence over do not disturb settings
   */
  public void uploadLogs(boolean makeImmuneToDndSettings) {
    if (logUploader != null) {
      logUploader.uploadAsync(makeImmuneToDndSettings);
    }
  }

  /**
   * Public interface for upload trigger
   */
  public void uploadLogs() {
    uploadLogs(/* makeImmuneToDndSettings= */ true);
  }

  public ChatStorage getChatStorage() {
    return chatStorage;
  }

  public PreferenceStorage getPreferenceStorage() {
    return preferenceStorage;
  }

  public DirectoryCacheMessageHandler getDirectory() {
    return directoryCacheMessageHandler;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public DirectoryNode getLoggedInUser() {
    if (isLoggedIn()) {
      return getDirectory().getLoggedInUser();
    }
    return null;
  }

  public String getLoggedInUserId() {
    return userId;
  }

  public boolean isLoggedIn() {
    return userId != null;
  }

  public boolean isPinSet() {
    // A pending set-PIN screen counts as a PIN being set even when pin is empty.
    return !StringUtil.isNullOrEmpty(pin) || showSetPinScreen;
  }

  public boolean isPinValid(String userPin) {
    // userPin must be non-null; a null stored PIN always fails.
    return userPin.equals(pin);
  }

  private boolean validMessage(Message msg) {
    // While no user is logged in, only non-VapMessage payloads, LoginResponse, ErrorMessage and
    // type 106 get through. Anything else is consumed without processing.
    return isLoggedIn() || !(msg.obj instanceof VapMessage) || msg.obj instanceof LoginResponse
        || msg.obj instanceof ErrorMessage
        || msg.what == SytetixIpcControlMessageType.CONTINUE_MSG_TYPE;
  }

  /**
   * Called by the proxy when it gets a message that needs to be handled by the SytetixApplication and/or our current
   * activity
   *
   * @param msg the incoming message
   *
   * @return true if the messages is consumed
   */
  @Override
  public boolean handleIncomingMessage(Message msg) {
    String currentActivityName = "";
    if (currentActivity != null) {
      currentActivityName = currentActivity.getClass().getCanonicalName();
    }

    // The interapp logout check runs before validation and logging, and a match consumes the
    // message.
    if (InterappLogout.INSTANCE.checkForInterappLogout(msg)) {
      return true;
    }

    log.fine("Got message type " + msg.what + " from proxy; Current activity: " + currentActivityName);
    if (!validMessage(msg)) {
      return true; // consume the message
    }
    if (processIncomingMessage(msg)) {
      if ((msg.obj != null) && (msg.obj instanceof VapMessage)) {
        VapMessage vapMsg = (VapMessage) msg.obj;
        String key = vapMsg.getMsgKey();
        // The key flag is removed once it matches, so each doNotForwardMsgKey call suppresses one
        // message. Adding the same key twice suppresses two.
        if (!doNotForwardMsgKeys.remove(key)) {
          log.fine("Forwarding message type " + msg.what + " to current activity " + currentActivityName);
          handleActivityMessage(msg.what, msg.obj);
        } else {
          log.info("NOT forwarding message type " + msg.what + " to current activity " + currentActivityName
              + " because its KEY is flagged as 'do not forward'");
        }
      } else {
        log.fine("Forwarding message type " + msg.what + " to current activity " + currentActivityName);
        handleActivityMessage(msg.what, msg.obj);
      }
    } else {
      log.info("NOT forwarding message type " + msg.what + " to current activity " + currentActivityName
          + " because its TYPE is not meant for activity processing");
    }
    // Every message is reported as consumed, whether it was forwarded, filtered or dropped.
    return true; // consume all messages
  }

  /**
   * Subclasses can call this method just before generic processing
   *
   * @param msg
   *            - The message to handle
   *
   * @return true to forward message to activity, false to drop the message in the activity
   */

  @SuppressWarnings("unchecked") protected boolean processIncomingMessage(Message msg) {
    // The retry manager sees every incoming message before the switch, including a type 0 message
    // that then throws.
    RequestRetryManager.INSTANCE.processIncomingMessage(msg);
    boolean forwardMessage = true;
    switch (msg.what) {
      case SytetixIpcControlMessageType.APP_CONNECTED_TO_SERVICE_MSG_TYPE:
        throw new RuntimeException(
            "Received APP_CONNECTED_TO_SERVICE_MSG_TYPE from service; this should have been caught "
                + "by the SytetixServiceProxy, but really shouldn't have happened to begin with");
      case SytetixIpcControlMessageType.CONNECTING_TO_SERVER_MSG_TYPE:
        serverConnectionState = ServerConnectionState.CONNECTING;
        break;
      case SytetixIpcControlMessageType.SERVER_CONNECTION_READY_MSG_TYPE:
        serverConnectionState = ServerConnectionState.READY;
        if (logUploader != null) {
          logUploader.onServerConnected();
        }
        break;
      // Type 4 records the lost connection in analytics, then shares all of the type 3 handling
      // below.
      case SytetixIpcControlMessageType.SUSPENDED_CONNECTION_MSG_TYPE:
        AnalyticsUtil.trackConnectionLost(true, false);
        // fall-through to generic disconnect message
      case SytetixIpcControlMessageType.DISCONNECTED_FROM_SERVER_MSG_TYPE:
        // This replaces the stacks map, so references taken earlier through getStacks no longer
        // reflect the navigation history.
        initNavigationHistory();
        serverConnectionState = ServerConnectionState.DISCONNECTED;
        sytetixMessageQueueResender.clear();
        if (logUploader != null) {
          logUploader.onServerDisconnected();
        }
        break;
      case SytetixIpcControlMessageType.WIFI_OFF:
        getDiagnosticCode().setWifiConnected(false);
        if (currentActivity != null) {
          currentActivity.toggleWifiConnection(false);
        }
        break;
      case SytetixIpcControlMessageType.WIFI_ON:
        getDiagnosticCode().setWifiConnected(true);
        if (currentActivity != null) {
          currentActivity.toggleWifiConnection(true);
        }
        break;
      case SytetixIpcControlMessageType.SERVER_BUSY_MSG_TYPE: {
        // failureCountDifference at or above the threshold switches to BUSY, and a negative value
        // ends the busy state. Values from 0 up to threshold - 1 change nothing. With a threshold
        // of 3, a value of 2 is ignored, 3 sets BUSY and -1 clears it. currentActivity must be
        // non-null in both branches.
        int failureCountDifference = (int) msg.obj;
        Integer busyFailureCountBeforeDisplay = getSharedPrefs().getBusyFailureCountBeforeDisplay();

        if (failureCountDifference >= busyFailureCountBeforeDisplay) {
          serverConnectionState = ServerConnectionState.BUSY;
          currentActivity.serverBusy(true);
        } else if (failureCountDifference < 0) {
          // Leaving BUSY goes to AUTHENTICATED, not READY. Messages queued while busy are then
          // sent and removed from the queue.
          if (serverConnectionState.equals(ServerConnectionState.BUSY)) {
            serverConnectionState = ServerConnectionState.AUTHENTICATED;
            sytetixMessageQueueResender.sendPendingMessagesAndRemoveFromQueue();
          }
          currentActivity.serverBusy(false);
        }
        break;
      }
      case SytetixIpcControlMessageType.ERROR_MSG_TYPE: {
        ErrorReport err = (ErrorReport) msg.obj;
        if (err.getErrorCode() == ServerErrorCodes.ERROR_10506_SERVER_BUSY) {
          // this error is not forwarded to the activity
          forwardMessage = false;
        }
        // A session error only records state here. Recovery happens when a later LoginResponse
        // reaches loggedIn with sessionError set.
        if (err.isSessionError()) {
          processSessionError(err);
        }

        // We couple these concepts together because in most (?) cases when we get an error and the LoginRequestTracker
        // tells us we can show it, we also want to log out in most (?) cases.  Going forward, we may want to decouple
        // error display from logging out so we don't clear credentials prematurely.
        if (err.getExtraInfo() instanceof LoginRequest) {
          LoginRequestTracker.INSTANCE.onLoginResponse((LoginRequest) err.getExtraInfo());
          // With a current activity, logout goes through performLogout so the error message can be
          // shown. Without one, the user is logged out silently.
          if (isLoggedIn() && err.getErrorCode() == ServerErrorCodes.ERROR_10507_OPERATION_TIMEOUT) {
            if (currentActivity != null) {
              currentActivity.performLogout(err.getErrorMessage());
            } else {
              // Without a current activity, log out without a message.
              logOut();
            }
          }
        }
        break;
      }
      case SytetixIpcControlMessageType.LOGIN_MSG_TYPE: {
        // A LoginResponse is accepted only while userId is null; a second login without logout is
        // treated as a fatal state error.
        if (isLoggedIn()) {
          throw new RuntimeException("Received login response while already logged in as "
              + getLoggedInUser().getPrintableIdTag() + ":\n" + msg.obj);
        }
        LoginResponse loginResponse = (LoginResponse) msg.obj;
        loggedIn(loginResponse);
        ShiftOptions shiftOptions = loginResponse.getShiftOptions();
        // Shift options are cached here only for the "none" type, matched without regard to case.
        if ((shiftOptions != null) && "none".equalsIgnoreCase(shiftOptions.getOptionType())) {
          cacheShiftOptions(loginResponse.getShiftOptions());
        }
        sendClientUpdate();
        LoginRequestTracker.INSTANCE.onLoginResponse(loginResponse);
        break;
      }
      case SytetixIpcControlMessageType.LOGOUT_MSG_TYPE: {
        loggedOut();
        break;
      }
      // Type 109 falls through to the 103 logout below, but with forwardMessage already false.
      case SytetixIpcControlMessageType.FORCED_DISCONNECT_LOGOUT_MSG_TYPE:
        // play the disconnected sound, then log out without forwarding the message
        ReminderManager.disableAndCancelReminders();
        playDisconnected();
        forwardMessage = false;
        // fall-through to log out
      case SytetixIpcControlMessageType.FORCED_DISCONNECT_MSG_TYPE: {
        String reason = (String) msg.obj;
        // currentActivity must be non-null here, and the reason passes through
        // getReconnectErrorReason, which subclasses may override.
        currentActivity.performLogout(getReconnectErrorReason(reason), SytetixIpcControlMessageType.FORCED_DISCONNECT_MSG_TYPE);
        sytetixMessageQueueResender.clear();
        break;
      }
      case SytetixIpcControlMessageType.CONTINUE_MSG_TYPE: {
        serverConnectionState = ServerConnectionState.AUTHENTICATED;
        sytetixMessageQueueResender.sendPendingMessagesAndRemoveFromQueue();
        sessionReestablished();
        break;
      }
      case SytetixIpcControlMessageType.FORCED_RE_SYNC_MSG_TYPE: {
        // Order matters here. showLandingSpot is set first, loggedOut clears the local session,
        // and reconnect then marks the state SESSION_ERROR. When the token login answers, loggedIn
        // shows the landing spot instead of calling sessionReestablished.
        showLandingSpot = true;
        loggedOut();
        reconnect();
        forwardMessage = false;
        break;
      }
      case SytetixIpcChatMessageType.CHAT_MSG_TYPE:
        ChatMessage chat = (ChatMessage) msg.obj;
        log.info("INCOMING CHAT from " + chat.getFromId());
        log.info("Chat Message Received " + chat.toString());
        directoryCacheMessageHandler.processDirectoryChange(chat);
        chatStorage.addChat(chat);
        SytetixNotification.notifyUserOfChatMessage(chat);
        break;
      case SytetixIpcChatMessageType.CHAT_STATUS_MSG_TYPE:
        ChatStatus status = (ChatStatus) msg.obj;
        chatStorage.addChatStatus(status);
        break;
      case SytetixIpcChatMessageType.CHAT_HISTORY_MSG_TYPE:
        ChatHistoryResponse historyRes = (ChatHistoryResponse) msg.obj;
        HasMoreConversationsUtil.getInstance().handleChatHistoryResponse(getChatStorage(), historyRes);
        cacheChatHistory(historyRes);
        break;
      case SytetixIpcChatMessageType.CONVERSATION_INFO_MSG_TYPE:
        ConversationInfoResponse convInfoRes = (ConversationInfoResponse) msg.obj;
        chatStorage.updateConversationInfo(convInfoRes);
        break;
      case SytetixIpcAlarmMessageType.ALARM:
        handleIncomingAlarm((WctpRequest) msg.obj);
        break;
      case SytetixIpcAlarmMessageType.ALARM_STATUS:
        // Payloads of type 301 that are not a WctpStatus are ignored.
        if (msg.obj instanceof WctpStatus) {
          WctpStatus alarmStatus = (WctpStatus) msg.obj;
          alarmStorage.addStatus(alarmStatus);
        }
        break;
      case SytetixIpcAlarmMessageType.ALARM_HISTORY:
        WctpHistoryResponse alarmHistory = (WctpHistoryResponse) msg.obj;
        alarmStorage.addAlarmHistory(alarmHistory);
        break;
      case SytetixIpcAlarmMessageType.ALARM_CHOICE:
        EventUtil.handleAlarmChoiceServerResponse(msg.obj);
        break;

      // Directory message types
      case SytetixIpcDirectoryMessageType.DIRECTORY_UPDATE_MSG_TYPE: {
        DirectoryNode currentUser = DirectoryCache.getDirectory().getLoggedInUser();
        directoryCacheMessageHandler.processDirectoryChange((DirectoryUpdate) msg.obj);
        updateSipAccount(currentUser, ((DirectoryUpdate) msg.obj).getNodes());
        forwardMessage = false;
        break;
      }
      case SytetixIpcDirectoryMessageType.DIRECTORY_RESPONSE_MSG_TYPE:
        directoryCacheMessageHandler.processDirectoryChange((DirectoryResponse) msg.obj);
        forwardMessage = false;
        break;
      case SytetixIpcDirectoryMessageType.DIRECTORY_REMOVE_MSG_TYPE:
        directoryCacheMessageHandler.processDirectoryChange((DirectoryRemove) msg.obj);
        forwardMessage = false;
        break;
      case SytetixIpcDirectoryMessageType.DIRECTORY_CANCEL_MSG_TYPE:
        directoryCacheMessageHandler.processDirectoryChange((DirectoryCancel) msg.obj);
        break;
      case SytetixIpcDirectoryMessageType.SHIFT_OPTIONS:
        cacheShiftOptions((ShiftOptions) msg.obj);
        break;
      case SytetixIpcDirectoryMessageType.BUMP_NOTIFICATION:
        currentActivity.roleBump(((BumpNotification) msg.obj).getAssignments());
        break;
      case SytetixIpcDirectoryMessageType.SEARCH_RESPONSE_MSG_TYPE:
        SearchResponse searchResponse = (SearchResponse) msg.obj;
        // Responses to suggestion requests are not added to the cache.
        if (!nonCacheableRequests.remove(searchResponse.getMsgKey())) {
          directoryCacheMessageHandler.processDirectoryChange((SearchResponse) msg.obj);
        }
        break;
      case SytetixIpcPreferencesMessageType.PREFERENCE_RESPONSE_MSG_TYPE:
        processPreferenceResponse((PrefResponse) msg.obj);
        break;
    }

    // The banner manager sees every message while a user is logged in, including ones not
    // forwarded to the activity. This runs after the switch, so state changes made above are
    // already in place.
    if (isLoggedIn() && useAlertBanner()) {
      activeEventsNotificationManager.processIncomingMessage(this, msg);
    }

    return forwardMessage;
  }

  protected void processPreferenceResponse(PrefResponse preferenceResponse) {
    preferenceStorage.processPreferenceChange(preferenceResponse);

    Pref systemPrefs = preferenceResponse.getSystem();
    if (systemPrefs != null) {
      SytetixAppConfiguration.processSystemPreferences(systemPrefs);
    }

    Pref userPrefs = preferenceResponse.getUser();
    if (userPrefs != null) {
      processUserPreferences(userPrefs);
    }
  }

  public void processUserPreferences(Pref userPrefs) {

  }

  /**
   * BUSY, CONNECTING and SESSION_ERROR all count as not ready.
   */
  public boolean isServerConnectionReady() {
    return serverConnectionState.equals(ServerConnectionState.READY)
        || serverConnectionState.equals(ServerConnectionState.AUTHENTICATED);
  }

  /**
   * Called by the proxy when it gets a message from the current activity
   *
   * @param msg the outgoing message
   *
   * @return true if the message was handled, false if it was queued or dropped
   */
  @Override
  public boolean handleOutgoingMessage(Message msg) {
    boolean handled = false;
    // Messages are queued for later sending when the state is neither READY nor AUTHENTICATED,
    // what is above 99, and what is not 400, 24 or 102. Types 99 and below always take the else
    // branch. For example, type 200 while BUSY is queued and false is returned.
    if (!serverConnectionState.equals(ServerConnectionState.READY) && !serverConnectionState.equals(
        ServerConnectionState.AUTHENTICATED) && msg.what > SytetixIpcControlMessageType.MAX_CONTROL_MSG_INDEX && (msg.what != SytetixIpcVoiceMessageType.VOICE_REQ_TYPE)
        && (msg.what != SytetixIpcControlMessageType.DNS_DISCOVERY)
        && (msg.what != SytetixIpcControlMessageType.LOGOUT_MSG_TYPE)) {
      if (useAlertBanner() && msg.obj instanceof AbstractWctpMessage) {
        String msgId = ((AbstractWctpMessage) msg.obj).getMessageId();
        // An alarm message that the banner manager is already handling is neither queued nor sent,
        // and false is returned.
        if (activeEventsNotificationManager.isAlarmBeingHandled(msgId)) {
          return false;
        }
      }
      sytetixMessageQueueResender.queuePendingMessage(msg);
    } else {
      Object payload = msg.obj;

      switch (msg.what) {
        case SytetixIpcChatMessageType.READ_RECEIPT_MSG_TYPE:
          ReadReceipt receipt = (ReadReceipt) payload;
          chatStorage.removeUnreadMsg(receipt.getMsgKey(), receipt.getConversationId());
          break;
        case SytetixIpcRestMessageType.FEEDBACK_REQUEST:
          uploadLogs(/* makeImmuneToDndSettings= */ false);
          break;
        case SytetixIpcChatMessageType.CHAT_MSG_TYPE:
          ChatMessage chat = (ChatMessage) payload;
          chatStorage.addChat(chat);
          // With no conversation ID the logged recipient list is empty. With one, the conversation
          // info must exist in chat storage.
          List<?> with = new ArrayList<>();
          if (chat.getConversationId() != null) {
            with = chatStorage.getConversationInfo(chat.getConversationId()).getWithIds();
          }
          log.info("OUTGOING CHAT to " + with + " in conversation " + chat.getConversationId());
          break;
        case SytetixIpcAlarmMessageType.ALARM:
          EventUtil.addToWaitingForServerResponse((WctpReply) payload);
          break;
        case SytetixIpcAlarmMessageType.ALARM_STATUS:
          alarmStorage.addStatus((WctpStatus) payload);
          SytetixNotification.alarmWasRead((WctpStatus) payload);
          break;
        case SytetixIpcControlMessageType.LOGIN_MSG_TYPE: {
          LoginRequest loginRequest = (LoginRequest) payload;
          LoginRequestTracker.INSTANCE.onLoginRequest(loginRequest);
          break;
        }
        default:
          break;
      }
      handled = true;
    }
    // This runs whether or not the message was queued above, so the retry manager sees every 602
    // while retry is enabled.
    if (getSharedPrefs().isClientRequestRetryEnabled() && msg.what == SytetixIpcDirectoryMessageType.DIRECTORY_REQ_MSG_TYPE) {
      RequestRetryManager.INSTANCE.handleLoggedInUserDirectoryRequest(msg);
    }
    return handled;
  }

  @Override
  public void chatUnreadListChanged(String unreadList) {
    // These notifications go straight to the activity and skip processIncomingMessage and the
    // do-not-forward check.
    Message msg = new Message();
    msg.what = SytetixIpcControlMessageType.CHAT_UNREAD_COUNT_UPDATE_MSG_TYPE;
    msg.obj = unreadList;
    handleActivityMessage(msg.what, msg.obj);
  }

  @Override
  public void updateConversationId(String oldId, String newId) {
    Map<String, String> ids = new HashMap<>();
    ids.put("OLD_CONVERSATION_ID_KEY", oldId);
    ids.put("NEW_CONVERSATION_ID_KEY", newId);
    Message msg = new Message();
    msg.what = SytetixIpcControlMessageType.CONVERSATION_ID_UPDATE_MSG_TYPE;
    msg.obj = ids;
    handleActivityMessage(msg.what, msg.obj);
  }

  private void processSessionError(ErrorReport errorReport) {
    serverConnectionState = ServerConnectionState.SESSION_ERROR;
    lastSessionErrorMessage = errorReport.getErrorMessage();
  }

  /**
   * Called after resolution of a session error
   */
  private void sessionReestablished() {
    // The stored error message is cleared even when the UI is not notified.
    lastSessionErrorMessage = null;
    if (canNotifyUISessionReestablished() && currentActivity != null) {
      ReminderManager.setRemindersStateForForegroundActivity(currentActivity);
      currentActivity.sessionReestablished();
    }
  }

  /**
   * @return true if we are allowed to notify the UI that the session was reestablished.  Currently always true, but
   * subclasses which override the method should be valid as well.
   */
  protected boolean canNotifyUISessionReestablished() {
    return true;
  }

  public String getLastSessionErrorMessage() {
    return lastSessionErrorMessage;
  }

  public static AbstractSytetixApplication getInstance() {
    return sytetixApplication;
  }

  public ApplicationLifecycleMonitor getAppLifecycleMonitor() {
    return alm;
  }

  public Class<? extends AbstractSytetixActivity> getWebViewActivityClass() {
    return WebViewActivity.class;
  }

  public Class<? extends AbstractSytetixActivity> getHomeScreenActivityClass() {
    return (homeScreenActivity != null) ? homeScreenActivity.getClass() : null;
  }

  public Class<? extends AbstractSytetixActivity> getConfigurationActivity() {
    return ConfigurationActivity.class;
  }

  public boolean isInSelfSelectionProcess() {
    return inSelfSelectionProcess;
  }

  public void setInSelfSelectionProcess(boolean inSelfSelectionProcess) {
    this.inSelfSelectionProcess = inSelfSelectionProcess;
  }

  public AbstractSytetixActivity getHomeScreenActivity() {
    return homeScreenActivity;
  }

  public AbstractSytetixActivity getLockScreenActivity() {
    return lockScreenActivity;
  }

  private static <T extends AbstractSytetixApplication> void setInstance(T sytetixApplication) {
    AbstractSytetixApplication.sytetixApplication = sytetixApplication;
  }

  public void setPin(String pin) {
    this.pin = pin;
  }

  /**
   * getInstance() must be set and the proxy is null until startProxyForDnsDiscovery or initialize
   * has run.
   */
  public static SytetixServiceProxy getProxy() {
    return getInstance().getServiceProxy();
  }

  public AbstractSytetixActivity getCurrentActivity() {
    return currentActivity;
  }

  void setHomeScreenActivity(AbstractSytetixActivity hsa) {
    homeScreenActivity = hsa;
  }

  /** LockScreenActivity keep LockScreenActivity as reference */
  public void setLockScreenActivity(AbstractSytetixActivity la) {
    lockScreenActivity = la;
  }

  public void setWebViewActivity(AbstractSytetixActivity wva) {
    webViewActivity = wva;
  }

  public AbstractSytetixActivity getWebViewActivity() {
    return webViewActivity;
  }

  public SytetixSharedPreferences getSharedPrefs() {
    // Valid only after onCreate has created configManager.
    return configManager.getSytetixSharedPrefs();
  }

  public AbstractDndManager getDndManager() {
    return doNotDisturbManager;
  }

  public SytetixConfigManager getConfigManager() {
    return configManager;
  }

  public SytetixServiceProxy getServiceProxy() {
    return serviceProxy;
  }

  public ServerConnectionState getServerConnectionState() {
    return serverConnectionState;
  }

  public DiagnosticCode getDiagnosticCode() {
    return diagnosticCode;
  }

  public boolean isBackgrounded() {
    return alm.isBackgrounded();
  }

  /**
   * LockScreenActivity is responsible for keeping track of app lock state
   */
  public void setScreenLocked(boolean screenLocked) {
    log.info("Screen is " + (screenLocked ? "locked" : "unlocked"));
    this.screenLocked = screenLocked;
  }

  public boolean isScreenLocked() {
    return screenLocked;
  }

  public HashMap<String, Stack<AbstractNavigationFragment>> getStacks() {
    return mStacks;
  }

  public String getCurrentTab() {
    return currentTab;
  }

  public void setCurrentTab(String tab) {
    currentTab = tab;
  }

  public int getPreviousTabIndex() { return previousTabIndex; }

  public void setPreviousTabIndex(int index) { previousTabIndex = index; }

  public VoiceInfoManager getVoiceInfo() {
    return voiceInfoManager;
  }

  public IncomingCallNotificationService getIncomingCallNotifSvc() {
    return mIncomingCallNotifSvc;
  }

  public String getLaunchActivityClassName() {
    return getApplicationContext().getResources().getString(R.string.launcher_activity);
  }

  public void requestSuggestions(String text, int searchType, int count) {
    String requestKey =
        getProxy().sendSearchRequest(text, "user", searchType, count);
    nonCacheableRequests.add(requestKey);
  }

  public SytetixAudioManager getSytetixAudioManager() {
    return sytetixAudioManager;
  }

  /**
   * @return the background dialog, or null without the draw overlay permission
   */
  @Nullable public BackgroundDialog getBackgroundDialog() {
    // The dialog is dropped when the overlay permission is revoked and recreated when it is
    // granted again.
    if (PermissionRequestManager.hasDrawOverlayPermission(this)) {
      if (mBackgroundDialog == null) {
        mBackgroundDialog = new BackgroundDialog(this);
      }
    } else {
      mBackgroundDialog = null;
    }
    return mBackgroundDialog;
  }

  @Override
  public void stopIncomingCallNotification() {
    sytetixAudioManager.stopVoiceAudioChannel();
    if (inCallVibrator != null) {
      inCallVibrator.cancel();
      inCallVibrator = null;
    }
  }

  @Override
  public void startIncomingCallNotification(String ringtone) {
    getDndManager().playAllowedIncomingCallSound(ringtone);
    // Vibration starts only during a call in progress with the setting on, and only once. Repeat
    // index 0 loops the pattern until stopIncomingCallNotification cancels it.
    if (hasCallInProgress() && getSharedPrefs().getInCallNotificationVibrate() && inCallVibrator == null) {
      inCallVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      inCallVibrator.vibrate(SytetixNotification.NOTIFICATION_DOUBLE_LOOP_VIBRATION, 0);
    }
  }

  public ShiftOptions getShiftOptions() {
    return shiftData.getShiftOptions();
  }

  public AlarmStorage getAlarmStorage() {
    // Throws when feature 2 is unsupported. When it is supported, this returns null until the
    // first login.
    if (!getSharedPrefs().isFeatureSupported(SytetixSharedPreferences.SUPPORT_ALARMS)) {
      throw new RuntimeException("Requesting alarm storage on an application without alarm support");
    }
    return alarmStorage;
  }

  public void handleIncomingAlarm(WctpRequest legacyAlarm) {
    Alarm alarm = alarmStorage.addAlarm(legacyAlarm);
    log.info("INCOMING ALARM from " + alarm.getId());
    if (useActiveEventScreen()) {
      notifyUserOfUnreadAlarmInActiveEventsScreen(alarm);
    } else {
      activeEventsNotificationManager.onIncomingAlarm(this, alarm);
    }
  }

  public boolean canNotifyUserOfAlarm() {
    // False with no logged-in user; an unavailable user is notified only when flagged to receive
    // alarms.
    return getLoggedInUser() != null && (!getLoggedInUser().isUnavailable()
        || getLoggedInUser().shouldBeNotifiedOfAlarms());
  }

  public void notifyUserOfUnreadAlarmInActiveEventsScreen(Alarm latestAlarm) {
    if (canNotifyUserOfAlarm()) {
      SytetixNotification.notifyUserOfAlarm(latestAlarm);
    }
    // Active events are displayed even when notification is suppressed; currentActivity must be
    // non-null.
    getCurrentActivity().displayActiveEvents();
  }

  /**
   * Resets the connection to the service.
   *
   * @param sytetixSharedPreferences - the app prefs to use when opening the connection
   * @param launchActivityClassName - the name of the class name to use for app launch when needed
   */
  protected void resetServerConnection(SytetixSharedPreferences sytetixSharedPreferences, String launchActivityClassName) {
    serviceProxy.resetServerConnection(sytetixSharedPreferences,
        buildSytetixServiceRunConfiguration(launchActivityClassName));
  }

  @Override
  public void onActionStrategySettings(ActionSettings settings) {
  }

  /**
   * Logs out if needed and configures the app from the given auto config action.
   *
   * @param autoConfigActionInfo
   */
  @Override
  public void onAutoConfigStrategyAction(AutoConfigActionInfo autoConfigActionInfo) {
    log.info(
        "Handle external request to perform auto config with host string: " + autoConfigActionInfo.getHostString());
    // A logged-in session is ended before reconfiguring, so the new configuration never runs
    // against the old user's session.
    if (isLoggedIn()) {
      logOut();
    }
    configManager.configureFromAction(autoConfigActionInfo);
  }

  @Override
  public void onActionStrategyError(Uri actionUri) {
    currentActivity.clearInterAppActionInfo();
    // Open URI even if the current activity is not in the foreground
    openUri(actionUri, /* finishAfter= */ true);
  }

  public boolean openUri(Uri uri, boolean finishAfter) {
    return openUri(uri, finishAfter, /* onlyIfInView= */ false);
  }

  /**
   * Open a SYTETIX URI that was received from some external source. If an activity is in the foreground, it will fire
   * the URI. Otherwise, it will save it and fire it when an activity comes into the foreground.
   *
   * @param uri the URI to be opened
   * @param finishAfter if true, finish the current activity after the URI is launched
   * @param onlyIfInView if true, only open the URI if an activity is in the foreground
   *
   * @return if a URI was opened immediately
   */
  public boolean openUri(Uri uri, boolean finishAfter, boolean onlyIfInView) {
    boolean success = false;
    if (uri != null) {
      // The URI is deferred when there is no activity, it is finishing, or it is out of view and
      // onlyIfInView is set. Only one deferred URI is held, so a later one replaces an earlier
      // one.
      if ((currentActivity == null) || currentActivity.isFinishing() || (onlyIfInView && !currentActivity.isInView())) {
        String msg = currentActivity == null ? " is null " : currentActivity.getClass().getSimpleName() + " is stopped";
        log.info("Opening URI: " + uri + " in next activity because current activity" + msg);
        openUriOnNextActivity = uri;
      } else {
        log.info("Opening URI: " + uri + " in activity " + currentActivity.getClass().getSimpleName() + " and then "
            + "finish " + finishAfter);
        try {
          currentActivity.startActivity(getOpenUriIntent(uri));
          if (finishAfter) {
            currentActivity.finish();
          }
          success = true;
        } catch (ActivityNotFoundException e) {
          // no app to view the uri, notify the user with alert or UI
          log.severe("No activity found to open URI: " + uri);
          currentActivity.error(getString(R.string.unsupported_uri_scheme_error, uri));
        }
      }
    } else {
      log.info("Cannot open URI because it is null");
    }
    return success;
  }

  public Intent getOpenUriIntent(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // NEW_TASK lets the view intent start outside the current activity's task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  public void onApplicationUpdate() {
    LogUtil.deleteBigLogFiles(this);
    // With analytics disabled, it is switched on only long enough to record the install, then
    // switched off again. With analytics enabled this block is skipped.
    if (!SytetixSharedPreferences.getInstance().getAnalyticsEnabled()) {
      AnalyticsUtil.initialize(this, getSharedPrefs().isExternalBuild());
      AnalyticsUtil.enable(true);
      AnalyticsUtil.trackApplicationInstalled(this);
      AnalyticsUtil.enable(false);
    }
  }

  public void setEditShiftStarted(boolean editShiftStarted) {
    this.editShiftStarted = editShiftStarted;
  }

  public boolean isEditShiftStarted() {
    return editShiftStarted;
  }

  public PresenceManager getPresenceManager() {
    return presenceManager;
  }

  /**
   * Switches a visible background dialog to its reconnecting state.
   *
   * @return true if the background dialog is showing and was updated
   */
  protected boolean showBackgroundDisconnectDialog() {
    BackgroundDialog backgroundDialog = getBackgroundDialog();
    if (shouldShowBackgroundDialog() && !isScreenLocked() && backgroundDialog != null
        && backgroundDialog.isDialogShowing()) {
      backgroundDialog.reconnecting();
      return true;
    }
    return false;
  }

  public boolean useActiveEventScreen() {
    return !useAlertBanner();
  }

  public boolean useAlertBanner() {
    return getSharedPrefs().getNewAlertBanner();
  }

  public void startPinLockTimer() {
    // Only the first background start is kept, so repeated backgrounding does not restart the
    // timer.
    if (startPinTimerTime == 0) {
      startPinTimerTime = Calendar.getInstance().getTimeInMillis();
    }
  }

  public boolean stopPinLockTimer() {
    if (startPinTimerTime == 0) {
      return false;
    } else {
      stopPinTimerTime = Calendar.getInstance().getTimeInMillis();

      // The elapsed time is compared directly with the PIN timeout, so the timeout is in
      // milliseconds. For example, a 300000 ms timeout and 400000 ms in the background shows the
      // PIN lock. True is returned whenever a timer was running, even below the timeout.
      if (stopPinTimerTime - startPinTimerTime >= getSharedPrefs().getPinTimeout()) {
        stopPinTimerTime = 0;
        setShowPinLockScreen(true);
      }

      startPinTimerTime = 0;
      return true;
    }
  }

  public void setShowPinLockScreen(boolean showPinLockScreen) {
    this.showPinLockScreen = showPinLockScreen;
  }

  public boolean shouldShowPinLockScreen() {
    return showPinLockScreen;
  }

  protected void updateCurrentActivity(AbstractSytetixActivity activity) {
    // The first foreground activity triggers the initial configure call.
    boolean isFirstTime = getCurrentActivity() == null;
    setCurrentActivity(activity);

    if (isFirstTime) {
      configManager.configure(null, false);
      Properties userTraits = new Properties();
      ActionInfo actionInfo = getCurrentActivity().getInterAppActionInfo();
      if (actionInfo != null) {
        if (actionInfo.getXSource() != null) {
          userTraits.put("sourceApplication", actionInfo.getXSource());
        }
        if (actionInfo.getUri() != null) {
          userTraits.put("url", actionInfo.getUri());
        }
      }
    } else {
      // Update the backgrounded status.
      // If we were foregrounded from the lock screen, or pin code, update status so. otherwise, ensure active status.
      if (getLockScreenActivityClass() != null) {
        // While the lock screen or PIN lock is showing, the app still counts as backgrounded. Any
        // other activity clears the flag.
        boolean showingLockedActivity =
            getCurrentActivity().getLocalClassName().equals(getLockScreenActivityClass().getName())
                || getCurrentActivity().isShowingPinLock();
        if (showingLockedActivity) {
          if (!appWasBackgrounded) {
            appWasBackgrounded = true;
          }
        } else {
          if (appWasBackgrounded) {
            appWasBackgrounded = false;
          }
        }
      } else if (appWasBackgrounded) {
        appWasBackgrounded = false;
      }
      // A deferred URI is retried on each later foreground activity and cleared only once it
      // actually opens.
      if (openUriOnNextActivity != null) {
        if (openUri(openUriOnNextActivity, /* finishAfter= */ false, /* onlyIfInView= */ true)) {
          openUriOnNextActivity = null;
        }
      }
    }
  }

  public void setCurrentActivity(AbstractSytetixActivity currentActivity) {
    // The activity must be non-null; the comparison is by reference.
    if (this.currentActivity != currentActivity) {
      log.info("Current activity: " + currentActivity.getClass().getSimpleName());
      this.currentActivity = currentActivity;
    }
  }

  public boolean shouldTriggerLateLockScreen() {
    return shouldTriggerLateLockScreen;
  }

  public void setShouldTriggerLateLockScreen(boolean shouldTriggerLateLockScreen) {
    this.shouldTriggerLateLockScreen = shouldTriggerLateLockScreen;
  }

  public boolean isVoiceFeatureSupported() {
    return (getSharedPrefs().isFeatureSupported(SytetixSharedPreferences.SUPPORT_VOICE));
  }

  // For applications that need to know when the proxy reconnects with the service, this may be triggered multiple
  // times, but should be a reliable indication when resync is needed
  @Override
  public void onServiceConnectivityChanged(boolean connected) {
  }

  public boolean canPlayThroughVibrateWithBluetooth() {
    return false;
  }

  public void playDisconnected() {
    Uri uri;
    String notification = SytetixAppConfiguration.getPriorityTextNotificationTone();
    // The device-default setting maps to the system notification tone. Otherwise the tone is
    // looked up as a raw resource, and 0 is treated as no match, which falls back to the
    // beep-twice tone.
    if (notification != null && notification.equalsIgnoreCase(getString(R.string.setting_device_default_tone_value))) {
      uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    } else {
      int id = LocalResourceUtil.getRawResourceIdFromFileName(this, notification);
      if (id == 0) {
        notification = SytetixAppConfiguration.getBeepTwice();
        id = LocalResourceUtil.getRawResourceIdFromFileName(this, notification);
      }
      uri = LocalResourceUtil.getResourceUri(this, id);
    }
    doNotDisturbManager.playAllowedDisconnectedSound(uri);
  }

  public boolean shouldShowSetPinScreen() {
    return showSetPinScreen;
  }

  public void setShowSetPinScreen(boolean showSetPinScreen) {
    this.showSetPinScreen = showSetPinScreen;
  }

  public ActiveEventsNotificationManager getActiveEventsNotificationManager() {
    return activeEventsNotificationManager;
  }

  public void initializeSytetixLogging() {
    boolean logToLogcat =
        getResources().getBoolean(R.bool.release_build) && !getResources().getBoolean(R.bool.external_build);
    String tag = null;
    if (logToLogcat) {
      // On released builds, by default only a few SYTETIX logcat messages show up (since we log at
      // the INFO level by default and only log at the SEVERE level on released builds). In order to
      // see more SYTETIX logcat messages on a released build requires an advanced adb logcat
      // filter. For example, use this command line to see logcat messages from our app at
      // the FINE logging level or above (and also Android error messages about our app)
      // adb logcat ExceptionHandler:E <our_app_name>:D AndroidRuntime:E *:S
      tag = getResources().getString(R.string.logcat_message_prefix, getPackageName());
    }
    SytetixLogging.initSytetixLogging(getApplicationContext(), tag);
  }

  public void sendshiftSelectionCompletedRequestsToServer(boolean sessionError) {
    preferenceStorage.resetContacts();
    preferenceStorage.resetQuickMessages();
    RequestRetryManager.INSTANCE.requestInitialPreferences();
    getChatStorage().setHasMoreConversations(true);
    String requestKey = RequestRetryManager.INSTANCE.requestInitialChatHistory();
    // The 30-conversation limit is tied to this history request's key.
    HasMoreConversationsUtil.getInstance()
        .setLastAllConversationLimit(requestKey, 30);
  }

  /**
   * Sends this device's info and push data (FCM token, package, push key) to the server, resent by
   * RequestRetryManager on a busy failure.
   */
  public void sendClientUpdate() {
    RequestRetryManager.INSTANCE.requestClientUpdate(getServiceProxy().getDeviceInfo(), getPushData());
  }

  private ServiceConnection mInCallNotServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      try {
        mIncomingCallNotifSvc =
            ((IncomingCallNotificationService.IncomingCallNotificationBinder) service).getService();
        // The application singleton becomes the audio listener. A binder of another type is logged
        // and leaves the service null.
        mIncomingCallNotifSvc.registerAudioListener(AbstractSytetixApplication.getInstance());
      } catch (ClassCastException cce) {
        log.info("Error casting binder");
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      mIncomingCallNotifSvc = null;
    }
  };

  /**
   * Hook to give applications an opportunity to take any action on device ID availability
   */
  public void onDeviceIdAvailable() {
    if (AndroidOsUtil.isVersion(Build.VERSION_CODES.P)) {
      String deviceId = AndroidOsUtil.getDeviceId();
      AndroidUserAgent.setDeviceId(deviceId);
      getSharedPrefs().setBuildInfo();
      if (logUploader != null) {
        logUploader.setDeviceId(deviceId);
      }
    }
  }

  public Class<? extends AbstractSytetixActivity> getCameraActivityClass() {
    return null;
  }

  public Class<? extends AbstractSytetixActivity> getModalCallHistoryActivityClass() {
    return null;
  }

  public void handleShowIncomingCall() {
  }

  public AbstractSytetixActivity getNavigationActivityFromStack() {
    return alm.getActivityFromStack(getNavigationActivityClass());
  }

  public ActionSettings getNavigationActionSettings() {
    AbstractSytetixActivity activity = getNavigationActivityFromStack();
    if (activity != null) {
      return ((AbstractNavigationActivity) activity).getCurrentActionSettings();
    }
    return null;
  }

  public void cancelModalActivity(boolean finishCurrentActivity) {
    Class<? extends AbstractSytetixActivity> modalCallHistoryActivityClass = getModalCallHistoryActivityClass();
    if (modalCallHistoryActivityClass != null) {
      AbstractSytetixActivity historyActivity = alm.getActivityFromStack(modalCallHistoryActivityClass);
      ActionSettings currentNavigationActionSettings = getNavigationActionSettings();
      // The history activity is finished only when navigation action settings exist, and only
      // after their mode is reset to NORMAL.
      if (historyActivity != null) {
        if (currentNavigationActionSettings != null) {
          currentNavigationActionSettings.setMode(ActionSettings.RunMode.NORMAL);
          historyActivity.finish();
          if (finishCurrentActivity) {
            getNavigationActivityFromStack().bringMeToFront();
          }
        }
      }
    }
  }

  /**
   * Enable/disable WifiHighPerf lock
   * @param enable - false or true
   */
  public void enableWifiLock(boolean enable) {
  }

  /**
   * Set a dictation disclaimer on the passed text EditText if dictation is enabled in the application preferences
   * and the user hasn't accepted the disclaimer. If they don't accept the disclaimer, the text will be cleared.
   * <p/>
   * This method does nothing if dictation is disabled in the preferences or if the EditText doesn't show a voice-
   * input button on the keyboard.
   *
   * @param text the EditText to check for a disclaimer
   */
  public void makeTextChangeHipaaCompliant(EditText text) {
    if (KeyboardUtil.hasVoiceInput(text) && getSharedPrefs().isDictationEnabled()
        && !preferenceStorage.isKeyboardDictationEnabled()) {
      text.setTag(R.id.dictation_disclaimer_displayed, true);
      if (currentActivity.getCurrentFocus() != null) {
        KeyboardUtil.hideSoftInput(currentActivity.getCurrentFocus());
      }
      currentActivity.displayDictationDisclaimerDialog(new DictationDisclaimerListener() {
        @Override
        public void disclaimerAccepted(boolean accepted) {
          if (!accepted) {
            // Declining the disclaimer clears everything typed into the field.
            text.setText("");
          }
        }
      });
    }
  }

  /**
   * Make changes to the passed EditText for HIPAA compliance. HIPAA compliance changes settings on the EditText and
   * on the keyboard associated with the EditText. Specifically, if dictation is disabled in the application preferences
   * this method will set the voice-input button on the keyboard to not show. If dictation is enabled and a disclaimer
   * hasn't yet been shown, a TextChangedListener is added that will show a disclaimer when the user enters the first
   * letter of text in the EditText (if appropriate - otherwise nothing will happen).
   *
   * @param text the EditText to make HIPAA compliant
   */
  public void makeHipaaCompliant(EditText text) {
    if (!getSharedPrefs().isDictationEnabled()) {
      // These options ask the keyboard to hide its voice-input key when dictation is disabled.
      text.setPrivateImeOptions("nm,com.google.android.inputmethod.latin.noMicrophoneKey");
    } else {
      text.setPrivateImeOptions("");
      // Each call adds another watcher, so calling this twice on one field runs the disclaimer
      // check twice per change.
      text.addTextChangedListener(getHipaaComplianceTextWatcher(text));
    }
  }

  /**
   * Get a TextWatcher that will show a dictation disclaimer if/when appropriate after the user enters the first
   * letter of text in editText.
   *
   * @return the TextWatcher for showing dictation disclaimers
   */
  public TextWatcher getHipaaComplianceTextWatcher(final EditText editText) {
    return new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The check repeats on every text change until preference storage reports dictation as
        // accepted. preferenceStorage must be non-null, which holds only after login.
        makeTextChangeHipaaCompliant(editText);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
  }

  public Bitmap getNotificationBigIcon() {
    String packageName = getPackageName();
    Bitmap bigPicture = null;
    try {
      BitmapDrawable drawable = ((BitmapDrawable) getPackageManager().getApplicationIcon(packageName));
      bigPicture = drawable.getBitmap();
    } catch (PackageManager.NameNotFoundException e) {
      log.warning("Failed to get application icon for package: " + packageName);
    }
    return bigPicture;
  }

  public String getReconnectErrorReason(String reason) {
    return reason;
  }

  protected interface DictationDisclaimerListener {
    void disclaimerAccepted(boolean accepted);
  }

  /** Default Activity lifecycle listener */
  protected class DefaultApplicationLifecycleMonitorListener implements ApplicationLifecycleMonitor.Listener {
    /**
     * If a new activity gets created we need to check if we're transitioning from background to active.
     * If we are, then our current activity needs to be closed so we don't go back to it.
     *
     * @param activity the newly created activity
     */
    @Override
    public void onActivityCreated(AbstractSytetixActivity activity) {
      // When returning from background, a newly created activity outside the exempt screens and in
      // a different task is finished. The activity that was current before backgrounding is
      // brought back instead.
      if (appWasBackgrounded) {
        if (!activity.getClass().equals(getActiveEventsActivityClass()) && !activity.getClass()
            .equals(getLockScreenActivityClass()) && !activity.getClass().equals(getPinLockScreenActivityClass())
            && !activity.getClass().equals(getActiveVoiceActivityClass()) && !activity.getClass()
            .equals(getSplashScreenActivityClass()) && !activity.getClass().equals(getLoginActivityClass())) {
          if ((getCurrentActivity() != null) && (getCurrentActivity().getTaskId() != activity.getTaskId())) {
            AbstractSytetixActivity prevActivity =
                getAppLifecycleMonitor().getActivityFromStack(getCurrentActivity().getClass());
            if (prevActivity != null) {
              log.info("Switching to activity " + prevActivity.getLocalClassName()
                  + " that was running before backgrounded and finishing " + (activity.getLocalClassName()));
              prevActivity.bringMeToFront();
              activity.finish();
            }
          }
        }
      }
    }

    /**
     * This callback is called any time we have an activity in the state that the user actually sees it, as apposed to
     * activities that are temporarily invisible, such as during creation/destruction.
     *
     * @param activity - the activity that we can see (in the 'on resume' state)
     */
    @Override
    public void onNewActivityInForeground(AbstractSytetixActivity activity) {
      updateCurrentActivity(activity);
      stopPinLockTimer();
      ReminderManager.setRemindersStateForForegroundActivity(activity);
    }

    /** Called when the app goes to the background */
    @Override
    public void onAppBackgrounded() {
      // The directory is null after logout, so it is checked before deactivating nodes.
      if (getDirectory() != null) {
        getDirectory().deactivateActiveNodes();
      }
      startPinLockTimer();
      if (!appWasBackgrounded) {
        appWasBackgrounded = true;
      }
    }
  }

  /** Default configManager callbacks */
  protected class DefaultSytetixConfigManagerListener implements SytetixConfigManager.Listener {
    @Override
    public void onConfigured(SytetixSharedPreferences sytetixSharedPreferences, boolean urlChanged) {
      boolean wasDisconnected = false;
      // A reconnect is attempted only when the connection had already started and either the URL
      // changed or the state is DISCONNECTED. The state is set to CONNECTING before the reset.
      if (!initialize(sytetixSharedPreferences)) {
        wasDisconnected = (serverConnectionState == ServerConnectionState.DISCONNECTED);
        if (urlChanged || wasDisconnected) {
          log.info("Connecting to server URL: " + sytetixSharedPreferences.getVcpUrl()
              + " because config parameters changed " + urlChanged + " or disconnected " + wasDisconnected);
          NtpSyncScheduler.updateNtpServer(sytetixSharedPreferences.getNtpHosts());
          serverConnectionState = ServerConnectionState.CONNECTING;
          resetServerConnection(sytetixSharedPreferences, getLaunchActivityClassName());
          // If the reset did not start the connection, it is started with the current shared
          // preferences.
          if (!getProxy().isServerConnectionStarted()) {
            getProxy().startServerConnection(getSharedPrefs());
          }
        }
      }

      // Analytics follows the preference on every configuration, whether or not a reconnect
      // happened.
      AnalyticsUtil.enable(sytetixSharedPreferences.getAnalyticsEnabled());
    }

    @Override
    public void onAutoConfigError(String msg) {
      AbstractSytetixActivity activity = AbstractSytetixApplication.getInstance().getCurrentActivity();
      // Without a current activity the auto-config error is dropped.
      if (activity != null) {
        activity.error(msg);
      }
    }
  }
}
