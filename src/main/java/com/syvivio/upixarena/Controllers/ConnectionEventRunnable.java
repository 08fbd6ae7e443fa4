/*
 * Forwards one connectivity change to the listener held by a NetworkCallbackMonitor, so the change
 * can be posted to the main thread. Code 0 calls InternetConnection, and any other code calls
 * InternetDisconnection.
 */
package com.syvivio.upixarena.Controllers;

public final class ConnectionEventRunnable
  implements Runnable
{
  public final int eventType;
  public final NetworkCallbackMonitor owner;

  public ConnectionEventRunnable(NetworkCallbackMonitor owner, int eventType)
  {
    this.eventType = eventType;
    this.owner = owner;
  }

  public void run()
  {
    switch (eventType)
    {
      case 0:
        owner.listener.InternetConnection();
        return;
      default:
        owner.listener.InternetDisconnection();
        return;
    }
  }
}
