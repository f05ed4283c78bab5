/*
 * Server-side router that owns a VapServerMessenger and receives its events through the base
 * class's VapControllerImpl. A received message goes to every handler registered for its type,
 * unless the router is marked busy; in that case the sender gets a server-busy error instead.
 * Errors from clients go to the handler that sends the original message type.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.codecs.AppDataCodec;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.VapMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Handler;

/**
 * Routes and handles sending of messages, and processes received messages from calls to send.
 */
public class VapServerRouter extends VapMessageRouter {

    private static Logger log = Logger.getLogger(VapServerRouter.class.getName());

    ////////////////////////////////////////
    // Instance fields
    ////////////////////////////////////////

    private boolean busy;

    // handlers for received messages, by receiving type

    protected Map<Type, List<VapMessageHandler<?,?>>> receivingTypeToHandlerMap;

    private VapServerMessenger messenger;

    public VapServerRouter(VapMonitor listener, AppDataCodec codec, Handler[] addnlHandlers,
                           int tcpPort, int wsPort, long responseTimeoutMillis, long heartbeatTimeoutMillis,
                           boolean useVcpCompression, boolean sendVapHeartbeats) {
        // Uses the same defaults as the short messenger constructor: a null bind address, secure
        // port -1, and no keystore.
        this(listener, codec, addnlHandlers, null, tcpPort, wsPort, -1, null, null, responseTimeoutMillis, heartbeatTimeoutMillis,
                useVcpCompression, sendVapHeartbeats);
    }

    public VapServerRouter(VapMonitor listener, AppDataCodec codec, Handler[] addnlHandlers, String bindAddress,
                          int tcpPort, int wsPort, int wssPort, String keyStorePath, String keyStorePassword,
                          long responseTimeoutMillis, long heartbeatTimeoutMillis, boolean useVcpCompression, boolean sendVapHeartbeats) {
        super(listener);
        receivingTypeToHandlerMap = new HashMap<>();
        // The messenger's controller is this router's inner VapControllerImpl, which ties
        // messenger callbacks to this router's handler maps and monitor.
        messenger = new VapServerMessenger(new VapControllerImpl(), codec, addnlHandlers, bindAddress, tcpPort, wsPort, wssPort, keyStorePath,
                keyStorePassword, responseTimeoutMillis, heartbeatTimeoutMillis, useVcpCompression, sendVapHeartbeats);
    }

    /**
     * public API method for sending messages
     */
    public void sendMessage(VapMessage message, long connectionId) {
        log.fine("Sending message:\n" + message.getMsgKey());
        // The messenger resolves the connection ID. Send failures reach the monitor's handleError
        // instead of being thrown here.
        messenger.send(message, connectionId);
    }

    public void closeConnection(long connectionId) {
        messenger.close(connectionId);
    }

    @Override
    public void close() {
        log.info("Closing messenger");
        messenger.close();
    }

    public void setBusy(boolean isBusy) {
        // While set, handleResponseMessage answers each non-error message with a busy error
        // instead of dispatching it.
        this.busy = isBusy;
    }

    public boolean isBusy() {
        return this.busy;
    }

    //////////////////////////////
    //Handlers management
    //////////////////////////////

    protected void registerReceivingHandler(VapMessageHandler<?,?> handler) {
        Type receivingType = handler.getReceivingType();
        // Unlike sending handlers, several handlers may share a receiving type. They are kept in
        // registration order, and all of them are notified.
        if(receivingType.equals(NullMessage.class))
            return;
        if (!receivingTypeToHandlerMap.containsKey(receivingType)) {
            List<VapMessageHandler<?, ?>> handlerList = new ArrayList<>();
            handlerList.add(handler);
            receivingTypeToHandlerMap.put(receivingType, handlerList);
        }
        else {
            receivingTypeToHandlerMap.get(receivingType).add(handler);
        }
    }

    //////////////////////////////
    //Routing operations
    //////////////////////////////

    @SuppressWarnings("unchecked")
    protected <R extends VapMessage> void handleResponseMessage(R receivedMessage, long connectionId) {
        if (!busy) {
            // The received type is also passed as the sending type, because server handlers are
            // looked up by received type alone.
            Type receiveType = VapMessage.getClassForMessageType(receivedMessage.getMsgType());
            notifyHandlers(receivedMessage, connectionId, /*sendingType*/ receiveType, /*receiveType*/ receiveType);
        }
        else {
            ErrorMessage errorMessage = VapMessage.borrowError();
            // The error is reset with the received message's type and the server-busy code, then
            // sent back on the same connection.
            errorMessage.reset(receivedMessage.getMsgType(), Integer.valueOf(ServerErrorCodes.ERROR_10506_SERVER_BUSY));
            sendMessage(errorMessage, connectionId);
        }
    }

    protected List<VapMessageHandler<?, ?>> getReceivingHandlers(Type sendingType, Type receiveType) {
        // The sending type is ignored here; the lookup uses only the receiving type.
        return CollectionUtil.get(receivingTypeToHandlerMap, receiveType, "No receiving handler registered for type " + receiveType);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <S extends VapMessage, R extends VapMessage> void notifyHandlerOfError(VapMessageHandler<S, R> handler, ErrorMessage errorResponse, long connectionId) {
        // On the server side the second argument is always null.
        handler.receivedError(errorResponse, null, connectionId);
    }
}
