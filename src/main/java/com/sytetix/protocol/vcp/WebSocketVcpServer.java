package com.sytetix.protocol.vcp;

import com.sytetix.protocol.vcp.messaging.WebSocketVcpTransceiver;
import com.sytetix.protocol.vcp.websocket.JettyWebSocket;

import java.io.Closeable;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Server side of VCP over WebSocket: a Jetty server that accepts WebSockets on /vcp/ and gives
 * each one a server-side VcpConnection with a fresh controller. The additional handlers (REST,
 * static files) are served on the same ports.
 */
public class WebSocketVcpServer implements Closeable {
    private static Logger log = Logger.getLogger(WebSocketVcpServer.class.getName());

    public static final String VCP_PATH = "/vcp";

    private Server server;

    /**
     * New WebSocket VCP Server, listening on wsPort and, when wsSecurePort is above 0, on
     * wsSecurePort with TLS from the key store. The calling thread does not block.
     */
    public WebSocketVcpServer(String bindAddress, int wsPort, int wsSecurePort, final VcpController.VcpControllerFactory controllerFactory,
                              Handler[] addnlHandlers, String keyStorePath, String keyStorePassword,
                              final long responseTimeoutMillis, final boolean useVcpCompression) {
        server = new Server();

        ServerConnector connector = new ServerConnector(server);
        connector.setHost(bindAddress);
        connector.setPort(wsPort);
        server.addConnector(connector);

        if (wsSecurePort > 0) {
            SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(keyStorePath);
            sslContextFactory.setKeyStorePassword(keyStorePassword);
            ServerConnector secureConnector = new ServerConnector(server, sslContextFactory);
            secureConnector.setHost(bindAddress);
            secureConnector.setPort(wsSecurePort);
            server.addConnector(secureConnector);
        }

        ContextHandler vcpContext = new ContextHandler(VCP_PATH);
        vcpContext.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> {
                    log.fine("Accepted client WebSocket");
                    JettyWebSocket webSocket = new JettyWebSocket();
                    // true selects the server role; the connection passes itself to the controller.
                    new VcpConnection(new WebSocketVcpTransceiver(webSocket), controllerFactory.createController(), true,
                            responseTimeoutMillis, useVcpCompression);
                    return webSocket;
                });
            }
        });

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(vcpContext);
        if (addnlHandlers != null) {
            for (Handler handler : addnlHandlers) {
                contexts.addHandler(handler);
            }
        }
        server.setHandler(contexts);

        try {
            server.start();
        } catch (Exception e) {
            throw new RuntimeException("Error starting WebSocket server on port " + wsPort, e);
        }
        log.info("WebSocket VCP Server listening on " + server.getURI());
    }

    @Override
    public void close() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new RuntimeException("Error stopping WebSocket server", e);
        }
    }
}
