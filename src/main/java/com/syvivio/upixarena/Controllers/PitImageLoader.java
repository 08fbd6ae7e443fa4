/*
 * Downloads the pit picture for an arena in the background, shows it in a PitView, then tells the
 * SeatFragment whether the arena-specific picture was found. The constructor empties the cached
 * DNS lookups, and doInBackground sets the DNS cache lifetime to zero before fetching. If the
 * named image cannot be fetched or decoded, a shared default image is tried. If that also fails, a
 * bundled drawable is shown. The fragment sits in a ThreadLocal set by the constructor, so the
 * task must be created on the thread that runs onPostExecute.
 */
package com.syvivio.upixarena.Controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import app.ui.dialog.Dialogs;
import com.syvivio.upixarena.Model.PitView;
import com.syvivio.upixarena.R;
import com.syvivio.upixarena.Views.SeatFragment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.security.Security;
import java.util.Map;
import java.util.Objects;

public final class PitImageLoader extends AsyncTask<String, Void, Bitmap>
{
    public final PitView pitView;

    /**
     * Visible only to the thread that ran the constructor. onPostExecute reads it on the main
     * thread, and a null result there makes requireNonNull throw.
     */
    public final ThreadLocal<SeatFragment> listener = new ThreadLocal<>();

    /**
     * True only when the arena-specific image decoded; it stays false when the default image or
     * the drawable is used.
     */
    public boolean hasPitImage;

    public PitImageLoader(SeatFragment fragment, PitView image)
    {
        this.listener.set(fragment);
        this.pitView = image;
        hasPitImage = false;
        // Clear the cached DNS lookups so the storage host is resolved again
        try {
            // Reaches the private InetAddress address cache by reflection and clears its map while
            // holding the cache object's lock. If these fields are absent, the exception is
            // printed and construction continues.
            Field f = InetAddress.class.getDeclaredField("addressCache");
            f.setAccessible(true);
            Object acInstance = f.get(null);
            synchronized (acInstance) {
                Field cacheField = acInstance.getClass().getDeclaredField("cache");
                cacheField.setAccessible(true);
                ((Map) cacheField.get(acInstance)).clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Bitmap doInBackground(String... params)
    {
        Bitmap downloadedImage = null;
        String pitUrl = "https://storage.gra.cloud.ovh.net/v1/AUTH_PROJECT_ID/fosses/";
        // params[0] is the arena code and params[1] is the pit name; both must be supplied.
        String pitName = params[1];
        String arenaCode = params[0];
        // Spaces become underscores and '#' is dropped, then only the pit name is lowercased. For
        // example, arena "A1" with pit "Pit #3" becomes "Pit_3", then "pit_3", and the request is
        // for A1_pit_3.jpg.
        pitName = pitName.replace(" ", "_");
        pitName = pitName.replace("#", "");
        pitUrl = pitUrl + arenaCode + '_' + pitName.toLowerCase() + ".jpg";
        boolean hasPremiumAccess = Dialogs.hasPremiumAccess;
        try
        {
            // A zero lifetime makes each lookup resolve again. A SecurityException or
            // NullPointerException from either setter is swallowed.
            System.setProperty("networkaddress.cache.ttl" , "0");
            Security.setProperty("networkaddress.cache.ttl" , "0");
        }
        catch (SecurityException e)
        {
            hasPremiumAccess = Dialogs.hasPremiumAccess;
        }
        catch (NullPointerException e)
        {
            hasPremiumAccess = Dialogs.hasPremiumAccess;
        }
        try
        {
            URL url = new URL(pitUrl);
            // decodeStream returns null for data that is not an image, which leads to the fallback
            // below just as a network error does.
            InputStream inputStream = url.openStream();
            downloadedImage = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        }
        catch (Exception e)
        {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        // The fallback leaves hasPitImage false so the fragment can tell a default picture from a
        // specific one.
        if (downloadedImage == null)
        {
            hasPremiumAccess = Dialogs.hasPremiumAccess;
            try
            {
                URL url = new URL("https://storage.gra.cloud.ovh.net/v1/AUTH_PROJECT_ID/fosses/default_pit.jpg");
                InputStream inputStream = url.openStream();
                downloadedImage = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
            catch (Exception e)
            {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        }
        else
            this.hasPitImage = true;

        return downloadedImage;
    }

    @Override
    public void onPostExecute(Bitmap downloadedImage)
    {
        // Runs on the main thread. Both branches report to the fragment, passing whether the
        // specific image was found.
        this.pitView.setAdjustViewBounds(true);
        this.pitView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (downloadedImage != null)
        {
            this.pitView.setImageBitmap(downloadedImage);
            SeatFragment fragment = this.listener.get();
            Objects.requireNonNull(fragment);
            fragment.onPitImageLoaded(this.hasPitImage);
        }
        else
        {
            // Both downloads produced no bitmap, so the bundled drawable is shown.
            this.pitView.setImageResource(R.drawable.upix_logo_ballon_akx);
            SeatFragment fragment = this.listener.get();
            Objects.requireNonNull(fragment);
            fragment.onPitImageLoaded(this.hasPitImage);
        }
    }
}
