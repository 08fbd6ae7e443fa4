/*
 * Receives Ola color and flash choices by position, plus start, stop and back events.
 */
package com.syvivio.upixarena.Controllers;

public interface OlaCallback {

    void OlaColorSelected(int colorPos, int[] colorNums, boolean fromBlackPos);
    void OlaFlashSelected(int colorPos);
    void OlaStarted();
    void OlaStopped();
    void OlaBackPressed();

    boolean OlaFragFirstLoad();

}
