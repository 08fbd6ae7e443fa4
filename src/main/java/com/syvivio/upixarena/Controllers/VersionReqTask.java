/*
 * Asks a server for its version over a TCP socket in the background and reports a Boolean to a
 * VersionReqListener. Host and port come from a HostRotator at construction. doInBackground
 * connects, sends a length-prefixed request, parses the reply into serverVersion and, whenever a
 * socket was created, tries to send a bye message before closing. onPostExecute then hands the
 * result to the listener.
 */
package com.syvivio.upixarena.Controllers;

import android.os.AsyncTask;

import app.ui.dialog.Dialogs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Locale;
import java.util.Objects;

public final class VersionReqTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Set on the constructing thread and read in onPostExecute, so the task must be built on the
	 * UI thread or get() returns null and requireNonNull throws.
	 */
	public final ThreadLocal<VersionReqListener> listenerHolder = new ThreadLocal<>(); // Variable locale au thread pour stocker le listener
	public final String host;
	public final int port;
	public String request;
	/**
	 * Stays 0 after a "ko" or a network failure; a numeric reply sets it and a non-numeric one
	 * sets -1.
	 */
	public Integer serverVersion=0; // Variable pour récupérer la version du serveur

	public VersionReqTask(VersionReqListener listener, com.syvivio.upixarena.Model.HostRotator hostRotator) {
		this.listenerHolder.set(listener); // Stocke le listener dans la variable locale
		this.host = hostRotator.host;
		this.port = hostRotator.port;

		this.request = "versionReq ANDROID"; // Requête Version

		// The payload length is padded to five digits: 18 characters gives "00018 versionReq
		// ANDROID".
		final String lengthPrefix = String.format(Locale.ROOT, "%05d", "versionReq ANDROID".length()); // Requête envoyée au serveur
		this.request = lengthPrefix + " " + "versionReq ANDROID";
	}

	@Override
	public final Boolean doInBackground(Void... params) {
		Boolean running = false; // Préparer le résultat à retourner au listener

		try {
			// A zero TTL turns off DNS caching so each request resolves the host again; failures
			// to set it are ignored.
			System.setProperty("networkaddress.cache.ttl", "0");
			Security.setProperty("networkaddress.cache.ttl", "0");
		} catch (SecurityException e1) {
		} catch (NullPointerException e2) {
		}

		Socket socket = null;
		try {
			InetSocketAddress address = new InetSocketAddress(this.host, this.port);
			socket = new Socket();
			// Connecting and each read wait at most 3000 ms; a timeout yields false.
			socket.connect(address, 3000);
			socket.setSoTimeout(3000);
			PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
			BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());

			printWriter.print(this.request);
			printWriter.flush();
			String response = Dialogs.readLengthPrefixedString(inputStream);

			// "ko" is a refusal; any other reply must parse as an integer for the task to report
			// success.
			if (!response.equals("ko")) {
				try {
					serverVersion = Integer.parseInt(response);
					running = true;
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					serverVersion = -1;
					running = false;
				}
			} else {
				running = false;
			}
		} catch (SocketTimeoutException e) {
			running = false;
		} catch (SocketException e) {
			running = false;
		} catch (UnknownHostException | SecurityException e) {
			e.printStackTrace();
			running = false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			running = false;
		} catch (IOException e) {
			e.printStackTrace();
			running = false;
		} finally {
			if (socket != null) {
				// Envoyer la commande "bye" au serveur
				PrintWriter writer = null;
				// If connect failed, getOutputStream throws, writer stays null and only close
				// runs.
				try {
					writer = new PrintWriter(socket.getOutputStream(), true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (writer != null) {
					// "bye" has three characters, hence the 00003 prefix; the 20 ms pause comes
					// before the socket is closed.
					writer.print("00003 bye");
					writer.flush();
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return running;
	}

	@Override
	public final void onPostExecute(Boolean running) {
		// A cancelled task never notifies the listener.
		if (!this.isCancelled()) {
			VersionReqListener listener = this.listenerHolder.get(); // Appeler la méthode du listener et passer le résultat
			Objects.requireNonNull(listener).PostExecuteVersionReq(running);
		}
	}
}
