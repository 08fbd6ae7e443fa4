/*
 * Reacts to the toggling of three switches and picks its behaviour by kind: 0 for the flash switch
 * and 1 for the once switch of a ColorSequenceFragment, and any other value for the accept switch
 * of an ActivityCGU. The two fragment switches exclude each other. Turning one on turns the other
 * off, registers sensors, arms its mode and opens its settings dialog unless the fragment's
 * matching suppress flag is set. Turning either one off stops the sensors, unregisters them and
 * disarms both modes. The target must have the type that kind expects, or the cast throws
 * ClassCastException.
 */
package com.syvivio.upixarena.Views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import app.ui.dialog.Dialogs;

/**
 * Click listener partagé.
 * Dispatcher switch interne sur `kind`.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Selects the branch in onCheckedChanged. Every value other than 0 and 1 takes the default
     * branch.
     */
    public final int kind;
    /**
     * The fragment or activity that the chosen branch casts to and changes, so its type must match
     * kind.
     */
    public final Object target;

    public CheckChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.kind) {

            // ── lightSwitch — show flash dialog if toggled on (ColorSequenceFragment) ──
            case 0: {
                ColorSequenceFragment fragment = (ColorSequenceFragment) this.target;
                if (isChecked) {
                    String tag = fragment.logTag;
                    boolean premium = Dialogs.hasPremiumAccess;
                    fragment.colorsLoaded = false;
                    // Keeps the two modes exclusive: switching flash on turns the once switch off
                    // and clears colorArmed.
                    if (fragment.onceSwitch.isChecked()) {
                        fragment.onceSwitch.setChecked(false);
                        fragment.colorArmed = false;
                    }
                    // If sensor registration fails, the switch is unchecked and the method returns
                    // before the text views change, so the screen keeps its off state.
                    if (fragment.registerSensors()) {
                        fragment.flashArmed = true;
                        fragment.listener.OlaStarted();
                        // While suppressSwitchListener is set, the mode is still armed but the
                        // flash dialog is not opened.
                        if (!fragment.suppressSwitchListener) {
                            fragment.showFlashDialog(
                                    fragment.getActivity(), fragment.hostActivity);
                        }
                    } else {
                        fragment.lightSwitch.setChecked(false);
                        return;
                    }
                    fragment.firstText.setVisibility(View.VISIBLE);
                    fragment.secondText.setVisibility(View.INVISIBLE);
                } else {
                    String tag = fragment.logTag;
                    boolean premium = Dialogs.hasPremiumAccess;
                    // Turning the switch off clears both armed flags, not only flashArmed, and
                    // swaps which of the two texts is visible.
                    fragment.listener.OlaStopped();
                    fragment.unregisterSensors();
                    fragment.colorArmed = false;
                    fragment.flashArmed = false;
                    fragment.firstText.setVisibility(View.INVISIBLE);
                    fragment.secondText.setVisibility(View.VISIBLE);
                }
                return;
            }

            // ── onceSwitch — show color dialog if toggled on ─────────────────
            case 1: {
                ColorSequenceFragment fragment = (ColorSequenceFragment) this.target;
                if (isChecked) {
                    String tag = fragment.logTag;
                    boolean premium = Dialogs.hasPremiumAccess;
                    fragment.colorsLoaded = false;
                    // Mirrors case 0, but here flashArmed is cleared only after sensors register.
                    // The dialog is gated by suppressListener, which ConfirmClickListener and
                    // SettingsClickListener raise while they check this switch in code.
                    if (fragment.lightSwitch.isChecked()) {
                        fragment.lightSwitch.setChecked(false);
                    }
                    if (fragment.registerSensors()) {
                        fragment.flashArmed = false;
                        fragment.colorArmed = true;
                        fragment.listener.OlaStarted();
                        if (!fragment.suppressListener) {
                            fragment.showColorDialog(
                                    fragment.getActivity(), fragment.hostActivity);
                        }
                    } else {
                        // On failure the switch is unchecked again and the text views are left as
                        // they were.
                        fragment.onceSwitch.setChecked(false);
                        return;
                    }
                    fragment.firstText.setVisibility(View.VISIBLE);
                    fragment.secondText.setVisibility(View.INVISIBLE);
                } else {
                    String tag = fragment.logTag;
                    boolean premium = Dialogs.hasPremiumAccess;
                    fragment.listener.OlaStopped();
                    fragment.unregisterSensors();
                    fragment.colorArmed = false;
                    fragment.flashArmed = false;
                    fragment.firstText.setVisibility(View.INVISIBLE);
                    fragment.secondText.setVisibility(View.VISIBLE);
                }
                return;
            }

            // ── Switch d'acceptation (ActivityCGU) — ferme l'écran avec RESULT_OK
            default: {
                ActivityCGU cgu = (ActivityCGU) this.target;
                // Checking the switch hides it, reports RESULT_OK with an empty Intent and closes
                // the activity. Unchecking it changes nothing.
                if (isChecked) {
                    cgu.acceptSwitch.setVisibility(View.INVISIBLE);
                    cgu.setResult(Activity.RESULT_OK, new Intent());
                    cgu.finish();
                } else {
                    String screenTag = cgu.screenTag;
                    boolean premium = Dialogs.hasPremiumAccess;
                }
                return;
            }
        }
    }
}
