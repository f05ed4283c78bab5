// Stand-in for Autobahn|Android's de.tavendo.autobahn.WebSocket (not served by any registry):
// only the members AutobahnWebSocket uses; WebSocketConnection hands on to Java-WebSocket.
package de.tavendo.autobahn;

public interface WebSocket {

	/**
	 * Receives the events of one connection.
	 */
	public interface ConnectionHandler {
		void onOpen();
		void onClose(int code, String reason);
		void onTextMessage(String payload);
		void onRawTextMessage(byte[] payload);
		void onBinaryMessage(byte[] payload);
	}
}
