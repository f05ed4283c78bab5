/*
 * Implements the shared WebSocket contract on top of the Java-WebSocket client using the Draft_17
 * protocol draft. The server address comes from the constructor, and startClient uses its URI
 * argument only for the scheme, choosing plain or TLS transport. For wss it installs a factory
 * that wraps each channel in a client-mode SSL engine with host name checking, plus cipher suites
 * and protocols derived from the configured lists and the engine's supported ones. The library's
 * open, message, close and error callbacks update the connected flag and pass each event to the
 * handler.
 */
package com.sytetix.protocol.vcp.websocket;

import com.sytetix.protocol.ssl.SslConsts;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class TooTallNateWebSocket extends WebSocketClient implements SytetixWebSocket {
	/**
	 * Standard WebSocket close code for normal closure.
	 */
	private static final int NORMAL_LOCAL_CLOSE_REASON_CODE = 1000;
	/**
	 * Close code that onClose rewrites to the normal code when the close is local.
	 */
	private static final int LOCALLY_INTERRUPTED_CLOSE_REASON_CODE = -1;

	private static Logger log = Logger.getLogger(TooTallNateWebSocket.class.getName());

	/**
	 * volatile because the library's callback thread writes it while isConnected may be read from
	 * any thread.
	 */
	private volatile boolean connected;
	private SytetixWebSocketEventHandler handler;
	private SytetixSslWebSocketClientFactory sslFactory;


	public TooTallNateWebSocket(URI serverUri) {
		super(serverUri, new Draft_17());
	}


	@Override
	public void setHandler(SytetixWebSocketEventHandler handler) {
		this.handler = handler;
	}


	@Override
	public void startClient(URI uri) throws Exception {
		String scheme = uri.getScheme();

		// scheme.equals throws NullPointerException for a URI without a scheme, such as a relative
		// one.
		if (scheme.equals("wss")) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers, trust managers and random source make SSLContext fall back to the
			// platform defaults.
			sslContext.init(null, null, null);
			sslFactory = new SytetixSslWebSocketClientFactory(sslContext);
			super.setWebSocketFactory(sslFactory);
			super.connect();
		} else if (scheme.equals("ws")) {
			super.connect();
		} else {
			// Any other scheme, for example "http", goes to ExceptionUtil.handle and no connection
			// is attempted.
			ExceptionUtil.handle(new RuntimeException("Unsupported scheme: " + scheme));
		}
	}


	@Override
	public void write(String text) {
		super.send(text);
	}


	@Override
	public void write(byte[] bytes) {
		super.send(bytes);
	}


	@Override
	public void close() {
		super.close();
	}


	@Override
	public boolean isConnected() {
		return connected;
	}


	// WEBSOCKET CLIENT EVENT HANDLERS

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		connected = true;
		handler.onConnect();
	}


	@Override
	public void onMessage(ByteBuffer bytes) {
		// Forwards the buffer's whole backing array, regardless of its position and limit.
		handler.onBinary(bytes.array());
	}


	@Override
	public void onMessage(String message) {
		handler.onText(message);
	}


	@Override
	public void onClose(int code, String reason, boolean remote) {
		connected = false;
		if (sslFactory != null) {
			// Stops the single-thread executor owned by the SSL factory; the factory exists only
			// after a wss start.
			sslFactory.shutdownExecutor();
		}
		String closeDirection = remote ? "remotely" : "locally";

		// A local close reporting code -1 is reported as a normal close (1000).
		if (!remote && code == LOCALLY_INTERRUPTED_CLOSE_REASON_CODE) {
			code = NORMAL_LOCAL_CLOSE_REASON_CODE;
		}

		log.info("WebSocket closed " + closeDirection + " with code " + code + " and reason [" + reason + "]");
		handler.onClose(code, reason);
	}


	@Override
	public void onError(Exception ex) {
		handler.onError(ex);
	}


	// SSL WEBSOCKET FACTORY

	private class SytetixSslWebSocketClientFactory extends DefaultSSLWebSocketClientFactory {
		public SytetixSslWebSocketClientFactory(SSLContext sslContext) {
			// Each factory gets its own single-thread scheduled executor, which shutdownExecutor
			// stops once the connection closes.
			super(sslContext, Executors.newSingleThreadScheduledExecutor());
		}


		private void shutdownExecutor() {
			exec.shutdown();
		}


		@Override
		public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key, String host, int port)
				throws IOException {
			// The engine is created for the target host and port, which the identification step
			// below checks against.
			SSLEngine e = sslcontext.createSSLEngine(host, port);
			e.setUseClientMode(true);
			SSLParameters params = e.getSSLParameters();
			// With "HTTPS" as the identification algorithm, the handshake verifies that the server
			// certificate matches host.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			e.setSSLParameters(params);
			e.setEnabledCipherSuites(StringUtil.getCommonElements(SslConsts.SSL_ENABLED_CIPHERS,
					e.getSupportedCipherSuites()));
			e.setEnabledProtocols(StringUtil.getCommonElements(SslConsts.SSL_ENABLED_PROTOCOLS,
					e.getSupportedProtocols()));

			// The wrapped channel runs on the factory's executor, so that executor stays alive
			// until onClose shuts it down.
			return new SSLSocketChannel2(channel, e, exec, key);
		}
	}
}
