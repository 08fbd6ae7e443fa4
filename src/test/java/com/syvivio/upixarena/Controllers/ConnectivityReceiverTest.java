/*
 * Feeds ConnectivityManager.CONNECTIVITY_ACTION broadcasts straight into a ConnectivityReceiver
 * bound to the main screen, each time after setting the shadow connectivity state. Each test then
 * taps the second event row and checks what follows. With no active network the tap shows the
 * lack-of-connection dialog; with a connected mobile network it opens SeatFragment.
 */
package com.syvivio.upixarena.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;
import com.syvivio.upixarena.Views.MainActivity;
import com.syvivio.upixarena.Views.MainStart;
import com.syvivio.upixarena.Views.SeatFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Below Android 7, the connectivity broadcast tells the main screen the same changes. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

    /**
     * Marks Wi-Fi as present but disconnected, so the receiver finds a Wi-Fi entry that is not
     * connected rather than none at all.
     */
    private static void wifiOff(ConnectivityManager cm) {
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void aBroadcastWithoutActiveNetworkMakesTheAppOfflineAndOneWithItOnline() throws Exception {
        MainActivity main = MainStart.start();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver is built and called by hand, so no broadcast registration is involved and
        // each onReceive runs synchronously in the test thread.
        ConnectivityReceiver receiver = new ConnectivityReceiver(main);
        ListView list = main.findViewById(R.id.event_list);

        // A phone with Wi-Fi, not connected to it, that loses its mobile data.
        shadowOf(cm).setActiveNetworkInfo(null);
        wifiOff(cm);
        receiver.onReceive(main, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Index 1 is the second event row; tapping it right after the offline broadcast is what
        // should bring the warning.
        MainStart.tapRow(list, 1);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.warning_lack_of_connexion),
                ((TextView) warning.findViewById(R.id.dialog_info_message)).getText().toString());
        warning.findViewById(R.id.dialog_info_paypal).performClick();

        // The active network comes back as connected mobile data while Wi-Fi stays off, and that
        // alone must make the app online again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        wifiOff(cm);
        receiver.onReceive(main, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainStart.tapRow(list, 1);
        // The seat screen appears asynchronously, so the test waits for it before asserting.
        MainStart.until(() -> MainStart.shown(main) instanceof SeatFragment);
        assertTrue(MainStart.shown(main) instanceof SeatFragment);
    }

    @Test
    public void aBroadcastOnAPhoneWithoutWifiMakesTheAppOffline() throws Exception {
        MainActivity main = MainStart.start();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A phone without Wi-Fi that loses its mobile data.
        shadowOf(cm).setActiveNetworkInfo(null);
        // A null Wi-Fi entry models a phone with no Wi-Fi at all; the receiver must still report
        // offline.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        new ConnectivityReceiver(main).onReceive(main, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainStart.tapRow((ListView) main.findViewById(R.id.event_list), 1);
        assertEquals(main.getString(R.string.warning_lack_of_connexion),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info_message)).getText().toString());
    }
}
