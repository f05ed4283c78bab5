package com.sytetix.protocol.vcp.messaging;

/**
 * Delegate object for implementing delayed task execution, which invokes the appropriate
 * timeout callback on the TimeoutHandler.
 * 
 */
public class TimeoutTask implements Runnable {

    public static enum TimeoutType { SEND, RECEIVE, TRANSPORT };

    private TimeoutHandler timeoutHandler;
    private TimeoutType type;
    private int sequenceNumber;

    
    /**
     * Takes the type as given, as the transport timer's task needs. The two shorter constructors
     * choose it: without a sequence number it is SEND with 0, and with one it is RECEIVE.
     */
    public TimeoutTask(TimeoutHandler timeoutHandler, TimeoutType type, int sequenceNumber) {
        this.timeoutHandler = timeoutHandler;
        this.type = type;
        this.sequenceNumber = sequenceNumber;
    }

    public TimeoutTask(TimeoutHandler timeoutHandler) {
        this(timeoutHandler, TimeoutType.SEND, 0);
    }

    public TimeoutTask(TimeoutHandler timeoutHandler, int sequenceNumber) {
        this(timeoutHandler, TimeoutType.RECEIVE, sequenceNumber);
    }
    
    @Override
    public void run() {
        // Dispatch is by the type fixed at construction. The sequence number is passed only to
        // receiveTimedOut.
        if ( type.equals(TimeoutType.SEND) ) {
            timeoutHandler.sendTimedOut();
        } else if ( type.equals(TimeoutType.RECEIVE) ) {
            timeoutHandler.receiveTimedOut(sequenceNumber);
        } else if ( type.equals(TimeoutType.TRANSPORT) ) {
            timeoutHandler.transportTimedOut();
        } else {
            throw new RuntimeException("Unknown timeout type: " + type);
        }
    }
}
