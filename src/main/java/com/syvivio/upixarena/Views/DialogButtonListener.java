/*
 * Handles a button inside an AlertDialog, with the action given at construction choosing both the
 * step and the fragment type the stored fragment is cast to, so an action paired with the wrong
 * fragment throws ClassCastException. Every branch cancels the dialog first. Then 0 resets the
 * banner fragment's result state, 1 calls the home fragment host's gotoOla, 2 starts a version
 * check on the ready fragment, and any other value moves the seat fragment on to its animation.
 */
package com.syvivio.upixarena.Views;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

public final class DialogButtonListener implements View.OnClickListener {
    public final Fragment fragment;
    public final AlertDialog dialog;
    public final int action;

    public DialogButtonListener(Fragment fragment, AlertDialog dialog, int action){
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
                ReadyFragment frag = (ReadyFragment)fragment;
                // The progress view serves as a busy flag: a check starts only while it is hidden,
                // so repeated taps while it shows start no second check.
                if(frag.progressView.getVisibility() == View.INVISIBLE) {
                    frag.evtChangeRunning = true;
                    frag.progressView.setVisibility(View.VISIBLE);
                    frag.controller.checkVersionApp();
                }
                break;
            default:
                dialog.cancel();
                ((SeatFragment)fragment).listener.SeatGotoAnimationFragment();
        }
    }

}
