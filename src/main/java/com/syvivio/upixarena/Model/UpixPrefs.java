/*
 * Holds the app's place selection, current event and picture-sequence state as public fields,
 * mirrored from the default SharedPreferences of the given context. Load methods copy stored
 * values into fields, and saveSelectionCommands builds request command strings from those fields
 * and writes them back. Every method returns without effect, or with a default, when context is
 * null. invalidateContext clears the stored validity flags and notifies the owning activity
 * through ContextInvalidationListener.
 */
package com.syvivio.upixarena.Model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import storage.LogoStore;

import java.io.IOException;
import java.util.Set;

public final class UpixPrefs {
    public final ContextInvalidationListener listener;
    public final Context context;
    /**
     * The suffixes 1 to 4 name the four sequence slots that loadPixSeq fills from PixSeqManager.
     */
    public int seqLevel1, seqLevel2, seqLevel3, seqLevel4;
    public int seqCount1, seqCount2, seqCount3, seqCount4;
    public int seqValue1, seqValue2, seqValue3, seqValue4;
    public String pix1File, pix2File, pix3File, pix4File;

    /**
     * Filled from preferences by loadPlaceSettings with empty-string defaults;
     * saveSelectionCommands relies on the desc values being non-null.
     */
    public String tribName, desc1, desc2, desc3, desc4,
            desc1Val, desc2Val, desc3Val, desc4Val,
            cmdInfoPlace;
    public String seqName1, seqName2, seqName3, seqName4;
    public String seqCode1, seqCode2, seqCode3, seqCode4;
    public String seqLabel1, seqLabel2, seqLabel3, seqLabel4;

    /**
     * The activity must implement ContextInvalidationListener, or the cast throws
     * ClassCastException.
     */
    public UpixPrefs(Activity activity, Context ctx) {
        this.context = ctx;
        this.listener = (ContextInvalidationListener) activity;

    }

