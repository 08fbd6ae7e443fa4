package com.syvivio.upixarena.Model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gson type token that keeps PixSeq as the element type of the pixseq.json list.
 */
class PixList$1 extends TypeToken<ArrayList<PixSeq>> {
    public PixList$1() {
    }
}
