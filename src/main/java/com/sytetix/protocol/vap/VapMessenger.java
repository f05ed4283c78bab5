/*
 * Keeps the open VCP connections by ID and converts VAP messages to and from bytes with one shared
 * codec. An outgoing message is encoded, written to its connection, reported to the VapController,
 * and followed by a reschedule of that connection's heartbeat. Incoming bytes arrive through
 * VcpControllerImpl, are decoded and reported, and also push the heartbeat back. Each connection's
 * pending heartbeat future sits in heartbeatFutureMap and runs on one scheduler thread. Closing a
 * connection removes its entries and returns its unsent data as decoded messages.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.codecs.AppDataCodec;
import com.sytetix.protocol.vap.codecs.DecodeException;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.message.Confirm;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vcp.VcpConnection;
import com.sytetix.protocol.vcp.VcpController;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Provides low-level VAP message sending capability. Useful only to provide a way of connecting, disconnecting,
 * and sending VAP messages
 */
public abstract class VapMessenger implements Closeable {

    /**
     * Prefixed to the connection ID in the lookup-failure text used by send and close.
     */
    public static final String UNKNOWN_CONNECTION_ID_ERROR_PREFIX = "Cannot find connection with ID ";

    private static final Logger log = Logger.getLogger(VapMessenger.class.getName());

    //////////////////////////
    // Instance variables
    //////////////////////////

    //active connections, accessed by connection ID
    private Map<Long, VcpConnection> connectionMap;
    private boolean sendHeartbeats;
    //map for storing current Futures when scheduled per connection
    private Map<Long, ScheduledFuture> heartbeatFutureMap;
    private long heartbeatTimeoutMillis;
    private ScheduledThreadPoolExecutor heartbeatScheduler;
    private VapMonitor.VapController controller;
    private AppDataCodec codec;
    private boolean useVcpCompression;

    protected VapMessenger(VapMonitor.VapController controller, AppDataCodec codec, long heartbeatTimeoutMillis,
             boolean sendHeartbeats, boolean useVcpCompression) {
        // Concurrent maps, since the heartbeat thread reads them through send while other callers
        // add and remove entries.
        connectionMap = new ConcurrentHashMap<>();
        this.sendHeartbeats = sendHeartbeats;
        heartbeatFutureMap = new ConcurrentHashMap<>();
        this.heartbeatTimeoutMillis = heartbeatTimeoutMillis;
        // A single thread runs the heartbeats of all connections, so heartbeats to different
        // connections run one at a time.
        heartbeatScheduler = new ScheduledThreadPoolExecutor(1);
        this.controller = controller;
        this.codec = codec;
        this.useVcpCompression = useVcpCompression;
    }

    ///////////////////////////////
    // Service methods
    ///////////////////////////////

