/*
 * Runs app configuration. It fetches an AutoConfig through an AutoConfigurator, copies its fields
 * into the shared preferences and notifies the registered listeners. configure() first reads MDM
 * restriction values through a subclass hook and registers a restrictions receiver once. It then
 * either starts auto-configuration, when the subclass reports it is ready and the activity allows
 * it, or starts the DNS discovery proxy. The response arrives in AutoConfigListenerImpl, which
 * clears progress state, writes the preferences and calls configurationComplete, or reports an
 * error. A preference listener sets a flag when watched settings change; the flag is passed to
 * listeners on the next notification and then reset.
 */
package com.sytetix.android.ui.configuration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.sytetix.android.R;
import com.sytetix.android.lib.rest.AutoConfig;
import com.sytetix.android.lib.rest.AutoConfigListener;
import com.sytetix.android.lib.rest.AutoConfigurator;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.type.ClientGeneratedErrorType;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.app.ApplicationLifecycleMonitor;
import com.sytetix.android.ui.interapp.actions.AutoConfigActionInfo;
import com.sytetix.android.ui.interapp.actions.ConfigActionInfo;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.DialogUtil;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.PresenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Configuration manager for the Sytetix app.  Responsible for auto-configuring the app.
 * Also responsible for getting configurations from MDM.
 */
public abstract class SytetixConfigManager
{
  private static Logger log = Logger.getLogger(SytetixConfigManager.class.getName());

  /**
   * Preference key that records whether the app is configured from MDM or from another source; its
   * stored value is one of the two constants below, or absent.
   */
  protected static final String CONFIGURATION_TYPE_KEY = "com.sytetix.android.me.configuration_type";
  protected static final String OTHER_CONFIGURATION_TYPE = "other_config";
  protected static final String MDM_CONFIGURATION_TYPE = "mdm_server_config";
  protected static final String MDM_SERVER_AUTOCONFIG = "server_autoconfig";
  protected static final String MDM_SERVER_DESIGNATION = "server_designation";

  /**
   * Used by the AutoConfigActionInfo overload of setSytetixSharedPrefs when the action carries a
   * port below 1.
   */
  protected static final int AUTO_CONFIG_DEFAULT_PORT = 80;
  protected static final String CLEAR_LOCATION_CONFIGURE_HOST_KEY = "vme_clear_location_host";

  /**
   * Sentinel for progressMessage meaning no progress dialog is pending; any other value is a
   * string resource id to show.
   */
  private static final int NO_PROGRESS_TO_DISPLAY = -1;

  /**
   * Static, so it is shared by every instance. It is null until the first auto-config response,
   * then holds the success or failure text set in AutoConfigListenerImpl, which
   * autoconfigurationSucceeded compares against.
   */
  private static String autoConfigStatus;

  // True while an auto-configuration request is running.
  protected boolean autoConfigInProgress;
  /**
   * Taken from the most recent configure call. An open dialog is still dismissed on response,
   * and the message is always cleared.
   */
  protected boolean showProgress;

  /**
   * A HashSet, so adding the same listener twice has no effect. Both configurationComplete and the
   * auto-config failure path iterate over every entry.
   */
  protected Set<Listener> listeners = new HashSet<Listener>();

  /**
   * Non-null only between showProgressIfConfiguring opening a dialog and hideConfigProgressIfShown
   * cancelling it; the null check keeps a second dialog from being stacked on the first.
   */
  private ProgressDialog progressDialog;

  /**
   * Stays null until registerForMdmRestrictionChanges runs for the first time; once it is set,
   * later configure calls skip registration.
   */
  private BroadcastReceiver restrictionsReceiver;

  /**
   * Set by autoConfigure when showProgress is true and reset to the sentinel when a response
   * arrives or the progress is dismissed, so a dialog is only offered while a request is
   * outstanding.
   */
  protected int progressMessage = NO_PROGRESS_TO_DISPLAY;

  protected SytetixSharedPreferences sytetixSharedPrefs;

  protected Listener listener;

  protected SharedPrefListener sharedPrefListener;
  /**
   * Set by SharedPrefListener when a watched key changes, passed to each listener by
   * configurationComplete, then cleared there.
   */
  protected boolean serverConnectionParamsChanged;
  protected Context appContext;

  /**
   * Constructor that sets up the config manager to listen to shared prefereces changes. Will
   * trigger re-configuring if certain settings change.
   * @param appContext The application context.
   * @param listener A listener that will get notifications after configuration changes.
   * @param lifecycleMonitor The monitor notifying about activities coming to the foreground.
   */
  public SytetixConfigManager(final Context appContext, final Listener listener,
          final ApplicationLifecycleMonitor lifecycleMonitor)
  {
    // Kept so the preference listener and the restrictions receiver can resolve string resources
    // and register the receiver after the constructor returns.
    this.appContext = appContext;

    this.sytetixSharedPrefs = SytetixSharedPreferences.getInstance(appContext);
    addListener(listener);

    // The listener is held in a field because SharedPreferences keeps only weak references to
    // registered change listeners; without this reference it could be garbage-collected and stop
    // receiving changes.
    this.sharedPrefListener = new SharedPrefListener();
    sytetixSharedPrefs.getSharedPrefs().registerOnSharedPreferenceChangeListener(
        sharedPrefListener);

    // Lets a foreground activity re-send a pending configuration notification when connection
    // settings changed while no configure was running.
    lifecycleMonitor.addListener(new AppLifecycleMonitorListener());
  }

