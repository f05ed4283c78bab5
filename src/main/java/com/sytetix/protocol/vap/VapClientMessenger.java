package com.sytetix.protocol.vap;

import com.sytetix.protocol.vap.codecs.AppDataCodec;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vcp.TcpVcpClient;
import com.sytetix.protocol.vcp.VcpConnection;
import com.sytetix.protocol.vcp.VcpController;
import com.sytetix.protocol.vcp.WebSocketVcpClient;

import java.net.InetAddress;
import java.util.logging.Logger;

public class VapClientMessenger extends VapMessenger {
  /**
   * Error message to be passed to VAP controller if vap Messenger is not connected
   * to peers.
   */
  public static final String NOT_CONNECTED_TO_PEERS_ERROR = "Cannot send message due to not being connected to any peers";

  private static final Logger log = Logger.getLogger(VapClientMessenger.class.getName());

  /**
   * Tcp VCP client instance
   */
  private TcpVcpClient tcpVcpClient;

  /**
   * WebSocket VCP client instance
   */
  private WebSocketVcpClient webSocketVcpClient;

  /**
   * tcp host address of remote VAP server
   */
  private InetAddress tcpAddress;

  /**
   * web socket url of remote VAP server
   */
  private String webSocketUrl;

  /**
   * tcp port to be used to communicate with remote VAP server
   */
  private int tcpPort;

  /**
   * Open timeout in milliseconds for web socket VCP client
   */
  private long openTimeoutMillis;

  /**
   * Response timeout in milliseconds for VCP connection
   */
  private long responseTimeoutMillis;

  /**
   * VCP controller used in request handling
   */
  private VcpControllerImpl vcpController;

  /**
   * Only the TCP client is created, so webSocketVcpClient stays null and reconnects always take
   * the TCP path.
   */
  public VapClientMessenger(VapMonitor.VapController controller, AppDataCodec appDataCodec,
                            InetAddress ipAddress, int port, long responseTimeoutMillis,
                            long heartbeatTimeoutMillis, boolean enableVcpCompression, boolean sendHeartbeats) {
    // call base class constructor
    super(controller, appDataCodec, heartbeatTimeoutMillis, sendHeartbeats, enableVcpCompression);
    this.initTcpVcpClient(ipAddress, port, responseTimeoutMillis, enableVcpCompression);
  }

  public VapClientMessenger(VapMonitor.VapController controller, AppDataCodec appDataCodec,
                            String url, long openTimeoutMillis,
                            long responseTimeoutMillis,
                            long heartbeatTimeoutMillis, boolean enableVcpCompression,
                            boolean sendHeartbeats) {
    // call base class constructor
    super(controller, appDataCodec, heartbeatTimeoutMillis, sendHeartbeats, enableVcpCompression);
    this.initWebSocketVcpClient(url, openTimeoutMillis, responseTimeoutMillis, enableVcpCompression);
  }


  /**
   * A fresh controller is made on every (re)init, so getConnection reflects only the newest
   * client, never an older one.
   */
  private void init(long responseTimeoutMillis) {
    this.responseTimeoutMillis = responseTimeoutMillis;
    this.vcpController = new VcpControllerImpl();
  }

  private void initTcpVcpClient(InetAddress ipAddress, int port,
                                long responseTimeoutMillis, boolean enableVcpCompression) {
    this.tcpAddress = ipAddress;
    this.tcpPort = port;

    this.init(responseTimeoutMillis);

    // The previous client is closed before being replaced, so a reconnect does not leave the old
    // connection open.
    if (this.tcpVcpClient != null) {
      this.tcpVcpClient.close();
    }
    this.tcpVcpClient = new TcpVcpClient(ipAddress, port, vcpController, responseTimeoutMillis, enableVcpCompression);
  }

  private void initWebSocketVcpClient(String url, long openTimeoutMillis,
                                      long responseTimeoutMillis, boolean enableVcpCompression) {
    this.webSocketUrl = url;
    this.openTimeoutMillis = openTimeoutMillis;

    this.init(responseTimeoutMillis);

    if (this.webSocketVcpClient != null) {
      this.webSocketVcpClient.close();
    }
    this.webSocketVcpClient = new WebSocketVcpClient(url, vcpController,
        openTimeoutMillis, responseTimeoutMillis, enableVcpCompression);
  }

