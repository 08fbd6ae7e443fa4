/*
 * Downloads a JSON backup over HTTPS from a URL built from a fixed prefix and suffix. It stores
 * the body in the app file "s3.json" through LogoStore, then tells a BackupListener whether the
 * download ran without an I/O error. Cancellation only skips the save.
 */
package com.syvivio.upixarena.Controllers;

import android.os.AsyncTask;

import app.ui.dialog.Dialogs;
import storage.LogoStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class BackupDownloadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Per-thread listener: the task must be created on the thread that later runs onPostExecute.
     */
    public final ThreadLocal<BackupListener> listener = new ThreadLocal<>();
    public final String suffix;
    public final String prefix;

    public BackupDownloadTask(BackupListener backupListener) {
        super();
        this.suffix = "auto";
        prefix ="exemple";
        listener.set(backupListener);
    }

    public final Boolean doInBackground(Void... args) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        Boolean res;

        try {
            System.setProperty("networkaddress.cache.ttl", "0");
            java.security.Security.setProperty("networkaddress.cache.ttl" , "0");
        } catch (SecurityException se) {
            boolean isPremium = Dialogs.hasPremiumAccess;
        }catch (NullPointerException ne){
            boolean isPremium = Dialogs.hasPremiumAccess;
        }

        try {
            boolean isPremium = Dialogs.hasPremiumAccess;
            // With the fixed fields, the file part is "exemple_auto.json".
            URL url = new URL("https://backups.example/monboncoin/" + prefix + "_" + suffix + ".json");
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            InputStream stream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuffer buffer = new StringBuffer();
            String line;
            // readLine drops line endings, so each line is rejoined with "\n"; "a\r\nb" becomes
            // "a\nb\n", ending in a newline whenever the body has any line.
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
                boolean isPremium_2 = Dialogs.hasPremiumAccess;
            }
            // Checked only after the whole body is read, so a cancelled task still downloads
            // everything but skips writing it.
            if (isCancelled()) {
                boolean isPremium_3 = Dialogs.hasPremiumAccess;
            } else {
                LogoStore.saveToFile(LogoStore.appContext, buffer.toString(), "s3.json");
                boolean isPremium_4 = Dialogs.hasPremiumAccess;
            }
            // Also true in the cancelled case; only MalformedURLException or another IOException
            // gives false.
            res = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            res = false;
        } catch (IOException e) {
            e.printStackTrace();
            res = false;
        } finally {
            // Runs on every path, and reader close errors are only logged.
            if (connection != null) {
                connection.disconnect();
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
        return res;
    }

    @Override
    public final void onPostExecute(Boolean result) {
        listener.get().PostExecuteBackupReq(result);
    }






}
