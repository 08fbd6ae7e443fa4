/*
 * Exercises ActivityFullScreen, which plays colour or torch sequences timed from the
 * ELAPSE_MS_TIFO elapsed-realtime extra. The activity is started both from MainActivity for a
 * saved seat and from intents built here. seat writes evtreq.json, pixseq.json and the seat
 * preferences; a tap on an animation button then makes MainActivity ask for the full screen with
 * request code 120. Tests sample the background colour, countdown, torch and back handling in 50
 * ms passes of real time. They then feed results back to MainActivity to check the buttons and the
 * poll request, code 130.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The full-screen animation, started as the animation screen starts it, and what MainActivity does with its result. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFullScreenTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** One sequence of pixseq.json, as the dataReq reply gives it. */
    static String seq(int num, int start, String type, boolean eval, String durees, String couleurs) {
        // Builds one sequence's JSON. The name is 100109_0 followed by num, so seq(1, ...) gives
        // 100109_01_Test, matching the PIX1_FILENAME prefix. durees and couleurs are inserted raw,
        // so each colour must carry its own quotes.
        return "{\"mPixSeqName\":\"100109_0" + num + "_Test\",\"mPixSeqNum\":" + num + ",\"mPixSeqStart\":" + start
                + ",\"mPixSeqLabel\":\"Test\",\"mPixSeqType\":\"" + type + "\",\"mPixSeqEval\":" + eval
                + ",\"mDurees\":[" + durees + "],\"mCouleurs\":[" + couleurs + "]}";
    }

    /** The second of the minute s seconds from now. */
    static int in(int s) {
        // Wall-clock seconds plus s, reduced modulo 60: at 50 s past the minute, in(24) gives 14.
        return (int) ((System.currentTimeMillis() / 1000 + s) % 60);
    }

    /** What the app has saved once the seat "Tribune Nord" B 5 of event 100109 (in minutes, remotable) got its sequences. */
    static void seat(int minutes, boolean remotable, String... seqs) throws Exception {
        // The event date is now plus the given minutes, in the local dd/MM/yyyy HH:mm form, so its
        // seconds are dropped.
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis() + minutes * 60000L));
        String event = "[{\"mEventId\":\"100109\",\"mEvtLabel\":\"Essai\",\"mEvtDate\":\"" + date + "\",\"mEvtType\":\"football\","
                + "\"mEvtStatus\":\"1\",\"mArenaName\":\"STADE01\",\"mArenaLabel\":\"Stade des Essais\",\"mCity\":\"Lyon\",\"mActor1Name\":\"\","
                + "\"mActor2Name\":\"\",\"mActor1Label\":\"Essai\",\"mActor2Label\":\"\",\"mBtn1BG\":\"#E53935\",\"mBtn2BG\":\"#1E88E5\","
                + "\"mBtn3BG\":\"#43A047\",\"mBtn4BG\":\"#FDD835\",\"mVANDmin\":30,\"mKey\":\"K\",\"remotable\":" + remotable + "}]";
        Files.write(new File(app().getFilesDir(), "evtreq.json").toPath(), event.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(app().getFilesDir(), "pixseq.json").toPath(), ("[" + String.join(",", seqs) + "]").getBytes(StandardCharsets.UTF_8));
        // Marks the terms and the version check done, an event and a seat selected and the context
        // valid, with every timestamp set to now; CMD_INFO_PLACE joins row and seat as B_5.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("TUTO_DONE", true)
                .putLong("VERSION_LAST_CHECK", System.currentTimeMillis() / 1000).putBoolean("EVENT_SELECTED", true)
                .putString("EVT_ID", "100109").putString("ARENA_NAME", "STADE01").putBoolean("PLACE_SELECTED", true)
                .putString("TRIB_NAME", "Tribune Nord").putString("DESC1", "Rang").putString("DESC1_VAL", "B")
                .putString("DESC2", "Place").putString("DESC2_VAL", "5")
                .putString("CMD_INFO_PLACE", "dataReq \"100109\" \"Tribune Nord\" \"B_5\" \"\" \"\"")
                .putString("PIX1_FILENAME", "100109_01").putString("PIX2_FILENAME", "100109_02")
                .putLong("EVT_STATUS_LAST_QUERY", System.currentTimeMillis() / 1000).putBoolean("CONTEXT_VALID", true)
                .putLong("CONTEXT_DATE_MS", System.currentTimeMillis()).commit();
    }

    /** Runs the app until the activity asks for another one for a result. */
    static ShadowActivity.IntentForResult started(Activity a, long ms) {
        ShadowActivity.IntentForResult next = null;
        // Checks once every 100 ms of app time, up to ms; with ms 0 it checks once without letting
        // time pass.
        for (long t = 0; t <= ms && next == null; t += 100) {
            next = shadowOf(a).getNextStartedActivityForResult();
            if (next == null) TestHost.pass(100);
        }
        return next;
    }

    /** The animation button of slot n tapped; the full screen MainActivity asks for. */
    static ShadowActivity.IntentForResult choose(MainActivity a, int n) {
        ((Button) a.findViewById(TestHost.id("answer_button_" + n))).performClick();
        // The tap's request may come later, so this waits up to 8 s for it.
        return started(a, 8000);
    }

    static int colour(View v) {
        // Returns the background colour only for a plain ColorDrawable and 0 otherwise; every
        // expected colour is opaque, so 0 never matches one.
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    /** The full screen of an intent with the time extras MainActivity gives (start in ms from now, as long). */
    static Intent screen(String[] colours, int[] durations, boolean flash, long startIn) {
        // FLAG and MODULO are false, ANIM_NUM is 2 and OFFSET is 0 unless overridden;
        // ELAPSE_MS_TIFO is elapsedRealtime plus startIn, so a negative startIn gives a start
        // already past.
        return new Intent(app(), ActivityFullScreen.class).putExtra("COULEURS", colours).putExtra("DUREES", durations)
                .putExtra("ANIM_NUM", 2).putExtra("FLASH", flash).putExtra("FLAG", false).putExtra("MODULO", false)
                .putExtra("COUNT_DOWN_COLOR", "#1E88E5").putExtra("OFFSET", 0L)
                .putExtra("ELAPSE_MS_TIFO", SystemClock.elapsedRealtime() + startIn);
    }

    @Test
    public void theChosenAnimationCountsDownPlaysItsColoursInTimeThenTheResultOpensThePoll() throws Exception {
        seat(30, false, seq(1, in(24), "screen", true, "600,600,600", "\"#FF0000\",\"#00FF00\",\"#0000FF\""));
        ActivityController<MainActivity> mc = SavedPlace.start(1500);
        MainActivity main = mc.get();
        ShadowActivity.IntentForResult asked = choose(main, 1);
        assertEquals(ActivityFullScreen.class.getName(), asked.intent.getComponent().getClassName());
        // 120 is the request code MainActivity uses for the full screen, and 130 the one it uses
        // for the poll.
        assertEquals(120, asked.requestCode);
        // the full screen reads the time extras as long
        assertTrue(asked.intent.getExtras().get("ELAPSE_MS_TIFO") instanceof Long);
        assertTrue(asked.intent.getExtras().get("OFFSET") instanceof Long);
        // MainActivity is paused and stopped while the full screen runs in front of it.
        mc.pause().stop();

        ActivityController<ActivityFullScreen> fc = Robolectric.buildActivity(ActivityFullScreen.class, asked.intent).setup();
        ActivityFullScreen fs = fc.get();
        TextView bg = fs.findViewById(R.id.fullscreen_background);
        TextView counter = fs.findViewById(R.id.fullscreen_counter);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // the start falls on the sequence's second of the synced minute
        long startUtc = fs.elapseMs - main.timeManager.elapsedAtServerTime + main.timeManager.serverTime;
        assertEquals(0, startUtc % 1000);
        // The 24 s lead from in(24) must still leave more than 2 s of countdown once the screen is
        // up.
        assertTrue(fs.elapseMs > SystemClock.elapsedRealtime() + 2000);
        String seconds = "";
        int[] expected = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        int samples = 0;
        // Three 600 ms steps end the sequence, so any sample at 1900 ms or later means it ran too
        // long.
        while (!fs.isFinishing()) {
            TestHost.pass(50);
            long t = SystemClock.elapsedRealtime() - fs.elapseMs;
            assertTrue("still playing at " + t, t < 1900);
            // Samples more than 20 ms before the start count as countdown; the 20 ms margins round
            // each step border absorb the sampling lag.
            if (t < -20) {
                // the countdown: whole seconds left, the glass animation from 8 s
                String s = counter.getText().toString();
                // Appends each new whole-second value once, so the last two recorded are 2 then 1.
                if (s.matches("\\d+") && !seconds.endsWith(s)) seconds += s;
                assertEquals(0xFF000000, colour(bg));
                // During the final 900 ms of the countdown, the icon's AnimationDrawable must be
                // running.
                if (t > -900) assertTrue(((AnimationDrawable) fs.icon.getBackground()).isRunning());
            } else if (t > 20 && t % 600 > 20 && t % 600 < 580 && !fs.isFinishing()) {
                // t / 600 picks the step: at t = 700 the index is 1, green; samples within 20 ms
                // of a border are skipped.
                assertEquals("colour at " + t, Integer.toHexString(expected[(int) (t / 600)]), Integer.toHexString(colour(bg)));
                assertFalse(shadowOf(vibrator).isVibrating());
                // the countdown gave way to the progress bar
                assertEquals(View.GONE, fs.icon.getVisibility());
                assertEquals(View.VISIBLE, fs.progressBar.getVisibility());
                samples++;
            }
        }
        assertTrue(seconds, seconds.endsWith("21"));
        assertTrue(samples > 20);
        // The vibrator, silent during the colours, must be running once the sequence has ended.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(Activity.RESULT_OK, shadowOf(fs).getResultCode());
        fc.pause().stop().destroy();

        // MainActivity is restarted, then gets the result, then is resumed, the order the platform
        // follows when an activity returns to the front.
        mc.restart();
        shadowOf(main).receiveResult(asked.intent, shadowOf(fs).getResultCode(), shadowOf(fs).getResultIntent());
        mc.resume();
        TestHost.pass(300);
        // the local broadcast put the animation buttons back
        assertEquals("1", ((Button) main.findViewById(TestHost.id("answer_button_1"))).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar1).getVisibility());
        // With 0 ms allowed, the poll request must already have been made during the 300 ms pass.
        ShadowActivity.IntentForResult poll = started(main, 0);
        assertEquals(ActivityPollRes.class.getName(), poll.intent.getComponent().getClassName());
        assertEquals(130, poll.requestCode);
    }

    /** A torch sequence: white lights the torch, black puts it out; the screen going off puts it out and resyncs the clock. */
    @Test
    public void aFlashSequenceDrivesTheTorchAndTheScreenGoingOffStopsItAndResyncs() throws Exception {
        CameraManager cm = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera 0 reports a flash unit, giving the activity a torch to drive.
        shadowOf(cm).addCamera("0", flash);
        // Five steps alternate white and black every 300 ms, with the last white lasting 3000 ms;
        // the start is 500 ms ahead, and OFFSET 400 is the clock delay the start was computed
        // with.
        ActivityController<ActivityFullScreen> fc = Robolectric.buildActivity(ActivityFullScreen.class,
                screen(new String[]{"#FFFFFF", "#000000", "#FFFFFF", "#000000", "#FFFFFF"}, new int[]{300, 300, 300, 300, 3000}, true, 500)
                        .putExtra("OFFSET", 400L)).setup();
        ActivityFullScreen fs = fc.get();
        long start = fs.elapseMs;
        // t begins at -500 and is then re-read from the clock on each turn, so the loop runs until
        // 1300 ms after the start.
        for (long t = -500; t < 1300; t = SystemClock.elapsedRealtime() - start) {
            if (t > 20 && t % 300 > 20 && t % 300 < 280) {
                // An even t / 300 is a white step: t = 450 gives 1, odd, so the torch must be off
                // and flash_on gone.
                boolean on = t / 300 % 2 == 0;
                assertEquals("torch at " + t, on, shadowOf(cm).getTorchMode("0"));
                assertEquals(on ? View.VISIBLE : View.GONE, fs.findViewById(R.id.flash_on).getVisibility());
            }
            TestHost.pass(50);
        }
        // At 1300 ms the fifth white step, running from 1200 to 4200 ms, is playing, so the torch
        // is still on.
        assertTrue(shadowOf(cm).getTorchMode("0"));
        // The screen-off broadcast followed by a pause must put the torch out and flag a resync.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        fc.pause();
        TestHost.pass(300);
        assertFalse(shadowOf(cm).getTorchMode("0"));
        assertTrue(fs.needsResync);
        fc.resume();
        // Resuming starts the resync; the test allows up to 60 passes of 100 ms for
        // timeManager.synced.
        for (int i = 0; i < 60 && !fs.timeManager.synced; i++) TestHost.pass(100);
        // the synced clock's delay (here about 0) replaces the 400 ms the start was computed with
        assertEquals(start + 400 - fs.timeManager.clockOffset, fs.elapseMs);
        assertFalse(fs.isFinishing());
    }

    /** '-' fades in from the step before, '+' fades out to the step after; a start already past plays on from there. */
    @Test
    public void fadesFollowTheirNeighboursAndALateStartPlaysTheRestOrShowsTheEnd() throws Exception {
        // Four 1000 ms steps with the start 1.5 s past, so playback begins halfway into the
        // second, blue step.
        ActivityFullScreen fs = Robolectric.buildActivity(ActivityFullScreen.class, screen(
                new String[]{"#FF0000", "-0000FF", "+00FF00", "#FFFFFF"}, new int[]{1000, 1000, 1000, 1000}, false, -1500)).setup().get();
        // the progress bar takes up 1.5 s into the sequence
        assertEquals(16, ((android.widget.ProgressBar) fs.findViewById(R.id.full_screen_progress_bar)).getProgress(), 1);
        TextView bg = fs.findViewById(R.id.fullscreen_background);
        while (!fs.isFinishing()) {
            TestHost.pass(50);
            long t = SystemClock.elapsedRealtime() - fs.elapseMs;
            int c = colour(bg);
            // The '-' blue step fades in from the red before it: at t = 1750, red is (2000 - 1750)
            // * 255 / 1000 = 63 and blue is 191, each within 8.
            if (t > 1520 && t < 1980) {
                // red to blue
                assertEquals("at " + t, (2000 - t) * 255 / 1000, Color.red(c), 8);
                assertEquals("at " + t, (t - 1000) * 255 / 1000, Color.blue(c), 8);
            } else if (t > 2020 && t < 2980) {
                // green to white
                assertEquals("at " + t, (t - 2000) * 255 / 1000, Color.red(c), 8);
                assertEquals(255, Color.green(c));
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(fs).getResultCode());

        // Two 500 ms steps that started 1.5 s ago are over before the screen opens, so it shows
        // animation_finished on black and stays open.
        ActivityFullScreen over = Robolectric.buildActivity(ActivityFullScreen.class, screen(
                new String[]{"#FF0000", "#00FF00"}, new int[]{500, 500}, false, -1500)).setup().get();
        TestHost.pass(500);
        assertEquals(app().getString(R.string.animation_finished), ((TextView) over.findViewById(R.id.fullscreen_status)).getText().toString());
        assertEquals(0xFF000000, colour(over.findViewById(R.id.fullscreen_background)));
        assertFalse(over.isFinishing());
    }

    /** A start of -1 loops the sequence on its period, counted from midnight. */
    @Test
    public void aLoopingSequenceCyclesOnItsPeriod() throws Exception {
        // A start of -1 with three 400 ms steps gives a 1200 ms loop period.
        seat(30, false, seq(1, -1, "screen", false, "400,400,400", "\"#E53935\",\"#43A047\",\"#1E88E5\""));
        MainActivity main = SavedPlace.start(1500).get();
        Intent loop = choose(main, 1).intent;
        // The looping sequence reaches the screen as MODULO set to true.
        assertTrue(loop.getBooleanExtra("MODULO", false));
        ActivityFullScreen fs = Robolectric.buildActivity(ActivityFullScreen.class, loop).setup().get();
        long utc = fs.elapseMs - main.timeManager.elapsedAtServerTime + main.timeManager.serverTime;
        // The loop's start in server time is a whole number of 1200 ms periods.
        assertEquals(0, utc % 1200);
        int[] expected = {0xFFE53935, 0xFF43A047, 0xFF1E88E5};
        for (int i = 0; i < 60; i++) {
            TestHost.pass(50);
            long t = (SystemClock.elapsedRealtime() - fs.elapseMs) % 1200;
            // Elapsed time modulo 1200, then divided by 400, picks the step: t = 900 gives index
            // 2, blue.
            if (t % 400 > 20 && t % 400 < 380) assertEquals("at " + t, expected[(int) (t / 400)], colour(fs.findViewById(R.id.fullscreen_background)));
        }
        assertFalse(fs.isFinishing());
    }

    @Test
    public void withoutATorchTheStopButtonEndsItAndBackLeavesOnTheThirdPress() {
        // FLASH is set but no camera was added, so the status reads flash_required and the action
        // button ends the screen with RESULT_CANCELED.
        ActivityFullScreen fs = Robolectric.buildActivity(ActivityFullScreen.class,
                screen(new String[]{"#FFFFFF"}, new int[]{1000}, true, 3000)).setup().get();
        assertEquals(app().getString(R.string.flash_required), ((TextView) fs.findViewById(R.id.fullscreen_status)).getText().toString());
        fs.findViewById(R.id.fullscreen_action_button).performClick();
        assertTrue(fs.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fs).getResultCode());

        fs = Robolectric.buildActivity(ActivityFullScreen.class, screen(new String[]{"#FFFFFF"}, new int[]{1000}, false, 3000)).setup().get();
        TextView hint = fs.findViewById(R.id.fullscreen_exit_hint);
        // Each back press shows the presses still needed, 2 then 1; the third finishes with
        // RESULT_CANCELED.
        fs.onBackPressed();
        assertEquals(app().getString(R.string.system_back, 2), hint.getText().toString());
        fs.onBackPressed();
        assertEquals(app().getString(R.string.system_back, 1), hint.getText().toString());
        assertFalse(fs.isFinishing());
        fs.onBackPressed();
        assertTrue(fs.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fs).getResultCode());
    }

    /** The buttons come back after any result; the poll only after a completed sequence that asks for it, near the event. */
    @Test
    public void onlyACompletedEvaluatedSequenceNearTheEventOpensThePoll() throws Exception {
        String[] seqs = {seq(1, -1, "screen", true, "500,500", "\"#FF0000\",\"#00FF00\""),
                seq(2, -1, "screen", false, "500,500", "\"#FF0000\",\"#00FF00\"")};
        seat(30, false, seqs);
        MainActivity main = SavedPlace.start(1500).get();
        // Sequence 1, which is evaluated, is cancelled; sequence 2, which completes, is not
        // evaluated. Neither opens the poll, yet each button gets its number back.
        for (int[] c : new int[][]{{1, Activity.RESULT_CANCELED}, {2, Activity.RESULT_OK}}) {
            ShadowActivity.IntentForResult asked = choose(main, c[0]);
            shadowOf(main).receiveResult(asked.intent, c[1], new Intent());
            // A null from started(main, 300) means no poll was requested within 300 ms.
            assertNull(started(main, 300));
            assertEquals(String.valueOf(c[0]), ((Button) main.findViewById(TestHost.id("answer_button_" + c[0]))).getText().toString());
        }
        // The same sequences with the event 300 minutes away: a completed, evaluated sequence
        // still opens no poll, since the event is not near.
        seat(300, false, seqs);
        main = SavedPlace.start(1500).get();
        shadowOf(main).receiveResult(choose(main, 1).intent, Activity.RESULT_OK, new Intent());
        assertNull(started(main, 300));
    }
}
