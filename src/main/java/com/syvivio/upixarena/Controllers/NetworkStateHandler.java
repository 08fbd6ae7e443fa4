package com.syvivio.upixarena.Controllers;

/**
 * Callbacks for connectivity changes: one when the connection is gained, one when it is lost.
 */
public interface NetworkStateHandler {
	void InternetConnection();
	void InternetDisconnection();
}
