/*
 * Button handler for the statistics dialog. Mode 0 only closes the dialog, and any other mode
 * calls getStatistics first. Both modes clear activity.statsDialog after cancelling, so the
 * activity no longer holds the closed dialog.
 */
package com.syvivio.upixarena.Views;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class StatsDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public StatsDialogClickListener(MainActivity activity, AlertDialog dialog, int mode) {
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
