/*
 * Gson TypeToken subclass that captures the generic ArrayList<Event> type for deserialization.
 */
package com.syvivio.upixarena.Controllers;

import com.syvivio.upixarena.Model.Event;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class EventListToken extends TypeToken<ArrayList<Event>> {
	public EventListToken() {
	}
}
