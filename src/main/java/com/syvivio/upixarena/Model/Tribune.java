package com.syvivio.upixarena.Model;

import java.util.List;

/**
 * One tribune of an Arena, with its seat zones (at most 4).
 */
public final class Tribune {
    public String mTribuneNom;
    public List<Zone> mZones;
}
