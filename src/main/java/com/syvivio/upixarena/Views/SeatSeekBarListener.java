/*
 * Seek bar listener that turns each drag into a single step. On release, a changed value moves the
 * bar one place from where the drag began, and the fragment's index moves to the previous or next
 * seat, which is then selected. A drag from 1 down to 0 instead calls the listener's seatSeekBar0.
 */
package com.syvivio.upixarena.Views;

import android.widget.SeekBar;

public final class SeatSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final SeatFragment fragment;
    public int lastProgress;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public SeatSeekBarListener(SeatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.lastProgress = seekBar.getProgress();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int currentProgress = seekBar.getProgress();
        if (currentProgress != this.lastProgress) {
            SeatFragment fragment = this.fragment;
            // A drag from 3 to 7 ends at 4 and a drag from 3 to 0 ends at 2. Only a step back
            // commits a pending move in mode 1.
            if (this.lastProgress == 1 && currentProgress == 0) {
                fragment.listener.seatSeekBar0();
            } else {
                SeatFragment.setEditing(fragment, true);
                if (currentProgress < this.lastProgress) {
                    seekBar.setProgress(this.lastProgress - 1);
                    fragment.currentIndex = fragment.previousIndex();
                    if (fragment.moveMode == 1) {
                        fragment.commitMove();
                    }
                } else {
                    seekBar.setProgress(this.lastProgress + 1);
                    fragment.currentIndex = fragment.nextIndex();
                }
                fragment.selectSeat(fragment.currentIndex, true);
            }
        }
    }

}
