/*
 * Runnable that carries out one of several SeatFragment actions, picked by the mode fixed at
 * construction, so one class can be posted to handlers for different steps. Mode 0 gives up a load
 * after a connection failure. Modes 1 to 3 adjust the seat UI. Any other mode shows the seat
 * selector, saves the selection commands and passes them to the fragment's listener.
 */
package com.syvivio.upixarena.Views;

import android.view.View;

import com.syvivio.upixarena.R;

import app.ui.dialog.Dialogs;

public final class FragmentActionRunnable implements Runnable {
    public final int mode;
    public final SeatFragment fragment;

    public FragmentActionRunnable(SeatFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        SeatFragment fragment = this.fragment;
        switch (this.mode) {
            // Stops the pending load task, marks the fragment not ready and hides the loading
            // view, then tells the user there is no connection.
            case 0: {
                boolean premiumAccess = Dialogs.hasPremiumAccess;
                fragment.loadTask.cancel(true);
                fragment.ready = Boolean.valueOf(false);
                fragment.loadingView.setVisibility(View.INVISIBLE);
                Dialogs.showMessageDialog(fragment.getActivity(), fragment.context, fragment.getString(R.string.MSG_No_Internet));
                return;
            }
            // Moves the seek bar to position 1. No SeatSeekBarListener step runs here, because
            // that listener only reacts when a touch ends.
            case 1:
                fragment.seatSeekBar.setProgress(1);
                return;
            case 2:
                fragment.hideAll();
                return;
            case 3:
                fragment.prepareSelection();
                fragment.selectionMade = Boolean.valueOf(true);
                fragment.showSummary();
                // The command is saved first, then the listener gets seatModel.cmdInfoPlace, the
                // same order as the default branch.
                fragment.seatModel.saveSelectionCommands();
                fragment.listener.onSeatSelected(fragment.seatModel.cmdInfoPlace);
                return;
            default:
                fragment.showSeatSelector();
                fragment.seatModel.saveSelectionCommands();
                fragment.listener.onSeatSelected(fragment.seatModel.cmdInfoPlace);
                return;
        }
    }
}
