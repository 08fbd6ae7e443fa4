/*
 * Holds sequence descriptions parsed from JSON and answers lookups by list index or by sequence
 * number, and computes when the next trigger falls. loadSequences must run first: it replaces the
 * list, resets the current index and number to -1, and derives each file name. Lookups by number
 * return the first match, except indexOfNum, which returns the last, and sumDurationsByNum, which
 * adds up every match. Most methods tolerate a null list, but getTotalDuration, indexOfNum and
 * scheduleNextTrigger call size() on it directly. scheduleNextTrigger reads the start value of the
 * sequence at currentIndex and writes an elapsedRealtime target plus flags into the Intent.
 */
package com.syvivio.upixarena.Model;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;

import app.ui.dialog.Dialogs;

public final class PixSeqManager {

    public String json = "[]";
    public ArrayList<PixSeq> pixSeqs;
    /**
     * List index used by scheduleNextTrigger; while it is -1, the default start of 30 applies.
     */
    public int currentIndex;
    public int currentNum;

    public PixSeqManager() {
    }

    public final void loadSequences(String _json) {

        json = _json;

        currentIndex = -1;
        currentNum = -1;

        Type type = new PixSeqListToken().getType();

        try {
            pixSeqs = new Gson().fromJson(json, type);
            for (int i = 0; pixSeqs != null && i < pixSeqs.size(); i++) {
                if ((pixSeqs.get(i).getPixSeqName() != null)) {
                    // A non-null name shorter than nine characters makes substring throw. That
                    // exception is not a JsonSyntaxException, so it escapes with the list partly
                    // processed.
                    pixSeqs.get(i).setFileName(pixSeqs.get(i).getPixSeqName().substring(0, 9));
                } else {
                    pixSeqs.get(i).setFileName("unknown");
                }
            }

        } catch (JsonSyntaxException e) {
            // Malformed JSON leaves pixSeqs null while json keeps the rejected text.
            e.printStackTrace();
            pixSeqs = null;
        }

    }

    public final PixSeq getPixSeq(int _index) {
        if (pixSeqs == null) {
            return null;
        } else if ((_index >= 0) && (_index < pixSeqs.size())) {
            return pixSeqs.get(_index);
        } else {
            return null;
        }
    }

    public final int getTotalDuration(int _index) {

        int total = 0;
        // Needs a non-null list. Durations {1000, 2000, 500} sum to 3500; an index out of range or
        // an empty array gives 0.
        if ((_index >= 0) && (_index < pixSeqs.size()) && (pixSeqs.get(_index).getDurees().length > 0)) {
            for (int i = 0; i < pixSeqs.get(_index).getDurees().length; i++) {
                total += pixSeqs.get(_index).getDurees()[i];
            }
        }
        return total;
    }

    public final int sumDurationsByNum(int _num) {

        int total = 0;

        for (int j = 0; pixSeqs != null && j < pixSeqs.size(); j++) {
            // Every entry with the number contributes, so two entries numbered 4 with totals 3000
            // and 2000 give 5000.
            if ((pixSeqs.get(j).getPixSeqNum() == _num) && (pixSeqs.get(j).getDurees().length > 0)) {
                for (int i = 0; i < pixSeqs.get(j).getDurees().length; i++) {
                    total += pixSeqs.get(j).getDurees()[i];
                }
            }
        }
        return total;
    }

    public final int indexOfNum(int _num) {

        int index = -1;

        // The loop has no break, so a duplicated number yields its last index; it returns -1 when
        // absent and throws on a null list.
        for (int i = 0; i < pixSeqs.size(); i++) {
            if (pixSeqs.get(i).getPixSeqNum() == _num) {
                index = i;
            }
        }

        return index;
    }

    public final String getLabel(int _num) {

        String label = "";

        for (int j = 0; pixSeqs != null && j < pixSeqs.size(); j++) {
            if (pixSeqs.get(j).getPixSeqNum() == _num) {
                // A match with a null label still ends the search, leaving "".
                if (pixSeqs.get(j).getPixSeqLabel() != null) {
                    label = pixSeqs.get(j).getPixSeqLabel();
                }
                break;
            }
        }
        return label;
    }

    public final String getShortName(int _num) {

        String shortName = "";

        for (int j = 0; pixSeqs != null && j < pixSeqs.size(); j++) {
            if (pixSeqs.get(j).getPixSeqNum() == _num) {
                String name = pixSeqs.get(j).getPixSeqName();

                // the short name is the part after the second underscore
                boolean shortNameOk = false;
                if (name == null) name = "";
                // "ab_cd_ef_gh" has underscores at 2 and 5, so the short name becomes "ef gh". A
                // name starting with "_", with one underscore, or ending right after the second
                // one gives "?".
                int i = name.indexOf("_");
                if (i > 0) {
                    int k = name.indexOf("_", i + 1);
                    Log.d("name", "k=" + k);
                    if ((k > 0) && (name.length() > k + 1)) {
                        shortName = name.substring(k + 1);
                        shortNameOk = true;
                        shortName = shortName.replace("_", " ");
                    }
                }

                if (shortNameOk == false) {
                    shortName = "?";
                }

                break;
            }
        }
        return shortName;
    }

