package com.syvivio.upixarena.Controllers;

/**
 * Gets the WebSocket events that ServiceCallback posts to the main looper.
 */
public interface WebSocketCallback {
	void WSOnFailure();
	void WSOnClose(int code);
	void WSOnMessage(String msg);
}
