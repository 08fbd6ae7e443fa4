/*
 * Drives MainActivity under Robolectric through the banner area of the animation screen.
 * SavedPlace seeds an event and starts the activity. Each test then reads the log, the app's files
 * directory and the BANNERS_STATUS preference set to see which banner images were asked for, saved
 * and marked. The tap and fling helpers dispatch raw MotionEvents, so BannerFragment's own gesture
 * handling sees real touches. The browser helper registers an https VIEW handler, so a tapped
 * banner's link can resolve to a started activity that the shadow records. Time only moves through
 * TestHost.pass, so every wait on a download, slide or reload relies on those passes coming in
 * order.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/** The event's banners on the animation screen. */
@RunWith(RobolectricTestRunner.class)
public class BannersTest {

    @Test
    public void bannersAreLoadedSwipedAndATapOpensTheLinkAndLogsIt() throws Exception {
        SavedPlace.seed("100102", 2);
        // The mark is taken before start, so logSince covers the banner requests made while the
        // activity starts up.
        long mark = MainStart.logMark();
        MainActivity a = SavedPlace.start(3000).get();
        // Registered before any tap, so the link intent has an activity to resolve to when a
        // banner is tapped.
        browser(a);

        String log = MainStart.logSince(mark);
        // The path names the event id and the banner's 1-based number, so banner 1 of event 100102
        // is 100102_banner1.jpg.
        assertTrue(log, log.contains("GET /v1/AUTH_YOUR_PROJECT_ID/bannieres/100102_banner1.jpg"));
        assertTrue(log, log.contains("GET /v1/AUTH_YOUR_PROJECT_ID/bannieres/100102_banner2.jpg"));
        // The saved file drops the event prefix and keeps only the number: banner2.jpg.
        assertTrue(new File(a.getFilesDir(), "banner2.jpg").isFile());
        // Each entry is OK_ or KO_ followed by the banner number. If the key is missing,
        // getStringSet returns null and the TreeSet copy throws, so the test fails when no status
        // was saved.
        assertEquals(new TreeSet<>(Set.of("OK_1", "OK_2")), new TreeSet<>(
                PreferenceManager.getDefaultSharedPreferences(a).getStringSet("BANNERS_STATUS", null)));
        BannerFragment f = (BannerFragment) a.getSupportFragmentManager().findFragmentByTag("FragOther");
        assertEquals(2, f.bannerBitmaps.size());

        // The front view starts on banner 1, which links to pub4. After a left fling the back view
        // holds banner 2, which links to pub5.
        tap(f.bannerFront);
        assertEquals("https://www.site.example/pub4", shadowOf(a).getNextStartedActivity().getDataString());
        fling(f.bannerFront, false);
        tap(f.bannerBack);
        assertEquals("https://www.site.example/pub5", shadowOf(a).getNextStartedActivity().getDataString());
        // The pass lets both tap logs go out before the log is read again. Each BanLog line
        // carries the event id and the number of the tapped banner.
        TestHost.pass(1500);
        log = MainStart.logSince(mark);
        assertTrue(log, log.contains("<- BanLog \"100102\" \"D7__\" \"1\" \""));
        assertTrue(log, log.contains("<- BanLog \"100102\" \"D7__\" \"2\" \""));
        // from 10 s after a swipe they go on in turn by themselves
        int before = f.slideCounter;
        // 10500 ms is just past the 10 s that follow the swipe, so at least one automatic slide
        // must have raised slideCounter.
        TestHost.pass(10500);
        assertTrue(f.slideCounter > before);
    }

    @Test
    public void bannerStatusesCountLikeTheFilesAndOnlyFailedOnesAreFetchedAgain() throws Exception {
        SavedPlace.seed("100102", 0);
        // the event's saved list names four banners; the file host has the first two; the third
        // links to the site itself
        String events = storage.LogoStore.readFile(org.robolectric.RuntimeEnvironment.getApplication(), "evtreq.json")
                .replace("\"https://www.site.example/pub5\"]", "\"https://www.site.example/pub5\",\"https://www.site.example\",\"https://www.site.example/pub9\"]");
        SavedPlace.write("evtreq.json", events);
        // CONTEXT_VALID is cleared, and the test itself picks the event and then the seat.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("CONTEXT_VALID", false).commit();
        MainActivity a = SavedPlace.start(1000, true).get();
        a.onEventSelected(1);
        TestHost.pass(1000);
        // The mark is taken after event selection, so the log checked below only covers what
        // follows the seat choice.
        long mark = MainStart.logMark();
        // The seat saved under CMD_INFO_PLACE is passed back. An empty string is used if none was
        // saved.
        a.onSeatSelected(PreferenceManager.getDefaultSharedPreferences(a).getString("CMD_INFO_PLACE", ""));
        TestHost.pass(4500);

        String log = MainStart.logSince(mark);
        // All four are requested and all four files exist, even banner 4, whose status ends as
        // KO_4. A file on disk does not by itself mean that the fetch succeeded.
        for (int i = 1; i <= 4; i++) {
            assertTrue(log, log.contains("bannieres/100102_banner" + i + ".jpg"));
            assertTrue(new File(a.getFilesDir(), "banner" + i + ".jpg").isFile());
        }
        assertEquals(new TreeSet<>(Set.of("OK_1", "OK_2", "OK_3", "KO_4")), new TreeSet<>(
                PreferenceManager.getDefaultSharedPreferences(a).getStringSet("BANNERS_STATUS", null)));
        // the reloads, every 2 s, ask again for banner 4 alone
        assertTrue(log, log.split("bannieres/100102_banner4.jpg").length > 2);
        assertEquals(log, 2, log.split("bannieres/100102_banner3.jpg").length);
    }

