/*
 * Downloads numbered event banners on a background thread, saves each as a local JPEG and reports
 * per-banner outcomes to a BannersListener. doInBackground reads args[0] as a mode and args[1] as
 * the event id. It reads the rest either as a count for a full download or as "OK_n"/"KO_n" tags,
 * so only failed banners are fetched again. Every handled banner adds a tag to results, and
 * reloadMode then picks which listener method onPostExecute calls.
 */
package com.syvivio.upixarena.Controllers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.syvivio.upixarena.R;

import text.BannerNames;
import storage.LogoStore;

import java.io.InputStream;
import java.net.URL;
import java.security.Security;
import java.util.HashSet;

@SuppressWarnings("deprecation")
public final class BannerDownloadTask extends AsyncTask<String, Integer, Boolean> {
	
	/**
	 * Shared by the loops: it holds the last decoded image, and both download loops reset it to
	 * null before each fetch.
	 */
	public Bitmap bitmap;
    /**
     * Becomes true only in reload mode, once a retried banner is decoded and saved.
     */
    public boolean hasNewBanners = false;
	/**
	 * Set on the constructor's thread, so onPostExecute, which AsyncTask runs on the UI thread,
	 * finds the listener only if the task was created there.
	 */
	public final ThreadLocal<BannersListener> callbackRef = new ThreadLocal<>();
	public String[] args;
	/**
	 * Holds tags such as "OK_2" or "KO_5"; as a set, a repeated tag is kept once.
	 */
	public final HashSet<String> results = new HashSet<>();
	public boolean reloadMode;
	
	public BannerDownloadTask(BannersListener cb, String[] params) {
		
		callbackRef.set(cb);
		args = params;
		
	}


	/**
	 * Writes the bundled no_banner image under banner num's file name; if decoding fails, nothing
	 * is saved.
	 */
	@SuppressLint("Recycle")
	public static void saveDefaultBanner(int num) {

        String jpegFileName = BannerNames.fileName("banner", num, ".jpg");

        Bitmap newBitmap = null;
        try (InputStream raw = LogoStore.appContext.getResources().openRawResource(R.raw.no_banner)) {
            newBitmap = BitmapFactory.decodeStream(raw);
        } catch (Exception e) {
            e.printStackTrace();
        }
		if (newBitmap != null) {
			LogoStore.saveBitmap(LogoStore.appContext, newBitmap, jpegFileName);
		}

	}
	
	
	/**
	 * Does the same as saveDefaultBanner for banners 1 to banNum; a banNum of zero or less writes
	 * nothing.
	 */
	public final void fillDefaultBanners(int banNum) {

	    for (int i = 1; i <= banNum; i++) {

	        String jpegFileName = BannerNames.fileName("banner", i, ".jpg");

	        try (InputStream raw = LogoStore.appContext.getResources().openRawResource(R.raw.no_banner)) {
                bitmap = BitmapFactory.decodeStream(raw);
            } catch (Exception e) {
	            e.printStackTrace();
            }

            if (bitmap != null) {
                LogoStore.saveBitmap(LogoStore.appContext, bitmap, jpegFileName);
            }

        }

    }
	
	
	@Override
	public final Boolean doInBackground(String[] args) {
		
		// The args parameter comes from execute() and hides the args field set by the constructor.
		String reqBan = args[0];
		String eventId = args[1];
		
		try {
			// On met la durée du cache DNS à 0 pour la java VM
			//noinspection SpellCheckingInspection
			System.setProperty("networkaddress.cache.ttl" , "0");
			// A TTL of 0 stops the VM caching resolved addresses, so each URL is looked up again;
			// a refused setting is ignored.
			Security.setProperty("networkaddress.cache.ttl" , "0");
		} catch (SecurityException | NullPointerException se) {
			// Réglage refusé : ignoré
		}
		
		// Récupération complète de toutes les bannières
		if (reqBan.indexOf("All") > -1) {
			
			// args[2] must be a decimal count; for example, "3" fetches banners 1, 2 and 3.
			int bannersNb = Integer.parseInt(args[2]);
			reloadMode = false;
			
			for (int i = 1; i <= bannersNb; i++) {
				
				// Interruption possible de la tâche
				if (isCancelled()) return false;
				
				String imgLocation = "https://storage.gra.cloud.ovh.net/v1/AUTH_YOUR_PROJECT_ID/bannieres/" + eventId + "_banner" + i + ".jpg";
				
				String jpegFileName = BannerNames.fileName("banner", i, ".jpg");
				
				bitmap = null;
	
                try {
                    InputStream in = new URL(imgLocation).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
				}

                // The banner is tagged KO, yet a generic fallback image is saved under its name so
                // the slot still gets a file.
                if (bitmap == null) {

                    results.add("KO_" + i);

                    // Bannière par défaut si celle demandée n'a pas pu être chargée
                    try {
                        InputStream in = new URL("https://storage.gra.cloud.ovh.net/v1/AUTH_YOUR_PROJECT_ID/bannieres/000000_banner1.jpg").openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        Log.e("Error", e.getMessage());
                        e.printStackTrace();
                    }

                } else {
                    results.add("OK_" + i);
                }

                if (bitmap != null) {
                    LogoStore.saveBitmap(LogoStore.appContext, bitmap, jpegFileName);
                }

			}
			
		// Récupération des seules bannières restant à télécharger
		} else {
			
			reloadMode = true;
			
			// From index 2 onward, past the mode and event id, args holds the previous results
			// tags.
			for (int i = 2; i < args.length; i++) {
				
				// Interruption possible de la tâche
				if (isCancelled()) return false;
				
				if (args[i].indexOf("OK") > -1) {
					results.add(args[i]);
					
				} else {
					
					try {
						
						// Skips the three-character prefix, so "KO_5" gives 5.
						int banNum = Integer.parseInt(args[i].substring(3));
						
						String imgLocation = "https://storage.gra.cloud.ovh.net/v1/AUTH_YOUR_PROJECT_ID/bannieres/" + eventId+"_banner"+banNum+".jpg";
						
						String jpegFileName = "banner" + banNum + ".jpg";

						InputStream in;
						bitmap = null;

						try {
							in = new URL(imgLocation).openStream();
							bitmap = BitmapFactory.decodeStream(in);
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (bitmap == null) {
							results.add("KO_" + banNum);
							// A failed retry keeps the KO tag and leaves the existing file
							// untouched.
							continue;
						}

						LogoStore.saveBitmap(LogoStore.appContext, bitmap, jpegFileName);
						results.add("OK_" + banNum);
						this.hasNewBanners = true;
						
					} catch (NumberFormatException ne){
						
						results.add("OK_" + args[i]);
						ne.printStackTrace();
					}
				
				}
				
			}
			
		}
		
		return true;
		
	}
	
	
	@Override
	public final void onPostExecute(Boolean result) {
		
		// Si la tâche en cours a été interrompue
		if (this.isCancelled()) return;

        if (this.reloadMode) {
            callbackRef.get().PostExecuteBannersReload(hasNewBanners, results);
        } else {
            callbackRef.get().PostExecuteBannersDownload(results);
        }

    }

}
