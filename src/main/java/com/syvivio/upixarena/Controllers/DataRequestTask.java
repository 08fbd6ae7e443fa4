package com.syvivio.upixarena.Controllers;

import android.os.AsyncTask;

import com.syvivio.upixarena.Model.HostRotator;

import app.ui.dialog.Dialogs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Locale;
import java.util.Objects;

@SuppressWarnings("deprecation")
public final class DataRequestTask extends AsyncTask<Boolean, Void, Boolean> {
	
	public final String host;
	public final int port;
	public String rawRequest;
	public String paddedRequest;
	public String paddedStatusRequest;
	/**
	 * Per thread: the task must be built on the thread that runs onPostExecute.
	 */
	public final ThreadLocal<DataRequestCallback> callbackRef = new ThreadLocal<>();
	/**
	 * Opened here, comma-joined in doInBackground, and closed with "]" only in onPostExecute.
	 */
	public String seqList = "[";
	public boolean hasSeqNum1 = false;
	public boolean hasSeqNum2 = false;
	public boolean hasSeqNum3 = false;
	public boolean hasSeqNum4 = false;
	public boolean hasAnySeq = false;
	/**
	 * localTimestamp is read in doInBackground; left at 0, a server reply of 0 means there is no
	 * timeline on either side.
	 */
	public long localTimestamp, responseTime;
	public Boolean result = false;
	public boolean notFound = false, serverEmpty;
	public boolean requestSent = false;
	public boolean hadError = false;

	/** Construction de la tâche pour la récupération de l'animation à exécuter.
	 * @param cb Rappel appelé à la fin de la tâche.
	 * @param hostRotator Fournit l'hôte et le port du serveur.
	 */
	public DataRequestTask(DataRequestCallback cb, HostRotator hostRotator) {

		callbackRef.set(cb);

		host = hostRotator.host;
		port = hostRotator.port;

	}

