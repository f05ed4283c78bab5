package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.message.VapMessage;

import java.util.List;

/**
 * Listens for state changes during the connection lifecycle to the VCP instance. This interface should be registered
 * through the {@link com.sytetix.protocol.client.SytetixClient#registerConnectionListener(SytetixConnectionListener)}
 * method.
 */
public interface SytetixConnectionListener {

    /**
     * Upon creating the singleton client instance, the initializing call should be returned as quickly as possible.
     * The connection to the VCP server profile will be started.
     */
    void initializing();

    /**
     * After starting the async connection to the VCP server, this will be called once the connection is
     * started and the initial protocol handshaking is taking place.
     */
    void connecting();

    /**
     * Triggered when connection to the VCP instance has been established, but before the readiness state of the
     * connection.
     */
    void connectionEstablished();

    /**
     * Triggered when connection to the VCP instance has been established and protocol layer is ready for use.
     */
    void connectionReady();

    /**
     * Indicates the reason for closing the VCP connection.
     */
    public enum ConnectionClosingReason {
        /** the client is rejecting the connection request */
        LOCAL_REQUEST,
        /** the client is suspending the connection request */
        LOCAL_SUSPEND_REQUEST,
        /** the server has notified the client that
         * it sees that a session has been dropped, either through protocol errors or connection lost */
        REMOTE_REQUEST,
        /** lost communication with server */
        COMMUNICATION_TIMEOUT,
        /** lost transport connection with server */
        TRANSPORT_TIMEOUT,
        /** internal error occurred, causing it to close connection */
        ERROR;

        /**
         * Returns true for any closing reasons that are unexpected (ie. not local or remote commands to do so).
         * @return true for unexpected reasons for connection close
         */
        public boolean isUnexpected() {
            // Only COMMUNICATION_TIMEOUT, TRANSPORT_TIMEOUT and ERROR count as unexpected.
            // LOCAL_REQUEST, LOCAL_SUSPEND_REQUEST and REMOTE_REQUEST are deliberate closes by one
            // side. A newly added constant is treated as expected unless it is also listed here.
            return equals(COMMUNICATION_TIMEOUT) || equals(TRANSPORT_TIMEOUT) || equals(ERROR);
        }
    }

    /**
     * If the connection to the server is closed, the reason for closing is provided along with a cause if the closing
     * was the result of an error. If the closing was a local or remote request to close, then the cause will be null.
     *
     * @param reason the context description of the reason for closing the connection
     * @param cause  if the reason for closing was through an error, the throwable for the error, otherwise null
     */
    void connectionClosed(ConnectionClosingReason reason, Throwable cause);

    /**
     * Callback for situations where the connection manager has entered a state where errors can't be returned
     * for some action. Instead, the error will be propagated up to the application so that it can maintain state
     * however it sees fit and get the user experience desired. This allows the error to be displayed in whatever
     * way is best for the application state.
     * 
     * @param error the error to be handled by the application
     */
    void handleError(Throwable error);
    
    /**
     * Initial connection to the VCP instance failed because an active connection already exists.
     * @param queuedMessages the VapMessage(s) that were already in queue to be sent when detected that a conn
     *                       already exists: to be sent in continue session
     */
    void vcpConnectionFailed(List<VapMessage> queuedMessages);

	/**
	 * Server is busy.
	 * 
	 * @param activeWaitTimeSeconds
	 *            the number of seconds the active connection must be left idle
	 *            for before it can be reconnected.
	 */
	void serverBusy(int activeWaitTimeSeconds);

}
