/*
 * Process-wide SIP settings held in mutable public static fields, with defaults for transport,
 * logging, echo cancellation, sound device, QoS, volume, recording, SRTP and DTLS, codecs, the
 * interop server and the jitter buffer. Nothing synchronises these fields, and a change takes
 * effect only where a value is read after it; SIPCallId, for example, reads vvsHost each time it
 * creates an id.
 */
package com.sytetix.sip;

import java.util.Arrays;
import java.util.List;

public class SIPConfiguration {
	// Constants
	public static final String		SRTP_USE_MANDATORY		= "Mandatory";
	public static final String		DEFAULT_CERT_FILE_NAME	= "cert.pem";

	// Transport - sip layer
	public static boolean			secured					= false;
	public static int				localPort				= 5060;
	public static int				transportOptions		= 1;

	// SIP messages
	public static boolean			logSipMessages			= true;

	// Echo
	public static int				echoCancelTailLen		= 0;
	public static int				echoCancelOptions		= 0;

	// Soundcard
	public static int				channelCount			= 1;
	/**
	 * At 48000 Hz, a 20 ms ptime means 960 samples per frame on each channel.
	 */
	public static int				clockRate				= 48000;
	public static int				ptime					= 20;
	public static int				sndAutoCloseTime		= 0;
	public static int				sndPlayLatency			= 150;
	public static int				sndRecLatency			= 100;

	// QOS
	public static byte				sipQosDscp				= 0;
	public static byte				rtpQosDscp				= 0;

	// Other streams
	public static float				txVolume				= 8.0F;
	public static boolean			delayMicOpening			= false;

	// Stream recording
	public static boolean			recordAudioStreams		= false;
	public static String			recordsPath				= null;

	// Logs
	public static boolean			useLogcat				= true;
	public static int				logLevel				= 4;
	public static String			logFile					= "/sdcard/vltsipstack.log";
	public static long				logFileFlags			= 0;

	// Media quality
	public static int				mediaQuality			= 5;

	// SRTP
	public static String			srtpUse					= "Disabled";
	// DTLS
	public static String			srtpKeyManagement		= "DTLS";

	// Mechanism to change a certificate file
	public static String			dtlsCertFile			= null;

	// Mechanism to change the path of a TLS certificate file
	public static String			tlsCertFile				= null;

	public static boolean			useVad					= false;


	// Application
	public static boolean			isReleaseBuild			= false;

	// Media
	public static boolean			checkLocalSourceAddressReach = false;

	/**
	 * Arrays.asList returns a fixed-size list: set works, but add or remove throws
	 * UnsupportedOperationException, so assign a new list to change the codec count.
	 */
	public static List<String>		audioCodecs				= Arrays.asList("opus@8000", "silk@8000");

	// Interop start
	public static String			vvsHost					= "voicelab.example";

	/**
	 * Plain port for vvsHost; the TLS port below is a separate setting.
	 */
	public static int				vvsPort					= 5062;

	public static int				vvsTlsPort				= 5063;


	// Jitter buffer
	public static int				jbInit					= 90;
	/**
	 * The defaults keep 40 <= 90 <= 100 <= 200, so the initial value sits between the two pre
	 * bounds and all are under jbMax.
	 */
	public static int				jbMinPre				= 40;
	public static int				jbMaxPre				= 100;
	public static int				jbMax					= 200;

	public static int 				silkComplexity = 5;
	public static int 				opusComplexity = 5;

}
