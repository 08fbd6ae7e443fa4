/*
 * Robolectric tests of the satisfaction poll that MainActivity opens, with request code 130, after
 * slot 1's sequence returns RESULT_OK from the full screen. answer() runs the poll with a single
 * tap and returns its result intent. Each face gives its own POLLRES value, and quitting gives no
 * result. The tests then pass that result back to MainActivity and read the stub servers' log,
 * from the byte length marked just before, to see whether a pollRes line was sent.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** The satisfaction poll after a completed animation, its answer sent as pollRes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPollResTest {

    /**
     * The stub servers write every exchange to this log. The tests note its length first and read
     * only what comes after it.
     */
    static final File LOG = new File("stubs/servers/target/stubs.log");

    /**
     * Reads everything from byte offset mark to the end of the log as UTF-8 text.
     */
    static String logSince(long mark) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(LOG, "r")) {
            byte[] b = new byte[(int) (f.length() - mark)];
            f.seek(mark);
            f.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    /** The poll MainActivity opens once slot 1's sequence (one that asks for it) came back completed. */
    static ShadowActivity.IntentForResult pollAfterTheAnimation(MainActivity main) {
        // The full screen for slot 1 is answered with RESULT_OK, which makes MainActivity start
        // the poll.
        ShadowActivity.IntentForResult full = ActivityFullScreenTest.choose(main, 1);
        shadowOf(main).receiveResult(full.intent, Activity.RESULT_OK, new Intent());
        return ActivityFullScreenTest.started(main, 0);
    }

    /** The poll's answer to a tap on the button with this id; null when it gave none. */
    static Intent answer(Intent poll, int button) {
        ActivityPollRes a = Robolectric.buildActivity(ActivityPollRes.class, poll).setup().get();
        a.findViewById(button).performClick();
        assertTrue(a.isFinishing());
        // Only a RESULT_OK finish carries an answer, so any other result code returns null.
        return shadowOf(a).getResultCode() == Activity.RESULT_OK ? shadowOf(a).getResultIntent() : null;
    }

    @Test
    public void theHappyFaceIsSentAsPollResWithTheSeat() throws Exception {
        ActivityFullScreenTest.seat(30, false, ActivityFullScreenTest.seq(1, -1, "screen", true, "500,500", "\"#FF0000\",\"#00FF00\""));
        MainActivity main = SavedPlace.start(1500).get();
        ShadowActivity.IntentForResult poll = pollAfterTheAnimation(main);
        assertEquals(130, poll.requestCode);
        Intent answer = answer(poll.intent, R.id.btn27);
        // The mark is taken just before the answer is delivered, so only what that delivery causes
        // is searched.
        long mark = LOG.length();
        shadowOf(main).receiveResult(poll.intent, Activity.RESULT_OK, answer);
        // The expected line carries the sequence name, event id, stand, seat, two empty fields and
        // the answer "1" last.
        String sent = "<- pollRes \"100109_01\" \"100109\" \"Tribune Nord\" \"B_5\" \"\" \"\" \"1\"";
        // The send does not finish inside receiveResult, so the log is checked every 100 ms, for
        // up to 5 s, until the line appears.
        for (int i = 0; i < 50 && !logSince(mark).contains(sent); i++) TestHost.pass(100);
        assertTrue(logSince(mark), logSince(mark).contains(sent));
    }

    @Test
    public void eachFaceGivesItsOwnAnswerAndQuitGivesNoneAndSendsNothing() throws Exception {
        ActivityFullScreenTest.seat(30, false, ActivityFullScreenTest.seq(1, -1, "screen", true, "500,500", "\"#FF0000\",\"#00FF00\""));
        MainActivity main = SavedPlace.start(1500).get();
        ShadowActivity.IntentForResult poll = pollAfterTheAnimation(main);
        // Each face button maps to one value: btn27 gives "1", btn29 gives "0" and btn31 gives
        // "2".
        assertEquals("1", answer(poll.intent, R.id.btn27).getStringExtra("POLLRES"));
        assertEquals("0", answer(poll.intent, R.id.btn29).getStringExtra("POLLRES"));
        assertEquals("2", answer(poll.intent, R.id.btn31).getStringExtra("POLLRES"));
        assertNull(answer(poll.intent, R.id.btnQuit));
        long mark = LOG.length();
        // A cancelled poll is handed back with no intent. After 1.5 s, no pollRes line for this
        // sequence may be in the log.
        shadowOf(main).receiveResult(poll.intent, Activity.RESULT_CANCELED, null);
        TestHost.pass(1500);
        assertFalse(logSince(mark).contains("pollRes \"100109_01\""));
    }
}
