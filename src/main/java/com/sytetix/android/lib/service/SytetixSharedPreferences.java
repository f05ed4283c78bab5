/*
 * Keeps the library's settings in one SharedPreferences store and gives each setting a typed
 * getter and setter, using a string resource as the key. Most numeric and text settings are saved
 * as strings and read back through getStringPrefValue. When a key has never been written, that
 * method falls back to a matching setting_default_ resource. If the value is still unset, it
 * either logs a warning and yields null or throws, depending on whether the setting is required.
 * Boolean, int, float and string-set settings are read directly with a fixed or resource default,
 * and structured values such as presence types and sign-on configuration are stored as JSON text.
 * A lazily created static instance is shared through getInstance, and building any instance first
 * brings the stored build information in line with the UserAgent.
 */
package com.sytetix.android.lib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sytetix.android.lib.R;
import com.sytetix.android.lib.system.AndroidUserAgent;
import com.sytetix.android.lib.system.UserAgent;
import com.sytetix.android.util.DeviceFileUtil;
import com.sytetix.android.util.ImageUtil;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.util.UrlUtil;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.datamodel.AvailablePresenceType;
import com.sytetix.protocol.vap.datamodel.EhrInterApp;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.SSOConfiguration;
import com.sytetix.protocol.vap.datamodel.SsoProviderType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Persists SYTETIX-specific app settings.
 * <p/>
 * Default values are kept inside the xml resources. Each pref "label" must
 * follow the pattern: setting_key_label, setting_default_label in order to
 * work.
 */
public class SytetixSharedPreferences {

    /**
     * Prefixes swapped by getDefaultValueForLabel. A key resource whose name contains setting_key
     * is mapped to the default resource with setting_default in its place.
     */
    private static final String SETTINGS_DEF_VALUE_STARTING = "setting_default";
    private static final String SETTINGS_KEY_STARTING = "setting_key";

    /**
     * Feature bits stored as one int by setSupportedFeatures. Each is a distinct power of two (1,
     * 2, 4, 8), so several can be combined: voice plus text is 1 | 4 = 5.
     */
    public static final int SUPPORT_ALARMS = 2;
    public static final int SUPPORT_RESTART_APP = 8;
    public static final int SUPPORT_TEXT = 4;
    public static final int SUPPORT_VOICE = 1;

    /**
     * Store behind every persisted setting, obtained once in the constructor from the
     * PreferenceInitializer. Protected so subclasses can read and write it directly.
     */
    protected SharedPreferences sharedPrefs;

    /**
     * The context and its Resources turn R.string ids into key strings and locate default-value
     * resources by name.
     */
    protected Context appContext;
    protected Resources resources;

    private static Logger log = Logger
            .getLogger(SytetixSharedPreferences.class.getName());

    /**
     * Shared instance, created on the first getInstance(Context) call. getInstance() only returns
     * it and yields null until then.
     */
    private static SytetixSharedPreferences instance;

    /**
     * Source of the app, library and device facts that setBuildInfo copies into preferences.
     */
    private UserAgent userAgent;
    /**
     * Serializes presence types, presence, sign-on configuration and the selected provider to JSON
     * text and back.
     */
    private JsonUtil jsonUtil;

