/*
 * Receives system network callbacks and turns them into NetworkStateListener calls on the main
 * thread through ConnectionEventRunnable. A network counts as available only after a connection to
 * a fixed storage URL can be opened through it. A lost network is reported straight away, and
 * capability or link-property changes trigger no listener call.
 */
package com.syvivio.upixarena.Controllers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import app.ui.dialog.Dialogs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkCallbackMonitor extends ConnectivityManager.NetworkCallback
{
  public final Context context;
  public final NetworkStateListener listener;

  public NetworkCallbackMonitor(Context context, NetworkStateListener listener)
  {
    this.context = context;
    this.listener = listener;
  }

  /**
   * If opening the connection throws, the exception is only printed and no connection event is
   * posted.
   */
  public void onAvailable(Network network)
  {
    boolean hasPremiumAccess = Dialogs.hasPremiumAccess;

    try
    {
      ((HttpURLConnection) network.openConnection(new URL("https://storage.gra.cloud.ovh.net/v1/AUTH_PROJECT_ID/bannieres/"))).disconnect();
      // Code 0 maps to InternetConnection; posting to the main looper makes the listener run on
      // the main thread.
      new Handler(this.context.getMainLooper()).post(new ConnectionEventRunnable(this, 0));
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities)
  {
    capabilities.getLinkDownstreamBandwidthKbps();
    boolean hasPremiumAccess = Dialogs.hasPremiumAccess;
    capabilities.getLinkUpstreamBandwidthKbps();
    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  public void onLinkPropertiesChanged(Network network, LinkProperties properties)
  {
  }

  public void onLost(Network network)
  {
    boolean hasPremiumAccess = Dialogs.hasPremiumAccess;

    // Code 1 maps to InternetDisconnection in ConnectionEventRunnable.
    new Handler(this.context.getMainLooper()).post(new ConnectionEventRunnable(this, 1));
  }
}
