package com.sytetix.protocol.vcp.messaging;

/**
 * Indicates an object that can be informed that an event has timed out.
 * 
 */
public interface TimeoutHandler {  
    /**
     * Called when an ACK for an outgoing message has not been received by the remote client in the
     * allowed period of time.
     */
    public void sendTimedOut();
    
    /**
     * Called when an incoming message has not been ACKed by the remote client in the allowed period
     * of time.
     * @param sequenceNumber The sequence number in the message.
     */
    public void receiveTimedOut(int sequenceNumber);
    
    /**
     * Called when no data of any kind has been exchanged in the allowed period of time. This is an
     * indication of a failed transport, i.e. the TCP socket has either closed or is no longer
     * capable of communicating.
     */
    public void transportTimedOut();
}
