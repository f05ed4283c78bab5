/*
 * Holds the server's network, web and keystore settings, which parseConfig reads from properties,
 * using the defaults defined here when a key is missing; the resource path in
 * DEFAULT_CONFIG_FILE_CLASSPATH is handed to the superclass constructor.
 */
package com.sytetix.protocol.server;

import com.sytetix.protocol.vap.SytetixConfig;

import java.util.Properties;

public class SytetixServerConfig extends SytetixConfig {
	public static final String DEFAULT_CONFIG_FILE_CLASSPATH = "/sytetix.protocol.server.properties";
	
	public static final String BIND_ADDRESS_KEY = "bindAddress";
	public static final String TCP_PORT_KEY = "tcpPort";
	public static final String HTTP_PORT_KEY = "httpPort";
	public static final String HTTPS_PORT_KEY = "httpsPort";
	public static final String WEB_DIR_PATH_KEY = "webDirPath";
	public static final String KEYSTORE_PATH_KEY = "keystorePath";
	public static final String KEYSTORE_PASSWORD_KEY = "keystorePassword";
	public static final String AUTOCONFIG_DIR_PATH_KEY = "autoconfigDirPath";

	public static final String DEFAULT_TCP_PORT_VALUE = "25001";
	public static final String DEFAULT_HTTP_PORT_VALUE = "9090";
	public static final String DEFAULT_HTTPS_PORT_VALUE = "-1";
	public static final String DEFAULT_WEB_DIR_PATH = "./www/";
	public static final String DEFAULT_KEYSTORE_PATH = null;
	public static final String DEFAULT_AUTOCONFIG_DIR_PATH = "./autoconfig/";
	
	public String bindAddress;
	public int tcpPort;
	public int httpPort;
	public int httpsPort;
	public String webDirPath;
	public String keystorePath;
	public String keystorePassword;
	public String autoconfigDirPath;
	
	public SytetixServerConfig() {
		super(DEFAULT_CONFIG_FILE_CLASSPATH);
	}
	
	@Override
	protected void parseConfig(Properties properties) {
		// The superclass parses its own settings first, such as the timeouts and heartbeat flags
		// that SytetixServer also reads from this object.
		super.parseConfig(properties);
			
		// bindAddress, keystorePath and keystorePassword stay null when their keys are absent.
		this.bindAddress = properties.getProperty(BIND_ADDRESS_KEY, null);
		// Port values must be plain integers, or Integer.parseInt throws NumberFormatException; an
		// absent key falls back to the default string.
		this.tcpPort = Integer.parseInt(properties.getProperty(TCP_PORT_KEY, DEFAULT_TCP_PORT_VALUE));
		this.httpPort = Integer.parseInt(properties.getProperty(HTTP_PORT_KEY, DEFAULT_HTTP_PORT_VALUE));
		this.httpsPort = Integer.parseInt(properties.getProperty(HTTPS_PORT_KEY, DEFAULT_HTTPS_PORT_VALUE));
		this.webDirPath = properties.getProperty(WEB_DIR_PATH_KEY, DEFAULT_WEB_DIR_PATH);
		this.keystorePath = properties.getProperty(KEYSTORE_PATH_KEY, DEFAULT_KEYSTORE_PATH);
		this.keystorePassword = properties.getProperty(KEYSTORE_PASSWORD_KEY, null);
		this.autoconfigDirPath = properties.getProperty(AUTOCONFIG_DIR_PATH_KEY, DEFAULT_AUTOCONFIG_DIR_PATH);
	}
}
