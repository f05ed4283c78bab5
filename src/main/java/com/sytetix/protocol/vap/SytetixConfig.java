/*
 * Holds process-wide runtime settings read from a properties resource. The String constructor
 * loads the resource through loadProps and passes the Properties to the other constructor. That
 * constructor parses each key with its string default, runs validateConfiguration, and only then
 * publishes itself in the static config field. Each new instance replaces the one published before
 * it.
 */
package com.sytetix.protocol.vap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class SytetixConfig {
    // The single instance
    public static SytetixConfig config;

    private static Logger log = Logger.getLogger(SytetixConfig.class.getName());

    // Runtime configuration variables shared by the entire application (this is a singleton)
    public long responseTimeoutMillis;
    public long heartbeatTimeoutMillis;
    public boolean useVcpCompression;
    public boolean sendHeartbeats;

    public static final String RESPONSE_TIMEOUT_MILLIS_KEY = "responseTimeoutMillis";

    /**
     * Defaults are strings because they go through getProperty and are then parsed like any file
     * value; for example, a missing responseTimeoutMillis key yields "6000" and then 6000L.
     */
    public static final String DEFAULT_RESPONSE_TIMEOUT_MILLIS_VALUE = "6000";

    public static final String HEARTBEAT_TIMEOUT_MILLIS_KEY = "heartbeatTimeoutMillis";
    //by default, have something go on the wire every minute, including heartbeats
    public static final String DEFAULT_HEARTBEAT_TIMEOUT_MILLIS_VALUE = "60000";

    public static final String USE_VCP_COMPRESSION_KEY = "vcpCompression";
    public static final String DEFAULT_USE_VCP_COMPRESSION = "false";

    public static final String SEND_HEARTBEATS_KEY = "sendHeartbeats";
    public static final String DEFAULT_SEND_HEARTBEATS = "true";

    public SytetixConfig(String configFile) {
        this(loadProps(configFile));
    }

    public SytetixConfig(Properties props){
        log.info("Reading configuration file");
        // Read the configuration settings
        parseConfig(props);
        validateConfiguration();
        log.info("Configuration read and validated");
        // Set the single instance
        config = this;
    }

     protected void parseConfig(Properties props) {
         // A present but non-numeric value makes Long.parseLong throw NumberFormatException, which
         // stops construction before config is set. Boolean.parseBoolean below turns any text
         // other than a case-insensitive "true" into false.
         responseTimeoutMillis = Long.parseLong(props.getProperty(RESPONSE_TIMEOUT_MILLIS_KEY, DEFAULT_RESPONSE_TIMEOUT_MILLIS_VALUE));
         heartbeatTimeoutMillis = Long.parseLong(props.getProperty(HEARTBEAT_TIMEOUT_MILLIS_KEY, DEFAULT_HEARTBEAT_TIMEOUT_MILLIS_VALUE));
         useVcpCompression = Boolean.parseBoolean(props.getProperty(USE_VCP_COMPRESSION_KEY, DEFAULT_USE_VCP_COMPRESSION));
         sendHeartbeats = Boolean.parseBoolean(props.getProperty(SEND_HEARTBEATS_KEY, DEFAULT_SEND_HEARTBEATS));
     }

    public static Properties loadProps(String propertiesFileName){
        log.info("Loading properties file at " + propertiesFileName);
        // Read the configuration settings
        Properties props = new Properties();
        // The name is resolved by Class.getResourceAsStream, so a name without a leading slash is
        // looked up relative to this class's package on the classpath.
        try (InputStream in = SytetixConfig.class.getResourceAsStream(propertiesFileName)) {
            props.load(in);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked so that neither constructor has to declare
            // IOException.
            throw new RuntimeException(e);
        }
        return props;
    }

    public void validateConfiguration() {

    }

}
