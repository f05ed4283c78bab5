package com.sytetix.protocol.vap.message;

/**
 * Interface to allow client code to reference messages that are aggregated.
 */
public interface MultiResponseVapMessage {

    /**
     * The number of individual message responses that are aggregated into this message.
     */
    public int getResponseCount();

    /**
     * Returns true if this message was dropped from the aggregate queue before it had been delivered
     */
    public boolean isSuperseded();

}
