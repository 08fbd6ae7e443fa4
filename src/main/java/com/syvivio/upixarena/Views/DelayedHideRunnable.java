package com.syvivio.upixarena.Views;

import android.view.View;

/**
 * Runnable partagé : masque titleText.
 */
public final class DelayedHideRunnable implements Runnable {

    public final ColorSequenceFragment fragment;
    public final int step;

    public DelayedHideRunnable(ColorSequenceFragment fragment, int step) {
        this.step = step;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Step 0 sets repeatCount and any other value sets secondRepeatCount. Both paths hide
        // titleText and set the count to 2.
        switch (this.step) {

            // ── titleText cache + set repeatCount = 2 (ColorSequenceFragment) ────────────────────────────────────────
            case 0: {
                ColorSequenceFragment fragment = this.fragment;
                fragment.titleText.setVisibility(View.INVISIBLE);
                fragment.repeatCount = 2;
                return;
            }

            // ── titleText cache + set secondRepeatCount = 2 ──────────────────
            default: {
                ColorSequenceFragment fragment = this.fragment;
                fragment.titleText.setVisibility(View.INVISIBLE);
                fragment.secondRepeatCount = 2;
                return;
            }
        }
    }
}
