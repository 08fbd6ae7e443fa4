package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

/** J10 in full screen: a remote start opens its own socket and obeys the stand-in's commands. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenRemoteTest {

    @Before
    public void realTimeFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** The screen's socket, with what the app sends on it. */
    static final class Spy implements WebSocket {
        final WebSocket real;
        final List<String> sent = new CopyOnWriteArrayList<>();

        Spy(WebSocket real) {
            this.real = real;
        }

        public Request request() { return real.request(); }
        public long queueSize() { return real.queueSize(); }
        public boolean send(String text) { sent.add(text); return real.send(text); }
        public boolean send(ByteString bytes) { return real.send(bytes); }
        public boolean close(int code, String reason) { sent.add("close " + code + " " + reason); return real.close(code, reason); }
        public void cancel() { real.cancel(); }
    }

    /** A line typed into the WebSocket stand-in (every connected app gets it). */
    static void type(String line) throws Exception {
        try (FileWriter w = new FileWriter("stubs/servers/target/ws.in")) {
            w.write(line + "\n");
        }
    }

    /** Lets the app run until the condition holds, at most 5 s. */
    static boolean until(BooleanSupplier c) {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) TestHost.pass(50);
        return c.getAsBoolean();
    }

    /** The colours shown over ms. */
    static Set<Integer> shown(View v, long ms) {
        Set<Integer> s = new HashSet<>();
        for (long t = 0; t < ms; t += 50) {
            TestHost.pass(50);
            s.add(ActivityFullScreenTest.colour(v));
        }
        return s;
    }

    @Test
    public void aRemoteStartOpensItsSocketAndObeysTheStandInsCommands() throws Exception {
        ActivityFullScreenTest.seat(30, true, ActivityFullScreenTest.seq(1, 30, "screen", true, "500", "\"#FF0000\""));
        ActivityController<MainActivity> mc = ActivityFullScreenTest.main();
        MainActivity main = mc.get();
        assertTrue(until(() -> main.mWebSocket != null));
        TestHost.pass(1000);
        type("startAnim:");
        ShadowActivity.IntentForResult asked = ActivityFullScreenTest.started(main, 3000);
        assertTrue(asked.intent.getBooleanExtra("REMOTABLE", false));
        assertTrue(asked.intent.getExtras().get("ELAPSE_MS_TIFO") instanceof Long);
        assertTrue(asked.intent.getExtras().get("OFFSET") instanceof Long);
        mc.pause().stop();
        ActivityController<ActivityFullScreen> fc = Robolectric.buildActivity(ActivityFullScreen.class, asked.intent).setup();
        ActivityFullScreen fs = fc.get();
        View bg = fs.findViewById(R.id.fullscreen_background);
        Spy ws = new Spy(fs.webSocketConnection);
        fs.webSocketConnection = ws;
        assertTrue(ws.request().url().host().matches("relay-[abc]\\.example"));
        TestHost.pass(1500);

        type("color:#123456");
        assertTrue(until(() -> ActivityFullScreenTest.colour(bg) == 0xFF123456));
        type("blink:#00FF00");
        assertTrue(until(() -> ActivityFullScreenTest.colour(bg) == 0xFF00FF00));
        assertTrue(shown(bg, 1500).contains(0xFF000000));
        type("multiBlink:[\"#FF0000\",\"#0000FF\"]");
        assertTrue(until(() -> ActivityFullScreenTest.colour(bg) == 0xFFFF0000 || ActivityFullScreenTest.colour(bg) == 0xFF0000FF));
        Set<Integer> multi = shown(bg, 1500);
        assertEquals(Set.of(0xFFFF0000, 0xFF0000FF), multi);
        type("stop");
        assertTrue(until(() -> ActivityFullScreenTest.colour(bg) == 0xFF000000));
        assertEquals(Set.of(0xFF000000), shown(bg, 800));
        // fade: a flash of the colour, then 950 ms x timeCoeff down to black; the screen stays
        type("timeCoeff:2");
        type("fade:#FFFFFF");
        assertTrue(until(() -> ActivityFullScreenTest.colour(bg) == 0xFFFFFFFF));
        long from = SystemClock.elapsedRealtime();
        assertTrue(until(() -> Color.red(ActivityFullScreenTest.colour(bg)) < 128));
        assertEquals(50 + 950, SystemClock.elapsedRealtime() - from, 150);
        assertTrue(until(() -> Color.red(ActivityFullScreenTest.colour(bg)) < 5));
        type("fadeLoop:#0000FF");
        for (int i = 0; i < 2; i++) {
            assertTrue(until(() -> Color.blue(ActivityFullScreenTest.colour(bg)) > 240));
            assertTrue(until(() -> Color.blue(ActivityFullScreenTest.colour(bg)) < 10));
        }
        assertFalse(fs.isFinishing());

        String ping = "myPing:p6-" + System.nanoTime();
        type(ping);
        // other apps' pings come by too
        assertTrue(until(() -> ws.sent.stream().anyMatch(x -> x.matches("AND:@\\d+ " + ping))));
        type("gameOver");
        assertTrue(until(fs::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fs).getResultCode());
        fc.pause().stop().destroy();
        assertEquals("close 1000 onStop Android", ws.sent.get(ws.sent.size() - 1));
    }

    @Test
    public void badCommandsLeaveTheScreenAsItIsAndAScreenNotRemotableOnlyObeysGameOver() {
        Intent remote = ActivityFullScreenTest.screen(new String[]{"#000000"}, new int[]{10000}, false, 100).putExtra("MODULO", true)
                .putExtra("REMOTABLE", true);
        ActivityController<ActivityFullScreen> fc = Robolectric.buildActivity(ActivityFullScreen.class, remote).setup();
        ActivityFullScreen fs = fc.get();
        View bg = fs.findViewById(R.id.fullscreen_background);
        fs.WSOnMessage("color:#123456");
        for (String bad : new String[]{"color:nope", "blink:nope", "multiBlink:[]", "multiBlink:[\"#FF0000\",\"nope\"]",
                "multiBlink:#FF0000", "fade:red", "fadeLoop:#12345", "timeCoeff:fast"}) {
            fs.WSOnMessage(bad);
        }
        assertEquals(Set.of(0xFF123456), shown(bg, 1000));
        assertEquals(1.0, fs.timeCoeff, 0);
        fc.pause().stop().destroy();

        fs = Robolectric.buildActivity(ActivityFullScreen.class, remote.putExtra("REMOTABLE", false)).setup().get();
        bg = fs.findViewById(R.id.fullscreen_background);
        fs.WSOnMessage("color:#123456");
        assertEquals(Set.of(0xFF000000), shown(bg, 300));
        fs.WSOnMessage("gameOver");
        assertTrue(fs.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fs).getResultCode());
    }
}