  /**
   * Entry point to configuring the app during start up and login.  It can be called during start
   * up to perform an initial auto configuration if necessary or it can be called on the login
   * screen to perform a re-auto configuration if necessary.
   * @param activity The activity configuration is occurring in.
   * @param showProgress Indicates if a progress dialog should be displayed while autoconfiguring
   */
  public void configure(final AbstractSytetixActivity activity, final boolean showProgress)
  {
    // Stored before autoConfigure runs, because autoConfigure and the response handler read this
    // field rather than a parameter.
    this.showProgress = showProgress;
    // MDM values are read before readyToAutoConfigure is evaluated, so subclass readiness can
    // depend on them.
    configureMdmRestrictionValues();
    registerForMdmRestrictionChanges();

    // A null activity, as passed by configureFromAction, skips the canAutoconfig check; otherwise
    // both conditions must hold.
    if (readyToAutoConfigure() && (activity == null || activity.canAutoconfig()))
    {
      autoConfigure();
    }
    else
    {
      // When auto-configuration is not attempted, the application starts its DNS discovery proxy
      // instead, and no listener is notified from this path.
      AbstractSytetixApplication.getInstance().startProxyForDnsDiscovery();
    }
  }

  /**
   * Subclass decides whether enough settings exist to start auto-configuration; it is also
   * consulted after a failed request to decide whether listeners get a completion call.
   */
  public abstract boolean readyToAutoConfigure();

  public void addListener(final Listener listener)
  {
    listeners.add(listener);
  }

  public void removeListener(final Listener listener)
  {
    listeners.remove(listener);
  }

  /**
   * A new AutoConfigurator is built on every call from the current preferences, so a host or port
   * written just before (as in configureFromAction) is picked up by the next request.
   */
  protected AutoConfigurator createAutoConfigurator()
  {
    log.info("Creating auto-configurator with host port " + sytetixSharedPrefs.getAutoconfigHostName());

    return new AutoConfigurator(sytetixSharedPrefs.getAutoconfigHostName(),
        sytetixSharedPrefs.getClientType(), sytetixSharedPrefs.getAutoconfigHostPort(),
        new AutoConfigListenerImpl());
  }

  protected void autoConfigure()
  {
    // With auto-config disabled, no request is made and listeners are notified at once with a null
    // config, carrying whatever the change flag holds.
    if (sytetixSharedPrefs.shouldUseAutoConfig())
    {
      if (showProgress)
      {
        // The message is set even when a request is already running, so a later
        // showProgressIfConfiguring call can still show the dialog for it.
        progressMessage = R.string.autoconfig_progress_dialog_message;
      }

      // Guards against overlapping requests from repeated configure or retryConfiguration calls;
      // the flag is cleared only when AutoConfigListenerImpl receives a response.
      if (autoConfigInProgress == false)
      {
        autoConfigInProgress = true;

        // The result, success or null, is delivered to the AutoConfigListenerImpl passed in
        // createAutoConfigurator, which clears autoConfigInProgress.
        createAutoConfigurator().execute();

        AnalyticsUtil.trackEvent("Autoconfiguration Started");
      }
    }
    else
    {
      log.info("Autoconfig is disabled in setting so not autoconfiguring");

      configurationComplete(null);
    }
  }

  /**
   * This is used to validate the received auto configuration url.
   * @return Returns true if the configuration is valid for autoconfiguration
   */
  protected boolean isValidMdmAutoConfigUrl()
  {
    // Valid means only that the MDM autoconfig value is neither null nor empty; no format check is
    // made. It reads the application-wide preferences rather than the field.
    return !StringUtil
        .isNullOrEmpty(
                AbstractSytetixApplication.getInstance().getSharedPrefs()
                  .getMdmServerAutoconfig());
  }

  /**
   * Method called when configuration finishes; notifies the listeners.
   * @param config The auto-configuration object; may be null
   */
  public void configurationComplete(final AutoConfig config)
  {
    // Listeners are notified in HashSet order, so no listener may rely on being called before
    // another.
    log.info("App is configured: notifying listeners config params changed " + serverConnectionParamsChanged);

    for (final Listener listener : listeners)
    {
      listener.onConfigured(sytetixSharedPrefs, serverConnectionParamsChanged);
    }

    // Cleared after notifying, so for example a host change sets the flag, the next call reports
    // true, and a call after that reports false unless another watched key changes.
    serverConnectionParamsChanged = false;
  }

  public SytetixSharedPreferences getSytetixSharedPrefs()
  {
    return sytetixSharedPrefs;
  }

