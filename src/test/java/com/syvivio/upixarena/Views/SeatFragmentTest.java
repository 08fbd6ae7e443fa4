/*
 * Drives the seat choice as a person would, through list taps, drags of the step bar and a touch
 * on the pit, on a MainActivity started after a saved event list. The helpers build on each other:
 * drag and touch send raw touch events, openSeats taps an event, and pickUpToThePit chooses
 * tribune, row and place. pickSeat adds the pit touch and save, and ReadyFragmentTest reuses it.
 * The tests check what is saved and requested, saving after the event has left the list, and
 * refusing to save without a pit touch before going back step by step.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The seat choice, from a tapped event to the Ready screen. */
@RunWith(RobolectricTestRunner.class)
public class SeatFragmentTest {

    /** A drag of the step bar from where it stands to position to, released there. */
    static void drag(SeekBar bar, int to) {
        // Track width without padding. With width 600 and padding 30 on each side, w is 540.
        float w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = bar.getHeight() / 2f;
        // The thumb's current x. With max 4 and progress 1, x0 = 30 + 540 * 1 / 4 = 165, and to =
        // 3 gives x1 = 435.
        float x0 = bar.getPaddingLeft() + w * bar.getProgress() / bar.getMax();
        float x1 = bar.getPaddingLeft() + w * to / bar.getMax();
        // One down time for all three events, with their event times 50 ms apart.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
        // Lets the fragment react to the release before the caller checks it.
        TestHost.pass(300);
    }

    /** Taps the event row and waits for the seat screen. */
    static SeatFragment openSeats(MainActivity main, int row) {
        // tapRow scrolls the row into view first when it is below the visible rows.
        MainStart.tapRow((ListView) main.findViewById(R.id.event_list), row);
        MainStart.until(() -> MainStart.shown(main) instanceof SeatFragment);
        // Found by tag once place_frag shows a SeatFragment.
        return (SeatFragment) main.getSupportFragmentManager().findFragmentByTag("FragArena");
    }

    /** Tribune Sud, row C, seat 6 of the Grand Prix, then the pit: as a person picks them. */
    static SeatFragment pickUpToThePit(MainActivity main) {
        // List positions 1, then 1, 2 and 5 below lead to the Tribune Sud, C and 6 that the tests
        // check in preferences and requests.
        SeatFragment seat = openSeats(main, 1);
        MainStart.tapRow(seat.itemList, 1);
        // Its pit image comes while the person picks.
        MainStart.until(() -> seat.ready);
        // However far the bar is dragged, it moves one step.
        drag(seat.seatSeekBar, 3);
        // After one step the list offers rows.
        assertEquals("Rang", seat.titleText.getText().toString());
        MainStart.tapRow(seat.itemList, 2);
        drag(seat.seatSeekBar, 3);
        // After the second step it offers places.
        assertEquals("Place", seat.titleText.getText().toString());
        MainStart.tapRow(seat.itemList, 5);
        // The last step, past the place, shows the pit.
        drag(seat.seatSeekBar, 4);
        // Gives the pit view time to appear with its action button.
        TestHost.pass(500);
        return seat;
    }

    /** The whole choice, ended on the pit; the Ready screen follows. */
    static void pickSeat(MainActivity main) {
        SeatFragment seat = pickUpToThePit(main);
        // Only a touch on the pit lets the button save: one third across and half down lands on
        // it.
        touch(seat.pitView, seat.pitView.getWidth() / 3f, seat.pitView.getHeight() / 2f);
        seat.pitView.actionButton.performClick();
        MainStart.until(() -> MainStart.shown(main) instanceof ReadyFragment);
    }

