package com.sytetix.protocol.vcp.messaging;

/**
 * VcpMessage instance that indicates a connection is ending.
 * 
 */
public class Fin extends VcpMessage {

    /**
     * Creates an empty instance.
     */
    Fin() { }

    /**
     * Resets the instance so it appears like a newly constructed instance with the provided data.
     * @param connectionId The connection ID to which this message is directed.
     * @param seqNumber The sequence number.
     * @param ackNumber The acknowledge number.
     * @param timestamp The timestamp.
     */
    public void reset(long connectionId, int seqNumber, int ackNumber, long timestamp) {
        // The base reset sets the sender connection ID and flags to 0 and the data to null.
        // Validation then rejects a connection ID of 0.
        super.reset(VcpMessage.FIN_MSG_TYPE, connectionId, seqNumber, ackNumber, timestamp);
    }

    /**
     * Resets the instance so it appears like a newly constructed instance with the provided data.
     * This method uses the current system time in milliseconds as the "current" time.
     * @param connectionId The connection ID to which this message is directed.
     * @param seqNumber The sequence number.
     * @param ackNumber The acknowledge number.
     */
    public void reset(long connectionId, int seqNumber, int ackNumber) {
        // The timestamp comes from now() at reset time, not at send time.
        this.reset(connectionId, seqNumber, ackNumber, now());
    }
}