  /**
   * Copies an AutoConfig into the preferences; config must be non-null, which the response handler
   * checks. A null field leaves the stored value unchanged, except DSCP values, single sign-on,
   * new alert banner, auto-fill, client retry and video calls, which are reset to a default. All
   * writes run before configurationComplete, so any change flag they raise is reported in that
   * same notification.
   */
  private void setSytetixSharedPrefs(final AutoConfig config)
  {

      log.info("Setting SharedPrefs from AutoConfig");

      if (config.isSecure() != null)
      {
        sytetixSharedPrefs.setSecureConnection(config.isSecure().booleanValue());
      }
      if (config.getHost() != null)
      {
        sytetixSharedPrefs.setVdsHostName(config.getHost());
      }
      if (config.getPort() != null)
      {
        sytetixSharedPrefs.setVdsPort(config.getPort().intValue());
      }
      if (config.getVcpPath() != null)
      {
        sytetixSharedPrefs.setVdsVcpPath(config.getVcpPath());
      }
      if (config.getReconnectMillisInterval() != null)
      {
        sytetixSharedPrefs.setReconnectIntervalMillis(config.getReconnectMillisInterval().intValue());
      }
      if (config.getReconnectTriesForUnexpectedErrors() != null)
      {
        sytetixSharedPrefs.setReconnectMaxTriesForUnexpectedErrors(config.getReconnectTriesForUnexpectedErrors());
      }
      if (config.getReconnectFailureToneRepeats() != null)
      {
        sytetixSharedPrefs.setReconnectFailureToneRepeats(config.getReconnectFailureToneRepeats());
      }
      if (config.getResponseHttpMsTimeout() != null)
      {
        sytetixSharedPrefs.setResponseHttpMsTimeout(config.getResponseHttpMsTimeout().intValue());
      }
      if (config.getResponseSocketMillisTimeout() != null)
      {
        sytetixSharedPrefs.setResponseSocketTimeoutMillis(config.getResponseSocketMillisTimeout()
          .intValue());
      }
      if (config.getOpenSocketMillisTimeout() != null)
      {
        sytetixSharedPrefs.setOpenSocketTimeoutMillis(
            config.getOpenSocketMillisTimeout().intValue());
      }
      if (config.getBackgroundConnectivityMillisDuration() != null)
      {
        sytetixSharedPrefs.setBackgroundConnectivityDurationMillis(config.getBackgroundConnectivityMillisDuration().intValue());
      }

      if (config.getClientLogUploadUrl() != null)
      {
        sytetixSharedPrefs.setLogUploadUrl(config.getClientLogUploadUrl());
      }

      if (config.getClientLogUploadPeriodMins() != null)
      {
        sytetixSharedPrefs.setLogUploadPeriodMins(config.getClientLogUploadPeriodMins());
      }

      if (config.getVVSHost() != null)
      {
        sytetixSharedPrefs.setVvsHost(config.getVVSHost());
      }
      if (config.getVVSPort() != null)
      {
        sytetixSharedPrefs.setVvsPort(config.getVVSPort());
      }
      if (config.getSipDSCP() != null)
      {
          // A missing SIP DSCP resets to 0 rather than keeping the old value; the RTP branch below
          // does the same.
          sytetixSharedPrefs.setSipQosDscp(config.getSipDSCP());
      }
      else
      {
        //use the defualt value
          sytetixSharedPrefs.setSipQosDscp((byte)0);
      }
      if (config.getRTPDSCP() != null)
      {
          sytetixSharedPrefs.setRtpQosDscp(config.getRTPDSCP());
      }
      else
      {
        //use the defualt value
          sytetixSharedPrefs.setRtpQosDscp((byte)0);
      }
      if (config.getRTPLossTimeout() != null)
      {
          sytetixSharedPrefs.setRtpLossTimeout(config.getRTPLossTimeout());
      }
      if (config.getRtpDetectLossTimer() != null)
      {
          sytetixSharedPrefs.setRtpDetectLossTimeout(config.getRtpDetectLossTimer());
      }
      if (config.getVoiceLogLevel() != null)
      {
        sytetixSharedPrefs.setVoiceLogLevel(config.getVoiceLogLevel());
      }
      if (config.voiceLogSipMessages() != null)
      {
        sytetixSharedPrefs.setVoiceLogSip(config.voiceLogSipMessages());
      }
      if (config.voiceUseLogcat() != null)
      {
        sytetixSharedPrefs.setVoiceUseLogcat(config.voiceUseLogcat());
      }

      if (config.getVoicePtime() != null)
      {
        sytetixSharedPrefs.setVoicePTime(config.getVoicePtime());
      }

      if (config.getVoiceEcoCancelOp() != null)
      {
        sytetixSharedPrefs.setVoiceEchoCancelOp(config.getVoiceEcoCancelOp());
      }
      if (config.getVoiceEcoCancelTailLen() != null)
      {
        sytetixSharedPrefs.setVoiceEchoCancelTailLength(config.getVoiceEcoCancelTailLen());
      }

      if (config.getVoicePlayLatency() != null)
      {
        sytetixSharedPrefs.setVoicePlayLat(config.getVoicePlayLatency());
      }

      if (config.getVoiceRecLatency() != null)
      {
        sytetixSharedPrefs.setVoiceRecLat(config.getVoiceRecLatency());
      }

      if (config.getVoiceMediaQuality() != null)
      {
        sytetixSharedPrefs.setVoiceMediaQuality(config.getVoiceMediaQuality());
      }

      if (config.getVoiceOpusComplexity() != null)
      {
        sytetixSharedPrefs.setVoiceOpusComplexity(config.getVoiceOpusComplexity());
      }

      if (config.getVoiceSilkComplexity() != null)
      {
        sytetixSharedPrefs.setVoiceSilkComplexity(config.getVoiceSilkComplexity());
      }
      if (config.getVoiceJBInit() != null)
      {
        sytetixSharedPrefs.setVoiceJBInit(config.getVoiceJBInit());
      }

      if (config.getVoiceJBMinPre() != null)
      {
        sytetixSharedPrefs.setVoiceJBMinPre(config.getVoiceJBMinPre());
      }
      if (config.getVoiceJBMaxPre() != null)
      {
        sytetixSharedPrefs.setVoiceJBMaxPre(config.getVoiceJBMaxPre());
      }
      if (config.getVoiceJBMax() != null)
      {
        sytetixSharedPrefs.setVoiceJBMax(config.getVoiceJBMax());
      }
      if (config.getVoiceCallEstablishmentTimeout() != null)
      {
          sytetixSharedPrefs.setVoiceCallEstablishmentTimeout(config.getVoiceCallEstablishmentTimeout());
      }
      if (config.getVoipSecurity() != null)
      {
        sytetixSharedPrefs.setVoipSecurity(config.getVoipSecurity());
      }

      if (config.getVoiceTransportOptions() != null)
      {
        sytetixSharedPrefs.setVoiceTransportOptions(config.getVoiceTransportOptions());
      }
      if (config.getVoiceVolumeAmp() != null)
      {
        sytetixSharedPrefs.setVoiceVolAmp(config.getVoiceVolumeAmp());
      }
      if (config.getVoiceDelayedMicOpening() != null)
      {
        sytetixSharedPrefs.setVoiceDelayedMic(config.getVoiceDelayedMicOpening());
      }
      if (config.getVoiceIncomingCallReadyVibration() != null)
      {
        sytetixSharedPrefs
          .setVoiceIncomingCallReadyVibration(config.getVoiceIncomingCallReadyVibration());
      }
      if(config.getVoiceAudioSamplingRate() != null)
      {
        sytetixSharedPrefs.setVoiceSamplingRate(config.getVoiceAudioSamplingRate());
      }

      if (config.getSearchLimit() != null)
      {
        sytetixSharedPrefs.setSearchLimit(config.getSearchLimit());
      }

      if (config.getPatientSearchLimit() != null)
      {
        sytetixSharedPrefs.setPatientSearchLimit(config.getPatientSearchLimit());
      }

      if (config.getComposeLimit() != null)
      {
        sytetixSharedPrefs.setComposeLimit(config.getComposeLimit());
      }

      if (config.getBackupLimit() != null)
      {
        sytetixSharedPrefs.setBackupLimit(config.getBackupLimit());
      }

      if (config.getDirLimit() != null)
      {
        sytetixSharedPrefs.setDirLimit(config.getDirLimit());
      }

      if (config.getVcpCompression() != null)
      {
        sytetixSharedPrefs.setVcpCompression(config.getVcpCompression());
      }

      if (config.getAutocorrect() != null)
      {
        sytetixSharedPrefs.setAutocorrect(config.getAutocorrect());
      }
      if (config.getOverridePin() != null)
      {
        sytetixSharedPrefs.setOverridePin(config.getOverridePin());
      }

      if (config.getRequirePin() != null)
      {
        sytetixSharedPrefs.setPinRequired(config.getRequirePin());
      }

      if (config.getPinTimeout() != null)
      {
        sytetixSharedPrefs.setPinTimeout(config.getPinTimeout());
      }

      if (config.getPreferredNumberDisplay() != null)
      {
        sytetixSharedPrefs.setPreferredNumberDisplay(config.getPreferredNumberDisplay());
      }

      if (config.getBusyFailureExponentMax() != null)
      {
        sytetixSharedPrefs.setBusyFailureExponentMax(config.getBusyFailureExponentMax());
      }

      if (config.getBusyFailureMultiplierMillis() != null)
      {
        sytetixSharedPrefs.setBusyFailureMultiplierMillis(config.getBusyFailureMultiplierMillis());
      }

      if (config.getBusyFailureRetryCountBeforeDisplay() != null)
      {
        sytetixSharedPrefs.setBusyFailureCountBeforeDisplay(
            config.getBusyFailureRetryCountBeforeDisplay());
      }

      if (config.getMaxUnconfirmedMessages() != null)
      {
        sytetixSharedPrefs.setMaxUnconfirmedSentMessages(config.getMaxUnconfirmedMessages());
      }

      if (config.getEnableScreenShots() != null)
      {
        sytetixSharedPrefs.setEnableScreenShots(config.getEnableScreenShots());
      }
      if (config.getUseAlarmVolume() != null)
      {
        sytetixSharedPrefs.setUseAlarmVolume(config.getUseAlarmVolume());
      }

      if (config.getAlarmUseInappBrowser() != null)
      {
        sytetixSharedPrefs.setAlarmUseInappBrowser(config.getAlarmUseInappBrowser());
      }
      // The server value for analytics is applied only while auto-config is enabled in settings;
      // the response handler then enables analytics from the stored value.
      if (config.getAnalyticsEnabled() != null && sytetixSharedPrefs.shouldUseAutoConfig())
      {
        sytetixSharedPrefs.setAnalyticsEnabled(config.getAnalyticsEnabled());
      }
      if (config.getAvailablePresenceTypes() != null)
      {
        // Presence types are filtered by the stored client type before saving, so the stored list
        // may be shorter than what the server sent.
        sytetixSharedPrefs.setAvailablePresenceTypes(
            PresenceUtil.filterAvailablePresenceTypes(config.getAvailablePresenceTypes(),
                this.sytetixSharedPrefs.getClientType()));
      }
      if (config.getDisableKeypadUntilConnected() != null)
      {
        sytetixSharedPrefs.setVoiceDisableKeypadUntilConnected(config.getDisableKeypadUntilConnected());
      }
      if(config.getImagesEnabled() != null)
      {
        sytetixSharedPrefs.setImagesEnabled(config.getImagesEnabled());
      }
      if(config.getIntercomEnabled() != null)
      {
        sytetixSharedPrefs.setIntercomEnabled(config.getIntercomEnabled());
      }
      
      if (config.getNtpHosts() != null)
      {
        sytetixSharedPrefs.setNtpHosts(config.getNtpHosts());
      }
      // Use Sytetix VDS IP if not specified explicitly.
      if (config.getNtpHosts() == null || config.getNtpHosts().size() == 0)
      {
        final List<String> ntpList = new ArrayList<String>();
        ntpList.add(sytetixSharedPrefs.getVdsHostName());
        sytetixSharedPrefs.setNtpHosts(ntpList);
      }
      
      if (config.getMuteConversation() != null)
      {
        sytetixSharedPrefs.setMuteConversation(config.getMuteConversation());
      }
      if (config.getPatientsEnhancedView() != null)
      {
        sytetixSharedPrefs.setPatientsEnhancedView(config.getPatientsEnhancedView());
      }
      if (config.getSupportedCodecs() != null)
      {
        sytetixSharedPrefs.setSupportedCodecs(config.getSupportedCodecs());
      }

      if (config.getSelfSelectionLimitRooms() != null)
      {
        sytetixSharedPrefs.setSelfSelectionLimitRooms(config.getSelfSelectionLimitRooms());
      }
      if (config.getSelfSelectionLimitRoles() != null)
      {
        sytetixSharedPrefs.setSelfSelectionLimitRoles(config.getSelfSelectionLimitRoles());
      }
      if (config.getSelfSelectionLimitTargets() != null)
      {
        sytetixSharedPrefs.setSelfSelectionLimitTargets(config.getSelfSelectionLimitTargets());
      }
      if (config.getSelfSelectionLimitTeams() != null)
      {
        sytetixSharedPrefs.setSelfSelectionLimitTeams(config.getSelfSelectionLimitTeams());
      }
      if (config.getSelfSelectionLimitAssignments() != null)
      {
        sytetixSharedPrefs.setSelfSelectionLimitAssignments(config.getSelfSelectionLimitAssignments());
      }

      if (config.getCustomTextTone() != null)
      {
      	sytetixSharedPrefs.setCustomTextTone(config.getCustomTextTone());
      }
      if (config.getOnCallSchedule() != null)
      {
        sytetixSharedPrefs.setOnCallSchedule(config.getOnCallSchedule());
      }
      if (config.getSessionInactivityMins() != null)
      {
        sytetixSharedPrefs.setSessionInactivityTime(config.getSessionInactivityMins());
      }

      if (config.getSingleSignOn() != null)
      {
        sytetixSharedPrefs.setSingleSignOn(config.getSingleSignOn());
      }
      else
      {
        // Passing null to putString removes the key, so a config without single sign-on clears any
        // earlier value; commit writes synchronously.
        sytetixSharedPrefs.getSharedPrefs().edit()
            .putString(appContext.getString(R.string.setting_key_single_sign_on), null)
            .commit();
      }
      if (config.getPatientConversationSubject() != null)
      {
        sytetixSharedPrefs.setPatientConversationSubject(config.getPatientConversationSubject());
      }
      if (config.isDictationEnabled() != null)
      {
        sytetixSharedPrefs.setDictationEnabled(config.isDictationEnabled());
      }
      if(config.isOfflinePreferredNumberDialing() != null)
      {
        sytetixSharedPrefs.setOfflinePreferredNumberDialingEnabled(config.isOfflinePreferredNumberDialing());
      }
      if (config.getNewAlertBanner() != null)
      {
        sytetixSharedPrefs.setNewAlertBanner(config.getNewAlertBanner());
      }
      else
      {
        // The remaining else branches likewise force a feature off when the server omits it, so a
        // reply without these flags turns them off.
        sytetixSharedPrefs.setNewAlertBanner(false);
      }
      if (config.getSingleSignOn() != null)
      {
        sytetixSharedPrefs.setSingleSignOn(config.getSingleSignOn());
      }
      if (config.isOverrideMute() != null)
      {
        sytetixSharedPrefs.setOverrideMuteSwitchFeatureEnabled(config.isOverrideMute());
      }
      if (config.isDisplayLinkedPhoneNumbers() != null)
      {
        sytetixSharedPrefs.setDisplayLinkedPhoneNumbers(config.isDisplayLinkedPhoneNumbers());
      }
      if (config.getInterapp() != null)
      {
        sytetixSharedPrefs.setEhrInterapp(config.getInterapp());
      }
      if (config.getDisplayEhrRole() != null)
      {
        sytetixSharedPrefs.setDisplayEhrRole(config.getDisplayEhrRole());
      }
      if (config.isAutoFillPatientInfoConversation() != null)
      {
        sytetixSharedPrefs.setAutoFillPatientInfoConversation(config.isAutoFillPatientInfoConversation());
      }
      else
      {
        sytetixSharedPrefs.setAutoFillPatientInfoConversation(false);
      }
      if (config.isClientRequestRetryEnabled() != null)
      {
        sytetixSharedPrefs.setClientRequestRetryEnabled(config.isClientRequestRetryEnabled());
      }
      else
      {
        sytetixSharedPrefs.setClientRequestRetryEnabled(false);
      }
      if (config.isVideoCallEnabled() != null)
      {
        sytetixSharedPrefs.setVideoCallEnabled(config.isVideoCallEnabled());
      }
      else
      {
        sytetixSharedPrefs.setVideoCallEnabled(false);
      }
  }

