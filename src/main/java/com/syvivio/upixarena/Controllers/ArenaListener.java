/*
 * Callback that takes the Boolean outcome of an arena request.
 */
package com.syvivio.upixarena.Controllers;

public interface ArenaListener {
	void PostExecuteArenaReq(Boolean running);
}
