/*
 * Puts a Jetty WebSocket client behind the shared SytetixWebSocket interface. startClient stops
 * any earlier client, then starts a new one with an SSL context factory and connects it with this
 * annotated object as the endpoint. Jetty then calls the annotated methods, which log each event
 * and pass it to the handler. The session field is set on connect and cleared on close, and both
 * isConnected and the write methods depend on it, so writes belong between onConnect and onClose.
 * close tears down both the session and the client.
 */
package com.sytetix.protocol.vcp.websocket;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketFrame;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.api.extensions.Frame;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

@WebSocket
public class JettyWebSocket implements SytetixWebSocket {
	private static Logger log = Logger.getLogger(JettyWebSocket.class.getName());

	private SytetixWebSocketEventHandler handler;
	/**
	 * volatile because Jetty's callback thread writes it while callers of write and isConnected
	 * read it.
	 */
	private volatile Session session;
	private WebSocketClient client;


	@Override
	public void setHandler(SytetixWebSocketEventHandler handler) {
		this.handler = handler;
	}


	@Override
	public void write(String text) {
		try {
			// Sends asynchronously and drops the returned future, so only a WebSocketException
			// thrown while queuing reaches the handler here.
			session.getRemote().sendStringByFuture(text);
		} catch (WebSocketException e) {
			handler.onError(e);
		}
	}



	@Override
	public void write(byte[] bytes) {
		try {
			session.getRemote().sendBytesByFuture(ByteBuffer.wrap(bytes));
		} catch (WebSocketException e) {
			handler.onError(e);
		}
	}


	@Override
	public void close() {
		if (session != null) {
			session.close();
		}
		if (client != null) {
			try {
				client.stop();
			} catch (Exception e) {
				log.warning("Failed to stop WebSocket client: " + e);
			}
			// Cleared so a later startClient does not stop this client a second time.
			client = null;
		}
	}


	@Override
	public boolean isConnected() {
		// A non-null session means onConnect has run and onClose has not yet run.
		return session != null;
	}


	@OnWebSocketConnect
	public void onConnect(Session session) {
		log.info("WebSocket connection started");
		this.session = session;
		handler.onConnect();
	}


	@OnWebSocketMessage
	public void onBinary(Session session, byte[] bytes, int offset, int length) {
		log.info("Received binary over WebSockets");
		// offset and length are not used, so the whole array is forwarded as received.
		handler.onBinary(bytes);
	}

	@OnWebSocketMessage
	public void onText(Session session, String message) {
		log.warning("Received text over WebSockets: " + message);
		handler.onText(message);
	}


	@OnWebSocketClose
	public void onClose(Session session, int code, String reason) {
		log.info("WebSocket connection closed with code " + code + " and reason: " + reason);
		this.session = null;
		handler.onClose(code, reason);
	}


	@OnWebSocketError
	public void onError(Session session, Throwable error) {
		handler.onError(error);
	}


	@OnWebSocketFrame
	public void onFrame(Session session, Frame frame) {
		// Frames are only logged here at finer level; complete messages still reach onBinary and
		// onText.
		log.finer("Received WebSocket frame");
	}


	@Override
	public void startClient(URI uri) throws Exception {
		// Stops a client left over from an earlier start; an exception from stop propagates out of
		// startClient.
		if (this.client != null) {
			this.client.stop();
			this.client = null;
		}
		ClientUpgradeRequest request = new ClientUpgradeRequest();
		WebSocketClient client = new WebSocketClient(new SslContextFactory());
		this.client = client;
		log.info("Connecting to " + uri.toString());
		// The client has to be started before connect can be called on it.
		client.start();
		client.connect(this, uri, request);
	}

}
