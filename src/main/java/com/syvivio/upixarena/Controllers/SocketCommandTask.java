/*
 * Sends one text command to a host and port over a new TCP socket in the background, then sends a
 * closing message and closes the socket. The command field must be set before the task runs,
 * because doInBackground prints it as it stands; a null command goes out as the text "null".
 * Connection and write errors are printed or ignored, and the result is always TRUE.
 */
package com.syvivio.upixarena.Controllers;

import android.os.AsyncTask;

import app.ui.dialog.Dialogs;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class SocketCommandTask extends AsyncTask<Void, Void, Boolean>
{
    public final String host;
    public final int port;
    public String command;

    public SocketCommandTask(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public Boolean doInBackground(Void... unused)
    {
        Socket socket = null;
        PrintWriter pw = null;
        try
        {
            SocketAddress sockaddr = new InetSocketAddress(this.host, this.port);
            socket = new Socket();
            // The connect waits at most 3000 ms, and the socket's read timeout is also set to 3000
            // ms.
            socket.connect(sockaddr, 3000);
            socket.setSoTimeout(3000);

            // print adds no line terminator, so the command goes out exactly as given.
            pw = new PrintWriter(socket.getOutputStream(), true);
            pw.print(this.command);
            pw.flush();
        }
        catch (SocketTimeoutException e)
        {
            // A timeout is not reported
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            boolean hasPremiumAccess = Dialogs.hasPremiumAccess;

            // Say goodbye to the server before closing the connection
            if (socket != null)
            {
                pw = null;
                try
                {
                    pw = new PrintWriter(socket.getOutputStream(), true);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                if (pw != null)
                {
                    // The bye message is sent without a terminator, and a 20 ms pause comes
                    // between it and the close.
                    pw.print("00003 bye");
                    pw.flush();
                    try
                    {
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return Boolean.TRUE;
    }
}
