package com.sytetix.protocol.vcp.messaging;

/**
 * VcpMessage instance indicating a previous sequence number has been successfully received and
 * also serves as a keep-alive.
 *
 */
public class Ack extends VcpMessage {

    /**
     * Creates an empty instance.
     */
    Ack() { }

    /**
     * Resets the instance so it appears like a newly constructed instance with the provided data.
     * @param connectionId The connection ID to which this message is directed.
     * @param seqNumber The sequence number.
     * @param ackNumber The acknowledge number.
     * @param timestamp The timestamp.
     */
    public void reset(long connectionId, int seqNumber, int ackNumber, long timestamp) {
        // Ack carries no sender connection ID, data or flags. This path sets them to 0, null and
        // 0, which clears any compression bit left from an earlier use.
        super.reset(VcpMessage.ACK_MSG_TYPE, connectionId, seqNumber, ackNumber, timestamp);
    }

    /**
     * Resets the instance so it appears like a newly constructed instance with the provided data.
     * This method uses the current system time in milliseconds as the "current" time.
     * @param connectionId The connection ID to which this message is directed.
     * @param seqNumber The sequence number.
     * @param ackNumber The acknowledge number.
     */
    public void reset(long connectionId, int seqNumber, int ackNumber) {
        // The timestamp is taken when the message is reset, not when it is written to the socket.
        this.reset(connectionId, seqNumber, ackNumber, now());
    }
}
