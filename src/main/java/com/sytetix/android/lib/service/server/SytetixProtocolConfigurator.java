package com.sytetix.android.lib.service.server;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.util.UrlUtil;
import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.sip.SIPConfiguration;

/**
 * All state set here is static. Every configure call overwrites the shared Configuration and
 * SIPConfiguration fields, so the last call wins.
 */
public class SytetixProtocolConfigurator {
	public static String feedbackUrl;
	public static final String SYTETIX_CLIENT_TYPE_INTENT_KEY = "clientType";
    public static final String SYTETIX_VCP_IS_SECURE_CONNECTION_KEY = "isSecure";
    public static final String SYTETIX_SERVER_HOST_NAME_KEY = "hostname";
    public static final String SYTETIX_VCP_PORT_KEY = "vcpPort";
    public static final String SYTETIX_VCP_PATH_KEY = "vcpPath";
    public static final String SYTETIX_FEEDBACK_URL_KEY = "feedbackUrl";

	
	/**
	 * Configure the various options for the SyteTix Protocol. The call to this
	 * should come as soon as possible in your code base. Ideally before any use
	 * of the {@link Configuration} class.
	 * 
	 * @param clientType
	 *            The group identifier for an application, to be agreed with the
	 *            server-side code.
	 * @param webSocketUrl
	 *            The websocket URL to use.
	 * @param feedbackUrl
	 *            The url to use for queries to the feedback servlet.
	 */
	public static void configure(final String clientType, final String webSocketUrl, final String feedbackUrl) {
		Configuration.clientType = clientType;
		Configuration.webSocketUrl = webSocketUrl;
		SytetixProtocolConfigurator.feedbackUrl = feedbackUrl;
	}

	/**
	 * Configure the various options for the SyteTix Protocol. The call to this
	 * should come as soon as possible in your code base. Ideally before any use
	 * of the {@link Configuration} class.
	 * 
	 * @param clientType
	 *            The group identifier for an application, to be agreed with the
	 *            server-side code.
	 * @param secureWebsocket
	 *            true for a wss connection, false otherwise
	 * @param host
	 *            The server address
	 * @param vcpPort
	 *            The VCP port to be used for VCP messages.
	 * @param vcpPath
	 *            The VCP path to use.
	 * @param feedbackUrl
	 *            The url to use for queries to the feedback servlet.
	 */
	public static void configure(final String clientType, final boolean secureWebsocket, final String host, final int vcpPort, final String vcpPath, final String feedbackUrl) {
		// The websocket URL is built from its parts by UrlUtil, then passed to the string-based
		// overload.
		SytetixProtocolConfigurator.configure(clientType, UrlUtil.buildWebSocketUri(secureWebsocket, host, vcpPort, vcpPath), feedbackUrl);
	}

	public static void configureFromIntent(final Intent intent) {
	    // The intent must carry extras, because getExtras() returns null when it has none.
	    SytetixProtocolConfigurator.configureFromBundle(intent.getExtras());
	}
	
	public static void configureFromBundle(final Bundle b) {
	    // The "isSecure" value is read as a string, so only "true" (any case) gives a secure
	    // connection, and a missing key gives false. A missing port reads as 0 and missing strings
	    // read as null.
	    SytetixProtocolConfigurator.configure(
	            b.getString(SytetixProtocolConfigurator.SYTETIX_CLIENT_TYPE_INTENT_KEY), 
                Boolean.parseBoolean(b.getString(SytetixProtocolConfigurator.SYTETIX_VCP_IS_SECURE_CONNECTION_KEY)),
                b.getString(SytetixProtocolConfigurator.SYTETIX_SERVER_HOST_NAME_KEY), 
                b.getInt(SytetixProtocolConfigurator.SYTETIX_VCP_PORT_KEY),
                b.getString(SytetixProtocolConfigurator.SYTETIX_VCP_PATH_KEY),
                b.getString(SytetixProtocolConfigurator.SYTETIX_FEEDBACK_URL_KEY));
	}

	/**
	 * Configures the application from a saved shared preferences.
	 */
	public static void configureFromSharedPrefs(SytetixSharedPreferences vsp) {
		configureVcpFromSharedPrefs(vsp);
		configureVoiceFromSharedPrefs(vsp);
	}
	
