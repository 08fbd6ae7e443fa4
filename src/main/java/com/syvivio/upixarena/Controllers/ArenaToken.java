/*
 * Gson TypeToken subclass that captures the Arena type for deserialization.
 */
package com.syvivio.upixarena.Controllers;

import com.syvivio.upixarena.Model.Arena;
import com.google.gson.reflect.TypeToken;

class ArenaToken extends TypeToken<Arena> {
	public ArenaToken() {
	}
}
