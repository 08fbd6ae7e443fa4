/*
 * Two no-argument hooks an implementer provides: checkVersionApp and backToEventFrag.
 */
package com.syvivio.upixarena.Controllers;

public interface VersionCheckCallback {

    void checkVersionApp();
    void backToEventFrag();

}
