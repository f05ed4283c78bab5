/*
 * Adds MDM (managed app restrictions) and configure-with-code handling to the shared configuration
 * manager. configure copies the current restriction values into shared preferences before the base
 * flow runs. createAutoConfigurator then picks the address source in this order: an explicit
 * address list, then the MDM host:port, then the base default. configurationComplete stores the
 * resulting host and port. When no config arrives but a site code or MDM can still take over, it
 * skips the base completion. Under MDM, error 108 starts a network-change listener or flags a
 * retry for the next server connection, and onConnected or connectedToServer then calls configure
 * again. isConfigureWithCodeActive keeps MDM from interfering while a site code is being checked.
 */
package com.sytetix.android.me.configuration;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.rest.AutoConfig;
import com.sytetix.android.lib.rest.AutoConfigurator;
import com.sytetix.android.me.app.SytetixMeApplication;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.app.ApplicationLifecycleMonitor;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.ui.error.ErrorUiUtil;
import com.sytetix.android.ui.interapp.actions.AutoConfigActionInfo;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.util.NetworkChange;
import com.sytetix.android.ui.util.NetworkChangeListener;
import com.sytetix.protocol.util.StringUtil;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.logging.Logger;

public class SytetixMeConfigManager extends SytetixConfigManager implements ConfigureWithCode.ConfigureWithCodeListener, NetworkChange {

    /**
     * The logger is named after SytetixConfigManager, so this class's entries appear under the
     * base class's logger.
     */
    private static Logger log = Logger.getLogger(SytetixConfigManager.class.getName());

    public static final String MDM_VALIDATION_KEY_RESTRICTION_NAME = "mdm_keys";

    /**
     * Explicit addresses for the next attempt. While non-null they take priority in
     * createAutoConfigurator and make readyToAutoConfigure true. configurationComplete resets them
     * to null, so each list serves one attempt.
     */
    private List<InetSocketAddress> configurationsToTry;

    /**
     * Non-null only while listening for connectivity. It is created by configureMdmOnConnection
     * and torn down by clearNetworkChangeListener.
     */
    private NetworkChangeListener networkChangeListener;
    /**
     * Set by onError when a network listener already exists; connectedToServer reads it once and
     * resets it.
     */
    private boolean tryMdmOnServerConnection = false;
    // Used to determine if automatic MDM configuration should occur in the callback for no connection
    private boolean isConfigureWithCodeActive = false;

    public SytetixMeConfigManager(Context appContext, SytetixConfigManager.Listener listener, ApplicationLifecycleMonitor lifeCycleMonitor) {
        super(appContext, listener, lifeCycleMonitor);
    }

    @Override
    public void configure(AbstractSytetixActivity activity, boolean tryLastConfig) {
        log.info("Configure Sytetix Me specifics settings");
        // Restrictions are read before super.configure so the base flow sees the current
        // configuration type and MDM address.
        configureMdmRestrictionValues();
        registerForMdmRestrictionChanges();
        SytetixNotification.enableNonFCMNotificationTracking();
        super.configure(activity, tryLastConfig);
    }

    @Override
    protected AutoConfigurator createAutoConfigurator() {
        log.info("Creating auto-configurator with type: " + getConfigurationType());
        // Order matters: an explicit list overrides MDM, and MDM overrides the base default.
        if (configurationsToTry != null) {
            return new AutoConfigurator(configurationsToTry, sytetixSharedPrefs.getClientType(), new AutoConfigListenerImpl());
        } else if (isConfigurationTypeMdm()) {
            // Expects the stored value in host:port form. For example, "a:8080" gives host "a" and
            // port 8080.
            String mdmServerAutoConfig = AbstractSytetixApplication.getInstance().getSharedPrefs().getMdmServerAutoconfig();
            String host = mdmServerAutoConfig.split(":")[0];
            int port = Integer.parseInt(mdmServerAutoConfig.split(":")[1]);
            return new AutoConfigurator(host, sytetixSharedPrefs.getClientType(), Integer.valueOf(port), new AutoConfigListenerImpl());
        } else {
            return super.createAutoConfigurator();
        }
    }

