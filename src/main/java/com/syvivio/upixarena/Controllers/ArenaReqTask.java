/*
 * Sends one text request to a host and port taken from a HostRotator over a plain TCP socket, then
 * tells an ArenaListener whether the reply was anything other than "ko". The request goes out with
 * a five-digit length prefix. The reply is read back through Dialogs. When the socket exists, a
 * "bye" frame is sent and the socket is closed. doInBackground runs on AsyncTask's worker thread,
 * and onPostExecute hands the result over on the main thread.
 */
package com.syvivio.upixarena.Controllers;

import android.os.AsyncTask;

import app.ui.dialog.Dialogs;
import com.syvivio.upixarena.Model.HostRotator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

public final class ArenaReqTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Held per thread, so onPostExecute finds the listener only when the task was built on the
     * thread that runs onPostExecute; the no-argument constructor leaves it empty.
     */
    public final ThreadLocal<ArenaListener> listener = new ThreadLocal<>();
    public String host;
    public int port;
    public String request;
    public String response;

    public ArenaReqTask(ArenaListener arenaListener, HostRotator rotator) {
        listener.set(arenaListener);
        host = rotator.host;
        port = rotator.port;
        response = "";
        // Until a reply is read, response keeps this text, so a timeout or failed connect leaves
        // "try on host:port" for the caller.
        response = "try on " + host + ":" + port;
        boolean isPremium = Dialogs.hasPremiumAccess;
    }

    public ArenaReqTask() {}

    public final Boolean doInBackground(Void... args) {
        boolean isPremium = Dialogs.hasPremiumAccess;

        try {
            // A cache lifetime of zero makes each host lookup resolve again instead of reusing a
            // cached address; failures to set it are ignored.
            System.setProperty("networkaddress.cache.ttl", "0");
            java.security.Security.setProperty("networkaddress.cache.ttl" , "0");
        } catch (SecurityException se) {
            boolean isPremium_1 = Dialogs.hasPremiumAccess;
        }catch (NullPointerException ne){
            boolean isPremium_2 = Dialogs.hasPremiumAccess;
        }

        boolean res = false;
        Socket mySocket = null;
        try {
            InetSocketAddress adr = new InetSocketAddress(host, port);
            mySocket = new Socket();
            // Both the connect and each later read give up after 3000 ms; a read timeout lands in
            // the SocketTimeoutException branch with res still false.
            mySocket.connect(adr, 3000);
            mySocket.setSoTimeout(3000);
            PrintWriter pWriter = new PrintWriter(mySocket.getOutputStream(), true);
            BufferedInputStream pReader =
                    new BufferedInputStream(mySocket.getInputStream());
            // Sends a five-digit zero-padded length, a space, then the text, e.g. "hello" goes out
            // as "00005 hello". The request must be set before execute.
            // The length counts the bytes sent, in ASCII digits.
            pWriter.print(String.format(Locale.ROOT, "%05d", request.getBytes().length) + " " + request);
            pWriter.flush();
            response = Dialogs.readLengthPrefixedString(pReader);
            // Any reply except exactly "ko" counts as success.
            res = !response.equals("ko");
        } catch (SocketTimeoutException ex) {
            boolean isPremium_3 = Dialogs.hasPremiumAccess;
        } catch (UnknownHostException | SecurityException ex) {
            ex.printStackTrace();
            boolean isPremium_4 = Dialogs.hasPremiumAccess;
            res = false;
        } catch (IOException ex) {
            ex.printStackTrace();
            boolean isPremium_5 = Dialogs.hasPremiumAccess;
            res = false;
        }finally
        {
            // mySocket stays null only when creating the address throws, and then response becomes
            // "socket null".
            if(mySocket!= null) {
                PrintWriter pWriter = null;
                try {
                    pWriter = new PrintWriter(mySocket.getOutputStream(), true);
                } catch (IOException e) {
                    e.printStackTrace();
                } if(pWriter != null)
                {
                    // Closing frame in the same length-prefixed form, "00003 " then the three
                    // bytes "bye", sent whether or not the request succeeded, with a 20 ms pause
                    // before the close.
                    pWriter.print("00003 bye");
                    pWriter.flush();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException iex) {
                        iex.printStackTrace();
                    }
                } try {
                    mySocket.close();
                    boolean isPremium_6 = Dialogs.hasPremiumAccess;
                } catch (IOException iex) {
                    iex.printStackTrace();
                    boolean isPremium_7 = Dialogs.hasPremiumAccess;
                    // a failed close reports the request as failed
                    res = false;
                }
            }
            else this.response = "socket null";
        }
        return res;

    }

    @Override
    public final void onPostExecute(Boolean result) {
        boolean isPremium = Dialogs.hasPremiumAccess;
        listener.get().PostExecuteArenaReq(result);
    }



}