    @Test
    public void aSwipeBackRightAfterTheNewBannersCameShowsTheLastOneWithItsLink() throws Exception {
        SavedPlace.seed("100102", 2);
        MainActivity a = SavedPlace.start(500).get();
        browser(a);
        // the new banners came and were put in place
        MainStart.until(() -> a.bannersDownload.getStatus() == android.os.AsyncTask.Status.FINISHED);
        BannerFragment f = (BannerFragment) a.getSupportFragmentManager().findFragmentByTag("FragOther");

        // A fling to the right, made just after the swap, brings the last banner into the back
        // view with its own link, pub5. The front view keeps pub4.
        fling(f.bannerFront, true);
        tap(f.bannerBack);
        assertEquals("https://www.site.example/pub5", shadowOf(a).getNextStartedActivity().getDataString());
        tap(f.bannerFront);
        assertEquals("https://www.site.example/pub4", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** Files decoded as a phone decodes them: an empty file gives no image. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBannerFileThatNoLongerReadsKeepsTheOthersWithTheirLinks() throws Exception {
        SavedPlace.seed("100102", 0);
        // banner 1's file was cut short when it was saved; banner 2 is still to be fetched
        SavedPlace.write("banner1.jpg", "");
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putStringSet("BANNERS_STATUS", Set.of("OK_1", "KO_2")).commit();
        MainActivity a = SavedPlace.start(5000).get();
        browser(a);
        // banner 2 came, was put in the back view before the slide and goes with its own link
        BannerFragment f = (BannerFragment) a.getSupportFragmentManager().findFragmentByTag("FragOther");
        // The back view still opens pub5, so banner 2's link stays paired with banner 2 although
        // banner 1 has no image.
        tap(f.bannerBack);
        assertEquals("https://www.site.example/pub5", shadowOf(a).getNextStartedActivity().getDataString());

        // the screen opened again reads the same files
        a.findViewById(com.syvivio.upixarena.R.id.res_other).performClick();
        TestHost.pass(500);
        a.findViewById(com.syvivio.upixarena.R.id.res_cmap).performClick();
        TestHost.pass(4500);
        // The tab round trip replaced the fragment, so it is looked up again before the second
        // tap.
        f = (BannerFragment) a.getSupportFragmentManager().findFragmentByTag("FragOther");
        tap(f.bannerBack);
        assertEquals("https://www.site.example/pub5", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEventWithoutAdsAndAnUnreadableDefaultBannerShowsTheScreenWithTheDefaultLink() throws Exception {
        SavedPlace.seed("100102", 0);
        // the event has no ad list; the default banner's file was cut short when it was saved
        SavedPlace.write("evtreq.json", storage.LogoStore.readFile(org.robolectric.RuntimeEnvironment.getApplication(), "evtreq.json")
                .replace("[\"https://www.site.example/pub4\",\"https://www.site.example/pub5\"]", "null"));
        // With the ad list set to null, only the default banner is left to show, and its file
        // reads as empty.
        SavedPlace.write("banner1.jpg", "");
        MainActivity a = SavedPlace.start(2000).get();
        browser(a);

        // banner_1a still carries the default link, so the screen works even though its image did
        // not decode.
        tap(a.findViewById(com.syvivio.upixarena.R.id.banner_1a));
        assertEquals("https://default-banner.example", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPauseStopsEveryBannerReloadThatWasScheduled() throws Exception {
        SavedPlace.seed("100102", 0);
        // banner 4 is not on the file host: it is asked for again every 2 s
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putStringSet("BANNERS_STATUS", Set.of("OK_1", "OK_2", "KO_4")).commit();
        // The controller is kept so the test can pause the activity later.
        org.robolectric.android.controller.ActivityController<MainActivity> c = SavedPlace.start(1000);
        MainActivity a = c.get();
        MainStart.until(() -> a.bannersDownload.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // as a download that ends schedules it too
        a.BannersCompleteDownload(2000);
        // The pause must drop both the reload that the finished download scheduled and the one
        // added by hand just above.
        c.pause();

        long mark = MainStart.logMark();
        // 5000 ms spans two 2 s reload periods, so any reload still scheduled would have logged
        // banner4.jpg.
        TestHost.pass(5000);
        assertFalse(MainStart.logSince(mark).contains("banner4.jpg"));
    }

    /** The phone has a browser. */
    private static void browser(MainActivity a) {
        // Only the https VIEW filter with CATEGORY_DEFAULT matters here, since implicit intents
        // only match activities that declare the default category.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    private static void tap(View v) {
        // DOWN and UP at the same point, 50 ms apart, read as a tap rather than a move. The 500 ms
        // pass lets the click and any posted work run.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 50, 0));
        TestHost.pass(500);
    }

    /** A quick swipe to the left, or back to the right. */
    private static void fling(View v, boolean back) {
        long t = SystemClock.uptimeMillis();
        // back reverses the x path: 50 to 300 is a swipe to the right, and 300 to 50 is one to the
        // left. Either way the finger covers 250 px in 50 ms.
        int[] x = back ? new int[]{50, 100, 200, 300} : new int[]{300, 200, 100, 50};
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x[0], 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x[1], 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x[2], 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x[3], 50, 0));
        // 800 ms lets the work posted by the gesture run before the next step reads the views.
        TestHost.pass(800);
    }
}
