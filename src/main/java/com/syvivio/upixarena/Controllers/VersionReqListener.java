package com.syvivio.upixarena.Controllers;

/**
 * Gets VersionReqTask's result: true when the server returned a numeric version.
 */
public interface VersionReqListener {
	void PostExecuteVersionReq(Boolean running);
}
