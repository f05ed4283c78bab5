/*
 * Callbacks a handler passes to its listeners when a message is sent, received, answered with an
 * error, or could not be delivered.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.VapMessage;

public interface VapMessageListener<S extends VapMessage, R extends VapMessage> {

    public abstract void receivedVapMessage(R message);

    public abstract void sentVapMessage(S message);

    public abstract void receivedVapError(ErrorMessage error, S sentMessage);

    public abstract void couldNotDeliverVapMessage(S message);
    
}
