/*
 * Receives whether a ban-log message was sent, from the task that sent it.
 */
package com.syvivio.upixarena.Controllers;

public interface BanLogListener {
    void PostExecuteBanLog(Boolean result);
}