  /**
   * Applies a config action's host and port only when auto-config is disabled; otherwise the
   * action is ignored. The host is written as given. A blank port leaves the stored one, "8080"
   * stores 8080, and a non-numeric port such as "abc" is logged and skipped, keeping the old port.
   */
  public void setSytetixSharedPrefs(final ConfigActionInfo actionInfo)
  {
    if (!sytetixSharedPrefs.shouldUseAutoConfig())
    {
      sytetixSharedPrefs.setVdsHostName(actionInfo.getHost());
      if (!StringUtil.isNullOrEmpty(actionInfo.getPort()))
      {
        try
        {
          sytetixSharedPrefs.setVdsPort(Integer.parseInt(actionInfo.getPort()));
        }
        catch (final NumberFormatException e)
        {
          log.warning("Unable to parse the port value");
        }
      }
    }
  }

  /**
   * Writes the auto-config host and port and turns auto-config on. A port of 0 or any negative
   * value becomes 80, while 443 is stored as is.
   */
  public void setSytetixSharedPrefs(final AutoConfigActionInfo actionInfo)
  {
    sytetixSharedPrefs.setAutoconfigHostName(actionInfo.getHost());
    int port = actionInfo.getPort();
    if (port < 1)
    {
      port = AUTO_CONFIG_DEFAULT_PORT; // port 80 is the default value
    }
    sytetixSharedPrefs.setAutoconfigHostPort(port);
    sytetixSharedPrefs.setUseAutoConfigEnabled(true);
  }

