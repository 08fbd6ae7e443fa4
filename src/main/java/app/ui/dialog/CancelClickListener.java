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
     * showMessageDialog sets before showing.
     */
    @Override
    public final void onClick(View view) {
        switch (action) {
            case 3: dialog.cancel(); Dialogs.hasPendingCancel = false; break;
            default: dialog.cancel(); break;
        }
    }
}
