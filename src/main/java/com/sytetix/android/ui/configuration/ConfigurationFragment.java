/*
 * Shows a preferences screen built from an XML resource and keeps each field's enabled state and
 * summary in step with the stored values. onCreate inflates the screen and runs setupUI, which
 * passes every preference through preparePreferences and attaches a change listener that asks the
 * config manager to accept or reject each edit. While resumed, the fragment also watches the
 * shared preferences store and routes each changed key: the auto-config key reruns setupUI, call
 * recording toggles the path field, and fine logging and analytics are passed on. The host
 * activity must implement Listener, which receives fine-logging changes and auto-configure
 * requests.
 */
package com.sytetix.android.ui.configuration;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.error.ErrorUiUtil;
import com.sytetix.android.ui.util.AnalyticsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ConfigurationFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Implemented by the host activity, which onAttach checks.
     */
    protected interface Listener {
        void onFineLoggingChanged();
        void autoConfigure();
    }
    private static Logger log = Logger.getLogger(ConfigurationFragment.class.getName());
    private SytetixSharedPreferences sytetixSharedPreferences;
    private Listener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast stops at attach time, not later on the first callback.
            listener = (Listener)activity;
        }catch(ClassCastException e){
            throw new RuntimeException("Activity must implement configuration fragment listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setupUI and enableCallRecordsPathIfNeeded, which look up preferences
        // that exist only once the resource is loaded.
        addPreferencesFromResource(R.xml.preferences);
        sytetixSharedPreferences = AbstractSytetixApplication.getInstance().getSharedPrefs();

        setupUI(false);
        enableCallRecordsPathIfNeeded();
    }

    @Override
    public void onResume() {
        // Registered only between onResume and onPause, so changes made while paused are not
        // routed here.
        sytetixSharedPreferences.getSharedPrefs().registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        sytetixSharedPreferences.getSharedPrefs().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * prefChanged is true only when called because the auto-config key changed; the call from
     * onCreate passes false and so never resets values or starts configuring.
     */
    private void setupUI(boolean prefChanged) {
        boolean areAutoConfiguration=sytetixSharedPreferences.shouldUseAutoConfig();
        // Turning auto config on unchecks call recording and sets fine logging on for non-release
        // builds or off for release ones. It then tells the host to update logging and run auto
        // configuration.
        if (prefChanged && areAutoConfiguration) {
            ((CheckBoxPreference) findPreference(getString(R.string.setting_key_voice_record_calls)))
                    .setChecked(false);
            ((CheckBoxPreference) findPreference(getString(R.string.setting_key_fine_logging)))
                    .setChecked(!sytetixSharedPreferences.isReleaseBuild());
            listener.onFineLoggingChanged();
            listener.autoConfigure();
        }
        String prefIgnoredMessage= super.getActivity().getString(R.string.pref_not_saved)+"\n"+super.getActivity().getString(R.string.error_field_required);
        // With auto config on, ordinary preferences are disabled so their values come from the
        // configuration manager; the message tells the user why a rejected edit was not kept.
        preparePreferences(super.getPreferenceScreen(),!areAutoConfiguration, new PopulatedPreferenceChangeListener(prefIgnoredMessage));
        ((CheckBoxPreference) findPreference(getString(R.string.setting_key_analytics)))
                .setChecked(sytetixSharedPreferences.getAnalyticsEnabled());
    }

    /**
     * The recordings path field is editable only while call recording is on.
     */
    private void enableCallRecordsPathIfNeeded() {
        boolean isEnabled=sytetixSharedPreferences.getVoiceRecordCalls();
        Preference pref = findPreference(getString(R.string.setting_key_voice_call_recordings_path));
        pref.setEnabled(isEnabled);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        log.info("Shared pref changed: "+key+" auto config enabled: "+sytetixSharedPreferences.shouldUseAutoConfig());
        // This key is compared ignoring case, while the others need an exact match.
        if (key.equalsIgnoreCase(getActivity().getString(R.string.setting_key_use_autoconfig))) {
            setupUI(true);
        } else if (key.equals(getString(R.string.setting_key_voice_record_calls))) {
            enableCallRecordsPathIfNeeded();
        } else if (key.equals(getString(R.string.setting_key_fine_logging))) {
            listener.onFineLoggingChanged();
        } else if(key.equals(getString(R.string.setting_key_analytics))) {
            // The default is parsed from a string resource, so only the text "true" (in any case)
            // gives true; any other text means off.
            AnalyticsUtil.enable(sharedPreferences.getBoolean(key, Boolean.valueOf(getActivity().getString(R.string.setting_default_analytics))));
        }
        else {
            // Any other key only refreshes its summary, and only for text fields.
            Preference pref = super.findPreference(key);
            if (pref instanceof EditTextPreference) {
                setPreferenceSummaryToValue(pref,sharedPreferences);
            }
        }
    }

    /**
     * Reads the stored string under the preference's key, or an empty string if none is stored,
     * and shows it as the summary.
     */
    public static void setPreferenceSummaryToValue(Preference pref,SharedPreferences sharedPreferenceStore) {
        String value = sharedPreferenceStore.getString((pref).getKey(), "");
            (pref).setSummary(value);
    }

    /**
     * Applies key-based rules to every leaf preference under the group, recursing into nested
     * groups. Example: "sound_disabled" also contains "enabled", so the "disabled" test must come
     * first; that key is forced off, "vpn_enabled" is forced on, and any other key follows
     * shouldBeEnabled. A key containing "hidden" is removed, whatever its enabled state.
     */
    public static void preparePreferences(PreferenceGroup currentGroup, boolean shouldBeEnabled,
                                          Preference.OnPreferenceChangeListener listener) {
        List<Preference> toRemove = new ArrayList<Preference>();
        for (int childIndex = 0; childIndex < currentGroup.getPreferenceCount(); childIndex++) {
            Preference currentPref = currentGroup.getPreference(childIndex);
            if (currentPref instanceof PreferenceGroup) {
                preparePreferences((PreferenceGroup) currentPref, shouldBeEnabled, listener);
            } else {
                if (currentPref.getKey().contains("disabled")) {
                    currentPref.setEnabled(false);
                } else if (currentPref.getKey().contains("enabled")) {
                    currentPref.setEnabled(true);
                } else {
                    currentPref.setEnabled(shouldBeEnabled);
                }
                if (currentPref.getKey().contains("hidden")) {
                    toRemove.add(currentPref);
                }
                if (listener != null) {
                    currentPref.setOnPreferenceChangeListener(listener);
                }
                if (currentPref instanceof EditTextPreference) {
                    setPreferenceSummaryToValue(currentPref,currentGroup.getSharedPreferences());
                }
            }
        }
        // Removal waits until the loop ends, because removing during it would shift the indexes
        // and skip the next child; each recursive call removes its own group's hidden children.
        for (Preference pref : toRemove) {
            currentGroup.removePreference(pref);
        }
    }


    /**
     * A preference change listener that lets the config manager accept or reject
     * the new value and shows an error dialog when it is rejected.
     */
    private static class PopulatedPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

        /**
         * Shown whenever the config manager rejects a value.
         */
        String prefNotSavedMessage;
        public PopulatedPreferenceChangeListener(String prefNotSavedMessage){
            this.prefNotSavedMessage=prefNotSavedMessage;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Returning false makes the framework discard the new value, so a rejected edit is
            // never stored and the dialog explains why.
            boolean changed= AbstractSytetixApplication.getInstance().getConfigManager().onPreferenceChangeAttempt(preference.getKey(), value);
            if (!changed){
               ErrorUiUtil.showErrorAckDialog(prefNotSavedMessage);
            }
            return changed;
        }
    }

}
