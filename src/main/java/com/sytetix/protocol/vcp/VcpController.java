/*
 * Declares the callbacks a connection reports through as it is being opened, becomes established,
 * delivers received data and closes, along with a factory that creates controllers and the set of
 * reasons a close can carry.
 */
package com.sytetix.protocol.vcp;

import java.util.List;

public interface VcpController
{
    //---------------------------------------------------------------
    // Member methods.
    //

    void connecting(VcpConnection connection);

    /**
     * Carries the closing cause from VcpClosingReason along with a Throwable and a list of byte
     * arrays of pending data.
     */
    void connectionClosed(VcpClosingReason reason, Throwable error, List<byte[]> pendingData);

    void connectionEstablished();

    VcpConnection getConnection();

    void messageReceived(byte[] data);

    //---------------------------------------------------------------
    // Inner classes.
    //

    public static interface VcpControllerFactory
    {

        //-----------------------------------------------------------
        // Member methods.
        //

        VcpController createController();

    }

    /**
     * Causes a closed connection can report; a local request is split into a plain close and a
     * suspend.
     */
    public static enum VcpClosingReason
    {
        LOCAL_REQUEST,
        LOCAL_SUSPEND_REQUEST,
        REMOTE_REQUEST,
        COMMUNICATION_TIMEOUT,
        TRANSPORT_TIMEOUT,
        ERROR
    }

}
