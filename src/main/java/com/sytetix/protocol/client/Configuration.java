/*
 * Loads the client's connection, timeout, retry and limit settings into public static fields that
 * the rest of the client reads directly. Any of the three configure overloads ends in the
 * Properties version, which fills every field from its key or a string default and then calls
 * validateConfiguration. The no-argument form uses the default classpath file, and the path form
 * loads that classpath resource into a Properties object first. The fields are shared global
 * state, so configure must finish before code reads them, and a later call overwrites what an
 * earlier call set.
 */
package com.sytetix.protocol.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Reads client configuration (client id, connection strategy, etc...) from
 * default client properties file.
 */
public class Configuration {

    /**
     * One shared logger for the class; every configure step and the validation step log their
     * progress at info level.
     */
    private static Logger log = Logger.getLogger(Configuration.class.getName());

    /**
     * The leading slash makes getResourceAsStream resolve this name from the classpath root rather
     * than from this class's package.
     */
    public static final String DEFAULT_CONFIG_FILE_CLASSPATH = "/sytetix.protocol.client.properties";

    // protocol configuration defaults
    public static final String DEFAULT_DOMAIN_VALUE = "messaging.example";
    /**
     * Defaults are kept as strings so they can be passed straight to Properties.getProperty and go
     * through the same parsing as values read from the file.
     */
    public static final String DEFAULT_DEVICE_ID_VALUE = "default-java-device-1";
    public static final String DEFAULT_CLIENT_TYPE_VALUE = "desktop-client";
    public static final String DEFAULT_OPEN_WEBSOCKET_TIMEOUT_MILLIS_VALUE = "12000";
    public static final String DEFAULT_RECONNECT_INTERVAL_MILLIS_VALUE = "3000";
    public static final String DEFAULT_RECONNECTION_MAX_TRIES_FOR_UNEXPECTED_ERRRORS_VALUE = "5";
    public static final String DEFAULT_RESPONSE_TIMEOUT_MILLIS_VALUE = "12000";
    public static final String DEFAULT_HEARTBEAT_TIMEOUT_MILLIS_VALUE = "60000";
    public static final String DEFAULT_BACKGROUND_CONNECTIVITY_MS_DURATION = "60000";
    public static final String DEFAULT_SEND_HEARTBEATS = "true";
    public static final String DEFAULT_SEARCH_LIMIT = "3";
    public static final String DEFAULT_COMPOSE_LIMIT = "10";
    public static final String DEFAULT_BACKUP_LIMIT = "10";
    public static final String DEFAULT_DIR_LIMIT = "10";
    public static final String DEFAULT_USE_VCP_COMPRESSION = "false";
    public static final String DEFAULT_RESPONSE_HTTP_MS_TIMEOUT_VALUE = "6000";
    public static final String DEFAULT_MAX_RECONNECTION_ATTEMPTS = "500";
    public static final String DEFAULT_REFRACTORY_MGR_CLASS = "com.sytetix.protocol.client.RandomRefractoryManager";
    public static final String DEFAULT_MAX_UNCONFIRMED_MESSAGES = "5";
    public static final String DEFAULT_MAX_BUSY_FAILURE_EXPONENT = "6";
    public static final String DEFAULT_BUSY_FAILURE_MULTIPLIER_MILLIS = "500";
    public static final String DEFAULT_REST_BASE_PATH = "/rest/v2";
    public static final String DEFAULT_MDM_VALIDATION_KEY = "";


    // protocol configuration keys
    public static final String APP_NAME = "appName";
    public static final String APP_VERSION = "appVersion";
    public static final String LIB_VERSION = "libVersion";
    public static final String TCP_HOSTNAME_KEY = "tcpHostname";