  public void configureFromAction(final AutoConfigActionInfo actionInfo)
  {
    // Preferences are written first so the AutoConfigurator created inside configure uses the new
    // host and port. Passing null skips the activity check, and false means no progress dialog is
    // requested.
    setSytetixSharedPrefs(actionInfo);
    configure(null, false);
  }

  /**
   * Decides whether a preference edit is accepted. An empty autoconfig host is accepted only when
   * a valid MDM autoconfig url exists, and is otherwise rejected by the empty-string rule below.
   * Any other string is accepted when non-empty, and non-string values when non-null.
   */
  protected boolean onPreferenceChangeAttempt(final String key, final Object newValue)
  {
    if (key.equals(appContext.getString(R.string.setting_key_autoconfig_hostname)) &&
        newValue instanceof String)
    {
      /*
       * An empty autoconfig host is accepted when a valid MDM autoconfig url exists;
       * a non-empty one switches the configuration type to "other".
       */
      if (((String) newValue).isEmpty())
      {
        if (isValidMdmAutoConfigUrl())
        {
          return true;
        }
      }
      else
      {
        // Setting the type here happens as a side effect of the check itself, before the method
        // returns its decision.
        setConfigurationTypeOther();
      }
    }

    if (newValue instanceof String)
    {
      return !((String) newValue).isEmpty();
    }

    // For example, a Boolean false is accepted while null is rejected.
    return (newValue == null) ? false : true;
  }

