/*
 * Handles clicks on the colour-sequence screen of a ColorSequenceFragment, chosen by handlerIndex.
 * Index 0 appends the clicked colour to the sequence. Indices 1 and 2 open the colour and flash
 * dialogs. Index 3, index 4 and any other index play a one-shot LoadingAnimation on the left,
 * centre and right light buttons. The appended colour is state shared with ConfirmClickListener,
 * which removes it on undo and saves it on confirm, so colorCount, colorSwatches and savedColors
 * must stay in step.
 */
package com.syvivio.upixarena.Views;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.syvivio.upixarena.R;

/**
 * Click listener partagé.
 */
public final class SettingsClickListener implements View.OnClickListener {

    /**
     * 0 adds a colour, 1 opens the colour dialog, 2 opens the flash dialog, 3 animates the left
     * button, 4 the centre button, and any other value the right button.
     */
    public final int handlerIndex;
    public final ColorSequenceFragment fragment;

    public SettingsClickListener(ColorSequenceFragment fragment, int handlerIndex) {
        this.handlerIndex = handlerIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.handlerIndex) {

            // ── Sélection d'une couleur (ColorSequenceFragment) ───────────────────────────────────────
            case 0: {
                ColorSequenceFragment fragment = this.fragment;
                // Clicks are ignored once every swatch is filled, so colorCount never exceeds
                // colorSwatches.length and the index colorCount - 1 stays in range.
                if (fragment.colorCount < fragment.colorSwatches.length) {
                    int id = view.getId();
                    // The count goes up first, so the new colour lands at colorCount - 1; the
                    // first click writes slot 0.
                    fragment.colorCount++;
                    fragment.confirmButton.setEnabled(true);
                    // Without an attached activity, the label falls back to the literal "OK".
                    if (fragment.getActivity() != null) {
                        fragment.applyButton.setText(
                                fragment.getActivity().getResources().getString(R.string.action_apply));
                    } else {
                        fragment.applyButton.setText("OK");
                    }
                    // Index 0 pour un bouton inconnu, 1 à 9 pour les boutons de couleur
                    int colorIdx = 0;
                    if (id != R.id.color_1) {
                        if (id != R.id.color_2) {
                            if (id != R.id.color_3) {
                                if (id != R.id.color_4) {
                                    if (id != R.id.color_5) {
                                        if (id != R.id.color_6) {
                                            if (id != R.id.color_7) {
                                                if (id != R.id.color_8) {
                                                    if (id == R.id.color_9) {
                                                        colorIdx = 9;
                                                    }
                                                } else {
                                                    colorIdx = 8;
                                                }
                                            } else {
                                                colorIdx = 7;
                                            }
                                        } else {
                                            colorIdx = 6;
                                        }
                                    } else {
                                        colorIdx = 5;
                                    }
                                } else {
                                    colorIdx = 4;
                                }
                            } else {
                                colorIdx = 3;
                            }
                        } else {
                            colorIdx = 2;
                        }
                    } else {
                        colorIdx = 1;
                    }
                    // colorValues needs at least 10 entries, since index 0 is used for an
                    // unrecognised view and 1 to 9 for color_1 to color_9. For example, clicking
                    // color_3 as the second colour paints swatch 1 with colorValues[3] and saves
                    // that value at savedColors[1].
                    fragment.colorSwatches[fragment.colorCount - 1].setBackgroundColor(
                            fragment.colorValues[colorIdx]);
                    fragment.colorSwatches[fragment.colorCount - 1].setVisibility(
                            View.VISIBLE);
                    fragment.savedColors[fragment.colorCount - 1] =
                            fragment.colorValues[colorIdx];
                    // After the increment this test always passes, so the once switch ends up
                    // checked. suppressListener is raised around the call so the switch handler
                    // does not reopen the colour dialog.
                    if (fragment.colorCount > 0) {
                        fragment.suppressListener = true;
                        if (!fragment.onceSwitch.isChecked()) {
                            fragment.onceSwitch.setChecked(true);
                        }
                        fragment.suppressListener = false;
                        return;
                    }
                    return;
                }
                return;
            }

            // ── Ouverture du dialogue des couleurs ──────────────────────
            case 1: {
                ColorSequenceFragment fragment = this.fragment;
                // Opens the dialog directly, without touching the switches or the suppress flags.
                fragment.showColorDialog(fragment.getActivity(), fragment.hostActivity);
                return;
            }

            // ── Sélection d'un mode de flash  (ColorSequenceFragment) ───────────────────────────────────────
            case 2: {
                ColorSequenceFragment fragment = this.fragment;
                fragment.showFlashDialog(fragment.getActivity(), fragment.hostActivity);
                return;
            }

            // ── Click on "leftLightButton" — animation
            case 3: {
                ColorSequenceFragment fragment = this.fragment;
                // A new LoadingAnimation is built on every click and set on the button before it
                // starts. setOneShot(true) makes it play once and stop on its last frame instead
                // of looping.
                LoadingAnimation anim =
                        new LoadingAnimation(fragment, 0, fragment.getActivity());
                fragment.leftLightButton.setImageDrawable(anim);
                anim.setOneShot(true);
                anim.start();
                return;
            }

            // ── Click on "centerLightButton" — animation
            case 4: {
                ColorSequenceFragment fragment = this.fragment;
                // Same steps as the left button, applied to the centre button.
                LoadingAnimation anim =
                        new LoadingAnimation(fragment, 0, fragment.getActivity());
                fragment.centerLightButton.setImageDrawable(anim);
                anim.setOneShot(true);
                anim.start();
                return;
            }

            // ── Click on "rightLightButton" — animation
            default: {
                ColorSequenceFragment fragment = this.fragment;
                // Same steps again, applied to the right button.
                LoadingAnimation anim =
                        new LoadingAnimation(fragment, 0, fragment.getActivity());
                fragment.rightLightButton.setImageDrawable(anim);
                anim.setOneShot(true);
                anim.start();
                return;
            }
        }
    }
}
