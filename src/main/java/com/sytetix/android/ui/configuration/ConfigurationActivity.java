/*
 * Hosts the settings screen by placing a ConfigurationFragment over the whole content area and
 * answering its two callbacks. It also ties a shared config manager's progress display to the time
 * this screen is visible. The manager is fetched in onCreate and then used by back, resume, pause
 * and auto-configure. The other base-class hooks return false or null or do nothing, so this
 * screen takes no part in in-app messaging, lock screens or server events.
 */
package com.sytetix.android.ui.configuration;

import android.os.Bundle;

import com.sytetix.android.lib.system.SytetixLogging;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;

import java.util.logging.Level;

public class ConfigurationActivity extends AbstractSytetixActivity implements ConfigurationFragment.Listener,
        TwoButtonDialogFragment.TwoButtonMessageDialogListener {

    private SytetixConfigManager configManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first in onCreate, because onResume, onBackPressed and autoConfigure all use it
        // without a null check.
        configManager = AbstractSytetixApplication.getInstance().getConfigManager();
        getFragmentManager().beginTransaction().replace(android.R.id.content, new ConfigurationFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        // Runs before super so the check happens while the activity is still in place, before it
        // finishes.
        configManager.checkIfShouldUseMdmConfig();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the hide in onPause, so the progress display exists only while this screen
        // is in front.
        configManager.showProgressIfConfiguring(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        configManager.hideConfigProgressIfShown();
    }

    @Override
    protected boolean doesPermitInAppMessaging() {
        return false;
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String target) {
        return null;
    }

    @Override
    public void disconnectedFromServer(String reason) {

    }

    @Override
    public void disconnectedByServer(String reason) {

    }

    @Override
    public boolean canDisplayLockScreen() {
        return false;
    }

    @Override
    public boolean canDisplayPinLock() {
        return false;
    }

    @Override
    public void serverBusy(boolean busyState) {

    }

    @Override
    public void onDialogPositiveAction(String dialogTag, Object data) {

    }

    @Override
    public void onDialogNegativeAction(String dialogTag, Object data) {

    }

    @Override
    public boolean canDisplayActiveEventsOnResume() {
        return false;
    }

    @Override
    public void onFineLoggingChanged() {
        // FINEST when fine logging is on, otherwise INFO.
        SytetixLogging.setLoggingLevel(getSharedPrefs().isFineLogging() ? Level.FINEST : Level.INFO);
        // The proxy can be absent, in which case only the local log level changes.
        if (getProxy() != null) {
            getProxy().logRawServerMessages(getSharedPrefs().isFineLogging());
        }
    }

    @Override
    public void autoConfigure() {
        configManager.checkIfShouldUseMdmConfig();
        // The MDM check runs first so that configure works from its outcome; progress is then
        // shown if configuring is under way.
        configManager.configure(this, true);
        configManager.showProgressIfConfiguring(this);
    }
}