    /**
     * Sends only ACTION_DOWN, with no matching up event, and then lets the app run 300 ms.
     */
    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        TestHost.pass(300);
    }

    /**
     * After a pit touch and save, the arena, status and seat requests go out, pixseq.json and the
     * preferences are written, and Ready is shown.
     */
    @Test
    public void aSeatPickedOnThePitIsSavedAndOpensTheReadyScreen() throws Exception {
        MainActivity main = MainStart.start();
        long mark = MainStart.logMark();
        SeatFragment seat = pickUpToThePit(main);
        assertEquals(View.VISIBLE, seat.pitView.getVisibility());
        assertEquals(View.VISIBLE, seat.pitView.actionButton.getVisibility());
        touch(seat.pitView, seat.pitView.getWidth() / 3f, seat.pitView.getHeight() / 2f);
        seat.pitView.actionButton.performClick();
        MainStart.until(() -> MainStart.shown(main) instanceof ReadyFragment);

        // The touched cell, which the seat request and DESC3_VAL carry.
        String x = String.valueOf(seat.pitView.cellX);
        String y = String.valueOf(seat.pitView.cellY);
        String log = MainStart.logSince(mark);
        assertTrue(log, log.contains("<- arenaReq \"STADE01\""));
        assertTrue(log, log.contains("<- evtStatusReq \"100102\" \"STADE01\""));
        // The seat request sends the cell's y before its x.
        assertTrue(log, log.contains("<- dataReq \"100102\" \"Tribune Sud\" \"C_6\" \"" + y + "\" \"" + x + "\""));
        String pixseq = new String(Files.readAllBytes(new File(main.getFilesDir(), "pixseq.json").toPath()), "UTF-8");
        // pixseq.json holds sequences from the seat request's reply.
        assertTrue(pixseq, pixseq.contains("100102_01_Depart"));
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("Tribune Sud", p.getString("TRIB_NAME", ""));
        assertEquals("C", p.getString("DESC1_VAL", ""));
        assertEquals("6", p.getString("DESC2_VAL", ""));
        assertEquals(y, p.getString("DESC3_VAL", ""));
        assertTrue(p.getBoolean("CONTEXT_VALID", false));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.place_frag) instanceof ReadyFragment);
    }

    @Test
    public void aSeatIsSavedWhenTheEventHasLeftTheSavedListMeanwhile() throws Exception {
        // The saved list is swapped mid-choice so that 100102, the event being chosen, is no
        // longer in it.
        MainActivity main = MainStart.start();
        SeatFragment seat = pickUpToThePit(main);
        // Only the quoted id is replaced, so other text that holds the digits stays as it was.
        MainStart.saveEvents(MainStart.ask("evtReq").replace("\"100102\"", "\"100199\""));
        long mark = MainStart.logMark();
        touch(seat.pitView, seat.pitView.getWidth() / 3f, seat.pitView.getHeight() / 2f);
        seat.pitView.actionButton.performClick();
        MainStart.until(() -> MainStart.shown(main) instanceof ReadyFragment);

        String log = MainStart.logSince(mark);
        // The seat request still names 100102, the event the choice began with.
        assertTrue(log, log.contains("<- dataReq \"100102\" \"Tribune Sud\" \"C_6\""));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.place_frag) instanceof ReadyFragment);
        // a remote start is not for this event
        TestHost.ws("startAnim:");
        // With the saved list no longer holding 100102, no animation starts on a remote start.
        assertNull(SavedPlace.nextStarted(main, 1500));
    }

    @Test
    public void theSeatIsSavedOnlyWithThePointerOnThePitAndTheBarLeadsBackToTheList() throws Exception {
        MainActivity main = MainStart.start();
        SeatFragment seat = pickUpToThePit(main);
        // Saving without a pit touch shows the outside-pit toast, opens no Ready screen and writes
        // no tribune.
        seat.pitView.actionButton.performClick();
        TestHost.pass(500);
        assertEquals(main.getString(R.string.Is_Outside_Pit), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FragReady"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("TRIB_NAME", "").isEmpty());

        // Back step by step to the tribunes, then off the bar's start: the event list.
        for (int i = 3; i > 0; i--) {
            // Each drag moves one step back: place, then row, then tribune.
            drag(seat.seatSeekBar, i);
        }
        assertEquals(main.getString(R.string.UI_Seat_Select), seat.titleText.getText().toString());
        // A drag to the bar's start leaves the seat screen for the event list.
        drag(seat.seatSeekBar, 0);
        TestHost.pass(500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.place_frag) instanceof HomeFragment);
    }
}
