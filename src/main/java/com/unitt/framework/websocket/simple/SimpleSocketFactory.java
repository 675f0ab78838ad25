/*
 * Adapts Java-WebSocket's client to the WebSocket interface. create wraps the config and observer
 * in a SimpleSocket. Each open builds a new client that offers the configured sub-protocols under
 * RFC 6455 framing, then blocks until the handshake ends or the timeout passes. The client's
 * callbacks pass text, binary, open, close and error events to the observer, but close and error
 * only after onOpen has run. sendMessage and getReadyState act on the latest client, so
 * sendMessage needs an earlier open.
 */
package com.unitt.framework.websocket.simple;

import com.unitt.framework.websocket.WebSocket;
import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketObserver;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Makes WebSockets that hand the protocol on to Java-WebSocket's client.
 */
public class SimpleSocketFactory {

	public static WebSocket create(WebSocketConnectConfig config, WebSocketObserver observer) {
		return new SimpleSocket(config, observer);
	}

	static class SimpleSocket implements WebSocket {
		private final WebSocketConnectConfig config;
		private final WebSocketObserver observer;
		private WebSocketClient client;

		SimpleSocket(WebSocketConnectConfig config, WebSocketObserver observer) {
			this.config = config;
			this.observer = observer;
		}

		@Override
		public synchronized void open() throws Exception {
			// A client that is still connecting, closing or closed is dropped, and a new one is
			// built in its place.
			if (client != null && client.isOpen()) {
				return;
			}
			List<IProtocol> protocols = new ArrayList<IProtocol>();
			for (String protocol : config.getAvailableProtocols()) {
				protocols.add(new Protocol(protocol));
			}
			client = new WebSocketClient(config.getUrl(),
					new Draft_6455(Collections.<IExtension>emptyList(), protocols)) {
				// A connection that never opened reports its failure through open()'s throw only.
				private boolean opened = false;

				@Override
				public void onOpen(ServerHandshake handshake) {
					opened = true;
					// Hands the observer the sub-protocol the server chose, read from the
					// handshake header, together with the list that was offered.
					observer.onOpen(handshake.getFieldValue("Sec-WebSocket-Protocol"), config.getAvailableProtocols());
				}

				@Override
				public void onMessage(String message) {
					observer.onTextMessage(message);
				}

				@Override
				public void onMessage(ByteBuffer bytes) {
					// Copies only the bytes from the buffer's position to its limit.
					byte[] data = new byte[bytes.remaining()];
					bytes.get(data);
					observer.onBinaryMessage(data);
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					if (opened) {
						observer.onClose(code, reason, null);
					}
				}

				@Override
				public void onError(Exception ex) {
					if (opened) {
						observer.onError(ex);
					}
				}
			};
			// connectBlocking returns false when the socket is not open by the timeout. close then
			// stops the unfinished client before the exception reaches the caller.
			if (!client.connectBlocking(config.getTimeoutInMillis(), TimeUnit.MILLISECONDS)) {
				client.close();
				throw new IOException("WebSocket not open: " + config.getUrl());
			}
		}

		@Override
		public void sendMessage(byte[] data) {
			client.send(data);
		}

		@Override
		public WebSocketReadyState getReadyState() {
			// With no client yet, the state reads as CLOSED, not NOT_YET_CONNECTED.
			if (client == null) {
				return WebSocketReadyState.CLOSED;
			}
			// Maps by constant name, so the library's ready states must carry these four names; a
			// name with no match would throw IllegalArgumentException.
			return WebSocketReadyState.valueOf(client.getReadyState().name());
		}
	}
}
