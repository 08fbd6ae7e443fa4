package com.syvivio.upixarena.Views;

import android.view.View;

import androidx.fragment.app.Fragment;

import e.i_2;

/**
 * each action cancels the dialog and then acts on its fragment, which must be of the type that
 * action casts to
 */
public final class HostActivity implements View.OnClickListener {
    public final Fragment fragment;
    public final i_2 dialog;
    public final int action;

    public HostActivity(Fragment fragment, i_2 dialog, int action){
        this.action = action;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {

        switch (action) {
            case 0x0:
                BannerFragment self = (BannerFragment) fragment;
                self.resultShown = false;
                dialog.cancel();
                self.dialog = null;
                break;
            case 0x1:
                dialog.cancel();
                ((HomeFragment)fragment).host.gotoOla();
                break;
            case 0x2:
                dialog.cancel();
                EventInfoFragment frag = (EventInfoFragment)fragment;
                // the visible progress bar marks a version check in flight, so repeated taps do
                // not start a second one
                if(frag.progressBar.getVisibility() == View.INVISIBLE) {
                    frag.isPending = true;
                    frag.progressBar.setVisibility(View.VISIBLE);
                    frag.controller.checkVersionApp();
                }
                break;
            default:
                dialog.cancel();
                ((ArenaFragment)fragment).navigator.SeatGotoAnimationFragment();
        }
    }

    /**
     * shortcut for action 1, which cancels the dialog and goes to the Ola screen
     */
    public HostActivity(i_2 dialog, HomeFragment fragment){
        action = 0x1;
        this.dialog = dialog;
        this.fragment = fragment;
    }

}
