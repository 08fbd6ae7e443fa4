/*
 * Checks the time reference that MainActivity gets from the NTP service: the offset and synced
 * state kept in its TimeManager, the clock shown as the toolbar subtitle, a new sync after the
 * screen goes off, and the warning and device-clock fallback when no answer comes within 4 s. Each
 * test seeds SavedPlace with ("100102", 0) and starts MainActivity through SavedPlace.start,
 * waiting the given number of milliseconds. MainStart's log marks limit the log checks to lines
 * written after the mark.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;
import com.syvivio.upixarena.Model.TimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/** The time reference from the NTP stand-in, and what happens when it does not come. */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    private static MainActivity start(long ms) throws Exception {
        SavedPlace.seed("100102", 0);
        return SavedPlace.start(ms).get();
    }

    @Test
    public void theStandInsTimeIsKeptAndShownAsTheClock() throws Exception {
        SavedPlace.seed("100102", 0);
        // Taken before the start so that logSince sees only the lines written by this start.
        long mark = MainStart.logMark();
        MainActivity a = SavedPlace.start(1500).get();
        TimeManager tm = a.timeManager;

        assertTrue(tm.synced);
        assertTrue(MainStart.logSince(mark).contains("[ntp] answered"));
        // the stand-in answers with this machine's clock
        long now = System.currentTimeMillis();
        // Server time plus the elapsed time since it was received gives the current server time,
        // e.g. 10000 received at elapsed 500, now elapsed 800, gives 10300.
        assertTrue(Math.abs(tm.serverTime + SystemClock.elapsedRealtime() - tm.elapsedAtServerTime - now) < 1000);
        assertTrue(Math.abs(tm.clockOffset) < 1000);
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        String shown = a.getSupportActionBar().getSubtitle().toString();
        // The subtitle may still show the previous second, so both now and now minus 1000 ms are
        // accepted.
        assertTrue(shown, shown.equals(hms.format(new Date(now))) || shown.equals(hms.format(new Date(now - 1000))));
    }

    @Test
    public void afterTheScreenWentOffAChoiceSyncsAgainBeforeTheFullScreenOpens() throws Exception {
        MainActivity a = start(2000);
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Gives the screen-off receiver time to run before the synced state is read.
        TestHost.pass(100);
        assertFalse(a.timeManager.synced);

        long mark = MainStart.logMark();
        a.findViewById(R.id.answer_button_1).performClick();
        // The click does not start the full screen at once; it waits for the new sync.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        Intent full = SavedPlace.nextStarted(a, 3000);
        assertEquals(ActivityFullScreen.class.getName(), full.getComponent().getClassName());
        assertTrue(a.timeManager.synced);
        assertTrue(MainStart.logSince(mark).contains("[ntp] answered"));
    }

    @Test
    public void noAnswerWithin4sWarnsAndAChosenAnimationStartsOnTheDeviceClock() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Queued AsyncTask runnables are only collected and never run, so no NTP answer arrives.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // 4500 ms passes the 4 s limit the test name gives for an answer.
        MainActivity a = start(4500);

        assertTrue(a.timeManager.timedOut);
        assertFalse(a.timeManager.synced);
        TextView warning = null;
        // Every shown dialog is searched, because the warning need not be the latest one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.validation_content);
            if (t != null && t.getText().toString().equals(a.getString(R.string.warning_tunnel_ntp))) warning = t;
        }
        assertTrue(warning != null && warning.isShown());

        a.findViewById(R.id.answer_button_1).performClick();
        TestHost.pass(300);
        Intent full = shadowOf(a).getNextStartedActivity();
        // The full screen gets the current clockOffset even though no sync has happened.
        assertEquals(a.timeManager.clockOffset, full.getLongExtra("OFFSET", -1));

        // the late answer still sets the reference
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        held.forEach(Executors.newCachedThreadPool()::execute);
        TestHost.pass(1500);
        assertTrue(a.timeManager.synced);
    }
}
