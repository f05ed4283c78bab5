/*
 * Process-wide coordinator that turns a site code into a server configuration. A code, typed in
 * the dialog or passed to onCode, is hashed into a DNS service query and sent through the
 * activity's proxy. The answer arrives in onConfigurationResult; on success its addresses go to
 * the config manager, whose onConfigured or onAutoConfigError settles the attempt. The state field
 * records the current step, and an answer that arrives while the activity is paused is kept and
 * replayed by onActivityResume. shouldUseConfigFragment decides whether outcomes go to the dialog
 * or straight to the registered listeners.
 */
package com.sytetix.android.me.configuration;

import android.app.ProgressDialog;

import com.sytetix.android.lib.dns.ConfigurationFromDns;
import com.sytetix.android.lib.dns.DnsRequest;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.app.SytetixMeApplication;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.ui.util.DialogUtil;
import com.sytetix.android.ui.util.EncodingUtil;
import com.sytetix.protocol.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

public class ConfigureWithCode implements ConfigureCodeDialogFragment.ConfigureCodeDialogListener, SytetixConfigManager.Listener {
    private static Logger log = Logger.getLogger(ConfigureWithCode.class.getName());
    /**
     * Together with SERVICE and HASH_PREFIX, this builds every lookup name in getQuery.
     */
    public static String DOMAIN_NAME = "codelookup.example";
    public static String SERVICE = "_sytetix3._tcp";
    public static String HASH_PREFIX = "voalteme:";
    //Singleton
    private static ConfigureWithCode instance;
    //References
    private AbstractSytetixApplication sytetixApplication;
    private AbstractSytetixActivity sytetixActivity;
    //Listener
    private List<ConfigureWithCodeListener> listeners = new ArrayList<ConfigureWithCodeListener>();
    //State
    private ConfigureWithCodeState state = ConfigureWithCodeState.INACTIVE;
    /**
     * Set by onActivityResume and cleared by onActivityPause; results are pushed to the dialog
     * only while it is true.
     */
    private boolean isVisible;
    //For when configuring with a code
    private ConfigureCodeDialogFragment configureCodeDialogFragment;
    /**
     * Non-null while a lookup is outstanding, and any new onCode is refused until reset clears it.
     */
    private DnsRequest configurationRequest;
    private ConfigurationFromDns configurationFromDnsResult;
    /**
     * Null until the config manager answers; true or false then decides between DONE and asking
     * for the code again.
     */
    private Boolean wasAutoConfigSuccessful = null;
    private ProgressDialog progressDialog;
    //Config code
    private String siteCode;
    /**
     * True sends outcomes through the dialog; false closes the progress spinner and reports
     * straight to the listeners.
     */
    private boolean shouldUseConfigFragment;

    private ConfigureWithCode() {

    }

    /**
     * Creates the singleton without binding anything. The application and activity are set only by
     * the three-argument overload, and the activity also by startChangeSite.
     */
    public static ConfigureWithCode getInstance() {
        if (instance == null) {
            instance = new ConfigureWithCode();
        }
        return instance;
    }

    /**
     * Each call replaces the bound application and activity, and adds the listener unless it is
     * null or already present.
     */
    public static ConfigureWithCode getInstance(AbstractSytetixApplication sytetixApplication, AbstractSytetixActivity sytetixActivity, ConfigureWithCodeListener listener) {
        if (instance == null) {
            instance = new ConfigureWithCode();
        }
        instance.sytetixApplication = sytetixApplication;
        instance.sytetixActivity = sytetixActivity;
        instance.addListener(listener);
        return instance;
    }

    /**
     * Drops the references, the dialog, the progress dialog and the listeners. The state and any
     * pending request or result are kept.
     */
    public void clearReference() {
        instance.sytetixActivity = null;
        instance.configureCodeDialogFragment = null;
        instance.sytetixApplication = null;
        instance.progressDialog = null;
        instance.listeners.clear();
        instance.configureCodeDialogFragment = null;
    }