  protected void checkIfShouldUseMdmConfig()
  {
    /*
     * Switch to MDM configuration when no autoconfig host is set
     * and a valid MDM autoconfig url is available.
     */
    final String autoConfigServer = AbstractSytetixApplication.getInstance().getSharedPrefs()
        .getAutoconfigHostName();
    // Null and empty host names are treated alike as no autoconfig host being set.
    if (StringUtil.isNullOrEmpty(autoConfigServer))
    {
      if (isValidMdmAutoConfigUrl())
      {
        // Switching also enables auto-config, so the next configure can use the MDM url.
        switchConfigurationToMdm();
      }
    }

  }

  public void showProgressIfConfiguring(final Activity activity)
  {
    // Opens a dialog only when none is held and a message is pending, so repeated calls from
    // several activities show at most one.
    if (progressDialog == null && progressMessage != NO_PROGRESS_TO_DISPLAY)
    {
      progressDialog = DialogUtil.showProgressDialog(activity, progressMessage);
    }
  }

  public void hideConfigProgressIfShown()
  {
    // The reference is cleared only after cancelling a dialog that is still showing.
    if (progressDialog != null && DialogUtil.isProgressShowing(progressDialog))
    {
      DialogUtil.cancelProgressDialog(progressDialog);
      progressDialog = null;
    }
  }

  protected void dismissConfigProgress()
  {
    log.info("Dismissing configuration progress " + progressDialog);
    // Clearing the message first keeps a later showProgressIfConfiguring from reopening the dialog
    // for a finished request.
    progressMessage = NO_PROGRESS_TO_DISPLAY;
    hideConfigProgressIfShown();
  }

  public void retryConfiguration()
  {
    // Goes through the same in-progress guard, so a retry while a request is running only updates
    // the progress message.
    autoConfigure();
  }



  public void setConfigurationTypeOther()
  {
    setValue(CONFIGURATION_TYPE_KEY, OTHER_CONFIGURATION_TYPE);
  }

  public String getConfigurationType()
  {
    // Returns null when no configuration type has been recorded yet.
    return getSytetixSharedPrefs().getSharedPrefs().getString(CONFIGURATION_TYPE_KEY, null);
  }

