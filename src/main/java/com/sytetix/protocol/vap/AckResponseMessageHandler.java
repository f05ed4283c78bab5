/*
 * Handles exchanges whose reply is an Ack, fixing the receiving type to Ack while the sent type S
 * stays generic.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.VapMessage;

import java.lang.reflect.Type;

public class AckResponseMessageHandler<S extends VapMessage> extends DefaultVapMessageHandler<S, Ack>
{
    @Override
    protected Type getReceivingType()
    {
        return Ack.class;
    }
}
