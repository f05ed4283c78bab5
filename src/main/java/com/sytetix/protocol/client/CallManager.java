/*
 * Gives client code one place to exchange call-related messages with the server. Outgoing call
 * rejections, history requests, history-clear requests and history read receipts are passed to the
 * VapClientRouter's queue, but only while the SessionManager reports a login. Incoming traffic is
 * dispatched through six private handler subclasses, which the constructor creates and registers
 * with the router in one pass. Listeners can be attached for call notifications, call
 * cancellations and history responses, and each register method forwards straight to its handler.
 */
package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.AckResponseMessageHandler;
import com.sytetix.protocol.vap.DefaultIncomingVapMessageHandler;
import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.VapClientRouter;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.message.CallCancelNotification;
import com.sytetix.protocol.vap.message.CallHistoryClearRequest;
import com.sytetix.protocol.vap.message.CallHistoryReadReceipt;
import com.sytetix.protocol.vap.message.CallHistoryRequest;
import com.sytetix.protocol.vap.message.CallHistoryResponse;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.RejectCall;

import java.util.logging.Logger;

public class CallManager
{
    private static Logger log                                          = Logger.getLogger(CallManager.class.getName());

    /**
     * Consulted through isLoggedIn() before each outgoing message; never modified here.
     */
    private SessionManager sessionManager;
    private VapClientRouter messageRouter;

    private CallNotificationHandler callNotificationHandler;
    private CallCancelNotificationHandler callCancelNotificationHandler;
    private CallRejectionHandler callRejectionHandler;
    private CallHistoryHandler callHistoryHandler;
    private CallHistoryClearHandler callHistoryClearHandler;
    private CallHistoryReadReceiptHandler callHistoryReadReceiptHandler;

    /**
     * Every handler is built and registered before the constructor returns, so the router can
     * route call messages as soon as the manager exists.
     */
    CallManager(SessionManager sessionManager, VapClientRouter messageRouter)
    {
        this.sessionManager = sessionManager;
        this.messageRouter = messageRouter;
        this.callNotificationHandler = new CallNotificationHandler();
        this.callCancelNotificationHandler = new CallCancelNotificationHandler();
        this.callRejectionHandler = new CallRejectionHandler();
        this.callHistoryHandler = new CallHistoryHandler();
        this.callHistoryClearHandler = new CallHistoryClearHandler();
        this.callHistoryReadReceiptHandler = new CallHistoryReadReceiptHandler();
        messageRouter.registerHandler(this.callNotificationHandler);
        messageRouter.registerHandler(this.callCancelNotificationHandler);
        messageRouter.registerHandler(this.callRejectionHandler);
        messageRouter.registerHandler(this.callHistoryHandler);
        messageRouter.registerHandler(this.callHistoryClearHandler);
        messageRouter.registerHandler(this.callHistoryReadReceiptHandler);
    }

    public void sendReply(String notificationUuid)
    {

    }

    /**
     * Sends a RejectCall, whose Ack is matched by CallRejectionHandler. When logged out the
     * rejection is dropped with no log entry.
     */
    public void sendReply(RejectCall call)
    {
        if (sessionManager.isLoggedIn())
        {
            messageRouter.queueMessage(call);
        }
    }

    /**
     * Dropped silently when logged out. Once sent, the response is delivered to listeners added
     * with registerCallHistoryListener.
     */
    public void requestCallHistory(CallHistoryRequest request)
    {
        if (sessionManager.isLoggedIn())
        {
            messageRouter.queueMessage(request);
        }
    }

    public void requestClearingCallHistory(CallHistoryClearRequest request)
    {
        if (sessionManager.isLoggedIn())
        {
            messageRouter.queueMessage(request);
        }
    }

    /**
     * Sent like the other requests, and answered with an Ack through
     * CallHistoryReadReceiptHandler.
     */
    public void sendCallHistoryReadReceipt(CallHistoryReadReceipt receipt)
    {
        if (sessionManager.isLoggedIn())
        {
            messageRouter.queueMessage(receipt);
        }
    }

    /**
     * Notifications arrive unsolicited, so the request type is NullMessage and the listener gets
     * only the CallNotification.
     */
    public void registerCallNotificationListener(VapMessageListener<NullMessage, CallNotification> listener)
    {
        this.callNotificationHandler.registerListener(listener);
    }

    public void registerCallCancelNotificationListener(VapMessageListener<NullMessage, CallCancelNotification> listener)
    {
        this.callCancelNotificationHandler.registerListener(listener);
    }

    /**
     * Typed with both the request and the response, so the handler can report the response, a
     * delivery failure or an error against the CallHistoryRequest that was sent.
     */
    public void registerCallHistoryListener(VapMessageListener<CallHistoryRequest, CallHistoryResponse> listener)
    {
        this.callHistoryHandler.registerListener(listener);
    }

    /**
     * Incoming-only handlers such as this one and the next take one message type; the Ack-based
     * handlers below pair a sent message with its Ack.
     */
    private class CallNotificationHandler extends DefaultIncomingVapMessageHandler<CallNotification>
    {
    }

    private class CallCancelNotificationHandler extends DefaultIncomingVapMessageHandler<CallCancelNotification>
    {
    }

    private class CallRejectionHandler extends AckResponseMessageHandler<RejectCall>
    {
    }

    /**
     * Links each sent CallHistoryRequest to the CallHistoryResponse that answers it.
     */
    private class CallHistoryHandler extends DefaultVapMessageHandler<CallHistoryRequest, CallHistoryResponse>
    {
    }

    private class CallHistoryClearHandler extends AckResponseMessageHandler<CallHistoryClearRequest>
    {
    }

    private class CallHistoryReadReceiptHandler extends AckResponseMessageHandler<CallHistoryReadReceipt>
    {
    }
}