  public boolean isConfigurationTypeMdm()
  {
    final String value = getConfigurationType();
    // Null-safe: an unset type counts as not MDM.
    return (value != null && value.equals(MDM_CONFIGURATION_TYPE));
  }

  public void switchConfigurationToMdm()
  {
    setValue(CONFIGURATION_TYPE_KEY, MDM_CONFIGURATION_TYPE);
    // MDM configuration relies on auto-config, so it is enabled together with the type.
    getSytetixSharedPrefs().setUseAutoConfigEnabled(true);
  }

  protected void setValue(final String key, final String value)
  {
    SharedPreferences.Editor editor = getSytetixSharedPrefs().getSharedPrefs().edit();
    editor.putString(key, value);
    // commit is synchronous, so getConfigurationType sees the new value right after this returns.
    editor.commit();
  }

  protected void registerForMdmRestrictionChanges()
  {
      // configure calls this on every run; the early return keeps the receiver registered once.
      if (restrictionsReceiver != null)
      {
        return;
      }
      log.info("Register for MDM validation key changes");
      final IntentFilter restrictionsFilter = new IntentFilter(
          Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);

      restrictionsReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
          log.info("MDM Validation key change received");
          // A restrictions change only re-reads the MDM values; auto-configuration runs again only
          // on a later configure call.
          configureMdmRestrictionValues();
        }
      };

      // Registered on the application context rather than an activity, so it remains registered
      // beyond any single activity.
      appContext.registerReceiver(restrictionsReceiver, restrictionsFilter);
  }

  /**
   * Getting values via standard Android MDM mechanism of restrictions.
   */
  protected abstract void configureMdmRestrictionValues();

  /**
   * Interface to specify what kind of actions an object wanting autoconfiguration events should
   * handle.
   */
  public interface Listener
  {
    /**
     * Called when autoconfiguration succeeds, fails or the configuration changes.
     * @param sharedPrefs The preferences object that contains the auto-config settings
     * @param configChanged Indicates if the config has actually changed, i.e. not first time
     * configuration
     */
    public void onConfigured(final SytetixSharedPreferences sharedPrefs,
            final boolean configChanged);

    /**
     * Called when autoconfiguration fails.
     * @param errorMessage Error message
     */
    public void onAutoConfigError(final String errorMessage);
  }

  /**
   * Listener that tracks whether preference changes are important enough to notify listeners.
   */
  private class SharedPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener
  {

    /**
     * Only raises serverConnectionParamsChanged for the listed keys; it does not start
     * reconfiguration itself. Listeners learn of the change on the next configurationComplete,
     * either from a configure run or from an activity coming to the foreground.
     */
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
    {
      log.info("Shared pref changed: " + key);

      // Each key string is resolved from resources on every change, so the list matches the keys
      // the preference setters write only as long as they use the same resources.
      if (key.equals(appContext.getString(R.string.setting_key_use_autoconfig))
              || key.equals(appContext.getString(R.string.setting_key_hostname))
              || key.equals(appContext.getString(R.string.setting_key_port))
              || key.equals(appContext.getString(R.string.setting_key_secure))
              || key.equals(appContext.getString(R.string.setting_key_domain))
              || key.equals(appContext.getString(R.string.setting_key_client_type))
              || key.equals(appContext.getString(R.string.setting_key_vcp_path))
              || key.equals(appContext.getString(R.string.setting_key_autoconfig_hostname))
              || key.equals(appContext.getString(R.string.setting_key_reconnect_interval_millis))
              || key.equals(appContext.getString(R.string.setting_key_reconnection_max_tries_for_unexpected_errors))
              || key.equals(appContext.getString(R.string.setting_key_reconnection_failure_tone_repeats))
              || key.equals(appContext.getString(R.string.setting_key_response_socket_timeout_millis))
              || key.equals(appContext.getString(R.string.setting_key_open_socket_timeout_millis))
              || key.equals(appContext
                  .getString(R.string.setting_key_background_connectivity_duration_millis))
              || key.equals(appContext.getString(R.string.setting_key_busy_failure_exponent_max))
              || key.equals(
                  appContext.getString(R.string.setting_key_busy_failure_multiplier_millis))
              || key.equals(appContext.getString(R.string.setting_key_unconfirmed_sent_msg_max))
              || key.equals(appContext
                  .getString(R.string.setting_key_busy_failure_retry_count_before_display))
              || key.equals(appContext.getString(R.string.setting_key_ntp_server))
              || key.equals(appContext.getString(R.string.setting_key_vcp_compression))
              || key.equals(appContext.getString(R.string.setting_key_vvs_hostname))
              || key.equals(appContext.getString(R.string.setting_key_vvs_port))
              || key.equals(appContext.getString(R.string.setting_key_voice_log_level))
              || key.equals(appContext.getString(R.string.setting_key_voice_log_sip_messages))
              || key.equals(appContext.getString(R.string.setting_key_voice_use_logcat))
              || key.equals(appContext.getString(R.string.setting_key_voice_use_vad))
              || key.equals(appContext.getString(R.string.setting_key_voice_record_calls))
              || key.equals(
                      appContext.getString(R.string.setting_key_voice_call_recordings_path))
              || key.equals(appContext.getString(R.string.setting_key_sip_qos_dscp))
              || key.equals(appContext.getString(R.string.setting_key_rtp_qos_dscp))
              || key.equals(appContext.getString(R.string.setting_key_rtp_loss_timeout))
              || key.equals(appContext.getString(R.string.setting_key_call_establishment_timeout))
              || key.equals(appContext.getString(R.string.setting_key_voice_echo_cancel_op))
              || key.equals(appContext.getString(R.string.setting_key_voice_echo_cancel_tail_len))
              || key.equals(appContext.getString(R.string.setting_key_voip_security))
              || key.equals(appContext.getString(R.string.setting_key_voice_jb_init))
              || key.equals(appContext.getString(R.string.setting_key_voice_jb_min_pre))
              || key.equals(appContext.getString(R.string.setting_key_voice_jb_max_pre))
              || key.equals(appContext.getString(R.string.setting_key_voice_jb_max))
              || key.equals(appContext.getString(R.string.setting_key_voice_media_quality))
              || key.equals(appContext.getString(R.string.setting_key_voice_ptime))
              || key.equals(appContext.getString(R.string.setting_key_voice_play_latency))
              || key.equals(appContext.getString(R.string.setting_key_voice_rec_latency))
              || key.equals(appContext.getString(R.string.setting_key_voice_volume_amp))
              || key.equals(appContext.getString(R.string.setting_key_voice_transport_options))
              || key.equals(appContext.getString(R.string.setting_key_supported_codecs))
              || key.equals(appContext.getString(R.string.setting_key_voice_sampling_rate))
              || key.equals(appContext.getString(R.string.setting_key_heartbeat))
              || key.equals(appContext.getString(R.string.setting_key_autocorrect_options))
              || key.equals(appContext.getString(R.string.setting_key_update_token))
              || key.equals(appContext.getString(R.string.setting_key_pin_ovveride))
              || key.equals(appContext.getString(R.string.setting_key_pin_required))
              || key.equals(appContext.getString(R.string.setting_key_pin_timeout))
              || key.equals(appContext.getString(R.string.setting_key_refractory_strategy))
              || key.equals(appContext.getString(R.string.setting_key_max_reconnection_attempts))
              || key.equals(appContext.getString(R.string.setting_key_base_refractory_exponent))
              || key.equals(appContext.getString(R.string.setting_key_refractory_manager_class))
              || key.equals(appContext.getString(R.string.setting_key_preferred_number_display))
              || key.equals(appContext
                      .getString(R.string.setting_key_preferred_enable_screen_shots))
              || key.equals(appContext.getString(R.string.setting_key_use_alarm_volume))
              || key.equals(appContext.getString(R.string.setting_key_alarm_use_inapp_browser)))
      {
        serverConnectionParamsChanged = true;
      }
    }
  }

  /**
   * Receives the result of each AutoConfigurator request; a null AutoConfig means the request
   * failed.
   */
  public class AutoConfigListenerImpl implements AutoConfigListener
  {
    public void autoConfigDataReceived(final AutoConfig autoConfig)
    {
      log.info("Autoconfig data received");

      // Cleared before dismissing so no activity can reopen the dialog once a response has
      // arrived, whatever the outcome.
      progressMessage = NO_PROGRESS_TO_DISPLAY;
      // Checks the held dialog as well as the flag, because showProgress holds only the latest
      // configure call's value while a dialog opened by an earlier one may still be showing.
      if (showProgress || progressDialog != null)
      {
        dismissConfigProgress();
      }
      // Cleared before the preferences are written so a listener reacting to the result can start
      // a new request.
      autoConfigInProgress = false;
      if (autoConfig != null)
      {
        // Order matters: preferences are written, then listeners are notified, then analytics is
        // enabled from the value just stored.
        setSytetixSharedPrefs(autoConfig);
        autoConfigStatus = "Autoconfiguration Success";
        configurationComplete(autoConfig);

        AnalyticsUtil.enable(sytetixSharedPrefs.getAnalyticsEnabled());
      }
      else
      {
        autoConfigStatus = "Autoconfiguration Failed";
        // Each listener gets the same error message, built from the client error type for a failed
        // auto-config fetch.
        for (final Listener listener : listeners)
        {
          listener.onAutoConfigError(ErrorUtil.getErrorMessage(appContext, ClientGeneratedErrorType.ERROR_108_GETTING_AUTOCONFIG));
        }

        // Notify the listeners that configuration ended when ready to auto configure.
        if (readyToAutoConfigure())
        {
          configurationComplete(null);
        }
      }

      // Tracked for both outcomes, after the status has been set by one of the branches above.
      AnalyticsUtil.trackEvent(autoConfigStatus);
    }
  }

  /**
   * Reports only the most recent response; it is false before any response and after a failed one.
   */
  public static boolean autoconfigurationSucceeded()
  {
    return (autoConfigStatus != null && autoConfigStatus.equals("Autoconfiguration Success"));
  }

  private class AppLifecycleMonitorListener implements ApplicationLifecycleMonitor.Listener
  {
    @Override
    public void onNewActivityInForeground(final AbstractSytetixActivity activity)
    {
      // Lets settings changed while the app was in use reach listeners when any activity comes
      // forward; configurationComplete resets the flag, so one batch of changes produces one
      // notification.
      if (serverConnectionParamsChanged)
      {
        configurationComplete(null);
      }
    }

    @Override
    public void onAppBackgrounded()
    {

    }

    @Override
    public void onActivityCreated(final AbstractSytetixActivity activity)
    {

    }
  }

}