    /**
     * No default constant exists for the port, so configure(Properties) needs this key to be
     * present.
     */
    public static final String PORT_KEY = "port";
    public static final String WEBSOCKET_URL_KEY = "webSocketUrl";
    public static final String DOMAIN_KEY = "domain";
    public static final String DEVICE_ID_KEY = "deviceId";
    public static final String CLIENT_TYPE_KEY = "clientType";
    public static final String RECONNECT_INTERVAL_MILLIS_KEY = "reconnectionPeriodMillis";
    public static final String RECONNECTION_MAX_TRIES_FOR_UNEXPECTED_ERRORS_KEY = "reconnectionMaxTriesForUnexpectedErrors";
    public static final String OPEN_WEBSOCKET_TIMEOUT_MILLIS_KEY = "openWebSocketTimeoutMillis";
    public static final String BACKGROUND_CONNECTIVITY_MS_DURATION_KEY = "backgroundConnectivityMsDuration";
    public static final String RESPONSE_TIMEOUT_MILLIS_KEY = "responseTimeoutMillis";
    public static final String RESPONSE_HTTP_MS_TIMEOUT_KEY = "responseHttpMsTimeout";
    public static final String HEARTBEAT_TIMEOUT_MILLIS_KEY = "heartbeatTimeoutMillis";
    public static final String DEVICE_TYPE_KEY = "deviceType";
    public static final String DEFAULT_DEVICE_TYPE_ANDROID = "android";
    public static final String SEARCH_PATIENT_LIMIT_KEY = "searchPatientLimit";
    public static final String SEARCH_LIMIT_KEY = "searchLimit";
    public static final String COMPOSE_LIMIT_KEY = "composeLimit";
    public static final String BACKUP_LIMIT_KEY = "backupLimit";
    public static final String DIR_LIMIT_KEY = "dirLimit";
    public static final String USE_VCP_COMPRESSION_KEY = "vcpCompression";
    public static final String SEND_HEARTBEATS_KEY = "sendHeartbeats";
    public static final String MAX_RECONNECTION_ATTEMPTS_KEY = "maxReconnectionAttempts";
    public static final String REFRACTORY_MGR_CLASS_KEY = "refractoryManagerClass";
    public static final String MAX_UNCONFIRMED_MESSAGES_KEY = "maxUnconfirmedMessages";
    public static final String BASE_REFRACTORY_EXPONENT_KEY = "baseRefractoryExponent";
    public static final String REFRACTORY_STRATEGY_KEY = "refractoryStrategy";
    public static final String MAX_BUSY_FAILURE_EXPONENT_KEY = "maxBusyFailureExponent";
    public static final String BUSY_FAILURE_MULTIPLIER_MILLIS_KEY = "busyFailureMultiplierMillis";
    public static final String REST_BASE_PATH_KEY = "restBasePath";
    public static final String MDM_VALIDATION_KEY_KEY = "mdmValidationKey";

    public static final String DEFAULT_WEBSOCKET_VCP_PATH = "/vcp/";
    public static final String DEFAULT_SEAHAWK_DOMAIN = "sytetix-seahawk";

    //protocol configuration properties
    public static String tcpHostname;
    /**
     * Mutable static fields written by configure(Properties) and read by the rest of the client;
     * they keep their Java defaults (null, 0, false) until configure runs.
     */
    public static int port;
    public static String webSocketUrl;
    public static String domain;
    public static String deviceId;
    public static String clientType;
    public static long reconnectIntervalMillis;
    public static int reconnectionMaxTriesForUnexpectedErrors;
    public static long openWebSocketTimeoutMillis;
    public static long backgroundConnectivityMsDuration;
    public static long responseTimeoutMillis;
    public static long responseHttpMsTimeout;
    public static long heartbeatTimeoutMillis;
    public static InetAddress tcpHostAddress;
    public static String deviceType;
    public static String appName;
    public static String appVersion;
    public static String libVersion;
    public static boolean releaseBuild;

    public static int searchPatientLimit;
    public static int searchLimit;
    public static int composeLimit;
    public static int backupLimit;
    public static int dirLimit;
    public static boolean useVcpCompression;
    public static boolean fineLogging;
    public static boolean sendHeartbeats;
    public static int maxReconnectionAttempts;
    public static String refractoryManagerClass;
    public static int maxUnconfirmedMessages;
    public static int refractoryStrategy;
    public static int baseRefractoryExponent;
    public static int maxBusyFailureExponent;
    public static int busyFailureMultiplierMillis;
    public static String restBasePath;
    public static String mdmValidationKey;
    /**
     * Same as configure(String) with DEFAULT_CONFIG_FILE_CLASSPATH; it also logs that no file was
     * given.
     */
    public static void configure() {
        log.info("Configuration file unspecified: using default");
        configure(DEFAULT_CONFIG_FILE_CLASSPATH);
    }