	private static void configureVcpFromSharedPrefs(SytetixSharedPreferences vsp) {
		// Configuration.configure() runs first, so every assignment below takes precedence over
		// what it sets.
		Configuration.configure();

		Configuration.clientType = vsp.getClientType();
		Configuration.webSocketUrl = vsp.getVcpUrl();
		// The VCP port and Attachment.port both take the VDS port.
		Configuration.port = vsp.getVdsPort();
		SIPConfiguration.vvsHost = vsp.getVvsHost();
		SIPConfiguration.vvsPort = vsp.getVvsPort();
		Configuration.backupLimit = vsp.getBackupLimit();
		Configuration.dirLimit = vsp.getDirLimit();
		Configuration.searchLimit = vsp.getSearchLimit();
		Configuration.searchPatientLimit = vsp.getPatientSearchLimit();
		Configuration.composeLimit = vsp.getComposeLimit();
		Configuration.openWebSocketTimeoutMillis = vsp.getOpenSocketTimeoutMillis();
		Configuration.backgroundConnectivityMsDuration = vsp.getBackgroundConnectivityDurationMillis();
		Configuration.responseTimeoutMillis = vsp.getResponseSocketTimeoutMillis();
		Configuration.reconnectIntervalMillis = vsp.getReconnectIntervalMillis();
		Configuration.reconnectionMaxTriesForUnexpectedErrors = vsp.getReconnectMaxTriesForUnexpectedErrors();
		Configuration.responseHttpMsTimeout = vsp.getResponseHttpMsTimeout();
		Configuration.useVcpCompression = vsp.getVcpCompression();
		Configuration.sendHeartbeats = vsp.isClientHeartbeatEnabled();
		Configuration.busyFailureMultiplierMillis = vsp.getBusyFailureMultiplierMillis();
		Configuration.maxBusyFailureExponent = vsp.getBusyFailureExponentMax();
		Configuration.maxUnconfirmedMessages = vsp.getMaxUnconfirmedSentMessages();
		Configuration.appName = vsp.getAppName();
		Configuration.appVersion = vsp.getAppVersion();
		Configuration.domain = vsp.getDomain();
		Configuration.deviceType = "android";
		Configuration.deviceId = vsp.getDeviceId();
		Configuration.libVersion = vsp.getLibSytetixVersion();
		// This chained assignment gives the protocol and SIP layers the same release flag.
		Configuration.releaseBuild = SIPConfiguration.isReleaseBuild = vsp.isReleaseBuild();
		Configuration.fineLogging = vsp.isFineLogging();
        SIPConfiguration.checkLocalSourceAddressReach = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && AndroidOsUtil.isVpnOn(); //On KitKat with VPN on, check that the local outgoing interface can reach each SIP destination
        SIPConfiguration.rtpQosDscp = vsp.getRtpQosDscp();
        SIPConfiguration.sipQosDscp = vsp.getSipQosDscp();
        // These four settings are optional. A null from the preferences keeps whatever value
        // Configuration already holds.
        if (vsp.getRefractoryStrategy() != null) {
            Configuration.refractoryStrategy = vsp.getRefractoryStrategy();
        }
        if (vsp.getMaxReconnectionAttempts() != null) {
            Configuration.maxReconnectionAttempts = vsp.getMaxReconnectionAttempts();
        }
        if (vsp.getBaseRefractoryExponent() != null) {
            Configuration.baseRefractoryExponent = vsp.getBaseRefractoryExponent();
        }
        if (vsp.getRefractoryManagerClass() != null) {
            Configuration.refractoryManagerClass = vsp.getRefractoryManagerClass();
        }
		
		SIPConfiguration.clockRate = vsp.getVoiceSamplingRate();
        // srtpUse is only written when VoIP security is on; otherwise its previous value is left
        // as it was.
        if (vsp.getVoipSecurity()) SIPConfiguration.srtpUse = "Mandatory";
		Attachment.hostName = vsp.getVdsHostName();
		Attachment.port = vsp.getVdsPort();
		Attachment.isSecure = vsp.isSecureConnection();
		Configuration.mdmValidationKey = vsp.getMdmValidationKey();
	}
	
	/**
	 * Joins a lowercased codec name and a rate, for example ("OPUS", 48000) gives "opus@48000".
	 * toLowerCase() uses the root locale.
	 */
	public static String convertCodecPieces(String codecName, int samplingRate) {
		return codecName.toLowerCase(Locale.ROOT) + "@" + samplingRate;
	}
	
	private static void configureVoiceFromSharedPrefs(SytetixSharedPreferences vsp)
	{
		SIPConfiguration.echoCancelOptions = vsp.getVoiceEchoCancelOp();
		SIPConfiguration.echoCancelTailLen = vsp.getVoiceEchoCancelTailLength();
		// This is the same flag that decides srtpUse in configureVcpFromSharedPrefs.
		SIPConfiguration.secured = vsp.getVoipSecurity();

		SIPConfiguration.jbInit = vsp.getVoiceJBInit();
		SIPConfiguration.jbMinPre = vsp.getVoiceJBMinPre();
		SIPConfiguration.jbMaxPre = vsp.getVoiceJBMaxPre();
		SIPConfiguration.jbMax = vsp.getVoiceJBMax();
		SIPConfiguration.sndPlayLatency = vsp.getVoicePlayLat();
		SIPConfiguration.sndRecLatency = vsp.getVoiceRecLat();
		SIPConfiguration.ptime = vsp.getVoicePTime();
		SIPConfiguration.mediaQuality = vsp.getVoiceMediaQuality();
		SIPConfiguration.opusComplexity = vsp.getVoiceOpusComplexity();
		SIPConfiguration.silkComplexity = vsp.getVoiceSilkComplexity();
		SIPConfiguration.txVolume = vsp.getVoiceVolAmp();
        SIPConfiguration.logLevel = vsp.getVoiceLogLevel();
        SIPConfiguration.logSipMessages = vsp.getVoiceLogSip();
        SIPConfiguration.useLogcat = vsp.getVoiceUseLogcat();
        SIPConfiguration.transportOptions = vsp.getVoiceTransportOptions();
        SIPConfiguration.useVad = vsp.getVoiceUseVad();
        SIPConfiguration.recordAudioStreams = vsp.getVoiceRecordCalls();
        SIPConfiguration.recordsPath = vsp.getVoiceRecordsPath();
        SIPConfiguration.delayMicOpening = vsp.getVoiceDelayedMic();
        SIPConfiguration.audioCodecs = vsp.getSupportedCodecs();
	}

	/**
	 * @return The feedback url.
	 */
	public String getFeedbackUrl() {
		return feedbackUrl;
	}
}
