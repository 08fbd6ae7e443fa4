package com.syvivio.upixarena.Model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gson type token that keeps Backup as the element type of the s3.json list.
 */
class Upix3S$1 extends TypeToken<ArrayList<Backup>> {
    public Upix3S$1() {
    }
}
