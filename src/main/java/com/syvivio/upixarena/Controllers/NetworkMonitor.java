package com.syvivio.upixarena.Controllers;

import android.content.Context;
import android.net.ConnectivityManager;

public final class NetworkMonitor {
	public final ConnectivityManager connectivityManager; // Gestionnaire de connexions réseau
	public final NetworkCallbackMonitor callbackMonitor;

	public NetworkMonitor(Context context, NetworkStateListener listener) {
		// The cast expects getSystemService to return a ConnectivityManager; any other type throws
		// ClassCastException here.
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); //Gestionnaire de connexions réseau
		// The listener is handed on to NetworkCallbackMonitor unchanged.
		callbackMonitor = new NetworkCallbackMonitor(context, listener);
	}
}
