/*
 * Tests HomeFragment's event list inside MainActivity. Rows show each event's title, place, date,
 * time and either a saved logo bitmap or a type icon. Tapping a row either asks for the event's
 * arena and moves to SeatFragment, or shows a refusal, update or about dialog.
 * Dialogs.hasPremiumAccess is a static flag that quick taps on the res_other tab flip, so debugOff
 * clears it after every test to keep it from leaking into the next one.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvivio.upixarena.Model.Event;
import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.ui.dialog.Dialogs;

/** The event list of the main screen against the stand-in's events. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @After
    public void debugOff() {
        Dialogs.hasPremiumAccess = false;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eachEventShowsItsPlaceTimeAndLogoOrTypeIconAndATapAsksForItsArena() throws Exception {
        // The Grand Prix's actor logo is on the phone (the splash saves them), the gala has none.
        Files.copy(Paths.get("stubs/servers/data/logos/bolides.png"),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "bolides.logo").toPath());
        // The logo is copied before start, so the adapter finds bolides.logo when it builds row 1.
        MainActivity main = MainStart.start();
        ListView list = main.findViewById(R.id.event_list);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("FragEvent");
        // Adapter row 1 maps to index 1 of the repository's event list.
        Event gp = (Event) home.eventRepository.events.get(1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Grand Prix d'essai", text(row, R.id.event_title));
        assertEquals("Lyon", text(row, R.id.address));
        assertEquals("Stade des Essais", text(row, R.id.address_line_2));
        assertEquals(Dialogs.formatEventDateShort(gp.getmEvtDate()), text(row, R.id.event_date));
        // substring(11) keeps what follows the first 11 characters of the stored date string,
        // which the row shows as the time.
        assertEquals(gp.getmEvtDate().substring(11), text(row, R.id.event_time));
        assertTrue(((ImageView) row.findViewById(R.id.logo_upix)).getDrawable() instanceof BitmapDrawable);
        ImageView icon = list.getAdapter().getView(2, null, list).findViewById(R.id.logo_upix);
        // Row 2 has no logo file, so its row shows the i121 drawable instead.
        assertEquals(R.drawable.i121, shadowOf(icon.getDrawable()).getCreatedFromResId());

        long mark = MainStart.logMark();
        MainStart.tapRow(list, 1);
        // The arena request is logged with the STADE01 id before the seat screen shows.
        MainStart.until(() -> MainStart.shown(main) instanceof SeatFragment);
        assertTrue(MainStart.logSince(mark).contains("<- arenaReq \"STADE01\""));
        assertTrue(MainStart.shown(main) instanceof SeatFragment);
    }

    @Test
    public void anEventUnderWayOrNeedingANewerAppIsRefused() throws Exception {
        MainActivity main = MainStart.start();
        ListView list = main.findViewById(R.id.event_list);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("FragEvent");
        MainStart.tapRow(list, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.close_btn).performClick();
        assertFalse(dialog.isShowing());
        // Closing the refusal dialog resets selectedIndex to -1 and unchecks row 0.
        assertEquals(-1, home.selectedIndex);
        assertFalse(list.isItemChecked(0));

        // Its minimum app version is 99: the update dialog, and the list takes taps again.
        MainStart.tapRow(list, 3);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // After the update dialog isReady is true and the progress bar is gone, so the list takes
        // taps again.
        assertTrue(home.isReady);
        assertEquals(View.GONE, home.progressBar.getVisibility());
        dialog.findViewById(R.id.upd_button).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The update button opens a market details URI for this app's package, and the list screen
        // stays in place.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        TestHost.pass(500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.place_frag) instanceof HomeFragment);
    }

    @Test
    public void aDemoEventListedByTheServerOnlyShowsTheAboutDialog() throws Exception {
        // Event 100103 is renamed 999903 in the saved list before start, and that row opens only
        // the about dialog.
        MainStart.saveEvents(MainStart.ask("evtReq").replace("\"100103\"", "\"999903\""));
        MainActivity main = MainStart.start("srv1.gamehost.example", 27701, false);
        MainStart.tapRow((ListView) main.findViewById(R.id.event_list), 2);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_about_web), ((TextView) about.findViewById(R.id.dialog_title)).getText().toString());
        about.findViewById(R.id.cancel_btn).performClick();
        assertFalse(about.isShowing());
        // After the about dialog is cancelled, isReady is true again.
        assertTrue(((HomeFragment) main.getSupportFragmentManager().findFragmentByTag("FragEvent")).isReady);
    }

    @Test
    public void fiveQuickTapsOnThePlaceTabToggleDebugModeWhichOpensEventsUnderWay() throws Exception {
        MainActivity main = MainStart.start();
        View tab = main.findViewById(R.id.res_other);
        for (int i = 0; i < 4; i++) {
            tab.performClick();
            TestHost.pass(200);
        }
        // Too slow: the count starts again.
        TestHost.pass(2500);
        tab.performClick();
        assertFalse(Dialogs.hasPremiumAccess);
        for (int i = 0; i < 4; i++) {
            tab.performClick();
            TestHost.pass(200);
        }
        // That tap plus four more, 200 ms apart, make five quick taps, which turn the flag on.
        assertTrue(Dialogs.hasPremiumAccess);
        assertTrue(main.toolbar.getMenu().findItem(R.id.action_debug).isVisible());

        // Row 0, refused in the test above, now opens its seat screen with premium access on.
        MainStart.tapRow((ListView) main.findViewById(R.id.event_list), 0);
        MainStart.until(() -> MainStart.shown(main) instanceof SeatFragment);
        assertTrue(MainStart.shown(main) instanceof SeatFragment);

        // Five more quick taps turn the flag back off.
        for (int i = 0; i < 5; i++) {
            tab.performClick();
            TestHost.pass(200);
        }
        assertFalse(Dialogs.hasPremiumAccess);
    }
}
