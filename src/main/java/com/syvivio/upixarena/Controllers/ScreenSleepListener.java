/*
 * Callback invoked when a screen-off broadcast is received.
 */
package com.syvivio.upixarena.Controllers;

public interface ScreenSleepListener {
	void ScreenIsGoingToSleep();
}
