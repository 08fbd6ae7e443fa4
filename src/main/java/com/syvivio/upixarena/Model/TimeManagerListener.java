package com.syvivio.upixarena.Model;

/**
 * Receives sync results on the main thread, from onPostExecute.
 */
public interface TimeManagerListener {

    // Called when a time synchronisation has finished
    public void TimeManagerCallback(Boolean ok);

    public void TimeManagerTunnelWarning();
}
