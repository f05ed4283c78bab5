package com.sytetix.protocol.vcp;

import com.sytetix.protocol.vcp.messaging.TcpVcpTransceiver;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Owns one client-side VcpConnection over a TCP socket that is opened in the constructor.
 */
public class TcpVcpClient implements Closeable {

    private VcpConnection connection;

    public TcpVcpClient(InetAddress host, int port, VcpController controller, long responseTimeoutMillis, boolean vcpCompression) {
        try {
            TcpVcpTransceiver transceiver = new TcpVcpTransceiver(new Socket(host, port));
            // false selects the client role, so the connection starts its state machine with
            // StartClient.
            connection = new VcpConnection(transceiver, controller, false, responseTimeoutMillis, vcpCompression);
        } catch(IOException e) {
            // Only opening the socket throws it, so the connection does not exist yet.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Closes the VCP connection unless it is already closed
     */
	@Override
    public void close() {
        if (connection != null && !connection.getState().equals(VcpConnection.State.CLOSED)) {
            connection.close();
        }
    }

    /**
     * Closes the VCP connection with the given reason unless it is already closed. A null reason falls back to
     * {@link #close()}.
     */
    public void close(VcpController.VcpClosingReason reason) {
        if(reason == null) {
            close();
        } else {
            if (connection != null && !connection.getState().equals(VcpConnection.State.CLOSED)) {
                connection.close(reason);
            }
        }
    }
}
