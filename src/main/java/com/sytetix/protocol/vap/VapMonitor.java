package com.sytetix.protocol.vap;

import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vcp.VcpController;

import java.util.List;

/**
 * The integration point for the VAP lifecycle, primarily intended for hooking up to a GUI to monitor VAP message sending and receiving
 * as well as connections. This can also be used to provide hooks for logging.
 */
public interface VapMonitor {

    /**
     * Called when VCP is in the process of connecting to the VAP endpoint.
     */
    void connecting();

    /**
     * Called when VCP has successfully connected to the VAP endpoint.
     */
    void connectionEstablished(long connectionId, List<VapMessage> undeliveredMessages);

    /**
     * Called when a VAP endpoint is in a temporary state where it cannot process messages.
     *
     * @param disconnectPause the duration of the pause in milliseconds.
     */
    void serverBusy(int disconnectPause);

    /**
     * Called when a VCP connection to the VAP endpoint has been closed.
     *
     * @param reason            The reason the connection was closed.
     * @param throwable         The cause of the closing, if any.
     * @param undeliveredMessages Any messages that were waiting to be sent when the connection was closed.
     */
    void connectionClosed(VcpController.VcpClosingReason reason, Throwable throwable, List<VapMessage> undeliveredMessages, long connectionId);

    /**
     * Called when an error is encountered.
     *
     * @param t Throwable cause
     */
    void handleError(Throwable t);

    /**
     * An extension of VapMonitor for incoming and outgoing messages.
     */
    public interface VapController extends VapMonitor {
       /**
         * Called when a message was sent.
         *
         * @param message message that was sent.
         */
        void messageSent(VapMessage message, long connectionId);

        /**
         * Called when a message is received.
         *
         * @param message message received.
         */
        void messageReceived(VapMessage message, long connectionId);
    }
}