    public final int getStart(int _num) {

        // Returns 30 when the number is absent, the same default scheduleNextTrigger uses.
        int start = 30;

        for (int j = 0; pixSeqs != null && j < pixSeqs.size(); j++) {
            if (pixSeqs.get(j).getPixSeqNum() == _num) {
                start = pixSeqs.get(j).getPixSeqStart();
                break;
            }
        }
        return start;
    }

    public final String getType(int _num) {

        String type = "";

        for (int j = 0; pixSeqs != null && j < pixSeqs.size(); j++) {
            if (pixSeqs.get(j).getPixSeqNum() == _num) {
                // The result can be null if the matching sequence has no type.
                type = pixSeqs.get(j).getPixSeqType();
                break;
            }
        }
        return type;
    }

    public final int checkNum(int _num) {
        // Returns -1 both when the number is absent and when no list is loaded.
        for (int j = 0; pixSeqs != null && j < pixSeqs.size(); j++) {
            if ((pixSeqs.get(j).getPixSeqNum() == _num)) {
                return _num;
            }
        }
        return -1;
    }

    public final Boolean scheduleNextTrigger(Intent _intent, long _now, long _elapseRealTime_base, long _offsetMs) {

        Boolean scheduled = true;

        // _now is the wall time matching the elapsedRealtime _elapseRealTime_base; the targets
        // below use the elapsedRealtime scale.
        _intent.putExtra("OFFSET", _offsetMs);

        int mode = 30;
        // Needs a non-null list whenever currentIndex is 0 or more.
        if ((currentIndex >= 0) && (currentIndex < pixSeqs.size()))
            mode = pixSeqs.get(currentIndex).getPixSeqStart();

        boolean modulo = false;

        if (mode > -1) {

            boolean debug = Dialogs.hasPremiumAccess;
            long diff = (SystemClock.elapsedRealtime() - _elapseRealTime_base);
            // base + diff equals the current elapsedRealtime, so each target is that reading plus
            // shift.
            long time = _now + diff;
            long ms = time - (time / 1000) * 1000;
            long totalSec = time / 1000;
            long sec = totalSec % 60;

            if (mode > 99) {
                // values above 99 trigger every (mode - 100) seconds
                mode -= 100;
                // For a start of 115, the period is 15 s; at 37.250 s, pos = 3, so the target is
                // 45 s and shift = 45000 - 37250 = 7750 ms. A start of exactly 100 gives a period
                // of 0 and the division throws.
                int pos = (int) ((sec / mode)) + 1;

                if (sec < (pos * mode)) {
                    long shift = (pos * mode) * 1000 - (sec * 1000 + ms);
                    _intent.putExtra("ELAPSE_MS_TIFO", _elapseRealTime_base + diff + shift);
                    _intent.putExtra("MODULO", modulo);
                } else {
                    scheduled = false;
                }
            } else {

                // For a start of 30: at 50 s, the target moves to 90 s, a shift of 40 s. At 40.5
                // s, the shift is -10500, a target up to 15 s in the past.
                if ((sec >= mode) && (sec > (mode + 15))) {
                    mode = 60 + mode;
                }

                long shift = mode * 1000 - (sec * 1000 + ms);
                _intent.putExtra("ELAPSE_MS_TIFO", _elapseRealTime_base + diff + shift);
                _intent.putExtra("MODULO", modulo);
            }
        } else {

            int sumDur = getTotalDuration(currentIndex);
            boolean debug = Dialogs.hasPremiumAccess;
            if (sumDur > 0) {

                long diff = (SystemClock.elapsedRealtime() - _elapseRealTime_base);
                long time = _now + diff;
                // Aligns to cycles of the total duration counted from the day boundary of _now's
                // scale. With sumDur 60000 and 125000 ms into the day, step 2 gives a cycle start
                // of 120000, 5 s before the current time.
                long day = time / (1000 * 60 * 60 * 24);
                long dayMs = day * (1000 * 60 * 60 * 24);
                long timeMs = time - dayMs;
                long step = timeMs / sumDur;
                timeMs = step * sumDur;
                long shift = dayMs + timeMs - _now;
                shift = _elapseRealTime_base + shift;
                _intent.putExtra("ELAPSE_MS_TIFO", shift);
                _intent.putExtra("MODULO", true);

            } else {
                // Without any duration, for instance when currentIndex is out of range, the
                // trigger is now and MODULO is false.
                long elapseRTnew = SystemClock.elapsedRealtime();
                _intent.putExtra("ELAPSE_MS_TIFO", elapseRTnew);
                _intent.putExtra("MODULO", false);
            }

        }
        return scheduled;
    }
}
