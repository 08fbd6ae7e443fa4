/*
 * Checks the remote-control WebSocket of MainActivity on a saved place, with lines sent by
 * TestHost.ws and answers read from the app and from the server log. Spy wraps the app's socket
 * after start and records the text it sends and how it closes, while every call still reaches the
 * real socket. The first test covers ping answers and time sync, a timed and an immediate
 * animation start, and closing on stop. The second shows that an event that is not remotable
 * ignores both starts but still answers pings.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.syvivio.upixarena.Model.TimeManager;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

/** On the main screen: the remote-control WebSocket. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    /** What the app sends on its socket (the stand-in sends to every connected app). */
    static final class Spy implements WebSocket {
        /**
         * The socket the app opened, and every call is passed on to it.
         */
        final WebSocket real;
        /**
         * Sends may come from other threads while the test streams the list, and a copy-on-write
         * list iterates over a snapshot.
         */
        final List<String> sent = new CopyOnWriteArrayList<>();

        Spy(WebSocket real) {
            this.real = real;
        }

        public Request request() { return real.request(); }
        public long queueSize() { return real.queueSize(); }
        /**
         * Recorded before forwarding, so the text is kept even if the real send returns false.
         */
        public boolean send(String text) { sent.add(text); return real.send(text); }
        /**
         * Binary frames are not recorded.
         */
        public boolean send(ByteString bytes) { return real.send(bytes); }
        /**
         * Logged as "close <code> <reason>" so the stop check can compare one string.
         */
        public boolean close(int code, String reason) { sent.add("close " + code + " " + reason); return real.close(code, reason); }
        public void cancel() { real.cancel(); }
    }

    @Test
    public void theSocketOpensAnswersPingsStartsAnimationsAndClosesOnStop() throws Exception {
        SavedPlace.seed("100101", 0);
        long mark = MainStart.logMark();
        ActivityController<MainActivity> c = SavedPlace.start(3000);
        MainActivity a = c.get();
        // The server logged a message from the app during start, so the socket was open before the
        // spy goes in.
        assertTrue(MainStart.logSince(mark).contains("received: a12"));
        // Only sends after this swap land in sent.
        Spy ws = new Spy(a.mWebSocket);
        a.mWebSocket = ws;

        // nanoTime makes the ping unique, so the answer search cannot match a line from an earlier
        // test.
        String ping = "myPing:p5-" + System.nanoTime();
        TestHost.ws(ping);
        TestHost.pass(1000);
        TimeManager tm = a.timeManager;
        assertTrue(tm.synced);
        // The answer ends with a space then the ping. "none" makes the next assert fail with a
        // readable message.
        String answer = ws.sent.stream().filter(t -> t.endsWith(" " + ping)).findFirst().orElse("none");
        assertTrue(answer, answer.startsWith("AND:@"));
        // Server time now, from the sync point plus the elapsed time since it. With serverTime
        // 1000000, elapsedAtServerTime 5000 and elapsed 6200, this gives 1001200.
        long synced = tm.serverTime + SystemClock.elapsedRealtime() - tm.elapsedAtServerTime;
        // The number between "AND:@" and the first space must be within 1500 ms of the synced
        // time.
        assertTrue(answer, Math.abs(Long.parseLong(answer.substring(5, answer.indexOf(' '))) - synced) < 1500);
        assertTrue(MainStart.logSince(mark).contains("received: " + answer));

        // A start 10 s after the synced server time.
        long at = tm.serverTime + 10000;
        TestHost.ws("startAnimUTCTime:[\"1\",\"" + at + "\"]");
        Intent full = SavedPlace.nextStarted(a, 2000);
        assertEquals(ActivityFullScreen.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra("ANIM_NUM", 0));
        assertArrayEquals(new int[]{500, 500, 1000, 500, 500}, full.getIntArrayExtra("DUREES"));
        assertEquals("#E53935", full.getStringExtra("COUNT_DOWN_COLOR"));
        assertFalse(full.getBooleanExtra("MODULO", true));
        assertFalse(full.getBooleanExtra("REMOTABLE", true));
        // The server time is turned into the elapsed clock, so at = serverTime + 10000 gives
        // elapsedAtServerTime + 10000.
        assertEquals(tm.elapsedAtServerTime + at - tm.serverTime, full.getLongExtra("ELAPSE_MS_TIFO", 0));

        // A start with no payload gives one black color for 10000 ms and a remotable animation.
        TestHost.ws("startAnim:");
        full = SavedPlace.nextStarted(a, 2000);
        assertArrayEquals(new String[]{"#000000"}, full.getStringArrayExtra("COULEURS"));
        assertArrayEquals(new int[]{10000}, full.getIntArrayExtra("DUREES"));
        assertTrue(full.getBooleanExtra("REMOTABLE", false));

        // Stopping the activity closes the socket with code 1000. That close is the last thing
        // sent and the server logs it.
        c.pause().stop();
        TestHost.pass(500);
        assertEquals("close 1000 onStop Android", ws.sent.get(ws.sent.size() - 1));
        assertTrue(MainStart.logSince(mark).contains("closed 1000 onStop Android"));
    }

    @Test
    public void anEventThatIsNotRemotableIgnoresRemoteStarts() throws Exception {
        SavedPlace.seed("100102", 0);
        MainActivity a = SavedPlace.start(3000).get();
        Spy ws = new Spy(a.mWebSocket);
        a.mWebSocket = ws;
        // The same two starts as above, on event 100102.
        TestHost.ws("startAnimUTCTime:[\"1\",\"" + (System.currentTimeMillis() + 10000) + "\"]");
        TestHost.ws("startAnim:");
        TestHost.ws("myPing:p5-after");
        // nextStarted waits 1.5 s and finds no activity started.
        assertEquals(null, SavedPlace.nextStarted(a, 1500));
        // the lines did arrive: the ping sent after them is answered
        assertTrue(ws.sent.toString(), ws.sent.stream().anyMatch(t -> t.endsWith(" myPing:p5-after")));
    }
}
