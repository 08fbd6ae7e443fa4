/*
 * Starts the main screen offline with a saved event list one event shorter than the server's. It
 * checks the no-event and lack-of-connection warnings, then checks that the event request runs
 * again once network callbacks hear of a network. Callbacks learn of the network through TestHost
 * passes and of its loss through direct onLost calls on every registered callback.
 */
package com.syvivio.upixarena.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;
import com.syvivio.upixarena.Views.MainActivity;
import com.syvivio.upixarena.Views.MainStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Offline, the app warns; back online, the event request that failed runs again. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCallbackMonitorTest {

    /**
     * Returns the text of one view in the latest dialog, failing first if that dialog is not
     * showing.
     */
    private static String shownText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void offlineTheAppWarnsAndBackOnlineItFetchesTheEvents() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Offline, with the list an earlier start kept: one event less than today.
        JsonArray earlier = JsonParser.parseString(MainStart.ask("evtReq")).getAsJsonArray();
        // Removing index 3 leaves three events, so a count of 4 later can only come from a fresh
        // server reply.
        earlier.remove(3);
        MainActivity main = MainStart.startOffline(earlier.toString());
        assertEquals(main.getString(R.string.NoEventWarning), shownText(R.id.validation_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
        ListView list = main.findViewById(R.id.event_list);
        assertEquals(3, list.getAdapter().getCount());
        // A tap while no network is there (TestHost.pass would bring it).
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Idling runs only the main-looper work already queued; it never calls TestHost.network,
        // so no callback hears of a network.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.warning_lack_of_connexion), shownText(R.id.dialog_info_message));
        ShadowDialog.getLatestDialog().dismiss();

        // Back online: the event request is made again, the list is the server's.
        long mark = MainStart.logMark();
        // Waiting passes time, and that is when the callbacks are told of the network; the log
        // mark taken just before isolates the evtReq sent after it.
        MainStart.until(() -> list.getAdapter().getCount() == 4);
        assertTrue(MainStart.logSince(mark).contains("<- evtReq"));
        assertEquals(4, list.getAdapter().getCount());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every callback the app registered hears of the loss, as the system would report it.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onLost(cm.getActiveNetwork());
        }
        // A pass only tells callbacks not told before, so the callbacks just told of the loss are
        // not brought back online.
        TestHost.pass(300);
        MainStart.tapRow(list, 1);
        assertEquals(main.getString(R.string.warning_lack_of_connexion), shownText(R.id.dialog_info_message));
    }
}
