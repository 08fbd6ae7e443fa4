/*
 * Writes radio group choices into a ColorSequenceFragment. Index 0 sets useOnceMode, and any other
 * index sets flashMode to 1, 2 or 3. Nothing is saved here: ConfirmClickListener reads these
 * fields and writes them to preferences.
 */
package com.syvivio.upixarena.Views;

import android.widget.RadioGroup;

import com.syvivio.upixarena.R;

/**
 * Click listener partagé.
 * Dispatcher switch interne sur `handlerIndex`.
 */
public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

    public final ColorSequenceFragment fragment;
    public final int handlerIndex;

    public RadioCheckListener(ColorSequenceFragment fragment, int handlerIndex) {
        this.handlerIndex = handlerIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (this.handlerIndex) {

            // ── Mode éclairage une fois (ColorSequenceFragment) ──────────────────────────
            case 0: {
                ColorSequenceFragment fragment = this.fragment;
                // Any checked id other than radio_btn1 turns once mode off, including -1, which
                // RadioGroup reports when the group is cleared.
                if (checkedId == R.id.radio_btn1) {
                    fragment.useOnceMode = true;
                } else {
                    fragment.useOnceMode = false;
                }
                return;
            }

            // ── Mode de flash 1/2/3 ──────────────────────────────
            default: {
                ColorSequenceFragment fragment = this.fragment;
                // An id that matches none of the three mode buttons leaves flashMode as it was.
                if (checkedId == R.id.mode_btn1) {
                    fragment.flashMode = 1;
                } else if (checkedId == R.id.mode_btn2) {
                    fragment.flashMode = 2;
                } else if (checkedId == R.id.mode_btn3) {
                    fragment.flashMode = 3;
                }
                return;
            }
        }
    }
}