    private ScheduledFuture scheduleHeartbeat(long connectionId) {
        // With heartbeats off, no future is created, so connectionEstablished stores nothing and
        // rescheduleHeartbeat never finds an entry.
        if(!sendHeartbeats)
            return null;

        return heartbeatScheduler.schedule(new HeartbeatSender(connectionId), heartbeatTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    private synchronized void rescheduleHeartbeat(long connectionId) {
        // Only connections that already have a stored future are rescheduled. The old future is
        // cancelled without interrupting, so a heartbeat that is running (this method is reached
        // from it through send) finishes, and its replacement is stored under the same ID. This is
        // how heartbeats repeat: each heartbeat send schedules the next one.
        ScheduledFuture future = heartbeatFutureMap.get(connectionId);
        if(future != null){
            future.cancel(/*mayInterruptIfRunning*/ false);
            future = scheduleHeartbeat(connectionId);
            heartbeatFutureMap.put(connectionId, future);
        }
    }

    /**
     * Is the VAP client presently connected? This is true if any open connections (meaning those with initiated
     * WebSockets or TCP connections) have a state of connected.
     * @return true if any open connections have a state of connected, false otherwise.
     */
    public boolean isConnected() {
        for(VcpConnection connection : connectionMap.values()) {
            // One connected connection is enough; an empty map gives false.
            if(connection.getState().equals(VcpConnection.State.CONNECTED))
                return true;
        }
        return false;
    }

    /**
     * get a connection from the connection map.
     * @param connectionId the ID of the connection
     * @return the connection, or null if no connection has that ID
     */
    public VcpConnection getConnection(long connectionId) {
        return connectionMap.get(connectionId);
    }

    /**
     * get all connection IDs being maintained by the client. These IDs are valid until the connection is closed.
     * @return an array of Longs that represents all valid connection IDs
     */
    public Long[] getConnectionIds() {
        return connectionMap.keySet().toArray(new Long[connectionMap.size()]);
    }

    protected VapMonitor.VapController getController() {
        return controller;
    }

    ////////////////////////////
    // Configuration methods
    ////////////////////////////

    public boolean isUsingVcpCompression() {
        return useVcpCompression;
    }

    ///////////////////////////////////
    // Send-related methods
    ///////////////////////////////////

    protected void send(VapMessage message, long connectionId){
        // The ID and the prefixed message go to CollectionUtil.get, and the connection it returns
        // is passed to the overload below.
        VcpConnection connection = CollectionUtil.get(connectionMap, connectionId, UNKNOWN_CONNECTION_ID_ERROR_PREFIX + connectionId);
        send(message, connection);
    }

    protected void send(VapMessage message, VcpConnection connection) {
        try {
            // A confirm sent sets the protocol version the codec uses, this one included.
            if(message instanceof Confirm) {
                codec.setProtocolVersion(((Confirm) message).getProtocol());
            }
            byte[] data = codec.encode(message);
            connection.send(data);
            long connId = connection.getId();
            log.fine("Sent message " + message.getMsgKey() + " to connection ID " + connId);
            controller.messageSent(message, connId);
            rescheduleHeartbeat(connId);
        } catch (Exception e) {
            // Any exception from encoding, the write or the controller callback is reported to the
            // controller, as its cause when it has one, instead of being thrown to the caller. In
            // that case this send does not reschedule the heartbeat.
            controller.handleError(e.getCause() != null? e.getCause() : e);
        }
    }

    public void close(long connectionId) {
        // The map entry is not removed here; removal happens in
        // VcpControllerImpl.connectionClosed.
        VcpConnection connection = CollectionUtil.get(connectionMap, connectionId, UNKNOWN_CONNECTION_ID_ERROR_PREFIX + connectionId);
        connection.close();
        log.info("Closed connection ID " + connectionId);
    }

    public void close() {
        log.info("Closing all connections");
        for(VcpConnection connection : connectionMap.values()){
            connection.close();
        }
        // shutdownNow stops the heartbeat thread and drops pending heartbeats after every
        // connection has been asked to close.
        heartbeatScheduler.shutdownNow();
    }

    ///////////////////////
    // Inner classes
    ///////////////////////

    private class HeartbeatSender implements Runnable {
        private long connectionId;

        public HeartbeatSender(long connectionId) {
            this.connectionId = connectionId;
        }

        @Override
        public void run() {
            // Goes through send, so a heartbeat is reported to the controller like any other
            // message and schedules the next heartbeat for this connection.
            send(VapMessage.borrowHeartbeat(), connectionId);
        }
    }

    /**
     * Each instance serves one VCP connection: connecting stores it, and every later callback acts
     * on that stored connection.
     */
    protected class VcpControllerImpl implements VcpController {

        private VcpConnection connection;

        @Override
        public VcpConnection getConnection() {
            return connection;
        }

        // VcpController implementation
        @Override
        public void connecting(VcpConnection connection) {
            this.connection = connection;
            log.info("Connection is waiting to be established");
            controller.connecting();
        }

        @Override
        public void connectionEstablished() {
            long connectionId = connection.getId();
            // A duplicate ID is reported as an error. The new connection is neither stored nor
            // given a heartbeat, and the existing entry stays in place.
            if (connectionMap.containsKey(connectionId)) {
                controller.handleError(new RuntimeException("Cannot establish connection: connection ID already exists"));
                return;
            }
            connectionMap.put(connectionId, connection);
            ScheduledFuture scheduledFuture = scheduleHeartbeat(connectionId);
            if(scheduledFuture != null) {
                heartbeatFutureMap.put(connectionId, scheduledFuture);
            }
            log.info("Connection ID " + connectionId + " has been established");
            controller.connectionEstablished(connectionId, new ArrayList<VapMessage>());
        }

        @Override
        public void messageReceived(byte[] data) {
            VapMessage message = null;
            try {
                log.fine("Decoding message " + data.hashCode());
                message = codec.decode(data);
                log.fine("Decoded message " + message.getMsgKey() + "(" + data.hashCode() + ")");

                // A received confirm sets the codec's protocol version before the controller sees
                // it, so later encoding and decoding use that version; the type is matched
                // case-insensitively.
                if(message != null && message.getMsgType().equalsIgnoreCase("confirm")) {
                    Confirm confirmMessage = (Confirm) message;
                    codec.setProtocolVersion(confirmMessage.getProtocol());
                }
                controller.messageReceived(message, connection.getId());
                rescheduleHeartbeat(connection.getId());
            }
            catch(DecodeException e) {
                log.warning("Received improperly coded message: " + e + "\n" + new String(data));
                // Bytes that fail to decode are answered on the same connection with an error
                // carrying the invalid-data code instead of being passed on.
                VapMessage error = VapMessage.borrowError().reset("error", Integer.valueOf(ServerErrorCodes.ERROR_10505_INVALID_DATA));
                send(error, connection.getId());
            }
        }


        @Override
        public void connectionClosed(VcpClosingReason reason, Throwable throwable, List<byte[]> undeliveredMessages) {
            log.info("Connection ID " + connection.getId() + " closed due to " + reason);
            // Map cleanup is skipped for a connection whose ID is 0. Otherwise a missing entry is
            // only logged, and the heartbeat entry is dropped in either case.
            if (connection.getId() != 0) {
                if (!connectionMap.containsKey(connection.getId())) {
                    log.warning("Cannot find connection with ID " + connection.getId());
                } else {
                    connectionMap.remove(connection.getId());
                }

                heartbeatFutureMap.remove(connection.getId());
                log.info("Connection ID " + connection.getId() + " removed");
            }
            //decode the undelivered messages
            List<VapMessage> messages = new ArrayList<>();
            log.info("Storing " + undeliveredMessages.size() + " undelivered messages.");
            // Undelivered byte arrays are decoded back into messages in their original order. One
            // that fails aborts this callback with a RuntimeException, so the controller is never
            // told of the close.
            for(byte[] bytes : undeliveredMessages) {
                try {
                    messages.add(codec.decode(bytes));
                } catch (DecodeException e) {
                    //if we can decode it the first time, we ought to be able to decode it the second time
                    throw new RuntimeException("Error re-coding undelivered messages: " + e, e);
                }
            }
            controller.connectionClosed(reason, throwable, messages, connection.getId());
        }
    }
}
