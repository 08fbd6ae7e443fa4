package app.ui.dialog;

import android.view.View;

import com.syvivio.upixarena.Views.BannerFragment;
import com.syvivio.upixarena.Views.MainActivity;

import androidx.appcompat.app.AlertDialog;

/**
 * Click listener for buttons that run an action then dismiss the dialog.
 * action 0 → MainActivity.onEventRemoved()
 * other actions → BannerFragment goes back to the event screen
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final AlertDialog dialog;

    /**
     * target must match action: a MainActivity for action 0, a BannerFragment for any other value.
     * Otherwise the cast in onClick throws ClassCastException.
     */
    public ActionClickListener(Object target, AlertDialog dialog, int action) {
        this.action = action;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                MainActivity main = (MainActivity) target;
                main.onEventRemoved();
                dialog.cancel();
                break;
            }
            // Shows the loading bar and invalidates the event context before navigating back. The
            // dialog is cancelled last.
            default: {
                BannerFragment fragment = (BannerFragment) target;
                fragment.loadingBar.setVisibility(View.VISIBLE);
                fragment.eventModel.invalidateContext();
                fragment.callbacks.backToEventFrag();
                dialog.cancel();
                break;
            }
        }
    }
}
