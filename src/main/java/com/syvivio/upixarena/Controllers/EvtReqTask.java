/*
 * Runs one event-list exchange with a game server on a background thread and reports the outcome
 * to a listener. The constructor copies host and port from the rotator and stores the listener in
 * a ThreadLocal. doInBackground connects, sends the evtReq command, reads the reply into response
 * and parses it with Gson as a list of Event. In foreground mode it then downloads missing actor
 * logos into the app's files directory over the same socket. Every path that holds a socket sends
 * a bye message and closes it, and the UI-thread callbacks pass progress and the Boolean result to
 * the listener.
 */
package com.syvivio.upixarena.Controllers;

import android.content.Context;
import android.os.AsyncTask;

import com.syvivio.upixarena.Model.Event;
import com.syvivio.upixarena.Model.HostRotator;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import app.ui.dialog.Dialogs;
import storage.LogoStore;

/**
 * Takes no input parameters and no progress value, and yields a Boolean result: true on success,
 * false on failure.
 */
public final class EvtReqTask extends AsyncTask<Void, Void, Boolean> {

    public final Context context;
    public final Boolean background;
    /**
     * The listener is set on the thread that runs the constructor, and get() returns it only on
     * that thread. The callbacks read it on the UI thread, so the task has to be built there, or
     * get() returns null.
     */
    public final ThreadLocal<EvtReqListener> callbacks = new ThreadLocal<>();
    public final String request;
    public final String host;
    public final int port;
    public String response;

    public EvtReqTask(EvtReqListener evtReqListener, HostRotator rotator, Context context, Boolean back) {
        this.callbacks.set(evtReqListener);
        // Uses the same framing as the logo requests: "evtReq" has 6 characters, hence the prefix
        // 00006.
        this.request = "00006 evtReq";
        // Host and port are read once here, so later changes to the rotator do not redirect this
        // task.
        this.host = rotator.host;
        this.port = rotator.port;
        // Until the server answers, response holds "try". After a read it holds the raw reply, or
        // "socket null" when the connection failed before a socket existed.
        this.response = "try";
        this.context = context;
        this.background = back;
    }

    @Override
    public final void onProgressUpdate(Void[] values) {
        if (!isCancelled()) {
            // Runs only when doInBackground calls publishProgress, which happens only in
            // foreground mode after a reply other than "ko".
            this.callbacks.get().ProgressEvtReqOK();
        }
    }

    @Override
    public final void onPostExecute(Boolean result) {
        boolean z = Dialogs.hasPremiumAccess;
        if (!isCancelled()) {
            // The background flag chooses which listener method receives the result; a cancelled
            // task reports to neither.
            if (!this.background) {
                this.callbacks.get().PostExecuteEvtReq(result);
            } else {
                this.callbacks.get().PostExecuteEvtReqInBackground(result);
            }
        }
    }

