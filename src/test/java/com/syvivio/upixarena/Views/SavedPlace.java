package com.syvivio.upixarena.Views;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.syvivio.upixarena.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test host part for the animation screen: the state the app itself leaves after a seat was
 * validated (preferences, evtreq.json, pixseq.json from the stand-in), then MainActivity as the
 * splash screen opens it.
 */
final class SavedPlace {

    private SavedPlace() {
    }

    /** The seat "Tribune Nord", row D, place 7 (a seat no other test uses) of the event, saved with its banners not yet loaded. */
    static void seed(String evtId, int banners) throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        String place = "dataReq \"" + evtId + "\" \"Tribune Nord\" \"D_7\" \"\" \"\"";
        List<String> data = MainStart.askAll(place);
        List<String> seqs = new ArrayList<>();
        for (int i = 2; i < data.size(); i += 2) {
            String s = data.get(i);
            seqs.add(s.substring(1, s.length() - 2));
        }
        write("pixseq.json", "[" + String.join(",", seqs) + "]");
        write("evtreq.json", MainStart.ask("evtReq"));
        java.util.HashSet<String> status = new java.util.HashSet<>();
        for (int i = 1; i <= banners; i++) status.add("KO_" + i);
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("TUTO_DONE", true).putLong("VERSION_LAST_CHECK", System.currentTimeMillis() / 1000)
                .putBoolean("EVENT_SELECTED", true).putString("EVT_ID", evtId).putString("ARENA_NAME", "STADE01")
                .putBoolean("PLACE_SELECTED", true).putString("TRIB_NAME", "Tribune Nord")
                .putString("DESC1", "Rang").putString("DESC1_VAL", "D").putString("DESC2", "Place").putString("DESC2_VAL", "7")
                .putString("DESC3", "").putString("DESC3_VAL", "").putString("DESC4", "").putString("DESC4_VAL", "")
                .putString("CMD_INFO_PLACE", place).putString("CMD_EVT_STATUS", "evtStatusReq \"" + evtId + "\" \"")
                .putLong("EVT_LAST_UPDATE", Long.parseLong(MainStart.ask("evtStatusReq \"" + evtId + "\" \"STADE01\"")))
                .putLong("EVT_STATUS_LAST_QUERY", System.currentTimeMillis() / 1000)
                .putBoolean("CONTEXT_VALID", true).putLong("CONTEXT_DATE_MS", System.currentTimeMillis())
                .putStringSet("BANNERS_STATUS", status).commit();
    }

    static void write(String name, String text) throws IOException {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath(),
                text.getBytes(StandardCharsets.UTF_8));
    }

    /** MainActivity with the splash screen's extras after a saved place, run for ms. */
    static ActivityController<MainActivity> start(long ms) {
        return start(ms, false);
    }

    /** eventReqDone: as the splash screen opens it without a saved place, on the event list. */
    static ActivityController<MainActivity> start(long ms, boolean eventReqDone) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("EVENT_REQ_DONE", eventReqDone).putExtra("RETRY_EVT_REQ", false)
                .putExtra("CURRENT_ROOM", "srv1.gamehost.example").putExtra("CURRENT_DOOR", 27701)
                .putExtra("VERSION_MIN", -99).putExtra("TUNNEL", false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        TestHost.pass(ms);
        return c;
    }

    /** Runs the app until the activity asked for another one, at most ms. */
    static Intent nextStarted(MainActivity a, long ms) {
        for (long t = 0; t < ms; t += 100) {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null) return i;
            TestHost.pass(100);
        }
        return shadowOf(a).getNextStartedActivity();
    }

    /** The shown dialog holding a text view with this id, or null. */
    static android.widget.TextView dialogText(int id) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.view.View v = d.isShowing() ? d.findViewById(id) : null;
            if (v != null) return (android.widget.TextView) v;
        }
        return null;
    }
}
