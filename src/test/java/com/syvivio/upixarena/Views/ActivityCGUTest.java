/*
 * Runs the terms screen in its two modes. Started for a result by the splash on first launch,
 * accepting returns RESULT_OK, stores TUTO_DONE and lets the splash go on to MainActivity. Opened
 * with IS_FROM_MAIN, the accept switch is hidden, the agree button opens the terms page in a
 * browser and the decline button only finishes.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The terms screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCGUTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void acceptingTheTermsStoresTutoDoneAndTheSplashGoesOn() {
        // A splash built on fresh app state asks for the terms within 500 ms.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        TestHost.pass(500);
        ShadowActivity.IntentForResult terms = shadowOf(splash.get()).getNextStartedActivityForResult();
        assertEquals(ActivityCGU.class.getName(), terms.intent.getComponent().getClassName());
        // The splash is paused and stopped, as it would be while the terms activity covers it; it
        // is restarted and resumed once the result is back.
        splash.pause().stop();

        ActivityCGU cgu = Robolectric.buildActivity(ActivityCGU.class, terms.intent).setup().get();
        assertEquals(View.VISIBLE, cgu.acceptSwitch.getVisibility());
        // On first launch the decline button is invisible rather than gone, so it still takes its
        // place in the layout.
        assertEquals(View.INVISIBLE, cgu.declineButton.getVisibility());
        cgu.acceptSwitch.performClick();
        assertTrue(cgu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cgu).getResultCode());

        // The result code and intent recorded on the terms activity are handed to the splash by
        // hand, and TUTO_DONE must be stored right after.
        shadowOf(splash.get()).receiveResult(terms.intent, shadowOf(cgu).getResultCode(), shadowOf(cgu).getResultIntent());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("TUTO_DONE", false));
        splash.restart().resume();
        Intent next = null;
        // Polls up to 100 passes of 200 ms, giving the splash up to 20 s to start MainActivity.
        for (int i = 0; i < 100 && next == null; i++) {
            TestHost.pass(200);
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void fromTheMenuTheTermsOnlyCloseAndTheLinkOpensTheTermsPage() {
        // A browser is installed.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The browser handler is registered for the exact terms-page URI, built from the cgu_page
        // resource.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/" + app.getString(R.string.cgu_page))), browser);

        ActivityCGU cgu = Robolectric.buildActivity(ActivityCGU.class,
                new Intent(app, ActivityCGU.class).putExtra("IS_FROM_MAIN", true)).setup().get();
        assertEquals(View.INVISIBLE, cgu.acceptSwitch.getVisibility());
        // From the menu, button_cgu_agree opens the terms page instead of accepting, and the
        // activity stays open.
        cgu.findViewById(R.id.button_cgu_agree).performClick();
        Intent opened = shadowOf(cgu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://game.example/" + app.getString(R.string.cgu_page), opened.getDataString());
        assertFalse(cgu.isFinishing());

        cgu.findViewById(R.id.button_cgu_decline).performClick();
        assertTrue(cgu.isFinishing());
        // Decline finishes the activity without setting a result intent.
        assertNull(shadowOf(cgu).getResultIntent());
    }
}
