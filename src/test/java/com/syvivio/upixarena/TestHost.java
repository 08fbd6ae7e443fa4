package com.syvivio.upixarena;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The host part the tests and the run command share: what Android itself does around the app.
 * Time passes on the main looper in step with the real clock (the app's network tasks run on
 * real threads against the stand-ins), and while the phone is online each new network callback is
 * told that the connected default network is there.
 */
public final class TestHost {

    private static final Set<Object> told = Collections.newSetFromMap(new IdentityHashMap<>());
    private static boolean offline;

    private TestHost() {
    }

    /** Lets the app run for ms milliseconds. */
    public static void pass(long ms) {
        // Robolectric's Choreographer would move the clock on by a frame per vsync it schedules,
        // ahead of the real clock the app's synced time follows.
        ShadowChoreographer.setPaused(true);
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            network();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        network();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tells the new network callbacks that the default network is available. */
    public static void network() {
        if (offline) return;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (told.add(cb)) cb.onAvailable(cm.getActiveNetwork());
        }
    }

    /** The phone's network is lost (false) or back (true): each network callback is told. */
    public static void network(boolean up) {
        offline = !up;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            told.add(cb);
            if (up) cb.onAvailable(cm.getActiveNetwork());
            else cb.onLost(cm.getActiveNetwork());
        }
    }

    /** A line typed into the WebSocket stand-in: it sends it to every connected app. */
    public static void ws(String line) {
        try (FileWriter w = new FileWriter("stubs/servers/target/ws.in")) {
            w.write(line + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A view id by its resource name. */
    public static int id(String name) {
        Context c = RuntimeEnvironment.getApplication();
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }
}
