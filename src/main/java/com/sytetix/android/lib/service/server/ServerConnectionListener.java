/*
 * Turns each connection state callback from the protocol client into a control message queued to
 * the app through the shared app communicator, so the app hears of connecting, established, ready,
 * busy, suspended, closed and failed states. The listener keeps no state of its own. The only
 * payloads sent are the busy timeout, the closing reason text, a converted error message or the
 * server's failure messages.
 */
package com.sytetix.android.lib.service.server;

import com.sytetix.android.lib.service.app.SytetixAppCommunicator;
import com.sytetix.android.lib.service.type.ClientGeneratedErrorType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.protocol.client.SytetixConnectionListener;
import com.sytetix.protocol.vap.message.VapMessage;

import java.util.List;
import java.util.logging.Logger;

/**
 * The listener of the SyteTix protocol client connection. This has handling methods for the various states of the
 * connection and forwards that to the app communicator.
 */
public class ServerConnectionListener implements SytetixConnectionListener {

    private static Logger log = Logger.getLogger(ServerConnectionListener.class.getName());
    
    private SytetixAppCommunicator appCommunicator;

    public ServerConnectionListener(SytetixAppCommunicator appCommunicator) {
        this.appCommunicator = appCommunicator;
    }

    @Override
    public void initializing() {
        appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.CONNECTING_TO_SERVER_MSG_TYPE, null);
    }

    @Override
    public void connecting() {
        appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.CONNECTING_TO_SERVER_MSG_TYPE, null);
    }

    @Override
    public void connectionEstablished() {
        appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.SERVER_CONNECTION_ESTABLISHED_MSG_TYPE, null);
    }

    @Override
    public void connectionReady() {
        log.info("SERVER CONNECTION IS READY");
        appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.SERVER_CONNECTION_READY_MSG_TYPE, null);

    }

    @Override
    public void serverBusy(int responseTimeoutMs) {
        log.warning("SERVER BUSY RESPONSE #" + responseTimeoutMs);
        // The timeout in milliseconds is passed unchanged as the message payload.
        appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.SERVER_BUSY_MSG_TYPE, responseTimeoutMs);
    }

    @Override
    public void connectionClosed(ConnectionClosingReason reason, Throwable t) {
        log.info("DISCONNECTED FROM SERVER DUE TO " + reason);
        // A suspend requested locally is reported as SUSPENDED rather than DISCONNECTED, and any
        // throwable is ignored in that case.
        if (reason.equals(ConnectionClosingReason.LOCAL_SUSPEND_REQUEST)) {
            appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.SUSPENDED_CONNECTION_MSG_TYPE, reason.toString());
        } else {
            // For other reasons an error, if present, is queued before the disconnect message, so
            // the app receives CONNECTION_ERROR first.
            if (t != null) {
                handleError(t);
            }
            appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.DISCONNECTED_FROM_SERVER_MSG_TYPE, reason.toString());
        }
    }

    @Override
    public void handleError(Throwable t) {
        log.info("Error from client: " + t);
        // The throwable is turned into app-facing message text using the app context; the
        // throwable itself is not forwarded.
        appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.CONNECTION_ERROR_MSG_TYPE, ClientGeneratedErrorType.getMessage(appCommunicator.getAppContext(), t));
    }

    @Override
    public void vcpConnectionFailed(List<VapMessage> errorMessages) {
        log.info("Connection failed");
        // The server's list of VAP error messages is forwarded unchanged as the payload.
        appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.SERVER_CONN_FAILED, errorMessages);
    }
}
