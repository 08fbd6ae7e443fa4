/*
 * Closes the AlertDialog it was built with when its view is clicked.
 */
package com.syvivio.upixarena.Views;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Click listener partagé (bouton d'annulation des dialogues).
 * Dispatcher switch interne sur `handlerIndex`.
 */
public final class DialogCancelListener implements View.OnClickListener {

    public final AlertDialog dialog;
    public final int handlerIndex;

    public DialogCancelListener(AlertDialog dialog, int handlerIndex) {
        this.handlerIndex = handlerIndex;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Every handlerIndex value reaches a branch that calls cancel on the same dialog, so the
        // index never changes the result.
        switch (this.handlerIndex) {

            case 0: {
                this.dialog.cancel();
                return;
            }

            case 1: {
                this.dialog.cancel();
                return;
            }

            default: {
                this.dialog.cancel();
                return;
            }
        }
    }
}
