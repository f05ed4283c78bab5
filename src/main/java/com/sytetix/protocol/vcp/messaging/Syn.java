package com.sytetix.protocol.vcp.messaging;

import com.sytetix.protocol.util.RandomUtil;

/**
 * VcpMessage instance indicating a desire to create a new VCP connection and also used for
 * the response phase of the VCP handshake.
 *
 */
public class Syn extends VcpMessage {

    /**
     * Creates an empty instance.
     */
    Syn() { }

    /**
     * Resets the instance so it appears like a newly constructed instance with the provided data.
     * @param connectionId The connection ID to which this message is directed.
     * @param senderConnectionId The connection ID associated with the entity that sent this message
     * and to which the receiver is to direct any responses.
     * @param seqNumber The sequence number.
     * @param ackNumber The acknowledge number.
     * @param timestamp The timestamp.
     * @param flags The message flags.
     */
    public void reset(long connectionId, long senderConnectionId, int seqNumber, int ackNumber,
            long timestamp, int flags) {
        // Data is always null for a SYN. Validation then requires a nonzero senderConnectionId.
        super.reset(VcpMessage.SYN_MSG_TYPE, connectionId, senderConnectionId,
                seqNumber, ackNumber, timestamp, null, flags);
    }

    /**
     * Resets this instance so it appears like a newly constructed instance with the provided data.
     * This method uses the current system time in milliseconds as the "current" time.
     * @param connectionId The connection ID to which this message is directed.
     * @param senderConnectionId The connection ID associated with the entity that sent this message
     * and to which the receiver is to direct any responses.
     * @param seqNumber The sequence number.
     * @param ackNumber The acknowledge number.
     */
    void reset(long connectionId, long senderConnectionId, int seqNumber, int ackNumber) {
        // Flags are reset to 0 here, so any compression capability must be set after this call.
        this.reset(connectionId, senderConnectionId, seqNumber, ackNumber, now(), 0);
    }
    
    /**
     * Resets this instance so it appears to be a newly constructed Syn for use as a
     * response to a Syn request.
     * @param connectionId The senderConnectionId from the Syn request.
     * @param ackNumber The seqNumber from the Syn request.
     */
    void resetAsResponse(long connectionId, int ackNumber) {
        // Replies to the request's sender ID with a fresh sender ID and sequence number of its
        // own. ackNumber echoes the request's sequence number.
        this.reset(connectionId, generateNonZeroConnectionId(), generateSequenceNumber(), ackNumber);
    }

    /**
     * Resets this instance so it appears to be a newly constructed Syn for use as a
     * connection-initiating Syn request.
     */
    public void resetAsRequest() {
        // connectionId 0 with ackNumber 0 is what validateAsRequest recognises as a request.
        this.reset(0L, generateNonZeroConnectionId(), generateSequenceNumber(), 0);
    }
    
    /**
     * Validates this instance as a request.
     * @return true if properly structured as a request
     */
    public boolean validateAsRequest() {
        // Needs a prior reset, because validate() uses the list that reset() creates.
        return super.validate().isEmpty()
                && getConnectionId() == 0 && getAckNumber() == 0;
    }

    /**
     * Validates this instance as a response, i.e. checks that it is not a valid request.
     * @return true if properly structured as a response
     */
    public boolean validateAsResponse() {
        return !validateAsRequest();
    }

    /**
     * Generates a random positive connection ID.
     * @return A positive integer
     */
    private static int generateNonZeroConnectionId() {
        // Widened to long by the caller. validateSyn rejects a sender ID of 0, so this must never
        // return 0.
        return RandomUtil.randomPositiveInt();
    }

    /**
     * Generates a random sequence number bounded by 256.
     * @return The generated sequence number
     */
    private static int generateSequenceNumber() {
        return RandomUtil.randomInt(256);
    }

    @Override
    public long getSenderConnectionId() {
        // Widens the package-private base getter to public so that callers outside the package can
        // read the peer's ID.
        return super.getSenderConnectionId();
    }
}
