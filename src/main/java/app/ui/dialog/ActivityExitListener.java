/*
 * Dialog button listener with two modes picked by constructor argument order: (activity, dialog)
 * gives mode 0, which runs ActivityMCmode cleanup when it applies and then closes the dialog,
 * while (dialog, activity) gives mode 1, which closes the dialog and finishes the activity.
 */
package app.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.syvivio.upixarena.Views.ActivityMCmode;

import androidx.appcompat.app.AlertDialog;

/**
 * Click listener that dismisses the hosting AlertDialog.
 * action 0 first calls cleanup() when the Activity is an ActivityMCmode;
 * action 1 finishes the Activity after dismissing.
 */
public final class ActivityExitListener implements View.OnClickListener {
    public final int action;
    public final Activity activity;
    public final AlertDialog dialog;

    /**
     * Activity first selects action 0. This is the order showInfoDialog uses for its OK button.
     */
    public ActivityExitListener(Activity activity, AlertDialog dialog) {
        this.action = 0;
        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Dialog first selects action 1. The two constructors differ only in parameter order.
     */
    public ActivityExitListener(AlertDialog dialog, Activity activity) {
        this.action = 1;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                if (activity instanceof ActivityMCmode) {
                    ((ActivityMCmode) activity).cleanup();
                }
                dialog.cancel();
                break;
            default: // 1
                dialog.cancel();
                activity.finish();
                break;
        }
    }
}