	/** Prépare la requête de données et la requête de statut, chacune préfixée par sa longueur sur 5 chiffres.
	 *
	 * @param dataRequest Requête de données à envoyer.
	 * @param arenaName Valeur ajoutée entre guillemets à la requête de statut.
	 */
	public final void buildRequest(String dataRequest, String arenaName) {

		this.rawRequest = dataRequest;
		// The frame is a five-digit zero-padded length, a space, then the text, so "dataReq" gives
		// "00007 dataReq". The length counts the bytes the writer sends, in ASCII digits.
		this.paddedRequest = String.format(Locale.ROOT, "%05d", rawRequest.getBytes().length)+" "+rawRequest;
		// rawRequest needs at least 16 characters or substring throws.
		String statusRequest = rawRequest.substring(0, 16) + " \""+arenaName+"\"";
		statusRequest = statusRequest.replace("dataReq", "evtStatusReq");
		// The length is taken after the replace so the prefix matches the text actually sent.
		this.paddedStatusRequest = String.format(Locale.ROOT, "%05d", statusRequest.getBytes().length)+" "+statusRequest;

		this.responseTime = 0;

	}

	
	@Override
	public final Boolean doInBackground(Boolean[] params) {

		// When true, the data request is skipped if the server copy is no newer than
		// localTimestamp.
		Boolean onlyIfNewer = params[0];
		
		try {
			// On met la durée du cache DNS à 0 pour la java VM
			//noinspection SpellCheckingInspection
			System.setProperty("networkaddress.cache.ttl" , "0");
			Security.setProperty("networkaddress.cache.ttl" , "0");
		} catch (SecurityException | NullPointerException se) {
			// Réglage refusé : ignoré
		}

		Socket socket = null;

		try {
			InetSocketAddress sockAddr = new InetSocketAddress(this.host, this.port);
			socket = new Socket();

			/* Envoi de la requete au serveur pour savoir si la timeline existe et quand elle a été modifiée */
			socket.connect(sockAddr, 3000);
			// Connect and each read give up after 3 s, ending in SocketTimeoutException.
			socket.setSoTimeout(3000);

			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());

			// Autoflush only acts on println, so print needs the explicit flush.
			out.print(paddedStatusRequest);
			out.flush();

			String requestResponse = Dialogs.readLengthPrefixedString(bis);
			this.responseTime = 0;
				
			if (!requestResponse.equals("ko")) {
				try {
					// "ko" keeps 0; an unparsable reply becomes -1, which counts as not newer.
					responseTime = Long.parseLong(requestResponse);
				} catch (NumberFormatException ne){
					ne.printStackTrace();
					this.responseTime = -1;
				}
			}

			if (onlyIfNewer) {
				// Timeline locale déjà à jour : rien à récupérer
				if (responseTime <= localTimestamp) {
					this.result = true;
					this.requestSent = false;
					// The server reports 0 while a local copy exists, so notFound and serverEmpty
					// are set and result stays true.
					if (responseTime == 0) {
						notFound = true;
						serverEmpty = true;
					}
					// Nothing on either side, so result is false and notFound is cleared.
					if (responseTime == 0 && localTimestamp == 0) {
						this.result = false;
						notFound = false;
					}
					// Returning here still runs finally, which sends bye and closes the socket.
					return result;
				}
			} else if (responseTime == 0) {
				serverEmpty = true;
			}

			/* Récupération sur le serveur de la liste des séquences */
			this.requestSent = true;

			out.print(paddedRequest);
			out.flush();

			String seqCountReply = Dialogs.readLengthPrefixedString(bis);
			int seqCount;

			// "notfound" skips the loop and later sets notFound; "ko" reads no sequences; any
			// other text must be an integer.
			if (seqCountReply.equals("notfound")) {
				seqCount = -1;
			} else if (seqCountReply.equals("ko")) {
				seqCount = 0;
			} else {
				seqCount = Integer.parseInt(seqCountReply);
			}

			boolean isFirstSeq = true;

			// Each sequence is two framed replies, header then info. A "ko" in either stops
			// reading and leaves result false.
			for (int i = 1; i <= seqCount; i++) {

				String headerResult = Dialogs.readLengthPrefixedString(bis);

				if (headerResult.equals("ko")) {

					this.hadError = true;
					break;

				} else {

					String animInfoResult = Dialogs.readLengthPrefixedString(bis);

					if (animInfoResult.equals("ko")) {

						this.hadError = true;
						break;

					} else {

						if (animInfoResult.indexOf("mPixSeqName") > 0) {

							// Extrait la partie entre le premier "[" et le dernier "]" (sans le caractère qui précède "]")
							int openPos = 0;
							while (openPos < animInfoResult.length()
									&& !Objects.equals(animInfoResult.substring(openPos, openPos + 1), "[")) {
								openPos++;
							}
							int startPos = openPos + 1;

							int endPos = animInfoResult.length();
							while (!Objects.equals(animInfoResult.substring(endPos - 1, endPos), "]")
									&& endPos - 1 > 0) {
								endPos--;
							}
							// Example: "X[abc]Y" gives "ab".
							endPos -= 2;

							String seqContent;
							if (endPos >= 0 && endPos > startPos && startPos < animInfoResult.length()) {
								seqContent = animInfoResult.substring(startPos, endPos);
							} else {
								// With no usable range, the whole reply is appended.
								seqContent = animInfoResult;
							}

							if (isFirstSeq) {
								seqList = seqList + seqContent;
								isFirstSeq = false;
							} else {
								seqList = seqList + "," + seqContent;
							}

							if (animInfoResult.indexOf("mPixSeqNum\":\"1") > 0) {
								hasSeqNum1 = true;
							}
							if (animInfoResult.indexOf("mPixSeqNum\":\"2") > 0) {
								hasSeqNum2 = true;
							}
							if (animInfoResult.indexOf("mPixSeqNum\":\"3") > 0) {
								hasSeqNum3 = true;
							}
							if (animInfoResult.indexOf("mPixSeqNum\":\"4") > 0) {
								hasSeqNum4 = true;
							}

						}

					}

				}

			}

			// A break on "ko" leaves result false.
			if (!hadError) this.result = true;
			if (seqCount == -1) {
				notFound = true;
			}
		
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			this.hadError = true;
		} catch (UnknownHostException | SecurityException e) {
			this.hadError = true;
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			this.hadError = true;
		} finally {

            if (socket != null) {

                PrintWriter byeWriter = null;
                try {
                    byeWriter = new PrintWriter(socket.getOutputStream(), true);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                if (byeWriter != null) {
                    // Sent whenever a socket exists, even after an error, framed as three
                    // characters; the 20 ms pause lets it go out before close.
                    byeWriter.print("00003 bye");
                    byeWriter.flush();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }

                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

		return result;
		
	}

	@Override
	public final void onPostExecute(Boolean result) {

		// Derived only here, so hasAnySeq stays false until the task completes.
		this.hasAnySeq = hasSeqNum1
				||
				hasSeqNum2
				||
				hasSeqNum3
				||
				hasSeqNum4;

		this.seqList = seqList + "]";

		callbackRef.get().PostExecuteDataReq(this.result);
		
	}

}
