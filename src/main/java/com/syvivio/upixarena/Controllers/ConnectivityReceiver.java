/*
 * Reacts to connectivity-change broadcasts by asking ConnectivityManager for the active network
 * and telling a NetworkStateListener whether it is connected. The listener sits in a ThreadLocal
 * set by the constructor, so onReceive finds it only when it runs on the same thread that built
 * the receiver. Along the way it queries mobile and Wi-Fi details. When Wi-Fi is connected, it
 * also builds text listings of nearby scan results and saved networks in local strings.
 */
package com.syvivio.upixarena.Controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.ui.dialog.Dialogs;

import java.util.List;
import java.util.Objects;

public final class ConnectivityReceiver extends BroadcastReceiver
{
    /**
     * Holds the listener only for the thread that ran the constructor. A get from any other thread
     * returns null, and the requireNonNull checks in onReceive then throw.
     */
    public final ThreadLocal<NetworkStateListener> listener;

    public ConnectivityReceiver(NetworkStateListener listener)
    {
        this.listener = new ThreadLocal<>();
        this.listener.set(listener);
    }

    public void onReceive(Context context, Intent intent)
    {
        boolean hasPremiumAccess = Dialogs.hasPremiumAccess;
        String action = intent.getAction();
        // Only the connectivity-change action is handled; any other intent returns with no
        // callback.
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null means no network is active, and that is reported below as a disconnection.
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                info.getSubtype();
            }
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null)
                {
                    wifiManager.isWifiEnabled();
                }
            }
            // A device without Wi-Fi has no Wi-Fi network info.
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // The Wi-Fi block runs whenever Wi-Fi is connected, even if the active network is of
            // another type.
            boolean isWifiConnected = wifiNetwork != null && wifiNetwork.isConnected();
            if (isWifiConnected)
            {
                String scanReport = "";
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi != null)
                {
                    WifiInfo wifiInfo = wifi.getConnectionInfo();
                    if (wifiInfo != null)
                    {
                        if (!wifiInfo.getSSID().equals(""))
                            wifiInfo.getSSID();
                    }
                    WifiInfo myInfo = wifi.getConnectionInfo();
                    String wifiStatus = "\n\nWiFi Status: " + myInfo.toString();
                    myInfo.getBSSID();
                    myInfo.getMacAddress();
                    int i = 1;
                    List<ScanResult> scanResults = wifi.getScanResults();
                    // Each scan result adds one numbered entry. For example, the second network
                    // appends "2. " followed by its SSID and signal level, then its BSSID and
                    // capabilities on their own lines, then a separator line.
                    for (ScanResult result : scanResults)
                    {
                        scanReport = scanReport + i + ". " + result.SSID + " : " + result.level + "\n" + result.BSSID + "\n" + result.capabilities + "\n"
                                + "\n" + "=======================" + "\n";
                        i += 1;
                    }
                    List<WifiConfiguration> wifiConfiguration = wifi.getConfiguredNetworks();
                    for (WifiConfiguration wifiConf : wifiConfiguration)
                    {
                        // The text form of each saved network is appended after a blank line.
                        wifiStatus = wifiStatus + "\n\n" + wifiConf.toString();
                    }
                }
            }

            NetworkStateListener stateListener = this.listener.get();
            // The two conditions are complements, so exactly one callback fires per handled
            // broadcast. It is connected when the active network reports isConnected, and
            // disconnected otherwise, including when info is null.
            if (info != null && info.isConnected())
            {
                Objects.requireNonNull(stateListener);
                stateListener.InternetConnection();
            }
            if (info == null || !info.isConnected())
            {
                Objects.requireNonNull(stateListener);
                stateListener.InternetDisconnection();
            }
        }
    }
}