    @Override
    public final Boolean doInBackground(Void[] params) {
        boolean success;

        Boolean result;
        Socket socket = null;

        boolean z = Dialogs.hasPremiumAccess;
        try {
            // Disable DNS caching
            try {
                System.setProperty("networkaddress.cache.ttl", "0");
                Security.setProperty("networkaddress.cache.ttl", "0");
            } catch (SecurityException | NullPointerException e) {
                z = Dialogs.hasPremiumAccess;
            }
            SocketAddress socketAddress = new InetSocketAddress(this.host, this.port);
            socket = new Socket();
            // Connecting waits at most 3000 ms. The read timeout below also limits each later read
            // to 3000 ms, after which SocketTimeoutException ends the exchange with false.
            socket.connect(socketAddress, 3000);
            socket.setSoTimeout(3000);
            final PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
            final BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            // A cancellation noticed here comes before any request is sent. The task still says
            // bye and closes the socket, then returns true.
            if (isCancelled()) {
                PrintWriter byeWriter = null;
                try {
                    byeWriter = new PrintWriter(socket.getOutputStream(), true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (byeWriter != null) {
                    byeWriter.print("00003 bye");
                    byeWriter.flush();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    socket.close();
                    z = Dialogs.hasPremiumAccess;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    z = Dialogs.hasPremiumAccess;
                }
                return true;
            } else {
                printWriter.print(this.request);
                printWriter.flush();
                this.response = Dialogs.readLengthPrefixedString(input);
            }
            // Only a reply of exactly "ko" counts as failure. Any other text, including text that
            // is not valid JSON, leaves success true.
            if (this.response.equals("ko")) {
                success = false;
            } else {
                success = true;
            }
            if (!this.background && success) {
                publishProgress();
            }
            // EventListToken supplies the generic type ArrayList<Event>, so Gson can build the
            // typed list that the logo loop reads.
            Type type = new EventListToken().getType();
            ArrayList<Event> events = null;
            try {
                events = new Gson().fromJson(this.response, type);
            } catch (JsonSyntaxException e3) {
                e3.printStackTrace();
            }
            // Background runs stop here with the parsed success flag and never fetch logos. A
            // reply that Gson cannot parse also stops here, so the loop below always has a
            // non-null list.
            if (this.background || events == null) {
                z = Dialogs.hasPremiumAccess;
                PrintWriter byeWriter = null;
                try {
                    byeWriter = new PrintWriter(socket.getOutputStream(), true);
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
                if (byeWriter != null) {
                    byeWriter.print("00003 bye");
                    byeWriter.flush();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    socket.close();
                    z = Dialogs.hasPremiumAccess;
                } catch (IOException e5) {
                    e5.printStackTrace();
                    z = Dialogs.hasPremiumAccess;
                    // If the close fails, the result becomes false even when the reply was good.
                    success = false;
                }
                return success;
            }
            // Fetch missing logos of both actors for events whose status is not "0"
            for (int i = 0; i < events.size(); i++) {
                z = Dialogs.hasPremiumAccess;
                if (!Objects.equals(events.get(i).getmEvtStatus(), "0")) {
                    // Attempt 1 handles actor 1 and attempt 2 handles actor 2. The bound of 3
                    // gives exactly these two passes per event.
                    for (int attempt = 1; attempt < 3; attempt++) {
                        String actorName = attempt == 1 ? events.get(i).getmActor1Name().toLowerCase() : events.get(i).getmActor2Name().toLowerCase();
                        // The name is lowercased and must be non-empty. The canonical-path check
                        // must keep the file inside getFilesDir(), and no file by that name may
                        // exist yet. So each logo is requested once, and the request is repeated
                        // only if the file was never saved.
                        if (actorName.length() > 0 && isInsideDir(this.context.getFilesDir(), actorName + ".logo") && !new File(this.context.getFilesDir(), actorName + ".logo").exists()) {
                            String logoRequest = "actorLogoReq \"" + actorName + "\"";
                            // Request: zero-padded five-digit length, a space, then the command
                            // (the length counts the bytes the writer sends, in ASCII digits)
                            printWriter.print(String.format(Locale.ROOT, "%05d", logoRequest.getBytes().length) + " " + logoRequest);
                            printWriter.flush();
                            z = Dialogs.hasPremiumAccess;
                            String reply = Dialogs.readLengthPrefixedString(input);
                            if (reply.equals("ko")) {
                                events.get(i).getmActor1Name();
                            } else {
                                // A reply other than "ko" is followed on the stream by a second
                                // length-prefixed block holding the logo bytes. The bytes are
                                // saved only when that read returns non-null.
                                byte[] logoBytes = Dialogs.readLengthPrefixedBytes(input);
                                if (logoBytes != null) {
                                    LogoStore.saveFile(this.context, logoBytes, actorName + ".logo");
                                }
                            }
                        }
                    }
                }
            }
            z = Dialogs.hasPremiumAccess;
            PrintWriter byeWriter = null;
            try {
                byeWriter = new PrintWriter(socket.getOutputStream(), true);
            } catch (IOException e6) {
                e6.printStackTrace();
            }
            // The bye is written and flushed before the close, then the task pauses 20 ms between
            // the flush and the close.
            if (byeWriter != null) {
                byeWriter.print("00003 bye");
                byeWriter.flush();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                socket.close();
                z = Dialogs.hasPremiumAccess;
            } catch (IOException e) {
                e.printStackTrace();
                z = Dialogs.hasPremiumAccess;
                success = false;
            }
            // The result is true unless the reply was "ko" or closing the socket failed. A logo
            // that could not be fetched does not change it.
            result = success;
        } catch (UnknownHostException e2) {
            e2.printStackTrace();
            z = Dialogs.hasPremiumAccess;
            result = false;
            if (socket != null) {
                PrintWriter byeWriter = null;
                try {
                    byeWriter = new PrintWriter(socket.getOutputStream(), true);
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
                if (byeWriter != null) {
                    byeWriter.print("00003 bye");
                    byeWriter.flush();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    socket.close();
                    z = Dialogs.hasPremiumAccess;
                } catch (IOException e4) {
                    e4.printStackTrace();
                    z = Dialogs.hasPremiumAccess;
                }
            } else {
                // Reached only if the exception came before the socket was created. The response
                // then records that instead of a server reply.
                this.response = "socket null";
            }
        } catch (SocketTimeoutException e5) {
            z = Dialogs.hasPremiumAccess;
            result = false;
            if (socket != null) {
                PrintWriter byeWriter = null;
                try {
                    byeWriter = new PrintWriter(socket.getOutputStream(), true);
                } catch (IOException e6) {
                    e6.printStackTrace();
                }
                if (byeWriter != null) {
                    byeWriter.print("00003 bye");
                    byeWriter.flush();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    socket.close();
                    z = Dialogs.hasPremiumAccess;
                } catch (IOException e7) {
                    e7.printStackTrace();
                    z = Dialogs.hasPremiumAccess;
                }
            } else {
                this.response = "socket null";
            }
        } catch (IOException e8) {
            e8.printStackTrace();
            z = Dialogs.hasPremiumAccess;
            result = false;
            if (socket != null) {
                PrintWriter byeWriter = null;
                try {
                    byeWriter = new PrintWriter(socket.getOutputStream(), true);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (byeWriter != null) {
                    byeWriter.print("00003 bye");
                    byeWriter.flush();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    socket.close();
                    z = Dialogs.hasPremiumAccess;
                } catch (IOException e9) {
                    e9.printStackTrace();
                    z = Dialogs.hasPremiumAccess;
                }
            } else {
                this.response = "socket null";
            }
        } catch (IllegalArgumentException | SecurityException e10) {
            e10.printStackTrace();
            z = Dialogs.hasPremiumAccess;
            result = false;
            if (socket != null) {
                PrintWriter byeWriter = null;
                try {
                    byeWriter = new PrintWriter(socket.getOutputStream(), true);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (byeWriter != null) {
                    byeWriter.print("00003 bye");
                    byeWriter.flush();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    socket.close();
                    z = Dialogs.hasPremiumAccess;
                } catch (IOException e11) {
                    e11.printStackTrace();
                    z = Dialogs.hasPremiumAccess;
                }
            } else {
                this.response = "socket null";
            }
        } catch (Throwable th) {
            z = Dialogs.hasPremiumAccess;
            if (socket != null) {
                PrintWriter byeWriter = null;
                try {
                    byeWriter = new PrintWriter(socket.getOutputStream(), true);
                } catch (IOException e12) {
                    e12.printStackTrace();
                }
                if (byeWriter != null) {
                    byeWriter.print("00003 bye");
                    byeWriter.flush();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    socket.close();
                    z = Dialogs.hasPremiumAccess;
                } catch (IOException e13) {
                    e13.printStackTrace();
                    z = Dialogs.hasPremiumAccess;
                }
            } else {
                this.response = "socket null";
            }
            throw th;
        }

        return result;
    }

    /**
     * Resolves both paths canonically and requires the file's path to start with the directory
     * path plus a separator. A name like "../x.logo" resolves outside the directory and fails the
     * check. Any IOException while resolving counts as outside, so that actor's logo is skipped.
     */
    private static boolean isInsideDir(File dir, String name) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
