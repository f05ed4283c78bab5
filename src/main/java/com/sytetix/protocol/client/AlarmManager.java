/*
 * Gives client code one place to exchange alarm (WCTP) messages with the server. Outgoing replies,
 * statuses, history requests and history-clear requests are handed to the shared VapClientRouter,
 * and incoming traffic reaches client listeners through six private handler subclasses. The
 * constructor creates each handler and registers it with the router before any listener can be
 * attached, and every register method simply forwards to its matching handler. Each send method
 * checks the SessionManager first and drops the message when not logged in; only the history
 * request path logs a warning when it does so.
 */
package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.AckResponseMessageHandler;
import com.sytetix.protocol.vap.DefaultIncomingVapMessageHandler;
import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.VapClientRouter;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.WctpHistoryClearRequest;
import com.sytetix.protocol.vap.message.WctpHistoryRequest;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.logging.Logger;

public class AlarmManager
{
    /**
     * Only the history request path writes to this logger, when it drops a request.
     */
    private static Logger log                           = Logger.getLogger(AlarmManager.class.getName());

    /**
     * Only read, through isLoggedIn(), to gate every outgoing message; this class never changes
     * the session state.
     */
    private SessionManager sessionManager;
    /**
     * Receives both the handler registrations and every outgoing message.
     */
    private VapClientRouter messageRouter;
    private WctpRequestHandler wctpRequestHandler;
    private WctpReplyHandler wctpReplyHandler;
    private SendingWctpStatusHandler sendingWctpStatusHandler;
    private ReceivingWctpStatusHandler receivingWctpStatusHandler;
    private WctpHistoryHandler wctpHistoryHandler;
    private WctpHistoryClearRequestHandler wctpHistoryClearRequestHandler;

    /**
     * The handlers are inner classes, so they can only be created from an AlarmManager instance.
     * Registering them here means the router already knows them when the constructor returns,
     * before any listener is added.
     */
    AlarmManager(SessionManager sessionManager, VapClientRouter messageRouter)
    {
        this.sessionManager = sessionManager;
        this.messageRouter = messageRouter;
        this.wctpRequestHandler = new WctpRequestHandler();
        this.wctpReplyHandler = new WctpReplyHandler();
        this.sendingWctpStatusHandler = new SendingWctpStatusHandler();
        this.receivingWctpStatusHandler = new ReceivingWctpStatusHandler();
        this.wctpHistoryHandler = new WctpHistoryHandler();
        this.wctpHistoryClearRequestHandler = new WctpHistoryClearRequestHandler();
        messageRouter.registerHandler(this.wctpRequestHandler);
        messageRouter.registerHandler(this.wctpReplyHandler);
        messageRouter.registerHandler(this.sendingWctpStatusHandler);
        messageRouter.registerHandler(this.receivingWctpStatusHandler);
        messageRouter.registerHandler(this.wctpHistoryHandler);
        messageRouter.registerHandler(this.wctpHistoryClearRequestHandler);
    }

    /**
     * When logged out the reply is discarded without a log entry, and the caller gets no sign of
     * it.
     */
    public void sendReply(WctpReply reply)
    {
        if (sessionManager.isLoggedIn())
        {
            messageRouter.queueMessage(reply);
        }
    }

    public void sendStatus(WctpStatus status)
    {
        if (sessionManager.isLoggedIn())
        {
            messageRouter.queueMessage(status);
        }
    }

    /**
     * The arguments are passed in the reverse of this method's order, because the request
     * constructor takes the skip count first. For example, requestHistory(20, 40) builds
     * WctpHistoryRequest(40, 20).
     */
    public void requestHistory(Integer maxResults, Integer skipCount)
    {
        WctpHistoryRequest wctpHistoryRequest = new WctpHistoryRequest(skipCount, maxResults);
        requestHistory(wctpHistoryRequest);
    }

    /**
     * Sends a request built by the no-argument constructor, so it sets no skip count and no result
     * limit.
     */
    public void requestHistory()
    {
        WctpHistoryRequest wctpHistoryRequest = new WctpHistoryRequest();
        requestHistory(wctpHistoryRequest);
    }

    /**
     * Both overloads above end here. Unlike the other send methods, a request dropped while logged
     * out is logged as a warning.
     */
    public void requestHistory(WctpHistoryRequest request)
    {
        if (sessionManager.isLoggedIn())
        {
            messageRouter.queueMessage(request);
        }
        else
        {
            log.warning("Got a WctpHistoryRequest while not logged in");
        }
    }

    /**
     * Dropped silently when logged out. Once sent, the request is paired with an Ack by the
     * clear-request handler.
     */
    public void requestWctpHistoryClear(WctpHistoryClearRequest request)
    {
        if (sessionManager.isLoggedIn())
        {
            messageRouter.queueMessage(request);
        }
    }

    public void registerReceivingWctpRequestListener(VapMessageListener<NullMessage, WctpRequest> listener)
    {
        wctpRequestHandler.registerListener(listener);
    }

    /**
     * Covers status messages that arrive from the server unsolicited, which is why the request
     * side is NullMessage.
     */
    public void registerReceivingWctpStatusListener(VapMessageListener<NullMessage, WctpStatus> listener)
    {
        receivingWctpStatusHandler.registerListener(listener);
    }

    public void registerReceivingWctpReplyListener(VapMessageListener<WctpReply, Ack> listener)
    {
        wctpReplyHandler.registerListener(listener);
    }

    /**
     * Covers the Ack that answers a WctpStatus this client sent, unlike the incoming-status
     * listener above.
     */
    public void registerReceivingSendWctpStatusListener(VapMessageListener<WctpStatus, Ack> listener)
    {
        sendingWctpStatusHandler.registerListener(listener);
    }

    public void registerWctpHistoryListener(VapMessageListener<WctpHistoryRequest, WctpHistoryResponse> listener)
    {
        wctpHistoryHandler.registerListener(listener);
    }

    /**
     * Incoming-only handler: requests arrive with no outgoing message to pair them with.
     */
    private class WctpRequestHandler extends DefaultIncomingVapMessageHandler<WctpRequest>
    {
    }

    /**
     * Pairs each outgoing WctpReply with the Ack the server returns.
     */
    private class WctpReplyHandler extends AckResponseMessageHandler<WctpReply>
    {
    }

    private class SendingWctpStatusHandler extends AckResponseMessageHandler<WctpStatus>
    {
    }

    private class ReceivingWctpStatusHandler extends DefaultIncomingVapMessageHandler<WctpStatus>
    {
    }

    /**
     * Pairs a sent history request with its WctpHistoryResponse, as the listener's two type
     * arguments show.
     */
    private class WctpHistoryHandler extends DefaultVapMessageHandler<WctpHistoryRequest, WctpHistoryResponse>
    {
    }

    private class WctpHistoryClearRequestHandler extends AckResponseMessageHandler<WctpHistoryClearRequest>
    {
    }

}
