/*
 * Receives the Boolean outcome a backup download hands over when it finishes.
 */
package com.syvivio.upixarena.Controllers;

public interface BackupListener {
    void PostExecuteBackupReq(Boolean result);
}
