package com.syvivio.upixarena.Views;

import android.view.View;

/**
 * Runnable partagé : masque warningText.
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
        // Step 0 sets backWarningsLeft and any other value sets quitWarningsLeft. Both paths hide
        // warningText and set the count to 2.
        switch (this.step) {

            // ── warningText cache + set backWarningsLeft = 2 (ColorSequenceFragment) ────────────────────────────────────────
            case 0: {
                ColorSequenceFragment fragment = this.fragment;
                fragment.warningText.setVisibility(View.INVISIBLE);
                fragment.backWarningsLeft = 2;
                return;
            }

            // ── warningText cache + set quitWarningsLeft = 2 ──────────────────
            default: {
                ColorSequenceFragment fragment = this.fragment;
                fragment.warningText.setVisibility(View.INVISIBLE);
                fragment.quitWarningsLeft = 2;
                return;
            }
        }
    }
}
