/*
 * Runs one of four splash-screen steps on the given SplashScreenActivity, chosen by task id.
 */
package com.syvivio.upixarena.Views;

import app.ui.dialog.Dialogs;

public final class SplashDispatchRunnable implements Runnable {
   public final int taskId;
   public final SplashScreenActivity activity;

   public SplashDispatchRunnable(SplashScreenActivity activity, int taskId) {
      this.taskId = taskId;
      this.activity = activity;
   }

   public final void run() {
      SplashScreenActivity activity = this.activity;
      // Ids 0 and 1 route onward through routeAfterDelay, 0 only when not yet connected and 1
      // after turning tunnelMode on. Id 2 launches the next screen with both flags false and
      // finishes, and any other id does the same with both flags true.
      switch(this.taskId) {
      case 0: {
         String logTag = activity.logTag;
         boolean debug = Dialogs.hasPremiumAccess;
         if (!activity.connected) {
            activity.routeAfterDelay();
         }
         break;
      }
      case 1: {
         String logTag = activity.logTag;
         boolean debug = Dialogs.hasPremiumAccess;
         activity.tunnelMode = true;
         activity.routeAfterDelay();
         break;
      }
      case 2: {
         int launchCount = SplashScreenActivity.INITIAL_STATE;
         activity.launchNextScreen(false, false);
         activity.finish();
         break;
      }
      default: {
         int launchCount = SplashScreenActivity.INITIAL_STATE;
         activity.launchNextScreen(true, true);
         activity.finish();
      }
      }

   }
}
