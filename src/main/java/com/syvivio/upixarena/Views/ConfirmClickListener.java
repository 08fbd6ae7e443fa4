/*
 * Handles the buttons of the colour-sequence and flash-mode dialogs of a ColorSequenceFragment,
 * chosen by handlerIndex. Index 0 removes the last picked colour, or cancels the dialog when none
 * is left. Index 1 stores the picked sequence and the once-mode flag in the default
 * SharedPreferences, syncs the once switch, and starts the flash animations when colours remain.
 * Any other index stores flashMode and starts the animations. Whenever the code checks or unchecks
 * the once switch, it raises suppressListener around that call, so the switch handler does not
 * reopen the colour dialog.
 */
package com.syvivio.upixarena.Views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.syvivio.upixarena.Model.UpixPrefs;
import com.syvivio.upixarena.R;

/**
 * Click listener partagé.
 * Dispatcher switch interne sur `handlerIndex`.
 */
public final class ConfirmClickListener implements View.OnClickListener {

    /**
     * 0 means undo, 1 means confirm the colours, and any other value means confirm the flash mode.
     */
    public final int handlerIndex;
    public final AlertDialog dialog;
    public final ColorSequenceFragment fragment;

    public ConfirmClickListener(
            ColorSequenceFragment fragment, AlertDialog dialog, int handlerIndex) {
        this.handlerIndex = handlerIndex;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.handlerIndex) {

            // ── Undo sélection d'une couleur (ColorSequenceFragment) ───────────────────────────────────────
            case 0: {
                ColorSequenceFragment fragment = this.fragment;
                // colorCount is the number of filled slots, so the last filled slot is at
                // colorCount - 1. With 3 colours, slot 2 is hidden, its saved value is set to -1
                // and the count drops to 2.
                if (fragment.colorCount > 0) {
                    fragment.colorSwatches[fragment.colorCount - 1].setVisibility(
                            View.GONE);
                    fragment.savedColors[fragment.colorCount - 1] = -1;
                    fragment.colorCount--;
                    // With no colour left, the confirm button is disabled and the apply button
                    // reads as cancel.
                    if (fragment.colorCount == 0) {
                        fragment.confirmButton.setEnabled(false);
                        fragment.applyButton.setText(
                                fragment.getResources().getString(R.string.action_cancel));
                    }
                    // suppressListener stays set only for the setChecked call. That is the window
                    // in which the once-switch branch of CheckChangeListener skips opening the
                    // colour dialog.
                    if (fragment.colorCount > 0) {
                        fragment.suppressListener = true;
                        if (!fragment.onceSwitch.isChecked()) {
                            fragment.onceSwitch.setChecked(true);
                        }
                        fragment.suppressListener = false;
                        return;
                    } else {
                        fragment.suppressListener = true;
                        fragment.onceSwitch.setChecked(false);
                        fragment.suppressListener = false;
                        return;
                    }
                } else {
                    // Clicking undo with nothing left to undo closes the dialog.
                    this.dialog.cancel();
                    return;
                }
            }

            // ── Confirmation des couleurs sélectionnées (ColorSequenceFragment) ───────────────────────────────────────
            case 1: {
                ColorSequenceFragment fragment = this.fragment;
                UpixPrefs prefsModel = fragment.dataModel;
                int[] savedColors = fragment.savedColors;
                int colorCount = fragment.colorCount;

                // Each write needs the model's context. With a null context nothing is saved, but
                // the switch and dialog steps below still run.
                Context ctx = prefsModel.context;
                if (ctx != null) {
                    SharedPreferences.Editor editor =
                            PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                    // Each colour int is written followed by a comma, so colours 10 and 20 give
                    // "10,20,". The count is stored separately under OLA_COLOR_NB.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < colorCount; i++) {
                        sb.append(savedColors[i]);
                        sb.append(",");
                    }
                    editor.putInt("OLA_COLOR_NB", colorCount);
                    editor.putString("OLA_COLOR_SEQUENCE", sb.toString());
                    // apply() queues the write to disk instead of blocking the click.
                    editor.apply();
                }

                UpixPrefs prefsModel2 = fragment.dataModel;
                boolean useOnceMode = fragment.useOnceMode;

                Context ctx2 = prefsModel2.context;
                if (ctx2 != null) {
                    SharedPreferences.Editor editor =
                            PreferenceManager.getDefaultSharedPreferences(ctx2).edit();
                    editor.putBoolean("OLA_COLOR_IS_ONCE", useOnceMode);
                    editor.apply();
                }

                // Uses the live count: a count of zero unchecks the once switch and shows
                // secondText in place of firstText.
                if (fragment.colorCount > 0) {
                    fragment.suppressListener = true;
                    if (!fragment.onceSwitch.isChecked()) {
                        fragment.onceSwitch.setChecked(true);
                    }
                    fragment.suppressListener = false;
                } else {
                    fragment.suppressListener = true;
                    fragment.onceSwitch.setChecked(false);
                    fragment.suppressListener = false;
                    fragment.firstText.setVisibility(View.INVISIBLE);
                    fragment.secondText.setVisibility(View.VISIBLE);
                }

                // The dialog is cancelled before the animations start, and they start only when at
                // least one colour was saved.
                this.dialog.cancel();
                if (fragment.colorCount > 0) {
                    ColorSequenceFragment.startFlashAnimations(fragment);
                    return;
                }
                return;
            }

            // ── Confirmation du mode de flash 1/2/3 ────────────────────────────────────────
            default: {
                ColorSequenceFragment fragment = this.fragment;
                UpixPrefs prefsModel3 = fragment.dataModel;
                // flashMode holds whatever RadioCheckListener last set (1, 2 or 3), or the
                // fragment's own value if no mode button was checked.
                int flashMode = fragment.flashMode;

                Context ctx3 = prefsModel3.context;
                if (ctx3 != null) {
                    SharedPreferences.Editor editor =
                            PreferenceManager.getDefaultSharedPreferences(ctx3).edit();
                    editor.putInt("OLA_FLASH_MODE", flashMode);
                    editor.apply();
                }

                // Unlike the colour case, the animations start here whatever the state.
                this.dialog.cancel();
                ColorSequenceFragment.startFlashAnimations(fragment);
                return;
            }
        }
    }
}
