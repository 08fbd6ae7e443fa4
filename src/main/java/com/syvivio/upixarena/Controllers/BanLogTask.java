/*
 * Opens a TCP connection to a given host and port and writes the message field as is, reading no
 * reply. When the socket exists it then sends a "bye" frame and closes. It reports to a
 * BanLogListener whether the write step was reached without an exception. message must be set
 * before execute, and the task built on the thread that runs onPostExecute, because the listener
 * sits in a ThreadLocal.
 */
package com.syvivio.upixarena.Controllers;

import android.os.AsyncTask;

import app.ui.dialog.Dialogs;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class BanLogTask extends AsyncTask<Void, Void, Boolean> {
    public final ThreadLocal<BanLogListener> listener = new ThreadLocal<>();
    public final int port;
    public final String host;
    public String message;

    public BanLogTask(BanLogListener banLogListener, String host, int port) {
        listener.set(banLogListener);
        this.host = host;
        this.port = port;
    }

    public final Boolean doInBackground(Void... args) {
        boolean res = false;
        Socket mySocket = null;
        try {
            InetSocketAddress adr = new InetSocketAddress(host, port);
            mySocket = new Socket();
            mySocket.connect(adr, 3000);
            mySocket.setSoTimeout(3000);
            PrintWriter pWriter = new PrintWriter(mySocket.getOutputStream(), true);
            // No length prefix is added here, unlike the arena request, so message must already
            // carry any framing it needs.
            pWriter.print(message);
            pWriter.flush();
            // PrintWriter reports write failures through checkError rather than exceptions, so
            // true means the connection and stream were obtained, not that the bytes arrived.
            res =true;
        } catch (SocketTimeoutException ste) {
            boolean isPremium = Dialogs.hasPremiumAccess;
            res = false;
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
            boolean isPremium_3 = Dialogs.hasPremiumAccess;
            res = false;
        }catch (IOException ie) {
            ie.printStackTrace();
            boolean isPremium_2 = Dialogs.hasPremiumAccess;
            res = false;
        } finally
        {
            if(mySocket!= null) {
                PrintWriter pWriter = null;
                try {
                    pWriter = new PrintWriter(mySocket.getOutputStream(), true);
                } catch (IOException e) {
                    e.printStackTrace();
                } if(pWriter != null)
                {
                    // Same closing frame as the arena request: "00003" is the length of "bye".
                    pWriter.print("00003 bye");
                    pWriter.flush();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException iex) {
                        iex.printStackTrace();
                    }
                } try {
                    mySocket.close();
                    boolean isPremium_4 = Dialogs.hasPremiumAccess;
                } catch (IOException iex) {
                    iex.printStackTrace();
                    boolean isPremium_5 = Dialogs.hasPremiumAccess;
                }
            }
        }
        return res;
    }

    @Override
    public final void onPostExecute(Boolean result) {
        listener.get().PostExecuteBanLog(result);
    }

}