  /**
   * Reconnect the underlying vcp client of this vap messenger after
   * it has been suspended.
   *
   * The internal variables, e.g. server address, port won't be changed.
   */
  public void reconnectVcpClient() {
    // The branch depends on which client field is non-null, with TCP checked first. After close()
    // both are null, so this throws.
    if (this.tcpVcpClient != null) {
      // Compression is read back from the base class, keeping the setting given at construction.
      this.initTcpVcpClient(this.tcpAddress, this.tcpPort, this.responseTimeoutMillis,
                            super.isUsingVcpCompression());
    } else if (this.webSocketVcpClient != null) {
      this.initWebSocketVcpClient(this.webSocketUrl, this.openTimeoutMillis,
                                  this.responseTimeoutMillis, super.isUsingVcpCompression());
    } else {
      throw new RuntimeException("Trying to reconnect non-existent VCP client");
    }
  }

  /**
   * Reconfig a tcp VCP client and reconnect to remote server.
   *
   * @param ipAddress the tcp address of remote VAP server
   * @param port the tcp port to be used to communicate with remote VAP server
   */
  public void reconnectVcpClient(InetAddress ipAddress, int port) {
    // On a messenger built for web sockets the TCP client is null, so these values are only stored
    // and the web socket is reconnected.
    this.tcpAddress = ipAddress;
    this.tcpPort = port;
    this.reconnectVcpClient();
  }

  /**
   * Reconfig a web socket VCP client and reconnect to remote server.
   *
   * @param url the web socket url of remote VAP server
   */
  public void reconnectVcpClient(String url) {
    // On a messenger built for TCP the stored url is not used, because the TCP branch is taken.
    this.webSocketUrl = url;
    this.reconnectVcpClient();
  }

  /**
   * Called to suspend this VAP messenger.
   * The underlying VCP client will be closed
   */
  public void suspendVcpClient() {
    if (this.tcpVcpClient != null) {
      log.info("Suspend the tcp vcp client");
      // The client field stays non-null after closing, so reconnectVcpClient() can rebuild it with
      // the same settings.
      this.tcpVcpClient.close(VcpController.VcpClosingReason.LOCAL_SUSPEND_REQUEST);
    } else if (this.webSocketVcpClient != null) {
      log.info("Suspend the websocket vcp client");
      this.webSocketVcpClient.close(VcpController.VcpClosingReason.LOCAL_SUSPEND_REQUEST);
    } else {
      // Unlike reconnect, this only logs, so calling it after close() does not throw.
      log.warning("Trying to suspend non-existent VCP client");
    }
  }

  public VcpConnection.State getConnectionState() {
    VcpConnection connToPeer = this.vcpController.getConnection();
    if (connToPeer != null) {
      return connToPeer.getState();
    } else {
      log.warning("Request for connection state when there are no peer connections");
      // Callers must handle null when no connection exists.
      return null;
    }
  }

  public void send(VapMessage message) {
    VcpConnection connToPeer = this.vcpController.getConnection();
    // check if connection to peer has been established
    if (connToPeer != null && connToPeer.getState() == VcpConnection.State.CONNECTED) {
      super.send(message, connToPeer);
    } else {
      // connection to peer not established
      super.getController().handleError(new RuntimeException(NOT_CONNECTED_TO_PEERS_ERROR));
    }
  }

  /**
   * Closes this messenger and its VCP clients.
   */
  @Override
  public void close() {
    // Both client fields are cleared, so a later reconnectVcpClient() throws rather than
    // reopening.
    super.close();
    if (this.tcpVcpClient != null) {
      this.tcpVcpClient.close();
      this.tcpVcpClient = null;
    }
    if (this.webSocketVcpClient != null) {
      this.webSocketVcpClient.close();
      this.webSocketVcpClient = null;
    }
  }
}
