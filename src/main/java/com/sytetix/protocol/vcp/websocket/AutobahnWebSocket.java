/*
 * Adapts the Autobahn client's callbacks to the shared handler contract by forwarding each
 * Autobahn event one-to-one to the handler given to setHandler. startClient opens a new connection
 * with this object as its callback target, so setHandler must run first or the first callback
 * meets a null handler.
 */
package com.sytetix.protocol.vcp.websocket;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;

public class AutobahnWebSocket implements SytetixWebSocket, WebSocket.ConnectionHandler {

	private SytetixWebSocketEventHandler handler;


	@Override
	public void setHandler(SytetixWebSocketEventHandler handler) {
		this.handler = handler;
	}


	@Override
	public void onOpen() {
		handler.onConnect();
	}


	@Override
	public void onBinaryMessage(byte[] payload) {
		handler.onBinary(payload);
	}

	@Override
	public void onTextMessage(String payload) {
		handler.onText(payload);
	}


	@Override
	public void onRawTextMessage(byte[] payload) {
		// Raw text frames arrive as bytes and are decoded with the platform default charset before
		// being passed on as text.
		handler.onText(new String(payload));
	}


	@Override
	public void onClose(int code, String reason) {
		handler.onClose(code, reason);
	}


	@Override
	public void startClient(URI uri) throws WebSocketException {
		WebSocketConnection connection = new WebSocketConnection();
		// The connection object lives only in this local variable and is not kept in a field.
		connection.connect(uri.toString(), this);
	}

	@Override
	public void write(String string) {
	}

	@Override
	public void write(byte[] bytes) {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

}
