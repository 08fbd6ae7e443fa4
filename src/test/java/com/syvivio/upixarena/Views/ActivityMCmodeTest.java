/*
 * Robolectric tests of the MC screen, reached by five quick taps on the animation tab, where an
 * armed start counts down to its second and then shows GO. mediaHost must run before any activity
 * builds a MediaPlayer, so that every player has media info. mcScreen opens the screen with its
 * reference clock fixed at a chosen time of day, and the tests move time on with TestHost.pass.
 * They check the button texts, the clock's marks, the back-button dialog, the latency kept in
 * preferences, and the audio test's flashing clock.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/** MC mode, from five quick taps on the animation tab. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMCmodeTest {

    /**
     * The data source that the create listener gives every new player, and that the info provider
     * answers with a duration of 0.
     */
    static final DataSource NONE = DataSource.toDataSource("none");

    /**
     * Host part: Robolectric's players know no media (here every sound lasts 5 s), and one
     * without a data source has no media info at all (a device answers getDuration() there).
     */
    static void mediaHost() {
        // NONE gets a duration of 0 ms and any other source gets 5000 ms, so each sound lasts 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(NONE.equals(s) ? 0 : 5000, 0));
        // A player built without a data source starts on NONE, so a call such as getDuration()
        // finds media info.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(NONE));
    }

    /** The MC screen as MainActivity opens it, its reference clock at msOfDay (UTC) now. */
    static ActivityMCmode mcScreen(int start, long msOfDay) {
        mediaHost();
        // MC_REF_TIME is 20000 whole days in ms plus msOfDay, so it falls at msOfDay UTC; for
        // example 43227500 is 12:00:27.5. Pairing it with the current elapsedRealtime makes that
        // reference time the present moment.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityMCmode.class)
                .putExtra("MC_NUMERO_ANIM", 1).putExtra("MC_ELAPSE_TIME", SystemClock.elapsedRealtime())
                .putExtra("MC_REF_TIME", 20000 * 86400000L + msOfDay).putExtra("MC_LENGTH", 2100)
                .putExtra("MC_START", start).putExtra("MC_PIX_NAME", "100102_01_Depart").putExtra("MC_EVT_ID", "100102");
        // setup() takes the screen through create, start and resume, so its views and clock are
        // ready.
        return Robolectric.buildActivity(ActivityMCmode.class, i).setup().get();
    }

    /**
     * Reads the text of the TextView with this id.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fiveTapsSwitchMcModeAndAnArmedStartComesBackToTheFullScreen() throws Exception {
        mediaHost();
        SavedPlace.seed("100102", 0);
        ActivityController<MainActivity> main = SavedPlace.start(3000);
        MainActivity a = main.get();
        // The five taps are 200 ms apart. The assertions that follow show that this spacing
        // switches MODE_MC on and sets TimeRangeSpeed to 100.
        for (int i = 0; i < 5; i++) {
            a.findViewById(R.id.res_cmap).performClick();
            TestHost.pass(200);
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("MODE_MC", false));
        assertEquals(100, a.TimeRangeSpeed);

        a.findViewById(R.id.answer_button_1).performClick();
        Intent mc = SavedPlace.nextStarted(a, 5000);
        assertEquals(ActivityMCmode.class.getName(), mc.getComponent().getClassName());

        ActivityMCmode m = Robolectric.buildActivity(ActivityMCmode.class, mc).setup().get();
        TestHost.pass(1200);
        assertTrue(text(m, R.id.titleText).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Depart", text(m, R.id.animNameText));
        m.startButton.performClick();
        TestHost.pass(300);
        assertEquals("Vibreur en attente", m.startButton.getText().toString());
        assertTrue(m.countButton.isShown());
        // The count button ends the armed screen, and its result goes back to MainActivity below.
        m.countButton.performClick();
        assertTrue(m.isFinishing());

        // The MC screen's result is delivered while MainActivity is stopped and acted on when it
        // comes back, so the full screen opens only after restart and resume.
        main.pause().stop();
        shadowOf(a).receiveResult(mc, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        main.restart().resume();
        Intent full = SavedPlace.nextStarted(a, 5000);
        assertEquals(ActivityFullScreen.class.getName(), full.getComponent().getClassName());
    }

    @Test
    public void anArmedStartVibratesGoJustBeforeItsSecondOrThePeriodsNextMark() {
        ActivityMCmode fixed = mcScreen(30, 43227500);
        // The title shows the reference time in the default time zone. The zone's offset at that
        // instant is added, then the total is reduced to seconds of the day.
        long shown = (43227500 + TimeZone.getDefault().getOffset(20000 * 86400000L + 43227500)) / 1000 % 86400;
        assertEquals(String.format("%02d:%02d:%02d", shown / 3600, shown / 60 % 60, shown % 60), text(fixed, R.id.titleText));
        // A start of 30 gives a single mark at second 30, which is also the highlighted value.
        assertArrayEquals(new float[]{30}, fixed.clock.marks, 0);
        assertEquals(30, fixed.clock.highlightValue, 0);
        fixed.startButton.performClick();
        assertEquals(View.VISIBLE, fixed.findViewById(R.id.textView2).getVisibility());
        assertEquals(View.GONE, fixed.findViewById(R.id.main_screen_layout).getVisibility());
        // Armed at 12:00:27.5, the screen is still waiting at 29.65. It shows GO at 29.9, just
        // before second 30, and returns to the arming text by 30.2.
        TestHost.pass(2150);
        assertEquals("Vibreur en attente", fixed.startButton.getText().toString());
        TestHost.pass(250);
        assertEquals("GO", fixed.startButton.getText().toString());
        TestHost.pass(300);
        assertEquals("Armer vibreur MP3", fixed.startButton.getText().toString());

        // period of 15 s: marks at 0, 15, 30, 45, the start at 45 when armed at 41.5
        ActivityMCmode period = mcScreen(115, 43241500);
        assertArrayEquals(new float[]{0, 15, 30, 45}, period.clock.marks, 0);
        period.startButton.performClick();
        // Armed at 41.5, the screen waits at 44.65 and shows GO at 44.9, just before the mark at
        // 45.
        TestHost.pass(3150);
        assertEquals("Vibreur en attente", period.startButton.getText().toString());
        TestHost.pass(250);
        assertEquals("GO", period.startButton.getText().toString());
    }

    @Test
    public void leavingAnArmedStartAsksFirstAndAnUnarmedScreenLeavesAtOnce() {
        ActivityMCmode m = mcScreen(30, 43200500);
        m.startButton.performClick();
        // While a start is armed, back opens a dialog. Cancel closes it and keeps the start armed,
        // and only OK ends the screen with RESULT_CANCELED.
        m.findViewById(R.id.backButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_info_cancel).performClick();
        assertFalse(d.isShowing());
        assertFalse(m.isFinishing());
        assertEquals("Vibreur en attente", m.startButton.getText().toString());
        m.findViewById(R.id.backButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info_ok).performClick();
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(m).getResultCode());
        // By the time the screen has left, the latency it used, 500 ms, is stored under
        // MP3_LATENCY_MS.
        assertEquals(500, PreferenceManager.getDefaultSharedPreferences(m).getInt("MP3_LATENCY_MS", 0));

        ActivityMCmode idle = mcScreen(30, 43200500);
        // With nothing armed, back finishes the screen at once and shows no dialog.
        idle.onBackPressed();
        assertTrue(idle.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(idle).getResultCode());
    }

    @Test
    public void theAudioTestPlaysTheSampleAndFlashesTheClock() {
        ActivityMCmode m = mcScreen(30, 43200500);
        // the test button shows only with an MP3, which no event of the app has
        m.testButton.performClick();
        // The first tap on the test button shows a result of 0 ms next to the stored latency of
        // 500 ms.
        assertEquals("0 ms", text(m, R.id.resultText));
        assertEquals("500 ms", text(m, R.id.latencyText));
        m.findViewById(R.id.clockButton).performClick();
        assertEquals("25 ms", text(m, R.id.resultText));
        // The clock tap measured 25 ms, so the latency becomes 500 + 25 = 525.
        assertEquals(525, m.latencyMs);

        // A second tap plays the sample from R.raw.
        m.testButton.performClick();
        assertTrue(m.extraPlayer.isPlaying());
        assertEquals(R.raw.sample, shadowOf(m.extraPlayer).getSourceResId());
        Set<Integer> flashes = new HashSet<>();
        // The clock's background is sampled every 50 ms for 6 s, longer than the 5 s that every
        // sound lasts here, and each colour seen is collected.
        for (int t = 0; t < 120; t++) {
            TestHost.pass(50);
            if (m.clock.getBackground() != null) flashes.add(((ColorDrawable) m.clock.getBackground()).getColor());
        }
        assertTrue(flashes.toString(), flashes.contains(Color.RED) && flashes.contains(Color.WHITE));
        // When the sample has ended, the clock's background is back to colour 0.
        assertEquals(0, ((ColorDrawable) m.clock.getBackground()).getColor());
        // Reset hides the result and shows the idle panel again.
        m.findViewById(R.id.resetButton).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.idlePanel).getVisibility());
        assertEquals(View.INVISIBLE, m.findViewById(R.id.resultText).getVisibility());
    }
}
