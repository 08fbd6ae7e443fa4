package app.ui.dialog;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Click listener that dismisses the hosting AlertDialog (cancel).
 * Every action only cancels the dialog; action 3 also resets
 * {@link Dialogs#hasPendingCancel}.
 */
public final class CancelClickListener implements View.OnClickListener {
    public final int action;
    public final AlertDialog dialog;

    public CancelClickListener(AlertDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    /**
     * Every action cancels the dialog. Only action 3 also clears Dialogs.hasPendingCancel, which
     * showMessageDialog sets before showing. Unknown action values fall to the default and just
     * cancel.
     */
    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: dialog.cancel(); break;
            case 1: dialog.cancel(); break;
            case 2: dialog.cancel(); break;
            case 3: dialog.cancel(); Dialogs.hasPendingCancel = false; break;
            case 4: dialog.cancel(); break;
            case 5: dialog.cancel(); break;
            case 6: dialog.cancel(); break;
            case 7: dialog.cancel(); break;
            case 8: dialog.cancel(); break;
            case 9: dialog.cancel(); break;
            case 10: dialog.cancel(); break;
            default: dialog.cancel(); break;
        }
    }
}
