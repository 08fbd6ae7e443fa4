/*
 * Three callbacks: a final result, a progress signal and a background result.
 */
package com.syvivio.upixarena.Controllers;

public interface EvtReqListener
{
    void PostExecuteEvtReq(Boolean result);
    void ProgressEvtReqOK();
    void PostExecuteEvtReqInBackground(Boolean result);
}
