/*
 * Robolectric tests of MainActivity's animation tab for a place seeded through SavedPlace. They
 * cover the slot list, and the extras the full screen gets, including a start placed on the synced
 * clock. They also cover the MC-mode columns, the refetch after 12 hours, a missing or nameless
 * animation, and the dialogs for a changed event or a missing place. Each test sets up files and
 * preferences before SavedPlace.start builds the activity, because MainActivity reads them while
 * it starts. Log checks read the stub log from a mark taken before the start, and timing checks
 * compare against the start second stored in pixseq.json.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.syvivio.upixarena.Model.TimeManager;
import com.syvivio.upixarena.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The animation screen of a saved place. */
@RunWith(RobolectricTestRunner.class)
public class AnimationScreenTest {

    @Test
    public void savedPlaceListsItsAnimationsAndAChoiceOpensTheFullScreenAtItsStart() throws Exception {
        SavedPlace.seed("100102", 2);
        // The mark is taken before start, so the NTP answer given while the activity starts is in
        // the log read below.
        long mark = MainStart.logMark();
        MainActivity a = SavedPlace.start(3000).get();

        assertEquals("Depart", ((TextView) a.findViewById(R.id.card1)).getText().toString());
        assertTrue(a.findViewById(R.id.answer_button_1).isEnabled());
        assertFalse(a.findViewById(R.id.answer_button_2).isEnabled());
        assertTrue(a.toolbar.getSubtitle().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

        ((Button) a.findViewById(R.id.answer_button_1)).performClick();
        Intent full = SavedPlace.nextStarted(a, 5000);
        assertEquals(ActivityFullScreen.class.getName(), full.getComponent().getClassName());
        assertArrayEquals(new String[]{"#FF0000", "#FFA000", "#00C853"}, full.getStringArrayExtra("COULEURS"));
        assertArrayEquals(new int[]{700, 700, 700}, full.getIntArrayExtra("DUREES"));
        assertEquals(1, full.getIntExtra("ANIM_NUM", 0));
        assertFalse(full.getBooleanExtra("FLASH", true));
        assertFalse(full.getBooleanExtra("FLAG", true));
        assertFalse(full.getBooleanExtra("MODULO", true));
        assertEquals("#8E24AA", full.getStringExtra("COUNT_DOWN_COLOR"));
        // the start on the synced clock falls on the animation's second of the minute
        TimeManager tm = a.timeManager;
        assertTrue(tm.synced);
        assertEquals(tm.clockOffset, full.getLongExtra("OFFSET", -1));
        // ELAPSE_MS_TIFO is on the elapsedRealtime scale. Subtracting the elapsed time at the
        // server sync and adding the server time puts it on the server clock.
        long start = full.getLongExtra("ELAPSE_MS_TIFO", 0) - tm.elapsedAtServerTime + tm.serverTime;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"mPixSeqStart\":(\\d+)")
                .matcher(storage.LogoStore.readFile(a, "pixseq.json"));
        assertTrue(m.find());
        int second = Integer.parseInt(m.group(1));
        // The start lands exactly on the saved second of a minute; for example, mPixSeqStart 10
        // requires start % 60000 to be 10000.
        assertEquals(second * 1000L, start % 60000);
        assertTrue(MainStart.logSince(mark).contains("[ntp] answered"));
    }

