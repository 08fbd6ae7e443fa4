package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** J1: the start, from the launcher activity, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private SplashScreenActivity startSplash(boolean tutoDone) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TUTO_DONE", tutoDone).commit();
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    /** Lets the splash run until it starts its next screen. */
    private static ShadowActivity.IntentForResult nextScreen(SplashScreenActivity splash) {
        for (int i = 0; i < 100; i++) {
            ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
            if (next != null) return next;
            TestHost.pass(200);
        }
        return null;
    }

    @Test
    public void launcherShowsVersionLabel() {
        SplashScreenActivity activity = startSplash(false);
        TextView label = activity.findViewById(R.id.textView_version_name);
        assertEquals("1.0 (37)", label.getText().toString());
    }

    @Test
    public void startFetchesTheEventsAndLogosThenShowsTheEventList() throws Exception {
        SplashScreenActivity splash = startSplash(true);
        Intent next = nextScreen(splash).intent;
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EVENT_REQ_DONE", false));
        assertTrue(!next.getBooleanExtra("RETRY_EVT_REQ", true));
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "evtreq.json").toPath()), "UTF-8");
        assertTrue(saved.contains("\"mEventId\":\"100101\""));
        TestHost.pass(1000);
        // The actor logos of the events that need them are saved as <name>.logo.
        assertTrue(new File(app.getFilesDir(), "lions.logo").length() > 0);
        assertTrue(new File(app.getFilesDir(), "bolides.logo").length() > 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("VERSION_LAST_CHECK", 0) > 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestHost.pass(1500);
        ListView list = main.findViewById(R.id.event_list);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void anAppOlderThanTheServersVersionGetsTheUpdateDialog() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 36;
        SplashScreenActivity splash = startSplash(true);
        assertNull(nextScreen(splash));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.dialog_rate_and_like_dl));
        // Dismissing the update dialog closes the app.
        dialog.findViewById(R.id.dialog_rate_and_like_diss).performClick();
        assertTrue(splash.isFinishing());
    }
}
