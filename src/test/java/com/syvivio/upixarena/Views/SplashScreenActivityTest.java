/*
 * Checks what the launcher activity does at start: the version label it shows, the event list and
 * actor logos it saves before handing over to MainActivity, and the update dialog shown to an app
 * older than the server's version. Each test first writes the TUTO_DONE preference, then builds
 * the activity, then polls for the next started screen. The last test drives EvtReqTask against a
 * local socket server to check the byte framing of a logo request when the device's locale is
 * Arabic.
 */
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

import com.syvivio.upixarena.Controllers.EvtReqListener;
import com.syvivio.upixarena.Controllers.EvtReqTask;
import com.syvivio.upixarena.Model.HostRotator;
import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The start, from the launcher activity, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private SplashScreenActivity startSplash(boolean tutoDone) {
        // commit() writes synchronously, so the flag is stored before the activity below reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TUTO_DONE", tutoDone).commit();
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    /** Lets the splash run until it starts its next screen. */
    private static ShadowActivity.IntentForResult nextScreen(SplashScreenActivity splash) {
        // Polls up to 100 times, calling TestHost.pass(200) between polls, and gives null if no
        // activity was started by then.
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
        // The label is compared as an exact string, so any change to how the version is formatted
        // fails this test.
        assertEquals("1.0 (37)", label.getText().toString());
    }

    @Test
    public void startFetchesTheEventsAndLogosThenShowsTheEventList() throws Exception {
        SplashScreenActivity splash = startSplash(true);
        // If no screen was started, nextScreen gives null and this line throws
        // NullPointerException rather than failing an assertion.
        Intent next = nextScreen(splash).intent;
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EVENT_REQ_DONE", false));
        // The default is true, so this passes only if the extra is present and false.
        assertTrue(!next.getBooleanExtra("RETRY_EVT_REQ", true));
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "evtreq.json").toPath()), "UTF-8");
        assertTrue(saved.contains("\"mEventId\":\"100101\""));
        // Allows time for the logo files to be written after the next screen has already been
        // requested.
        TestHost.pass(1000);
        // The actor logos of the events that need them are saved as <name>.logo.
        assertTrue(new File(app.getFilesDir(), "lions.logo").length() > 0);
        assertTrue(new File(app.getFilesDir(), "bolides.logo").length() > 0);
        // The default 0 means the check passes only if a positive time was stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("VERSION_LAST_CHECK", 0) > 0);

        // MainActivity is built with the splash's intent, so it receives the EVENT_REQ_DONE and
        // RETRY_EVT_REQ extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestHost.pass(1500);
        ListView list = main.findViewById(R.id.event_list);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void anAppOlderThanTheServersVersionGetsTheUpdateDialog() {
        // Set before the activity starts, so its version check compares 36 with the server's
        // version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 36;
        SplashScreenActivity splash = startSplash(true);
        // With the update dialog shown no screen is started, so all 100 polls run before null
        // comes back.
        assertNull(nextScreen(splash));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.dialog_rate_and_like_dl));
        // Dismissing the update dialog closes the app.
        dialog.findViewById(R.id.dialog_rate_and_like_diss).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aLogoRequestFrameCountsTheBytesSentInAsciiDigits() throws Exception {
        // Kept so the finally block can restore it and later tests do not run in Arabic.
        Locale locale = Locale.getDefault();
        // An Arabic phone; the event server lists an actor with an accented name.
        Locale.setDefault(new Locale("ar"));
        // Port 0 lets the system pick a free port, which is read back below.
        try (ServerSocket server = new ServerSocket(0)) {
            FutureTask<String> logoRequest = new FutureTask<>(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    // Skips the events request: a five-digit zero-padded length, a space, then the
                    // body, so 6 bytes of "evtReq" give "00006 evtReq", 12 bytes.
                    in.readNBytes("00006 evtReq".length());
                    // "É" takes two bytes in UTF-8, so the frame's byte count is larger than its
                    // character count.
                    byte[] events = "[{\"mEvtStatus\":\"1\",\"mActor1Name\":\"\u00c9clairs\",\"mActor2Name\":\"\"}]".getBytes(StandardCharsets.UTF_8);
                    // The answer's length prefix is the plain decimal byte count and a space,
                    // without zero padding.
                    out.write((events.length + " ").getBytes(StandardCharsets.US_ASCII));
                    out.write(events);
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    // The closing quote of the actor name is written, then the count reaches 2 and
                    // the loop ends without reading any further byte.
                    for (int quotes = 0, b; quotes < 2 && (b = in.read()) >= 0; quotes += b == '"' ? 1 : 0) frame.write(b);
                    // Answers with a two-byte body so that the task's read of its reply completes.
                    out.write("2 ko".getBytes(StandardCharsets.US_ASCII));
                    return frame.toString(StandardCharsets.UTF_8);
                }
            });
            new Thread(logoRequest).start();
            // The host and port are overwritten so the task connects to the socket server above.
            HostRotator rotator = new HostRotator(0);
            rotator.host = "127.0.0.1";
            rotator.port = server.getLocalPort();
            new EvtReqTask(new EvtReqListener() {
                public void PostExecuteEvtReq(Boolean result) { }
                public void ProgressEvtReqOK() { }
                public void PostExecuteEvtReqInBackground(Boolean result) { }
            }, rotator, app, false).doInBackground(new Void[0]);
            String body = "actorLogoReq \"\u00e9clairs\"";
            // The name is expected in lower case; "actorLogoReq \"éclairs\"" is 22 characters but
            // 23 bytes, so only a prefix of "00023 " in ASCII digits passes.
            assertEquals(String.format(Locale.ROOT, "%05d ", body.getBytes(StandardCharsets.UTF_8).length) + body,
                    logoRequest.get(5, TimeUnit.SECONDS));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
