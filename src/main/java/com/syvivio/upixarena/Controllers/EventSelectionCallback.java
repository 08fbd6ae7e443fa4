/*
 * Receives a chosen event number, plus a gotoOla navigation request.
 */
package com.syvivio.upixarena.Controllers;

public interface EventSelectionCallback {

    void onEventSelected(int evtNum);

    void gotoOla();

}
