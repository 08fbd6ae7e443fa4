package com.syvivio.upixarena.Views;

import android.view.View;

import e.i_2;

/**
 * Mode 0 only closes the dialog. Any other mode fetches statistics first. Both paths clear
 * activity.statsDialog.
 */
public final class StatsDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final i_2 dialog;

    public StatsDialogClickListener(MainActivity activity, i_2 dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                dialog.cancel();
                this.activity.statsDialog = null;
                return;
            default:
                this.activity.getStatistics();
                dialog.cancel();
                this.activity.statsDialog = null;
                return;
        }
    }
}
