/*
 * Covers HostRotator's server rotation and the app's use of it. The rotator takes the built-in
 * hosts in turn from a start index, then adds the hosts from s3.json once. Two tests build
 * HostRotator directly, after setting LogoStore.appContext and writing s3.json. The others start
 * the main screen, read the activity's rotator by reflection, and check how the app behaves when a
 * server is silent or when every server refuses an arena.
 */
package com.syvivio.upixarena.Model;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;
import com.syvivio.upixarena.Views.HomeFragment;
import com.syvivio.upixarena.Views.MainActivity;
import com.syvivio.upixarena.Views.MainStart;
import com.syvivio.upixarena.Views.SeatFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import storage.LogoStore;

/** A request without an answer moves to the next server, then to those of s3.json. */
@RunWith(RobolectricTestRunner.class)
public class HostRotatorTest {

    /**
     * Reads MainActivity's private uPix3S field by reflection, so the test sees the rotator the
     * activity itself uses.
     */
    private static HostRotator servers(MainActivity main) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("uPix3S");
        f.setAccessible(true);
        return (HostRotator) f.get(main);
    }

    @Test
    public void anArenaRequestWithoutAnswerIsSentAgainToABackupServer() throws Exception {
        // The server the splash reached stops answering: it takes the connection, never replies.
        try (ServerSocket silent = new ServerSocket(0)) {
            MainStart.saveEvents(MainStart.ask("evtReq"));
            // The main screen is started against the silent socket's port, so its first arena
            // request waits for a reply that never comes.
            MainActivity main = MainStart.start("srv1.gamehost.example", silent.getLocalPort(), false);
            File s3 = new File(main.getFilesDir(), "s3.json");
            // s3.json is written asynchronously; the test waits for it, lets 300 ms pass, then
            // checks it is still there before tapping.
            MainStart.until(s3::exists);
            TestHost.pass(300);
            assertTrue(s3.exists());
            long mark = MainStart.logMark();
            MainStart.tapRow((ListView) main.findViewById(R.id.event_list), 1);
            MainStart.until(() -> MainStart.shown(main) instanceof SeatFragment);
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.place_frag) instanceof SeatFragment);
            // The arenaReq was answered after the mark, and the rotator ends on srv4 or srv5,
            // neither of which is among the three built-in hosts the other tests list.
            assertTrue(MainStart.logSince(mark).contains("<- arenaReq \"STADE01\""));
            String host = servers(main).host;
            assertTrue(host, host.equals("srv4.gamehost.example") || host.equals("srv5.gamehost.example"));
        }
    }

    @Test
    public void pastTheLastBuiltInServerTheDownloadedOnesComeOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LogoStore.appContext = app;
        Files.write(new File(app.getFilesDir(), "s3.json").toPath(), ("[{\"h\":\"srv4.gamehost.example\",\"p\":27701},"
                + "{\"h\":\"srv2.gamehost.example\",\"p\":27701},{\"h\":\"srv5.gamehost.example\",\"p\":0}]").getBytes(UTF_8));
        // Start index 1 orders the built-in hosts from srv2 and wraps round to srv1.
        HostRotator r = new HostRotator(1);
        assertEquals(Arrays.asList("srv2.gamehost.example", "srv3.gamehost.example", "srv1.gamehost.example"), r.hosts);
        String[] seen = new String[5];
        for (int i = 0; i < 5; i++) {
            // Each advance moves one place: srv3, srv1, then, past the last built-in host, the
            // s3.json entry srv4, then round to srv2 and srv3 without adding the downloaded hosts
            // a second time.
            r.advanceHost();
            seen[i] = r.host;
        }
        // srv2 is known already and a port 0 is no server: srv4 alone is added.
        assertEquals(Arrays.asList("srv3.gamehost.example", "srv1.gamehost.example", "srv4.gamehost.example",
                "srv2.gamehost.example", "srv3.gamehost.example"), Arrays.asList(seen));
        // The count is three built-in hosts plus srv4; keeping the port-0 srv5 would make it 5,
        // and keeping the duplicate srv2 as well would make it 6.
        assertEquals(4, r.hostCount);
    }

    @Test
    public void anEmptyDownloadedListLeavesTheBuiltInServersInTurn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LogoStore.appContext = app;
        Files.write(new File(app.getFilesDir(), "s3.json").toPath(), "[]".getBytes(UTF_8));
        // Start index 0 with an empty s3.json: four advances give srv2, srv3, srv1, then srv2
        // again, and the count stays 3.
        HostRotator r = new HostRotator(0);
        String[] seen = new String[4];
        for (int i = 0; i < 4; i++) {
            r.advanceHost();
            seen[i] = r.host;
        }
        assertEquals(Arrays.asList("srv2.gamehost.example", "srv3.gamehost.example", "srv1.gamehost.example",
                "srv2.gamehost.example"), Arrays.asList(seen));
        assertEquals(3, r.hostCount);
    }

    @Test
    public void whenEveryServerRefusesTheArenaTheAppWarnsAndTheListTakesTapsAgain() throws Exception {
        // Renaming the arena STADE01 to NOWHERE in the saved events makes every server refuse the
        // arenaReq.
        String events = MainStart.ask("evtReq").replace("\"STADE01\"", "\"NOWHERE\"");
        MainStart.saveEvents(events);
        MainActivity main = MainStart.start("srv1.gamehost.example", 27701, false);
        TestHost.pass(1000);
        // The host count is read after the app has run for a second, before the tap.
        int servers = servers(main).hostCount;
        long mark = MainStart.logMark();
        MainStart.tapRow((ListView) main.findViewById(R.id.event_list), 1);
        MainStart.until(() -> ShadowDialog.getLatestDialog() != null);
        String log = MainStart.logSince(mark);
        // split with limit -1 keeps the trailing empty piece, so the number of pieces minus one is
        // the number of requests; with 4 hosts, 5 arenaReq lines are expected.
        assertEquals(log, servers + 1, log.split("<- arenaReq \"NOWHERE\"", -1).length - 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.warning_seatinfo_error),
                ((TextView) dialog.findViewById(R.id.dialog_info_message)).getText().toString());
        // After the failure the home fragment is ready again and its progress bar no longer shows,
        // so further taps are taken.
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.place_frag);
        assertTrue(home.isReady);
        assertFalse(home.progressBar.isShown());
    }
}