    @Override
    public void configurationComplete(AutoConfig config) {
        // A failed attempt clears the application's forced same-server update flag.
        if (config == null) {
            ((SytetixMeApplication) AbstractSytetixApplication.getInstance()).setForceSameServerConnectionUpdate(false);
        }
        if (config != null) {
            String prevConfig = getSytetixSharedPrefs().getAutoconfigHostName();
            String clearLocationOnConfig = getSytetixSharedPrefs().getSharedPrefs().getString("vme_clear_location_host", null);
            // The marker is written by setSytetixSharedPrefs and compared against the host stored
            // before the new one overwrites it below.
            if (clearLocationOnConfig != null) {
                // The location name is cleared only when the previous host matches the host
                // recorded by setSytetixSharedPrefs(); the marker is removed either way so it
                // applies once.
                if (clearLocationOnConfig.equals(prevConfig)) {
                    getSytetixSharedPrefs().setLocationName(null);
                }
                setValue("vme_clear_location_host", null);
            }
            getSytetixSharedPrefs().setAutoconfigHostName(config.getHost());
            getSytetixSharedPrefs().setAutoconfigHostPort(config.getPort());
            log.info("Storing auto config host: " + config.getHost() + " and port " + config.getPort());
            // Once a host is stored and MDM is usable, there is no need to keep waiting for a
            // connection.
            if (canConfigureWithMdm()) {
                clearNetworkChangeListener();
            }
        }
        // With a null config, base completion is skipped only when auto config is on and a site
        // code or MDM can still provide a configuration.
        if (config == null && sytetixSharedPrefs.shouldUseAutoConfig() && (shouldStartConfigureWithCode() || canConfigureWithMdm())) {
            // do not call down to super because that would restart the app and that should not happen.
        } else {
            super.configurationComplete(config);
        }
        // clear to reset for future autoconfigs
        configurationsToTry = null;
    }

    @Override
    public void setSytetixSharedPrefs(AutoConfigActionInfo autoConfigActionInfo) {
        super.setSytetixSharedPrefs(autoConfigActionInfo);
        // The host is recorded as the clear-location marker only when a location name is already
        // set; otherwise the marker is cleared.
        setValue("vme_clear_location_host", (getSytetixSharedPrefs().getLocationName() != null) ? autoConfigActionInfo.getHostString() : null);

        // Without a valid port, clear the autoconfig port
        if (autoConfigActionInfo.getPort() < 1) {
            sytetixSharedPrefs.setAutoconfigHostPort(null);
        }
    }

    @Override
    protected void configureMdmRestrictionValues() {
        log.info("Configuring MDM restrictions");
        RestrictionsManager myRestrictionsMgr = (RestrictionsManager) appContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        // Holds the managed configuration an administrator pushed for this app, keyed by
        // restriction name.
        Bundle appRestrictions = myRestrictionsMgr.getApplicationRestrictions();
        String validationKey = "";
        String autoConfig = "";
        if (appRestrictions.containsKey(MDM_VALIDATION_KEY_RESTRICTION_NAME)) {
            validationKey = appRestrictions.getString(MDM_VALIDATION_KEY_RESTRICTION_NAME);
            log.info("MDM Validation key restriction populated: [redacted]");
        } else {
            log.info("MDM Validation key restriction not populated");
        }
        if (appRestrictions.containsKey("server_autoconfig")) {
            autoConfig = appRestrictions.getString("server_autoconfig");
            log.info("MDM server autoconfig restriction populated : " + autoConfig);
        } else {
            log.info("MDM server autoconfig not populated");
        }
        // A null or empty value counts as missing and switches the type to "other".
        boolean autoConfigMissing = !(autoConfig != null && !autoConfig.isEmpty());
        if (autoConfigMissing) {
            setConfigurationTypeOther();
        } else if (!autoConfig.equals(sytetixSharedPrefs.getMdmServerAutoconfig())) {
            switchConfigurationToMdm();
        }

        // Both values are stored even when empty, so removing a restriction also clears the stored
        // value.
        sytetixSharedPrefs.setMdmServerAutoconfig(autoConfig);
        sytetixSharedPrefs.setMdmValidationKey(validationKey);
    }

    /**
     * True only when auto config is on, MDM is not usable, and no host has been stored yet.
     */
    public boolean shouldStartConfigureWithCode() {
        return AbstractSytetixApplication.getInstance().getSharedPrefs().shouldUseAutoConfig() &&
                        !canConfigureWithMdm() && AbstractSytetixApplication.getInstance().getSharedPrefs().getAutoconfigHostName() == null;
    }

    public boolean canConfigureWithMdm() {
        // A running site-code attempt blocks MDM until onConfigurationCompleted resets the flag.
        if (isConfigureWithCodeActive) {
            log.info("Cannot configure with MDM: A site code is being attempted");
            return false;
        } else if (!AbstractSytetixApplication.getInstance().getSharedPrefs().shouldUseAutoConfig()) {
            log.info("Cannot configure with MDM: Manual configuration active");
            return false;
        } else {
            String configurationType = this.getConfigurationType();
            // An empty type or "mdm_server_config" lets MDM apply; any other recorded type, such
            // as one set from an action or a code, overrides it.
            if (StringUtil.isNullOrEmpty(configurationType) || configurationType.equals("mdm_server_config")) {
                boolean canConfig = this.isValidMdmAutoConfigUrl();
                if (!canConfig) {
                    log.info("Error in processing the server address set through MDM, falling back to other config methods.");
                }

                return canConfig;
            } else {
                log.info("Cannot configure with MDM: Last configuration of [" + configurationType + "] is overriding");
                return false;
            }
        }
    }

