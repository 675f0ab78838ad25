package com.unitt.framework.websocket;

/**
 * One WebSocket connection; frames and lifecycle events reach its WebSocketObserver.
 */
public interface WebSocket {

	/**
	 * SimpleSocket maps the client's ready state by name, so these names must match the library's.
	 */
	enum WebSocketReadyState {
		NOT_YET_CONNECTED, OPEN, CLOSING, CLOSED
	}

	/**
	 * Connects and waits for the handshake; throws when the socket is not open by the configured
	 * timeout. Does nothing on an open socket.
	 */
	void open() throws Exception;

	void sendMessage(byte[] data);

	WebSocketReadyState getReadyState();
}