    @Test
    public void mcModeShowsEachSlotsStartSecondCountdownAndLengthOnTheFastClock() throws Exception {
        SavedPlace.seed("100102", 0);
        MainActivity a = SavedPlace.start(2000).get();
        // These taps have no time passed between them, unlike the 200 ms spacing the MC screen
        // test uses, and they still switch to MC mode.
        for (int i = 0; i < 5; i++) a.findViewById(R.id.res_cmap).performClick();
        com.syvivio.upixarena.TestHost.pass(1000);

        assertEquals(100, a.TimeRangeSpeed);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"mPixSeqStart\":(\\d+)")
                .matcher(storage.LogoStore.readFile(a, "pixseq.json"));
        assertTrue(m.find());
        int second = Integer.parseInt(m.group(1));
        assertEquals(String.format("%02d", second), ((TextView) a.findViewById(R.id.score1)).getText().toString());
        assertEquals("0:02", ((TextView) a.findViewById(R.id.flag1)).getText().toString());
        assertEquals("Depart", ((TextView) a.findViewById(R.id.tstamp1)).getText().toString());
        // seconds left to the start second on the synced clock
        long now = a.timeManager.serverTime + android.os.SystemClock.elapsedRealtime() - a.timeManager.elapsedAtServerTime;
        // The seconds left run from 1 to 60. For a start second of 10, a current second of 9 gives
        // 1, 10 gives 60, and 15 gives (10 - 15 + 59) % 60 + 1 = 55.
        long left = ((second - now / 1000 % 60) + 59) % 60 + 1;
        int shown = Integer.parseInt(((TextView) a.findViewById(R.id.pixin1)).getText().toString());
        // One second of drift is allowed, and so is 59 when one side has already wrapped, such as
        // 60 against 1.
        assertTrue(shown + " vs " + left, Math.abs(shown - left) <= 1 || Math.abs(shown - left) == 59);
    }

    @Test
    public void theTwelveHourCheckFetchesTheSeatsAnimationsAgainAndRefreshesTheSlots() throws Exception {
        SavedPlace.seed("100102", 0);
        // animations saved more than 12 h ago, since then changed on the server
        SavedPlace.write("pixseq.json", "[{\"mPixSeqName\":\"100102_02_Old\",\"mPixSeqNum\":\"2\",\"mPixSeqLabel\":\"Old\","
                + "\"mPixSeqType\":\"screen\",\"mPixSeqStart\":10,\"mDurees\":[500],\"mCouleurs\":[\"#FFFFFF\"]}]");
        // The last status query is put 43201 s back, one second past 12 hours, so that starting
        // the activity runs the check.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putLong("EVT_LAST_UPDATE", 1L).putLong("EVT_STATUS_LAST_QUERY", System.currentTimeMillis() / 1000 - 43201).commit();
        long mark = MainStart.logMark();
        MainActivity a = SavedPlace.start(3000).get();

        String log = MainStart.logSince(mark);
        assertTrue(log, log.contains("<- evtStatusReq \"100102\" \"STADE01\""));
        assertTrue(log, log.contains("<- dataReq \"100102\" \"Tribune Nord\" \"D_7\" \"\" \"\""));
        // Slot 1 now holds the server's Depart, not the saved Old in slot 2, so the slots were
        // filled again from the new data.
        assertEquals("Depart", ((TextView) a.findViewById(R.id.tstamp1)).getText().toString());
        assertTrue(a.findViewById(R.id.answer_button_1).isEnabled());
        assertFalse(a.findViewById(R.id.answer_button_2).isEnabled());
    }

    @Test
    public void aSavedPlaceWhoseAnimationsFileIsGoneStartsWithNoAnimation() throws Exception {
        SavedPlace.seed("100102", 0);
        // The place stays seeded, but its animations file is deleted before the start.
        new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "pixseq.json").delete();
        MainActivity a = SavedPlace.start(3000).get();

        assertEquals("", ((TextView) a.findViewById(R.id.tstamp1)).getText().toString());
        assertFalse(a.findViewById(R.id.answer_button_1).isEnabled());
    }

    @Test
    public void anAnimationWithoutANameIsListedUnderItsLabel() throws Exception {
        SavedPlace.seed("100102", 0);
        SavedPlace.write("pixseq.json", "[{\"mPixSeqNum\":\"1\",\"mPixSeqLabel\":\"Depart\","
                + "\"mPixSeqType\":\"screen\",\"mPixSeqStart\":10,\"mDurees\":[500],\"mCouleurs\":[\"#FFFFFF\"]}]");
        MainActivity a = SavedPlace.start(3000).get();

        assertEquals("Depart", ((TextView) a.findViewById(R.id.card1)).getText().toString());
        // With no mPixSeqName, the card still shows the label and the name field shows "?". The
        // slot can still be chosen.
        assertEquals("?", ((TextView) a.findViewById(R.id.tstamp1)).getText().toString());
        assertTrue(a.findViewById(R.id.answer_button_1).isEnabled());
    }

    @Test
    public void aPlaceTheServerNoLongerKnowsShowsTheEventChangedDialog() throws Exception {
        SavedPlace.seed("100101", 0);
        // the saved event is now one without animations for any seat
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("EVT_ID", "100103").putString("CMD_INFO_PLACE", "dataReq \"100103\" \"Tribune Nord\" \"D_7\" \"\" \"\"")
                .putLong("EVT_STATUS_LAST_QUERY", 0L).commit();
        MainActivity a = SavedPlace.start(3000).get();

        assertEquals(a.getString(R.string.event_update_force_message),
                SavedPlace.dialogText(R.id.dialog_info_message).getText().toString());
    }

    @Test
    public void theAnimationTabWithoutAPlaceShowsTheWrongContextDialog() throws Exception {
        SavedPlace.seed("100102", 0);
        // CONTEXT_VALID false marks the saved place as unusable, so a tap on the animation tab
        // shows the warning dialog instead of the slots.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("CONTEXT_VALID", false).commit();
        MainActivity a = SavedPlace.start(1000, true).get();
        a.findViewById(R.id.res_cmap).performClick();
        com.syvivio.upixarena.TestHost.pass(300);

        assertEquals(a.getString(R.string.warning_wrong_context),
                SavedPlace.dialogText(R.id.validation_content).getText().toString());
    }
}