    @Override
    protected boolean isValidMdmAutoConfigUrl() {
        String autoConfigAddress = AbstractSytetixApplication.getInstance().getSharedPrefs().getMdmServerAutoconfig();
        if (!StringUtil.isNullOrEmpty(autoConfigAddress)) {
            // split drops trailing empty strings. So "a:80" is valid, while "a:" yields one part,
            // and both "a" and "a:x" are rejected, as is ":80" with its empty host.
            String[] parts = autoConfigAddress.split(":");
            if (parts.length == 2) {
                boolean portIsValid = !ErrorUiUtil.didThrowException(() -> Integer.parseInt(parts[1]), NumberFormatException.class);
                return !StringUtil.isNullOrEmpty(parts[0]) && portIsValid;
            }
        }
        return false;
    }

    public void setConfigurationsToTry(List<InetSocketAddress> configurationsToTry) {
        this.configurationsToTry = configurationsToTry;
    }

    @Override
    public boolean readyToAutoConfigure() {
        // Ready when any of three sources exists: explicit addresses, a stored host, or a valid
        // MDM address under the MDM type.
        return configurationsToTry != null || getSytetixSharedPrefs().getAutoconfigHostName() != null ||
               (isConfigurationTypeMdm() && isValidMdmAutoConfigUrl());
    }

    @Override
    public void configureFromAction(AutoConfigActionInfo actionInfo) {
        super.configureFromAction(actionInfo);
        // Since Sytetix Me supports action configuring from both MDM and non-MDM, when
        // configuration comes from an action, we don't want to begin trying to
        // configure from MDM (which could occur if we have a valid MDM configuration).
        // So, we set the configuration type to "other"
        setConfigurationTypeOther();
    }

    @Override
    public void setConfigurationTypeOther() {
        super.setConfigurationTypeOther();
        // Under any non-MDM type, no MDM retry on connectivity is needed, so listening stops.
        clearNetworkChangeListener();
    }

    // --- ConfigureWithCodeListener ---

    @Override
    public void onAutoconfiguringWithNewCode() {
    }

    @Override
    public void onConfigurationCompleted(boolean success, String message) {
        // On success the type becomes "other" so MDM does not replace the code-based setup, and
        // the message is stored as the location name. The active flag clears whether or not the
        // attempt succeeded.
        if (success) {
            setConfigurationTypeOther();
            AbstractSytetixApplication.getInstance().getSharedPrefs().setLocationName(message);
        }
        isConfigureWithCodeActive = false;
    }

    @Override
    public void onConfigureWithCodeError() {
    }

    @Override
    public void onConfiguredWithCodeCancelled() {
    }

    @Override
    public void onCheckingNewConfigurationCode() {
        // Makes canConfigureWithMdm return false until the completion callback runs.
        isConfigureWithCodeActive = true;
    }

    // --- Attempt to configure with MDM ---

    private boolean configureMdmOnConnection() {
        // Returns true only when it starts a new listener. When one already exists it returns
        // false, and onError then falls back to retrying on the next server connection.
        boolean startedConfigListener = false;
        if (networkChangeListener == null) {
            log.info("Config manager will attempt to auto config with MDM upon ANY available connection");
            networkChangeListener = new NetworkChangeListener(this);
            networkChangeListener.listen(appContext);
            startedConfigListener = true;
        }
        return startedConfigListener;
    }

    // --- Connection configuration listeners ---

    public void onLifeCycleResume(SytetixConfigManager.Listener listener) {
        addListener(listener);
    }

    /**
     * Pausing stops network listening, and resuming does not restart it.
     */
    public void onLifeCyclePause(SytetixConfigManager.Listener listener) {
        removeListener(listener);
        clearNetworkChangeListener();
    }

    private void clearNetworkChangeListener() {
        if (networkChangeListener != null) {
            networkChangeListener.stopListening(appContext);
            networkChangeListener = null;
        }
    }

    @Override
    public void onConnected(int networkType) {
        // Reconfigures with no activity and tryLastConfig set, and only while the MDM type is
        // active.
        if (isConfigurationTypeMdm()) {
            // Try again with a network connection
            configure(null, true);
        }
    }

    public void connectedToServer(SytetixConfigManager.Listener listener) {
        if (tryMdmOnServerConnection && isConfigurationTypeMdm()) {
            addListener(listener);
            configure(null, true);
        }
        // Reset whether or not the retry ran, so one error allows at most one retry here.
        tryMdmOnServerConnection = false;
    }

    public boolean onError(String message) {
        boolean configurationHandled = false;
        // Matches by comparing message text with the error_code_108 string resource. A true result
        // tells the caller that MDM handling took over.
        if (isConfigurationTypeMdm() && message.equals(appContext.getString(R.string.error_code_108))) {
            if (!configureMdmOnConnection()) {
                tryMdmOnServerConnection = true;
            }
            configurationHandled = true;
        }
        return configurationHandled;
    }

    public void notifyConfigurationComplete() {
        // Each registered listener is told the configuration is ready, with the flag argument
        // false.
        for (Listener l : listeners) {
            l.onConfigured(sytetixSharedPrefs, false);
        }
    }
}
