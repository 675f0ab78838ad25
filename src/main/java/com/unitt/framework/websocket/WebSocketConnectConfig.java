/*
 * Holds the settings read when a socket connects: the server URI, the sub-protocols to offer, the
 * connect timeout in milliseconds and a protocol version, as plain mutable fields with no checks.
 */
package com.unitt.framework.websocket;

import java.net.URI;
import java.util.List;

/**
 * Where and how a WebSocket connects.
 */
public class WebSocketConnectConfig {

	public enum WebSocketVersion {
		Version10
	}

	private URI url;
	/**
	 * SimpleSocket.open iterates this list, so it must be set before opening; an empty list offers
	 * no sub-protocol.
	 */
	private List<String> availableProtocols;
	private long timeoutInMillis;
	private WebSocketVersion webSocketVersion;

	public URI getUrl() {
		return url;
	}

	public void setUrl(URI url) {
		this.url = url;
	}

	public List<String> getAvailableProtocols() {
		return availableProtocols;
	}

	public void setAvailableProtocols(List<String> availableProtocols) {
		this.availableProtocols = availableProtocols;
	}

	public long getTimeoutInMillis() {
		return timeoutInMillis;
	}

	public void setTimeoutInMillis(long timeoutInMillis) {
		this.timeoutInMillis = timeoutInMillis;
	}

	public void setWebSocketVersion(WebSocketVersion webSocketVersion) {
		this.webSocketVersion = webSocketVersion;
	}
}
