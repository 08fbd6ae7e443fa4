/*
 * Subclass that captures the Arena type so Gson can read it by reflection.
 */
package com.syvivio.upixarena.Views;

import com.syvivio.upixarena.Model.Arena;
import com.google.gson.reflect.TypeToken;

class ArenaToken extends TypeToken<Arena> {
    public ArenaToken() {
    }
}
