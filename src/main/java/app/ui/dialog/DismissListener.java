package app.ui.dialog;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Click listener that dismisses the AlertDialog and, when {@code finishActivity}
 * is true, finishes the given Activity.
 */
public final class DismissListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final boolean finishActivity;
    public final Activity activity;

    public DismissListener(AlertDialog dialog, boolean finishActivity, Activity activity) {
        this.dialog = dialog;
        this.finishActivity = finishActivity;
        this.activity = activity;
    }

    /**
     * The dialog is cancelled before finish(). When finishActivity is false, activity is not
     * touched.
     */
    @Override
    public final void onClick(View view) {
        dialog.cancel();
        if (finishActivity) {
            activity.finish();
        }
    }
}
