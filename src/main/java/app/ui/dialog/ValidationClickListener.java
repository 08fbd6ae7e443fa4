/*
 * Handles the confirm button for two kinds of dialog; the constructor used decides the action and
 * what the loosely typed fields hold. Actions 0 and 1 treat data as a package name and view as the
 * activity, close the dialog and open the store page. Action 2 treats data as a BannerFragment and
 * view as an EditText, and checks the typed text against the current event's key.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.syvivio.upixarena.Views.BannerFragment;

import androidx.appcompat.app.AlertDialog;

/**
 * Click listener used by three call sites:
 * action 0 / 1 → Activity + package name → dismiss and open the Play Store page
 * action 2 → BannerFragment + EditText + dialog → validate entered event key
 */
public final class ValidationClickListener implements View.OnClickListener {
    public final int action;
    public final Object data;
    /**
     * Typed as KeyEvent.Callback because both Activity and EditText implement it, so one field can
     * hold either; onClick casts it back by action.
     */
    public final KeyEvent.Callback view;
    public final AlertDialog dialog;

    /** action 0 / 1: (dialog, activity, packageName) */
    public ValidationClickListener(AlertDialog dialog, Activity activity, String packageName, int action) {
        this.action = action;
        this.dialog = dialog;
        this.view = activity;
        this.data = packageName;
    }

    /** action 2: (eventFragment, enteredText, dialog) */
    public ValidationClickListener(BannerFragment eventFragment, EditText enteredText, AlertDialog dialog) {
        this.action = 2;
        this.data = eventFragment;
        this.view = enteredText;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View clickView) {
        switch (action) {
            case 0:
            // Actions 0 and 1 run the same code. The dialog closes before the launch, and if no
            // app handles the market: URI, the web store page is opened instead.
            case 1: {
                String packageName = (String) data;
                Activity activity = (Activity) view;
                dialog.cancel();
                try {
                    String uri = "market://details?id=" + packageName;
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (ActivityNotFoundException anfe) {
                    String uri = "https://play.google.com/store/apps/details?id=" + packageName;
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                }
                break;
            }
            default: { // 2
                EditText enteredText = (EditText) view;
                String confirmationText = enteredText.getText().toString();
                BannerFragment fragment = (BannerFragment) data;
                // An exact, case-sensitive match with the event key is required.
                if (confirmationText.equals(fragment.eventModel.currentEvent.getmKey())) {
                    Context context = fragment.eventModel.context;
                    // The validated flag is written only when the model has a context, but
                    // statistics, closing and clearing the reference happen either way.
                    if (context != null) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putBoolean("KEY_VALIDATED", true);
                        editor.apply();
                    }
                    fragment.callbacks.getStatistics();
                    dialog.cancel();
                    // Clears the fragment's reference once its dialog has been closed.
                    fragment.dialog = null;
                } else {
                    // On a wrong key the dialog stays open and the field is emptied so the user
                    // can retry.
                    Dialogs.showToast(fragment.activity, "Clé incorrecte");
                    enteredText.setText("");
                }
                break;
            }
        }
    }
}
