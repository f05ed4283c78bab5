/*
 * Handles messages that arrive without a prior request by using NullMessage as the sent type. Each
 * send-side callback reports its case through ExceptionUtil.generate.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.VapMessage;

import java.lang.reflect.Type;

public class DefaultIncomingVapMessageHandler<R extends VapMessage> extends
        DefaultVapMessageHandler<NullMessage, R>
{

    @Override
    public void sentMessage(NullMessage message, long connectionId)
    {
        ExceptionUtil.generate("Sent a null message?!: " + message);
    }

    @Override
    public void receivedError(ErrorMessage message, NullMessage request,
            long connectionId)
    {
        // Delegates to the two-argument overload, which is public, so overriding that one also
        // covers errors reported with a request.
        receivedError(message, connectionId);
    }

    public void receivedError(ErrorMessage message, long connectionId)
    {
        ExceptionUtil
                .generate("Received an error in response to a null message?!: "
                        + message);
    }

    @Override
    public void couldNotDeliverMessage(NullMessage message, long connectionId)
    {
        ExceptionUtil
                .generate("Could not deliver a null message?!: " + message);
    }

    @Override
    protected Type getSendingType()
    {
        return NullMessage.class;
    }

    @Override
    protected Type getReceivingType()
    {
        // Unlike getSendingType, the receiving type is not fixed here but taken as the first entry
        // of getParameterizedTypes.
        return super.getParameterizedTypes()[0];
    }
}
