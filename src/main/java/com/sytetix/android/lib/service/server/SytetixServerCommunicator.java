/*
 * Owns the VCP websocket client and, when the voice feature is enabled, the SIP client, and routes
 * app messages to them. Starting applies configuration from shared preferences, closes any
 * previous clients, then obtains the SIP client and the VCP client on two chained low-priority
 * background threads. The volatile startingClient flag turns away new initialization calls until
 * the VCP client has been obtained. The message listener is created only after the VCP client
 * exists and, when voice is enabled, the SIP client too. Incoming app messages are checked for
 * connection readiness, except for voice and logout requests.
 */
package com.sytetix.android.lib.service.server;

import android.content.Context;
import android.os.Message;
import android.os.Process;

import com.sytetix.android.lib.rest.SytetixRestProxy;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.ReconnectionCredentials;
import com.sytetix.android.lib.service.app.SytetixAppCommunicator;
import com.sytetix.android.lib.service.type.ClientGeneratedErrorType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcRestMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcVoiceMessageType;
import com.sytetix.android.lib.system.AndroidUserAgent;
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.rest.FeedbackListener;
import com.sytetix.protocol.rest.FeedbackRequest;
import com.sytetix.protocol.rest.FeedbackResponse;
import com.sytetix.sip.SIPConfiguration;
import com.sytetix.sip.SytetixSIPClient;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Handles all communication with the SyteTix server.
 */
public class SytetixServerCommunicator {
    /**
     * 60000 ms, that is one minute, to wait for external storage before giving up on SIP file
     * logging.
     */
    private static final int FILES_WRITABLE_AFTER_BOOT_TIMEOUT_MILLIS = 60000; //Time to wait after boot until possible to write to external storage
    private static Logger log = Logger.getLogger(SytetixServerCommunicator.class.getName());

	private SytetixAppCommunicator appComm;
	private Context appContext;

    /**
     * Volatile because the starter thread assigns it while app requests read it on other threads.
     */
    private volatile SytetixClient vcpClient;
    private SytetixSharedPreferences vsp;

    private SytetixSIPClient sipClient;

	/**
	 * Set to true when a start begins, and cleared by VdsClientStarter once the VCP client is
	 * obtained.
	 */
	private volatile boolean startingClient = false;

    public SytetixServerCommunicator(SytetixAppCommunicator appComm, Context appContext, SytetixSharedPreferences vsp) {
        this.appComm = appComm;
        this.appContext = appContext;
        this.vsp = vsp;
    }

    /**
     * Spin up the client
     */
    public void startClient() {
        // A second call with a client already present does not restart anything; it only reports
        // the current status to the app.
        if (vcpClient == null) {
            initializeSytetixClient();
        } else {
            sendStatusToApp();
        }
    }

    /**
     * Reset the client and reinitialize
     */
    public void resetConnection() {
        log.info("Initializing new client with VCP URL: " + vsp.getVcpUrl());
        // Unlike startClient, this reinitializes even when a client exists, but it is still turned
        // away while a start is in progress.
        initializeSytetixClient();
    }

    /**
     * Suspend the client operations
     */
    public void suspendConnection() {
        log.info("Request vcp client to suspend connection");
        // Requires a started client, because vcpClient is dereferenced without a null check.
        vcpClient.suspend();
    }

    /**
     * Resume the client operations
     */
    public void resumeConnection() {
        log.info("Requesting vcp client to resume connection");
        vcpClient.resume();
    }

