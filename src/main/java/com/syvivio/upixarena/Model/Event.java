/*
 * Holds one event as read from JSON whose keys match the field names, as EventStore parses it with
 * Gson; mEvtDate is the only field with a setter. A key missing from the JSON leaves its field at
 * the Java default.
 */
package com.syvivio.upixarena.Model;

/**
 * One event of the evtReq list. Dates read "dd/MM/yyyy HH:mm"; the mBtn*BG colours read
 * "#RRGGBB", one per animation slot.
 */
public final class Event {
    private String mEventId;
    private String mEvtLabel;
    private String mEvtDate;
    private String mEvtType;
    private String mEvtStatus;
    private String mArenaName;
    private String mArenaLabel;
    private String mCity;
    private String mActor1Name;
    private String mActor2Name;
    private String mActor1Label;
    private String mActor2Label;
    /**
     * Null when the JSON has no such key, as in FALLBACK_EVENTS.
     */
    private String[] mEvtAdUrlList;
    private String mBtn1BG;
    private String mBtn2BG;
    private String mBtn3BG;
    private String mBtn4BG;
    /**
     * Reads 0 when the key is missing.
     */
    private int mVANDmin;
    private String mKey;
    /**
     * Unlike the other fields it has no m prefix, so its JSON key is plain "remotable".
     */
    private boolean remotable;

    public String getmEventId() {
        return mEventId;
    }

    public String getmEvtLabel() {
        return mEvtLabel;
    }

    public String getmEvtDate() {
        return mEvtDate;
    }

    /**
     * Changes only this object; EventStore.eventsJson still holds the date as it was received.
     */
    public void setmEvtDate(String mEvtDate) {
        this.mEvtDate = mEvtDate;
    }

    public String getmEvtType() {
        return mEvtType;
    }

    public String getmEvtStatus() {
        return mEvtStatus;
    }

    public String getmArenaName() {
        return mArenaName;
    }

    public String getmArenaLabel() {
        return mArenaLabel;
    }

    public String getmCity() {
        return mCity;
    }

    public String getmActor1Name() {
        return mActor1Name;
    }

    public String getmActor2Name() {
        return mActor2Name;
    }

    public String getmActor1Label() {
        return mActor1Label;
    }

    public String getmActor2Label() {
        return mActor2Label;
    }

    /**
     * Returns the array itself, so a caller that writes into it changes this event.
     */
    public String[] getmEvtAdUrlList() {
        return mEvtAdUrlList;
    }

    public String getmBtn1BG() {
        return mBtn1BG;
    }

    public String getmBtn2BG() {
        return mBtn2BG;
    }

    public String getmBtn3BG() {
        return mBtn3BG;
    }

    public String getmBtn4BG() {
        return mBtn4BG;
    }

    /** Colour of animation slot animNum, 1 to 4. */
    public String getmBtnBG(int animNum) {
        // Any other number, such as 0 or 5, falls through to slot 1.
        switch (animNum) {
            case 2: return mBtn2BG;
            case 3: return mBtn3BG;
            case 4: return mBtn4BG;
            default: return mBtn1BG;
        }
    }

    public int getmVANDmin() {
        return mVANDmin;
    }

    public String getmKey() {
        return mKey;
    }

    public boolean getRemotable() {
        return remotable;
    }
}
