/*
 * Tests ActivityFullScreen under remote control. A remote start sent to MainActivity's socket
 * gives a launch intent with REMOTABLE and timing extras, and the full-screen activity opens its
 * own WebSocket. Messages such as color, blink, multiBlink, fade, fadeLoop, stop and gameOver then
 * change the background colour, which shown samples every 50 ms. Commands arrive either through
 * TestHost.ws or straight through WSOnMessage. Malformed ones must leave the screen as it was, and
 * with REMOTABLE false only gameOver has any effect. RemoteControlTest.Spy wraps the socket, so
 * the test can read what the activity sends, up to the close on stop.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.view.View;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.HashSet;
import java.util.Set;

/** In full screen: a remote start opens its own socket and obeys the stand-in's commands. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenRemoteTest {

    /** The colours shown over ms. */
    static Set<Integer> shown(View v, long ms) {
        Set<Integer> s = new HashSet<>();
        // Takes one sample after each 50 ms pass, so shown(v, 1000) takes 20 samples. The set
        // keeps only which colours appeared, not how often.
        for (long t = 0; t < ms; t += 50) {
            TestHost.pass(50);
            s.add(ActivityFullScreenTest.colour(v));
        }
        return s;
    }

    @Test
    public void aRemoteStartOpensItsSocketAndObeysTheStandInsCommands() throws Exception {
        ActivityFullScreenTest.seat(30, true, ActivityFullScreenTest.seq(1, 30, "screen", true, "500", "\"#FF0000\""));
        ActivityController<MainActivity> mc = SavedPlace.start(1500);
        MainActivity main = mc.get();
        // until returns whether its condition came true, so the assert fails if MainActivity never
        // opens its socket.
        assertTrue(MainStart.until(() -> main.mWebSocket != null));
        TestHost.pass(1000);
        TestHost.ws("startAnim:");
        ShadowActivity.IntentForResult asked = ActivityFullScreenTest.started(main, 3000);
        assertTrue(asked.intent.getBooleanExtra("REMOTABLE", false));
        // getExtras().get returns the boxed value, so these checks require Long extras, not
        // Integer ones.
        assertTrue(asked.intent.getExtras().get("ELAPSE_MS_TIFO") instanceof Long);
        assertTrue(asked.intent.getExtras().get("OFFSET") instanceof Long);
        // MainActivity is paused and stopped before the full screen is built, so only the new
        // activity's socket stays in use.
        mc.pause().stop();
        ActivityController<ActivityFullScreen> fc = Robolectric.buildActivity(ActivityFullScreen.class, asked.intent).setup();
        ActivityFullScreen fs = fc.get();
        View bg = fs.findViewById(R.id.fullscreen_background);
        RemoteControlTest.Spy ws = new RemoteControlTest.Spy(fs.webSocketConnection);
        // The Spy replaces the field after setup, so it records the messages sent from this point
        // on.
        fs.webSocketConnection = ws;
        // The request URL shows that the socket went to one of the three relay hosts a, b or c.
        assertTrue(ws.request().url().host().matches("relay-[abc]\\.example"));
        TestHost.pass(1500);

        TestHost.ws("color:#123456");
        assertTrue(MainStart.until(() -> ActivityFullScreenTest.colour(bg) == 0xFF123456));
        TestHost.ws("blink:#00FF00");
        assertTrue(MainStart.until(() -> ActivityFullScreenTest.colour(bg) == 0xFF00FF00));
        // A blink alternates with black, so 1.5 s of samples must include 0xFF000000.
        assertTrue(shown(bg, 1500).contains(0xFF000000));
        TestHost.ws("multiBlink:[\"#FF0000\",\"#0000FF\"]");
        assertTrue(MainStart.until(() -> ActivityFullScreenTest.colour(bg) == 0xFFFF0000 || ActivityFullScreenTest.colour(bg) == 0xFF0000FF));
        Set<Integer> multi = shown(bg, 1500);
        // multiBlink only cycles through its listed colours, and black never shows.
        assertEquals(Set.of(0xFFFF0000, 0xFF0000FF), multi);
        TestHost.ws("stop");
        assertTrue(MainStart.until(() -> ActivityFullScreenTest.colour(bg) == 0xFF000000));
        assertEquals(Set.of(0xFF000000), shown(bg, 800));
        // fade: a flash of the colour, then 950 ms x timeCoeff down to black; the screen stays
        TestHost.ws("timeCoeff:2");
        TestHost.ws("fade:#FFFFFF");
        assertTrue(MainStart.until(() -> ActivityFullScreenTest.colour(bg) == 0xFFFFFFFF));
        long from = SystemClock.elapsedRealtime();
        assertTrue(MainStart.until(() -> Color.red(ActivityFullScreenTest.colour(bg)) < 128));
        // timeCoeff 2 stretches the fade to 1900 ms, so red drops below 128, about half, near the
        // middle of the fade. That is 50 ms of flash plus 950 ms: 1000 ms, give or take 150.
        assertEquals(50 + 950, SystemClock.elapsedRealtime() - from, 150);
        assertTrue(MainStart.until(() -> Color.red(ActivityFullScreenTest.colour(bg)) < 5));
        TestHost.ws("fadeLoop:#0000FF");
        // Two full rises and falls show that fadeLoop repeats instead of fading once.
        for (int i = 0; i < 2; i++) {
            assertTrue(MainStart.until(() -> Color.blue(ActivityFullScreenTest.colour(bg)) > 240));
            assertTrue(MainStart.until(() -> Color.blue(ActivityFullScreenTest.colour(bg)) < 10));
        }
        assertFalse(fs.isFinishing());

        // nanoTime makes the ping unique, so a match in sent can only come from this message,
        // echoed with the AND:@ prefix and a number.
        String ping = "myPing:p6-" + System.nanoTime();
        TestHost.ws(ping);
        // other apps' pings come by too
        assertTrue(MainStart.until(() -> ws.sent.stream().anyMatch(x -> x.matches("AND:@\\d+ " + ping))));
        TestHost.ws("gameOver");
        assertTrue(MainStart.until(fs::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fs).getResultCode());
        fc.pause().stop().destroy();
        // The last message sent is the close with the normal WebSocket code 1000, made in onStop.
        assertEquals("close 1000 onStop Android", ws.sent.get(ws.sent.size() - 1));
    }

    @Test
    public void badCommandsLeaveTheScreenAsItIsAndAScreenNotRemotableOnlyObeysGameOver() {
        Intent remote = ActivityFullScreenTest.screen(new String[]{"#000000"}, new int[]{10000}, false, 100).putExtra("MODULO", true)
                .putExtra("REMOTABLE", true);
        ActivityController<ActivityFullScreen> fc = Robolectric.buildActivity(ActivityFullScreen.class, remote).setup();
        ActivityFullScreen fs = fc.get();
        View bg = fs.findViewById(R.id.fullscreen_background);
        // A valid colour goes first, so the eight bad commands are all checked against the same
        // known screen.
        fs.WSOnMessage("color:#123456");
        for (String bad : new String[]{"color:nope", "blink:nope", "multiBlink:[]", "multiBlink:[\"#FF0000\",\"nope\"]",
                "multiBlink:#FF0000", "fade:red", "fadeLoop:#12345", "timeCoeff:fast"}) {
            fs.WSOnMessage(bad);
        }
        // Over 1 s only 0xFF123456 shows, and timeCoeff is still 1.0, so none of the bad commands
        // changed the colour or the coefficient.
        assertEquals(Set.of(0xFF123456), shown(bg, 1000));
        assertEquals(1.0, fs.timeCoeff, 0);
        fc.pause().stop().destroy();

        // putExtra changes the same intent in place, so REMOTABLE is overwritten to false.
        fs = Robolectric.buildActivity(ActivityFullScreen.class, remote.putExtra("REMOTABLE", false)).setup().get();
        bg = fs.findViewById(R.id.fullscreen_background);
        fs.WSOnMessage("color:#123456");
        // The colour command is ignored, and the screen stays black as set by the intent's single
        // colour.
        assertEquals(Set.of(0xFF000000), shown(bg, 300));
        fs.WSOnMessage("gameOver");
        assertTrue(fs.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fs).getResultCode());
    }

    /** A stop or a colour ends a running fade; a fadeLoop takes over from the timed sequence instead of ending it early. */
    @Test
    public void aStopOrAColourEndsARunningFadeAndAFadeLoopTakesOverTheTimedSequence() {
        Intent remote = ActivityFullScreenTest.screen(new String[]{"#000000"}, new int[]{10000}, false, 100).putExtra("MODULO", true)
                .putExtra("REMOTABLE", true);
        ActivityController<ActivityFullScreen> fc = Robolectric.buildActivity(ActivityFullScreen.class, remote).setup();
        ActivityFullScreen fs = fc.get();
        View bg = fs.findViewById(R.id.fullscreen_background);
        fs.WSOnMessage("fade:#FFFFFF");
        TestHost.pass(300);
        fs.WSOnMessage("stop");
        // A stop in the middle of a fade leaves black with no later fade steps.
        assertEquals(Set.of(0xFF000000), shown(bg, 1000));
        fs.WSOnMessage("fade:#FFFFFF");
        TestHost.pass(300);
        fs.WSOnMessage("color:#123456");
        // A colour sent in the middle of a fade holds, with no fade step coming over it.
        assertEquals(Set.of(0xFF123456), shown(bg, 1000));
        fc.pause().stop().destroy();

        // a torch sequence of 10 s, timed: the 1 s fadeLoop must not end it as done
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) ActivityFullScreenTest.app().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", flash);
        // A 10 s timed torch sequence, still open at 2 s although a fadeLoop has run through its 1
        // s cycle.
        fs = Robolectric.buildActivity(ActivityFullScreen.class, ActivityFullScreenTest.screen(new String[]{"#000000"},
                new int[]{10000}, true, 0).putExtra("REMOTABLE", true)).setup().get();
        fs.WSOnMessage("fadeLoop:#FFFFFF");
        TestHost.pass(2000);
        assertFalse(fs.isFinishing());
    }
}
