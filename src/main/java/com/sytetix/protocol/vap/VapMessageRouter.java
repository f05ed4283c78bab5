/*
 * Dispatches VAP protocol events to application handlers and to a VapMonitor. Handlers are
 * registered here once per sending type, while subclasses decide how receiving handlers are stored
 * and found. The inner VapControllerImpl is the callback a messenger invokes: connection events go
 * to the monitor, and received messages split into an error path and a regular path. Sent messages
 * go to the handler for the message's class, and messages left undelivered at close go back to
 * their sending handlers.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vcp.VcpController;

import java.io.Closeable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class VapMessageRouter implements Closeable {

    private static Logger log = Logger.getLogger(VapMessageRouter.class.getName());

    //////////////////////////////
    //Instance fields
    //////////////////////////////

    private VapMonitor monitor;

    //Registered handlers and message processors

    protected Map<Type, VapMessageHandler<?, ?>> sendingTypeToHandlerMap;

    //////////////////////////////
    //Constructors
    //////////////////////////////

    protected VapMessageRouter(VapMonitor monitor) {
        // The monitor is required because VapControllerImpl forwards every connection event to it
        // without a null check.
        if(monitor == null)
            throw new IllegalArgumentException("VapMonitor cannot be null");
        this.monitor = monitor;
        sendingTypeToHandlerMap = new HashMap<>();
    }

    //////////////////////////////
    //Handlers management
    //////////////////////////////

    @SuppressWarnings({"unchecked"})
    public void registerHandler(VapMessageHandler<?, ?> handler) {
        // Sending registration runs first, so a duplicate sending type throws before the handler
        // is added to any receiving table.
        registerSendingHandler(handler);
        registerReceivingHandler(handler);
    }

    protected void registerSendingHandler(VapMessageHandler<?, ?> handler) {
        Type sendingType = handler.getSendingType();
        // A handler whose sending type is NullMessage is left out of the sending map and is
        // registered only for receiving.
        if(sendingType.equals(NullMessage.class))
            return;
        if (sendingTypeToHandlerMap.containsKey(sendingType)) {
            //only one sending handler may be registered per sending type
            throw new RuntimeException("VapMessageHandler already registered for sending type " + sendingType + " with " + sendingTypeToHandlerMap.get(sendingType));
        }
        sendingTypeToHandlerMap.put(sendingType, handler);
    }

    protected VapMessageHandler <?,?> getSendingHandler(Type type) {
        // Keys are the exact message classes, so a lookup with a subclass of a registered class
        // does not find that class's handler.
        return CollectionUtil.get(sendingTypeToHandlerMap, type, "No sending handler registered for type " + type);
    }

    //////////////////////////////
    //Handler functionality
    //////////////////////////////

    protected <S extends VapMessage, R extends VapMessage> void handleSentMessage(S sentMessage, long connectionId) {
        // The handler is chosen by the runtime class of the sent message. The cast to S,R is
        // unchecked and relies on registration having paired each class with a handler of matching
        // type.
        VapMessageHandler<S,R> sendingHandler = (VapMessageHandler<S,R>) getSendingHandler(sentMessage.getClass());
        sendingHandler.sentMessage(sentMessage, connectionId);
    }

    protected <R extends VapMessage> void notifyHandlers(R receivedMessage, long connectionId, Type sendingType, Type receiveType) {
        // Every handler in the subclass's list is notified in list order, each with the same
        // message and connection ID.
        List<VapMessageHandler<?, ?>> handlers = getReceivingHandlers(sendingType, receiveType);
        for (VapMessageHandler<?, ?> handler : handlers) {
            ((VapMessageHandler<?, R>) handler).receivedMessage(receivedMessage, connectionId);
        }
    }

    protected abstract List<VapMessageHandler<?,?>> getReceivingHandlers(Type sendingType, Type receiveType);

    protected abstract void registerReceivingHandler(VapMessageHandler<?, ?> handler);

    protected <R extends VapMessage> void handleSentError(ErrorMessage errorResponse, long connectionId) {
        // An error this side sent is reported to the handlers for the original message type, which
        // is passed as both the sending and the receiving type.
        Type sendingType = VapMessage.getClassForMessageType(errorResponse.getOriginalMsgtype());
        List<VapMessageHandler<?, ?>> handlers = getReceivingHandlers(sendingType, sendingType);
        for (VapMessageHandler<?, ?> handler : handlers) {
            ((VapMessageHandler<?, R>) handler).sentError(errorResponse, connectionId);
        }
    }

    protected abstract <R extends VapMessage> void handleResponseMessage(R receivedMessage, long connectionId);

    @SuppressWarnings("unchecked")
    protected <S extends VapMessage,R extends VapMessage> void handleErrorResponse(ErrorMessage errorResponse, long connectionId) {
        VapMessageHandler<S, R> handler;
        // A non-null original message type means the error answers a message this side sent, so
        // the handler that sends that type receives it.
        if(errorResponse.getOriginalMsgtype() != null) {
            //get the sending handler
            VapMessageHandler<?,?> sendingHandler = getSendingHandler(VapMessage.getClassForMessageType(errorResponse.getOriginalMsgtype()));
            handler = (VapMessageHandler<S,R>) sendingHandler;
        }
        else {
            //if there is no specified sending type, then no message is waiting for a response, so the directory handler is the one to receive this error
            handler = (VapMessageHandler<S,R>) getReceivingHandlers(NullMessage.class, VapMessage.getClassForMessageType("directory_update")).get(0);
        }
        notifyHandlerOfError(handler, errorResponse, connectionId);
    }

    protected abstract <S extends VapMessage, R extends VapMessage> void notifyHandlerOfError(VapMessageHandler<S, R> handler,
                                                                                              ErrorMessage errorResponse, long connectionId);

    @SuppressWarnings("unchecked")
    protected <S extends VapMessage,R extends VapMessage> void handleUndeliveredMessage(S undeliveredMessage, long connectionId) {
        // As in handleSentMessage, the runtime class of the message selects the handler.
        VapMessageHandler<S,R> handler = (VapMessageHandler<S,R>) getSendingHandler(undeliveredMessage.getClass());
        handler.couldNotDeliverMessage(undeliveredMessage, connectionId);
    }

    /**
     * a VapController implementation that feeds information to the application, and routes sent and received messages
     * to the application's message handlers
     */
    protected class VapControllerImpl implements VapMonitor.VapController {

        ////////////////////////////////////////
        //VapController implementation
        ////////////////////////////////////////
        @Override
        public void connecting() {
            log.fine("Connecting...");
            monitor.connecting();
        }

        @Override
        public void connectionEstablished(long connectionId, List<VapMessage> undeliveredMessages) {
            log.fine("Connection ID " + connectionId + " has been established");
            monitor.connectionEstablished(connectionId, undeliveredMessages);
        }

        @Override
        public void serverBusy(int disconnectPause) {
            monitor.serverBusy(disconnectPause);
        }

        @Override
        public void messageReceived(VapMessage message, long connectionId) {
            // Errors go to the handler of the original message type through handleErrorResponse;
            // all other messages go to the subclass's handleResponseMessage.
            log.fine("Received message from connection ID " + connectionId +  ": " + message.getMsgKey());
            //send the response to the appropriate handlers
            if(message instanceof ErrorMessage) {
                handleErrorResponse((ErrorMessage) message, connectionId);
            }
            else {
                handleResponseMessage(message, connectionId);
            }
        }

        @Override
        public void messageSent(VapMessage message, long connectionId) {
            log.fine("Sent message on connection ID " + connectionId +  ": " + message.getMsgKey());
            //call sent handlers as appropriate to ensure all state is correct after message invocation
            if(message instanceof ErrorMessage) {
                handleSentError((ErrorMessage) message, connectionId);
            }
            else {
                handleSentMessage(message, connectionId);
            }
        }

        @Override
        public void connectionClosed(VcpController.VcpClosingReason reason, Throwable throwable, List<VapMessage> undeliveredMessages, long connectionId) {
            log.fine("Connection ID " + connectionId + " closed due to " + reason + "; There are " + undeliveredMessages.size() + " undelivered messages");
            // The monitor learns of the close, with the full undelivered list, before any
            // per-message handler is called.
            monitor.connectionClosed(reason, throwable, undeliveredMessages, connectionId);
            //handle every undelivered message
            for(VapMessage message : undeliveredMessages) {
                try {
                    handleUndeliveredMessage(message, connectionId);
                } catch(RuntimeException e) {
                    //for local requests, swallow this exception
                    if(!reason.equals(VcpController.VcpClosingReason.LOCAL_REQUEST))
                        throw e;
                    else
                        log.warning("Received exception while closing connection: " + e.getMessage());
                }
            }
        }

        @Override
        public void handleError(Throwable throwable) {
            monitor.handleError(throwable);
        }
    }

    /**
     * Pairs a sending type with a receiving type. It works as a hash key because equality and hash
     * code are both computed from the two types.
     */
    class SendReceiveType {
        Type sendType;
        Type receiveType;

        public SendReceiveType(Type sendType, Type receiveType) {
            this.sendType = sendType;
            this.receiveType = receiveType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SendReceiveType that = (SendReceiveType) o;

            // Both types must be non-null, since they are dereferenced here and in hashCode.
            if (!sendType.equals(that.sendType)) return false;
            if (!receiveType.equals(that.receiveType)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = sendType.hashCode();
            // Uses the standard 31-multiplier combination; for example, hashes 2 and 5 give 31*2+5
            // = 67, so swapping the send and receive types normally changes the hash.
            result = 31 * result + receiveType.hashCode();
            return result;
        }
    }
}