    public String describe() {
        String ret = "";

        // Reloads currentEvent first, so describe also replaces that field, possibly with null.
        loadCurrentEvent();
        if (currentEvent != null) {
            ret = ret + "ID >" + currentEvent.getmEventId() + "<";
            ret = ret + "\nLabel >" + currentEvent.getmEvtLabel() + "<";
            ret = ret + "\nDate >" + currentEvent.getmEvtDate() + "<";
            ret = ret + "\nArena >" + currentEvent.getmArenaName() + "<";
        } else {
            ret = ret + "ID ?";
        }
        if (null == context) {
            return ret;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Each value is bracketed by > and <, and a missing key shows as ?.
        ret = ret + "\nTicket1 >" + pref.getString("DESC1", "?") + "< >" + pref.getString("DESC1_VAL", "?") + "<";
        ret = ret + "\nTicket2 >" + pref.getString("DESC2", "?") + "< >" + pref.getString("DESC2_VAL", "?") + "<";
        ret = ret + "\nTicket3 >" + pref.getString("DESC3", "?") + "< >" + pref.getString("DESC3_VAL", "?") + "<";
        ret = ret + "\nTicket4 >" + pref.getString("DESC4", "?") + "< >" + pref.getString("DESC4_VAL", "?") + "<";

        ret = ret + "\n";
        return ret;
    }

    /**
     * Starts as an empty Event; loadCurrentEvent replaces it and sets it to null when no stored id
     * matches.
     */
    public Event currentEvent = new Event();

    public void saveSelectionCommands() {
        if (null == context) {
            return;
        }
        loadCurrentEvent();
        // Loading place settings first guarantees that tribName and the desc values reflect
        // storage and are non-null.
        loadPlaceSettings();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("PLACE_SELECTED", true);
        String cmdEvtId = pref.getString("EVT_ID", "");
        String cmdEventStatus = "evtStatusReq \"" + cmdEvtId + "\" \"";
        // Example: id E1, tribName North, desc values "Row A", "12", "", "5" give dataReq "E1"
        // "North" "Row_A_12" "" "5"; desc1 and desc2 share one quoted field joined by an
        // underscore.
        String cmd = "dataReq \"" + cmdEvtId + "\" \"" + tribName + "\" \"";
        if (desc1Val.length() > 0) {
            cmd = cmd + desc1Val.replaceAll(" ", "_") + "_";
        }
        if (desc2Val.length() > 0) {
            cmd = cmd + desc2Val.replaceAll(" ", "_");
        }
        cmd += "\" \"";
        if (desc3Val.length() > 0) {
            cmd = cmd + desc3Val.replaceAll(" ", "_");
        }
        cmd += "\" \"";
        if (desc4Val.length() > 0) {
            cmd = cmd + desc4Val.replaceAll(" ", "_");
        }
        cmd += "\"";

        // Also stores the command in the cmdInfoPlace field; apply() writes asynchronously.
        editor.putString("CMD_INFO_PLACE", cmdInfoPlace = cmd);
        editor.putString("CMD_EVT_STATUS", cmdEventStatus);
        editor.apply();

    }

    // context must be set!

    public boolean isContextValid() {
        if (null == context) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing flag counts as invalid here.
        return pref.getBoolean("CONTEXT_VALID", false);
    }

    public void invalidateContext() {
        if (null == context) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // A missing flag counts as valid here, and an already false flag returns early, so the
        // listener fires once per change to invalid.
        if (!pref.getBoolean("CONTEXT_VALID", true)) {
            return;
        }
        seqValue1 = -1;
        seqValue2 = -1;
        seqValue3 = -1;
        seqValue4 = -1;
        editor.putBoolean("CONTEXT_VALID", false);
        editor.putBoolean("NEW_EVENT", false);
        editor.putBoolean("KEY_VALIDATED", false);
        // The callback runs before apply(), so if it reads the preferences it still sees the old
        // flag values.
        this.listener.invalidateUpixContextCallback();
        editor.apply();
    }

    public boolean isVersionCheckDue() {
        boolean due = false;
        if (null == context) {
            return due;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        long ts = pref.getLong("VERSION_LAST_CHECK", 0L); // time in seconds!

        // Both sides are in seconds; a never-stored check time of 0 makes the check due. Example:
        // 86401 seconds elapsed is due, exactly 86400 is not.
        long t = System.currentTimeMillis() / 1000;
        int dayInSeconds = 60 * 60 * 24;
        due = (t - ts) > dayInSeconds;
        return due;
    }

    // context must be set!
    public void loadCurrentEvent() {
        if (null == context) {
            return;
        }
        // Reads the event list from file on every call and matches EVT_ID against each event id.
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean eventSelected = spref.getBoolean("EVENT_SELECTED", false);
        String evid = spref.getString("EVT_ID", "");
        if (evid.length() > 0) {
            Event selected = null;
            EventStore evs = new EventStore();
            evs.loadFromFile(context);
            // find the evid in list
            int selpos = -1;
            for (int i = 0; i < evs.events.size(); ++i) {
                String id = evs.events.get(i).getmEventId();
                if (evid.equals(id)) {
                    selpos = i;
                    // Setting i to the size stops the loop at the first match.
                    i = evs.events.size();
                }
            }
            // replace by found event
            if (selpos > -1 && selpos < evs.events.size()) {
                selected = evs.events.get(selpos);
            }
            // No match also leaves currentEvent null, the same as an empty stored id.
            currentEvent = selected;
        } else { // or clear
            currentEvent = null;
        }

    }

    public void loadPlaceSettings() {
        if (null == context) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        pref.getBoolean("PLACE_SELECTED", false);
        // Only tribName, the four desc pairs and cmdInfoPlace are kept in fields; the other values
        // read here are discarded.
        tribName = pref.getString("TRIB_NAME", "");

        desc1 = pref.getString("DESC1", "");
        desc1Val = pref.getString("DESC1_VAL", "");
        pref.getInt("DESC1_PICK", 0);
        desc2 = pref.getString("DESC2", "");
        desc2Val = pref.getString("DESC2_VAL", "");
        pref.getInt("DESC2_PICK", 0);
        desc3 = pref.getString("DESC3", "");
        desc3Val = pref.getString("DESC3_VAL", "");
        pref.getInt("DESC3_PICK", 0);
        desc4 = pref.getString("DESC4", "");
        desc4Val = pref.getString("DESC4_VAL", "");
        pref.getInt("DESC4_PICK", 0);

        cmdInfoPlace = pref.getString("CMD_INFO_PLACE", "");
        pref.getString("CMD_EVT_STATUS", "");
        pref.getLong("EVT_LAST_UPDATE", 0L); // time in seconds!
        pref.getLong("EVT_STATUS_LAST_QUERY", 0L); // time in seconds!
    }

    public void loadPixSeq() {
        if (null == context) {
            return;
        }
        PixSeqManager pxs = new PixSeqManager();
        String jsCont;
        try {
            jsCont = LogoStore.readFile(context, "pixseq.json");
        } catch (IOException e) {
            // A missing or unreadable file gives PixSeqManager empty content instead of aborting
            // the load.
            jsCont = "";
            e.printStackTrace();
        }
        pxs.loadSequences(jsCont);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        seqValue1 = pxs.checkNum(1);
        seqValue2 = pxs.checkNum(2);
        seqValue3 = pxs.checkNum(3);
        seqValue4 = pxs.checkNum(4);

        seqCode1 = pxs.getType(1);
        seqCode2 = pxs.getType(2);
        seqCode3 = pxs.getType(3);
        seqCode4 = pxs.getType(4);

        pix1File = pref.getString("PIX1_FILENAME", "");
        pix2File = pref.getString("PIX2_FILENAME", "");
        pix3File = pref.getString("PIX3_FILENAME", "");
        pix4File = pref.getString("PIX4_FILENAME", "");

        seqLevel1 = pxs.getStart(1);
        seqLevel2 = pxs.getStart(2);
        seqLevel3 = pxs.getStart(3);
        seqLevel4 = pxs.getStart(4);

        seqCount1 = pxs.sumDurationsByNum(1);
        seqCount2 = pxs.sumDurationsByNum(2);
        seqCount3 = pxs.sumDurationsByNum(3);
        seqCount4 = pxs.sumDurationsByNum(4);

        // Underscores in sequence names and labels are shown as spaces.
        seqName1 = pxs.getShortName(1).replace("_", " ");
        seqName2 = pxs.getShortName(2).replace("_", " ");
        seqName3 = pxs.getShortName(3).replace("_", " ");
        seqName4 = pxs.getShortName(4).replace("_", " ");

        seqLabel1 = pxs.getLabel(1).replace("_", " ");
        seqLabel2 = pxs.getLabel(2).replace("_", " ");
        seqLabel3 = pxs.getLabel(3).replace("_", " ");
        seqLabel4 = pxs.getLabel(4).replace("_", " ");
    }

    public void saveBannersStatus(Set<String> set) {
        if (null == context) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Replaces the whole stored set under BANNERS_STATUS.
        editor.putStringSet("BANNERS_STATUS", set);
        editor.apply();
    }

}
