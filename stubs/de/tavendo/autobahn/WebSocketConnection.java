// Stand-in for Autobahn|Android's de.tavendo.autobahn.WebSocketConnection (not served by any
// registry): connect hands on to a Java-WebSocket client and passes its events to the handler.
package de.tavendo.autobahn;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {

	private WebSocketClient client;

	/**
	 * Starts connecting to wsUri; the handler hears of the open connection through onOpen.
	 */
	public void connect(String wsUri, final WebSocket.ConnectionHandler handler) throws WebSocketException {
		if (client != null) {
			throw new WebSocketException("already connected");
		}
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid WebSocket URI: " + wsUri, e);
		}
		if (!"ws".equals(uri.getScheme())) {
			throw new WebSocketException("unsupported scheme for WebSockets URI: " + uri.getScheme());
		}
		client = new WebSocketClient(uri, new Draft_17()) {
			@Override
			public void onOpen(ServerHandshake handshakedata) {
				handler.onOpen();
			}

			@Override
			public void onMessage(String message) {
				handler.onTextMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] payload = new byte[bytes.remaining()];
				bytes.get(payload);
				handler.onBinaryMessage(payload);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				handler.onClose(code, reason);
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		client.connect();
	}
}
