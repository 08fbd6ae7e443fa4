package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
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

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/** J7: the event's banners on the animation screen. */
@RunWith(RobolectricTestRunner.class)
public class BannersTest {

    @Test
    public void bannersAreLoadedSwipedAndATapOpensTheLinkAndLogsIt() throws Exception {
        SavedPlace.seed("100102", 2);
        long mark = MainStart.logMark();
        MainActivity a = SavedPlace.start(3000).get();
        // the phone has a browser
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);

        String log = MainStart.logSince(mark);
        assertTrue(log, log.contains("GET /v1/AUTH_YOUR_PROJECT_ID/bannieres/100102_banner1.jpg"));
        assertTrue(log, log.contains("GET /v1/AUTH_YOUR_PROJECT_ID/bannieres/100102_banner2.jpg"));
        assertTrue(new File(a.getFilesDir(), "banner2.jpg").isFile());
        assertEquals(new TreeSet<>(Set.of("OK_1", "OK_2")), new TreeSet<>(
                PreferenceManager.getDefaultSharedPreferences(a).getStringSet("BANNERS_STATUS", null)));
        BannerFragment f = (BannerFragment) a.getSupportFragmentManager().findFragmentByTag("FragOther");
        assertEquals(2, f.bannerBitmaps.size());

        tap(f.bannerFront);
        assertEquals("https://www.site.example/pub4", shadowOf(a).getNextStartedActivity().getDataString());
        fling(f.bannerFront);
        tap(f.bannerBack);
        assertEquals("https://www.site.example/pub5", shadowOf(a).getNextStartedActivity().getDataString());
        TestHost.pass(1500);
        log = MainStart.logSince(mark);
        assertTrue(log, log.contains("<- BanLog \"100102\" \"D7__\" \"1\" \""));
        assertTrue(log, log.contains("<- BanLog \"100102\" \"D7__\" \"2\" \""));
        // from 10 s after a swipe they go on in turn by themselves
        int before = f.slideCounter;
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
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("CONTEXT_VALID", false).commit();
        MainActivity a = SavedPlace.start(1000, true).get();
        a.onEventSelected(1);
        TestHost.pass(1000);
        long mark = MainStart.logMark();
        a.onSeatSelected(PreferenceManager.getDefaultSharedPreferences(a).getString("CMD_INFO_PLACE", ""));
        TestHost.pass(4500);

        String log = MainStart.logSince(mark);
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

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 50, 0));
        TestHost.pass(500);
    }

    /** A quick swipe to the left. */
    private static void fling(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        TestHost.pass(800);
    }
}
