package com.sytetix.android.lib.service;

import android.os.Message;

public interface MessageTrafficHandler {
    /**
     * Handle a message received from the service.
     * @return true if the message has been handled, false if it is to be passed on to clients.
     */
    boolean handleIncomingMessage(Message message);

    /**
     * Handle a message from the client about to go out to the service.
     * @return true if the message has been handled and should not be passed to the server.
     */
    boolean handleOutgoingMessage(Message message);

    /**
     * Called whenever changes in service connectivity is detected.
     *
     * @param connected whether the service is connected
     */
    void onServiceConnectivityChanged(boolean connected);
}
