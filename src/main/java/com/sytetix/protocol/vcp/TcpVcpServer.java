package com.sytetix.protocol.vcp;

import com.sytetix.protocol.util.SytetixThread;
import com.sytetix.protocol.vcp.messaging.TcpVcpTransceiver;
import com.sytetix.protocol.vcp.messaging.VcpTransceiver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Listens on one port and creates a server-side VcpConnection, with a fresh controller, for each
 * accepted socket.
 */
public class TcpVcpServer extends SytetixThread {
    private static Logger log = Logger.getLogger(TcpVcpServer.class.getName());

    private ServerSocket serverSocket;
    private VcpController.VcpControllerFactory controllerFactory;
    private long responseTimeoutMillis;
    private boolean vcpCompression;

    /**
     * New VCP Server. Internally creates and starts a background thread to listen for client requests. Therefore the calling thread will not block.
     */
    public TcpVcpServer(String bindAddress, int port, VcpController.VcpControllerFactory controllerFactory, long responseTimeoutMillis, boolean vcpCompression) {
        this.controllerFactory = controllerFactory;
        this.responseTimeoutMillis = responseTimeoutMillis;
        this.vcpCompression = vcpCompression;

        try {
            serverSocket = new ServerSocket(port, 0, bindAddress == null ? null : InetAddress.getByName(bindAddress));
        } catch(IOException e) {
            // A port that cannot be bound fails construction, so the listening thread is never
            // started.
            throw new RuntimeException("Error opening port " + port, e);
        }

        // Started only after every field is set, because loop reads serverSocket and the settings
        // from the new thread.
        super.start();
    }

    @Override
    public void loop() {
        // Accept one client per iteration and hand it to a new VcpConnection
        try {
            Socket socket = serverSocket.accept();
            log.fine("Accepted client socket");

            VcpController controller = controllerFactory.createController();
            VcpTransceiver transceiver = new TcpVcpTransceiver(socket);
            // true selects the server role. No reference is kept here; the connection passes
            // itself to the controller through connecting().
            new VcpConnection(transceiver, controller, true, responseTimeoutMillis, vcpCompression);

        } catch(IOException e) {
            // A closed server ends quietly; its thread stops after this loop.
            if (serverSocket.isClosed()) {
                return;
            }
            // An accept or setup failure leaves loop as a RuntimeException.
            throw new RuntimeException("Error establishing client connection", e);
        }
    }

    /**
     * Stops listening: closing the socket ends a waiting accept and frees the port.
     */
    @Override
    public void close() {
        super.close();
        try {
            serverSocket.close();
        } catch(IOException e) {
            log.warning("Error closing port: " + e);
        }
    }
}
