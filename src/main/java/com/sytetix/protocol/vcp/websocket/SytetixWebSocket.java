/*
 * Common contract for the interchangeable WebSocket clients: set a handler, call startClient,
 * write text or bytes, then close, with events returned through the nested handler interface.
 */
package com.sytetix.protocol.vcp.websocket;

import java.io.Closeable;
import java.net.URI;

public interface SytetixWebSocket extends Closeable {
	void setHandler(SytetixWebSocketEventHandler handler);

	void startClient(URI uri) throws Exception;
	void write(String text);
	void write(byte[] bytes);

	/**
	 * Narrows Closeable.close by dropping IOException, so callers need no try/catch.
	 */
	@Override
	void close(); // Closeable


	boolean isConnected();


	public interface SytetixWebSocketEventHandler {
		void onConnect();
		void onBinary(byte[] bytes);
		void onText(String message);
		void onClose(int statusCode, String reason);
		void onError(Throwable error);
	}
}
