/*
 * Follows a seat chosen in one run into a later run that starts on the saved place, and checks the
 * Ready screen and its change-event flow. The first activity picks the seat with
 * SeatFragmentTest's helpers and is finished. The preferences and files it leaves then feed a
 * relaunch whose version check is due. The test then cancels the change-event dialog once and runs
 * the change to the event list, using the server log to check request order.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Ready screen of a saved place, and its "change event" button. */
@RunWith(RobolectricTestRunner.class)
public class ReadyFragmentTest {

    @Test
    public void theReadyScreenShowsTheEventAndPlaceAndChangesEventAfterTheChecks() throws Exception {
        MainActivity first = MainStart.start();
        SeatFragmentTest.pickSeat(first);
        // Both values are read back instead of being written out in full, because the seat pick
        // stores them from where the pit was touched.
        String y = PreferenceManager.getDefaultSharedPreferences(first).getString("DESC3_VAL", "");
        String x = PreferenceManager.getDefaultSharedPreferences(first).getString("DESC4_VAL", "");
        // The activity is finished so the relaunch below builds a fresh activity on the saved
        // preferences and files.
        first.finish();
        // Two days later the app starts again on the saved place, and its version check is due.
        PreferenceManager.getDefaultSharedPreferences(first).edit()
                .putLong("VERSION_LAST_CHECK", System.currentTimeMillis() / 1000 - 2 * 86400).commit();
        // eventReqDone false tells MainActivity that the splash found a saved place and made no
        // event request.
        ActivityController<MainActivity> c = MainStart.launch(false, "srv1.gamehost.example", 27701, false);
        MainActivity main = c.get();
        main.findViewById(R.id.res_other).performClick();
        TestHost.pass(500);

        ReadyFragment ready = (ReadyFragment) main.getSupportFragmentManager().findFragmentById(R.id.place_frag);
        View screen = ready.getView();
        assertEquals("Grand Prix d'essai", ((TextView) screen.findViewById(R.id.item_event_horizontal_list_title)).getText().toString());
        assertEquals("Lyon", ((TextView) screen.findViewById(R.id.item_event_horizontal_list_column_city)).getText().toString());
        // One line each for tribune, row and place, then the two values the pit saved.
        assertEquals("Tribune Sud\nRang C\nPlace 6\n" + y + "\n" + x, ((TextView) screen.findViewById(R.id.ready_place)).getText().toString());
        // The progress view stays hidden until a change is asked for.
        assertEquals(View.INVISIBLE, ready.progressView.getVisibility());

        // The place tab again asks whether to change the event.
        main.findViewById(R.id.res_other).performClick();
        // A second tap on the place tab opens a dialog, and cancelling it leaves the Ready screen
        // in place.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.cancel_button).performClick();
        assertFalse(ask.isShowing());

        long mark = MainStart.logMark();
        screen.findViewById(R.id.ready_change_event).performClick();
        // The progress view shows as soon as the button is tapped, before any request answers.
        assertEquals(View.VISIBLE, ready.progressView.getVisibility());
        // until gives the change up to 15 s to reach the event list.
        MainStart.until(() -> MainStart.shown(main) instanceof HomeFragment);
        String log = MainStart.logSince(mark);
        assertTrue(log, log.contains("<- versionReq ANDROID"));
        // Also fails if evtReq is missing, since indexOf then returns -1.
        assertTrue(log, log.indexOf("<- evtReq") > log.indexOf("<- versionReq"));
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.place_frag);
        // The list holds four events, and row 1, which pickSeat tapped, is still checked.
        assertEquals(4, home.eventList.getAdapter().getCount());
        assertTrue(home.eventList.isItemChecked(1));
        // Runs the lifecycle to the end so the activity does not outlive the test.
        c.pause().stop().destroy();
    }
}
