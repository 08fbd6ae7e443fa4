package com.syvivio.upixarena.Views;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ui.dialog.Dialogs;

/**
 * The main screen as the splash leaves it after a successful event request (evtreq.json saved,
 * terms accepted, versions checked today), against the stand-ins; and what the stand-in received.
 */
public final class MainStart {
    private static final File LOG = new File("stubs/servers/target/stubs.log");

    private MainStart() {
    }

    /** The stand-in's reply to one request, framed as the app frames it. */
    public static String ask(String request) throws IOException {
        return askAll(request).get(0);
    }

    /** The stand-in's reply frames: one, or for a dataReq its count then two per sequence. */
    public static List<String> askAll(String request) throws IOException {
        List<String> replies = new ArrayList<>();
        try (Socket s = new Socket("srv1.gamehost.example", 27701)) {
            s.setSoTimeout(3000);
            OutputStream out = s.getOutputStream();
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            out.write((String.format("%05d", request.length()) + " " + request).getBytes(UTF_8));
            replies.add(Dialogs.readLengthPrefixedString(in));
            int more = request.startsWith("dataReq") && replies.get(0).matches("\\d+") ? 2 * Integer.parseInt(replies.get(0)) : 0;
            for (int i = 0; i < more; i++) replies.add(Dialogs.readLengthPrefixedString(in));
            out.write("00003 bye".getBytes(UTF_8));
        }
        return replies;
    }

    /** Saves events as the splash saves the evtReq reply. */
    public static void saveEvents(String events) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getFilesDir(), "evtreq.json").toPath(), events.getBytes(UTF_8));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TUTO_DONE", true)
                .putLong("VERSION_LAST_CHECK", System.currentTimeMillis() / 1000).commit();
    }

    /** MainActivity with the extras the splash gives it; room and door are its current server. */
    public static MainActivity start(String room, int door, boolean retryEvtReq) {
        return launch(true, room, door, retryEvtReq).get();
    }

    /** eventReqDone false: the splash found a saved place and made no event request. */
    public static ActivityController<MainActivity> launch(boolean eventReqDone, String room, int door, boolean retryEvtReq) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("EVENT_REQ_DONE", eventReqDone).putExtra("RETRY_EVT_REQ", retryEvtReq)
                .putExtra("CURRENT_ROOM", room).putExtra("CURRENT_DOOR", door);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, i).setup();
        TestHost.pass(1000);
        return main;
    }

    public static MainActivity start() throws IOException {
        saveEvents(ask("evtReq"));
        return start("srv1.gamehost.example", 27701, false);
    }

    /**
     * The splash found no network: no new event list (saved is what an earlier start left), the
     * request is to be made again; still offline.
     */
    public static MainActivity startOffline(String saved) throws IOException {
        saveEvents(saved);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EVENT_REQ_DONE", true)
                .putExtra("RETRY_EVT_REQ", true).putExtra("CURRENT_ROOM", "srv1.gamehost.example").putExtra("CURRENT_DOOR", 27701);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // No TestHost.pass: it would tell the app the network is there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    /** Lets the app run until cond holds, 15 s at most; whether it holds. */
    public static boolean until(BooleanSupplier cond) {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            TestHost.pass(50);
        }
        return cond.getAsBoolean();
    }

    /** The fragment the main screen shows. */
    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.place_frag);
    }

    /** A tap on a list row, as a person does it (scrolled to first when out of sight). */
    public static void tapRow(AdapterView<?> list, int pos) {
        if (pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
            TestHost.pass(300);
        }
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
        TestHost.pass(300);
    }

    public static long logMark() {
        return LOG.length();
    }

    /** What the stand-in logged since the mark. */
    public static String logSince(long mark) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(LOG, "r")) {
            byte[] b = new byte[(int) Math.max(0, f.length() - mark)];
            f.seek(mark);
            f.readFully(b);
            return new String(b, UTF_8);
        }
    }
}
