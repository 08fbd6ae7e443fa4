/*
 * Pair of callbacks that ConnectivityReceiver and NetworkCallbackMonitor fire when connectivity is
 * gained or lost.
 */
package com.syvivio.upixarena.Controllers;

public interface NetworkStateListener
{
    void InternetConnection();

    void InternetDisconnection();
}
