package com.syvivio.upixarena.Model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gson type token that keeps PixSeq as the element type of the pixseq.json list.
 */
class PixSeqListToken extends TypeToken<ArrayList<PixSeq>> {
    public PixSeqListToken() {
    }
}