    /**
     * Reads configuration from file at <code>configFileClasspathPath</code>
     *
     * @param configFileClasspathPath path to configuration file, e.g. /cfg/myconfig.properties
     */
    public static void configure(String configFileClasspathPath) {
       log.info("Using configuration file at " + configFileClasspathPath);
       Properties props = new Properties();
       // Try-with-resources closes the stream after loading. If no resource exists at the path,
       // getResourceAsStream returns null and Properties.load throws an unchecked exception
       // instead of the wrapped IOException below.
       try (InputStream in = Configuration.class.getResourceAsStream(configFileClasspathPath)) {
          props.load(in);
          configure(props);
       } catch (IOException ioEx) {
          // Wraps the checked IOException in an unchecked one so callers do not have to declare
          // it; a read failure stops configuration before any field is assigned.
          throw new RuntimeException(ioEx);
       }
    }
    /**
     * Reads configuration properties
     *
     * @param configProps properties to read the configuration from
     */
    public static void configure(Properties configProps) {
        log.info("Reading configuration file");

        appVersion = configProps.getProperty(APP_VERSION);
        appName = configProps.getProperty(APP_NAME);
        libVersion = configProps.getProperty(LIB_VERSION);
        tcpHostname = configProps.getProperty(TCP_HOSTNAME_KEY);
        // Integer.parseInt(null) throws NumberFormatException, so a missing port key fails here,
        // before validateConfiguration runs. The port == 0 checks there only fire when the file
        // sets the port to 0 explicitly.
        port = Integer.parseInt(configProps.getProperty(PORT_KEY));
        webSocketUrl =  configProps.getProperty(WEBSOCKET_URL_KEY);
        // getProperty falls back to the default only when the key is absent. A key that is present
        // always wins, whatever its value.
        domain =  configProps.getProperty(DOMAIN_KEY, DEFAULT_DOMAIN_VALUE);
        deviceId =  configProps.getProperty(DEVICE_ID_KEY, DEFAULT_DEVICE_ID_VALUE);
        clientType =  configProps.getProperty(CLIENT_TYPE_KEY, DEFAULT_CLIENT_TYPE_VALUE);
        // Fields are assigned one at a time, so a malformed number here or below throws
        // NumberFormatException after the earlier fields already hold new values, while later
        // fields keep whatever they held before.
        reconnectIntervalMillis = Long.parseLong(configProps.getProperty(RECONNECT_INTERVAL_MILLIS_KEY, DEFAULT_RECONNECT_INTERVAL_MILLIS_VALUE));
        reconnectionMaxTriesForUnexpectedErrors = Integer.parseInt(configProps.getProperty(RECONNECTION_MAX_TRIES_FOR_UNEXPECTED_ERRORS_KEY, DEFAULT_RECONNECTION_MAX_TRIES_FOR_UNEXPECTED_ERRRORS_VALUE));
        openWebSocketTimeoutMillis = Long.parseLong(configProps.getProperty(OPEN_WEBSOCKET_TIMEOUT_MILLIS_KEY, DEFAULT_OPEN_WEBSOCKET_TIMEOUT_MILLIS_VALUE));
        backgroundConnectivityMsDuration = Long.parseLong(configProps.getProperty(BACKGROUND_CONNECTIVITY_MS_DURATION_KEY, DEFAULT_BACKGROUND_CONNECTIVITY_MS_DURATION));
        responseTimeoutMillis = Long.parseLong(configProps.getProperty(RESPONSE_TIMEOUT_MILLIS_KEY, DEFAULT_RESPONSE_TIMEOUT_MILLIS_VALUE));
        responseHttpMsTimeout = Long.parseLong(configProps.getProperty(RESPONSE_HTTP_MS_TIMEOUT_KEY, DEFAULT_RESPONSE_HTTP_MS_TIMEOUT_VALUE));
        heartbeatTimeoutMillis = Long.parseLong(configProps.getProperty(HEARTBEAT_TIMEOUT_MILLIS_KEY, DEFAULT_HEARTBEAT_TIMEOUT_MILLIS_VALUE));
        deviceType = configProps.getProperty(DEVICE_TYPE_KEY, DEFAULT_DEVICE_TYPE_ANDROID);
        // DNS resolution happens only for a plain TCP setup: a hostname with no WebSocket URL. If
        // a URL is set or there is no hostname, tcpHostAddress is not touched and keeps any value
        // from an earlier call.
        if (webSocketUrl == null && tcpHostname != null) {
            try {
                log.info("Resolving TCP hostname, " + tcpHostname);
                tcpHostAddress = java.net.InetAddress.getByName(tcpHostname);
            } catch (java.net.UnknownHostException e) {
                // The UnknownHostException is turned into an unchecked exception that names the
                // host, and it aborts configure before the limits below are read.
                throw new RuntimeException("Unknown host: " + tcpHostname);
            }
        }

        // With no searchPatientLimit key, this falls back to DEFAULT_COMPOSE_LIMIT ("10"), not
        // DEFAULT_SEARCH_LIMIT ("3").
        searchPatientLimit = Integer.parseInt(configProps.getProperty(SEARCH_PATIENT_LIMIT_KEY, DEFAULT_COMPOSE_LIMIT));
        searchLimit = Integer.parseInt(configProps.getProperty(SEARCH_LIMIT_KEY, DEFAULT_SEARCH_LIMIT));
        composeLimit = Integer.parseInt(configProps.getProperty(COMPOSE_LIMIT_KEY, DEFAULT_COMPOSE_LIMIT));
        backupLimit = Integer.parseInt(configProps.getProperty(BACKUP_LIMIT_KEY, DEFAULT_BACKUP_LIMIT));
        dirLimit = Integer.parseInt(configProps.getProperty(DIR_LIMIT_KEY, DEFAULT_DIR_LIMIT));
        // Boolean.parseBoolean returns true only for "true" in any letter case. Any other text,
        // such as "yes" or "1", gives false without an error.
        useVcpCompression = Boolean.parseBoolean(configProps.getProperty(USE_VCP_COMPRESSION_KEY, DEFAULT_USE_VCP_COMPRESSION));
        sendHeartbeats = Boolean.parseBoolean(configProps.getProperty(SEND_HEARTBEATS_KEY, DEFAULT_SEND_HEARTBEATS));
        maxReconnectionAttempts = Integer.parseInt(configProps.getProperty(MAX_RECONNECTION_ATTEMPTS_KEY, DEFAULT_MAX_RECONNECTION_ATTEMPTS));
        // Only the class name string is stored here, and nothing in this class loads it.
        refractoryManagerClass = configProps.getProperty(REFRACTORY_MGR_CLASS_KEY, DEFAULT_REFRACTORY_MGR_CLASS);
        maxUnconfirmedMessages = Integer.parseInt(configProps.getProperty(MAX_UNCONFIRMED_MESSAGES_KEY, DEFAULT_MAX_UNCONFIRMED_MESSAGES));
        maxBusyFailureExponent = Integer.parseInt(configProps.getProperty(MAX_BUSY_FAILURE_EXPONENT_KEY, DEFAULT_MAX_BUSY_FAILURE_EXPONENT));
        busyFailureMultiplierMillis = Integer.parseInt(configProps.getProperty(BUSY_FAILURE_MULTIPLIER_MILLIS_KEY, DEFAULT_BUSY_FAILURE_MULTIPLIER_MILLIS));
        restBasePath = configProps.getProperty(REST_BASE_PATH_KEY, DEFAULT_REST_BASE_PATH);
        mdmValidationKey = configProps.getProperty(MDM_VALIDATION_KEY_KEY, DEFAULT_MDM_VALIDATION_KEY);
        // Validation runs only after all fields are assigned, because its checks depend on
        // tcpHostname, webSocketUrl and port together.
        validateConfiguration();
        log.info("Configuration read and validated");
    }

    public static void validateConfiguration() {
        log.info("Validating configuration");
        if (tcpHostname != null) {
            // A nonzero port is the only requirement checked in the TCP case; the hostname was
            // already resolved in configure when no WebSocket URL was set.
            if (port == 0) throw new RuntimeException(PORT_KEY + " is not configured");
        } else {
            if (webSocketUrl == null && port == 0) {
                // The message names all three keys because any one of them existing would have
                // stopped this branch from failing.
                throw new RuntimeException("Neither "  + WEBSOCKET_URL_KEY + ", nor " + TCP_HOSTNAME_KEY + ", nor " + PORT_KEY + " are configured");
            }
        }
    }
}
