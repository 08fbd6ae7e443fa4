package com.syvivio.upixarena.Views;

import android.view.View;

import app.ui.dialog.Dialogs;

/**
 * any action other than 0 hides the countdown text and sets countdown back to 2 for the next run;
 * action 0 changes nothing
 */
public final class TimedAction implements Runnable {
    public final int action;
    public final ActivityOlaColor activity;

    /**
     * @param activity the activity this task works on
     * @param action   0 does nothing visible, anything else hides the countdown
     */
    public TimedAction(ActivityOlaColor activity, int action) {
        this.action = action;
        this.activity = activity;

    }

    @Override
    public void run(){
        boolean f=false;
        switch (action) {
            default:
                activity.countdownText.setVisibility(View.INVISIBLE);
                activity.countdown = 2;
                break;
            case 0:
                String name = activity.activityName;
                if(Dialogs.hasPremiumAccess) f = true;
                break;

        }

    }
}