    /**
     * Constructor for the shared preferences.
     *
     * @param appContext            that contains the resources.
     * @param preferenceInitializer used to obtain the shared preferences
     * @param userAgent             provides the build information
     */
    public SytetixSharedPreferences(Context appContext,
                                   PreferenceInitializer preferenceInitializer,
                                   UserAgent userAgent) {

        this.appContext = appContext;
        this.resources = appContext.getResources();
        this.userAgent = userAgent;
        // The date pattern, with milliseconds and a literal Z suffix, is handed to JsonUtil for
        // its conversions.
        this.jsonUtil = new JsonUtil("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        this.sharedPrefs = preferenceInitializer.initialize(appContext);
        // Runs last because it reads and writes through resources and sharedPrefs; calling it
        // before those fields are assigned would dereference null.
        setBuildInfo();
    }

    /**
     * Retrieve singleton instance using default objects. Overriding functions
     * should use their own objects
     *
     * @param context Application context
     * @return singleton instance
     */
    public static SytetixSharedPreferences getInstance(Context context) {

        // Only the first call's context is used; once the instance exists, later calls return it
        // whatever context they pass.
        if (instance == null) {
            instance = new SytetixSharedPreferences(context,
                    new SytetixPreferenceInitializer(new DefaultPreferenceProvider()),
                    new AndroidUserAgent(context));
        }
        return instance;
    }

    /**
     * Must be called after first use of getInstance(Context) in order to work
     *
     * @return active instance
     */
    public static SytetixSharedPreferences getInstance() {
        // Callers must have called getInstance(Context) at least once before, otherwise this
        // returns null.
        return instance;
    }

    /**
     * Register a change listener for the shared preferences.
     *
     * @param listener object
     */
    public void registerSharedPrefsListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The listener is attached to the underlying store, so change callbacks carry the resolved
        // key string, not the resource id.
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Copies the UserAgent's build facts into preferences. Only values that differ from what the
     * getters currently return are written, and each change is logged. Because the constructor
     * calls this, every new instance resyncs these keys before it is used.
     */
    public void setBuildInfo() {

        String appName = userAgent.getAppName();
        String appVersion = userAgent.getAppVersion();
        String libSytetixVersion = userAgent.getLibSytetixVersion();
        String vapVersion = userAgent.getVapVersion();
        String deviceId = userAgent.getDeviceId();
        boolean isExternalBuild = userAgent.isExternalBuild();
        boolean isReleaseBuild = userAgent.isReleaseBuild();

        // The comparison uses the getter, which already applies any setting_default_ resource. A
        // resource default equal to the agent's value therefore causes no write.
        if (!getAppName().equals(appName)) {
            log.info("App name changed from " + getAppName() + " to " + appName);
            setPrefValue(R.string.setting_key_app_name, appName);
        }
        if (!getAppVersion().equals(appVersion)) {
            log.info("App version changed from " + getAppVersion() + " to " + appVersion);
            setPrefValue(R.string.setting_key_app_version, appVersion);
        }
        if (!getLibSytetixVersion().equals(libSytetixVersion)) {
            log.info("libSytetix version changed from " + getLibSytetixVersion() + " to " + libSytetixVersion);
            setPrefValue(R.string.setting_key_libvoalte_version, libSytetixVersion);
        }
        if (!getVapVersion().equals(vapVersion)) {
            log.info("VAP version changed from " + getVapVersion() + " to " + vapVersion);
            setPrefValue(R.string.setting_key_vap_version, vapVersion);
        }
        // isExternalBuild reads true when the key is absent. An agent reporting false therefore
        // always gets written on first run, while an agent reporting true leaves the key absent
        // but still reads true.
        if (isExternalBuild() != isExternalBuild) {
            log.info("External build changed from " + isExternalBuild() + " to " + isExternalBuild);
            setPrefValue(R.string.setting_key_external_build, isExternalBuild);
        }
        // isReleaseBuild reads false when absent, so only a release build triggers a write on
        // first run.
        if (isReleaseBuild() != isReleaseBuild) {
            log.info("Release build changed from " + isReleaseBuild() + " to " + isReleaseBuild);
            setPrefValue(R.string.setting_key_release_build, isReleaseBuild);
        }
        // Checked for null first because the warn-only getter returns null when no id is stored
        // and no default resource exists. In that case the agent's id is written.
        if (getDeviceId() == null || !getDeviceId().equals(deviceId)) {
            log.info("Device ID changed from " + getDeviceId() + " to " + deviceId);
            setPrefValue(R.string.setting_key_device_id, deviceId);
        }
        // Fine logging follows the build type only while autoconfig is on (default true): a
        // release build turns it off and any other build turns it on. Example: isReleaseBuild
        // false with stored fine logging false gives false != true, so true is written.
        if (shouldUseAutoConfig() && isFineLogging() != !isReleaseBuild) {
            log.info("Fine logging changed from " + isFineLogging() + " to " + !isReleaseBuild);
            setPrefValue(R.string.setting_key_fine_logging, !isReleaseBuild);
        }
    }

    /**
     * Get and throw if required preferences are missing or are not in the correct
     * format.
     */
    public void checkRequiredParams() {
        // Both lookups take the throwing path and their results are discarded. The call therefore
        // fails fast with a RuntimeException when the host name or client type is unset or
        // resolves to the unset sentinel.
        getVdsHostName();
        getClientType();
    }

    /**
     * Last attempt to retrieve default preference label:
     * <p/>
     * setting_default_<label>
     * <p/>
     * If that attempt fails we cannot read the default pref and we return null
     *
     * @param prefLabelResourceId used to generate the name of the corresponding
     *                            default label
     * @return null if the default cannot be read
     */
    private String getDefaultValueForLabel(int prefLabelResourceId) {

        // getResourceName returns the package-qualified name, such as
        // package:string/setting_key_port. After the prefix swap it becomes
        // package:string/setting_default_port, which getIdentifier resolves as a fully qualified
        // name.
        String packageName = appContext.getPackageName();
        String prefLabel = resources.getResourceName(prefLabelResourceId);
        if (prefLabel != null) {
            // replaceAll treats the prefix as a regular expression, but it contains no
            // metacharacters, so every literal occurrence is replaced.
            String defName = prefLabel.replaceAll(SETTINGS_KEY_STARTING,
                    SETTINGS_DEF_VALUE_STARTING);
            int defValueId = resources.getIdentifier(defName, "string",
                    packageName);
            // getIdentifier returns 0 when no default resource has that name, and getString(0)
            // then throws NotFoundException. That exception is caught here, so a missing default
            // ends in a null result.
            try {
                return resources.getString(defValueId);
            } catch (Resources.NotFoundException e) {
                log.warning(defName + " not found.");
            }
        }
        return null;
    }

    /**
     * Get the string resource describing a preference, report a warning if it's missing
     *
     * @param resId id of resource
     * @return null if no resource exists for the id
     */
    private String getStringResOrWarn(int resId) {
        // Turns the resource id into the preference key string that getStringPrefValue uses for
        // both the read and the contains check.
        String stringPref = resources.getString(resId);
        if (stringPref == null) {
            String message = "Couldn't find String resource with ID " + resId;
            log.warning(message);
            return null;
        }
        return stringPref;
    }

    /**
     * Log a warning message, or throw an exception with it
     *
     * @param warnOnly true to only log the message, false to throw an exception
     * @param message  Message to log or display in the exception
     * @return null
     */
    private String warnOrThrow(boolean warnOnly, String message) {
        // Required settings pass warnOnly false and get an unchecked RuntimeException. Optional
        // ones get a logged warning and a null result, which getStringPrefValue hands straight
        // back to its caller.
        if (!warnOnly) {
            throw new RuntimeException(message);
        }
        log.warning(message);
        return null;
    }

    /**
     * Retrieves the value of a pref (or it's default).
     * Warns or throws if the retrieved value wasn't set or is
     * "not set".
     *
     * @param prefLabelResourceId Id of resource String
     * @param warnOnly            is false if the absence of the preference should throw an exception
     * @return null if there's no preference and only a warning is given
     */
    protected String getStringPrefValue(int prefLabelResourceId, boolean warnOnly) {
        // Lookup order: the stored value, then the setting_default_ resource when the key was
        // never written, then a rejection of empty text and of the unset sentinel resource.
        String prefLabel = getStringResOrWarn(prefLabelResourceId);
        String result = sharedPrefs.getString(prefLabel, "");
        // contains() separates a never-written key from one that holds a value. Only a
        // never-written key consults resource defaults. Example: if setting_key_port was never
        // written and setting_default_port exists, that resource's text becomes the result.
        if (!sharedPrefs.contains(prefLabel)) {
            result = getDefaultValueForLabel(prefLabelResourceId);
            if (result == null) {
                String message = "Trying to get non existing preference "
                        + prefLabel + " and with no default value.";
                return warnOrThrow(warnOnly, message);
            }
            sharedPrefs.edit().putString(prefLabel, result);
        }

        /*
        * labels that indicate that the setting is not set are unset when retrieved
         */
        if (result.isEmpty() || result.equals(resources.getString(R.string.setting_default_unset))) {
            String message = prefLabel + " is not set in SharedPreferences";
            return warnOrThrow(warnOnly, message);
        }

        return result;
    }

    /**
     * Warn-only lookup; yields null when the setting is unset.
     */
    private String getStringPrefValueOrWarn(int resId) {
        return getStringPrefValue(resId, true);
    }

    /**
     * Required lookup; throws RuntimeException when the setting is unset.
     */
    private String getStringPrefValueOrExcept(int resId) {
        return getStringPrefValue(resId, false);
    }

    /**
     * Boolean read with a fixed false default. Unlike the string path, it never consults
     * setting_default_ resources.
     */
    public boolean getBooleanPrefValue(int prefLabelResourceId) {
        String prefLabel = resources.getString(prefLabelResourceId);
        return sharedPrefs.getBoolean(prefLabel, false);
    }

    /**
     * Stores <code>value</code> into the preference specified by
     * <code>prefId</code>.
     *
     * @param prefId id of resource, must be String
     * @return true if successful
     */
    protected boolean setPrefValue(int prefId, String value) {
        // commit() writes synchronously and returns whether the change reached storage. Per the
        // SharedPreferences contract, a null value removes the key, so the next string read falls
        // back to resource defaults.
        String propertyName = resources.getString(prefId);
        return sharedPrefs.edit().putString(propertyName, value).commit();
    }

    /**
     * Stored with putInt, so the key must be read with getInt. Reading it as a string would throw
     * ClassCastException.
     */
    private boolean setPrefValue(int prefId, int value) {
        String propertyName = resources.getString(prefId);
        return sharedPrefs.edit().putInt(propertyName, value).commit();
    }

    /**
     * The boxed argument is unboxed for putBoolean, so passing null throws NullPointerException.
     */
    private boolean setPrefValue(int prefId, Boolean value) {
        String propertyName = resources.getString(prefId);
        return sharedPrefs.edit().putBoolean(propertyName, value).commit();
    }

    /**
     * Float keys written here must be read with getFloat, as getOverrideMuteVolume does.
     */
    private boolean setPrefValue(int prefId, Float value) {
        String propertyName = resources.getString(prefId);
        return sharedPrefs.edit().putFloat(propertyName, value).commit();
    }

    /**
     * Get flag that tells us whether this is the first time the application runs
     *
     * @return true by default when application 1st runs.
     */
    public boolean isFirstTimeRun() {
        // Reads true when the key is absent, so a fresh install reports a first run until
        // setFirstTimeRun(false) is stored.
        return sharedPrefs.getBoolean(
                resources.getString(R.string.setting_key_first_time_run), true);
    }

    public boolean setFirstTimeRun(boolean newFirstTimeRun) {
        return setPrefValue(R.string.setting_key_first_time_run,
                newFirstTimeRun);
    }

    /**
     * Plain boolean with a false default; it decides whether getVdsWebsocketUrl builds a secure
     * URI.
     */
    public boolean isSecureConnection() {
        return sharedPrefs.getBoolean(
                resources.getString(R.string.setting_key_secure), false);
    }

    public boolean setSecureConnection(boolean secure) {
        return setPrefValue(R.string.setting_key_secure, secure);
    }

    /**
     * Required, so the result is never null here; surrounding whitespace is trimmed before use in
     * URLs.
     */
    public String getVdsHostName() {
        return getStringPrefValueOrExcept(
                R.string.setting_key_hostname).trim();
    }

    public boolean setVdsHostName(String hostName) {
        // The NTP server preference is overwritten with the same host before the host name is
        // saved. The returned flag reflects only the host name write.
        setNtpServer(hostName);
        return setPrefValue(R.string.setting_key_hostname, hostName);
    }

    /**
     * Optional; null when neither a stored value nor a usable default exists.
     */
    public String getAutoconfigHostName() {
        return getStringPrefValueOrWarn(
                R.string.setting_key_autoconfig_hostname);
    }

    public Integer getAutoconfigHostPort() {
        // Null when unset. A stored value that is not a decimal integer makes Integer.valueOf
        // throw NumberFormatException.
        String value = getStringPrefValueOrWarn(R.string.setting_key_autoconfig_port);
        return value != null ? Integer.valueOf(value) : null;
    }

    public boolean setAutoconfigHostName(String hostName) {
        return setPrefValue(R.string.setting_key_autoconfig_hostname, hostName);
    }

    public boolean setLocationName(String locationName) {
        return setPrefValue(R.string.setting_key_location_name, locationName);
    }

    public String getLocationName() {
        return getStringPrefValueOrWarn(R.string.setting_key_location_name);
    }

    public boolean setAutoconfigHostPort(Integer port) {
        // A null port is written as a null string, which removes the key. Later reads then fall
        // back to the default resource or return null.
        if (port != null) {
            return setPrefValue(R.string.setting_key_autoconfig_port, port.toString());
        }
        return setPrefValue(R.string.setting_key_autoconfig_port, (String) null);
    }

    public int getVdsPort() {
        // Required and parsed from the decimal text that setVdsPort writes. Unset throws
        // RuntimeException, and non-numeric text throws NumberFormatException.
        return Integer.valueOf(getStringPrefValueOrExcept(R.string.setting_key_port));
    }

    public boolean setVdsPort(int port) {
        return setPrefValue(R.string.setting_key_port, String.valueOf(port));
    }

    public String getVdsVcpPath() {
        // Optional path segment appended to the WebSocket URI by getVcpUrl.
        return getStringPrefValueOrWarn(R.string.setting_key_vcp_path);
    }

    public boolean setVdsVcpPath(String vcpPath) {
        return setPrefValue(R.string.setting_key_vcp_path, vcpPath);
    }

    /**
     * Domain value that is stored in the shared preferences.
     *
     * @return current domain.
     */
    public String getDomain() {
        return getStringPrefValueOrWarn(R.string.setting_key_domain);
    }

    public String getClientType() {
        // Required. Also used by checkRequiredParams and as the key for default presence types.
        return getStringPrefValueOrExcept(R.string.setting_key_client_type);
    }

    public void setClientType(String clientTypeRes) {
        // The result of the write is discarded, so callers cannot detect a failed commit.
        setPrefValue(R.string.setting_key_client_type, clientTypeRes);
    }

    /**
     * Return app name
     *
     * @return app name
     */
    public String getAppName() {
        // The build-info getters are warn-only; setBuildInfo compares their results with the
        // UserAgent's values.
        return getStringPrefValueOrWarn(R.string.setting_key_app_name);
    }

    /**
     * Return app version
     *
     * @return app version
     */
    public String getAppVersion() {
        return getStringPrefValueOrWarn(R.string.setting_key_app_version);
    }

    /**
     * Return libSytetix version
     */
    public String getLibSytetixVersion() {
        // Reads the key that setBuildInfo writes for the library version, named as it stands in
        // resources.
        return getStringPrefValueOrWarn(R.string.setting_key_libvoalte_version);
    }

    /**
     * Return VAP version
     */
    public String getVapVersion() {
        return getStringPrefValueOrWarn(R.string.setting_key_vap_version);
    }

    /**
     * Return device ID
     *
     * @return device ID or null if there is none
     */
    public String getDeviceId() {
        return getStringPrefValueOrWarn(R.string.setting_key_device_id);
    }

    /**
     * Check if this is a external release build or not. Default is external
     *
     * @return true if external release build and false if it is not
     */
    public boolean isExternalBuild() {
        // Reads true when absent; setBuildInfo writes false for internal builds.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_external_build), true);
    }

    /**
     * Check if this is a release build or not
     *
     * @return true if this is a release build, false if it isn't
     */
    public boolean isReleaseBuild() {
        // Reads false when absent. Besides setBuildInfo, this flag gates URL logging in
        // getImageUploadUrl.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_release_build), false);
    }

    /**
     * Indicates if the Pin must be requested or not.
     *
     * @return true if the pin should be required, false otherwise.
     */
    public boolean isPinRequired() {

        // Written by setPinRequired; false when never set.
        return sharedPrefs.getBoolean(
                resources.getString(R.string.setting_key_pin_required), false);
    }

    /**
     * Indicates if the Pin has been set at login time.
     *
     * @return true if device has security lock on at login time
     */
    public boolean wasDevicePinSetAtLoginTime() {
        // Written by setDevicePinSet at login; false when never set.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_device_pin_set), false);
    }

    /**
     * Indicates if the Pin override flag is set.
     *
     * @return true if the pin override flag is set.
     */
    public boolean isPinOverride() {

        // The key name is used as it stands in resources; setOverridePin and
        // savePinOverrideAtLogin use the same key.
        return sharedPrefs.getBoolean(
                resources.getString(R.string.setting_key_pin_ovveride), false);
    }

    /**
     * Returns the Pin timeout value. If the value returned is -1, means that has
     * not been set to any value.
     *
     * @return the Pin timeout value.
     */
    public Integer getPinTimeout() {

        // Written with putInt through setPinTimeout's int overload; -1 marks a value that was
        // never set.
        return sharedPrefs.getInt(resources.getString(R.string.setting_key_pin_timeout), -1);
    }

    public String getVdsImageUploadPath() {
        // Optional path turned into an HTTP URL by getImageUploadUrl.
        return getStringPrefValueOrWarn(R.string.setting_key_image_upload_path);
    }

    public String getVdsRestBasePath() {
        return getStringPrefValueOrWarn(R.string.setting_key_rest_base_path);
    }

    private String getVdsWebsocketUrl(String endpointPath) {
        // Combines the secure flag, host and port into a WebSocket URI. Host and port are
        // required, so an unset value throws before UrlUtil is reached.
        return UrlUtil.buildWebSocketUri(isSecureConnection(), getVdsHostName(),
                getVdsPort(), endpointPath);
    }

    private String getRestUrl(String path, String sessionId) {
        // The HTTP URL is derived from the WebSocket URI, so REST calls share its host, port and
        // security choice. The session parameter is added only when a session id is given.
        String url = UrlUtil.convertWsUrlToHttp(getVdsWebsocketUrl(path));
        if (sessionId != null) {
            return ImageUtil.addSessionParamToUrl(url, sessionId);
        }
        return url;
    }

    /**
     * @return VCP WebSocket URL
     */
    public String getVcpUrl() {
        // Built and logged on every call; nothing is cached.
        String vcpUrl = getVdsWebsocketUrl(getVdsVcpPath());
        log.info("VCP WebSocket URL read from preferences: " + vcpUrl);
        return vcpUrl;
    }

    /**
     * @return Image upload URL
     */
    public String getImageUploadUrl(String sessionId) {
        String imageUploadUrl = getRestUrl(getVdsImageUploadPath(), sessionId);
        // Logged only while the stored release-build flag is false. The logged text includes the
        // session parameter when one was passed.
        if (!isReleaseBuild()) {
            log.info("image upload URL read from preferences: " + imageUploadUrl);
        }
        return imageUploadUrl;
    }

    /**
     * @return REST base URL
     */
    public String getRestBaseUrl() {
        // No session id is passed, so the REST base URL never carries a session parameter.
        String offlineSessionId = null;
        String restBaseUrl = getRestUrl(getVdsRestBasePath(), offlineSessionId);
        log.info("REST base URL read from preferences: " + restBaseUrl);
        return restBaseUrl;
    }

    public String getLogUploadUrl() {
        // Stored as a complete URL rather than built from host and port like the other server
        // URLs.
        return getStringPrefValueOrWarn(R.string.setting_key_log_upload_url);
    }

    public boolean setLogUploadUrl(String uploadUrl) {
        return setPrefValue(R.string.setting_key_log_upload_url, uploadUrl);
    }

    public int getLogUploadPeriodMins() {
        // Required; minutes stored as decimal text by setLogUploadPeriodMins.
        return Integer.parseInt(getStringPrefValueOrExcept(
                R.string.setting_key_log_upload_period_mins));
    }

    public boolean setLogUploadPeriodMins(int logUploadPeriodMins) {
        return setPrefValue(R.string.setting_key_log_upload_period_mins,
                String.valueOf(logUploadPeriodMins));
    }

    public long getReconnectIntervalMillis() {
        // An unset value gives null from the warn-only lookup, and Long.parseLong then throws
        // NumberFormatException.
        return Long.parseLong(getStringPrefValueOrWarn(
                R.string.setting_key_reconnect_interval_millis));
    }

    public boolean setReconnectIntervalMillis(long reconnectIntervalMillis) {
        return setPrefValue(R.string.setting_key_reconnect_interval_millis,
                String.valueOf(reconnectIntervalMillis));
    }

    public int getReconnectMaxTriesForUnexpectedErrors() {
        // Parsed like the other counters; the value is written by
        // setReconnectMaxTriesForUnexpectedErrors as decimal text.
        return Integer.parseInt(getStringPrefValueOrWarn(
                R.string.setting_key_reconnection_max_tries_for_unexpected_errors));
    }

    public boolean setReconnectMaxTriesForUnexpectedErrors(int maxReconnectionTries) {
        return setPrefValue(R.string.setting_key_reconnection_max_tries_for_unexpected_errors,
                String.valueOf(maxReconnectionTries));
    }

    public int getReconnectFailureToneRepeats() {
        // Count of tone repeats stored as decimal text and read through the warn-only path.
        return Integer.parseInt(getStringPrefValueOrWarn(
                R.string.setting_key_reconnection_failure_tone_repeats));
    }

    public boolean setReconnectFailureToneRepeats(int failureToneRepeat) {
        return setPrefValue(R.string.setting_key_reconnection_failure_tone_repeats,
                String.valueOf(failureToneRepeat));
    }

    public boolean setResponseHttpMsTimeout(long httpResponseTimeout) {
        // Milliseconds stored as decimal text; read back by getResponseHttpMsTimeout with
        // Long.parseLong.
        return setPrefValue(R.string.setting_key_response_http_ms_timeout_millis,
                String.valueOf(httpResponseTimeout));
    }

    public long getResponseHttpMsTimeout() {
        return Long.parseLong(getStringPrefValueOrWarn(
                R.string.setting_key_response_http_ms_timeout_millis));
    }

    public long getResponseSocketTimeoutMillis() {
        // Socket response timeout in milliseconds, read and parsed the same way as the HTTP
        // timeout.
        return Long.parseLong(getStringPrefValueOrWarn(
                R.string.setting_key_response_socket_timeout_millis));
    }

    public boolean setResponseSocketTimeoutMillis(long responseSocketTimeoutMillis) {
        return setPrefValue(R.string.setting_key_response_socket_timeout_millis,
                String.valueOf(responseSocketTimeoutMillis));
    }

    public long getOpenSocketTimeoutMillis() {
        // Socket open timeout in milliseconds, stored by setOpenSocketTimeoutMillis.
        return Long.parseLong(getStringPrefValueOrWarn(
                R.string.setting_key_open_socket_timeout_millis));
    }

    public boolean setOpenSocketTimeoutMillis(long socketOpenTimeoutMillis) {
        return setPrefValue(R.string.setting_key_open_socket_timeout_millis,
                String.valueOf(socketOpenTimeoutMillis));
    }

    public long getBackgroundConnectivityDurationMillis() {
        // Duration in milliseconds, stored as decimal text and parsed as a long.
        return Long.parseLong(getStringPrefValueOrWarn(
                R.string.setting_key_background_connectivity_duration_millis));
    }

    public boolean setBackgroundConnectivityDurationMillis(long durationMillis) {
        return setPrefValue(R.string.setting_key_background_connectivity_duration_millis,
                String.valueOf(durationMillis));
    }

    public Integer getBusyFailureExponentMax() {
        // Required; the parsed int is returned boxed.
        return Integer.parseInt(getStringPrefValueOrExcept(
                R.string.setting_key_busy_failure_exponent_max));
    }

    public boolean setBusyFailureExponentMax(int exponentMax) {
        return setPrefValue(R.string.setting_key_busy_failure_exponent_max,
                String.valueOf(exponentMax));
    }

    public int getBusyFailureMultiplierMillis() {
        // Warn-only, unlike its sibling getBusyFailureExponentMax, which throws when unset.
        return Integer.parseInt(getStringPrefValueOrWarn(
                R.string.setting_key_busy_failure_multiplier_millis));
    }

    public boolean setBusyFailureMultiplierMillis(int multiplierMillis) {
        return setPrefValue(R.string.setting_key_busy_failure_multiplier_millis,
                String.valueOf(multiplierMillis));
    }

    public Integer getMaxUnconfirmedSentMessages() {
        // Required limit; throws RuntimeException when neither stored nor defaulted.
        return Integer.parseInt(getStringPrefValueOrExcept(
                R.string.setting_key_unconfirmed_sent_msg_max));
    }

    public boolean setMaxUnconfirmedSentMessages(int maxUnconfirmedMessages) {
        return setPrefValue(R.string.setting_key_unconfirmed_sent_msg_max,
                String.valueOf(maxUnconfirmedMessages));
    }

    public Integer getBusyFailureCountBeforeDisplay() {
        // Required retry count, stored as decimal text by setBusyFailureCountBeforeDisplay.
        return Integer.parseInt(getStringPrefValueOrExcept(
                R.string.setting_key_busy_failure_retry_count_before_display));
    }

    public boolean setBusyFailureCountBeforeDisplay(int exponentCountBeforeDisplay) {
        return setPrefValue(R.string.setting_key_busy_failure_retry_count_before_display,
                String.valueOf(exponentCountBeforeDisplay));
    }

    public String getNtpServer() {
        // Also overwritten with the VDS host whenever setVdsHostName runs.
        return getStringPrefValueOrWarn(R.string.setting_key_ntp_server);
    }

    public boolean setNtpServer(String ntpServer) {
        return setPrefValue(R.string.setting_key_ntp_server, ntpServer);
    }

    public Integer getPatientSearchLimit() {
        // The limits that follow (patient search, search, backup, compose, directory) are all
        // required integers stored as decimal text.
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_search_patient_limit));
    }

    public boolean setPatientSearchLimit(int numOfPatients) {
        return setPrefValue(R.string.setting_key_search_patient_limit, String.valueOf(numOfPatients));
    }

    public Integer getSearchLimit() {
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_search_limit));
    }

    public boolean setSearchLimit(int numOfResults) {
        return setPrefValue(R.string.setting_key_search_limit, String.valueOf(numOfResults));
    }

    public Integer getBackupLimit() {
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_backup_limit));
    }

    public boolean setBackupLimit(int numOfResults) {
        return setPrefValue(R.string.setting_key_backup_limit, String.valueOf(numOfResults));
    }

    public Integer getComposeLimit() {
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_compose_limit));
    }

    public boolean setComposeLimit(int numOfResults) {
        return setPrefValue(R.string.setting_key_compose_limit, String.valueOf(numOfResults));
    }

    public Integer getDirLimit() {
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_dir_limit));
    }

    public boolean setDirLimit(int numOfResults) {
        return setPrefValue(R.string.setting_key_dir_limit, String.valueOf(numOfResults));
    }

    public boolean getVcpCompression() {
        // Boolean read with a true default when never written.
        return sharedPrefs.getBoolean(
                resources.getString(R.string.setting_key_vcp_compression), true);
    }

    public boolean setVcpCompression(boolean vcpCompression) {
        return setPrefValue(R.string.setting_key_vcp_compression,
                vcpCompression);
    }

    public boolean shouldUseAutoConfig() {
        // Reads true when absent. setBuildInfo manages fine logging only while this is true.
        return sharedPrefs.getBoolean(
                resources.getString(R.string.setting_key_use_autoconfig), true);
    }

    public boolean setUseAutoConfigEnabled(boolean useAutoConfig) {
        return setPrefValue(R.string.setting_key_use_autoconfig, useAutoConfig);
    }

    public String getVvsHost() {
        String vvsHost = getStringPrefValueOrWarn(R.string.setting_key_vvs_hostname);
        // Trimmed only when present; null passes through unchanged.
        return vvsHost != null ? vvsHost.trim() : vvsHost;
    }

    public boolean setVvsHost(String vvsHost) {
        return setPrefValue(R.string.setting_key_vvs_hostname, vvsHost);
    }

    public Integer getVvsPort() {
        // Required integer port for the voice server host.
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_vvs_port));
    }

    public boolean setVvsPort(int vvsPort) {
        return setPrefValue(R.string.setting_key_vvs_port, String.valueOf(vvsPort));
    }

    public Byte getRtpQosDscp() {
        // Byte.parseByte accepts -128 to 127. The setter writes String.valueOf(byte), so values it
        // stores always parse back.
        return Byte.parseByte(getStringPrefValueOrWarn(R.string.setting_key_rtp_qos_dscp));
    }

    public boolean setRtpQosDscp(byte qosDscp) {
        return setPrefValue(R.string.setting_key_rtp_qos_dscp, String.valueOf(qosDscp));
    }

    public Byte getSipQosDscp() {
        // Same storage and range as the RTP value, under the SIP key.
        return Byte.parseByte(getStringPrefValueOrWarn(R.string.setting_key_sip_qos_dscp));
    }

    public boolean setSipQosDscp(byte qosDscp) {
        return setPrefValue(R.string.setting_key_sip_qos_dscp, String.valueOf(qosDscp));
    }

    public Integer getRtpLossTimeout() {
        // Required integer timeout stored as decimal text.
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_rtp_loss_timeout));
    }

    public boolean setRtpLossTimeout(int lossTimeout) {
        return setPrefValue(R.string.setting_key_rtp_loss_timeout, String.valueOf(lossTimeout));
    }

    public Integer getRtpDetectLossTimer() {
        // Read from the key that setRtpDetectLossTimeout writes.
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_rtp_detect_loss_timeout));
    }

    public boolean setRtpDetectLossTimeout(int detectLossTimeout) {
        return setPrefValue(R.string.setting_key_rtp_detect_loss_timeout, String.valueOf(detectLossTimeout));
    }

    public Integer getVoiceCallEstablishmentTimeoutSec() {
        // Seconds, as the method name states; required.
        return Integer.parseInt(getStringPrefValueOrExcept(
                R.string.setting_key_call_establishment_timeout));
    }

    public boolean setVoiceCallEstablishmentTimeout(int callEstablishmentTimeoutSec) {
        return setPrefValue(R.string.setting_key_call_establishment_timeout,
                String.valueOf(callEstablishmentTimeoutSec));
    }

    public Integer getVoiceTransportOptions() {
        // Required integer treated as a set of flags by its users.
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_transport_options));
    }

    public boolean setVoiceTransportOptions(int flags) {
        return setPrefValue(R.string.setting_key_voice_transport_options, String.valueOf(flags));
    }

    public Integer getVoiceEchoCancelOp() {
        // Required integer stored as decimal text by setVoiceEchoCancelOp.
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_echo_cancel_op));
    }

    public boolean setVoiceEchoCancelOp(int flags) {
        return setPrefValue(R.string.setting_key_voice_echo_cancel_op, String.valueOf(flags));
    }

    public Integer getVoiceEchoCancelTailLength() {
        return Integer.parseInt(getStringPrefValueOrExcept(
                R.string.setting_key_voice_echo_cancel_tail_len));
    }

    public boolean setVoiceEchoCancelTailLength(int length) {
        return setPrefValue(R.string.setting_key_voice_echo_cancel_tail_len, String.valueOf(length));
    }

    public boolean getVoipSecurity() {
        // Read as a boolean rather than through the string path. The default comes from the
        // setting_default_voip_security resource parsed with Boolean.valueOf, which gives true
        // only for the text true in any letter case.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_voip_security),
                Boolean.valueOf(resources.getString(R.string.setting_default_voip_security)));
    }

    public boolean setVoipSecurity(boolean voipSecurity) {
        return setPrefValue(R.string.setting_key_voip_security, voipSecurity);
    }

    public boolean getAutocorrect() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_autocorrect_options), false);
    }

    public boolean setAutocorrect(boolean autocorrect) {
        return setPrefValue(R.string.setting_key_autocorrect_options, autocorrect);
    }

    /**
     * Sets the Pin override flag.
     *
     * @param pin the new pin override flag.
     * @return true if the flag was set successfully.
     */
    public boolean setOverridePin(boolean pin) {

        // Writes the key read by isPinOverride and copied by savePinOverrideAtLogin.
        return setPrefValue(R.string.setting_key_pin_ovveride, pin);
    }

    /**
     * Sets the value if the Pin authorization is required.
     *
     * @param enabled true to enable pin protection.
     * @return true if value was set successfully.
     */
    public boolean setPinRequired(boolean enabled) {
        return setPrefValue(R.string.setting_key_pin_required, enabled);
    }

    /**
     * Sets the flag indicating the device has at least one security lock
     *
     * @param pinIsSet true if the device has a security lock
     * @return true if value was set successfully.
     */
    public boolean setDevicePinSet(boolean pinIsSet) {
        // Logged before the write so the login-time lock state appears in logs even if the commit
        // fails.
        log.info("Device has security lock at login " + pinIsSet);
        return setPrefValue(R.string.setting_key_device_pin_set, pinIsSet);
    }

    /**
     * Sets the timeout for pin activation.
     *
     * @param timeout the timeout to be set.
     * @return true if the timeout was set successfully.
     */
    public boolean setPinTimeout(Integer timeout) {
        // The Integer argument resolves to the int overload by unboxing, so it is stored with
        // putInt to match getPinTimeout's getInt. A null argument throws NullPointerException.
        return setPrefValue(R.string.setting_key_pin_timeout, timeout);
    }

    public Integer getVoiceJBInit() {
        // The jitter-buffer and latency settings that follow are required integers stored as
        // decimal text, each paired with a setter writing String.valueOf.
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_jb_init));
    }

    public boolean setVoiceJBInit(int jitterBufferInit) {
        return setPrefValue(R.string.setting_key_voice_jb_init,
                String.valueOf(jitterBufferInit));
    }

    public Integer getVoiceJBMinPre() {
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_jb_min_pre));
    }

    public boolean setVoiceJBMinPre(int jitterBufferMinPre) {
        return setPrefValue(R.string.setting_key_voice_jb_min_pre, String.valueOf(jitterBufferMinPre));
    }

    public Integer getVoiceJBMaxPre() {
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_jb_max_pre));
    }

    public boolean setVoiceJBMaxPre(int jitterBufferMaxPre) {
        return setPrefValue(R.string.setting_key_voice_jb_max_pre, String.valueOf(jitterBufferMaxPre));
    }

    public Integer getVoiceJBMax() {
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_jb_max));
    }

    public boolean setVoiceJBMax(int jitterBufferMax) {
        return setPrefValue(R.string.setting_key_voice_jb_max, String.valueOf(jitterBufferMax));
    }

    public Integer getVoicePlayLat() {
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_play_latency));
    }

    public boolean setVoicePlayLat(int playLatency) {
        return setPrefValue(R.string.setting_key_voice_play_latency, String.valueOf(playLatency));
    }

    public Integer getVoiceRecLat() {
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_rec_latency));
    }

    public boolean setVoiceRecLat(int recordLatency) {
        return setPrefValue(R.string.setting_key_voice_rec_latency, String.valueOf(recordLatency));
    }

    /**
     * Required integer stored by setVoicePTime as decimal text.
     */
    public Integer getVoicePTime() {
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_ptime));
    }

    public boolean setVoicePTime(int ptime) {
        return setPrefValue(R.string.setting_key_voice_ptime, String.valueOf(ptime));
    }

    public Integer getVoiceMediaQuality() {
        // Required percentage stored as decimal text.
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_media_quality));
    }

    public boolean setVoiceMediaQuality(int percentage) {
        return setPrefValue(R.string.setting_key_voice_media_quality, String.valueOf(percentage));
    }

    public Integer getVoiceOpusComplexity() {
        // Required percentage for the complexity setting, stored as decimal text.
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_opus_complexity));
    }

    public boolean setVoiceOpusComplexity(int percentage) {
        return setPrefValue(R.string.setting_key_voice_opus_complexity, String.valueOf(percentage));
    }

    public Integer getVoiceSilkComplexity() {
        // Same storage as the Opus complexity under its own key.
        return Integer.parseInt(getStringPrefValueOrExcept(R.string.setting_key_voice_silk_complexity));
    }

    public boolean setVoiceSilkComplexity(int percentage) {
        return setPrefValue(R.string.setting_key_voice_silk_complexity, String.valueOf(percentage));
    }

    public Float getVoiceVolAmp() {
        // Warn-only text parsed with Float.parseFloat; an unset value reaches the parser as null
        // and throws NullPointerException.
        return Float.parseFloat(getStringPrefValueOrWarn(R.string.setting_key_voice_volume_amp));
    }

    public boolean setVoiceVolAmp(float volAmp) {
        return setPrefValue(R.string.setting_key_voice_volume_amp, String.valueOf(volAmp));
    }

    public int getVoiceLogLevel() {
        // Required integer parsed with Integer.valueOf and unboxed to int.
        return Integer.valueOf(getStringPrefValueOrExcept(R.string.setting_key_voice_log_level));
    }

    public boolean setVoiceLogLevel(int logLevel) {
        return setPrefValue(R.string.setting_key_voice_log_level, String.valueOf(logLevel));
    }

    public boolean getVoiceLogSip() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_voice_log_sip_messages), false);
    }

    public boolean setVoiceLogSip(boolean logSip) {
        return setPrefValue(R.string.setting_key_voice_log_sip_messages, logSip);
    }

    public boolean isFineLogging() {
        // In this class only setBuildInfo writes this key, and only while autoconfig is enabled.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_fine_logging), false);
    }

    public boolean getVoiceUseLogcat() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_voice_use_logcat), false);
    }

    public boolean setVoiceUseLogcat(boolean logCat) {
        return setPrefValue(R.string.setting_key_voice_use_logcat, logCat);
    }

    /**
     * Retrieve supported features code from shared preferences
     *
     * @return supported features code that must be parsed using SUPPORT_* bitwise
     */
    public int getSupportedFeatures() {
        // Required. When no value or default is available, this and isFeatureSupported throw
        // RuntimeException instead of reporting a feature as unsupported.
        return Integer.valueOf(getStringPrefValueOrExcept(R.string.setting_key_supported_features));
    }

    /**
     * Set supported features code on shared preferences
     *
     * @param supportedFeaturesCode to set the supported features code
     * @return true if save was successful. False otherwise
     */
    public boolean setSupportedFeatures(int supportedFeaturesCode) {
        return setPrefValue(R.string.setting_key_supported_features, String.valueOf(supportedFeaturesCode));
    }

    /**
     * Check whether or not a feature is supported. The bitwise provided to this method must match
     * a "SUPPORT_TEXT", etc. constant.
     *
     * @param supportFeatureConstant to check if supported
     * @return true if supported. False otherwise
     */
    public boolean isFeatureSupported(int supportFeatureConstant) {
        // Masks the stored bits with the requested constant. Example: stored 5 (voice 1 | text 4)
        // with SUPPORT_TEXT gives 4 & 5 = 4, so true; SUPPORT_ALARMS gives 2 & 5 = 0, so false.
        return (supportFeatureConstant & getSupportedFeatures()) != 0;
    }

    /**
     * Get stored boolean value for whether or not this client should send heartbeat
     * registration messages.
     *
     * @return true if it should, and false if it should not
     */
    public boolean isClientHeartbeatEnabled() {
        // Reads true when absent, so heartbeats are on until explicitly disabled.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_heartbeat), true);
    }

    /**
     * Set the stored boolean value for whether or not this client should send heartbeat
     * registration messages.
     *
     * @param clientHeartbeat whether the client should send heartbeat registration
     * @return true if the setting was saved successfully. False otherwise
     */
    public boolean setClientHeartbeat(boolean clientHeartbeat) {
        return setPrefValue(R.string.setting_key_heartbeat, clientHeartbeat);
    }

    public String getFcmToken() {
        // Warn-only lookup: null when no token is stored and no default resource exists.
        return getStringPrefValue(R.string.setting_key_fcm_token, true);
    }

    public boolean setFcmToken(String fcmToken) {
        return setPrefValue(R.string.setting_key_fcm_token, fcmToken);
    }

    public boolean getUpdateToken() {
        // Boolean with a false default through getBooleanPrefValue.
        return getBooleanPrefValue(R.string.setting_key_update_token);
    }

    public boolean setUpdateToken(Boolean updateToken) {
        return setPrefValue(R.string.setting_key_update_token, updateToken);
    }

    public Integer getRefractoryStrategy() {
        // Null-checked before parsing, so an unset value returns null rather than throwing.
        String stringStrategy = getStringPrefValueOrWarn(R.string.setting_key_refractory_strategy);
        if (stringStrategy == null) {
            return null;
        }
        return Integer.parseInt(stringStrategy);
    }

    public boolean setRefractoryStrategy(int strategy) {
        return setPrefValue(R.string.setting_key_refractory_strategy,
                String.valueOf(strategy));
    }

    public Integer getMaxReconnectionAttempts() {
        // Same null-tolerant parse as getRefractoryStrategy.
        String stringValue = getStringPrefValueOrWarn(R.string.setting_key_max_reconnection_attempts);
        if (stringValue == null) {
            return null;
        }
        return Integer.parseInt(stringValue);
    }

    public boolean setMaxReconnectionAttempts(int max) {
        return setPrefValue(R.string.setting_key_max_reconnection_attempts,
                String.valueOf(max));
    }

    public Integer getBaseRefractoryExponent() {
        // Same null-tolerant parse; the setter stores the exponent as decimal text.
        String stringValue = getStringPrefValueOrWarn(R.string.setting_key_base_refractory_exponent);
        if (stringValue == null) {
            return null;
        }
        return Integer.parseInt(stringValue);
    }

    public boolean setBaseRefractoryExponent(int exponent) {
        return setPrefValue(R.string.setting_key_base_refractory_exponent,
                String.valueOf(exponent));
    }

    public String getRefractoryManagerClass() {
        // Returns the stored class name text as is.
        return getStringPrefValueOrWarn(R.string.setting_key_refractory_manager_class);
    }

    public boolean setRefractoryManagerClass(String classString) {
        return setPrefValue(R.string.setting_key_refractory_manager_class, classString);
    }

    public boolean getVoiceUseVad() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_voice_use_vad), false);
    }

    public boolean setVoiceUseVad(boolean useVad) {
        return setPrefValue(R.string.setting_key_voice_use_vad, useVad);
    }

    public boolean getVoiceRecordCalls() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_voice_record_calls), false);
    }

    public boolean setVoiceRecordCalls(boolean recordCalls) {
        return setPrefValue(R.string.setting_key_voice_record_calls, recordCalls);
    }

    public String getVoiceRecordsPath() {
        // Optional path; null when unset.
        return getStringPrefValueOrWarn(R.string.setting_key_voice_call_recordings_path);
    }

    public boolean setVoiceRecordsPath(String path) {
        return setPrefValue(R.string.setting_key_voice_call_recordings_path, path);
    }

    /**
     * Get preference that states if, on an outgoing call, the agent must wait
     * until the other end to establish the call (true) or immediately
     *
     * @return stored preference value
     */
    public boolean getVoiceDelayedMic() {
        // Reads true when absent, so the delayed microphone is the default behaviour.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_voice_delay_mic), true);
    }

    /**
     * Save preference that states if, on an outgoing call, the agent must wait
     * until the other end to establish the call (true) or immediately
     *
     * @param delayMic flag to establish.
     * @return true if successful
     */
    public boolean setVoiceDelayedMic(boolean delayMic) {
        return setPrefValue(R.string.setting_key_voice_delay_mic, delayMic);
    }

    /**
     * Gets the preference that tells if when making an outgoing call, should
     * also play a ringing tone to the caller.
     */
    public boolean playOutgoingCallRingtone() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_play_outgoing_ringtone), false);
    }

    public boolean setPlayOutgoingCallRingtone(boolean playRingtone) {
        return setPrefValue(R.string.setting_key_play_outgoing_ringtone, playRingtone);
    }

    /**
     * Gets the preference that determines whether or not to vibrate on an
     * incoming call ready event
     */
    public boolean getVoiceIncomingCallReadyVibration() {
        // Reads true when absent.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_voice_incoming_ready_vibration), true);
    }

    /**
     * Saves the preference that determines whether or not to vibrate on an
     * incoming call ready event
     */
    public boolean setVoiceIncomingCallReadyVibration(boolean vibrate) {
        return setPrefValue(R.string.setting_key_voice_incoming_ready_vibration, vibrate);
    }

    public String getVoiceSrtpUse() {
        // Optional text setting; null when unset.
        return getStringPrefValueOrWarn(R.string.setting_key_voice_srtp_use);
    }

    public boolean setVoiceSrtpUse(String srtpUse) {
        return setPrefValue(R.string.setting_key_voice_srtp_use, srtpUse);
    }

    public String getVoiceSrtpKeyManagement() {
        return getStringPrefValueOrWarn(R.string.setting_key_voice_srtp_key_mng);
    }

    public boolean setVoiceSrtpLeyManagement(String keyMng) {
        // Writes the key that getVoiceSrtpKeyManagement reads.
        return setPrefValue(R.string.setting_key_voice_srtp_key_mng, keyMng);
    }

    public String getSytetixExtrenalAppStoragePath() {
        // Not stored in preferences. It is resolved on each call from DeviceFileUtil with an empty
        // sub-path and returned as an absolute path.
        return DeviceFileUtil.getExternalAppStorageFile(appContext, "").getAbsolutePath();
    }

    /**
     * @return if the specified number should be used in the phone number
     * strings to display 'on call with' or 'dialing'
     */
    public boolean shouldDisplayPreferredNumber() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_preferred_number_display), false);
    }

    /**
     * IF enabled, displays the preferred phone number in screen. Default is
     * false.
     */
    public boolean setPreferredNumberDisplay(boolean showPreferredNumber) {
        return setPrefValue(R.string.setting_key_preferred_number_display, showPreferredNumber);
    }

    /**
     * Sets if it's allowed to let the application take screen-shots of the app.
     */
    public boolean setEnableScreenShots(boolean enableScreenShots) {
        return setPrefValue(R.string.setting_key_preferred_enable_screen_shots, enableScreenShots);
    }

    /**
     * @return if it's allowed to let the application take screen-shots of the app. Default
     * is true.
     */
    public boolean getEnableScreenShots() {
        // Reads true when absent.
        return sharedPrefs.getBoolean(
                resources.getString(R.string.setting_key_preferred_enable_screen_shots), true);
    }

    /**
     * Sets if an alarm alert should use the alarm volume
     */
    public boolean setUseAlarmVolume(boolean useAlarm) {
        return setPrefValue(R.string.setting_key_use_alarm_volume, useAlarm);
    }

    public boolean getUseAlarmVolume() {
        // Reads true when absent.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_use_alarm_volume), true);
    }

    public SharedPreferences getSharedPrefs() {
        // Exposes the underlying store. Writes made through it bypass this class's resource-key
        // lookup and type conventions.
        return sharedPrefs;
    }

    /**
     * Sets if the alarm alert should be shown using the InApp Browser
     */
    public boolean setAlarmUseInappBrowser(boolean useInappBrowser) {
        return setPrefValue(R.string.setting_key_alarm_use_inapp_browser, useInappBrowser);
    }

    public boolean getAlarmUseInappBrowser() {
        // Reads true when absent.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_alarm_use_inapp_browser), true);
    }

    /**
     * Setter/getter for the 360 mdm validation key.
     */
    public boolean setMdmValidationKey(String mdmValidationKey) {
        return setPrefValue(R.string.setting_key_mdm_validation_key, mdmValidationKey);
    }

    public String getMdmValidationKey() {
        // Read directly with an empty-string default, so no resource fallback or warning applies.
        return sharedPrefs.getString(resources.getString(
                R.string.setting_key_mdm_validation_key), "");
    }

    /**
     * Setter/getter for the 360 mdm url autoconfig
     */
    public boolean setMdmServerAutoconfig(String mdmServerAutoconfig) {
        return setPrefValue(R.string.setting_key_mdm_server_autoconfig_key, mdmServerAutoconfig);
    }

    public String getMdmServerAutoconfig() {
        // Read directly like the validation key; an empty string when unset.
        return sharedPrefs.getString(resources.getString(R.string.setting_key_mdm_server_autoconfig_key), "");
    }

    public boolean setRemindersAllowed(boolean remindersAllowed) {
        return setPrefValue(R.string.setting_key_reminders_allowed, remindersAllowed);
    }

    /**
     * @return whether or not reminder notifications are allowed
     */
    public boolean isRemindersAllowed() {
        // Boolean with a false default through getBooleanPrefValue.
        return getBooleanPrefValue(R.string.setting_key_reminders_allowed);
    }

    public boolean setReminderToneFile(String toneFileUri) {
        return setPrefValue(R.string.setting_key_reminder_tone_file, toneFileUri);
    }

    public String getReminderToneFile() {
        // The default is the setting_default_reminder_tone_file resource, read directly rather
        // than through getStringPrefValue.
        return sharedPrefs.getString(resources.getString(R.string.setting_key_reminder_tone_file),
                resources.getString(R.string.setting_default_reminder_tone_file));
    }

    public boolean setReminderToneInterval(int toneInterval) {
        // Goes through the int overload, so the value is stored with putInt and read with getInt.
        return setPrefValue(R.string.setting_key_reminder_tone_interval, toneInterval);
    }

    public int getReminderToneInterval() {
        // The resource default is text parsed by Integer.valueOf on each call; a non-numeric
        // resource throws NumberFormatException.
        return sharedPrefs.getInt(resources.getString(R.string.setting_key_reminder_tone_interval),
                Integer.valueOf(resources.getString(R.string.setting_default_reminder_tone_interval)));
    }

    public boolean setReminderToneMaxPlays(int maxRepeats) {
        return setPrefValue(R.string.setting_key_reminder_tone_max_plays, maxRepeats);
    }

    public int getReminderToneMaxPlays() {
        return sharedPrefs.getInt(resources.getString(R.string.setting_key_reminder_tone_max_plays),
                Integer.valueOf(resources.getString(R.string.setting_default_reminder_tone_max_plays)));
    }

    /**
     * Clear all values and set to default
     */
    public void clearUserReminderPrefs() {
        // Resets by writing defaults rather than removing keys. These are four separate commits,
        // so if a later write fails, the earlier ones remain.
        setRemindersAllowed(false);
        setReminderToneFile(resources.getString(R.string.setting_default_reminder_tone_file));
        setReminderToneInterval(Integer.valueOf(resources.getString(R.string.setting_default_reminder_tone_interval)));
        setReminderToneMaxPlays(Integer.valueOf(resources.getString(R.string.setting_default_reminder_tone_max_plays)));
    }

    /**
     * Setter/getter for analytics enabled.
     */
    public boolean setAnalyticsEnabled(boolean analyticsEnabled) {
        return setPrefValue(R.string.setting_key_preferred_analytics_enabled, analyticsEnabled);
    }

    public boolean getAnalyticsEnabled() {
        // Reads true when absent.
        return sharedPrefs.getBoolean(resources.getString(
                R.string.setting_key_preferred_analytics_enabled), true);
    }

    public boolean getVoiceDisableKeypadUntilConnected() {
        // Reads true when absent.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_disable_keypad_until_connected), true);
    }

    public boolean setVoiceDisableKeypadUntilConnected(boolean disableKeypadUntilConnected) {
        return setPrefValue(R.string.setting_key_disable_keypad_until_connected,
                disableKeypadUntilConnected);
    }

    /**
     * Setter/getter for images enabled.
     */
    public boolean setImagesEnabled(boolean imagesEnabled) {
        return setPrefValue(R.string.setting_key_images_enabled, imagesEnabled);
    }

    public boolean getImagesEnabled() {
        // Reads true when absent.
        return sharedPrefs.getBoolean(resources.getString(
                R.string.setting_key_images_enabled), true);
    }

    /**
     * Setter/getter for intercom enabled.
     */
    public boolean setIntercomEnabled(boolean intercomEnabled) {
        return setPrefValue(R.string.setting_key_intercom_enabled, intercomEnabled);
    }

    public boolean isIntercomEnabled() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_intercom_enabled), false);
    }

    /**
     * Set the list of NTP hosts used for time sync
     */
    public boolean setNtpHosts(List<String> hosts) {
        String setKey = resources.getString(R.string.setting_key_ntp_hosts);
        // Stored as a string set, so order is lost and duplicates collapse: [a, b, a] comes back
        // as two entries in no fixed order.
        return sharedPrefs.edit().putStringSet(setKey, new HashSet<>(hosts)).commit();
    }

    /**
     * Retrieve list of NTP hosts for time sync
     */
    public List<String> getNtpHosts() {
        String setKey = resources.getString(R.string.setting_key_ntp_hosts);
        // Empty list when never set. Copying into an ArrayList gives callers a list they can
        // change without touching the set held by SharedPreferences.
        Set<String> hosts = sharedPrefs.getStringSet(setKey, new HashSet<String>());
        return new ArrayList<>(hosts);
    }

    /**
     * Setter/getter for mute conversation enabled.
     */
    public boolean setMuteConversation(boolean muteConversation) {
        return setPrefValue(R.string.setting_key_mute_conversation, muteConversation);
    }

    public boolean getMuteConversation() {
        // Reads true when absent.
        return sharedPrefs.getBoolean(resources.getString(
                R.string.setting_key_mute_conversation), true);
    }

    /**
     * Setter/getter for enhanced patients detail screen.
     */
    public boolean setPatientsEnhancedView(boolean patientsEnhancedView) {
        return setPrefValue(R.string.setting_key_patients_enhanced_view, patientsEnhancedView);
    }

    public boolean getPatientsEnhancedView() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(resources.getString(
                R.string.setting_key_patients_enhanced_view), false);
    }

    /**
     * Setter/getter for new alert banner.
     */
    public boolean setNewAlertBanner(boolean newAlertBanner) {
        return setPrefValue(R.string.setting_key_new_alert_banner, newAlertBanner);
    }

    public boolean getNewAlertBanner() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_new_alert_banner), false);
    }

    /**
     * Setter/getter for custom text tone.
     */
    public boolean setCustomTextTone(boolean customTextTone) {
        return setPrefValue(R.string.setting_key_custom_text_tone, customTextTone);
    }

    public boolean getCustomTextTone() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(appContext.getString(R.string.setting_key_custom_text_tone), false);
    }

    /**
     * Setter/getter for available presence types.
     */
    public boolean setAvailablePresenceTypes(List<AvailablePresenceType> availablePresenceTypes) {
        // The whole list is serialized to one JSON string under setting_available_presence_type.
        String jsonAvailablePresenceType = jsonUtil.getJsonStringFromClass(availablePresenceTypes);
        return setPrefValue(R.string.setting_available_presence_type, jsonAvailablePresenceType);
    }

    public List<AvailablePresenceType> getAvailablePresenceTypes() {
        String jsonAvailablePresenceTypes = sharedPrefs.getString(
                resources.getString(R.string.setting_available_presence_type), null);
        // When no JSON is stored, the defaults for the current client type are returned.
        // getClientType is required, so this path throws when the client type is unset.
        if (jsonAvailablePresenceTypes == null) {
            return PresenceUtil.getDefaultAvailablePresenceTypes(getClientType());
        }
        // The anonymous TypeToken subclass captures List<AvailablePresenceType>, so the element
        // type is known when the JSON array is turned back into objects.
        Type type = new TypeToken<List<AvailablePresenceType>>() {
        }.getType();
        return jsonUtil.getClassFromJsonString(jsonAvailablePresenceTypes, type);
    }

    /**
     * Setter of supported audio codecs
     */
    public boolean setSupportedCodecs(List<String> supportedCodecs) {
        // Joined with commas, so [a, b] is stored as a,b. A null list becomes a null string, which
        // removes the key.
        String joined = supportedCodecs != null ? StringUtil.join(",", supportedCodecs) : null;
        return setSupportedCodecs(joined);
    }

    /**
     * Setter of supported audio codecs
     */
    public boolean setSupportedCodecs(String supportedCodecs) {
        // Written directly with commit rather than through setPrefValue, with the same effect.
        return sharedPrefs.edit().putString(appContext.getString(
                R.string.setting_key_supported_codecs), supportedCodecs).commit();
    }

    /**
     * Getter of supported audio codecs
     */
    public List<String> getSupportedCodecs() {
        // Falls back to the setting_default_supported_codecs resource. Arrays.asList returns a
        // fixed-size list, so callers cannot add or remove entries.
        String supportedCodecs = sharedPrefs.getString(appContext.getString(
                R.string.setting_key_supported_codecs),
                appContext.getString(R.string.setting_default_supported_codecs));
        return Arrays.asList(supportedCodecs.split(","));
    }

    /**
     * Save Presence to preferences
     *
     * @param presence the presence to store
     */
    public void savePresence(Presence presence) {
        // Serialized with jsonUtil, and the commit result is discarded.
        String jsonPresence = jsonUtil.getJsonStringFromClass(presence);
        setPrefValue(R.string.setting_key_presence, jsonPresence);
    }

    /**
     * Get saved Presence from preferences.
     * <p>
     * <b>Null will be returned if there has been no Presence object saved</b>
     *
     * @return Presence or null
     */
    public Presence getPresence() {
        // The stored text, or null when nothing was saved, goes straight to jsonUtil.
        String saved = sharedPrefs.getString(resources.getString(R.string.setting_key_presence), null);
        return jsonUtil.getClassFromJsonString(saved, Presence.class);
    }

    public boolean getUnavailableCallSetting() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_unavailable_call_setting), false);
    }

    public void setUnavailableCallSetting(boolean unavailableCallSetting) {
        setPrefValue(R.string.setting_key_unavailable_call_setting, unavailableCallSetting);
    }

    public boolean getUnavailableAlarmSetting() {
        // Reads true when absent, unlike the call setting.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_unavailable_alarm_setting), true);
    }

    public void setUnavailableAlarmSetting(boolean unavailableAlarmSetting) {
        setPrefValue(R.string.setting_key_unavailable_alarm_setting, unavailableAlarmSetting);
    }

    public String getUnavailableMessageSetting() {
        // The default comes from the setting_default_unavailable_message_setting resource.
        return sharedPrefs.getString(
                resources.getString(R.string.setting_key_unavailable_message_setting),
                resources.getString(R.string.setting_default_unavailable_message_setting));
    }

    public void setUnavailableMessageSetting(String unavailableMessageSetting) {
        setPrefValue(R.string.setting_key_unavailable_message_setting, unavailableMessageSetting);
    }

    /**
     * Clear the unavailable settings: alarm and call flags off, default message
     */
    public void clearUserUnavailableSettings() {
        // The alarm flag is written as false even though its getter reads true when absent. The
        // message is reset to the resource default.
        setUnavailableAlarmSetting(false);
        setUnavailableCallSetting(false);
        setUnavailableMessageSetting(resources.getString(R.string.setting_default_unavailable_message_setting));
    }

    public int getSelfSelectionLimitRooms() {
        // Self-selection limits are required integers stored as decimal text and parsed with
        // Integer.valueOf.
        return Integer.valueOf(getStringPrefValueOrExcept(
                R.string.setting_key_self_selection_limit_rooms));
    }

    public boolean setSelfSelectionLimitRooms(int selfSelectionLimitRooms) {
        return setPrefValue(R.string.setting_key_self_selection_limit_rooms,
                String.valueOf(selfSelectionLimitRooms));
    }

    public int getSelfSelectionLimitRoles() {
        return Integer.valueOf(getStringPrefValueOrExcept(
                R.string.setting_key_self_selection_limit_roles));
    }

    public boolean setSelfSelectionLimitRoles(int selfSelectionLimitRoles) {
        return setPrefValue(R.string.setting_key_self_selection_limit_roles,
                String.valueOf(selfSelectionLimitRoles));
    }

    public int getSelfSelectionLimitTargets() {
        return Integer.valueOf(getStringPrefValueOrExcept(
                R.string.setting_key_self_selection_limit_targets));
    }

    public boolean setSelfSelectionLimitTargets(int selfSelectionLimitTargets) {
        return setPrefValue(R.string.setting_key_self_selection_limit_targets,
                String.valueOf(selfSelectionLimitTargets));
    }

    public int getSelfSelectionLimitTeams() {
        return Integer.valueOf(getStringPrefValueOrExcept(
                R.string.setting_key_self_selection_limit_teams));
    }

    public boolean setSelfSelectionLimitTeams(int selfSelectionLimitTeams) {
        return setPrefValue(R.string.setting_key_self_selection_limit_teams,
                String.valueOf(selfSelectionLimitTeams));
    }

    public int getSelfSelectionLimitAssignments() {
        return Integer.valueOf(getStringPrefValueOrExcept(
                R.string.setting_key_self_selection_limit_assignments));
    }

    public boolean setSelfSelectionLimitAssignments(int selfSelectionLimitAssignments) {
        return setPrefValue(R.string.setting_key_self_selection_limit_assignments,
                String.valueOf(selfSelectionLimitAssignments));
    }


    public boolean setOnCallSchedule(String onCallSchedule) {
        return setPrefValue(R.string.setting_key_on_call_schedule, onCallSchedule);
    }

    public String getOnCallSchedule() {
        // Optional; null when unset. clearNewPreferencesIn360 removes this key.
        return getStringPrefValueOrWarn(R.string.setting_key_on_call_schedule);
    }

    public int getVoiceSamplingRate() {
        // Required integer, in the units its users expect.
        return Integer.valueOf(getStringPrefValueOrExcept(
                R.string.setting_key_voice_sampling_rate));
    }

    public boolean setVoiceSamplingRate(int voiceSamplingRate) {
        return setPrefValue(R.string.setting_key_voice_sampling_rate,
                String.valueOf(voiceSamplingRate));
    }

    /**
     * Setter/getter for the saved shift options.
     */
    public boolean setSavedShiftOptions(String shiftOptionsJson) {

        // A null argument removes the key, which is how clearSavedShiftOptions works.
        return setPrefValue(R.string.setting_key_saved_shift_options, shiftOptionsJson);
    }

    public String getSavedShiftOptions() {

        // Warn-only: null after clearing unless a default resource supplies a value.
        return getStringPrefValue(R.string.setting_key_saved_shift_options, true);
    }

    /**
     * Sets the session inactivity time in minutes.
     */
    public boolean setSessionInactivityTime(int time) {

        // Minutes, stored as decimal text.
        return setPrefValue(R.string.setting_key_session_inactivity_time_min, String.valueOf(time));
    }

    /**
     * @return the session inactivity time in minutes.
     */
    public int getSessionInactivityTime() {

        // Warn-only text fed straight to Integer.parseInt; unset gives null and parseInt throws
        // NumberFormatException.
        return Integer.parseInt(
                getStringPrefValueOrWarn(R.string.setting_key_session_inactivity_time_min));
    }

    /**
     * Clear saved shift options.
     */
    public void clearSavedShiftOptions() {
        // Writes null, which removes the key, so getSavedShiftOptions returns the default or null.
        setSavedShiftOptions(null);
    }

    /**
     * Clear preferences for in call notification volume and vibration settings.
     */
    public void clearInCallNotificationSettings() {
        // Vibrate is written as false. The volume is removed through a null string, so
        // getInCallNotificationVolume falls back to its resource default.
        setInCallNotificationVibrate(false);
        setPrefValue(R.string.setting_key_in_call_notification_volume, (String) null);
    }

    public boolean setPatientConversationSubject(boolean option) {

        return setPrefValue(R.string.setting_key_patient_conversation_subject, option);
    }

    public boolean getPatientConversationSubject() {

        // Boolean read with a false default.
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_patient_conversation_subject), false);
    }

    public boolean setAutoFillPatientInfoConversation(boolean autoFillPatientInfoConversation) {

        return setPrefValue(R.string.setting_key_auto_fill_patient_info_conversation,
                autoFillPatientInfoConversation);
    }

    public boolean getAutoFillPatientInfoConversation() {

        // Boolean read with a false default.
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_auto_fill_patient_info_conversation), false);
    }

    public boolean setClientRequestRetryEnabled(boolean enable) {

        return setPrefValue(R.string.setting_key_client_request_retry_enabled, enable);
    }

    public boolean isClientRequestRetryEnabled() {

        // Reads true when absent, so request retries are on by default.
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_client_request_retry_enabled), true);
    }

    // Video call setters and getters
    public boolean setVideoCallEnabled(boolean enable) {

        return setPrefValue(R.string.setting_key_video_call_enabled, enable);
    }

    public boolean isVideoCallEnabled() {

        // Boolean read with a false default.
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_video_call_enabled), false);
    }


    /**
     * Removes the NTP hosts, mute conversation, available presence types, images enabled and
     * on call schedule preferences.
     */
    public void clearNewPreferencesIn360() {
        // Removes five keys in one editor; apply() saves asynchronously and returns no result.
        // Afterwards the getters report defaults: getMuteConversation and getImagesEnabled return
        // true, and getNtpHosts returns an empty list.
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.remove(appContext.getString(R.string.setting_key_ntp_hosts));
        edit.remove(appContext.getString(R.string.setting_key_mute_conversation));
        edit.remove(appContext.getString(R.string.setting_available_presence_type));
        edit.remove(appContext.getString(R.string.setting_key_images_enabled));
        edit.remove(appContext.getString(R.string.setting_key_on_call_schedule));
        edit.apply();
    }

    /**
     * Setter and getter for the dictation enabled setting.
     */
    public boolean setDictationEnabled(boolean enable) {

        return setPrefValue(R.string.setting_key_dictation_enabled, enable);
    }

    public boolean isDictationEnabled() {

        // Boolean read with a false default, like the remaining feature toggles in this group.
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_dictation_enabled), false);
    }

    /**
     * Setter and getter for the offline preferred number dialing enabled setting.
     */
    public boolean setOfflinePreferredNumberDialingEnabled(boolean enable) {

        return setPrefValue(R.string.setting_key_offline_preferred_number_dialing, enable);
    }

    public boolean isOfflinePreferredNumberDialingEnabled() {

        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_offline_preferred_number_dialing), false);
    }

    /**
     * Setter and getter for the mute switch feature enabled setting.
     */
    public boolean setOverrideMuteSwitchFeatureEnabled(boolean enable) {

        return setPrefValue(R.string.setting_key_override_mute_feature_switch, enable);
    }

    public boolean isOverrideMuteSwitchFeatureEnabled() {

        // Switch that enables the override-mute feature; the toggle itself is a separate key.
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_override_mute_feature_switch), false);
    }

    /**
     * Setter and getter for the override mute setting.
     */
    public boolean setOverrideMute(boolean enable) {

        return setPrefValue(R.string.setting_key_override_mute_toggle, enable);
    }

    public boolean isOverrideMute() {

        // Boolean read with a false default.
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_override_mute_toggle), false);
    }

    /**
     * Setter and getter for the override mute alarm setting.
     */
    public boolean setOverrideMuteAlarm(boolean enable) {

        return setPrefValue(R.string.setting_key_override_do_not_disturb_alarm, enable);
    }

    public boolean isOverrideMuteAlarm() {

        // Boolean read with a false default.
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_override_do_not_disturb_alarm), false);
    }

    /**
     * Setter and getter for the override mute standard text setting.
     */
    public boolean setOverrideMuteStandardText(boolean enable) {

        return setPrefValue(R.string.setting_key_override_do_not_disturb_standard_messages,
                enable);
    }

    public boolean isOverrideMuteStandardText() {

        // Boolean read with a false default.
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_override_do_not_disturb_standard_messages), false);
    }

    /**
     * Setter and getter for the override mute priority messages setting.
     */
    public boolean setOverrideMutePriorityText(boolean enable) {

        return setPrefValue(R.string.setting_key_override_do_not_disturb_priority_messages, enable);
    }

    public boolean isOverrideMutePriorityText() {

        // Boolean read with a false default.
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_override_do_not_disturb_priority_messages), false);
    }

    /**
     * Setter and getter for the override mute volume setting.
     */
    public boolean setOverrideMuteVolume(Float volume) {

        // Goes through the Float overload and putFloat; a null volume throws NullPointerException
        // on unboxing.
        return setPrefValue(R.string.setting_key_override_do_not_disturb_volume, volume);
    }

    public Float getOverrideMuteVolume() {

        // Reads 1.0f when absent.
        return sharedPrefs.getFloat(appContext.getString(
                R.string.setting_key_override_do_not_disturb_volume), 1.0f);
    }

    /**
     * Getter and setter for in call notification volume
     */
    public int getInCallNotificationVolume() {
        // Warn-only lookup followed by Integer.valueOf. After clearInCallNotificationSettings
        // removes the value, the result depends on a setting_default_ resource for this key.
        return Integer.valueOf(getStringPrefValue(R.string.setting_key_in_call_notification_volume, true));
    }

    public boolean setInCallNotificationVolume(int inCallVolume) {
        return setPrefValue(R.string.setting_key_in_call_notification_volume,
                String.valueOf(inCallVolume));
    }

    /**
     * Getter and setter for in call notification vibrations
     */
    public boolean getInCallNotificationVibrate() {
        // Boolean with a false default through getBooleanPrefValue.
        return getBooleanPrefValue(R.string.setting_key_in_call_notification_vibrate);
    }

    public boolean setInCallNotificationVibrate(boolean inCallNotificationVibrate) {
        return setPrefValue(R.string.setting_key_in_call_notification_vibrate, inCallNotificationVibrate);
    }

    /**
     * Single sign on info setter and getter
     */
    public boolean setSingleSignOn(SSOConfiguration ssoConfiguration) {
        // Stored as JSON through jsonUtil.
        String jsonSsoConfig = jsonUtil.getJsonStringFromClass(ssoConfiguration);
        return setPrefValue(R.string.setting_key_single_sign_on, jsonSsoConfig);
    }

    public SSOConfiguration getSingleSignOn() {

        String jsonSsoConfig = sharedPrefs.getString(appContext.getString(
                R.string.setting_key_single_sign_on), null);
        // When nothing is stored, a default SSOConfiguration is returned rather than null.
        if (jsonSsoConfig == null) {

            return SSOConfiguration.getDefaultSSOConfiguration();
        }

        return jsonUtil.getClassFromJsonString(jsonSsoConfig, SSOConfiguration.class);
    }

    /**
     * SSO provider
     */
    public boolean setSelectedSsoProvider(SsoProviderType ssoProviderType) {
        String jsonSsoProvider = jsonUtil.getJsonStringFromClass(ssoProviderType);
        return setPrefValue(R.string.setting_key_selected_sso_provider, jsonSsoProvider);
    }

    public SsoProviderType getSelectedSsoProvider() {
        String jsonSsoProvider = sharedPrefs.getString(appContext.getString(
                R.string.setting_key_selected_sso_provider), null);
        // Null when no provider was saved; otherwise the JSON is converted back through jsonUtil.
        return jsonSsoProvider != null ? jsonUtil.getClassFromJsonString(
                jsonSsoProvider, SsoProviderType.class) : null;
    }

    /**
     * Show linked phone numbers setting
     */
    public boolean setDisplayLinkedPhoneNumbers(boolean displayLinkedPhoneNumbers) {
        return setPrefValue(R.string.setting_key_display_linked_phone_numbers, displayLinkedPhoneNumbers);
    }

    public boolean isDisplayLinkedPhoneNumbers() {
        return sharedPrefs.getBoolean(appContext.getString(
                R.string.setting_key_display_linked_phone_numbers), false);
    }

    /**
     * Ehr interapp
     */
    public boolean setEhrInterapp(EhrInterApp ehrInterApp) {
        // Uses a new default Gson rather than jsonUtil, so the value is written without jsonUtil's
        // date pattern. getEhrInterapp reads it back with a default Gson as well.
        Gson gson = new Gson();
        String jsonEhr = gson.toJson(ehrInterApp);
        return setPrefValue(R.string.setting_key_ehr_interapp, jsonEhr);
    }

    public EhrInterApp getEhrInterapp() {
        Gson gson = new Gson();
        String json = sharedPrefs.getString(appContext.getString(
                R.string.setting_key_ehr_interapp), null);
        // Null when nothing was saved.
        return json == null ? null : gson.fromJson(json, EhrInterApp.class);
    }

    /**
     * Display chat/call Ehr role setting
     */
    public boolean setDisplayEhrRole(boolean displayEhrRoleOnChatCall) {
        return setPrefValue(R.string.setting_key_display_ehr_role, displayEhrRoleOnChatCall);
    }

    public boolean displayEhrRole() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_display_ehr_role), false);
    }

    /**
     * Setter and getter for the flag telling the app is restarting.
     */
    public boolean setIsRestarting(boolean isRestarting) {
        return setPrefValue(R.string.setting_key_is_restarting, isRestarting);
    }

    public boolean isRestarting() {
        // Boolean read with a false default.
        return sharedPrefs.getBoolean(appContext.getString(R.string.setting_key_is_restarting), false);
    }

    /**
     * Save the pin override value from the time of login
     */
    public boolean savePinOverrideAtLogin() {
        // Snapshots the current pin override flag into a separate key, so later changes to the
        // live flag do not affect the snapshot.
        boolean pinOverride = isPinOverride();
        return setPrefValue(R.string.setting_key_pin_override_value_at_login, pinOverride);
    }

    public Boolean isPinOverrideAtLogin() {
        // Reads false when absent. pinOverrideAtLoginExists tells an absent snapshot apart from a
        // stored false.
        return sharedPrefs.getBoolean(resources.getString(R.string.setting_key_pin_override_value_at_login), false);
    }

    public void clearPinOverrideAtLogin() {
        // Removes the snapshot asynchronously with apply(), so pinOverrideAtLoginExists returns
        // false afterwards.
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.remove(appContext.getString(R.string.setting_key_pin_override_value_at_login));
        edit.apply();
    }

    public boolean pinOverrideAtLoginExists() {
        return sharedPrefs.contains(appContext.getString(R.string.setting_key_pin_override_value_at_login));
    }
}
