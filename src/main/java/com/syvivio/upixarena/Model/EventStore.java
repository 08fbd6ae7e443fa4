package com.syvivio.upixarena.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import storage.LogoStore;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The event list, in the order the server sent it. events stays null until a load or parse, and
 * is never null afterwards: an unreadable list gives an empty one.
 */
public final class EventStore {

    /**
     * Built-in list used when the event request failed and no list was kept: the demo event
     * alone, which MainActivity re-dates on selection.
     */
    public static final String FALLBACK_EVENTS = "[{\"mEventId\":\"999999\",\"mEvtLabel\":\"Demo\","
            + "\"mEvtDate\":\"01/01/2030 20:00\",\"mEvtType\":\"\",\"mEvtStatus\":\"0\",\"mArenaName\":\"demo\","
            + "\"mArenaLabel\":\"Demo\",\"mCity\":\"\",\"mActor1Name\":\"\",\"mActor2Name\":\"\","
            + "\"mActor1Label\":\"\",\"mActor2Label\":\"\",\"mBtn1BG\":\"#E53935\",\"mBtn2BG\":\"#43A047\","
            + "\"mBtn3BG\":\"#1E88E5\",\"mBtn4BG\":\"#FDD835\",\"mVANDmin\":0,\"mKey\":\"\",\"remotable\":false}]";

    public ArrayList<Event> events;
    public String eventsJson = "";
    public int selectedIndex = -1;
    /** Set when the splash screen has already run the event request. */
    public boolean requestDone;

    /** The reply can be "ko" or empty, which gives an empty list. */
    public void parse(String json) {
        eventsJson = json;
        try {
            events = new Gson().fromJson(json, new TypeToken<ArrayList<Event>>() {}.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            events = null;
        }
        if (events == null) {
            events = new ArrayList<>();
        }
    }

    public void loadFromFile(Context ctx) {
        String json;
        try {
            json = LogoStore.readFile(ctx, "evtreq.json");
        } catch (IOException e) {
            e.printStackTrace();
            json = "";
        }
        parse(json);
    }

    /**
     * The list kept from the last successful request, which HomeFragment shows as well (it reads
     * the same file), so a tapped row is the event picked; the built-in list when there is none.
     */
    public void loadFallback(Context ctx) {
        loadFromFile(ctx);
        if (events.isEmpty()) {
            parse(FALLBACK_EVENTS);
        }
    }

    /** selectedIndex becomes the position of the event saved as EVT_ID, or -1. */
    public void selectContextEvent(UpixPrefs upixContext) {
        selectedIndex = -1;
        if (null == upixContext.context) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(upixContext.context);
        String evid = pref.getString("EVT_ID", "");
        for (int i = 0; i < events.size(); i++) {
            if (evid.equals(events.get(i).getmEventId())) {
                selectedIndex = i;
                break;
            }
        }
    }
}
