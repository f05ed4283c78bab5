package com.sytetix.protocol.vcp;

import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.UrlUtil;
import com.sytetix.protocol.vcp.messaging.WebSocketVcpTransceiver;
import com.sytetix.protocol.vcp.websocket.TooTallNateWebSocket;
import com.sytetix.protocol.vcp.websocket.SytetixWebSocket;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.URI;
import java.util.logging.Logger;

/**
 * A simple wrapper around VcpConnection.
 */
public class WebSocketVcpClient implements Closeable {
    
    private static Logger log = Logger.getLogger(WebSocketVcpClient.class.getName());
    
    private VcpConnection vcpConnection;
    
    /**
     * Creates a WebSocketVcpClient using multiple constructor arguments.
     * 
     * @param useSecureWebSocket
     *            Whether the connection will use a secure WebSocket ("wss")
     * @param host
     *            The server's address
     * @param port
     *            The port on which the server is listening
     * @param path
     *            The path on the server to which to connect
     * @param vcpController
     *            The VCPController to use on the VCP connection
     * @param sendingTimeoutPeriodMillis
     *            The sending timeout period in milliseconds for this connection
     * @param responseTimeoutMillis
     *            The VCP response timeout in milliseconds for this connection
     */
    public WebSocketVcpClient(boolean useSecureWebSocket, InetAddress host, int port, String path,
        VcpController vcpController, long sendingTimeoutPeriodMillis, long responseTimeoutMillis, boolean vcpCompression) {
        // A null URI is rejected by the URI constructor.
        this(UrlUtil.buildWebSocketUri(useSecureWebSocket, host, port, path), vcpController, sendingTimeoutPeriodMillis,
            responseTimeoutMillis, vcpCompression);
    }
    
    /**
     * Creates a WebSocketVcpClient using a single string URL.
     * 
     * @param webSocketServerUrl
     *            The URL of the server to which to connect
     * @param vcpController
     *            The VCPController to use on the VCP connection
     * @param sendingTimeoutPeriodMillis
     *            The sending timeout period in milliseconds for this connection
     * @param responseTimeoutMillis
     *            The VCP response timeout in milliseconds for this connection
     */
    public WebSocketVcpClient(String webSocketServerUrl, VcpController vcpController,
        long sendingTimeoutPeriodMillis, long responseTimeoutMillis, boolean vcpCompression) {
        this(UrlUtil.buildWebSocketUri(webSocketServerUrl), vcpController, sendingTimeoutPeriodMillis, responseTimeoutMillis,
            vcpCompression);
    }
    
    /**
     * Creates a WebSocketVcpClient with the WebSocket URI already validated.
     * 
     * @param webSocketServerUri
     *            The URI to which the WebSocketVcpClient should connect
     * @param vcpController
     *            The VCPController to use on the VCP connection
     * @param sendingTimeoutPeriodMillis
     *            The sending timeout period in milliseconds for this connection
     * @param responseTimeoutMillis
     *            The VCP response timeout in milliseconds for this connection
     */
    public WebSocketVcpClient(URI webSocketServerUri, VcpController vcpController, long sendingTimeoutPeriodMillis,
        long responseTimeoutMillis, boolean vcpCompression) {
        // This check is outside the try, so this exception reaches the caller, while everything
        // below is caught.
        if (webSocketServerUri == null) {
            throw new IllegalArgumentException("webSocketServerUri is null");
        }
        try {
            log.info("Starting WebSocket VCP Client and connecting to " + webSocketServerUri);
            
            SytetixWebSocket webSocket = new TooTallNateWebSocket(webSocketServerUri);
            
            WebSocketVcpTransceiver transceiver = new WebSocketVcpTransceiver(webSocket, sendingTimeoutPeriodMillis);
            
            // this side of the connection is the client
            this.vcpConnection = new VcpConnection(transceiver, vcpController, false, responseTimeoutMillis,
                vcpCompression);
            
            // The client is started last. If starting fails, vcpConnection already exists and can
            // be closed with the error.
            webSocket.startClient(webSocketServerUri);
        } catch (Exception e) {
            log.severe(ExceptionUtil.toString(e));
            RuntimeException existingConnectionException = new RuntimeException(
                "Error connecting to server: " + e, e);
            if (vcpConnection != null) {
                vcpConnection.closeConnection(existingConnectionException);
            }
        }
    }
    
    /**
     * Closes the VCP connection.
     */
    @Override
    public void close() {
        // Nothing happens when no connection was created or it is already CLOSED.
        if (vcpConnection != null
            && !vcpConnection.getState().equals(VcpConnection.State.CLOSED)) {
            vcpConnection.close();
        }
    }
    
    /**
     * Closes the VCP connection with the given reason. If the reason is <tt>null</tt>,
     * {@link #close()} will be called instead.
     * 
     * @param reason
     *            the reason for closing the connection
     */
    public void close(VcpController.VcpClosingReason reason) {
        // A null reason falls back to the plain close().
        if (reason == null) {
            close();
        } else if (vcpConnection != null
            && !vcpConnection.getState().equals(VcpConnection.State.CLOSED)) {
            vcpConnection.close(reason);
        }
    }
}
