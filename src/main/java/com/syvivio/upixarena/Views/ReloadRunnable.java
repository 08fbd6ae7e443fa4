package com.syvivio.upixarena.Views;

import android.view.View;

/**
 * action 0 hides the airplane warning after its delay; any other action polls every 500 ms until
 * the ad manager is ready and then refreshes the list once
 */
public final class ReloadRunnable implements Runnable {

    public final int action;
    public final Object owner;

    /**
     * @param action 0 hides the airplane mode warning, anything else refreshes the home list once ads are ready
     * @param self a ModeClickListener for action 0, a HomeFragment otherwise
     */
    public ReloadRunnable(int action, Object self){
        this.action = action;
        owner = self;
    }

    @Override
    public void run() {
        switch (action){
            case 0:
                ((ModeClickListener)owner).owner.airplaneWarningText.setVisibility(View.INVISIBLE);
                break;
            default:
                HomeFragment self = (HomeFragment)owner;
                if (!self.appState.loaded) {
                    self.handler.postDelayed(this, 500);
                } else if (self.adapter != null) {
                    self.adapter.notifyDataSetChanged();
                }
                break;

        }

    }
}
