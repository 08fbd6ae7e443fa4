package com.syvivio.upixarena.Controllers;

/** Interface pour le rappel de fin de la tâche DataRequestTask
 */
public interface DataRequestCallback {
 
	/**
	 * Receives DataRequestTask.result, which is false after any network or read error.
	 */
	void PostExecuteDataReq(Boolean result);
	
}