    /**
     * Initializes the vcp websocket client and starts it.
     */
    private void initializeSytetixClient() {
        this.vsp.checkRequiredParams();
        // Configuration is reapplied even when the start is then turned away by the startingClient
        // guard.
        SytetixProtocolConfigurator.configureFromSharedPrefs(vsp);
        if (!startingClient) {
            startingClient = true;
            log.info("CONNECTING TO SERVER at " + Configuration.webSocketUrl);
            if (vcpClient != null) {
                log.info("Closing current VCP client due to re-initialization");
                vcpClient.close();
            }
            if (sipClient != null) {
                log.info("Disposing SIP client due to re-initialization");
                sipClient.dispose();
            }
			// Priority is lowered twice: once at the Android process level to background, and once
			// at the Java thread level to minimum. super.run() then runs the wrapped Runnable.
			new Thread(new VdsVvsClientStarter()) {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					setPriority(Thread.MIN_PRIORITY);
					super.run();
				};
			}.start();
        } else {
            log.warning("Received client initialization call during client starting process");
        }
    }
    
    /**
	 * Checks if the client is ready and then process the request.
	 */
	public void sendMessageToServer(Message msg) {
	    
	    // Voice and logout messages are processed even when the connection is not ready.
	    boolean bypassConnectionCheck = msg.what == SytetixIpcVoiceMessageType.VOICE_REQ_TYPE || msg.what == SytetixIpcControlMessageType.LOGOUT_MSG_TYPE;

		// The connectivity check runs first, so a not-connected error is still queued to the app
		// for a bypassed voice or logout message, which is then processed anyway.
		if (checkServerConnectivity(this.vcpClient, msg) || bypassConnectionCheck) {
			// process messages
			switch (msg.what) {
			case SytetixIpcRestMessageType.FEEDBACK_REQUEST:
			    sendFeedback((FeedbackRequest)msg.obj);
			    break;
		    // Default only runs for values that match no case label, even though it sits before
		    // the voice and logout cases; its break stops fall-through into them.
		    default:
		        SytetixServerMessageHandler.handleVdsMessage(msg, vcpClient);
		        break;
			// Voice requests need SUPPORT_VOICE. A non-null response is returned to the app as code
			// 401.
			case SytetixIpcVoiceMessageType.VOICE_REQ_TYPE:
			    if (vsp.isFeatureSupported(SytetixSharedPreferences.SUPPORT_VOICE)) {
			        VoiceResponse resp = SytetixServerMessageHandler.handleVvsMessage(msg, sipClient, appContext);
			        if (resp != null)
			            appComm.enqueueMessageToApp(SytetixIpcVoiceMessageType.VOICE_RESP_TYPE, resp);
			    } else {
			        log.warning("Received voice request on a non voice client.");
			    }
			    break;
			case SytetixIpcControlMessageType.LOGOUT_MSG_TYPE:
			    log.info("Got logout request from app");
			    // Logs out of the VCP session and clears the stored reconnection credentials. With
			    // voice enabled, it also hangs up calls and removes the SIP account.
			    vcpClient.getSessionManager().logout();
			    ReconnectionCredentials.clearCredentials(appContext);
				if (vsp.isFeatureSupported(SytetixSharedPreferences.SUPPORT_VOICE)) {
					sipClient.getCallManager().hangCalls();
					sipClient.getAccountManager().removeCurrentAccount();
				}
				break;
			}
		}

	}
    
    /**
	 * Checks the connection from the client and sends an error back to the app
	 * if not ready.
	 * 
	 */
	private boolean checkServerConnectivity(SytetixClient client, Message msg) {
		if (!client.isConnectionReady()) {
			log.info("App wants to send message to server, but the connection to the server is not ready yet");
			// msg.obj is attached to the error only when it is Serializable; otherwise null is
			// sent.
			Serializable errorObject = (msg.obj instanceof Serializable)? (Serializable)msg.obj : null;
			appComm.enqueueErrorToApp(ClientGeneratedErrorType.ERROR_200_NOT_CONNECTED_TO_SERVER, errorObject);
		}
		// Readiness is queried again here rather than reusing the first result, so the returned
		// value can differ if the state changed in between.
		return client.isConnectionReady();
	}

    
    /**
	 * Send the current status of the VCP connection to the app.
	 */
	private void sendStatusToApp() {
		if (vcpClient != null && vcpClient.isConnectionReady()) {
			appComm.enqueueMessageToApp(SytetixIpcControlMessageType.SERVER_CONNECTION_READY_MSG_TYPE, null);

			//Send login info to app if exists
			if (vcpClient.getSessionManager().getLoginResponse() != null) {
				// A stored login response is re-sent so the app can restore its logged-in state
				// without a new login.
				appComm.enqueueMessageToApp(SytetixIpcControlMessageType.LOGIN_MSG_TYPE, vcpClient.getSessionManager().getLoginResponse());
			}
		} else {
			// A missing or not-ready client is reported with the reason text "Unknown".
			appComm.enqueueMessageToApp(SytetixIpcControlMessageType.DISCONNECTED_FROM_SERVER_MSG_TYPE, "Unknown");
		}
	}
	
	/**
	 * @param feedback The feedback request that will be sent to the server
	 */
	private void sendFeedback(FeedbackRequest feedback) {
        // Uses the current session token and the REST base URL from preferences; the response
        // comes back asynchronously and is relayed to the app as FEEDBACK_RESPONSE.
        SytetixRestProxy.postSytetixFeedback(vcpClient.getSessionManager().getSessionToken(), this.vsp.getRestBaseUrl(), feedback, new FeedbackListener() {
            @Override
            public void onFeedbackResponse(FeedbackResponse feedbackResponse) {
                appComm.enqueueMessageToApp(SytetixIpcRestMessageType.FEEDBACK_RESPONSE, feedbackResponse);
            }
	    });
	}
    
	/**
	 * Closes the vcp and sip clients.
	 */
	public void shutdown() {
		vcpClient.close();
		if (sipClient != null) {
			sipClient.dispose();
			// Only the SIP client is set to null; vcpClient keeps its reference after being
			// closed.
			sipClient = null;
		}
	}
	
	public boolean isStarted() {
		// True when the VCP client exists and, if voice is enabled, the SIP client exists as well;
		// without voice, the SIP client is not required.
		return vcpClient != null && (!vsp.isFeatureSupported(SytetixSharedPreferences.SUPPORT_VOICE) || sipClient != null);
	}

	private class VdsVvsClientStarter implements Runnable {
		@Override
		public void run() {
			// sipClient is assigned before the VCP starter thread is started, so that thread sees
			// the value.
			if (vsp.isFeatureSupported(SytetixSharedPreferences.SUPPORT_VOICE))
				sipClient = SytetixSIPClient.getInstance();
			new Thread(new VdsClientStarter()) {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					setPriority(Thread.MIN_PRIORITY);
					super.run();
				};
			}.start();
			if (vsp.isFeatureSupported(SytetixSharedPreferences.SUPPORT_VOICE)) {
			    // The call listener is registered, and the storage wait done, before the SIP stack
			    // is initialized with the device's user agent string.
			    sipClient.getCallManager().registerCallListener(new SytetixServiceSipCallListener(appComm, sipClient, appContext));
				// This wait is skipped when logging to logcat. If storage is still not writable
				// after the timeout, file logging is turned off by clearing logFile.
				if (!SIPConfiguration.useLogcat && !AndroidOsUtil.waitForWriteableStorage(FILES_WRITABLE_AFTER_BOOT_TIMEOUT_MILLIS)) {
					log.warning("External Directory stil not writable so cannot log SIP to file");
					SIPConfiguration.logFile = null;
				}
				sipClient.getSIPStack().init(new AndroidUserAgent(appContext).toShortString());
			}
		}
	}

	private class VdsClientStarter implements Runnable {
		@Override
		public void run() {
			vcpClient = SytetixClient.getClient();
			vcpClient.registerConnectionListener(new ServerConnectionListener(appComm));
			// Clearing the flag here allows new initialization calls, even though the SIP stack
			// may still be initializing on the other thread.
			startingClient = false;
			// When voice is enabled but no SIP client has been obtained, no message listener is
			// created.
			if (sipClient == null && vsp.isFeatureSupported(SytetixSharedPreferences.SUPPORT_VOICE))
				return; //When voice is supported, want to wait for sip client to be initialized.
            //Start listening for messages once the needed clients are ready
			new SytetixServiceVapMessageListener(vcpClient, sipClient, appComm);
		}
	}
}
