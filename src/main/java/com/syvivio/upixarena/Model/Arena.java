package com.syvivio.upixarena.Model;

import java.util.List;

/**
 * The arenaReq reply: the arena's tribunes.
 */
public final class Arena {
    public List<Tribune> mTribunes;
}
