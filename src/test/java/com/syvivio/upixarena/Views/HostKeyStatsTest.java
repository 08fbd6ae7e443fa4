/*
 * Checks the host key dialog on a saved place and the statistics it unlocks, comparing the screen
 * with the server's own answers and log. Each test seeds a saved place, starts MainActivity, and
 * opens the dialog with five taps on the map result button. The tests cover a wrong key, the
 * accepted key with a total from two hosts, cancelling and reopening after pause and resume, and a
 * key already validated for an event the server does not know.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The host key unlocks the event's statistics. */
@RunWith(RobolectricTestRunner.class)
public class HostKeyStatsTest {

    /**
     * Only the exact-case key is accepted: "gp2024" is refused, then "GP2024" unlocks the total
     * from two hosts.
     */
    @Test
    public void theEventsKeyGivesTheParticipantsOfBothHostsAndShareFetchesThemAgain() throws Exception {
        SavedPlace.seed("100102", 0);
        MainActivity a = SavedPlace.start(2000).get();
        for (int i = 0; i < 5; i++) a.findViewById(R.id.res_cmap).performClick();   // MC mode
        // Gives the five taps time to open the dialog before the test looks for it.
        TestHost.pass(500);

        // dialogText returns a TextView, so the key field is cast to EditText to set its text.
        EditText key = (EditText) SavedPlace.dialogText(R.id.key_edit);
        key.setText("gp2024");
        key.getRootView().findViewById(R.id.OK_button_info).performClick();
        // A refused key shows a toast, empties the field and leaves KEY_VALIDATED false.
        assertEquals("Clé incorrecte", ShadowToast.getTextOfLatestToast());
        assertEquals("", key.getText().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("KEY_VALIDATED", false));

        // Asks srv1 directly for its count, using the first reply frame, so the expected total
        // does not depend on the app.
        int perHost = Integer.parseInt(MainStart.askAll("statReq \"100102\"").get(0));
        // The log's current length, so logSince later returns only the requests made after this
        // point.
        long mark = MainStart.logMark();
        key.setText("GP2024");
        key.getRootView().findViewById(R.id.OK_button_info).performClick();
        TestHost.pass(1500);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("KEY_VALIDATED", false));
        TextView count = SavedPlace.dialogText(R.id.nbre_tiffo);
        // Each host reports the same count, so the screen shows double: with perHost 12 it reads
        // "24".
        assertEquals(String.valueOf(2 * perHost), count.getText().toString());
        // the two hosts asked are the first two of the rotator (srv1, srv2), each once
        assertEquals(3, MainStart.logSince(mark).split("<- statReq \"100102\"").length);

        count.getRootView().findViewById(R.id.share_button).performClick();
        TestHost.pass(1500);
        // Share closes the dialog holding the old count view, and the reopened dialog shows the
        // same total.
        assertFalse(count.isShown());
        assertEquals(String.valueOf(2 * perHost), SavedPlace.dialogText(R.id.nbre_tiffo).getText().toString());
    }

    @Test
    public void cancelClosesTheKeyDialogUntilTheScreenComesBack() throws Exception {
        SavedPlace.seed("100102", 0);
        // The controller is kept, not only the activity, so the test can pause and resume it
        // later.
        org.robolectric.android.controller.ActivityController<MainActivity> c = SavedPlace.start(2000);
        for (int i = 0; i < 5; i++) c.get().findViewById(R.id.res_cmap).performClick();
        TestHost.pass(500);
        TextView key = SavedPlace.dialogText(R.id.key_edit);
        key.getRootView().findViewById(R.id.host_cancel_button).performClick();
        TestHost.pass(300);
        assertFalse(key.isShown());
        // No dialog that is still showing holds the key field, so dialogText finds nothing.
        assertEquals(null, SavedPlace.dialogText(R.id.key_edit));

        // Leaving and returning to the screen brings the key dialog back.
        c.pause().resume();
        TestHost.pass(500);
        assertTrue(SavedPlace.dialogText(R.id.key_edit).isShown());
    }

    @Test
    public void aValidatedKeyGoesStraightToTheStatisticsAndAKoStopsAtTheFirstHost() throws Exception {
        SavedPlace.seed("100102", 0);
        // an event the statistics server does not know
        SavedPlace.write("evtreq.json", storage.LogoStore.readFile(org.robolectric.RuntimeEnvironment.getApplication(),
                "evtreq.json").replace("100102", "100199"));
        // Overrides the EVT_ID that seed saved and marks the key as already validated before the
        // activity starts.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("EVT_ID", "100199").putBoolean("KEY_VALIDATED", true).commit();
        MainActivity a = SavedPlace.start(2000).get();
        long mark = MainStart.logMark();
        for (int i = 0; i < 5; i++) a.findViewById(R.id.res_cmap).performClick();
        TestHost.pass(1500);

        // With KEY_VALIDATED set, the taps skip the key dialog.
        assertEquals(null, SavedPlace.dialogText(R.id.key_edit));
        assertEquals("0", SavedPlace.dialogText(R.id.nbre_tiffo).getText().toString());
        // Two pieces means one statReq for the unknown event, so the fetch did not go on to a
        // second host.
        assertEquals(2, MainStart.logSince(mark).split("<- statReq \"100199\"").length);
    }
}