    public void addListener(ConfigureWithCodeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void onActivityResume() {

        isVisible = true;
        // The first-time dialog is shown only when the config manager asks for it, no dialog is
        // held already, and fragment mode is on.
        if (((SytetixMeConfigManager) sytetixApplication.getConfigManager()).shouldStartConfigureWithCode() && configureCodeDialogFragment == null && shouldUseConfigFragment) {
            configureCodeDialogFragment = ConfigureCodeDialogFragment.newInstance(this);
            configureCodeDialogFragment.show(sytetixActivity.getFragmentManager(), null);
            state = ConfigureWithCodeState.GETTING_CODE_FROM_USER;
            log.info("State is GETTING_CODE_FROM_USER");
        }
        // Applies a lookup answer that arrived while the activity was paused.
        if (configurationFromDnsResult != null) {
            onConfigurationRequestCompletedAndVisible();
        }
    }

    /**
     * Closes any open dialog and replaces it with one in change-site mode, bound to the given
     * activity.
     */
    public void startChangeSite(AbstractSytetixActivity sytetixActivity) {
        dismissConfigureCodeDialogFragment();
        this.configureCodeDialogFragment = ConfigureCodeDialogFragment.newInstance(this, true);
        this.sytetixActivity = sytetixActivity;
        this.configureCodeDialogFragment.show(this.sytetixActivity.getFragmentManager(), null);
        state = ConfigureWithCodeState.GETTING_CODE_FROM_USER;
        log.info("State is GETTING_CODE_FROM_USER");
    }

    public void setShouldUseConfigFragment(boolean use) {
        shouldUseConfigFragment = use;
        // Turning fragment mode off also closes and forgets the current dialog.
        if (!use && configureCodeDialogFragment != null) {
            dismissConfigureCodeDialogFragment();
            configureCodeDialogFragment = null;
        }
    }

    public void dismissConfigureCodeDialogFragment() {
        if (configureCodeDialogFragment != null) {
            configureCodeDialogFragment.dismiss();
        }
    }

    @Override
    public void onCode(String code) {
        if (configurationRequest == null) {
            SytetixMeConfigManager config = (SytetixMeConfigManager) sytetixApplication.getConfigManager();
            // An empty code with a valid MDM auto-config URL skips the lookup and configures from
            // MDM instead.
            if (StringUtil.isNullOrEmpty(code) && config.isValidMdmAutoConfigUrl()) {
                dismissConfigureCodeDialogFragment();
                config.switchConfigurationToMdm();
                config.configure(null, true);
            } else {
                siteCode = code;
                // Clears leftovers from a previous attempt, tells listeners a check has started,
                // and moves to REQUESTING_CONFIGURATION before the request goes out.
                onNewConfigure();
                // The spinner is skipped when no activity is bound or the activity is finishing.
                if (sytetixActivity != null && !sytetixActivity.isFinishing()) {
                    progressDialog = DialogUtil.showSpinnerProgressDialog(sytetixActivity);
                    progressDialog.setCancelable(false);
                }
                // Each request gets a random UUID as its id.
                configurationRequest = new DnsRequest(UUID.randomUUID().toString(), getQuery(code), 0);
                sytetixActivity.getProxy().dnsDiscovery(configurationRequest);
            }
        } else {
            // A second code sent while a lookup is outstanding is only logged.
            log.warning("A configure request has not finished.");
        }
    }

    @Override
    public void onDismissed() {
        // Cancelling clears the attempt, stops listening to config manager results, and tells
        // every listener.
        reset();
        ((SytetixMeConfigManager) sytetixApplication.getConfigManager()).removeListener(this);
        for (ConfigureWithCodeListener listener : listeners) {
            listener.onConfiguredWithCodeCancelled();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Lowercased SHA-1 of "voalteme:" plus the code, followed by
     * "._sytetix3._tcp.codelookup.example". For code "1234" that is hash("voalteme:1234") +
     * "._sytetix3._tcp.codelookup.example".
     */
    public static String getQuery(String code) {
        return EncodingUtil.encodeStringSHA1(HASH_PREFIX + code).toLowerCase() + "." + SERVICE + "." + DOMAIN_NAME;
    }

    /**
     * Clears the result, the request and the success flag, and returns to INACTIVE. The site code,
     * listeners and references are kept.
     */
    public void reset() {
        configurationFromDnsResult = null;
        configurationRequest = null;
        wasAutoConfigSuccessful = null;
        state = ConfigureWithCodeState.INACTIVE;
        log.info("State is INACTIVE");
    }

    private void onNewConfigure() {
        reset();
        for (ConfigureWithCodeListener configureWithCodeListener : listeners) {
            configureWithCodeListener.onCheckingNewConfigurationCode();
        }
        state = ConfigureWithCodeState.REQUESTING_CONFIGURATION;
        log.info("State is REQUESTING_CONFIGURATION");
    }

    /**
     * Ends in GETTING_CODE_FROM_USER rather than the INACTIVE that reset leaves, so
     * isRequestingCodeFromUser is true after a failure.
     */
    private void onError() {
        reset();
        for (ConfigureWithCodeListener configureWithCodeListener : listeners) {
            configureWithCodeListener.onConfigureWithCodeError();
        }
        state = ConfigureWithCodeState.GETTING_CODE_FROM_USER;
        log.info("State is GETTING_CODE_FROM_USER");
    }

    public boolean isRequestingCodeFromUser() {
        return state == ConfigureWithCodeState.GETTING_CODE_FROM_USER;
    }

    /**
     * True in any of the three middle states.
     */
    public boolean isActive() {
        return state != ConfigureWithCodeState.DONE && state != ConfigureWithCodeState.INACTIVE;
    }

    public void onConfigurationResult(ConfigurationFromDns configurationFromDnsResult) {
        // Stored even while the activity is paused, so onActivityResume can apply it later.
        this.configurationFromDnsResult = configurationFromDnsResult;
        if (configurationFromDnsResult != null) {
            switch (configurationFromDnsResult.result) {
                // The three failure cases fall through. HOST_NOT_FOUND also forgets the site code;
                // then every failure case clears the forced same-server update and goes back to
                // asking for a code.
                case HOST_NOT_FOUND:
                    log.info("DNS error HOST_NOT_FOUND");
                    siteCode = null;
                case UNRECOVERABLE:
                    log.info("DNS error UNRECOVERABLE");
                case TRY_AGAIN:
                    log.info("DNS error TRY_AGAIN");
                    SytetixMeApplication app = (SytetixMeApplication) AbstractSytetixApplication.getInstance();
                    app.setForceSameServerConnectionUpdate(false);
                    state = ConfigureWithCodeState.GETTING_CODE_FROM_USER;
                    log.info("State is GETTING_CODE_FROM_USER");
                    // If the activity is not visible, the request stays set until a later call of
                    // onConfigurationRequestCompletedAndVisible reaches onError.
                    if (isVisible) {
                        onConfigurationRequestCompletedAndVisible();
                    }
                    // onError has already cleared the result by the time listeners are told, so
                    // the name passed here is null.
                    if (!shouldUseConfigFragment) {
                        dismissProgress();
                        onError();
                        for (ConfigureWithCodeListener listener : listeners) {
                            listener.onConfigurationCompleted(false, getNameFromResult());
                        }
                    }
                    break;
                case SUCCESS:
                    // A SUCCESS with no addresses does nothing, leaving the state at
                    // REQUESTING_CONFIGURATION and the request still set.
                    if (configurationFromDnsResult.inetSocketAddresses != null) {
                        if (!shouldUseConfigFragment) {
                            dismissProgress();
                        }
                        for (ConfigureWithCodeListener listener : listeners) {
                            listener.onAutoconfiguringWithNewCode();
                        }
                        state = ConfigureWithCodeState.REQUESTING_AUTO_CONFIG;
                        log.info("State is REQUESTING_AUTO_CONFIG");
                        SytetixMeConfigManager configManager = (SytetixMeConfigManager) sytetixApplication.getConfigManager();
                        // Registering before configure means the config manager's onConfigured or
                        // onAutoConfigError comes back here.
                        configManager.addListener(this);
                        configManager.setConfigurationsToTry(configurationFromDnsResult.inetSocketAddresses);
                        configManager.configure(sytetixActivity, true);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the name entry of the DNS TXT data, or null when there is no result or no TXT data.
     */
    private String getNameFromResult() {
        if (configurationFromDnsResult != null && configurationFromDnsResult.txtData != null) {
            return configurationFromDnsResult.txtData.get("name");
        }
        return null;
    }

    /**
     * Closes the spinner, then acts on the state. In DONE it stores the name if auto-config
     * succeeded, closes the dialog, reports to the listeners and resets. In GETTING_CODE_FROM_USER
     * it shows the matching error on the dialog.
     */
    private void onConfigurationRequestCompletedAndVisible() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (state == ConfigureWithCodeState.DONE) {
            if (wasAutoConfigSuccessful != null && wasAutoConfigSuccessful) {
                sytetixApplication.getSharedPrefs().setLocationName(getNameFromResult());
            }
            dismissConfigureCodeDialogFragment();
            for (ConfigureWithCodeListener listener : listeners) {
                // A missing outcome is reported as a failure.
                listener.onConfigurationCompleted(wasAutoConfigSuccessful == null ? false : wasAutoConfigSuccessful, getNameFromResult());
            }
            reset();
        } else if (state == ConfigureWithCodeState.GETTING_CODE_FROM_USER) {
            if (configureCodeDialogFragment != null) {
                // A failed lookup shows its own result. A successful lookup whose auto-config then
                // failed refills the code and shows the TRY_AGAIN message.
                if (configurationFromDnsResult.result != null && configurationFromDnsResult.result != ConfigurationFromDns.Result.SUCCESS) {
                    configureCodeDialogFragment.onError(configurationFromDnsResult.result);
                    onError();
                } else if (wasAutoConfigSuccessful != null && !wasAutoConfigSuccessful) {
                    if (siteCode != null) {
                        configureCodeDialogFragment.setSiteCode(siteCode);
                    }
                    configureCodeDialogFragment.onError(ConfigurationFromDns.Result.TRY_AGAIN);
                    onError();
                }
            }
        }
    }

    public void onAutoConfigureResult(boolean success) {
        wasAutoConfigSuccessful = success;
        onAutoConfigureResult();
    }

    public void onAutoConfigureResult() {
        // Acts only while waiting on auto-config with a known outcome, so config callbacks that
        // arrive after DONE or after reset change nothing.
        if (state == ConfigureWithCodeState.REQUESTING_AUTO_CONFIG && wasAutoConfigSuccessful != null) {
            state = wasAutoConfigSuccessful ? ConfigureWithCodeState.DONE : ConfigureWithCodeState.GETTING_CODE_FROM_USER;
            if (isVisible) {
                onConfigurationRequestCompletedAndVisible();
            }
            // In the branch above, reaching DONE, or showing an error on the dialog, calls reset,
            // which nulls the flag and skips this block, so listeners are not told twice. Example:
            // fragment mode is off, the activity is visible and auto-config succeeds. State
            // becomes DONE, the branch above reports and resets, and this check then fails.
            if (!shouldUseConfigFragment && wasAutoConfigSuccessful != null) {
                // Copied first because onError's reset nulls both the flag and the DNS result, so
                // on failure the name passed below is null.
                boolean success = wasAutoConfigSuccessful;
                if (!success) {
                    onError();
                } else {
                    sytetixApplication.getSharedPrefs().setLocationName(getNameFromResult());
                }
                for (ConfigureWithCodeListener listener : listeners) {
                    listener.onConfigurationCompleted(success, getNameFromResult());
                }
            }
        }
    }

    @Override
    public void onConfigured(SytetixSharedPreferences prefs, boolean configChanged) {
        // An explicit false set earlier is kept; only a missing outcome becomes success.
        if (wasAutoConfigSuccessful == null) {
            wasAutoConfigSuccessful = true;
        }
        onAutoConfigureResult();
    }

    @Override
    public void onAutoConfigError(String message) {
        // Any auto-config error counts as a failure, whatever the message says.
        wasAutoConfigSuccessful = false;
        onAutoConfigureResult();
    }

    public void onActivityPause() {
        // From now on, results are held until the next onActivityResume.
        isVisible = false;
    }

    // Enum
    public enum ConfigureWithCodeState {
        /**
         * States advance left to right on success. Any failure returns to GETTING_CODE_FROM_USER,
         * and reset returns to INACTIVE.
         */
        INACTIVE, GETTING_CODE_FROM_USER, REQUESTING_CONFIGURATION, REQUESTING_AUTO_CONFIG, DONE
    }

    // Interfaces
    public interface ConfigureWithCodeListener {
        /**
         * Fired when the lookup for a new code starts.
         */
        void onCheckingNewConfigurationCode();

        /**
         * Fired when the lookup succeeded and its addresses are handed to the config manager.
         */
        void onAutoconfiguringWithNewCode();

        /**
         * The name comes from the TXT data and can be null.
         */
        void onConfigurationCompleted(boolean success, String name);

        /**
         * Fired from onError, after reset.
         */
        void onConfigureWithCodeError();

        /**
         * Fired when the code dialog is dismissed.
         */
        void onConfiguredWithCodeCancelled();

    }

}
