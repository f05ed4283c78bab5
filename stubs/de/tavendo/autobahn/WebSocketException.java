// Stand-in for Autobahn|Android's de.tavendo.autobahn.WebSocketException (not served by any
// registry): thrown when a connection cannot be started.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}

	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
