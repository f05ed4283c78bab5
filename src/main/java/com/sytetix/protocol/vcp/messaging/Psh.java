package com.sytetix.protocol.vcp.messaging;

/**
 * VcpMessage instance containing data for the peer application on the other end of the VCP
 * connection.
 * 
 */
public class Psh extends VcpMessage {

    /**
     * Creates an empty instance.
     */
    Psh() { }

    /**
     * Resets the instance so it appears like a newly constructed instance with the provided data.
     * @param connectionId The connection ID to which this message is directed.
     * @param seqNumber The sequence number.
     * @param ackNumber The acknowledge number.
     * @param timestamp The timestamp.
     * @param data The application data to send.
     * @param flags The message flags.
     */
    public void reset(long connectionId, int seqNumber, int ackNumber, long timestamp, byte[] data,
            int flags) {
        // A PSH never carries a sender connection ID, so encode omits that key. Validation
        // requires a nonzero connection ID and non-empty data.
        super.reset(VcpMessage.PSH_MSG_TYPE, connectionId, 0L, seqNumber, ackNumber, timestamp, data, flags);
    }

    /**
     * Resets the instance so it appears like a newly constructed instance with the provided data.
     * This method uses the current system time in milliseconds as the "current" time.
     * @param connectionId The connection ID to which this message is directed.
     * @param seqNumber The sequence number.
     * @param ackNumber The acknowledge number.
     * @param flags The message flags.
     * @param data The application data to send.
     */
    public void reset(long connectionId, int seqNumber, int ackNumber, int flags, byte[] data) {
        // This overload takes flags before data, while the one it calls takes data before flags.
        this.reset(connectionId, seqNumber, ackNumber, now(), data, flags);
    }

    /**
     * Get the data embedded within this message.
     * @return The data to send to the remote client.
     */
    public byte[] getData() {
        // Widens access to public. The stored array is returned without a copy, so changes to it
        // alter the message.
        return super.getData();
    }
}
