/*
 * Base handler that logs traffic, forwards send, receipt, error and delivery-failure events to
 * listeners, and drops repeated incoming messages by key. The key of each accepted message goes
 * into a DelayQueue with a lifetime of 300000 ms, and expired entries are trimmed on every store.
 * isDuplicated checks membership in that queue.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.VapMessage;

import java.util.concurrent.DelayQueue;
import java.util.logging.Logger;

public class DefaultVapMessageHandler<S extends VapMessage, R extends VapMessage>
        extends VapMessageHandler<S, R>
{
    // how long received message keys are kept for duplicate detection
    private static final int MSG_REF_WINDOW_TIME = 5 * 60 * 1000; // ms
    protected static Logger log = Logger
            .getLogger(DefaultVapMessageHandler.class.getName());
    /**
     * contains relies on TtlVapMsgRef equality, since isDuplicated probes with a newly built
     * instance.
     */
    private DelayQueue<TtlVapMsgRef> alreadyReceivedMsgs;

    public DefaultVapMessageHandler()
    {
        alreadyReceivedMsgs = new DelayQueue<TtlVapMsgRef>();
    }

    @Override
    public void sentMessage(S request, long connectionId)
    {
        log.info("Sent: " + request.getMsgKey() + " " + request.getMsgType()
                + " " + request.getMinimumLog());
        notifyListenersOfSend(request);
    }

    @Override
    public void sentError(ErrorMessage message, long connectionId)
    {
    }

    @Override
    public void receivedMessage(R response, long connectionId)
    {
        // Messages that declare multiple responses bypass the check but are still stored
        // afterwards.
        if(!response.multipleResponses() && isDuplicated(response))
        {
            log.info("Discarding duplicated message: " + response.getMsgKey());
            return;
        }
        log.info("Rcvd: " + response.getMsgKey() + " " + response.getMsgType()
                + " " + response.getMinimumLog());
        notifyListenersOfReceipt(response);
        // Stored only after listeners ran, so the key counts as seen from then on.
        this.storeMessageReference(response);
    }

    @Override
    public void receivedError(ErrorMessage error, S sentMessage, long connectionId)
    {
        super.notifyListenersOfError(error, sentMessage);
    }

    @Override
    public void couldNotDeliverMessage(S request, long connectionId)
    {
        log.severe("Undelivered message on connection ID " + connectionId
                + ": " + request);
        notifyListenersOfDeliveryFailure(request);
    }

    protected void storeMessageReference(R response)
    {
        TtlVapMsgRef vmRef = new TtlVapMsgRef(response.getMsgKey(),
                MSG_REF_WINDOW_TIME);
        alreadyReceivedMsgs.add(vmRef);
        try
        {
            // Drops heads while expired() reports true; DelayQueue keeps the entry whose delay
            // ends first at the head.
            while(this.alreadyReceivedMsgs.peek().expired())
            {
                this.alreadyReceivedMsgs.take();
            }
        }
        catch(InterruptedException e)
        {
            log.fine("Duplicates queue trim process interrupted");
        }
    }

    protected boolean isDuplicated(VapMessage response)
    {
        TtlVapMsgRef vmRef = new TtlVapMsgRef(response.getMsgKey(),
                MSG_REF_WINDOW_TIME);
        if(alreadyReceivedMsgs.contains(vmRef))
        {
            return true;
        }
        return false;
    }
}
