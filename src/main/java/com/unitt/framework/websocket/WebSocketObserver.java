/*
 * Callbacks a WebSocket client invokes on open, close, error, pong and incoming text or binary
 * messages.
 */
package com.unitt.framework.websocket;

import java.util.List;

public interface WebSocketObserver{
	
	void onOpen(String protocol, List<String> availableProtocols);
  void onClose(int code, String reason, Exception e);
  void onError(Exception e);
  void onPong(String message);
  void onTextMessage(String message);
	void onBinaryMessage(byte[] data);
}
