/*
 * Server-side messenger that listens for VCP connections on a TCP port, a WebSocket port, or both.
 * Each accepted connection gets its own controller from a shared factory, so its events reach the
 * base messenger's connection map, codec and heartbeats.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.vap.codecs.AppDataCodec;
import com.sytetix.protocol.vcp.TcpVcpServer;
import com.sytetix.protocol.vcp.VcpController;
import com.sytetix.protocol.vcp.WebSocketVcpServer;

import org.eclipse.jetty.server.Handler;

public class VapServerMessenger extends VapMessenger {

    ////////////////////////////////
    //Instance fields
    ////////////////////////////////

    private TcpVcpServer tcpVcpServer;
    private WebSocketVcpServer webSocketsVcpServer;

    ////////////////////////////////
    //Constructors
    ////////////////////////////////

    public VapServerMessenger(VapMonitor.VapController vapController, AppDataCodec codec, Handler[] addnlHandlers,
                              int tcpPort, int wsPort, long responseTimeoutMillis, long heartbeatTimeoutMillis,
                              boolean useVcpCompression, boolean sendVapHeartbeats) {
        // The short form uses a null bind address, a secure WebSocket port of -1, and no keystore
        // path or password.
        this(vapController, codec, addnlHandlers, null, tcpPort, wsPort, -1, null, null, responseTimeoutMillis, heartbeatTimeoutMillis,
                useVcpCompression, sendVapHeartbeats);
    }

    public VapServerMessenger(VapMonitor.VapController vapController, AppDataCodec codec, Handler[] addnlHandlers, String bindAddress,
                              int tcpPort, int wsPort, int wsSecurePort, String keyStorePath, String keyStorePassword,
                              long responseTimeoutMillis, long heartbeatTimeoutMillis, boolean useVcpCompression,
                              boolean sendVapHeartbeats) {
        super(vapController, codec, heartbeatTimeoutMillis, sendVapHeartbeats, useVcpCompression);
        VcpControllerFactoryImpl vcpControllerFactory = new VcpControllerFactoryImpl();

        //only start servers if user has provided any ports above 0
        if(tcpPort > 0)
            tcpVcpServer = new TcpVcpServer(bindAddress, tcpPort, vcpControllerFactory, responseTimeoutMillis, useVcpCompression);

        // A port of 0 or below leaves that server null; if both ports are 0 or below, nothing is
        // listening.
        if(wsPort > 0)
            webSocketsVcpServer = new WebSocketVcpServer(bindAddress, wsPort, wsSecurePort, vcpControllerFactory, addnlHandlers,
                    keyStorePath, keyStorePassword, responseTimeoutMillis, useVcpCompression);
    }

    @Override
    public void close() {
        // Connections and the heartbeat scheduler are closed first, then the listening servers.
        super.close();

        //stop TCP if it's there
        if(tcpVcpServer != null)
            tcpVcpServer.close();

        //stop websockets if it's there
        if(webSocketsVcpServer != null)
            webSocketsVcpServer.close();
    }

    //////////////////////
    //Inner classes
    //////////////////////

    protected class VcpControllerFactoryImpl implements VcpController.VcpControllerFactory {
        @Override
        public VcpController createController() {
            // Returns a new VcpControllerImpl on each call, since each instance holds exactly one
            // connection.
            return new VcpControllerImpl();
        }
    }

}
